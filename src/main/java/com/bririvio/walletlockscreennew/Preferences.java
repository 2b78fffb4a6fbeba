/*
 * Shows the settings screen with footer buttons for wallpapers, sharing, rating and a privacy
 * popup, and keeps LockService in step with the enable_lock preference. onCreate starts loading an
 * interstitial ad, reads show_ad_after_load and starts the service if the lock is enabled. Every
 * preference change stops the service and starts it again when enable_lock is true. A change to
 * lock_list also shows an ad that has loaded but not yet been shown.
 */
package com.bririvio.walletlockscreennew;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * adLoaded and adShown gate the lock_list trigger, so a loaded ad is shown on the first such
	 * change only, until a new load resets them.
	 */
	private boolean adsEnabled = true;
	private InterstitialAd interstitialAd;
    private boolean adLoaded = false;
    private boolean adShown = false;
    private boolean showAdAfterLoad = false;
	
	
	/**
	 * When no ad is ready, both flags are cleared and a new ad is requested. Its onAdLoaded comes
	 * back here only when showAdAfterLoad is set.
	 */
	private void showInterstitial() {
	    // Show the ad if it's ready, otherwise load a new one.
	    if (interstitialAd != null && interstitialAd.isLoaded()) {
	      interstitialAd.show();
	      adShown = true;
	    } else {
	    	adLoaded = false;
	    	adShown = false;
	    	loadInterstitial();
	    }
	}
	
	private void loadInterstitial() {
		// Each load creates a new InterstitialAd with its own listener and replaces the previous
		// object.
		interstitialAd = createInterstitialAd();
		requestAd();
	}
	
	private void requestAd(){
		AdRequest adRequest = new AdRequest.Builder()
    			.setRequestAgent("android_studio:ad_template").build();
    			interstitialAd.loadAd(adRequest);		
	}
	  
	private InterstitialAd createInterstitialAd() {
    InterstitialAd interstitialAd = new InterstitialAd(this);
    interstitialAd.setAdUnitId(getString(R.string.ad_unit_inter_live));
    interstitialAd.setAdListener(new AdListener() {
      @Override
      public void onAdClosed() {
      }
      
      // A failed load only clears adLoaded, so later lock_list changes do not try to show an ad.
      public void onAdFailedToLoad(int errorCode) {
          adLoaded = false;
      }
      
      public void onAdLoaded() { 
    	  adLoaded = true;
    	  // showAdAfterLoad comes from the extra MainActivity sets after a save, so the ad appears
    	  // as soon as it has loaded.
    	  if(showAdAfterLoad)
    		  showInterstitial();
      }
    });
    
    return interstitialAd;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(adsEnabled)
		{			
			interstitialAd = createInterstitialAd();
			requestAd();
		}
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
		  showAdAfterLoad = extras.getBoolean("show_ad_after_load");
		}
		
		addPreferencesFromResource(R.xml.activity_preferences);
		ImageButton btnMoreApps = new ImageButton(this);
		ImageButton btnRateIt = new ImageButton(this);
		Button btnShare = new Button(this);
		Button btnPremium = new Button(this);
		Button btnPrivacyPolicy = new Button(this);
		btnPremium.setText("GET ADD FREE VERSION");
		btnPrivacyPolicy.setText("Privacy Policy");
		btnShare.setText("Please Share :-)");
		
		btnRateIt.setImageResource(R.drawable.rate_it);				
		btnMoreApps.setImageResource(R.drawable.more_apps);
		btnRateIt.setScaleType(ScaleType.FIT_CENTER);
		btnRateIt.setBackgroundColor(Color.TRANSPARENT);		
		btnShare.setBackgroundResource(R.drawable.btn_border);		
		btnMoreApps.setScaleType(ScaleType.FIT_CENTER);		
		btnMoreApps.setBackgroundColor(Color.TRANSPARENT);
		btnMoreApps.setOnClickListener( new OnClickListener(){
	    	   public void onClick(View v) {
	    		   WalletHelper.openMoreApps(getApplicationContext());   		   
	    	   }
	       });
		
		btnRateIt.setOnClickListener( new OnClickListener(){
	    	   public void onClick(View v) {
	    		   WalletHelper.openRateApp(getApplicationContext());   		   
	    	   }
	       });
		
		btnShare.setOnClickListener( new OnClickListener(){
	    	   public void onClick(View v) {
	    		   WalletHelper.shareApp(Preferences.this);   		   
	    	   }
	       });
		
		btnPremium.setOnClickListener( new OnClickListener(){
	    	   public void onClick(View v) {
	    		   WalletHelper.openPremium(getApplicationContext());   		   
	    	   }
	       });
		
		btnPrivacyPolicy.setOnClickListener( new OnClickListener(){
	    	   public void onClick(View v) {
	    		   LayoutInflater layoutInflater 
	                = (LayoutInflater)getApplicationContext()
	                .getSystemService(LAYOUT_INFLATER_SERVICE);  
	           View popupView = layoutInflater.inflate(R.layout.policy_popup, null);  
	           final PopupWindow popupWindow = new PopupWindow(
	                   popupView, 
	                   LayoutParams.MATCH_PARENT,  
	                         LayoutParams.MATCH_PARENT);	                  
	            
	           Button btnDismiss = (Button)popupView.findViewById(R.id.close);
	           TextView txtPolicy = (TextView) popupView.findViewById(R.id.txtPolicy);
	           txtPolicy.setText(Html.fromHtml(getResources().getString(R.string.policy)));
	           txtPolicy.setMovementMethod(new ScrollingMovementMethod());
	           btnDismiss.setOnClickListener(new OnClickListener(){

	            @Override
	            public void onClick(View v) {
	             popupWindow.dismiss();          
	            }});	                       
	            
	           // The popup fills the window and is anchored to the preference list; its close
	           // button dismisses it.
	           popupWindow.showAtLocation(getListView(), Gravity.CENTER_HORIZONTAL, 
	             0,  0);	    		   
	    	   }
	       });

		Button btnWallpaper = new Button(this);		
		btnWallpaper.setText("Select Custom Wallpaper");		
		
		btnWallpaper.setOnClickListener( new OnClickListener(){
	    	   public void onClick(View v) {
	    		   	Intent intent = new Intent(Preferences.this, MainActivity.class);
	    			startActivity(intent);	
	    			// finish follows the start, so this screen is replaced; MainActivity opens a
	    			// new Preferences when it is done.
	    			finish();
	    	   }
	       });
		
		Button btnOnline = new Button(this);		
		btnOnline.setText("Select Wallpaper Online");

		btnOnline.setOnClickListener( new OnClickListener(){
			public void onClick(View v) {					
				Intent intent = new Intent(Preferences.this, WallpaperOnlineActivity.class);
				startActivity(intent);
				finish();
			}
		});

		ListView listView = getListView();
		// Footers appear below the preference list in the order they are added.
		listView.addFooterView(btnWallpaper);
		listView.addFooterView(btnOnline);
		listView.addFooterView(btnPremium);
	    listView.addFooterView(btnMoreApps);
	    listView.addFooterView(btnRateIt);
	    listView.addFooterView(btnShare);	    
	    listView.addFooterView(btnPrivacyPolicy);	    
	    
	    // The listener is registered here and removed in onDestroy, so changes are seen only while
	    // this screen exists.
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
        AppRater.showRatingIfDue(this);
        
        if(setting.getBoolean("enable_lock", false) == true)
        {
	    	// Starting a service that is already running does not create a second instance; it
	    	// only delivers another onStartCommand.
	    	startService(new Intent(getBaseContext(), LockService.class)); 
        }
	}
	
	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
         if(key.equals("lock_list") && adLoaded && !adShown && adsEnabled){showInterstitial();}
         // The service is stopped on any key change and started again only if enable_lock is true,
         // so turning the lock off ends it.
         stopService(new Intent(getBaseContext(), LockService.class));
         
         if(sharedPreferences.getBoolean("enable_lock", false) == true)
         {
         	startService(new Intent(getBaseContext(), LockService.class)); 
         }
         
    }

	@Override
	protected void onDestroy() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
}
