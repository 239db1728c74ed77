// Stand-in for the app-side runtime's AppLovinInterceptor, which the injected code calls; the app brings the real one.
package com.fyber.fairbid.adtransparency.interceptors.applovin;

import com.fyber.fairbid.adtransparency.interceptors.Interceptor;

public final class AppLovinInterceptor extends Interceptor {

    public static final AppLovinInterceptor INSTANCE = new AppLovinInterceptor();

    public void processAd(String fullResponse) {
        record("processAd", fullResponse);
    }
}
