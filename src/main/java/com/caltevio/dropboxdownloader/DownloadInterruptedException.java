/*
 * Checked exception whose message is the localized interruptedException string, so constructing it
 * needs a Context.
 */
package com.caltevio.dropboxdownloader;

import android.content.Context;

public class DownloadInterruptedException extends Exception {
	private static final long serialVersionUID = 3562737057342442547L;

	public DownloadInterruptedException(Context context) {
		super(context.getString(R.string.interruptedException));
	}
}
