/*
 * Stand-in for Google Play services' ActivityRecognitionClient (no registry serves the old client
 * API). The phone keeps the update request after the client disconnects; the phone's part, a
 * recognised activity, is handed to recognise() by the example or a test.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.Map;
import java.util.WeakHashMap;

public class ActivityRecognitionClient extends GooglePlayServicesClient {

	/** The request each phone (application) keeps. */
	private static final Map<Context, PendingIntent> requests = new WeakHashMap<Context, PendingIntent>();

	public ActivityRecognitionClient(Context context, ConnectionCallbacks callbacks,
			OnConnectionFailedListener failedListener) {
		super(context, callbacks, failedListener);
	}

	/**
	 * The detection interval is ignored, and updates arrive only when recognise() is called.
	 */
	public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
		requests.put(context.getApplicationContext(), callbackIntent);
	}

	public void removeActivityUpdates(PendingIntent callbackIntent) {
		requests.remove(context.getApplicationContext(), callbackIntent);
	}

	/**
	 * The phone's part: sends a recognition of these activities to the kept request. Returns false
	 * when no update was requested, or when its PendingIntent was cancelled, which drops the request.
	 */
	public static boolean recognise(Context context, DetectedActivity... activities) {
		PendingIntent request = requests.get(context.getApplicationContext());
		if (request == null) {
			return false;
		}
		Intent update = new Intent().putExtra(ActivityRecognitionResult.EXTRA,
				new ActivityRecognitionResult(activities));
		try {
			request.send(context, 0, update);
		} catch (PendingIntent.CanceledException e) {
			requests.remove(context.getApplicationContext());
			return false;
		}
		return true;
	}
}
