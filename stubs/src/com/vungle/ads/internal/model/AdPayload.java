// Stand-in for Vungle's SDK: the advertisement a web client shows.
package com.vungle.ads.internal.model;

public class AdPayload {

    public final String adMarkup;

    public AdPayload(String adMarkup) {
        this.adMarkup = adMarkup;
    }
}
