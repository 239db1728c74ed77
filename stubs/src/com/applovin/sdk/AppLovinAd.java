// Stand-in for AppLovin's SDK: an ad, the type that the notifier hands to its listener.
package com.applovin.sdk;

public interface AppLovinAd {
}
