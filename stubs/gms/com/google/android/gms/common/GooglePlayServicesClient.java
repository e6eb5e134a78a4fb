/*
 * Stand-in for Google Play services' client base (no registry serves the old client API): a
 * connection succeeds when Play services are available, and each outcome is called back on the
 * main thread, as the real clients do.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public abstract class GooglePlayServicesClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	protected final Context context;
	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failedListener;
	private boolean connected;

	protected GooglePlayServicesClient(Context context, ConnectionCallbacks callbacks,
			OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	public void connect() {
		// Unlike the real client, which binds to the Play services process, this stub decides the
		// outcome from the package check alone, made when connect is called.
		final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (status == ConnectionResult.SUCCESS) {
					connected = true;
					callbacks.onConnected(null);
				} else {
					failedListener.onConnectionFailed(new ConnectionResult(status, null));
				}
			}
		});
	}

	/** Like the real client, an asked-for disconnect does not call onDisconnected. */
	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}
}
