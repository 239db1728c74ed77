// Stand-in for AppLovin's SDK: the ad implementation that keeps the server's full response.
package com.applovin.impl.sdk.ad;

import com.applovin.sdk.AppLovinAd;

public class AppLovinAdImpl implements AppLovinAd {

    private final String rawFullResponse;

    public AppLovinAdImpl(String rawFullResponse) {
        this.rawFullResponse = rawFullResponse;
    }

    public String getRawFullResponse() {
        return rawFullResponse;
    }
}
