/*
 * Tests folder browsing in FolderList against a small fixed tree. Rows show the subfolders sorted
 * without regard to case, then a "[+N files]" row when the folder holds files, with a "[..]" row
 * first below the root. Tapping a folder row descends, "[..]" goes up and the count row does
 * nothing.
 */
package com.caltevio.dropboxdownloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class BrowseTest extends AppTest {

	@Before
	public void fillDropbox() throws Exception {
		// mkdirs also creates Photos, so with a.jpg below, Photos holds one subfolder and one
		// file.
		new File(dropbox, "Photos/2012").mkdirs();
		new File(dropbox, "music").mkdirs();
		new File(dropbox, "Docs").mkdirs();
		Files.write(new File(dropbox, "readme.txt").toPath(), "hello".getBytes());
		Files.write(new File(dropbox, "Photos/a.jpg").toPath(), "jpg".getBytes());
	}

	private static String title(FolderList list) {
		return ((TextView) list.findViewById(R.id.txtCurrFolder)).getText().toString();
	}

	@Test
	public void browsesIntoFoldersAndBack() {
		FolderList list = launchLinked().get();
		assertEquals(app.getString(R.string.currFolderDefault), title(list));
		assertEquals(Arrays.asList("Docs", "music", "Photos", "[+1 files]"), items(folders(list)));

		// Index 2 is Photos in the case-insensitive order Docs, music, Photos.
		tap(folders(list), 2);
		assertEquals("Photos", title(list));
		assertEquals(Arrays.asList("[..]", "2012", "[+1 files]"), items(folders(list)));
		tap(folders(list), 2); // the file-count row does nothing
		assertEquals("Photos", title(list));
		tap(folders(list), 1);
		assertEquals("2012", title(list));
		assertEquals(Arrays.asList("[..]"), items(folders(list)));
		// The two up-level taps go from 2012 to Photos, then to the root.
		tap(folders(list), 0);
		tap(folders(list), 0);
		assertEquals(Arrays.asList("Docs", "music", "Photos", "[+1 files]"), items(folders(list)));
	}

	@Test
	public void refreshShowsNewFolders() {
		FolderList list = launchLinked().get();
		new File(dropbox, "Books").mkdir();
		// Relies on the layout placing the refresh button first in the download button's row.
		ViewGroup buttons = (ViewGroup) list.findViewById(R.id.btnDownloadThis).getParent();
		buttons.getChildAt(0).performClick();
		idle();
		assertEquals(Arrays.asList("Books", "Docs", "music", "Photos", "[+1 files]"), items(folders(list)));
		new File(dropbox, "Apps").mkdir();
		shadowOf(list).clickMenuItem(R.id.refresh);
		idle();
		// Apps sorts ahead of Books, which shows the menu refresh reloads as well.
		assertEquals("Apps", items(folders(list)).get(0));
	}

	@Test
	public void startOpensTheLastSourceFolder() {
		// A saved last source folder is reopened on launch instead of the root, with its up-level
		// row.
		Config.setLastSourceFolder(app, "/Photos/2012");
		FolderList list = launchLinked().get();
		assertEquals("2012", title(list));
		assertEquals(Arrays.asList("[..]"), items(folders(list)));
	}

	@Test
	public void folderThatIsGoneToasts() {
		FolderList list = launchLinked().get();
		tap(folders(list), 2);
		new File(dropbox, "Photos/a.jpg").delete();
		new File(dropbox, "Photos/2012").delete();
		new File(dropbox, "Photos").delete();
		// Refreshing a deleted folder toasts and keeps only the up-level row, so the user can
		// still go back.
		shadowOf(list).clickMenuItem(R.id.refresh);
		idle();
		assertEquals(app.getString(R.string.loadingErrorUpLevel), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("[..]"), items(folders(list)));

		// Pointing the root at a missing path makes the root itself fail, leaving an empty list
		// with no up-level row.
		System.setProperty("dropbox.root", new File(dropbox, "gone").getPath());
		tap(folders(list), 0);
		assertEquals(app.getString(R.string.loadingError), ShadowToast.getTextOfLatestToast());
		assertEquals(0, items(folders(list)).size());
	}

	@Test
	public void withoutConnectionNothingLoads() {
		// Offline, the launch toasts and loads no rows at all.
		offline();
		FolderList list = launchLinked().get();
		assertEquals(app.getString(R.string.noConnection), ShadowToast.getTextOfLatestToast());
		assertEquals(0, items(folders(list)).size());
	}
}
