/*
 * Starts LockService when this receiver gets any broadcast, but only if the enable_lock preference
 * is true; when unset it counts as false.
 */
package com.bririvio.walletlockscreennew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);

        if(setting.getBoolean("enable_lock", false) == true)
        {
        	context.startService(new Intent(context,LockService.class));            
        }	
	}

	
}
