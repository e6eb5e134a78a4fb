/*
 * Stand-in for Google Play services' ActivityRecognitionResult (no registry serves the old client
 * API): the activities a recognition found, carried as an extra of the update's intent.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Carried as a Serializable extra in this stub, whereas the real result is Parcelable.
 */
public class ActivityRecognitionResult implements Serializable {

	static final String EXTRA = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

	private final List<DetectedActivity> probableActivities;

	public ActivityRecognitionResult(DetectedActivity... probableActivities) {
		this.probableActivities = Arrays.asList(probableActivities);
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.hasExtra(EXTRA);
	}

	public static ActivityRecognitionResult extractResult(Intent intent) {
		return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA) : null;
	}

	/** The activity found with the highest confidence. */
	public DetectedActivity getMostProbableActivity() {
		DetectedActivity best = null;
		for (DetectedActivity activity : probableActivities) {
			if (best == null || activity.getConfidence() > best.getConfidence()) {
				best = activity;
			}
		}
		return best;
	}
}
