/*
 * Tests the Report activity that a download's notification opens. Its title shows whether the run
 * ended, the stats line gives file count, bytes and speed in units of 1024, and the list shows
 * failed paths first, each showing its error when tapped. One button either retries the failures,
 * by starting DownloaderService with them as a retry list, or asks to cancel an ongoing download.
 * ongoing builds the intent of a run in progress with chosen byte and time figures.
 */
package com.caltevio.dropboxdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

public class ReportTest extends AppTest {
	private File storage;

	@Before
	public void fillDropbox() throws Exception {
		storage = Environment.getExternalStorageDirectory();
		new File(dropbox, "Photos").mkdir();
		Files.write(new File(dropbox, "Photos/a.jpg").toPath(), "jpg bytes".getBytes());
		Files.write(new File(dropbox, "Photos/b.jpg").toPath(), "b".getBytes());
	}

	private static String text(Report report, int id) {
		return ((TextView) report.findViewById(id)).getText().toString();
	}

	private Report open(Intent intent) {
		Report report = Robolectric.buildActivity(Report.class, intent).setup().get();
		idle();
		return report;
	}

	private Intent ongoing(int id, long transferred, int elapsedSeconds) {
		return new Intent(app, Report.class).putExtra("src", "/Photos").putExtra("dst", storage.getPath()).putExtra("id", id)
				.putExtra("transferred", transferred).putExtra("elapsedSeconds", elapsedSeconds)
				.putStringArrayListExtra("filesOk", new ArrayList<String>())
				.putStringArrayListExtra("filesKo", new ArrayList<String>())
				.putStringArrayListExtra("filesEx", new ArrayList<String>());
	}

	@Test
	public void reportListsFailuresFirstAndRetriesThem() throws Exception {
		// A folder at a.jpg's target path makes writing a.jpg fail even with overwrite, while
		// b.jpg succeeds.
		new File(storage, "Photos/a.jpg/in the way").mkdirs();
		FolderList list = launchLinked().get();
		tap(folders(list), 0);
		Report report = open(run(downloadThisFolder(list, true)));

		assertEquals(app.getString(R.string.titleReport) + " " + app.getString(R.string.completed), report.getTitle());
		assertEquals("/Photos \u00bb " + storage.getPath(), text(report, R.id.txtSourceDest));
		// Counts only the successful b.jpg: one file of one byte.
		assertEquals("1 files, 1.00 B, 1.00 B/s", text(report, R.id.txtStats));
		ListView files = report.findViewById(R.id.reportList);
		assertEquals("FAILED: /Photos/a.jpg", files.getItemAtPosition(0));
		assertEquals("/Photos/b.jpg", files.getItemAtPosition(1));
		shadowOf(files).performItemClick(0);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// Tapping a failed row shows the text of its exception.
		assertTrue(shadowOf(error).getMessage().toString().startsWith("java.io.FileNotFoundException"));
		shadowOf(files).performItemClick(1);
		// A successful row opens no dialog, so the latest alert is still the error.
		assertSame(error, ShadowAlertDialog.getLatestAlertDialog());

		Button retry = report.findViewById(R.id.btnMulti);
		assertEquals(app.getString(R.string.btnRetryFailed), retry.getText());
		retry.performClick();
		assertEquals(app.getString(R.string.retrying), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, retry.getVisibility());
		Intent again = shadowOf(app).getNextStartedService();
		assertEquals(Arrays.asList("/Photos/a.jpg"), again.getStringArrayListExtra("retrylist"));
		// Removing the blocking folder lets the retried download succeed.
		new File(storage, "Photos/a.jpg/in the way").delete();
		new File(storage, "Photos/a.jpg").delete();
		assertEquals(Arrays.asList("/Photos/a.jpg"), run(again).getStringArrayListExtra("filesOk"));
		assertEquals("jpg bytes", new String(Files.readAllBytes(new File(storage, "Photos/a.jpg").toPath())));
	}

	@Test
	public void cancelAsksThenStopsTheDownload() {
		Report report = open(ongoing(7, 0, 0));
		assertEquals(app.getString(R.string.titleReport) + " " + app.getString(R.string.ongoing), report.getTitle());
		Button cancel = report.findViewById(R.id.btnMulti);
		assertEquals(app.getString(R.string.btnCancelDownload), cancel.getText());
		cancel.performClick();
		// The negative answer keeps the report open and the download going.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(report.isFinishing());
		cancel.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(app.getString(R.string.cancelling), ShadowToast.getTextOfLatestToast());
		assertTrue(report.isFinishing());

		DB.storeKeys(app, "key", "secret");
		Intent download = new Intent(app, DownloaderService.class).putExtra("src", "/Photos").putExtra("dst", storage.getPath()).putExtra("id", 7);
		// A request with the cancelled id 7 is stopped before it writes anything.
		Robolectric.buildService(DownloaderService.class, download).create().get().onHandleIntent(download);
		assertFalse(new File(storage, "Photos").exists());
		assertEquals(2, run(download).getStringArrayListExtra("filesOk").size()); // the stop is spent
	}

	@Test
	public void statsShowSizesInUnits() {
		// Speed is bytes over elapsed seconds: 512 / 2 = 256 B/s; 1536 B is 1.50 KB at 1024 bytes
		// per KB, and 768 B/s stays in bytes because it is under 1024.
		assertEquals("0 files, 512.00 B, 256.00 B/s", text(open(ongoing(1, 512, 2)), R.id.txtStats));
		assertEquals("0 files, 1.50 KB, 768.00 B/s", text(open(ongoing(1, 1536, 2)), R.id.txtStats));
		// 3 << 20 is 3 times 1024 squared, shown as 3.00 MB, and half of it per second as 1.50
		// MB/s; 5 << 30 likewise gives 5.00 GB and 2.50 GB/s.
		assertEquals("0 files, 3.00 MB, 1.50 MB/s", text(open(ongoing(1, 3L << 20, 2)), R.id.txtStats));
		assertEquals("0 files, 5.00 GB, 2.50 GB/s", text(open(ongoing(1, 5L << 30, 2)), R.id.txtStats));
	}

	@Test
	public void backCloses() {
		Report report = open(ongoing(1, 0, 0));
		report.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(report.isFinishing());
	}
}
