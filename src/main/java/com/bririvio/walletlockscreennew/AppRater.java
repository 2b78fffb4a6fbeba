/*
 * Decides on each call whether to ask the user to rate the app, keeping a launch count, a
 * first-launch time and an opt-out flag in the private "apprater" preferences. showRatingIfDue
 * updates these values and hands its open editor to showRatingDialog. The dialog's "No, thanks"
 * button later commits the opt-out through that same editor.
 */
package com.bririvio.walletlockscreennew;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater {

    /**
     * The 4th call and every later one show the dialog, until the opt-out flag is set. The first
     * call stores count 1 and the current time, and the third stores 3. Only "No, thanks / Already
     * Rated" stops it, because "Remind me later" and "Rate" write nothing.
     */
    public static void showRatingIfDue(Context context) {
        final SharedPreferences pref = context.getSharedPreferences("apprater", 0);

        // Check if the user asked not to see the dialog again
        if (pref.getBoolean("dontshowagain", false)) {
            return;
        }
        // One editor collects the count, the first-launch time and, if the user taps "No, thanks",
        // the opt-out flag.
        final SharedPreferences.Editor editor = pref.edit();

        // Increase launch count
        long launch_count = pref.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get first launch date, or if not set, set it to current date
        Long date_firstLaunch = pref.getLong("date_firstlaunch", 0);
        // A stored value of 0 means no first launch has been recorded, so the current time becomes
        // the first launch.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        if (launch_count >= 4) {
            // The delay added to the first launch is 0, so once the count is reached this test
            // always passes.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    0) {
                showRatingDialog(context, editor);
            }
        }

        // show() does not wait for the user, so the count is committed here while the dialog is
        // still open. The opt-out is committed later, from the button.
        editor.commit();
    }

    /**
     * Builds the dialog's layout in code: a message above three stacked buttons. If editor is
     * null, "No, thanks" only closes the dialog.
     */
    public static void showRatingDialog(final Context context, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle("Rate Wallet Lock Screen");

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(context);
        tv.setText("If you enjoy using Wallet Lock Screen, please take a moment to rate it. Thanks for your support!");
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        Button b1 = new Button(context);
        b1.setText("Rate Wallet Lock Screen:-)");
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + "com.bririvio.walletlockscreennew")));
                dialog.dismiss();
            }
        });
        ll.addView(b1);

        Button b2 = new Button(context);
        b2.setText("Remind me later");
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ll.addView(b2);

        Button b3 = new Button(context);
        b3.setText("No, thanks / Already Rated");
        b3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        ll.addView(b3);

        dialog.setContentView(ll);
        dialog.show();
    }
}
