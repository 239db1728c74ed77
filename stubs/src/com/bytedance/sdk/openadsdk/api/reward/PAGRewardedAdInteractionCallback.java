// Stand-in for Pangle's SDK: the app's callback for a rewarded ad.
package com.bytedance.sdk.openadsdk.api.reward;

public interface PAGRewardedAdInteractionCallback {
    void onAdShowed();
}
