package com.bririvio.walletlockscreennew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private Preferences start() {
        return Robolectric.buildActivity(Preferences.class).setup().get();
    }

    /** The footer views, in the order Preferences adds them. */
    private List<View> footer(Preferences preferences) {
        ListView list = preferences.getListView();
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        List<View> views = new ArrayList<>();
        for (int i = adapter.getWrappedAdapter().getCount(); i < adapter.getCount(); i++) {
            views.add(adapter.getView(i, null, list));
        }
        return views;
    }

    @Test
    public void launcherOpensSettingsWithPreferencesAndFooterButtons() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        assertEquals(Preferences.class.getName(), found.get(0).activityInfo.name);

        Preferences preferences = start();
        for (String key : new String[] {"enable_lock", "lock_list", "enable_vibration", "enable_sound",
                "auto_unlock_receive"}) {
            assertNotNull(key, preferences.findPreference(key));
        }
        List<View> footer = footer(preferences);
        assertEquals(7, footer.size());
        assertEquals("Select Custom Wallpaper", ((Button) footer.get(0)).getText().toString());
        assertEquals("Select Wallpaper Online", ((Button) footer.get(1)).getText().toString());
        assertEquals("GET ADD FREE VERSION", ((Button) footer.get(2)).getText().toString());
        assertNotNull(((ImageButton) footer.get(3)).getDrawable());
        assertNotNull(((ImageButton) footer.get(4)).getDrawable());
        assertEquals("Please Share :-)", ((Button) footer.get(5)).getText().toString());
        assertEquals("Privacy Policy", ((Button) footer.get(6)).getText().toString());
    }
}
