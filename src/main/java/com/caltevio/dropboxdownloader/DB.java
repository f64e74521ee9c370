package com.caltevio.dropboxdownloader;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class DB {
	// Constants
	static final String LOG_TAG = "DbLog";
	static final String PREFS = "DB_PREFS";
	static final String TOKEN_KEY = "tokenKey";
	static final String TOKEN_SECRET = "tokenSecret";
	static final String APP_KEY = "YOUR_APP_KEY";
	// App secret, stored encoded (see getAppSecret)
	static final int[] APP_SECRET = new int[] {};
	static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
	public static DropboxAPI<AndroidAuthSession> DbApi = null;
	
	/**
	 * Creates a new connection with DropboxAPI if needed
	 * @param mContext
	 */
	public static void init(Context mContext) {
		if(DbApi == null) {
			// Convert the secret into a string
	        String SECRET = new StringBuffer(getAppSecret()).reverse().toString();
	        
	        AppKeyPair appKeys = new AppKeyPair(APP_KEY, SECRET);
			AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE);
			DbApi = new DropboxAPI<AndroidAuthSession>(session);
			SharedPreferences prefs = getPrefs(mContext);
			String key = prefs.getString(TOKEN_KEY, null);
			String secret = prefs.getString(TOKEN_SECRET, null);
			if(key != null && secret != null) {
				// Restore session
				AccessTokenPair tokens = new AccessTokenPair(key, secret);
				DbApi.getSession().setAccessTokenPair(tokens);
			}
		}
	}

	/**
	 * Logs out from DropboxAPI
	 * @param c Activity context
	 */
	public static void logout(Context c) {
		SharedPreferences prefs = getPrefs(c);
		SharedPreferences.Editor edit = prefs.edit();
		edit.clear();
		edit.commit();
		
		DB.DbApi.getSession().unlink();
		
		// Nullify the client
		DB.DbApi = null;
	}
	
	/**
	 * Stores the keys in the preferences
	 * @param c Context to use
	 * @param secret The token
	 */
	public static void storeKeys(Context c, String key, String secret) {
    	SharedPreferences prefs = getPrefs(c);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(TOKEN_KEY, key);
		edit.putString(TOKEN_SECRET, secret);
		edit.commit();
    }
    
	public static Boolean IsAuthenticated(Context c) {
		if(DbApi == null) {
			return false;
		}
		SharedPreferences prefs = getPrefs(c);
		String key = prefs.getString(TOKEN_KEY, null);
		String secret = prefs.getString(TOKEN_SECRET, null);
		return (key != null && secret != null) ? true : false;
	}
    
    public static SharedPreferences getPrefs(Context c) {
		return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
	
	/**
	 * Very simple thing to hide the secret
	 * @return The secret in plaintext
	 */
	private static String getAppSecret() {
		String secret = "";
		int[] toUse = new int[APP_SECRET.length];
		
		// Reverse the secret
		for(int i=0; i<APP_SECRET.length; i++) {
			toUse[i] = APP_SECRET[APP_SECRET.length - 1 - i];
		}

		// Now calculate the secret without first and last chars
		for(int i=1; i<toUse.length-1; i++) {
			secret = secret + ((char)toUse[i]);
		}
		
		// Return the secret un-reverted
		return new StringBuilder(secret).reverse().toString();
	}
}
