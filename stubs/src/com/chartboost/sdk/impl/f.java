// Stand-in for Chartboost's SDK: the obfuscated app request, with the constructor that
// ChartboostClassesIdentifier looks for; its public field holds the ad unit.
package com.chartboost.sdk.impl;

import com.chartboost.sdk.Mediation;
import java.util.HashMap;

public class f {

    public final String location;
    public final g a;

    public f(int id, String location, String mediation, Object ad, Object callback, boolean cache, boolean bidding) {
        this.location = location;
        HashMap<String, String> none = new HashMap<String, String>();
        this.a = new g("ad-" + id, location, mediation, "", "", "", "", "", "", "", "", "", "", "",
                none, none, new Mediation(mediation), 0, 0, 0, 0, 0, 0, false, false);
    }
}
