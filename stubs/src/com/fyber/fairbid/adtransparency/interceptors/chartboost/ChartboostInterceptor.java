// Stand-in for the app-side runtime's ChartboostInterceptor, which the injected code calls; the app brings the real one.
package com.fyber.fairbid.adtransparency.interceptors.chartboost;

import com.fyber.fairbid.adtransparency.interceptors.Interceptor;

public final class ChartboostInterceptor extends Interceptor {

    public static final ChartboostInterceptor INSTANCE = new ChartboostInterceptor();

    public void processLoadParamsOnShow(com.fyber.fairbid.internal.Constants.AdType adType, Object appRequest, Object adUnit) {
        record("processLoadParamsOnShow", adType, appRequest, adUnit);
    }
}
