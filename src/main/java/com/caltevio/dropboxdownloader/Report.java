/*
 * Shows the report for one Dropbox download, built from the extras of the Intent that started this
 * screen. displayData reads the source, destination, id, finished flag, the lists of succeeded and
 * failed file names, the per-failure error text, the bytes transferred and the elapsed seconds,
 * then fills the views. A single multi-purpose button is configured there and its tag string
 * decides what btnMultiClick does. For an ongoing download it sends a stop command; for a finished
 * one with failures it asks DownloaderService to retry only the failed files. Clicking a failed
 * row looks up its error text and shows it in a dialog.
 */
package com.caltevio.dropboxdownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Activity that reports an already completed (or cancelled) file download from dropbox.
 * Also used to inspect the status of an ongoing download.
 */
public class Report extends Activity {

    private TextView _txtSourceDest = null;
    private TextView _txtStats = null;
    private Button _btnMulti = null;
    private ListView _reportList = null;
    
    private ArrayAdapter<String> _adapter = null;
    
    /**
     * Keys are the exact row text shown for failed files (prefix, ": ", name) and values the error
     * text at the same index of filesEx. Successful rows have no entry. The map is rebuilt on
     * every displayData call.
     */
    private Map<String, String> _filesExMapping = null;
    private NotificationManager _notifications;

