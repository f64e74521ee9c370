package com.caltevio.dropboxdownloader;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the subfolder names of one remote path in the background. Files are only counted, and the
 * count is shown as a final row.
 */
public class FolderListerTask extends AsyncTask<String, Void, List<String>> {
	private Context _context;
	private ProgressBar _progress;
	private ArrayAdapter<String> _adapter;
	private boolean _isRootDir = false;
	
	public FolderListerTask(Context context, ProgressBar progress, ArrayAdapter<String> adapter) {
		_context = context;
		_progress = progress;
		_adapter = adapter;
	}
	
	@Override
	protected List<String> doInBackground(String... params) {
		List<String> values = new ArrayList<String>();
		int fileCount = 0;
		
		// remember if we're at root directory level
		_isRootDir = params[0].equals("/");
		
		try {
			// add all sub-folders of current folder (don't add actual files)
			DropboxAPI.Entry contents = DB.DbApi.metadata(params[0], 0, null, true, null);
			// A deleted folder is reported like any other load failure.
			if (contents.isDeleted) {
				throw new Exception("Folder "+params[0]+" does not exist anymore");
			}
			
			for (int i=0; i<contents.contents.size(); i++) { 
				DropboxAPI.Entry e = contents.contents.get(i);
				if (e.isDir) {
					values.add(e.fileName());
				}
				else {
					// not a folder
					fileCount++;
				}
			}
			
			// sort folders list alphabetically
			Utils.sortAlphabetically(values);
		}
		catch (DropboxException e) {
			Log.e(DB.LOG_TAG, "Metadata error.", e);
			// Null tells onPostExecute to show an error instead of a listing.
			values = null;
		}
		catch (Exception e) {
			Log.e(DB.LOG_TAG, "Metadata error.", e);
			values = null;
		}
		
		// add file count if needed
		if ((values!=null) && (fileCount>0)) {
			values.add(String.format(_context.getString(R.string.fileCount), fileCount));
		}
		
		return values;
	}
	
	@Override
	protected void onPostExecute(List<String> result) {
		// clear out list processing...
		_adapter.clear();
		
		// Added even when loading fails, so the user can still move up out of a folder that cannot
		// be listed.
		if (!_isRootDir) {
			_adapter.add(FolderList.UP_ONE_LEVEL);
		}
		
		// add loaded folders and files to the list
		if (result == null) {
			// show an error message
			if (_isRootDir) {
				Toast.makeText(_context, R.string.loadingError, Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(_context, R.string.loadingErrorUpLevel, Toast.LENGTH_LONG).show();	
			}
		}
		else {
			// add loaded contents to the list
			for (int i=0; i<result.size(); i++) {
				_adapter.add(result.get(i));
			}
		}
		// Hidden on both success and failure.
		_progress.setVisibility(View.GONE);
	}
}
