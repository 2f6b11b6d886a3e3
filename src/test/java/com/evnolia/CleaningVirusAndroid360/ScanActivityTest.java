/*
 * Runs full scans of ScanActivity against a local ReportServer that answers hash lookups from
 * stubs/threats.txt. Each test writes files under external storage or fakes packages and
 * processes, then opens the scan through a home-screen button. It polls in real time until the
 * Finish label and ScanActivity's static lists show the result, and the teardown interrupts any
 * scan thread still running.
 */
package com.evnolia.CleaningVirusAndroid360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import example.api.ReportServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
	// Its SHA-256 is listed in stubs/threats.txt as EICAR-Test-File.
	static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

	private ReportServer server;

	@Before
	public void startReputationService() throws IOException {
		// Port 0 lets the system pick a free port, and the server's address is set as the
		// report_url property before any scan opens.
		server = new ReportServer(0, Paths.get("stubs/threats.txt"));
		System.setProperty("report_url", server.url());
	}

	@After
	public void stop() {
		// thread stays null until a scan has started.
		if (ScanActivity.thread != null) {
			ScanActivity.thread.interrupt();
		}
		server.stop();
	}

	private static File write(String path, byte[] content) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return file;
	}

	private static File write(String path, String content) throws IOException {
		return write(path, content.getBytes(StandardCharsets.UTF_8));
	}

	/** Opens the scan the way the home screen's button does. */
	private static ScanActivity scan(int button) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(button).performClick();
		return Robolectric.buildActivity(ScanActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** The scan steps on its own thread and replies come over HTTP, so this waits in real time. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The wait allows up to 15 s and checks every 20 ms. Each round idles the main looper so
		// that UI work posted by the scan thread runs before the next check.
		long deadline = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static boolean finished(ScanActivity scan) {
		return text(scan.getWindow().getDecorView(), R.id.btn_back).equals("Finish & Go Back");
	}

	private static AlertDialog tapThreat(ScanActivity scan, int position) {
		// The position is passed as both the position and the id, and the dialog the tap opens is
		// fetched as the latest one shown.
		scan.getListView().performItemClick(null, position, position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadScanListsThreatsToIgnoreOrDelete() throws Exception {
		File ignored = write("Download/notes.txt", EICAR);
		File deleted = write("Download/setup.exe", EICAR);
		write("Download/clean.txt", "nothing to see");
		// photo.jpg has the same content as the two threats, yet the wait expects exactly two, so
		// the download scan must leave it out.
		write("Download/photo.jpg", EICAR);
		ScanActivity scan = scan(R.id.btn_download);
		waitFor(() -> finished(scan) && ScanActivity.virus_filename.size() == 2);
		assertEquals("2 Virus Found.", text(scan.getWindow().getDecorView(), R.id.txtVirusFound));
		// Row 0 is whichever threat's reply came first, so its file name is read from the list
		// rather than fixed.
		View row = scan.getListAdapter().getView(0, null, scan.getListView());
		assertEquals(ScanActivity.virus_filename.get(0), text(row, R.id.show_virus_file));
		assertEquals("EICAR-Test-File", text(row, R.id.show_virus_name));

		// Replies arrive in any order.
		AlertDialog dialog = tapThreat(scan, ScanActivity.virus_filename.indexOf("notes.txt"));
		assertEquals("File Name : notes.txt\n\nFile Directory : " + ignored.getAbsolutePath()
				+ "\n\nVirus Code : EICAR-Test-File", shadowOf(dialog).getMessage().toString());
		// The negative button ignores the threat: the file stays, leaves the list, the count drops
		// to 1 and the scan stays open.
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(ignored.exists());
		assertEquals(Arrays.asList("setup.exe"), ScanActivity.virus_filename);
		assertEquals("1 Virus Found.", text(scan.getWindow().getDecorView(), R.id.txtVirusFound));
		assertFalse(scan.isFinishing());

		// What can't be deleted stays listed.
		File locked = new File(deleted, "locked");
		// Replacing setup.exe with a non-empty folder of the same name makes deleting it fail.
		deleted.delete();
		locked.mkdirs();
		click(tapThreat(scan, 0), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Remove Virus Failed!", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("setup.exe"), ScanActivity.virus_filename);
		locked.delete();

		click(tapThreat(scan, 0), AlertDialog.BUTTON_POSITIVE);
		assertFalse(deleted.exists());
		assertEquals("Remove Virus Completed!", ShadowToast.getTextOfLatestToast());
		// Removing the last threat finishes the scan and returns to MainActivity.
		assertTrue(scan.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void storageScanWalksAllStorageAndSkipsWhatItMayNot() throws Exception {
		File threat = write("Documents/deep/tool.apk", EICAR);
		write("Documents/deep/app.cache.txt", EICAR);
		write("Documents/README", EICAR);
		// 10485761 bytes is one byte over 10 MB counted as 10 × 1048576 = 10485760.
		File big = write("Documents/big.zip", new byte[10485761]);
		write("Documents/notes.txt", "clean");
		ScanActivity scan = scan(R.id.btn_storage);
		// Of the five files written, listscan already holds three entries when the scan opens.
		assertEquals(3, ScanActivity.listscan.size());
		// Only tool.apk is expected among the three EICAR files, so the cache-named file and
		// README are passed over.
		waitFor(() -> finished(scan) && ScanActivity.virus_filename.size() == 1);
		assertEquals(threat.getAbsolutePath(), ScanActivity.virus_filepath.get(0));
		// Files over 10 MB are not hashed.
		assertNull(scan.getSharedPreferences("CCA360SHA256DB", Context.MODE_PRIVATE).getString(big.getAbsolutePath(), null));

		// A file whose content changed is hashed again.
		write("Documents/notes.txt", EICAR);
		// Two threats this time means notes.txt, which was clean when first hashed, is now
		// reported next to tool.apk.
		ScanActivity again = scan(R.id.btn_storage);
		waitFor(() -> finished(again) && ScanActivity.virus_filename.size() == 2);
	}

	@Test
	public void processingScanLooksUpEachInstalledAppsFile() throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.game";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		// sourceDir points at an EICAR file, and the threat is listed under the package name
		// rather than the file name.
		info.applicationInfo.sourceDir = write("app/base.apk", EICAR).getAbsolutePath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		ScanActivity scan = scan(R.id.btn_process);
		waitFor(() -> finished(scan) && ScanActivity.virus_filename.size() == 1);
		assertEquals("com.example.game", ScanActivity.virus_filename.get(0));
	}

	@Test
	public void memoryScanStopsUserProcessesOnly() throws Exception {
		List<RunningAppProcessInfo> processes = new ArrayList<>();
		for (String name : new String[] {"com.example.game", "com.android.phone", "system",
				"com.evnolia.CleaningVirusAndroid360", "org.example.music"}) {
			processes.add(new RunningAppProcessInfo(name, 1, new String[] {name}));
		}
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(processes);
		ScanActivity scan = scan(R.id.btn_ram);
		waitFor(() -> finished(scan));
		List<String> killed = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SCAN")) {
			// Kills are logged under the SCAN tag as "Killer: " plus a name, and a bare "Killer: "
			// line carries no name, so it is left out.
			if (item.msg.startsWith("Killer: ") && !item.msg.equals("Killer: ")) {
				killed.add(item.msg);
			}
		}
		// The system process, the com.android one and the app's own are spared, and only the two
		// other processes are stopped, in list order.
		assertEquals(Arrays.asList("Killer: com.example.game", "Killer: org.example.music"), killed);
	}

	@Test
	public void nothingToScanSaysFileNotFound() {
		scan(R.id.btn_download);
		// With nothing in Download the scan has no files and says so by toast.
		assertEquals("File Not Found.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopEndsTheScanAndHomeShowsTheNewTotal() throws Exception {
		for (int i = 0; i < 5; i++) {
			write("Download/file" + i + ".txt", "clean " + i);
		}
		ScanActivity scan = scan(R.id.btn_download);
		assertTrue(ScanActivity.thread.isAlive());
		// The back button stops the scan, so the thread must end within the 2 s join and the
		// activity must finish.
		scan.findViewById(R.id.btn_back).performClick();
		ScanActivity.thread.join(2000);
		assertFalse(ScanActivity.thread.isAlive());
		assertTrue(scan.isFinishing());
		MainActivity home = Robolectric.buildActivity(MainActivity.class, shadowOf(scan).getNextStartedActivity()).setup().get();
		// The home screen that the stop opens shows a total of 5, one per file written.
		assertEquals("5", text(home.getWindow().getDecorView(), R.id.scan_count_all));

		ScanActivity again = scan(R.id.btn_download);
		again.onBackPressed();
		ScanActivity.thread.join(2000);
		assertFalse(ScanActivity.thread.isAlive());
		assertTrue(again.isFinishing());
	}
}
