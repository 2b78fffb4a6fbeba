/*
 * Robolectric tests of the lock's life cycle. The enable_lock setting starts and stops
 * LockService, the service restarts itself and starts on boot only while that setting is on, and
 * its screen broadcasts start Wallet unless Wallet is already the top task. Wallet adds the lock
 * window to the WindowManager, found here by its R.id.ml view. Dragging the window's ChainLockView
 * far enough unlocks, a short drag gives sound and vibration as set, and a ringing call unlocks
 * when auto_unlock_receive is on.
 */
package com.bririvio.walletlockscreennew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
    /**
     * Frame size for draw and drag; CustomWallpaperTest's pixel checks also sit in this 480 x 800
     * frame.
     */
    private static final int WIDTH = 480;
    private static final int HEIGHT = 800;

    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // A device sends this sticky broadcast; the clock reads the battery level from it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
    }

    private void setPref(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean isLockServiceStart(Intent intent) {
        // A null intent gives false, so the caller's assertion fails rather than throwing;
        // getComponent assumes an explicit intent.
        return intent != null && LockService.class.getName().equals(intent.getComponent().getClassName());
    }

    private List<View> windowViews() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The shadow lists the views added to the window manager that have not been removed.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private ActivityController<Wallet> startWallet() {
        ActivityController<Wallet> controller = Robolectric.buildActivity(Wallet.class).setup();
        // Runs what Wallet posted while starting, before the test looks for its window.
        idle();
        return controller;
    }

    /** The newest lock window. */
    private ViewGroup lockWindow() {
        // Keeps the last match in add order; windows from earlier rounds of a test stay listed,
        // and null means none was found.
        ViewGroup newest = null;
        for (View view : windowViews()) {
            if (view.findViewById(R.id.ml) != null) {
                newest = (ViewGroup) view;
            }
        }
        return newest;
    }

    /**
     * Searches direct children only, in order, and returns the first of that type or null.
     */
    private <T extends View> T child(ViewGroup root, Class<T> type) {
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) {
                return type.cast(root.getChildAt(i));
            }
        }
        return null;
    }

    /** Draws the chain view as a frame of WIDTH x HEIGHT would, and returns that frame. */
    static Bitmap draw(ChainLockView chain) {
        Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        chain.draw(new Canvas(frame));
        return frame;
    }

    /** Touches the chain at the top and drags it down to y. */
    private void drag(ChainLockView chain, int y) {
        long now = SystemClock.uptimeMillis();
        // The chain is taken as 2/7 of the width tall: 480 * 2 / 7 = 137 in integer steps, so the
        // touch goes down at (240, 69.5), mid-chain.
        int chainHeight = WIDTH * 2 / 7;
        chain.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, WIDTH / 2f, 1 + chainHeight / 2f, 0));
        // One move and no ACTION_UP, so the outcome is decided on the move itself.
        chain.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, WIDTH / 2f, y, 0));
    }

    @Test
    public void enableLockStartsLockServiceAndDisableStopsIt() {
        Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
        // With enable_lock unset, opening settings starts nothing.
        assertNull(shadowApp.getNextStartedService());

        // The write alone must start the service, through the settings screen's handling of the
        // change.
        preferences.getPreferenceScreen().getSharedPreferences().edit().putBoolean("enable_lock", true).commit();
        assertTrue(isLockServiceStart(shadowApp.getNextStartedService()));

        preferences.getPreferenceScreen().getSharedPreferences().edit().putBoolean("enable_lock", false).commit();
        assertTrue(isLockServiceStart(shadowApp.getNextStoppedService()));
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void lockServiceRestartsItselfOnlyWhileLockIsOn() {
        setPref("enable_lock", true);
        // Destroying the service restarts it only while enable_lock is on.
        Robolectric.buildService(LockService.class).create().destroy();
        assertTrue(isLockServiceStart(shadowApp.getNextStartedService()));

        setPref("enable_lock", false);
        Robolectric.buildService(LockService.class).create().destroy();
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void bootStartsLockServiceOnlyWhenLockIsOn() {
        // Idle lets the receiver run before the check.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowApp.getNextStartedService());

        setPref("enable_lock", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(isLockServiceStart(shadowApp.getNextStartedService()));
    }

    @Test
    public void screenOffAndOnShowLockScreenUnlessAlreadyShowing() {
        ServiceController<LockService> service = Robolectric.buildService(LockService.class).create();
        // Private field read by reflection to check that the system keyguard is turned off.
        KeyguardManager.KeyguardLock keyguardLock = ReflectionHelpers.getField(service.get(), "keyguardLock");

        for (String action : new String[] {Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON}) {
            app.sendBroadcast(new Intent(action));
            idle();
            Intent started = shadowApp.getNextStartedActivity();
            assertEquals(Wallet.class.getName(), started.getComponent().getClassName());
            // Starting an activity from a service requires NEW_TASK.
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            assertFalse(shadowOf(keyguardLock).isEnabled());
        }

        // A running task with Wallet on top makes WalletHelper.isWalletShowing true, so no second
        // Wallet starts.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, Wallet.class);
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setTasks(Collections.singletonList(top));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertNull(shadowApp.getNextStartedActivity());

        service.destroy();
        // Destroying the service unregisters both screen receivers.
        assertTrue(shadowApp.getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).isEmpty());
        assertTrue(shadowApp.getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
    }

    @Test
    public void dragPastEightyPercentUnlocksAndClockShowsTimeDateBattery() throws Exception {
        // A clock can draw before its first tick has filled the time and date.
        LockScreenClockView early = new LockScreenClockView(app, Typeface.DEFAULT, "Prison");
        early.layout(0, 0, WIDTH / 3, HEIGHT / 4);
        // Drawing before the first tick, with empty texts, must not throw.
        early.draw(new Canvas(Bitmap.createBitmap(WIDTH / 3, HEIGHT / 4, Bitmap.Config.ARGB_8888)));

        // Thread snapshots taken around Wallet's start isolate the new java.util.Timer thread,
        // named Timer-N by default; exactly one must appear.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<Wallet> wallet = startWallet();
        Set<Thread> clockTimers = new HashSet<>(Thread.getAllStackTraces().keySet());
        clockTimers.removeAll(before);
        clockTimers.removeIf(thread -> !thread.getName().startsWith("Timer-"));
        assertEquals(1, clockTimers.size());
        ViewGroup root = lockWindow();
        assertNotNull(root);
        ChainLockView chain = child(root, ChainLockView.class);
        LockScreenClockView clock = child(root, LockScreenClockView.class);
        assertNotNull(chain);
        assertNotNull(clock);
        // The banner is on the lock screen and has loaded.
        assertNotNull(child(root, AdView.class).getBackground());

        // The timer fills timeText on its own thread, so the test polls for up to 5 s in 20 ms
        // sleeps.
        long deadline = System.currentTimeMillis() + 5000;
        while (((String) ReflectionHelpers.getField(clock, "timeText")).isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Twelve-hour time with two-digit hours, e.g. 09:05 PM.
        assertTrue(((String) ReflectionHelpers.getField(clock, "timeText")).matches("\\d\\d:\\d\\d [AP]M"));
        assertFalse(((String) ReflectionHelpers.getField(clock, "dateText")).isEmpty());
        // From the level 57 in setUp's sticky battery broadcast.
        assertEquals("57%", ReflectionHelpers.getField(clock, "batteryText"));

        // One draw first, so the view has drawn at frame size before the touch.
        draw(chain);
        // Target y = (int) (800 * 0.8) + 480 / 7 + 5 = 640 + 68 + 5 = 713, just past the 80% line
        // plus about half the chain's height.
        drag(chain, (int) (HEIGHT * 0.8f) + WIDTH / 7 + 5);
        assertFalse(windowViews().contains(root));
        assertTrue(wallet.get().isFinishing());
        // The lock window is gone, and the clock's timer with it.
        idle();
        Thread clockTimer = clockTimers.iterator().next();
        clockTimer.join(5000);
        assertFalse(clockTimer.isAlive());
    }

    @Test
    public void shortDragStaysLockedWithSoundAndVibrationOnlyWhenEnabled() {
        // True first, then false; earlier rounds' windows stay listed, and lockWindow picks the
        // newest.
        for (boolean enabled : new boolean[] {true, false}) {
            setPref("enable_sound", enabled);
            setPref("enable_vibration", enabled);
            ActivityController<Wallet> wallet = startWallet();
            ViewGroup root = lockWindow();
            ChainLockView chain = child(root, ChainLockView.class);
            draw(chain);
            // HEIGHT / 2 = 400, well short of the 713 that unlocks, so the lock stays.
            drag(chain, HEIGHT / 2);

            assertTrue(windowViews().contains(root));
            assertFalse(wallet.get().isFinishing());
            Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            assertEquals(enabled, shadowOf(vibrator).isVibrating());
            assertEquals(enabled, shadowOf((android.media.SoundPool) ReflectionHelpers.getField(chain, "soundPool"))
                    .wasResourcePlayed(R.raw.zip));
            // A second of looper time lets this round's delayed work, such as the vibration
            // ending, run before the off case is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void ringingUnlocksOnlyWhenAutoUnlockIsOn() {
        for (boolean autoUnlock : new boolean[] {false, true}) {
            setPref("auto_unlock_receive", autoUnlock);
            ActivityController<Wallet> wallet = startWallet();
            ViewGroup root = lockWindow();
            TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            // The shadow reports ringing to registered listeners.
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
            idle();
            // The window is gone, and Wallet finishing, exactly when auto-unlock is on.
            assertEquals(autoUnlock, !windowViews().contains(root));
            assertEquals(autoUnlock, wallet.get().isFinishing());
            // Back to idle, and this round's Wallet destroyed, before the next round.
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
            wallet.destroy();
        }
    }

    @Test
    public void lockStyleChoosesBackgroundAndClockTheme() {
        Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
        ListPreference lockList = (ListPreference) preferences.findPreference("lock_list");
        int[] centre = new int[2];
        String[] styles = {"red", "yellow"};
        String[] themes = {"Creepy_Door", "GlassWindow"};
        for (int i = 0; i < styles.length; i++) {
            lockList.setValue(styles[i]);
            assertEquals(styles[i], PreferenceManager.getDefaultSharedPreferences(app).getString("lock_list", null));
            // Each round starts a new Wallet, which reads the style when it builds its window.
            startWallet();
            ViewGroup root = lockWindow();
            // The colour at (120, 400), a quarter of the way across at mid-height, is the style's
            // background.
            centre[i] = draw(child(root, ChainLockView.class)).getPixel(WIDTH / 4, HEIGHT / 2);
            assertEquals(themes[i], ReflectionHelpers.getField(child(root, LockScreenClockView.class), "theme"));
        }
        // Exact opaque colours for the red and yellow styles at that point.
        assertEquals(0xFFB71C1C, centre[0]);
        assertEquals(0xFFFDD835, centre[1]);
    }
}
