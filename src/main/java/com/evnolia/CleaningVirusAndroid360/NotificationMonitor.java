/*
 * Receives package broadcasts and, for an app that was installed or replaced, posts a system
 * notification naming the app and its version that opens MainActivity when tapped. It reads the
 * two switches MainActivity stores in the notification preference file, both defaulting to on, and
 * skips packages whose names match the filter below. The label and version come from the
 * installed-package list, so a package not found there gets no notification. Each new notification
 * first cancels all earlier ones from this app.
 */
package com.evnolia.CleaningVirusAndroid360;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class NotificationMonitor extends BroadcastReceiver {
	 
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("Notification", "onReveive Action: " + intent.getAction());
		
		// Checker Notification and Status 
		final SharedPreferences sp_notification = context.getApplicationContext().getSharedPreferences(MainActivity.db_notification, Context.MODE_PRIVATE);
		
	    // Only these two actions are handled; any other action ends the method without doing
	    // anything.
	    if(intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED) || intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED)  ) {
	        boolean not_show = false;
	        
	        // Status Satting from Notification
			boolean click_app_installed_status = sp_notification.getBoolean(MainActivity.db_notification_app_installed, true);
			boolean click_app_changed_status = sp_notification.getBoolean(MainActivity.db_notification_app_changed, true); 

			// Get Package Name
	        Uri data = intent.getData();
	        // Package broadcasts carry a package: URI, and its scheme-specific part is the bare
	        // package name.
	        String PackageName = data.getEncodedSchemeSpecificPart();
	        Log.i("Notification", "Package: " + PackageName);
	        
	        // These are substring matches, so any package containing "android" or "evnolia" is
	        // skipped. For example, "com.android.chrome" is skipped, and so is this app itself.
	        if(PackageName.contains("android") || PackageName.equals("system") || PackageName.contains("evnolia")) { 
	        	not_show = true;
        		Log.i("Notification", "Not Notification Package: " + PackageName);
	        } 
        	
	        if(!not_show) {
	        		// Get Packages List
			        List<PackageInfo> packageInfoList  = context.getPackageManager().getInstalledPackages(0);
			
			        // Looping Packages
			        for(int i=0; i<packageInfoList.size(); i++)  {
			        	// A linear search over the full installed list; the break below stops it
			        	// at the first package with the same name.
			        	PackageInfo packageInfo = packageInfoList.get(i);
			        	if(packageInfo.packageName.equals(PackageName)) {        	
							// Set Application FullName 
				        	String AppNotification = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString() + " " + packageInfo.versionName;
				        	Log.i("Notification", "App Notification: " + AppNotification);
			        		
				        	// The two checks are not else-if, but an intent has one action, so at
				        	// most one notification is sent. An update's added broadcast is flagged
				        	// as replacing and is left to its replaced broadcast.
				        	if(intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED)) {
				        		if(click_app_installed_status && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
				        			send_Notification(context, "SCAN VIRUS: New App Installed...", AppNotification);
				        		}
				        	} if(intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED)) {
				        		if(click_app_changed_status) {
				        			send_Notification(context, "SCAN VIRUS: App Changed...", AppNotification);
				        		}
				        	}
			        		break;
			        	}
			        }
	        }
	    }
	}
	
	// Broadcast Notification
	@SuppressLint("NewApi")
	private void send_Notification(Context context, String Title, String Desc) {
		 // Notification.Builder exists only from Honeycomb on, so older devices get no
		 // notification; the SuppressLint annotation silences the lint warning for that API use.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				 Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
				 
				 Intent mainactivity = new Intent(context, MainActivity.class); 
				 
				 // With request code 0 and no flags, repeated calls for the same MainActivity
				 // intent get back the same PendingIntent.
				 PendingIntent pi = PendingIntent.getActivity(context, 0,
						 mainactivity, 0);
				 
				 Notification notification = new Notification.Builder(context.getApplicationContext())
			        .setContentTitle(Title)
			        .setContentText(Desc)
			        .setSmallIcon(R.drawable.ic_stat_action_report_problem)
			        .setLargeIcon(bm)
			        .setAutoCancel(true)
			        .setContentIntent(pi)
			        .build();
				 
				 NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				 // Cancelling all of this app's notifications first keeps at most one of them
				 // visible.
				 notificationManager.cancelAll();
				 // The id is the millisecond clock cut down to an int, so calls made at different
				 // times use different ids.
				 notificationManager.notify((int) System.currentTimeMillis(), notification);
			} catch(Exception e) {
				
			}
		 }
	}
}
