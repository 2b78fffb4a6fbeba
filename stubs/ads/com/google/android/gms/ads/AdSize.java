// Stand-in for the ads SDK's AdSize (the ad service can't be had here); see README, stubs/.
package com.google.android.gms.ads;

/** A banner size; SMART_BANNER spans the screen's width. */
public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
