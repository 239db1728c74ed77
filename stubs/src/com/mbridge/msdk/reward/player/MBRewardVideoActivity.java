// Stand-in for Mintegral's reward module: the activity that plays a rewarded video.
package com.mbridge.msdk.reward.player;

import android.app.Activity;
import android.os.Bundle;

public class MBRewardVideoActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
