// Stand-in for Chartboost's SDK: the mediation details an ad is loaded with.
package com.chartboost.sdk;

public class Mediation {

    public final String name;

    public Mediation(String name) {
        this.name = name;
    }
}
