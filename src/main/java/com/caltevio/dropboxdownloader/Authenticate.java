/*
 * Lets the user link the app to Dropbox. The button starts the session's authentication, and each
 * resume checks whether it succeeded; if so, an AuthFinisherTask is run. A receiver registered in
 * onCreate listens for the AuthFinisherTask.AUTH_FINISHED_INTENT action: an "ok" extra of true
 * closes the activity, and any other result re-enables the button.
 */
package com.caltevio.dropboxdownloader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dropbox.client2.android.AndroidAuthSession;

public class Authenticate extends Activity {
	
	private Button _btnAuthenticate = null;
	private IntentFilter _filter = null;
	private BroadcastReceiver _receiver = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authenticate);
        
        _btnAuthenticate = (Button)findViewById(R.id.btnAuthenticate);
        
        _receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getBooleanExtra("ok", false)) {
					unregisterReceiver(_receiver);
					// Cleared so that onDestroy does not unregister the same receiver a second
					// time.
					_receiver = null;
					finish();
				}
				
    			_btnAuthenticate.setEnabled(true);
				_btnAuthenticate.setText(R.string.btnAuthenticate);
			}
        };
        
        _filter = new IntentFilter();
        _filter.addAction(AuthFinisherTask.AUTH_FINISHED_INTENT);
        registerReceiver(_receiver, _filter);
        
        // Builds the shared DB.DbApi client only if it is null, so btnAuthenticateClick can use
        // it.
        DB.init(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeated here because DB.logout may have set DbApi to null while the activity was
        // paused.
        DB.init(this);
        AndroidAuthSession session = DB.DbApi.getSession();

        // Check if auth state changed
        if (session.authenticationSuccessful()) {
        	AuthFinisherTask task = new AuthFinisherTask(this);
			task.execute();
        }	
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_receiver != null) {
            unregisterReceiver(_receiver);
        }
    }

    public void btnAuthenticateClick(View v) {
    	// Without a data connection, the button stays enabled and authentication is not started.
    	if(!Utils.isDataConnectionOn(this)) {
			Utils.reportNoConnection(this);
			return;
		}
    	    	
    	Toast.makeText(this, R.string.openingDB, Toast.LENGTH_LONG).show();
    	
    	// Do it
    	_btnAuthenticate.setEnabled(false);
    	_btnAuthenticate.setText(R.string.btnAuthenticateProgress);
    	
    	// Yeah, do it
    	DB.DbApi.getSession().startAuthentication(this);  	
    }
    
    /**
     * Handle the back button
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A held key repeats with a count above 0, so only the first back event closes the
        // activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
            return true;
            
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
