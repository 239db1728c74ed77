// Stand-in for AppLovin's SDK: the obfuscated ad event notifier, with the shape that
// AppLovinClassesIdentifier looks for (two leading boolean fields, more than 49 methods).
package com.applovin.impl.sdk.utils;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;

public class n {

    private boolean a;
    private boolean b;

    public static void a(AppLovinAdDisplayListener listener, AppLovinAd ad) {
        if (listener != null) {
            listener.adDisplayed(ad);
        }
    }

    void b01() { }
    void b02() { }
    void b03() { }
    void b04() { }
    void b05() { }
    void b06() { }
    void b07() { }
    void b08() { }
    void b09() { }
    void b10() { }
    void b11() { }
    void b12() { }
    void b13() { }
    void b14() { }
    void b15() { }
    void b16() { }
    void b17() { }
    void b18() { }
    void b19() { }
    void b20() { }
    void b21() { }
    void b22() { }
    void b23() { }
    void b24() { }
    void b25() { }
    void b26() { }
    void b27() { }
    void b28() { }
    void b29() { }
    void b30() { }
    void b31() { }
    void b32() { }
    void b33() { }
    void b34() { }
    void b35() { }
    void b36() { }
    void b37() { }
    void b38() { }
    void b39() { }
    void b40() { }
    void b41() { }
    void b42() { }
    void b43() { }
    void b44() { }
    void b45() { }
    void b46() { }
    void b47() { }
    void b48() { }
    void b49() { }
}
