/*
 * Asks the Android media scanner to index one file through a MediaScannerConnection whose steps
 * run as callbacks. The caller constructs an instance with a path and MIME type, then calls scan
 * to connect. The connected callback requests the scan, and the completion callback disconnects. A
 * counter shared by all instances tracks scans started but not yet completed.
 */
package com.caltevio.dropboxdownloader;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/*
 * Helper that triggers a media rescan for a downloaded file.
 */
public class Rescanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection _connection;
    private String _path;
    private String _mimeType;
    
    static final String LOG_TAG = "RescannerLog";
    
    /**
     * Raised in scan and lowered in onScanCompleted; a scan that never completes leaves it raised.
     */
    private static final AtomicInteger _openConnections = new AtomicInteger(0);
  
    public Rescanner(Context context, String thePath, String theMimeType) {
        this._path = thePath;
        this._mimeType = theMimeType;
        this._connection = new MediaScannerConnection(context, this);
    }

    public void scan() {
    	_connection.connect();
    	_openConnections.incrementAndGet();
    }

    /** Connected to the media scanner: request the scan of the file. */
    public void onMediaScannerConnected() {
    	// The scan can only be requested here, after the connection has reported itself connected.
    	_connection.scanFile(_path, _mimeType);
    	Log.d(LOG_TAG, "Media file scanned: " + _path);
    }

    /** Scan finished: release the connection. */
    public void onScanCompleted(String path, Uri uri) {
    	_connection.disconnect();
    	_openConnections.decrementAndGet();
    }
    
    public static int getOpenConnections() {
    	return _openConnections.get();
    }
}
