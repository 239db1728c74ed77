// Stand-in for the app-side runtime's UnityAdsInterceptor, which the injected code calls; the app brings the real one.
package com.fyber.fairbid.adtransparency.interceptors.unityads;

import com.fyber.fairbid.adtransparency.interceptors.Interceptor;

public final class UnityAdsInterceptor extends Interceptor {

    public static final UnityAdsInterceptor INSTANCE = new UnityAdsInterceptor();

    public void captureEvent(Enum eventCategory, Enum eventId, Object[] params) {
        record("captureEvent", eventCategory, eventId, params);
    }
}
