/*
 * Holds one StartAppAd for a context. loadBanner adds a new Banner to the given layout, full width
 * and centred horizontally. startActivity shows the interstitial and then starts the intent from
 * that same context.
 */
package com.solvovia.kumpulanlaguindiapopuler.utils;

import android.content.Context;
import android.content.Intent;
import android.widget.RelativeLayout;

import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppAd;

/**
 * Puts the StartApp banner into a screen's banner layout and shows the interstitial before a new
 * screen opens.
 */
public class AdBannerHelper {
    private Context context;
    private StartAppAd startAppAd;

    public AdBannerHelper(Context context) {
        this.context = context;
        this.startAppAd = new StartAppAd(context);
    }

    public StartAppAd getStartAppAd() {
        return startAppAd;
    }

    public void loadBanner(RelativeLayout layout) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(new Banner(context), params);
    }

    public void startActivity(Intent intent) {
        // The interstitial is shown first, so it comes up as the new screen opens.
        startAppAd.showAd();
        context.startActivity(intent);
    }
}
