// Stand-in for the ads SDK's InterstitialAd (the ad service can't be had here); see README, stubs/.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad. Like the SDK, loadAd answers later on the main looper: the ad is then loaded
 * and the listener told. show() marks it shown and closes it, so each loaded ad shows once.
 */
public class InterstitialAd {
    private AdListener adListener;
    private boolean loaded;
    private boolean shown;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // Always succeeds; onAdFailedToLoad is never called, unlike the SDK when a request fails.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                loaded = true;
                shown = false;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Whether the loaded ad has been shown; the SDK shows it on screen, the tests ask here. */
    public boolean isShown() {
        return shown;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        shown = true;
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
