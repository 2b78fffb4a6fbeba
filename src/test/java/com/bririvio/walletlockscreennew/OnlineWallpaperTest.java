/*
 * Robolectric tests of the online wallpaper flow against WallpaperServer serving stubs/wallpapers
 * on port 80. The settings screen's second footer button opens WallpaperOnlineActivity, whose
 * fetch fills a GridView through WallpaperAdapter. Tapping a picture starts SetOnlineWallpaper
 * with its url, and its crop saves the same wallpaper file as the custom flow and reopens
 * Preferences. The failure paths cover no server, a server that never answers and a missing
 * picture. Fetches and image loads run off the main thread, so the tests poll with await.
 */
package com.bririvio.walletlockscreennew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ImageView;

import com.edmodo.cropper.CropImageView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import wallpaperserver.WallpaperServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineWallpaperTest {
    /**
     * The base that every listed picture URL is expected to start with.
     */
    private static final String PICTURES = "http://www.wallpapers.example/WalletWallpaper/pics/";
    private HttpServer server;

    @After
    public void stopServer() {
        // Null when the test never started a server.
        if (server != null) {
            // Stops at once, freeing port 80 for the next test.
            server.stop(0);
        }
    }

    /** Runs the main looper and lets background work (the fetch, Picasso) finish until done. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 100 ms looper time plus a 20 ms real sleep, about 4 s of real
        // time; the final check then fails the test if the work is still not done.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens WallpaperOnlineActivity from the settings screen's "Select Wallpaper Online" button. */
    private WallpaperOnlineActivity openFromSettings() {
        Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
        SettingsScreenTest.footer(preferences).get(1).performClick();
        Intent started = shadowOf(preferences).getNextStartedActivity();
        assertEquals(WallpaperOnlineActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(WallpaperOnlineActivity.class, started).setup().get();
    }

    private static boolean hasColour(Drawable drawable, int red, int green, int blue) {
        // Anything but a loaded bitmap, such as no drawable yet, counts as not loaded.
        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }
        int pixel = ((BitmapDrawable) drawable).getBitmap().getPixel(2, 2);
        // Each channel must be within 29 of the target, allowing for JPEG and scaling shifts.
        return Math.abs(Color.red(pixel) - red) < 30 && Math.abs(Color.green(pixel) - green) < 30
                && Math.abs(Color.blue(pixel) - blue) < 30;
    }

    @Test
    public void galleryListsServerPicturesAndTappedOneBecomesTheWallpaper() throws Exception {
        server = WallpaperServer.start(new File("stubs/wallpapers"), 80);
        WallpaperOnlineActivity online = openFromSettings();
        GridView grid = (GridView) online.findViewById(R.id.gridview);
        // The adapter is set only once the fetch has finished.
        await(() -> grid.getAdapter() != null);
        WallpaperAdapter adapter = (WallpaperAdapter) grid.getAdapter();
        // Three pictures, listed with blue.jpg first and red.jpg last.
        assertEquals(3, adapter.getCount());
        assertEquals(PICTURES + "blue.jpg", adapter.getUrl(0));
        assertEquals(PICTURES + "red.jpg", adapter.getUrl(2));

        ImageView thumbnail = (ImageView) adapter.getView(0, null, grid);
        // Waits until the thumbnail shows a loaded bitmap of the expected colour.
        await(() -> hasColour(thumbnail.getDrawable(), 0x15, 0x65, 0xC0));

        // Tapping position 0 sends its URL to SetOnlineWallpaper as the url extra.
        grid.performItemClick(thumbnail, 0, 0);
        Intent chosen = shadowOf(online).getNextStartedActivity();
        assertEquals(SetOnlineWallpaper.class.getName(), chosen.getComponent().getClassName());
        assertEquals(PICTURES + "blue.jpg", chosen.getStringExtra("url"));

        SetOnlineWallpaper set = Robolectric.buildActivity(SetOnlineWallpaper.class, chosen).setup().get();
        CropImageView cropper = (CropImageView) set.findViewById(R.id.CropImageView);
        // The cropper's mBitmap is set once the picture has loaded.
        await(() -> ReflectionHelpers.getField(cropper, "mBitmap") != null);
        shadowOf(Looper.getMainLooper()).idle();
        set.findViewById(R.id.Button_crop).performClick();

        File wallpaper = new File(Environment.getExternalStorageDirectory(), "WalletWallpaper.jpg");
        int pixel = BitmapFactory.decodeFile(wallpaper.getPath()).getPixel(10, 10);
        // Looser bounds than in the custom tests, as the picture is downloaded, cropped and
        // recompressed.
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 150 && Color.red(pixel) < 60);
        assertEquals("custom", PreferenceManager.getDefaultSharedPreferences(set).getString("lock_list", null));
        Intent next = shadowOf(set).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("show_ad_after_load", false));
    }

    @Test
    public void noServerOrMissingPictureReportsFailure() throws Exception {
        WallpaperOnlineActivity online = openFromSettings();
        // With nothing on port 80, the fetch fails and the activity finishes.
        await(online::isFinishing);
        assertEquals("Failed to fetch wallpapers!", ShadowToast.getTextOfLatestToast());
        assertEquals(Preferences.class.getName(), shadowOf(online).getNextStartedActivity().getComponent().getClassName());

        // Leaving while a server that doesn't answer keeps the fetch running closes its dialog.
        try (ServerSocket silent = new ServerSocket(80, 1, InetAddress.getLoopbackAddress())) {
            ActivityController<WallpaperOnlineActivity> leaving = Robolectric.buildActivity(WallpaperOnlineActivity.class).setup();
            // The latest dialog is the wait dialog shown while the fetch runs.
            Dialog wait = ShadowDialog.getLatestDialog();
            assertTrue(wait.isShowing());
            leaving.destroy();
            assertFalse(wait.isShowing());
        }

        server = WallpaperServer.start(new File("stubs/wallpapers"), 80);
        // An intent with only a url extra, pointing at a picture the server lacks.
        Intent missing = new Intent().putExtra("url", PICTURES + "missing.jpg");
        Activity set = Robolectric.buildActivity(SetOnlineWallpaper.class, missing).setup().get();
        await(() -> "Failed to load wallpaper!".equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The alert's neutral button finishes and returns to the wallpaper list.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(set.isFinishing());
        assertEquals(WallpaperOnlineActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
    }
}
