/*
 * Base for the app tests: each test gets a temporary Dropbox folder, named through the
 * dropbox.root system property, and the cached Dropbox API is cleared. AsyncTasks are made to run
 * inline, so background loads finish on the calling thread. Helpers drive the app as a user would,
 * launching, tapping rows and answering dialogs, and those that can queue UI work idle the main
 * looper before returning. run executes a download intent directly and reads back the intent that
 * its final notification opens.
 */
package com.caltevio.dropboxdownloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
 * Starts the app as Android does, on a fresh Dropbox folder (dropbox.root)
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Each test gets its own empty folder, removed afterwards, so Dropbox contents never carry
	 * over between tests.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	protected Application app;
	protected File dropbox;

	@Before
	public void setUpApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		dropbox = tmp.newFolder("Dropbox");
		// Tests may change this property later in a test, as BrowseTest does to make the root
		// vanish.
		System.setProperty("dropbox.root", dropbox.getPath());
		// DB.DbApi is static and outlives a test, so it is cleared; otherwise the next test would
		// reuse the previous session and its tokens.
		DB.DbApi = null;
		// Without the inline executor, AsyncTask work would run elsewhere and the assertions could
		// run before the lists load.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	/** Launches the launcher activity */
	protected ActivityController<FolderList> launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Checks the helpers' assumption that FolderList is the launcher activity.
		assertEquals(FolderList.class.getName(), launch.getComponent().getClassName());
		ActivityController<FolderList> controller = Robolectric.buildActivity(FolderList.class, launch).setup();
		idle();
		return controller;
	}

	/** Takes the data connection away */
	protected void offline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Launches the app after it was linked */
	protected ActivityController<FolderList> launchLinked() {
		DB.storeKeys(app, "key", "secret");
		return launch();
	}

	/** Opens the activity that the app started last */
	protected <T extends Activity> T next(Class<T> type) {
		Intent started = shadowOf(app).getNextStartedActivity();
		// setup drives the activity to resumed; idling afterwards lets the work it queued on the
		// main looper finish.
		T activity = Robolectric.buildActivity(type, started).setup().get();
		idle();
		return activity;
	}

	protected static ListView folders(FolderList list) {
		return list.findViewById(R.id.list);
	}

	/** The rows that a list shows */
	protected static List<String> items(ListView view) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < view.getCount(); i++) {
			// Rows are cast to String, so this helper only suits adapters whose items are strings.
			items.add((String) view.getItemAtPosition(i));
		}
		return items;
	}

	protected static void tap(ListView view, int position) {
		shadowOf(view).performItemClick(position);
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Downloads the folder open in the list with the button, and answers the overwrite question */
	protected Intent downloadThisFolder(FolderList list, boolean overwrite) {
		list.findViewById(R.id.btnDownloadThis).performClick();
		// The dialog's download button accepts the folder the dialog opened on, so this helper
		// always uses the default destination.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDownload).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		if (overwrite) {
			// A click toggles the checkbox, so this assumes it starts unchecked.
			ask.findViewById(R.id.chkOverwrite).performClick();
		}
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Returns null when no service was started, which the offline test relies on.
		return shadowOf(app).getNextStartedService();
	}

	/** Runs the download that the intent asks for and returns the Report intent of its final notification */
	protected Intent run(Intent intent) {
		DownloaderService service = Robolectric.buildService(DownloaderService.class, intent).create().get();
		// onHandleIntent is called directly on this thread, so the whole download is done when it
		// returns.
		service.onHandleIntent(intent);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The final notification is looked up under the request id times ten, for example id 7
		// gives 70; an intent with no id extra looks up 0.
		Notification done = shadowOf(notifications).getNotification(intent.getIntExtra("id", 0) * 10);
		return shadowOf(done.contentIntent).getSavedIntent();
	}
}
