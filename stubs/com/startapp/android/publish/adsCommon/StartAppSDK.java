// Stand-in for the StartApp ad SDK, which no registry serves: it shows no ad and calls no network.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {

    /** Nothing to set up: the stand-in has no account and sends nothing. */
    public static void init(Context context, String appId, boolean returnAds) {
    }
}
