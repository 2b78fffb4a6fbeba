/*
 * Robolectric tests for the Preferences settings activity, each building a fresh activity with
 * start() and working through its UI. footer() reads the buttons Preferences appends to its
 * ListView. The tests click these by index, then check the intent from nextStarted(), the latest
 * popup or dialog, or the stub InterstitialAd read from a private field. The rating test relies on
 * state that survives from one start() to the next within a test, so its launches must run in the
 * order written.
 */
package com.bririvio.walletlockscreennew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private Preferences start() {
        // setup() takes the activity through create, start and resume, so its preferences, footer
        // and listeners exist before a test touches them.
        return Robolectric.buildActivity(Preferences.class).setup().get();
    }

    /** The footer views, in the order Preferences adds them. */
    static List<View> footer(Preferences preferences) {
        ListView list = preferences.getListView();
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        List<View> views = new ArrayList<>();
        // The adapter lists header rows, then the wrapped preference rows, then footers, so
        // starting at the wrapped count assumes there are no headers. For example, with 5
        // preference rows and 7 footers the count is 12 and i runs from 5 to 11.
        for (int i = adapter.getWrappedAdapter().getCount(); i < adapter.getCount(); i++) {
            // For footer positions the adapter hands back the footer view itself, so clicks reach
            // the live buttons.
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
        // The launcher entry in the app's own package must be Preferences; get(0) throws if
        // nothing resolves.
        assertEquals(Preferences.class.getName(), found.get(0).activityInfo.name);

        Preferences preferences = start();
        for (String key : new String[] {"enable_lock", "lock_list", "enable_vibration", "enable_sound",
                "auto_unlock_receive"}) {
            assertNotNull(key, preferences.findPreference(key));
        }
        List<View> footer = footer(preferences);
        // Seven footers fix the indices the other tests click: 2 to 4 open the store, 5 shares and
        // 6 shows the policy.
        assertEquals(7, footer.size());
        assertEquals("Select Custom Wallpaper", ((Button) footer.get(0)).getText().toString());
        assertEquals("Select Wallpaper Online", ((Button) footer.get(1)).getText().toString());
        assertEquals("GET ADD FREE VERSION", ((Button) footer.get(2)).getText().toString());
        assertNotNull(((ImageButton) footer.get(3)).getDrawable());
        assertNotNull(((ImageButton) footer.get(4)).getDrawable());
        assertEquals("Please Share :-)", ((Button) footer.get(5)).getText().toString());
        assertEquals("Privacy Policy", ((Button) footer.get(6)).getText().toString());
    }

    private Intent nextStarted() {
        // Robolectric removes the intent it returns and gives null when no activity was started,
        // so each click sees only its own intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Button button(View view, String text) {
        // Searches depth-first for the first Button whose text matches exactly and returns null
        // when none does, so a changed label makes the caller fail with a NullPointerException.
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void storeAndShareButtonsOpenStorePagesAndShareChooser() {
        List<View> footer = footer(start());
        String[] expected = {"market://search?q=Wallet%20Lock%20Screen%20Ad%20Free", "market://search?q=pub:Bririvio",
                "market://details?id=com.bririvio.walletlockscreennew"};
        // i = 0 clicks footer 2, the ad-free button; i = 1 and i = 2 click the two image buttons
        // at 3 and 4.
        for (int i = 0; i < expected.length; i++) {
            footer.get(2 + i).performClick();
            Intent store = nextStarted();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(expected[i], store.getDataString());
        }

        footer.get(5).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the share intent in EXTRA_INTENT, and that intent's text must hold
        // the app's store link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.bririvio.walletlockscreennew"));
    }

    @Test
    public void privacyPolicyPopupShowsPolicyAndCloses() {
        Preferences preferences = start();
        footer(preferences).get(6).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        TextView policy = (TextView) popup.getContentView().findViewById(R.id.txtPolicy);
        assertTrue(policy.getText().toString().startsWith("Privacy Policy"));
        // The shown text must not contain a literal "<p>" tag.
        assertFalse(policy.getText().toString().contains("<p>"));
        popup.getContentView().findViewById(R.id.close).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void ratingPromptFromFourthLaunchUntilNoThanks() {
        for (int launch = 1; launch <= 3; launch++) {
            start();
            // getLatestDialog stays null until a dialog has been shown, so launches 1 to 3 must
            // prompt nothing.
            assertNull(ShadowDialog.getLatestDialog());
        }
        // Launches 4, 5 and 6 each prompt: remind-later and rating both let the prompt return, and
        // only the last answer stops it.
        String[] answers = {"Remind me later", "Rate Wallet Lock Screen:-)", "No, thanks / Already Rated"};
        Dialog dialog = null;
        for (String answer : answers) {
            start();
            dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            button(dialog.getWindow().getDecorView(), answer).performClick();
            assertFalse(dialog.isShowing());
            Intent store = nextStarted();
            // Only the rating answer starts the store page; the others start nothing, so
            // nextStarted() gives null.
            assertEquals(answer.startsWith("Rate") ? "market://details?id=com.bririvio.walletlockscreennew" : null,
                    store == null ? null : store.getDataString());
        }
        start();
        // Launch 7 must show no new dialog, so the latest is still the one dismissed on launch 6.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void interstitialShowsAfterLoadOrOnceOnLockStyleChange() {
        Preferences preferences = Robolectric.buildActivity(Preferences.class,
                new Intent().putExtra("show_ad_after_load", true)).setup().get();
        // Idling runs the stub's posted load, after which the extra must make the activity show
        // the ad.
        shadowOf(Looper.getMainLooper()).idle();
        // This reads the private field by name, so renaming interstitialAd breaks this test.
        assertTrue(((InterstitialAd) ReflectionHelpers.getField(preferences, "interstitialAd")).isShown());

        preferences = start();
        shadowOf(Looper.getMainLooper()).idle();
        InterstitialAd ad = ReflectionHelpers.getField(preferences, "interstitialAd");
        assertTrue(ad.isLoaded());
        assertFalse(ad.isShown());
        ListPreference lockList = (ListPreference) preferences.findPreference("lock_list");
        lockList.setValue("red");
        // The first change of lock style shows the loaded ad, which the stub then marks unloaded
        // and closed.
        assertTrue(ad.isShown());
        lockList.setValue("blue");
        shadowOf(Looper.getMainLooper()).idle();
        // The second change meets an ad the stub has unloaded, and after idling the field must
        // still hold the same instance, not a new ad.
        assertSame(ad, ReflectionHelpers.getField(preferences, "interstitialAd"));
    }
}
