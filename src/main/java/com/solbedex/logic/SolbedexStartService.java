package com.solbedex.logic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.solbedex.service.SolbedexNotifyServiceReceiver;
import com.solbedex.utils.ReadProperties;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Calendar;

/**
 * Schedules a repeating broadcast to SolbedexNotifyServiceReceiver and then stops itself. The alarm
 * keeps firing after the service ends.
 */
public class SolbedexStartService extends Service {
	
	private static final String TAG = "SolbedexStartService";
	/**
	 * Passed directly as the alarm interval.
	 */
	private static long updateIntervalMillis;
	
	public AlarmManager Alarmservice = null;
	public static PendingIntent pending = null;
	

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Stays 0 when a check below fails, so that onStartCommand sets no alarm.
		updateIntervalMillis = 0;
		
		// creating connection detector class instance
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        
        // get Internet status
        boolean isInternetPresent = cd.isConnectingToInternet();
		
		// Returning early skips reading the interval.
		if(!isInternetPresent) {
			
			Log.e(TAG, "No working Internet connection...");
			return;
		}
        
		if (!checkPlayServices()) {
	    	
			Log.e(TAG, "Google Play Services are not enabled...");
	    	return;
	    }
		
    	// The property must parse as an integer. Values below 30 fall back to 20 000 ms; for
    	// example, 45 becomes 45 000 ms.
    	if (Integer.parseInt(ReadProperties.readProperties(getApplicationContext(), 
    			"updateIntervalSeconds")) < 30) {
    		
    		updateIntervalMillis = 20*1000;
    	
    	} else {
    		
    		updateIntervalMillis = 1000 * Integer.parseInt(ReadProperties.readProperties(getApplicationContext(), 
    				"updateIntervalSeconds"));
    	
    	}
	}

	@Override
	public void onDestroy() {
		
	}

	
    private boolean checkPlayServices() {
    	
    	int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

    	// Any status other than SUCCESS counts as unavailable, whether or not the user could
    	// recover it.
    	if (status != ConnectionResult.SUCCESS) {
    		
    		GooglePlayServicesUtil.isUserRecoverableError(status);

    		return false;
    	}
    		
    	return true;
   
    }
    
    
    //This is the method that is automatically called when the Service starts
    public int onStartCommand(Intent intent, int flags, int startId) {

    	Log.i(TAG, "Starting SolbeDex service ...");
    	
    	final Context context = this;
    	
    	String dev_mode = ReadProperties.readProperties(context, "dev_mode");
    	
    	// Only affects logging.
    	if (dev_mode.equals("yes")) {
    		
    		Log.i(TAG, "Dev Mode is ON");
    	}
    	else {
    		
    		Log.i(TAG, "Dev Mode is OFF");
    		
    	}
  	
    	if (updateIntervalMillis == 0) {
    		stopSelf();
    		return START_STICKY;
    	}
  	
    	Alarmservice = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        		 
		Intent alarmIntent= new Intent(context, SolbedexNotifyServiceReceiver.class);	
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every start, so
        // scheduling again replaces the earlier alarm instead of adding a second one.
        pending = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar cal = Calendar.getInstance();
        // start 1sec after current time
        cal.add(Calendar.SECOND, 1);       
        // Inexact repeating lets the system shift and batch deliveries. RTC_WAKEUP wakes the
        // device for each one.
        Alarmservice.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), updateIntervalMillis, pending);
        
        // Stop the service; the repeating alarm stays scheduled
        stopSelf();
        
    	return START_STICKY;
    }

}
