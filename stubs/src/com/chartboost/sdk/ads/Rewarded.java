// Stand-in for Chartboost's SDK: the Rewarded ad, whose show ChartboostInjector rewrites.
package com.chartboost.sdk.ads;

import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.callbacks.AdCallback;
import com.chartboost.sdk.impl.d;

public class Rewarded implements Ad {

    private final d api;

    public Rewarded(String location, AdCallback callback, Mediation mediation) {
        this.api = new d(this, callback, location, mediation);
    }

    public d getApi() {
        return api;
    }

    public void show() {
        api.a();
    }
}
