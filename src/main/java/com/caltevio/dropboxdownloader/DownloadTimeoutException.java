/*
 * Checked exception whose localized message reports how many seconds without data are allowed.
 */
package com.caltevio.dropboxdownloader;

import android.content.Context;

public class DownloadTimeoutException extends Exception {
	private static final long serialVersionUID = 2057865175156339605L;
	public static final int MAX_SECONDS_WITHOUT_DATA = 60;
	
	public DownloadTimeoutException(Context context) {
		// timeoutException is a format pattern, and its placeholder receives
		// MAX_SECONDS_WITHOUT_DATA, which is 60.
		super(String.format(context.getString(R.string.timeoutException), MAX_SECONDS_WITHOUT_DATA));
	}
}
