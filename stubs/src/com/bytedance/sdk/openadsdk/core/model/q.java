// Stand-in for Pangle's SDK: the obfuscated creative model, with its AdSlot getter.
package com.bytedance.sdk.openadsdk.core.model;

import com.bytedance.sdk.openadsdk.AdSlot;

public class q {

    private final AdSlot adSlot;

    public q(AdSlot adSlot) {
        this.adSlot = adSlot;
    }

    public AdSlot a() {
        return adSlot;
    }
}
