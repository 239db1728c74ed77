// Stand-in for Mintegral's bidding module, the network's second Maven entry: nothing in it is hooked.
package com.mbridge.msdk.mbbid.out;

public class BidManager {

    public static String getBuyerUid() {
        return "";
    }
}
