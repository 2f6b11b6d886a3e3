/*
 * Tests the receiver that posts a notice when an app is installed or changed. Each broadcast call
 * installs a fake package, sends a package broadcast aimed at NotificationMonitor and idles the
 * main looper so the receiver runs. It then reads every notification posted so far. The two
 * switches the receiver honours are booleans in MainActivity's db_notification preferences.
 */
package com.evnolia.CleaningVirusAndroid360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationMonitorTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private List<Notification> broadcast(String action, String packageName) {
		return broadcast(new Intent(action), packageName);
	}

	private List<Notification> broadcast(Intent intent, String packageName) {
		// The posted text is built from the label Game and the version 2.1, which gives "Game
		// 2.1".
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = "2.1";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = "Game";
		shadowOf(app.getPackageManager()).installPackage(info);
		// Robolectric registers the manifest's receivers with their actions only, not their data
		// scheme, so the broadcast names the manifest's receiver to match it.
		app.sendBroadcast(intent.setData(Uri.parse("package:" + packageName))
				.setClassName(app, NotificationMonitor.class.getName()));
		// Without idling the main looper the broadcast stays queued and the list would still be
		// empty.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static void assertPosted(List<Notification> posted, String title) {
		// Exactly one notification is expected even after a second broadcast in the same test, so
		// the test passes only if the changed-app notice replaces the installed-app notice.
		assertEquals(1, posted.size());
		assertEquals(title, posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Game 2.1", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void installedAndChangedAppsArePosted() {
		assertPosted(broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.game"), "SCAN VIRUS: New App Installed...");
		assertPosted(broadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.game"), "SCAN VIRUS: App Changed...");
	}

	@Test
	public void nothingIsPostedWhenSwitchedOffOrForSystemPackages() {
		// A package under com.android posts nothing, even with both switches at their defaults.
		assertTrue(broadcast(Intent.ACTION_PACKAGE_ADDED, "com.android.game").isEmpty());
		// An update also sends an added broadcast flagged as replacing: it is no new app.
		app.getSharedPreferences(MainActivity.db_notification, Context.MODE_PRIVATE).edit()
				.putBoolean(MainActivity.db_notification_app_changed, false).commit();
		assertTrue(broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED).putExtra(Intent.EXTRA_REPLACING, true),
				"com.example.game").isEmpty());
		// The installed switch was still on for the replacing broadcast above, so its empty result
		// shows it was not counted as an install. Turning the switch off next silences a plain
		// install too.
		app.getSharedPreferences(MainActivity.db_notification, Context.MODE_PRIVATE).edit()
				.putBoolean(MainActivity.db_notification_app_installed, false).commit();
		assertTrue(broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.game").isEmpty());
	}
}
