/*
 * Tests starting and running downloads: choosing a destination in the dialog, the intent handed to
 * DownloaderService, and what the service writes and reports. Files land under the destination in
 * a folder named after the source folder, so /Photos sent to external storage goes to
 * storage/Photos. Existing files are skipped unless overwrite was ticked. The Report intent of the
 * final notification lists the paths that succeeded and failed.
 */
package com.caltevio.dropboxdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.android.LocalDropboxServer;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

public class DownloadTest extends AppTest {

	private File photos;

	@Before
	public void fillDropbox() throws Exception {
		// Downloads to the default destination land here, named after the source folder.
		photos = new File(Environment.getExternalStorageDirectory(), "Photos");
		new File(dropbox, "Photos/2012").mkdirs();
		// The sizes let totals be checked: 9 bytes here plus 10 for b.jpg give the 19 transferred
		// bytes asserted below.
		Files.write(new File(dropbox, "Photos/a.jpg").toPath(), "jpg bytes".getBytes());
		Files.write(new File(dropbox, "Photos/2012/b.jpg").toPath(), "more bytes".getBytes());
		Files.write(new File(dropbox, "readme.txt").toPath(), "hello".getBytes());
	}

	/**
	 * Types a name into the new-folder prompt and confirms it.
	 */
	private static void newFolder(String name) {
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.txtNewFolder)).setText(name);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Long-presses a row of the folder list and picks "download" in its context menu */
	private static void downloadMenu(FolderList list, int position) {
		ListView view = folders(list);
		// A long-press is emulated by asking the list for the row's context menu, which appears as
		// an alert dialog with download as its first item.
		view.showContextMenuForChild(view.getChildAt(position));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
	}

	@Test
	public void chooseDestinationThenStartTheService() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		new File(storage, "b").mkdirs();
		new File(storage, "A/inner").mkdirs();
		// The hidden folder checks that dot-folders are not offered, and A before b shows that the
		// listing ignores case.
		new File(storage, ".hidden").mkdirs();
		FolderList list = launchLinked().get();
		// Row 0 of the root is Photos, the only folder there.
		downloadMenu(list, 0);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(storage.getName(), ((TextView) dialog.findViewById(R.id.txtCurrDestFolder)).getText());
		assertEquals(Arrays.asList("[..]", "A", "b"), items(dialog.findViewById(R.id.destList)));
		// Position 1 is A, since the up-level row sits at 0.
		tap(dialog.findViewById(R.id.destList), 1);
		assertEquals(Arrays.asList("[..]", "inner"), items(dialog.findViewById(R.id.destList)));
		tap(dialog.findViewById(R.id.destList), 0);
		assertEquals(Arrays.asList("[..]", "A", "b"), items(dialog.findViewById(R.id.destList)));
		dialog.findViewById(R.id.btnNew).performClick();
		// A blank name creates nothing and leaves the listing as it was.
		newFolder("  ");
		assertEquals(Arrays.asList("[..]", "A", "b"), items(dialog.findViewById(R.id.destList)));
		dialog.findViewById(R.id.btnNew).performClick();
		newFolder("Saved");
		// A new folder becomes the current destination at once.
		assertEquals("Saved", ((TextView) dialog.findViewById(R.id.txtCurrDestFolder)).getText());
		assertTrue(new File(storage, "Saved").isDirectory());

		dialog.findViewById(R.id.btnDownload).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.findViewById(R.id.chkOverwrite).performClick();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DownloaderService.class.getName(), service.getComponent().getClassName());
		assertEquals("/Photos", service.getStringExtra("src"));
		String dst = new File(storage, "Saved").getPath();
		assertEquals(dst, service.getStringExtra("dst"));
		assertTrue(service.getBooleanExtra("ow", false));
		assertTrue(service.hasExtra("id"));
		assertFalse(dialog.isShowing());
		// The destination and the list's current folder are saved for later; the source is the
		// root because the menu acted on one of its rows.
		assertEquals(dst, Config.getLastDestFolder(app));
		assertEquals("/", Config.getLastSourceFolder(app));
	}

	@Test
	public void downloadsTheWholeFolder() throws Exception {
		FolderList list = launchLinked().get();
		// Opening Photos makes the download button act on it as a whole, subfolder included.
		tap(folders(list), 0);
		Intent report = run(downloadThisFolder(list, false));

		assertArrayEquals("jpg bytes".getBytes(), Files.readAllBytes(new File(photos, "a.jpg").toPath()));
		assertArrayEquals("more bytes".getBytes(), Files.readAllBytes(new File(photos, "2012/b.jpg").toPath()));
		assertEquals(Report.class.getName(), report.getComponent().getClassName());
		assertTrue(report.getBooleanExtra("finished", false));
		assertEquals(2, report.getStringArrayListExtra("filesOk").size());
		assertEquals(0, report.getStringArrayListExtra("filesKo").size());
		// 19 is the 9 bytes of a.jpg plus the 10 of b.jpg.
		assertEquals(19, report.getLongExtra("transferred", 0));
		Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.notifTitleDone), done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("2 downloaded, 0 failed", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void existingFilesStayUnlessOverwrite() throws Exception {
		new File(photos, "2012").mkdirs();
		Files.write(new File(photos, "a.jpg").toPath(), "old".getBytes());
		FolderList list = launchLinked().get();
		tap(folders(list), 0);
		// Without overwrite, the existing a.jpg is skipped and not listed as downloaded, so only
		// b.jpg counts.
		assertEquals(Arrays.asList("/Photos/2012/b.jpg"), run(downloadThisFolder(list, false)).getStringArrayListExtra("filesOk"));
		assertArrayEquals("old".getBytes(), Files.readAllBytes(new File(photos, "a.jpg").toPath()));

		// With overwrite, both files are fetched again.
		assertEquals(2, run(downloadThisFolder(list, true)).getStringArrayListExtra("filesOk").size());
		assertArrayEquals("jpg bytes".getBytes(), Files.readAllBytes(new File(photos, "a.jpg").toPath()));
	}

	@Test
	public void retryListOfAWholeFolderFetchesOnlyIt() {
		Intent retry = new Intent(app, DownloaderService.class);
		retry.putExtra("src", "/Photos");
		retry.putExtra("dst", photos.getParent());
		retry.putStringArrayListExtra("retrylist", new ArrayList<String>(Arrays.asList("/Photos/2012/*")));
		// The service needs stored tokens even though no activity was launched.
		DB.storeKeys(app, "key", "secret");
		assertEquals(Arrays.asList("/Photos/2012/b.jpg"), run(retry).getStringArrayListExtra("filesOk"));
		assertFalse(new File(photos, "a.jpg").exists());
	}

	/** The file is cut short as it is fetched; a download that never ends is interrupted by the timeout */
	@Test(timeout = 60000)
	public void aFileThatShrankAfterTheListingFailsAndTheRestGoesOn() {
		// The session's HTTP client is wrapped so that fetching a.jpg first cuts it to 3 bytes,
		// fewer than the 9 listed, and reading it ends early.
		AndroidAuthSession session = new AndroidAuthSession(new AppKeyPair("key", "secret"), DB.ACCESS_TYPE) {
			@Override
			public HttpClient getHttpClient() {
				return new LocalDropboxServer() {
					@Override
					public HttpResponse execute(HttpUriRequest request) throws IOException {
						if (request.getURI().getPath().endsWith("/a.jpg")) {
							Files.write(new File(dropbox, "Photos/a.jpg").toPath(), "jpg".getBytes());
						}
						return super.execute(request);
					}
				};
			}
		};
		session.setAccessTokenPair(new AccessTokenPair("key", "secret"));
		// Setting DB.DbApi before launch makes the app use this session; setUpApp clears it, so
		// the override lasts only this test.
		DB.DbApi = new DropboxAPI<AndroidAuthSession>(session);
		FolderList list = launchLinked().get();
		tap(folders(list), 0);
		Intent report = run(downloadThisFolder(list, false));
		assertEquals(Arrays.asList("/Photos/2012/b.jpg"), report.getStringArrayListExtra("filesOk"));
		assertEquals(Arrays.asList("/Photos/a.jpg"), report.getStringArrayListExtra("filesKo"));
		// The failure's exception text comes back in filesEx.
		assertEquals(Arrays.asList(new EOFException().toString()), report.getStringArrayListExtra("filesEx"));
		// No partial file is left behind.
		assertFalse(new File(photos, "a.jpg").exists());
	}

	@Test
	public void upLevelAndFileCountRowsAreNotDownloaded() {
		FolderList list = launchLinked().get();
		// Row 1 of the root is the file-count row.
		downloadMenu(list, 1);
		assertEquals(app.getString(R.string.noDownload), ShadowToast.getTextOfLatestToast());
		tap(folders(list), 0);
		downloadMenu(list, 0);
		assertEquals(app.getString(R.string.noDownload), ShadowToast.getTextOfLatestToast());
		// Neither press opened the destination dialog, so the latest dialog is still a context
		// menu with no destination list.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.destList));
	}

	@Test
	public void withoutConnectionNoDownloadStarts() {
		FolderList list = launchLinked().get();
		// Going offline after launch lets the folders load while the download itself is refused.
		offline();
		assertNull(downloadThisFolder(list, false));
		assertEquals(app.getString(R.string.noConnection), ShadowToast.getTextOfLatestToast());
	}
}
