/*
 * Handles the activity recognition intents delivered to this service and broadcasts the most
 * probable activity's name as a lowercase string. As an IntentService it runs onHandleIntent on a
 * worker thread and stops itself once its queue is empty, which is what lets Phone.idle destroy
 * it.
 */
package com.solbedex.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives the activity recognition updates and broadcasts the most probable activity's name as
 * "com.solbedex.activity.detected", for SolbedexNotifyService to match against motion_filter.
 */
public class SolbedexActivityService extends IntentService {

	public SolbedexActivityService() {
		// The name is given to the worker thread.
		super("SolbedexActivityService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// An intent without a recognition result causes no broadcast at all.
		if (ActivityRecognitionResult.hasResult(intent)) {

			// Only the most probable activity is passed on, and its confidence is not checked
			// here.
			DetectedActivity mostProbable = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();

			Intent detected = new Intent("com.solbedex.activity.detected");
			detected.putExtra("activityName", getNameFromType(mostProbable.getType()));
			sendBroadcast(detected);
		}
	}

	private String getNameFromType(int activityType) {
		switch (activityType) {
		case DetectedActivity.IN_VEHICLE:
			return "in_vehicle";
		case DetectedActivity.ON_BICYCLE:
			return "on_bicycle";
		case DetectedActivity.ON_FOOT:
			return "on_foot";
		case DetectedActivity.STILL:
			return "still";
		case DetectedActivity.TILTING:
			return "tilting";
		}
		// Every type not listed above, including WALKING and RUNNING, is reported as "unknown" and
		// not as "on_foot".
		return "unknown";
	}
}
