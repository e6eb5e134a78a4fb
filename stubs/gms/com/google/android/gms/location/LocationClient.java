/*
 * Stand-in for Google Play services' LocationClient (no registry serves the old client API): it
 * hands on to Android's LocationManager, the network provider serving balanced power accuracy.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient extends GooglePlayServicesClient {

	private final LocationManager locationManager;
	private final Map<LocationListener, android.location.LocationListener> listeners =
			new HashMap<LocationListener, android.location.LocationListener>();

	public LocationClient(Context context, ConnectionCallbacks callbacks,
			OnConnectionFailedListener failedListener) {
		super(context, callbacks, failedListener);
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The newest fix any provider knows, or null. */
	public Location getLastLocation() {
		Location last = null;
		// Searches only the enabled Android providers and keeps the newest fix, whereas the real
		// client returns the fused provider's last location.
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (last == null || location.getTime() > last.getTime())) {
				last = location;
			}
		}
		return last;
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		android.location.LocationListener forward = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		listeners.put(listener, forward);
		// Always the network provider, whatever the request's priority, and fastestInterval is
		// never used.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.interval, 0,
				forward, Looper.getMainLooper());
		if (request.expirationDuration != Long.MAX_VALUE) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					removeLocationUpdates(listener);
				}
			}, request.expirationDuration);
		}
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener forward = listeners.remove(listener);
		if (forward != null) {
			locationManager.removeUpdates(forward);
		}
	}
}
