/*
 * Stand-in for Google Play services' LocationRequest (no registry serves the old client API): the
 * settings of a request, which LocationClient hands on to Android's LocationManager.
 */
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	int priority = PRIORITY_BALANCED_POWER_ACCURACY;
	/**
	 * Defaults to 0 here, whereas a real request starts at one hour.
	 */
	long interval;
	long fastestInterval;
	long expirationDuration = Long.MAX_VALUE;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setExpirationDuration(long millis) {
		expirationDuration = millis;
		return this;
	}
}
