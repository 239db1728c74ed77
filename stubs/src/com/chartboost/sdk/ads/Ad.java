// Stand-in for Chartboost's SDK: the ad type that the session manager keeps.
package com.chartboost.sdk.ads;

public interface Ad {
    void show();
}
