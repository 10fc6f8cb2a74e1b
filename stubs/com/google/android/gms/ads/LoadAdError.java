/*
 * Stand-in for the Google Mobile Ads SDK, which no package registry here serves: only the members
 * the app calls. Ads load at once, draw nothing and use no network.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
