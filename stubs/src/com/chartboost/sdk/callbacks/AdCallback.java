// Stand-in for Chartboost's SDK: the app's ad callback.
package com.chartboost.sdk.callbacks;

public interface AdCallback {
}
