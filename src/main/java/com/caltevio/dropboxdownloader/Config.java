/*
 * Keeps the last source and destination folders in the preferences from DB.getPrefs. Each getter
 * returns null when nothing is stored.
 */
package com.caltevio.dropboxdownloader;

import android.content.Context;
import android.content.SharedPreferences;

public class Config {
	static final String SOURCE_FOLDER = "sourceFolder";
	static final String DEST_FOLDER = "destFolder";
	
	public static String getLastSourceFolder(Context c) {
		SharedPreferences prefs = DB.getPrefs(c);
		return prefs.getString(SOURCE_FOLDER, null);
	}
	
	public static void setLastSourceFolder(Context c, String value) {
		SharedPreferences prefs = DB.getPrefs(c);
		SharedPreferences.Editor editor = prefs.edit();
		// A null value removes the key instead of storing it, so getLastSourceFolder returns null
		// again afterwards.
		if(value != null) {
			editor.putString(SOURCE_FOLDER, value);
		} else {
			editor.remove(SOURCE_FOLDER);
		}
		// commit writes synchronously and blocks the calling thread until the preferences are
		// saved.
		editor.commit();
	}
	
	public static String getLastDestFolder(Context c) {
		SharedPreferences prefs = DB.getPrefs(c);
		return prefs.getString(DEST_FOLDER, null);
	}
	
	public static void setLastDestFolder(Context c, String value) {
		SharedPreferences prefs = DB.getPrefs(c);
		SharedPreferences.Editor editor = prefs.edit();
		if(value != null) {
			editor.putString(DEST_FOLDER, value);
		} else {
			editor.remove(DEST_FOLDER);
		}
		editor.commit();
	}

}
