/*
 * Stand-in for Google Mobile Ads, which cannot be had here (see README, "Stand-ins"): only the
 * members that the app calls. Ads are "loaded" at once and showing one is written to the log.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "Banner ad loaded");
    }
}
