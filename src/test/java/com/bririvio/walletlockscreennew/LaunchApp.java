/*
 * Resolves the launcher activity from the package manager rather than naming it, and builds it
 * with that same intent. It then walks the settings list adapter and prints each row: preference
 * titles in brackets, other text rows in parentheses, and anything else as an image button.
 */
package com.bririvio.walletlockscreennew;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here: launches the manifest's MAIN/LAUNCHER activity
 * and prints what its screen shows. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match; with no launcher activity, get(0) throws
        // IndexOutOfBoundsException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> start = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // Giving the intent an explicit class keeps the launcher action and category that the
        // activity sees.
        Activity activity = Robolectric.buildActivity(start, launcher.setClassName(
                info.activityInfo.packageName, info.activityInfo.name)).setup().get();
        System.out.println("Started " + start.getSimpleName() + ": " + activity.getTitle());
        // The cast assumes the launcher is a PreferenceActivity; any other activity throws
        // ClassCastException here.
        ListView list = ((PreferenceActivity) activity).getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // A null convertView makes the adapter build a fresh row for each position.
            View view = adapter.getView(i, null, list);
            if (item instanceof Preference) {
                System.out.println("  [" + ((Preference) item).getTitle() + "]");
            } else if (view instanceof TextView) {
                System.out.println("  (" + ((TextView) view).getText() + ")");
            } else {
                System.out.println("  (image button)");
            }
        }
    }
}
