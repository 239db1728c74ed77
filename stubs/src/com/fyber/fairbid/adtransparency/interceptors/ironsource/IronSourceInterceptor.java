// Stand-in for the app-side runtime's IronSourceInterceptor, which the injected code calls; the app brings the real one.
package com.fyber.fairbid.adtransparency.interceptors.ironsource;

import com.fyber.fairbid.adtransparency.interceptors.Interceptor;

public final class IronSourceInterceptor extends Interceptor {

    public static final IronSourceInterceptor INSTANCE = new IronSourceInterceptor();

    public void onPageFinished(String className, String methodName, Object webView, String url) {
        record("onPageFinished", className, methodName, webView, url);
    }

    public void javascriptInterface(String className, String methodName, Object argument, Object webView) {
        record("javascriptInterface", className, methodName, argument, webView);
    }

    public void javascriptMessage(String className, String methodName, Object first, Object second) {
        record("javascriptMessage", className, methodName, first, second);
    }
}
