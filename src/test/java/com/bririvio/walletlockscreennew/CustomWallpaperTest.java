/*
 * Robolectric tests of choosing a custom wallpaper from the device. The settings screen's first
 * footer button starts MainActivity, whose Select Image dialog starts the camera (item 0) or a
 * gallery chooser (item 1) for a result, and receiveResult hands the picture back. Cropping then
 * writes WalletWallpaper.jpg to external storage, sets lock_list to custom and reopens Preferences
 * asking for an ad, after which ChainLockView draws the saved picture. The gallery path reads
 * through MediaStoreProvider, which shares the static picture file with the test that sets it.
 */
package com.bririvio.walletlockscreennew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CustomWallpaperTest {
    /**
     * Authority the provider is registered under; gallery results use content URIs on it so that
     * MainActivity's query reaches MediaStoreProvider.
     */
    private static final String MEDIA = "test.media";
    /**
     * Static because Robolectric creates the provider instance itself; the gallery test sets it
     * before any query runs.
     */
    private static File picture;

    /** Answers as the media store does: the picture's path in DATA, no rotation. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the first projection column is filled, so each query must name exactly one
            // column: MatrixCursor.addRow rejects a row whose length differs from the projection,
            // and a null projection fails at projection[0].
            cursor.addRow(new Object[] {projection[0].equals(MediaStore.Images.Media.DATA) ? picture.getPath() : 0});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * A solid colour means any pixel of the cropped, rescaled result should keep it; JPEG at
     * quality 95 shifts it slightly, hence the ranges in assertBlueish.
     */
    private static void writeJpeg(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /**
     * The file the crop writes and the chain view reads.
     */
    private static File wallpaper() {
        return new File(Environment.getExternalStorageDirectory(), "WalletWallpaper.jpg");
    }

    /** Opens MainActivity from the settings screen's "Select Custom Wallpaper" button. */
    private ActivityController<MainActivity> openFromSettings() {
        Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
        SettingsScreenTest.footer(preferences).get(0).performClick();
        // Preferences finishes as it hands off, and its started intent is reused so MainActivity
        // gets the same extras.
        assertTrue(preferences.isFinishing());
        Intent started = shadowOf(preferences).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, started).setup();
    }

    /** Chooses item of the Select Image dialog and returns the intent it started for a result. */
    private Intent choose(MainActivity activity, int item) {
        activity.findViewById(R.id.btn_selectImage).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Returns only the intent; receiveResult later matches on it to route the request code
        // back.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Crops, and checks that Preferences opens asking for an ad. */
    private void crop(Activity activity) {
        // Runs queued main-thread work first, so the crop button acts after the result handling
        // has finished.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.Button_crop).performClick();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("show_ad_after_load", false));
    }

    private static void assertBlueish(int pixel) {
        // The hex string names the failing pixel; rgb(0, 0, 230) passes, with blue 230 > 200 and
        // red and green 0 < 60.
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 60 && Color.green(pixel) < 60);
    }

    @Test
    public void galleryPictureIsCroppedSavedAndShownOnLockScreen() throws Exception {
        // A file in the cache dir, whose path the provider returns as DATA.
        picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
        writeJpeg(picture, Color.BLUE);
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MEDIA);

        MainActivity activity = openFromSettings().get();
        Intent chooser = choose(activity, 1);
        // Item 1 starts a chooser, and the GET_CONTENT request sits in its EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + MEDIA + "/images/1")));
        crop(activity);

        assertTrue(wallpaper().exists());
        assertBlueish(BitmapFactory.decodeFile(wallpaper().getPath()).getPixel(10, 10));
        assertEquals("custom", PreferenceManager.getDefaultSharedPreferences(activity).getString("lock_list", null));

        // The lock screen's chain view reads the saved choice and the file itself.
        ChainLockView chain = new ChainLockView(RuntimeEnvironment.getApplication());
        // In a 480 x 800 frame, (100, 400) lies left of centre at mid-height, where the wallpaper
        // shows.
        assertBlueish(LockTest.draw(chain).getPixel(100, 400));
    }

    @Test
    public void cameraPictureIsCroppedAndItsTemporaryFileDeleted() throws Exception {
        ActivityController<MainActivity> controller = openFromSettings();
        Intent capture = choose(controller.get(), 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The test plays the camera by writing to the EXTRA_OUTPUT path itself.
        File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writeJpeg(shot, Color.rgb(0, 0, 230));
        // The camera app is in front long enough for this activity to be recreated, as on rotation.
        MainActivity activity = controller.recreate().get();
        // A camera result with EXTRA_OUTPUT carries no data, so the recreated activity must still
        // know the output path.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        // The temporary shot is deleted once read, before cropping.
        assertFalse(shot.exists());
        crop(activity);

        assertBlueish(BitmapFactory.decodeFile(wallpaper().getPath()).getPixel(10, 10));
        assertEquals("custom", PreferenceManager.getDefaultSharedPreferences(activity).getString("lock_list", null));
    }

    @Test
    public void unreadablePictureFailsAndCancelOrBackReturnToSettings() throws Exception {
        MainActivity activity = openFromSettings().get();
        Intent chooser = choose(activity, 1);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://nothing.here/images/1")));
        // No provider answers nothing.here, so loading fails with this exact toast, the activity
        // finishes and no wallpaper is written.
        assertEquals("Failed to load Image", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertFalse(wallpaper().exists());

        // A wallpaper file that can't be decoded shows the same picture as a missing one.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("lock_list", "custom").commit();
        // Colour drawn with custom chosen while the file is missing.
        int missing = LockTest.draw(new ChainLockView(activity)).getPixel(100, 400);
        // Three bytes that are not an image, so decoding fails.
        Files.write(wallpaper().toPath(), new byte[] {1, 2, 3});
        assertEquals(missing, LockTest.draw(new ChainLockView(activity)).getPixel(100, 400));

        // Built without the settings intent, Cancel still finishes and returns to Preferences.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Preferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Back behaves the same as Cancel.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Preferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
