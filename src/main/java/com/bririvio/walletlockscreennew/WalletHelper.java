/*
 * Static helpers with no state of their own apart from the one shared lock window parameter
 * object. The preference getters read the default shared preferences afresh on every call, and
 * isWalletShowing inspects the top running task. The rate, more-apps and premium actions all pass
 * a market URI through openStore, while sharing goes through a chooser started from the caller's
 * activity.
 */
package com.bririvio.walletlockscreennew;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import java.util.List;

/**
 * Shared helpers: settings lookups, the lock window's parameters, the running-task check and the
 * store and share links.
 */
public class WalletHelper {

    /** The full-screen overlay window that holds the lock screen, above every other app. */
    public static final WindowManager.LayoutParams lockScreenParams = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
            WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT);

    /**
     * Reads on every call, so a value just written by the settings screen is seen at once; an
     * absent key yields defaultValue, and a key stored with another type makes getBoolean throw
     * ClassCastException.
     */
    public static boolean getBooleanPref(String key, boolean defaultValue, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static String getStringPref(String key, String defaultValue, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    /** True when the app's running task has Wallet on top. */
    @SuppressWarnings("deprecation")
    public static boolean isWalletShowing(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks only for the single most recent task; on recent platform releases the list covers
        // just the caller's own tasks.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        // No task, or no top activity, counts as Wallet not showing.
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return false;
        }
        return tasks.get(0).topActivity.getClassName().equals(Wallet.class.getName());
    }

    public static void openRateApp(Context context) {
        openStore(context, "market://details?id=" + context.getPackageName());
    }

    public static void openMoreApps(Context context) {
        openStore(context, "market://search?q=pub:Bririvio");
    }

    public static void openPremium(Context context) {
        // Uri.encode escapes the spaces, so the search term arrives as one query value.
        openStore(context, "market://search?q=" + Uri.encode("Wallet Lock Screen Ad Free"));
    }

    public static void shareApp(Activity activity) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // The web link lets receivers without the store app open the page, and the package name
        // keeps it pointing at this build's listing.
        share.putExtra(Intent.EXTRA_TEXT, "Try Wallet Lock Screen: https://play.google.com/store/apps/details?id="
                + activity.getPackageName());
        activity.startActivity(Intent.createChooser(share, "Share via"));
    }

    // The callers hand in the application context, so the store starts in a task of its own.
    private static void openStore(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With no app for the market scheme, startActivity throws ActivityNotFoundException back
        // to the caller.
        context.startActivity(intent);
    }
}
