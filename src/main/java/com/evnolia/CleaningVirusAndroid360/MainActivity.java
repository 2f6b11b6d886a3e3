/*
 * Shows the home screen: a running total of scanned items read from shared preferences, four
 * buttons that each record a scan type in the static scantype field and then open ScanActivity,
 * and two checkboxes that store whether install and change notifications are shown. ScanActivity
 * copies scantype in its onCreate, so the field must be set before that activity starts; each
 * button sets it first and only then shows the interstitial ad or starts the scan. When the ad is
 * shown, the move to ScanActivity happens from the ad listener's onAdClosed instead.
 * NotificationMonitor reads the notification switches from the same preference file under the same
 * keys.
 */
package com.evnolia.CleaningVirusAndroid360;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends Activity {
	/**
	 * Name of the preferences file that holds the scan counter; ScanActivity adds each scan's
	 * entry count to the value stored under db_stats in this file.
	 */
	public final static String db = "CCA360ALLDB";
	/**
	 * A key inside the db file, not a file name; it holds the total count of scanned items.
	 */
	public final static String db_stats = "CCA360STATS";
	/**
	 * Set by each button before leaving; ScanActivity copies it in onCreate and builds its list
	 * from it: Processing, Memory, Download or Storage.
	 */
	public static String scantype="";
	public static TextView scan_count_all;
	
	/**
	 * Preferences file for the two notification switches; the two keys below are read here and in
	 * NotificationMonitor.
	 */
	public final static String db_notification = "CCA360Notification";
	public final static String db_notification_app_installed = "app_installed";
	public final static String db_notification_app_changed = "app_changed";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.activity_main);
        
// ADS  
    // Add Interstitial Full Screen
        final InterstitialAd interstitial = new InterstitialAd(MainActivity.this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		
		// Create Ad Request
		AdRequest ad_fullscreen = new AdRequest.Builder().build();
		
		// Load Ad
		interstitial.loadAd(ad_fullscreen);
		
		// Set Ad Listener
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
			}
			
			@Override
			public void onAdClosed() {
				// When the ad was shown, closing it is what starts the scan, so the click handler
				// itself does not start ScanActivity in that case.
				GoToNextActivity();
			}
		});
        
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        AdView adView = (AdView) this.findViewById(R.id.adView);
        adView.loadAd(adRequest);
// END ADS
        
        scan_count_all = (TextView) this.findViewById(R.id.scan_count_all);
		SharedPreferences spstats = getApplicationContext().getSharedPreferences(db, MODE_PRIVATE);						
		// Appending an empty string turns the int into text; passing the int alone would make
		// setText treat it as a string resource id.
		scan_count_all.setText(spstats.getInt(db_stats, 0)+"");
       
        // Button Processing
		ImageButton btn_process = (ImageButton)this.findViewById(R.id.btn_process); 
		btn_process.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set Scan Type
				scantype="Processing";
				
				// Call Interstial Ad
				if(interstitial.isLoaded()) { 
					// Only a loaded ad is shown; otherwise the scan opens at once instead of
					// waiting on the ad.
					interstitial.show();  
				} else {
					GoToNextActivity();
				} 
			}
		});
 
		// Button Memory
		ImageButton btn_ram = (ImageButton)this.findViewById(R.id.btn_ram); 
		btn_ram.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Set Scan Type
				scantype="Memory";
				
				// Call Interstial Ad
				if(interstitial.isLoaded()) { 
					interstitial.show(); 
				} else {
					GoToNextActivity();
				} 
			}
		});
		
		// Button Download
		ImageButton btn_download = (ImageButton)this.findViewById(R.id.btn_download);
		btn_download.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Set Scan Type
				scantype="Download";
				
				// Call Interstial Ad
				if(interstitial.isLoaded()) { 
					interstitial.show();  
				} else {
					GoToNextActivity();
				} 
			}
		});
			
		// Button Storage
		ImageButton btn_storage = (ImageButton)this.findViewById(R.id.btn_storage);
		btn_storage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Set Scan Type
				scantype="Storage";
				
				// Call Interstial Ad
				if(interstitial.isLoaded()) { 
					interstitial.show();  
				} else {
					GoToNextActivity();
				} 
			}
		});
		
		// Notification
		final SharedPreferences sp_notification = getApplicationContext().getSharedPreferences(db_notification, MODE_PRIVATE);
		// One editor is shared by both checkbox listeners, and each change is committed at once,
		// so NotificationMonitor sees it on the next broadcast.
		final SharedPreferences.Editor editor_notification = sp_notification.edit();
		
		// App Installed
		CheckBox click_app_installed = (CheckBox)this.findViewById(R.id.click_app_installed);
		
		// A missing key reads as true, so both notifications are on until the user turns one off.
		boolean click_app_installed_status = sp_notification.getBoolean(db_notification_app_installed, true);
		String click_app_installed_label = click_app_installed_status ? "On" : "Off";
		
		click_app_installed.setChecked(click_app_installed_status);
		click_app_installed.setText(click_app_installed_label);
		
		// Listener
		click_app_installed.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox click = (CheckBox)v;  
				// The checkbox has already toggled when onClick runs, so isChecked gives the new
				// state, which is the one written.
				if (click.isChecked()) {
					click.setText("On");
					editor_notification.putBoolean(db_notification_app_installed, true);
					editor_notification.commit();
				} else {
					click.setText("Off");
					editor_notification.putBoolean(db_notification_app_installed, false);
					editor_notification.commit();
				} 
			}
		});
		
		// App Changed 
		CheckBox click_app_changed = (CheckBox)this.findViewById(R.id.click_app_changed);
		
		boolean click_app_changed_status = sp_notification.getBoolean(db_notification_app_changed, true);
		String click_app_changed_label = click_app_changed_status ? "On" : "Off";
		
		click_app_changed.setChecked(click_app_changed_status);
		click_app_changed.setText(click_app_changed_label);
		
		// Listener
		click_app_changed.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox click = (CheckBox)v;   
				if (click.isChecked()) {
					click.setText("On");
					editor_notification.putBoolean(db_notification_app_changed, true);
					editor_notification.commit();
				} else {
					click.setText("Off");
					editor_notification.putBoolean(db_notification_app_changed, false);
					editor_notification.commit();
				} 
			}
		});

    }

	//Go to Next Activity
    private void GoToNextActivity() {
		// Starts ScanActivity without finishing this one; ScanActivity's back button finishes
		// itself and starts a new MainActivity, which rereads the scan counter.
		Intent scan = new Intent(this, ScanActivity.class);  
		startActivity(scan);
    }

}
