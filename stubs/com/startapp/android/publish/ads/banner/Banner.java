// Stand-in for the StartApp ad SDK, which no registry serves: it shows no ad and calls no network.
package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.view.View;

/** An empty banner view that takes no room. */
public class Banner extends View {

    public Banner(Context context) {
        super(context);
        setVisibility(GONE);
    }
}
