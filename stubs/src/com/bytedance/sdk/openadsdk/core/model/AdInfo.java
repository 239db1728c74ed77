// Stand-in for Pangle's SDK: the AdInfo holder of a loaded ad, with its creative, list and JSON getters.
package com.bytedance.sdk.openadsdk.core.model;

import java.util.Collections;
import java.util.List;
import org.json.JSONObject;

public class AdInfo {

    private final q creative;
    private final JSONObject json;

    public AdInfo(q creative, JSONObject json) {
        this.creative = creative;
        this.json = json;
    }

    public q b() {
        return creative;
    }

    public List<q> c() {
        return Collections.singletonList(creative);
    }

    public JSONObject d() {
        return json;
    }
}
