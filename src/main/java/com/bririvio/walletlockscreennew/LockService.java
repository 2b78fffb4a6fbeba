/*
 * Keeps the Wallet activity in front of the system keyguard whenever the screen turns on or off.
 * onCreate builds the launch intent, registers one receiver for each screen event and obtains a
 * keyguard lock. Each receiver disables the keyguard and starts Wallet unless WalletHelper reports
 * it is already showing. START_STICKY asks the system to recreate the service after it is killed,
 * and onDestroy starts it again while the enable_lock preference is true.
 */
package com.bririvio.walletlockscreennew;

import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

public class LockService extends Service {
    private BroadcastReceiver screenOnReceiver;
    private BroadcastReceiver screenOffReceiver;
    private Intent walletIntent;
    private KeyguardLock keyguardLock;
    private KeyguardManager keyguardManager;

    /**
     * The receivers are built here but registered only in onCreate, where the service context is
     * ready; the intent and keyguard fields stay null until then.
     */
    public LockService(){
        walletIntent = null;
        keyguardManager = null;
        keyguardLock = null;

        screenOnReceiver = new ScreenOnReceiver();
        screenOffReceiver = new ScreenOffReceiver();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        walletIntent = new Intent(this,Wallet.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context,
        // which has no task of its own.
        walletIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        IntentFilter onFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        // Screen on and off broadcasts reach only receivers registered at runtime like this, so
        // they arrive only while the service is alive.
        registerReceiver(screenOnReceiver, onFilter);

        IntentFilter offFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, offFilter);

        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // One lock is created here and shared by both receivers; calling disableKeyguard on it
        // hides the system keyguard.
        keyguardLock = keyguardManager.newKeyguardLock("wallet lock");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after killing it, passing a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This undoes the registrations made in onCreate; a restarted service registers new
        // receivers in its own onCreate.
        unregisterReceiver(screenOffReceiver);
        unregisterReceiver(screenOnReceiver);

        final SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);

            // Restart the service while the lock is still enabled
            if(setting.getBoolean("enable_lock", false) == true)
            {
                // enable_lock defaults to false, so when the setting is missing the service is not
                // restarted.
                startService(new Intent(this,LockService.class));
            }

        return;
    }

    private class ScreenOnReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                try {

                    // The keyguard is disabled before Wallet starts, so the system keyguard does
                    // not cover it.
                    keyguardLock.disableKeyguard();
                    // Checking isWalletShowing avoids stacking a second Wallet on one that is
                    // already visible.
                    if (!WalletHelper.isWalletShowing(context))
                        startActivity(walletIntent);
                } catch (Exception e) {
                    // The exception from the keyguard call or the activity start is only logged,
                    // so it does not escape onReceive.
                    Log.e("LockService", "could not show the lock screen", e);
                }
            }
        }
    }

    private class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This repeats the screen-on steps, so Wallet is already in front when the screen is
            // next turned on.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                try {

                    keyguardLock.disableKeyguard();
                    if (!WalletHelper.isWalletShowing(context))
                        startActivity(walletIntent);
                } catch (Exception e) {
                    Log.e("LockService", "could not show the lock screen", e);
                }
            }
        }
    }


}
