// Stand-in for the app-side runtime's constants, which the injected code reads; the app brings the real ones.
package com.fyber.fairbid.internal;

public final class Constants {

    public enum AdType {
        INTERSTITIAL,
        REWARDED
    }
}
