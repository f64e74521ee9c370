/*
 * Completes a pending Dropbox authentication off the UI thread and saves the resulting key and
 * secret with DB.storeKeys. Back on the UI thread, success shows a toast and opens FolderList, and
 * failure shows an error toast. In both cases a broadcast reports the outcome.
 */
package com.caltevio.dropboxdownloader;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;

public class AuthFinisherTask extends AsyncTask<Void, Void, Boolean> {
	public static final String AUTH_FINISHED_INTENT = "com.caltevio.dropboxdownloader.AUTH_FINISHED_INTENT";
	private Context _ctx;
	
	public AuthFinisherTask(Context ctx) {
		_ctx = ctx;
	}
	
	@Override
    protected Boolean doInBackground(Void... params) {
        try {
        	// Finish the authentication process
            DB.DbApi.getSession().finishAuthentication();
            // accountInfo makes a further API call. If it throws DropboxException, the method
            // returns false and the tokens are not stored, even though finishAuthentication
            // succeeded.
            Log.i(DB.LOG_TAG, "Authenticated as " + DB.DbApi.accountInfo().displayName);

            // Store the keys
            AccessTokenPair tokens = DB.DbApi.getSession().getAccessTokenPair();
            DB.storeKeys(_ctx, tokens.key, tokens.secret);
            return true;
            
        } catch (IllegalStateException e) {
            Log.e(DB.LOG_TAG, "Authentication error.", e);
        } catch (DropboxException e) {
            Log.e(DB.LOG_TAG, "Error during authentication.", e);
        }
        
        return false;
    }


	@Override
	protected void onPostExecute(Boolean result) {
		// result is never null here, since every path of doInBackground returns true or false.
		if(result) {
			// Go back to the app
			String text = _ctx.getString(R.string.toastAuth);
			Toast.makeText(_ctx, text, Toast.LENGTH_LONG).show();
			Intent myIntent = new Intent(_ctx, FolderList.class);
			_ctx.startActivity(myIntent);
		} else {
			Toast.makeText(_ctx, R.string.authError, Toast.LENGTH_LONG).show();
		}
		
		// Sent on success and failure alike, with the Boolean in the "ok" extra, so listeners for
		// AUTH_FINISHED_INTENT learn the outcome.
		Intent broadcast = new Intent();
		broadcast.setAction(AUTH_FINISHED_INTENT);
		broadcast.putExtra("ok", result);
		_ctx.sendBroadcast(broadcast);
	}

}
