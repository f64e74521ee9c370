package com.caltevio.dropboxdownloader;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DownloaderService extends IntentService {
	private static final String LOG_TAG = "DownloaderService";
	
	// Read timeout for onRead (no data in reading, etc.)
	private static final int READ_TIMEOUT = DownloadTimeoutException.MAX_SECONDS_WITHOUT_DATA * 1000;
	
	// Buffer size
	private static final int BUFFER_SIZE = 128 * 1024;
	// 512 bytes * 256 = 128KB

	// Used to store a list of OK downloads, KO downloads, download exceptions and transferred bytes
	private String _source = null;
	private String _dest = null;
	private Boolean _overwrite = false;
	private List<String> _retryList = null;
	private int _id = 0;
	private List<String> _filesOk = null;
	private List<String> _filesKo = null;
	private List<String> _filesEx = null;
	private long _transferred = 0;
	private long _begin = 0;
	
	private NotificationManager _notifications;
	private Notification _notif = null;
	private final byte[] _buffer = new byte[BUFFER_SIZE];
	private long _lastFileUpdate = 0;

	// Static list to store IDs to be stopped
	private static ArrayList<Integer> _stopCommands = new ArrayList<Integer>(); 
    
    public DownloaderService() {
		super("DropboxDownloaderService");
	}

    @Override
	public void onCreate() {
		super.onCreate();
		_notifications = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}
    
    /**
     * Enqueue a stop command for a download
     * @param id download ID
     */
    public static void enqueueStopCommand(int id) {
    	// Stop commands come from other threads, so every access to the shared list locks on it.
    	synchronized(_stopCommands) {
        	_stopCommands.add(id);
        }
    }
    
    /**
     * Check if we need to stop this download
     * @return true if a stop command has been issued
     */
    private static boolean mustStopDownload(int id) {
    	synchronized(_stopCommands) {
    		return _stopCommands.contains(id);
        }
    }
    
    /**
     * Remove a stop command for a download
     * @param id download ID
     */
    private static void removeStopCommand(int id) {
    	synchronized(_stopCommands) {
        	// The cast selects remove(Object) rather than remove(int index), and removes only one
        	// matching entry.
        	_stopCommands.remove((Integer)id);
        }
    }

	/**
	 * Start downloader service
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService handles one intent at a time on a single worker thread, so these fields
		// are reset for each request and reused across requests.
		_source = intent.getStringExtra("src");
		_dest = intent.getStringExtra("dst");
		_overwrite = intent.getBooleanExtra("ow", false);
		_retryList = intent.getStringArrayListExtra("retrylist");
		// An empty retry list counts as no retry list, so the normal overwrite and existing-file
		// rules apply.
		if (_retryList != null && _retryList.size() == 0)
			_retryList = null;
		_id = intent.getIntExtra("id", 0);
		_filesOk = new ArrayList<String>();
		_filesKo = new ArrayList<String>();
		_filesEx = new ArrayList<String>();
		_transferred = 0;
		_begin = new Date().getTime();
		
		// Check if we need to kill it already
		if(mustStopDownload(_id)) {
			// A stop requested before the download began is consumed here, and no notification is
			// shown.
			removeStopCommand(_id);
			return;
		}

		_notif = new Notification(android.R.drawable.stat_sys_download,
				getString(R.string.notifTitle), System.currentTimeMillis());
		_notif.flags |= Notification.FLAG_NO_CLEAR;
		_notif.setLatestEventInfo(this, getString(R.string.notifTitle), _source
				+ " » " + _dest, getReportActivity(false));

		// The progress notification uses _id; the final one uses _id*10 (id 3 gives 30), so
		// stopForeground(true) does not remove it.
		startForeground(_id, _notif);

		// Fix retry list for asterisk
		if (_retryList != null) {
			for(int i=0; i<_retryList.size(); i++) {
				String toFix = _retryList.get(i);
				if(toFix.endsWith(File.separatorChar + "*")) {
					toFix = toFix.replace("*", "");
					_retryList.set(i, toFix);
				}
			}
		}

		// Init Dropbox
		DB.init(this);

		try {
			// Only the root entry is fetched here; its listing is fetched inside downloadFolder.
			DropboxAPI.Entry rootPath = DB.DbApi.metadata(_source, 0, null, false, null);
			downloadFolder(rootPath, new File(_dest));

		} catch (DropboxException e) {
			// Enqueue the root path (so if populated, user can retry the whole download)
			_filesKo.add(_source + File.separatorChar + "*");
			_filesEx.add(e.toString());
		}

		// The stop command is cleared so a later download with the same id is not stopped at once.
		removeStopCommand(_id);
		stopForeground(true);
		
		// Waits at most 20 × 500 ms = 10 seconds for media scanner connections to close.
		int countdown = 0;
		
		// Take care of MediaScanner threads
		while(Rescanner.getOpenConnections() > 0 && countdown < 20) {
			Log.d(LOG_TAG, "Waiting for MediaScanner...");
			try {
				Thread.sleep(500);
				countdown += 1;
			} catch (InterruptedException e) {}
		}

		_notif = new Notification(android.R.drawable.stat_sys_download_done,
				getString(R.string.notifTitleDone), System.currentTimeMillis());
		String desc = String.format(getString(R.string.downloadResult),
				_filesOk.size(), _filesKo.size());
		_notif.setLatestEventInfo(this, getString(R.string.notifTitleDone), desc,
				getReportActivity(true));

		_notifications.notify(_id*10, _notif);
	}

	/**
	 * Downloads a Dropbox file and copies it to a destination folder
	 * @param entry Dropbox.sdk entry
	 * @param destFolder destination folder
	 */
	private void downloadFile(final DropboxAPI.Entry entry, final File destFolder) {
		if (entry == null) {
			throw new NullPointerException("entry");
		} else if (destFolder == null) {
			throw new NullPointerException("destFolder");
		}
		
		// Check if we need to kill it already
		if(mustStopDownload(_id)) return;

		if (DB.DbApi == null) {
			throw new NullPointerException("DbApi");
		}

		// Breaking out of this block skips the file without adding it to either the OK or the KO
		// list.
		global: {
			File destFile = new File(destFolder, entry.fileName());

			if (_retryList != null) {
				// If we made a retry then this file or its path MUST be included
				Boolean mustDownload = false;
				for (int i = 0; i < _retryList.size(); ++i) {
					String toDownload = _retryList.get(i);
					// A trailing separator marks a whole folder to retry, matched by path prefix.
					Boolean asterisk = toDownload.endsWith(File.separator);
					if ((!asterisk && toDownload.equals(entry.path))
							|| (asterisk && (entry.path.startsWith(toDownload)))) {
						mustDownload = true;
						break;
					}
				}
				if (!mustDownload) {
					break global;
				}
			} else if (!_overwrite && destFile.exists()) {
				break global;
			}

			// A percentage of 0 always refreshes the notification, so each new file appears
			// immediately.
			updateFileStatus(entry.path, 0);

			// Delete existing output file
			try {
				if (destFile.exists()) {
					if (!destFile.delete()) {
						Log.w(LOG_TAG,
								"Could not delete existing output file "
										+ destFile.getAbsolutePath());
					}
				}
			} catch (Exception e) {
				//	Ignore
			}

			// Create output file
			try {
				destFile.createNewFile();
			} catch (IOException ioe) {
				_filesKo.add(entry.path);
				_filesEx.add(ioe.toString());
				Log.w(LOG_TAG, "Could not create output file "
								+ destFile.getAbsolutePath());
				break global;
			}

			FileOutputStream fos;

			try {
				fos = new FileOutputStream(destFile);
			} catch (FileNotFoundException fnfe) {
				_filesKo.add(entry.path);
				_filesEx.add(fnfe.toString());
				Log.w(LOG_TAG, "Could not find output file "
								+ destFile.getAbsolutePath());
				break global;
			}

			// Start download
			ExecutorService workerService = null;
			DropboxAPI.DropboxInputStream input = null;
			
			try {
				// Get an InputStream with which to read the file
				final DropboxAPI.DropboxInputStream inputX = DB.DbApi.getFileStream(
						entry.path, null);
				input = inputX;

				long totTransferred = 0;
				long lastUpdate = 0;
				
				// Reads run on a worker thread so that a stalled read can be given up after
				// READ_TIMEOUT; the blocked thread is left running until cleanup closes the
				// stream.
				final Callable<Integer> reader = new Callable<Integer>() {
					@Override
					public Integer call() throws Exception {
						return inputX.read(_buffer, 0, _buffer.length);
					}
				};

				workerService = Executors.newCachedThreadPool();

				while (true) {
					// Read the input bytes into a buffer
					int lenRead = 0;
					try {
						Future<Integer> futureResult = workerService.submit(reader);
						lenRead = futureResult.get(READ_TIMEOUT, TimeUnit.MILLISECONDS);
					} catch (TimeoutException te) {
						Log.w(LOG_TAG, "Download timed out: " + entry.path);
						throw new DownloadTimeoutException(this);
					}
					if (lenRead > 0) {
						totTransferred += lenRead;
						_transferred += lenRead;
						// Write to the file
						fos.write(_buffer, 0, lenRead);
						// Update file progress
						if(entry.bytes > 0) {
							// The check on entry.bytes avoids dividing by zero. For example, 50 MB
							// of 200 MB gives 25.
							updateFileStatus(entry.path, (100 * totTransferred) / entry.bytes);
						}
						// Check at most once a second whether the user asked to quit
						long now = new Date().getTime();
						// The stop list is checked at most once per second, not after every
						// buffer.
						if(now - lastUpdate >= 1000) {
							lastUpdate = now;
							// Check if we need to kill it already
							if(mustStopDownload(_id)) {
								Log.i(LOG_TAG, "Download interrupted by user: " + entry.path);
								throw new DownloadInterruptedException(this);
							}
						}
					}
					// The size check comes before the end-of-stream check, so a zero-byte file or
					// a stream ending exactly at the listed size counts as complete.
					if (totTransferred >= entry.bytes)
						break;
					// The stream ended before the listed size
					if (lenRead < 0)
						throw new EOFException();
				}
				
				_filesOk.add(entry.path);
				updateFileStatus(entry.path, 100);

				new Rescanner(this, destFile.getAbsolutePath(), "*/*").scan();

			} catch (Exception e) {
				// Timeouts and user interruptions also end up here, so an interrupted file is
				// recorded as failed and its partial output is deleted.
				_filesKo.add(entry.path);
				_filesEx.add(e.toString());
				// Delete the corrupted file
				destFile.delete();

			} finally {
				cleanup(input, fos, workerService);
			}
		}

	}
	
	/**
	 * Each close is wrapped separately so that one failure does not skip the rest; shutdown does
	 * not interrupt a read that is still blocked.
	 */
	private void cleanup(DropboxAPI.DropboxInputStream input, FileOutputStream output, ExecutorService workerService) {
		if(input != null) {
			try {
				input.close();
			} catch (Exception e) {
				// Ignore the exception
			}
		}
		if(output != null) {
			try {
				output.flush();
			} catch (Exception e) {
				// Ignore the exception
			}
			try {
				output.close();
			} catch (Exception e) {
				// Ignore the exception
			}
		}
		if(workerService != null) {
			try {
				workerService.shutdown();
			} catch (Exception e) {
				// Ignore
			}
		}
	}
	
	private void updateFileStatus(String path, long percent) {
		long now = new Date().getTime();
		// Updates are throttled to one per second, except that 0% and 100% are always shown.
		if(now - _lastFileUpdate >= 1000 || percent >= 100 || percent <= 0) {
			_notif.setLatestEventInfo(this, getString(R.string.notifTitle),
					percent + "% - " + path, getReportActivity(false));
			_notifications.notify(_id, _notif);
			_lastFileUpdate = now;
		}
	}

	/**
	 * Downloads a Dropbox directory and copies it to a destination folder
	 * @param entry Dropbox.sdk entry
	 * @param destFolder destination folder
	 */
	private void downloadFolder(DropboxAPI.Entry entry, File destFolder) {
		
		// Check if we need to kill it already
		if(mustStopDownload(_id)) return;
		
		File newFolder = new File(destFolder, entry.fileName());
		newFolder.mkdir();

		DropboxAPI.Entry folderList;

		try {
			folderList = DB.DbApi.metadata(entry.path, 0, null, true, null);
		} catch (DropboxException dbe) {
			// Enqueue for a retry (full path with * at the end, so in case of a
			// complete retry, everything in that
			// folder will be downloaded again)
			_filesKo.add(entry.path + File.separatorChar + "*");
			_filesEx.add(dbe.toString());
			return;
		}

		if(folderList == null) {
			// Enqueue for a retry
			_filesKo.add(entry.path + File.separatorChar + "*");
			_filesEx.add("Dropbox folder contents listing failed");
			return;
		}
		
		// The stop list is checked before each child, so a stop ends the walk without recording
		// the remaining entries.
		for (int i = 0; i < folderList.contents.size() && !mustStopDownload(_id); ++i) {
			DropboxAPI.Entry toUse = folderList.contents.get(i);
			if (toUse != null) {
				if (toUse.isDir) {
					downloadFolder(toUse, newFolder);
				} else {
					downloadFile(toUse, newFolder);
				}
			}
		}

	}

	/**
	 * Creates a PendingIntent to notify download reporting activity
	 */
	private PendingIntent getReportActivity(Boolean downloadFinished) {
		Intent notifIntent = new Intent(this, Report.class);
		notifIntent.putExtra("src", _source);
		notifIntent.putExtra("dst", _dest);
		notifIntent.putExtra("id", _id);
		notifIntent.putExtra("finished", downloadFinished);
		
		// Copies freeze the lists as they are now, so later additions do not change an intent that
		// has already been built.
		ArrayList<String> tmpOk = new ArrayList<String>();
		tmpOk.addAll(_filesOk);
		
		ArrayList<String> tmpKo = new ArrayList<String>();
		tmpKo.addAll(_filesKo);
		
		ArrayList<String> tmpEx = new ArrayList<String>();
		tmpEx.addAll(_filesEx);
		
		notifIntent.putStringArrayListExtra("filesOk", tmpOk);
		notifIntent.putStringArrayListExtra("filesKo", tmpKo);
		notifIntent.putStringArrayListExtra("filesEx", tmpEx);
		
		notifIntent.putExtra("transferred", _transferred);
		// Whole seconds since the start; for example, 90500 ms gives 90.
		notifIntent.putExtra("elapsedSeconds", (int)((new Date().getTime() - _begin) / 1000));
		
		// Using _id as the request code with FLAG_UPDATE_CURRENT keeps one pending intent per
		// download, and its extras are replaced on each call.
		return PendingIntent
				.getActivity(this, _id, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
