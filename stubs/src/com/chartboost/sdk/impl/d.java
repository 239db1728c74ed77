// Stand-in for Chartboost's SDK: the obfuscated ad session manager, with the constructor and fields
// that ChartboostClassesIdentifier looks for; its public field leads to the ad manager.
package com.chartboost.sdk.impl;

import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.ads.Ad;
import com.chartboost.sdk.callbacks.AdCallback;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

public class d {

    private final Ad ad;
    private final AdCallback callback;
    private final AtomicReference<String> state;
    public final e c;

    public d(Ad ad, AdCallback callback, AtomicReference<String> state, ScheduledExecutorService executor,
             String location, Mediation mediation, boolean cache) {
        this.ad = ad;
        this.callback = callback;
        this.state = state;
        this.c = new e(ad, callback, this, ad, callback, this, ad, mediation, location);
    }

    public d(Ad ad, AdCallback callback, String location, Mediation mediation) {
        this(ad, callback, new AtomicReference<String>("loaded"), null, location, mediation, false);
    }

    public void a() {
        state.set("shown");
    }
}
