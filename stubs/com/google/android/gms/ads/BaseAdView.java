/*
 * Stand-in for the Google Mobile Ads SDK, which no package registry here serves: only the members
 * the app calls. Ads load at once, draw nothing and use no network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A banner: an empty view, so its unit id and size are taken and not kept. */
public class BaseAdView extends View {
    public BaseAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest request) {
    }
}
