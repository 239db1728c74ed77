// Stand-in for Vungle's SDK: the web client of an ad's page, with its advertisement and placement.
package com.vungle.ads.internal.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.vungle.ads.internal.model.AdPayload;
import com.vungle.ads.internal.model.Placement;

public class VungleWebClient extends WebViewClient {

    private final AdPayload advertisement;
    private final Placement placement;

    public VungleWebClient(AdPayload advertisement, Placement placement) {
        this.advertisement = advertisement;
        this.placement = placement;
    }

    public void onPageFinished(WebView view, String url) {
    }
}
