// Stand-in for the app-side runtime's PangleInterceptor, which the injected code calls; the app brings the real one.
package com.fyber.fairbid.adtransparency.interceptors.pangle;

import com.fyber.fairbid.adtransparency.interceptors.Interceptor;

public final class PangleInterceptor extends Interceptor {

    public static final PangleInterceptor INSTANCE = new PangleInterceptor();

    public void capture(String codeId, String adType, String json) {
        record("capture", codeId, adType, json);
    }
}
