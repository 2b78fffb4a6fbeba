// Stand-in for the ads SDK's AdListener (the ad service can't be had here); see README, stubs/.
package com.google.android.gms.ads;

/** Told when an ad has loaded, failed to load or been closed. */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
