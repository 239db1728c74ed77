// Stand-in for Pangle's SDK: the ad slot a creative was requested for.
package com.bytedance.sdk.openadsdk;

public class AdSlot {

    private final String codeId;

    public AdSlot(String codeId) {
        this.codeId = codeId;
    }

    public String getCodeId() {
        return codeId;
    }
}
