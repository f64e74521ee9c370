/*
 * Lets the user browse the remote folder tree one level at a time, pick a folder to download and
 * pick a local destination directory for it. onCreate restores the last source and destination
 * paths, then checkAuthentication either starts the Authenticate activity or calls
 * displayCurrentFolder, which runs a FolderListerTask to fill _adapter with the subfolders of
 * _currFolder. Row clicks move _currFolder through enterFolder and goUp. A download, started from
 * the context menu or the download-all button, sets _selectedFolder and opens dialog 0. That
 * dialog browses local directories in _destAdapter and starts DownloaderService with the chosen
 * source and destination.
 */
package com.caltevio.dropboxdownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class FolderList extends Activity {
	
	/**
	 * Remote path, always starting with SEPARATOR; ROOT means the top level.
	 */
	private String _currFolder = ROOT;
	/**
	 * Source path handed to DownloaderService as "src": either a child of _currFolder or
	 * _currFolder itself.
	 */
	private String _selectedFolder = ROOT;
	private ProgressBar _progress = null;
	private ListView _list = null;
	private TextView _txtCurrFolder = null;
	private ArrayAdapter<String> _adapter = null;
	private Dialog _destDialog = null;
	/**
	 * Absolute local filesystem path browsed in the destination dialog and sent as "dst".
	 */
	private String _currDestFolder = null;
	private ArrayAdapter<String> _destAdapter;
	/**
	 * Set just before Authenticate is launched, so onResume can tell that the user is returning
	 * from the login screen.
	 */
	private Boolean _authenticating = false;
	/**
	 * Stops onResume, which runs right after onCreate, from listing the same folder a second time.
	 */
	private Boolean _justRendered = false;
	
	static final String SEPARATOR = "/";
	static final String UP_ONE_LEVEL = "[..]";
	static final String ROOT = SEPARATOR;
	
	/*
	 * == Implemented activity methods ======================================
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// preparation
		setContentView(R.layout.folderlist);
		setTitle(getString(R.string.titleFolders));
		_progress = ((ProgressBar)findViewById(R.id.progressBar));
		_list = ((ListView)findViewById(R.id.list));
		_txtCurrFolder = (TextView)findViewById(R.id.txtCurrFolder);
		// Keeps focus away from the widgets inside each row so that the ListView itself receives
		// the item clicks.
		_list.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
		
		// enable clicking on an item to navigate into the folder
		_list.setOnItemClickListener(new OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, final View view,
	            int position, long id) {
	        	String selectedItemText = _adapter.getItem(position);
	            // The "[..]" row counts as "up" only at position 0 and away from root, the only
	            // place FolderListerTask puts it; a real folder with that name elsewhere is
	            // entered normally.
	            if ((selectedItemText.equals(UP_ONE_LEVEL)) && (position == 0) && (!_currFolder.equals(ROOT))) {  // go one level up
	            	goUp();
	            }
	            else {  // go one level deeper
	            	// The file-count row that FolderListerTask appends is not a folder, so
	            	// clicking it does nothing.
	            	if (!isFileCountPlaceholder(position, selectedItemText)) {
	            		_currFolder = enterFolder(_currFolder, selectedItemText);
	            		displayCurrentFolder();
	            	}
	            }
	        }
	    });
		
		// enable context menu to provide a folder item download option
		registerForContextMenu(_list);
		
		// use a compact view for list items and register them with the list
		_adapter = new ArrayAdapter<String>(this, R.layout.folderlistitem);
		_list.setAdapter(_adapter);
		
		// read last visited source folder from configuration
		_currFolder = Config.getLastSourceFolder(this);
		// A missing or empty stored path falls back to the top level.
		if ((_currFolder==null) || (_currFolder.length()==0)) {
			_currFolder = ROOT;
		}
		
		// read last downloaded destination folder from configuration
		_currDestFolder = getStartDestFolder();
		
		// initialize database and activity view upon login results 
		DB.init(this);
		// Must run after DB.init, since it asks DB whether the user is authenticated.
		checkAuthentication();
	}

	/**
	 * Returns the stored destination only if it still exists as a directory; otherwise it returns
	 * the external storage root.
	 */
	private String getStartDestFolder() {
		String lastDestFolder = Config.getLastDestFolder(this);
		if ((lastDestFolder!=null) && (lastDestFolder.length()>0)) {
			File file = new File(lastDestFolder);
			if ((file.exists()) && (file.isDirectory())) {
				return lastDestFolder;
			}
		}
		
		lastDestFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
		return lastDestFolder;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// try loading initial view
		DB.init(this);
		// The user left Authenticate without logging in, so this activity closes too instead of
		// starting login again.
		if (_authenticating && !DB.IsAuthenticated(this)) {
			_authenticating = false;
			finish();
		}
		else {
			// Example: on a launch where the user is already authenticated, onCreate renders and
			// sets the flag, and the following onResume skips and clears it; later resumes
			// re-check and refresh the list.
			if (!_justRendered) {
				checkAuthentication();
			}
			_justRendered = false;
		}
	}
	
	/*
	 * == Authentication/initial data loading ===============================
	 */
	private void checkAuthentication() {
		if (!DB.IsAuthenticated(this)) {
			// no current valid access keys in config, need authentication
			Intent myIntent = new Intent(this, Authenticate.class);
			_authenticating = true;
			startActivity(myIntent);			
		}
		else {
			// valid access keys found in config, can display initial view
			displayCurrentFolder();
			_justRendered = true;
		}
	}
	
	/*
	 * == File list folder navigation ========================================
	 */
	private String enterFolder(String root, String foldername) {
		// Joins with "/" and collapses doubled separators, e.g. "/" + "Photos" gives "//Photos",
		// which becomes "/Photos", and "/A" + "B" gives "/A/B". It is also used for local paths.
		return (root + SEPARATOR + foldername).replace(SEPARATOR+SEPARATOR, SEPARATOR);
	}

	private void displayCurrentFolder() {
		// local set up
		if (_currFolder.equals(ROOT)) {
			_txtCurrFolder.setText(getString(R.string.currFolderDefault));
		}
		else {
			// Shows only the last segment, e.g. "/A/B" shows "B".
			_txtCurrFolder.setText(_currFolder.substring(_currFolder.lastIndexOf(SEPARATOR)+1));
		}		
		// Empties the list at once so old rows don't stay visible while loading or when offline;
		// the task clears it again when it finishes.
		_adapter.clear();
		
		if (!Utils.isDataConnectionOn(this)) {
			// no network connection, do not start task
			_progress.setVisibility(View.GONE);
			_progress.setEnabled(false);
			Utils.reportNoConnection(this);
		}
		else {
			// perform display
			_progress.setVisibility(View.VISIBLE);
			_progress.setEnabled(true);
			// A new task is built on every refresh because an AsyncTask instance can run only
			// once.
			FolderListerTask lister = new FolderListerTask(this, _progress, _adapter);
			lister.execute(_currFolder);
		}
	}
	
	private void goUp() {
		if (!_currFolder.equals(ROOT)) {
			// "/A/B" becomes "/A", and "/A" becomes "", which the next check turns into ROOT.
			_currFolder = _currFolder.substring(0, _currFolder.lastIndexOf(SEPARATOR));
		}
		if (_currFolder.length()==0) {
			_currFolder = ROOT;
		}
		displayCurrentFolder();
	}
	
	public void btnRefreshClick(View v) {
		// Lists the same folder again without changing any navigation state.
		displayCurrentFolder();
	}
	
	/*
	 * == Menu management ====================================================
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean ret = true;
		switch(item.getItemId()) {
	    case R.id.logout:
	    	// asks for confirmation to logout...
	    	Context ctx = new ContextThemeWrapper(this, R.style.Light);
	        new AlertDialog.Builder(ctx)
	            .setTitle(R.string.logoutConfirmationTitle)
	            .setMessage(R.string.logoutConfirmationMsg)
	            .setNegativeButton(R.string.btnCancel, null)
	            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	// logs out from database
	                	DB.logout(FolderList.this);
	                	
	                	// back to login
	                	finish();
	                }
	            }).show();
	        break;
	    case R.id.refresh:
	    	displayCurrentFolder();
	    	break;
	    default:
	        ret = super.onOptionsItemSelected(item);
	    }
	    return ret;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.folder_menu, menu);		
	}

	private boolean isFileCountPlaceholder(int position, String selectedItemText) {
		// The file-count row is recognized only in the last position, by its text starting with
		// "[+" and ending with "]".
		return ((position == _adapter.getCount()-1) && (selectedItemText.startsWith("[+")) && (selectedItemText.endsWith("]")));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    boolean ret = true;
	    // info.position is the long-pressed row, which indexes _adapter.
	    AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
	    switch (item.getItemId()) {
	    
	    	case R.id.download:
	    		// extracts selected item data
	        	String selectedItemText = _adapter.getItem(info.position);
	        	boolean isValid = true;
	            // Same rules as a click: the up row and the file-count row can't be downloaded, so
	            // the user gets a toast instead.
	            if ((selectedItemText.equals(UP_ONE_LEVEL)) && (info.position == 0) && (!_currFolder.equals(ROOT))) {  // "go one level up" entry
	            	isValid = false;
	            }
	            if (isFileCountPlaceholder(info.position, selectedItemText)) {
	            	isValid = false;
	            }
	            if (isValid) {
	            	// Downloads the pressed subfolder, not the folder being shown.
	            	_selectedFolder = enterFolder(_currFolder, selectedItemText);
	            	startDownload();
	            }
	            else {
	            	Toast.makeText(this, R.string.noDownload, Toast.LENGTH_LONG).show();
	            }
	    		break;
	        default:
	            ret = super.onContextItemSelected(item);
	    }
	    return ret;
	}

	private void startDownload() {
		// Activity builds dialog 0 through onCreateDialog only the first time, then shows the same
		// instance again, so the destination it was left on is kept.
		showDialog(0);
	}
	
	public void btnDownloadAllClick(View v) {
		// Downloads the whole folder currently listed.
		_selectedFolder = _currFolder;
		startDownload();
	}

	
	/*
	 * == Download dialog ====================================================
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// (one) supported dialog is: download destination choice
	    switch (id) {
	    case 0:
	    	// destination choice dialog
	    	_destDialog = new Dialog(this, R.style.Light);
	    	_destDialog.setContentView(R.layout.destination_dialog);
	    	_destDialog.setTitle(R.string.destTitle);
	    	
	        // handles "Cancel" button
	        _destDialog.findViewById(R.id.btnCancel)
	        .setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// Cancelling leaves _currDestFolder where the user navigated to.
	            	_destDialog.cancel();
	            }
	        });
	        
	        // handles "New" button
	        _destDialog.findViewById(R.id.btnNew)
	        .setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// loads dialog view from XML layout, then enhances it
			    	Context ctx = new ContextThemeWrapper(FolderList.this, R.style.Light);
		            LayoutInflater factory = LayoutInflater.from(ctx);
		            final View ctnView = factory.inflate(R.layout.new_folder, null);
		            final EditText input = (EditText)ctnView.findViewById(R.id.txtNewFolder);
		        	new AlertDialog.Builder(ctx)
		        	.setTitle(R.string.newFolderTitle)
		        	.setMessage(R.string.newFolderInfo)
		        	.setView(ctnView)
		        	.setNegativeButton(R.string.btnCancel, null)
		        	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		        	    public void onClick(DialogInterface dialog, int whichButton) {
		        	    	// Leading and trailing blanks are removed; an empty name does nothing.
		        	    	String newFolder = input.getText().toString().trim();
		        	    	if (newFolder.length() != 0) {
		        	    		File f = new File(_currDestFolder, newFolder);
		        	    		// mkdirs returns false if the folder already exists, so the
		        	    		// isDirectory test still accepts an existing folder; if both fail
		        	    		// the dialog stays where it is.
		        	    		if (!f.mkdirs() && !f.isDirectory()) return;
			        	    	// After the folder is created, the dialog moves into it so it
			        	    	// becomes the destination.
			        	    	_currDestFolder = enterFolder(_currDestFolder, newFolder);
		        	    		refreshDestFolder();
		        	    	}
		        	    }
		        	})
		        	.show();
	            }
	        });
	        
	        // handles "Download" button
	        _destDialog.findViewById(R.id.btnDownload)
	        .setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
			    	// loads dialog view from XML layout, then enhances it
			    	Context ctx = new ContextThemeWrapper(FolderList.this, R.style.Light);
		            LayoutInflater factory = LayoutInflater.from(ctx);
		            final View ctnView = factory.inflate(R.layout.overwrite, null);
		            final CheckBox input = (CheckBox)ctnView.findViewById(R.id.chkOverwrite);
	        		new AlertDialog.Builder(ctx)
			        .setIcon(android.R.drawable.ic_dialog_info)
			        .setTitle(R.string.startDownloadTitle)
			        .setMessage(R.string.startDownloadMsg)
			        .setView(ctnView)
			        .setNegativeButton(R.string.no, null)
			        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			        	
			            public void onClick(DialogInterface dialog, int which) {
			    			// Connection is checked again at confirm time because it may have
			    			// dropped since the listing was loaded.
			    			if (!Utils.isDataConnectionOn(FolderList.this)) {
			    				// no network connection, cancel download, report error
			    				_progress.setVisibility(View.GONE);
			    				_progress.setEnabled(false);
			    				Utils.reportNoConnection(FolderList.this);
			    			}
			    			else {
				            	// Shows source and destination as "source » destination".
				            	Toast.makeText(FolderList.this, _selectedFolder + " \u00bb " + _currDestFolder, Toast.LENGTH_LONG).show();
				            	Intent i = new Intent(FolderList.this, DownloaderService.class);
				            	i.putExtra("src", _selectedFolder);
				            	i.putExtra("dst", _currDestFolder);
				            	i.putExtra("ow", input.isChecked());
				            	// Random id in the range 0 to 999, passed with the overwrite flag
				            	// read from the checkbox.
				            	i.putExtra("id", new Random().nextInt(1000));
				            	startService(i);
				            	_destDialog.dismiss();
				            	// Saved only once a download has started, so the next launch opens
				            	// on the same destination and source folder; _currFolder is stored
				            	// rather than _selectedFolder.
				            	Config.setLastDestFolder(FolderList.this, _currDestFolder);
				            	Config.setLastSourceFolder(FolderList.this, _currFolder);
			    			}
			            }
			        })
			        .show();
	            }
	        });
	        
	        // finally populate destination folders list
	        ListView destList = (ListView)_destDialog.findViewById(R.id.destList);
	        destList.setOnItemClickListener(new OnItemClickListener() {
		        public void onItemClick(AdapterView<?> parent, final View view,	int position, long id) {
		        	String selectedItemText = _destAdapter.getItem(position);
		            if ((selectedItemText.equals(UP_ONE_LEVEL)) && (position == 0) && (!_currDestFolder.equals(ROOT))) {  // go one level up
		            	// Trims the last local segment with File.separatorChar, e.g. "/sdcard/x"
		            	// becomes "/sdcard", and "/sdcard" becomes "", which is turned into ROOT.
		            	_currDestFolder = _currDestFolder.substring(0, _currDestFolder.lastIndexOf(File.separatorChar));
		            	if (_currDestFolder.length()==0) {
		            		_currDestFolder = ROOT;
		            	}
		            }
		            else {  // go one level deeper
		            	// Any other row is a real directory, because refreshDestFolder adds no
		            	// file-count row.
		            	_currDestFolder = enterFolder(_currDestFolder, selectedItemText);
		            }
		            refreshDestFolder();
		        }
		    });
		
	        // register destinations with the list
	        _destAdapter = new ArrayAdapter<String>(this, R.layout.folderlistitem, new ArrayList<String>());
	        destList.setAdapter(_destAdapter);
	        // _destDialog is already assigned, so refreshDestFolder can find its title view.
	        refreshDestFolder();
	    	break;
	    default: 
	    	// Unknown ids produce no dialog.
	    	_destDialog = null;
	    }
		return _destDialog;
	}
	
	private void refreshDestFolder() {
		_destAdapter.clear();
		File currFolder = new File(_currDestFolder);	
	    String folderName = currFolder.getName();
	    // new File("/").getName() is "", so the root is labelled with ROOT.
	    if (folderName.length()==0) {
	    	folderName = ROOT;
	    }
		((TextView)_destDialog.findViewById(R.id.txtCurrDestFolder)).setText(folderName);
		
		// listFiles returns null for an unreadable path or a non-directory; that case is shown as
		// an empty list.
		File[] files = currFolder.listFiles();
		if (files == null) {
			files = new File[0];
		}
		
		ArrayList<String> filteredFiles = new ArrayList<String>();
		for (int i=0; i<files.length; i++) {
			// Only visible directories are offered; plain files and hidden entries are skipped.
			if ((files[i].isDirectory()) && (!files[i].isHidden())) {
				filteredFiles.add(files[i].getName());
			}
		}
		// sort files list alphabetically
        Utils.sortAlphabetically(filteredFiles);
		
		// The up row goes first, matching the position 0 test in the click handler.
		if (!_currDestFolder.equals(ROOT)) {
			_destAdapter.add(UP_ONE_LEVEL);
		}
		for (int i=0; i<filteredFiles.size(); i++) {
			_destAdapter.add(filteredFiles.get(i));
		}
	}	
}
