// Stand-in for Vungle's SDK: the placement an ad is shown in.
package com.vungle.ads.internal.model;

public class Placement {

    public final String referenceId;

    public Placement(String referenceId) {
        this.referenceId = referenceId;
    }
}
