// Stand-in for the app-side runtime's MintegralInterceptor, which the injected code calls; the app brings the real one.
package com.fyber.fairbid.adtransparency.interceptors.mintegral;

import com.fyber.fairbid.adtransparency.interceptors.Interceptor;

public final class MintegralInterceptor extends Interceptor {

    public static final MintegralInterceptor INSTANCE = new MintegralInterceptor();

    public void pushMetadata(Object activity) {
        record("pushMetadata", activity);
    }
}
