// Stand-in for the StartApp ad SDK, which no registry serves: it shows no ad and calls no network.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {

    public StartAppAd(Context context) {
    }

    /** There is no splash ad to turn off. */
    public static void disableSplash() {
    }

    /** Shows no interstitial; the caller goes on at once. */
    public void showAd() {
    }
}
