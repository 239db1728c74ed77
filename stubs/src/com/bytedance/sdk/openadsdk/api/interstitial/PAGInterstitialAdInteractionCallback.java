// Stand-in for Pangle's SDK: the app's callback for a interstitial ad.
package com.bytedance.sdk.openadsdk.api.interstitial;

public interface PAGInterstitialAdInteractionCallback {
    void onAdShowed();
}
