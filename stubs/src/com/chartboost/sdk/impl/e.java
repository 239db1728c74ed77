// Stand-in for Chartboost's SDK: the obfuscated ad manager, with the constructor, method and field
// counts that ChartboostClassesIdentifier looks for; its public field holds the app request.
package com.chartboost.sdk.impl;

import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.ads.Ad;
import com.chartboost.sdk.callbacks.AdCallback;

public class e {

    private final d session;
    public final f b;
    private int f01;
    private int f02;
    private int f03;
    private int f04;
    private int f05;
    private int f06;
    private int f07;
    private int f08;

    public e(Ad ad, AdCallback callback, d session, Ad previousAd, AdCallback previousCallback, d parent,
             Ad nextAd, Mediation mediation, String location) {
        this.session = session;
        this.b = new f(0, location, mediation.name, ad, callback, false, false);
    }

    void m01() { }
    void m02() { }
    void m03() { }
    void m04() { }
    void m05() { }
    void m06() { }
    void m07() { }
    void m08() { }
    void m09() { }
    void m10() { }
    void m11() { }
    void m12() { }
    void m13() { }
    void m14() { }
    void m15() { }
    void m16() { }
    void m17() { }
    void m18() { }
    void m19() { }
    void m20() { }
    void m21() { }
    void m22() { }
    void m23() { }
    void m24() { }
    void m25() { }
    void m26() { }
    void m27() { }
    void m28() { }
    void m29() { }
    void m30() { }
    void m31() { }
    void m32() { }
    void m33() { }
    void m34() { }
    void m35() { }
    void m36() { }
    void m37() { }
    void m38() { }
    void m39() { }
    void m40() { }
}
