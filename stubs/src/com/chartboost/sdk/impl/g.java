// Stand-in for Chartboost's SDK: the obfuscated ad unit, with the constructor that
// ChartboostClassesIdentifier looks for.
package com.chartboost.sdk.impl;

import com.chartboost.sdk.Mediation;
import java.util.Map;

public class g {

    public final String adId;
    public final String location;

    public g(String adId, String location, String mediation, String s4, String s5, String s6, String s7, String s8,
             String s9, String s10, String s11, String s12, String s13, String s14, Map<String, String> assets,
             Map<String, String> parameters, Mediation details, int i1, int i2, int i3, int i4, int i5, int i6,
             boolean b1, boolean b2) {
        this.adId = adId;
        this.location = location;
    }
}
