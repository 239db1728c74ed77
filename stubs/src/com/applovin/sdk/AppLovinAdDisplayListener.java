// Stand-in for AppLovin's SDK: the app's listener for displayed ads.
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);
}
