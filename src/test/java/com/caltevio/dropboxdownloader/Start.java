/*
 * Runs the app without a device and prints the screen a user would face. Starting from the
 * launcher intent, it builds each activity that the previous one started, until none is pending.
 * The last activity still open is taken as the front screen. Its visible views are printed as
 * text, lists row by row and buttons in brackets.
 */
package com.caltevio.dropboxdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/*
 * Starts the app in its host, Robolectric: launches the launcher activity as Android does,
 * then each activity that the app starts, with the stand-in Dropbox on the folder that
 * -Ddropbox.root names, and prints the screen in front. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// Background loads run inline, so each activity's content is ready before it is printed.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity front = null;
		while (intent != null) {
			// The started intent names its activity class, which is loaded by name to build it.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			// An activity that finished at once, like the launcher handing off to sign-in, is not
			// taken as the front screen.
			if (!activity.isFinishing()) {
				front = activity;
			}
			intent = shadowOf(app).getNextStartedActivity();
		}
		System.out.println("== " + front.getTitle() + " ==");
		print(front.findViewById(android.R.id.content));
	}

	private static void print(View view) {
		// Hidden or gone views are skipped together with their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// AdapterView is tested before ViewGroup because it is one; its rows come from the
		// adapter, not from child views.
		if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			// A list with no adapter prints nothing.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				System.out.println("  " + adapter.getItem(i));
			}
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Button extends TextView, so the brackets set buttons apart from labels.
			System.out.println(view instanceof Button ? "[" + text + "]" : text);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
