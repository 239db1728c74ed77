// Stand-in for ironSource's SDK: the web controller that implements DownloadListener and holds the
// ad's WebView, with the nested WebViewClient and JavaScript interface that IronSourceInjector hooks.
package com.ironsource.sdk.controller;

import android.content.Context;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebController implements DownloadListener {

    WebView mWebView;

    public WebController(Context context) {
        mWebView = new WebView(context);
        mWebView.setWebViewClient(new ViewClient());
        mWebView.addJavascriptInterface(new JSInterface(this), "Android");
    }

    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                long contentLength) {
    }

    public class ViewClient extends WebViewClient {
        public void onPageFinished(WebView view, String url) {
        }
    }

    public static class JSInterface {

        public WebController controller;

        public JSInterface(WebController controller) {
            this.controller = controller;
        }

        public void onShowInterstitialSuccess(String value) {
        }
    }
}
