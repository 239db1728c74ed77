// Stand-in for the app-side runtime's VungleInterceptor, which the injected code calls; the app brings the real one.
package com.fyber.fairbid.adtransparency.interceptors.vungle;

import com.fyber.fairbid.adtransparency.interceptors.Interceptor;

public final class VungleInterceptor extends Interceptor {

    public static final VungleInterceptor INSTANCE = new VungleInterceptor();

    public void processAd(Object advertisement, Object placement) {
        record("processAd", advertisement, placement);
    }
}
