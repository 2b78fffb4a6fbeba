/*
 * Shows the lock screen as its own window, added straight to the WindowManager with
 * WalletHelper.lockScreenParams, while the activity shows no content of its own. The window holds
 * a themed clock, a ChainLockView that unlocks it and a bottom banner ad. Unlocking, or a ringing
 * call when auto unlock is on, removes the window and finishes. onDestroy stops the call listener
 * and removes the window if it is still attached. The theme comes from the lock_list preference.
 */
package com.bririvio.walletlockscreennew;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class Wallet extends Activity {
    private WindowManager windowManager;
    private ViewGroup rootView;
    /**
     * Read once in onCreate, so a later change to the setting applies only to the next lock
     * screen.
     */
    private boolean autoUnlockEnabled;

    private TelephonyManager telephonyManager;
    private CallStateListener callListener;
    private ViewGroup contentLayout;
    private AdView adView;
    /**
     * Nothing here ever sets this to false.
     */
    private boolean adsEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            autoUnlockEnabled = WalletHelper.getBooleanPref("auto_unlock_receive", true,
                    this);
            windowManager = (WindowManager) getApplicationContext()
                    .getSystemService(WINDOW_SERVICE);

            // Inflated with no parent, because it becomes the root of its own window.
            rootView = (ViewGroup) LayoutInflater.from(this).inflate(
                    R.layout.activity_wallet, null);

            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // If adding the window throws, the catch below finishes the activity.
            windowManager.addView(rootView, WalletHelper.lockScreenParams);

            callListener = new CallStateListener();
            telephonyManager = (TelephonyManager) getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Registered here and removed in onDestroy with LISTEN_NONE.
            telephonyManager.listen(callListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
            final String listValue = WalletHelper.getStringPref("lock_list", "black",
                    getApplicationContext());
            // "red", "brown" and "white" give Creepy_Door and "yellow" gives GlassWindow.
            // Everything else, including the default "black" and "custom", stays Prison.
            String theme = "Prison";
            if (listValue.equals("red") || listValue.equals("brown")
                    || listValue.equals("white")) {
                theme = "Creepy_Door";
            } else if (listValue.equals("yellow")) {
                theme = "GlassWindow";
            }

            // The font comes from the assets. If it cannot be loaded, the exception goes to the
            // catch, which finishes the activity.
            final LockScreenClockView clock = new LockScreenClockView(this,
                    Typeface.createFromAsset(getAssets(), "pinewood.ttf"),
                    theme);
            // The drawable is only a base, because the view draws its text itself in onDraw.
            clock.setImageResource(R.drawable.blank);
            clock.invalidate();

            contentLayout = (ViewGroup) rootView.findViewById(R.id.ml);

            contentLayout.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);

            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.ad_unit_banner_live));
            adView.setAdSize(AdSize.SMART_BANNER);
            contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        public void onGlobalLayout() {
                            // Sized once: setting the layout params again on every pass would
                            // request a new layout each time, without end.
                            contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            // The measured clock sizes given here are replaced at once. For a
                            // 1080x1920 content layout the clock becomes 360x480, with left margin
                            // 11 and top margin 1920-480-50 = 1390, which puts its bottom 50 px
                            // above the layout's bottom.
                            final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                    clock.getMeasuredWidth(), clock.getMeasuredHeight());
                            //width is a third of the content layout
                            lp.width = contentLayout
                                    .getMeasuredWidth() / 3;
                            //height is a quarter of the content layout
                            lp.height = contentLayout
                                    .getMeasuredHeight() / 4;
                            lp.leftMargin = 11;
                            lp.topMargin = contentLayout
                                    .getMeasuredHeight() - lp.height - 50;
                            clock.setLayoutParams(lp);
                            final RelativeLayout.LayoutParams adContainerParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            // The ad is added only after this listener is registered but before
                            // the first layout, so it gets these bottom-aligned params on that
                            // first pass.
                            adContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            adView.setLayoutParams(adContainerParams);


                        }
                    });
            // Removing the window before finish matters, because onDestroy then sees it has no
            // parent and does not try to remove it a second time.
            ChainLockView unlock = new ChainLockView(this) {
                @SuppressWarnings("deprecation")
                @Override
                public void onUnlocked() {
                    windowManager.removeView(rootView);
                    finish();
                }
            };
            // The unlock view goes on the window's root and the clock and ad go inside
            // contentLayout, so both are in place before the first layout pass runs the listener.
            rootView.addView(unlock);

            contentLayout.addView(clock);

            if (adsEnabled) {
                contentLayout.addView(adView);
                final AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        } catch (Exception e) {
            // Without its window the lock screen can't show: say why and close this empty screen.
            Log.e("Wallet", "lock screen setup failed", e);
            finish();
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (telephonyManager != null) {
            telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
        }
        // The lock window lives with this activity; unlock and a ringing call remove it first.
        if (rootView != null && rootView.getParent() != null) {
            windowManager.removeView(rootView);
        }
    }

    // Dismisses the lock screen when a call comes in, if the user enabled it
    private class CallStateListener extends PhoneStateListener {
        @SuppressWarnings("deprecation")
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // Only the ringing state acts. A call answered or ended changes nothing, and
                    // the lock screen stays when auto unlock is off.
                    if (autoUnlockEnabled) {
                        windowManager.removeView(rootView);
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
