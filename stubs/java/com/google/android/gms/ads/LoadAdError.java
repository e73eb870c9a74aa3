/*
 * Stand-in for Google Mobile Ads, which cannot be had here (see README, "Stand-ins"): only the
 * members that the app calls. Ads are "loaded" at once and showing one is written to the log.
 */
package com.google.android.gms.ads;

public class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
