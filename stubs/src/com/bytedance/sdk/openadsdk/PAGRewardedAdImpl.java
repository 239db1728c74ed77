// Stand-in for Pangle's SDK: the rewarded ad wrapper, with the methods that PangleClassesIdentifier
// looks for and its private AdInfo field.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionCallback;
import com.bytedance.sdk.openadsdk.core.model.AdInfo;

public class PAGRewardedAdImpl {

    private final AdInfo info;
    private PAGRewardedAdInteractionCallback callback;

    public PAGRewardedAdImpl(AdInfo info) {
        this.info = info;
    }

    public void setAdInteractionCallback(PAGRewardedAdInteractionCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        if (callback != null) {
            callback.onAdShowed();
        }
    }

    public void win(Double price) {
    }

    public void loss(Double price, String reason, String bidder) {
    }
}
