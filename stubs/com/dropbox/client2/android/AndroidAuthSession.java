/*
 * Stand-in for the Dropbox Android SDK's AndroidAuthSession, which no registry serves.
 * Dropbox's sign-in is not rebuilt: startAuthentication approves at once, and
 * finishAuthentication sets the access token pair that it approved. Token pair, unlink
 * and signing stay the SDK's; requests go to LocalDropboxServer (the API server's stand-in).
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import org.apache.http.client.HttpClient;

import java.util.UUID;

public class AndroidAuthSession extends AbstractSession {
	private AccessTokenPair _approvedTokens = null;
	private HttpClient _server = null;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
		super(appKeyPair, type);
	}

	/**
	 * Starts the sign-in; the stand-in approves it at once
	 */
	public void startAuthentication(Context context) {
		_approvedTokens = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
	}

	public boolean authenticationSuccessful() {
		return _approvedTokens != null;
	}

	/**
	 * Links the session with the approved token pair
	 * @throws IllegalStateException if no sign-in was approved
	 */
	public void finishAuthentication() throws IllegalStateException {
		if (_approvedTokens == null) {
			throw new IllegalStateException("No approved sign-in to finish");
		}
		setAccessTokenPair(_approvedTokens);
		_approvedTokens = null;
	}

	@Override
	public synchronized HttpClient getHttpClient() {
		if (_server == null) {
			_server = new LocalDropboxServer();
		}
		return _server;
	}
}
