/*
 * Tests linking and unlinking the Dropbox account through the launcher activity, FolderList, which
 * hands off to Authenticate until tokens are stored. Each test launches FolderList and then opens
 * the activity it started next. The assertions therefore follow the app's own hand-off order
 * rather than building screens directly.
 */
package com.caltevio.dropboxdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

	@Test
	public void firstStartOpensAuthenticate() {
		// With no stored tokens the launcher finishes itself at once, so the sign-in screen must
		// be the next started activity.
		assertTrue(launch().get().isFinishing());
		Authenticate auth = next(Authenticate.class);
		assertEquals(app.getString(R.string.btnAuthenticate), ((Button) auth.findViewById(R.id.btnAuthenticate)).getText());
		auth.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(auth.isFinishing());
	}

	@Test
	public void linkingStoresTheTokensAndOpensTheFolderList() {
		launch();
		// The controller is kept, not just the activity, so the test can later pause and resume it
		// as a return from sign-in would.
		ActivityController<Authenticate> auth = Robolectric.buildActivity(Authenticate.class, shadowOf(app).getNextStartedActivity()).setup();
		Button button = auth.get().findViewById(R.id.btnAuthenticate);
		button.performClick();
		assertEquals(app.getString(R.string.openingDB), ShadowToast.getTextOfLatestToast());
		assertFalse(button.isEnabled());
		assertEquals(app.getString(R.string.btnAuthenticateProgress), button.getText());

		auth.pause().resume(); // back from Dropbox's sign-in
		// Idling lets the work queued on the main looper by the resume run before the toast, the
		// stored secret and the hand-off are checked.
		idle();
		assertEquals(app.getString(R.string.toastAuth), ShadowToast.getTextOfLatestToast());
		assertNotNull(DB.getPrefs(app).getString(DB.TOKEN_SECRET, null));
		assertTrue(auth.get().isFinishing());
		assertFalse(next(FolderList.class).isFinishing());

		DB.DbApi = null; // a later start of the app
		// With the tokens saved but the cached API cleared, the launcher stays open and starts
		// nothing, so the stored tokens alone skip sign-in.
		assertFalse(launch().get().isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void withoutConnectionLinkingOnlyToasts() {
		offline();
		launch();
		Authenticate auth = next(Authenticate.class);
		Button button = auth.findViewById(R.id.btnAuthenticate);
		button.performClick();
		assertEquals(app.getString(R.string.noConnection), ShadowToast.getTextOfLatestToast());
		assertTrue(button.isEnabled());
		// Offline, the sign-in is never started, so the session reports no approved
		// authentication.
		assertFalse(DB.DbApi.getSession().authenticationSuccessful());
	}

	@Test
	public void logoutAsksThenUnlinks() {
		FolderList list = launchLinked().get();
		shadowOf(list).clickMenuItem(R.id.logout);
		// The negative answer must leave both the list and the link in place; only the positive
		// answer below clears the tokens and the cached API.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(list.isFinishing());
		assertTrue(DB.IsAuthenticated(app));

		shadowOf(list).clickMenuItem(R.id.logout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(list.isFinishing());
		assertNull(DB.getPrefs(app).getString(DB.TOKEN_KEY, null));
		assertNull(DB.DbApi);
		// After unlinking, a fresh launch falls back to the sign-in screen as on first start.
		assertTrue(launch().get().isFinishing());
		assertEquals(Authenticate.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