    /**
     * Byte thresholds used by formatSize: 2^10, 2^20 and 2^30.
     */
    private static final int KB_SIZE = 1024;
    private static final int MB_SIZE = 1048576;
    private static final int GB_SIZE = 1073741824;
    
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.report);

         _notifications = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
         _txtSourceDest = (TextView)findViewById(R.id.txtSourceDest);
         _txtStats = (TextView)findViewById(R.id.txtStats);
         _btnMulti = (Button)findViewById(R.id.btnMulti);
         // An empty tag matches neither branch of btnMultiClick, so a click does nothing until
         // displayData sets a mode.
         _btnMulti.setTag("");
         _reportList = (ListView)findViewById(R.id.reportList);
         // Stops row views from taking focus, so focus and item selection stay with the list
         // itself.
         _reportList.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
         _reportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 // if the clicked item is a failed file, and there's an exception associated with it, open alert dialog
                 // that shows exception details.
                 if (_filesExMapping != null) {
                     // The row text is the map key, so a successful file's row yields null and no
                     // dialog opens.
                     String theFile = _adapter.getItem(position);
                     String theEx = _filesExMapping.get(theFile);
                     if (theEx != null && theEx.length() > 0) {
                         AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(Report.this, R.style.Light));
                         builder.setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.errorDetails)
                                 .setMessage(theEx).setPositiveButton(R.string.ok, null).show();
                     }
                 }
             }
         });
         displayData();
    }
    
    public void onResume() {
        super.onResume();
        // Runs on every resume as well, so the screen, button mode and notifications are rebuilt
        // from the current intent each time the activity comes to the front.
        displayData();
    }
    
    private void displayData() {
        final Intent intent = getIntent();
        final String src = intent.getStringExtra("src");
        final String dst = intent.getStringExtra("dst");
        final int id = intent.getIntExtra("id", 0);
        final Boolean finished = intent.getBooleanExtra("finished", false);
        
        final ArrayList<String> filesOK = intent.getStringArrayListExtra("filesOk");
        final ArrayList<String> filesKO = intent.getStringArrayListExtra("filesKo");
        final ArrayList<String> filesExceptions = intent.getStringArrayListExtra("filesEx");
        final long transferred = intent.getLongExtra("transferred", 0);
        final int elapsedSeconds = intent.getIntExtra("elapsedSeconds", 0);
        
        setTitle(getString(R.string.titleReport) + " " + (finished ? getString(R.string.completed) : getString(R.string.ongoing)));
        // Button mode: not finished gives "cancel"; finished with at least one failed file gives
        // "retry"; finished with none failed hides the button and clears the tag.
        if (!finished) {
            _btnMulti.setVisibility(View.VISIBLE);
            _btnMulti.setText(R.string.btnCancelDownload);
            _btnMulti.setTag("cancel");
        } else if (finished && filesKO.size() > 0) {
            _btnMulti.setVisibility(View.VISIBLE);
            _btnMulti.setText(R.string.btnRetryFailed);
            _btnMulti.setTag("retry");
        } else {
            _btnMulti.setVisibility(View.GONE);
            _btnMulti.setTag("");
        }
        
        _filesExMapping = new HashMap<String, String>();
        
        // Notification ids are derived from the download id; for id 3 this cancels 30 and then
        // 300.
        _notifications.cancel(10*id);  // if there was a notification for this id cancel it
        _notifications.cancel(100*id); // if there was an in progress notification for this id cancel it

        // Shows source and destination joined by a » separator.
        _txtSourceDest.setText(src + " " + '\u00BB' + " " + dst);
        // Only the successful files are counted in the stats line.
        updateStats(filesOK.size(), transferred, elapsedSeconds);
        final String failedDescr = getString(R.string.failedPrefix);
        List<String> theList = new ArrayList<String>();

        int i;

        // Add failed files at top of list and map their exception values if any
        for (i=0; i<filesKO.size(); i++) {
            final String theKey = failedDescr + ": " + filesKO.get(i);
            theList.add(theKey);
            // filesEx is read in parallel with filesKo, so the i-th error text belongs to the i-th
            // failed file. A repeated failed name overwrites the earlier error text in the map.
            _filesExMapping.put(theKey, filesExceptions.get(i));
        }

        // add successful files to list.
        for (i=0; i<filesOK.size(); i++) {
            theList.add(filesOK.get(i));
        }
        
        // A new adapter replaces the whole list each time, so nothing from a previous display is
        // kept.
        _adapter = new ArrayAdapter<String>(this, R.layout.reportitem, theList);
        _reportList.setAdapter(_adapter);
    }

    public void btnMultiClick(View v) {
        // The tag was set by displayData according to the download state.
        final String tag = (String)_btnMulti.getTag();
     
        if (tag.equals("retry")) {
            // Hiding the button keeps the same retry from being started twice from this screen.
            _btnMulti.setVisibility(View.GONE);
            Toast.makeText(Report.this, R.string.retrying, Toast.LENGTH_LONG).show();
            Intent oldIntent = getIntent();
            final String src = oldIntent.getStringExtra("src");
            final String dst = oldIntent.getStringExtra("dst");
            final int id = oldIntent.getIntExtra("id", 0);
            final ArrayList<String> filesKO = oldIntent.getStringArrayListExtra("filesKo");
            Intent newIntent = new Intent(Report.this, DownloaderService.class);
            newIntent.putExtra("src", src);
            newIntent.putExtra("dst", dst);
            newIntent.putExtra("ow", false);
            // The new request reuses the original src, dst and id, passes ow as false, and carries
            // only the failed names under retrylist.
            newIntent.putStringArrayListExtra("retrylist", filesKO);
            newIntent.putExtra("id", id);
            startService(newIntent); // start service again without waiting
        } else if (tag.equals("cancel")) {
            final Context context = new ContextThemeWrapper(Report.this, R.style.Light);
            new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.cancelDownloadTitle)
                .setMessage(R.string.cancelDownloadMessage)
                .setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(Report.this, R.string.cancelling, Toast.LENGTH_LONG).show();
                        // send command to stop download process.
                        DownloaderService.enqueueStopCommand(getIntent().getIntExtra("id", 0));
                        // The report closes as soon as the stop command is queued, without waiting
                        // for the download to end.
                        Report.this.finish();
                    }
                }).show();
         }
    }
    
    public void btnCancelDownloadClick(View v) {
        Toast.makeText(Report.this, R.string.cancelling, Toast.LENGTH_LONG).show();
    }
    
    // Close activity when back button is pressed
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down event counts; auto-repeat events while the key is held are
        // ignored.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    // Updates stats for download: #files, MB/GB/KB (transferred) and MB/GB/KB (per second)
    private void updateStats(int theFiles, long theBytes, int theSeconds) {
        final InfoSize is = formatSize(theBytes);
        // The rate is bytes per second; with zero seconds the total bytes are used instead, which
        // avoids dividing by zero. Example: 5,242,880 bytes in 10 s is 524,288 B/s, shown as 512
        // KB.
        final InfoSize isSeconds = formatSize(theSeconds > 0 ? (double)theBytes / theSeconds : theBytes);
        _txtStats.setText(String.format(getString(R.string.statsInfo), theFiles, is.getSize(), is.getUnit(), 
                                                            isSeconds.getSize(), isSeconds.getUnit()));
    }
    
    // Format a given size into KB/MB/GB
    private InfoSize formatSize(double theBytes) {
        // Each unit applies from its threshold up to the next, e.g. 1023 stays in bytes, 1536
        // becomes 1.5 KB, and exactly 1,048,576 becomes 1 MB.
        if (theBytes < KB_SIZE) {
            return new InfoSize(theBytes, getString(R.string.B));
        } else if (theBytes < MB_SIZE) {
            return new InfoSize(theBytes/KB_SIZE, getString(R.string.KB));
        } else if (theBytes < GB_SIZE) {
            return new InfoSize(theBytes/MB_SIZE, getString(R.string.MB));
        } else {
            return new InfoSize(theBytes/GB_SIZE, getString(R.string.GB));
        }
    }
}
