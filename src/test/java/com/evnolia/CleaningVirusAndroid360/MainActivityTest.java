/*
 * Drives the home screen under Robolectric by creating MainActivity from the launcher intent,
 * clicking its views, then checking labels, the static scan type and the next started activity. A
 * second created activity reads state back from SharedPreferences, which shows that the total and
 * the switches persist.
 */
package com.evnolia.CleaningVirusAndroid360;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity start() {
		// setup() runs the activity through create, start and resume, so its views are filled in
		// before any lookup.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.evnolia.CleaningVirusAndroid360");
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	@Test
	public void homeScreenShowsTotalAndOpensEachScan() {
		MainActivity main = start();
		assertEquals("0", ((TextView) main.findViewById(R.id.scan_count_all)).getText().toString());

		String[] types = {"Processing", "Memory", "Download", "Storage"};
		int[] buttons = {R.id.btn_process, R.id.btn_ram, R.id.btn_download, R.id.btn_storage};
		for (int i = 0; i < buttons.length; i++) {
			// getNextStartedActivity removes the intent it returns, so each round checks only the
			// activity this click started.
			main.findViewById(buttons[i]).performClick();
			assertEquals(types[i], MainActivity.scantype);
			assertEquals(ScanActivity.class.getName(),
					shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}

		// Storing 42 under db_stats in the db preferences and then creating a fresh activity shows
		// the home total is read from that store when the activity is created.
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.db, Context.MODE_PRIVATE)
				.edit().putInt(MainActivity.db_stats, 42).commit();
		assertEquals("42", ((TextView) start().findViewById(R.id.scan_count_all)).getText().toString());
	}

	@Test
	public void notificationSwitchesDefaultOnAndPersist() {
		MainActivity main = start();
		CheckBox installed = main.findViewById(R.id.click_app_installed);
		CheckBox changed = main.findViewById(R.id.click_app_changed);
		assertEquals("On", installed.getText().toString());
		assertEquals("On", changed.getText().toString());

		installed.performClick();
		assertEquals("Off", installed.getText().toString());

		// A new activity must read the clicked switch back as Off, while the untouched one keeps
		// its default.
		MainActivity again = start();
		assertEquals("Off", ((CheckBox) again.findViewById(R.id.click_app_installed)).getText().toString());
		assertEquals("On", ((CheckBox) again.findViewById(R.id.click_app_changed)).getText().toString());
	}
}
