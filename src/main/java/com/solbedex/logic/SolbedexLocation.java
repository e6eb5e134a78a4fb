/*
 * Gets a single location fix through Google Play services' LocationClient and passes it to a
 * LocationResult supplied by the caller. init stores the callback, sets up a balanced-power
 * request and connects. onConnected saves the last known location and subscribes the listener. The
 * listener's first update unsubscribes, disconnects and reports the fix, with a speed measured
 * against that saved location. On a connection failure, Play services is asked to resolve it when
 * it can; otherwise updates are torn down.
 */
package com.solbedex.logic;

import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.Timer;

public class SolbedexLocation extends FragmentActivity implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	
	private static final float MIN_MOTION_SPEED = 0.0002f;
	private static final float MAX_MOTION_SPEED = 0.005f;
	
	private static final String TAG = "SolbeDexLocation";
	
	/*
	 * Define a request code to send to Google Play services
	 * This code is returned in Activity.onActivityResult
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	private static final int MILLISECONDS_PER_SECOND = 1000;
	public static final int UPDATE_INTERVAL_IN_SECONDS = 2;
	/**
	 * 1000 × 2 = 2000 ms between updates. The fastest allowed interval is 1000 ms, and the request
	 * expires after 5000 ms.
	 */
	private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
	
	// Fastest update frequency, in seconds
	private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
	// Fastest update frequency in milliseconds
	private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;
	// Expiration of the location request in milliseconds
	private static final long EXP_DURATION = MILLISECONDS_PER_SECOND * 5;
    public  Context mContext; 
    Timer timer1;
    LocationResult locationResult = null;
    
    /**
     * Static, so every instance shares one client and one request, and each init replaces them.
     */
    private static LocationClient mLocationClient = null;
    private static LocationRequest mLocationRequest = null;
    
    /**
     * The last known location captured on connect, used as the baseline for the speed calculation.
     */
    Location mCurrentLocation = null;
    
	private boolean useGPS;
	
	public static abstract class LocationResult {
		
	    public abstract void gotLocation(Location location, float accuracy, float speed, boolean usingGPS);
	    
	}
	
	/**
	 * Returns true whether or not Play services is available. When it is unavailable, no client is
	 * created and no fix will arrive.
	 */
	public boolean init(Context ctx, LocationResult result) throws InterruptedException {
		
		mContext = ctx;
		locationResult = result;
		
		Log.i(TAG, "Initialising SolbeDex location updates...");
		
    	int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
    	
    	if (resultCode == ConnectionResult.SUCCESS) {
		    
    		// This object serves as both the connection callback and the failure listener.
    		mLocationClient = new LocationClient(mContext, this, this);
    	   	
    	   	mLocationRequest = LocationRequest.create();
    	   	
    	   	mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    	   	mLocationRequest.setInterval(UPDATE_INTERVAL);
    	   	mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
    	   	// The request stops after 5000 ms even if no fix has arrived.
    	   	mLocationRequest.setExpirationDuration(EXP_DURATION);
    	   	mLocationClient.connect();
    	   	
    	}
    	else {
    		
    		Log.i(TAG, "Google Play Service not available for the moment. Will try again soon...");
    		
    	}

	    return true;
	    
	}
	
	public LocationListener solbeDexLocationListener = new LocationListener() {
	    
	    @Override
	    public void onLocationChanged(Location location) {
	    	
	    	float speed = 0;
	    	
	    	// Unsubscribing on the first update means each connection delivers at most one fix.
	    	if (mLocationClient.isConnected()) { 
	    		
	    		mLocationClient.removeLocationUpdates(solbeDexLocationListener);
	    		mLocationClient.disconnect();
	    	
	    	}
	    	
	    	if (mCurrentLocation != null) {
	    		float distance = mCurrentLocation.distanceTo(location);
	    		long time = location.getTime() - mCurrentLocation.getTime();
	    		// distanceTo gives metres and getTime gives milliseconds, so speed is in metres
	    		// per millisecond: 10 m over 2000 ms gives 0.005. Equal timestamps divide by zero
	    		// and give Infinity or NaN. With no baseline, speed stays 0.
	    		speed = distance/time;
	    	}
	    	
	    	// locationResult must already have been set by init. Accuracy is in metres.
	    	locationResult.gotLocation(location, location.getAccuracy(), speed, useGPS);
	    	   
	    }

	    public void onProviderDisabled(String provider) {}

	    public void onProviderEnabled(String provider) {}

	    public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	@Override
	public void onConnected(Bundle connectionHint) {
		
		// Can be null when no location is known yet, and then the reported speed stays 0.
		mCurrentLocation = mLocationClient.getLastLocation();
		mLocationClient.requestLocationUpdates(mLocationRequest, solbeDexLocationListener);
		
	}

	@Override
	public void onDisconnected() {
		
		solbeDexLocationListener = null;
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		/*
         * Google Play services can resolve some errors it detects.
         * If the error has a resolution, try sending an Intent to
         * start a Google Play services activity that can resolve
         * error.
         */
        if (connectionResult.hasResolution()) {
        	
            try {
            	
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
                
            	} catch (IntentSender.SendIntentException e) {
                
            		// Log the error
                e.printStackTrace();
                
            	}
        } else {
        	
            /*
             * If no resolution is available, log it and stop
             * the location updates.
             */
        	
        	Log.w(TAG, "No resolution is available at that time...");
        	
            // Updates are removed and the client disconnected only while the client is still
            // connected, matching the teardown in the listener.
            if (mLocationClient.isConnected()) {
            	
	    		mLocationClient.removeLocationUpdates(solbeDexLocationListener);
	    		mLocationClient.disconnect();
	    	
            }
            
            solbeDexLocationListener = null;
        }
		
	}
    
}
