// Stand-in for the ads SDK's AdView (the ad service can't be had here); see README, stubs/.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** A plain banner view: once loadAd has answered on the main looper, it shows a grey strip. */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest adRequest) {
        // Paints a fixed grey strip rather than fetching an ad as the SDK does.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                setMinimumHeight(50);
                setBackgroundColor(Color.LTGRAY);
            }
        });
    }
}
