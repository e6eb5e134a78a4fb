package com.solbedex.service;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings.Secure;
import android.util.Log;

import com.solbedex.async.SolbedexAsyncTask;
import com.solbedex.async.IBeaconAsyncTask;
import com.solbedex.ibeacon.IBeacon;
import com.solbedex.ibeacon.service.IBeaconService;
import com.solbedex.logic.SolbedexLocation;
import com.solbedex.utils.ReadProperties;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.ActivityRecognitionClient;

public class SolbedexNotifyService extends Service implements
GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener {

	Handler mMainThreadHandler = null;
	Context mCtx = null;
	private final String TAG = "SolbedexNotifyService";
	
	// Defines the service action
	static final String ACTION = "NotifyServiceAction";
	// Defines the stop Service action
	static final String STOP_SERVICE = "";
	// Defines the RequestCode of the stop Service action
	static final int RQS_STOP_SERVICE = 1;

	private static final String PREF = "SolbeDexPrefs";
	private final String SETTING_REG_ID = "regID";
	private final String SETTING_TAGS = "tags";
	private final String SETTING_LNG = "longitude";
	private final String SETTING_LAT = "latitude";
	private final String SETTING_COUNTER_ACCURACY = "counter";

	private final int MIN_BATTERY_LEVEL = 10;
	private final int ACTIVITY_DELAY = 10000;
	private final int IBEACON_DETECTION_DELAY = 4000;

	Location mLocation = null;
	SolbedexAsyncTask mTask = null;
	float mBatteryPct;


	// ACTIVITY DETECTION VARS

	// Constants that define the activity detection interval
	public static final int MILLISECONDS_PER_SECOND = 1000;
	public static final int DETECTION_INTERVAL_SECONDS = 30;
	public static final int DETECTION_INTERVAL_MILLISECONDS =
			MILLISECONDS_PER_SECOND * DETECTION_INTERVAL_SECONDS;

	// Store the PendingIntent used to request activity recognition updates
	private PendingIntent mActivityRecognitionPendingIntent = null;
	// Store the current activity recognition client
	private ActivityRecognitionClient mActivityRecognitionClient = null;

	// Flag that indicates if a request is underway.
	private boolean mActivityRecognitionInProgress;

	private boolean isActivityRecognitionRegistered;
	private boolean isIBeaconReceiverRegistered;

	private Handler ActivityHandler;
	private Handler IBeaconHandler;

	private Runnable IBeaconRunnable;
	private Runnable ActivityRunnable;

	public IBeacon iBeacon;

	public boolean iBeaconRequestSent;

	boolean devMode;

	@Override
	public void onCreate() {
		super.onCreate();
		mCtx = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		iBeaconRequestSent = false;

		isIBeaconReceiverRegistered = false;

		// By default the client hasn't yet tried to connect
		mActivityRecognitionInProgress = false;

		devMode = false;


		// Gets the current battery level
		Intent batteryIntent = null;
		int level = 0;
		int scale = 0;
		float batteryPct = 0;
		boolean isLowBatteryLevel = false;

		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

		batteryIntent = mCtx.registerReceiver(null, ifilter);

		level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		batteryPct = (level / (float) scale) * 100f;
		if (batteryPct < MIN_BATTERY_LEVEL) {
			isLowBatteryLevel = true;
		}
		
		// Fetches device status, in order to check if it is charging
		int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
				status == BatteryManager.BATTERY_STATUS_FULL;
		
		// Reads the properties to get run-mode. If dev-mode is active locationUpdate is allowed even if the battery is low or device is charging.
				// This is enabled only for testing purpose and should be turned off before production
				String dev_mode = ReadProperties.readProperties(mCtx,"dev_mode");
				String indoor = ReadProperties.readProperties(mCtx,"indoor");
				String outdoor = ReadProperties.readProperties(mCtx,"outdoor");

				if (dev_mode.equals("yes")) {
					devMode = true;
					isLowBatteryLevel = false;
					isCharging = false;
				}
		
		if (isLowBatteryLevel && devMode == false) {
			 
			Log.w(TAG, "Low Level Battery - Skipping location update...");
			
		}
		
		if (isCharging && devMode == false) {
			 
			Log.w(TAG, "Device is charging - Skipping location update and stopping Notification Service");
			
		}

		if (isLowBatteryLevel || isCharging) {
			
			stopSelf();
			
		} else {


			if (!mActivityRecognitionInProgress) {

				startActivityRecognition();

				ActivityRunnable = new Runnable(){
					@Override
					public void run() {
						stopSelf();
					} 
				};
				ActivityHandler = new Handler();
				ActivityHandler.postDelayed(ActivityRunnable, ACTIVITY_DELAY);
			}

			if (outdoor.equals("yes") || indoor.equals("yes")){

			} else {
				Log.e(TAG, "Check your solbedex.properties file. Looks like indoor/outdoor properties are not set properly...");
				this.stopSelf();
			}
		}
		return Service.START_NOT_STICKY;
	}

	private void startIBeaconDetection() {
		
		if (!isIBeaconReceiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.solbedex.ibeacon.detected");
			registerReceiver(iBeaconReceiver, filter);
			isIBeaconReceiverRegistered = true;
		}

		IBeaconRunnable = new Runnable(){
			@Override
			public void run() {
				stopSelf();
			} 
		};

		IBeaconHandler = new Handler();
		IBeaconHandler.postDelayed(IBeaconRunnable, IBEACON_DETECTION_DELAY);
	}

	private void startIBeaconAndOutdoorDetection() {

		if (!isIBeaconReceiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.solbedex.ibeacon.detected");
			registerReceiver(iBeaconReceiver, filter);

			isIBeaconReceiverRegistered = true;
		}


		IBeaconRunnable = new Runnable(){
			@Override
			public void run() {

				if (isIBeaconReceiverRegistered) {
					unregisterReceiver(iBeaconReceiver);
					isIBeaconReceiverRegistered = false;
				}

				if (ActivityHandler != null) {
					ActivityHandler.removeCallbacks(ActivityRunnable);
				}

				
				try {
					SolbedexLocation myLocation = new SolbedexLocation();
					myLocation.init(mCtx, locationResult);
					mActivityRecognitionInProgress = true;
				
				} catch (InterruptedException e) {
				
					e.printStackTrace();
				}

			} 
		};

		IBeaconHandler = new Handler();
		IBeaconHandler.postDelayed(IBeaconRunnable, IBEACON_DETECTION_DELAY);
	}


	private void startActivityRecognition() {

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mCtx);
		if (resultCode == ConnectionResult.SUCCESS)	{

			// Continue

		} else {
			Log.w(TAG, "Google Play Service is not available...");
			return;
		}

		// Create a new activity recognition client, using the enclosing class to
		// handle callbacks.
		mActivityRecognitionClient = new ActivityRecognitionClient(mCtx, this, this);

		// Start the request. Fail if there's already a request in progress
		if (!mActivityRecognitionInProgress) {
			// Indicate that a request is in progress
			mActivityRecognitionInProgress = true;

			isActivityRecognitionRegistered = true;

			IntentFilter iff = new IntentFilter();

			iff.addAction("com.solbedex.activity.detected");
			registerReceiver(onActivityReceiver, iff);

			// PendingIntent that receives the activity recognition updates,
			// which are requested once the client is connected.
			Intent i = new Intent(mCtx, SolbedexActivityService.class);
			mActivityRecognitionPendingIntent =
					PendingIntent.getService(mCtx, 0, i,	PendingIntent.FLAG_CANCEL_CURRENT);

			mActivityRecognitionClient.connect();

		} else {
			Log.d(TAG, "A request is already underway - Disconnecting...");
			mActivityRecognitionInProgress = false;
			mActivityRecognitionClient.disconnect();

		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		if (ActivityHandler != null) {
			ActivityHandler.removeCallbacks(ActivityRunnable);
		}

		if (IBeaconHandler != null) {
			IBeaconHandler.removeCallbacks(IBeaconRunnable);
		}

		if (isIBeaconReceiverRegistered) {
			unregisterReceiver(iBeaconReceiver);
			isIBeaconReceiverRegistered = false;
		}

		if (isActivityRecognitionRegistered) {
			unregisterReceiver(onActivityReceiver);
			isActivityRecognitionRegistered = false;
		}

		if (mActivityRecognitionClient != null) {
			mActivityRecognitionClient.disconnect();
			mActivityRecognitionClient = null;
		}

		// The client is disconnected by now, so the updates are ended by cancelling their PendingIntent.
		if (mActivityRecognitionPendingIntent != null) {
			mActivityRecognitionPendingIntent.cancel();
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * RECEIVERS
	 */

	private BroadcastReceiver iBeaconReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action.equals("com.solbedex.ibeacon.detected")) {
				
				if (ActivityHandler != null) {
					ActivityHandler.removeCallbacks(ActivityRunnable);
				}

				if (IBeaconHandler != null) {
					IBeaconHandler.removeCallbacks(IBeaconRunnable);
				}

				iBeacon = intent.getParcelableExtra("iBeacon");

				if (iBeacon != null) {

					// Reads the stored registration id
					SharedPreferences settings = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
					String tags = getUserTags();

					String business_key = ReadProperties.readProperties(mCtx, "business_key");
					String regID = settings.getString(SETTING_REG_ID, null);

					String androidID = Secure.getString(mCtx.getContentResolver(), Secure.ANDROID_ID);

					if (!iBeaconRequestSent) {

						Log.i(TAG, "Sending iBeacon location ...  - UUID: " + iBeacon.getProximityUuid() 
								+ " - Major: " + iBeacon.getMajor() + " - Minor: " + 
								iBeacon.getMinor() + " - Rssi: " + iBeacon.getRssi() + 
								" - TxPower: " + iBeacon.getTxPower());

						// Send location update to SolbeDex server
						IBeaconAsyncTask task = new IBeaconAsyncTask(mCtx);
						task.execute(iBeacon.getProximityUuid(), 
								iBeacon.getMajor(), 
								iBeacon.getMinor(), 
								iBeacon.getRssi(), 
								iBeacon.getTxPower(),
								iBeacon.getAccuracy(),
								regID,
								androidID,
								business_key,
								tags);
						
						iBeaconRequestSent = true;
					}
				}
			}
		}
	};

	private BroadcastReceiver onActivityReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			if (mActivityRecognitionClient != null) {
				mActivityRecognitionClient.disconnect();
				mActivityRecognitionClient = null;
			}

			if (!mActivityRecognitionInProgress) {


				// Get the type of activity
				String activityName = intent.getStringExtra("activityName");

				String motion_filter = ReadProperties.readProperties(mCtx,"motion_filter");

				if (motion_filter.length() < 5) {
					
					Log.e(TAG, "Error in solbedex.properties file - Check the motion_filter attribute! Setting up to 'walking' from now...");
					motion_filter = "on_foot";
				}

				motion_filter = motion_filter.replace("walking", "on_foot");
				motion_filter = motion_filter.replace("still", "still");
				motion_filter = motion_filter.replace("driving", "in_vehicle");
				motion_filter = motion_filter.replace("tilting", "tilting");			
				motion_filter = motion_filter.replace("cycling", "on_bicycle");


				// We'll check for what conditions the user is in according to solbedex.properties file


					if (activityName.matches(motion_filter)) {

						// Checks SolbeDex settings for in/out activity
						String indoor = ReadProperties.readProperties(mCtx,"indoor");
						String outdoor = ReadProperties.readProperties(mCtx,"outdoor");

						//if only indoor execute this settings
						if (indoor.equals("yes") && outdoor.equals("no")) {
							
							// Resets the accuracy counter
							SharedPreferences settings = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
							SharedPreferences.Editor prefEditor = settings.edit();
							prefEditor.putInt(SETTING_COUNTER_ACCURACY, 0);
							prefEditor.commit();

							startIBeaconService();
							startIBeaconDetection();
						}

						//if only outdoor execute this settings
						if (indoor.equals("no") && outdoor.equals("yes")) {

							try {
								SolbedexLocation myLocation = new SolbedexLocation();
								myLocation.init(mCtx, locationResult);
								mActivityRecognitionInProgress = true;
								
							} catch (InterruptedException e) {
								
								e.printStackTrace();
							}
						}

						// If indoor && outdoor
						if (indoor.equals("yes") && outdoor.equals("yes")) {

							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){

								if (checkBlueToothLEAvailability()) {

									SharedPreferences settings = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
									SharedPreferences.Editor prefEditor = settings.edit();
									prefEditor.putInt(SETTING_COUNTER_ACCURACY, 0);
									prefEditor.commit();

									startIBeaconService();
									startIBeaconAndOutdoorDetection();
								}

							} else {
								// Device is older than API 18
								// Start outdoor detection

								try {
									SolbedexLocation myLocation = new SolbedexLocation();
									myLocation.init(mCtx, locationResult);
									mActivityRecognitionInProgress = true;
								
								} catch (InterruptedException e) {
									
									e.printStackTrace();
								}

							}
						}
					} else {

						// User is not in the Activity selected by SolbeDex properties
						// stop service

					
						stopSelf();
					}

			} else {
				Log.d(TAG, "A request for ActivityReceiver is already underway...");
			}
		}
	};

	/**
	 * SERVICES
	 */

	public void startIBeaconService() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

			if (checkBlueToothLEAvailability()) {
				
				Intent iBeaconService = new Intent(mCtx,IBeaconService.class);
				mCtx.startService(iBeaconService);
			}
		}
	}

	/**
	 * CALLBACKS
	 */

	/*
	 * Called by Location Services if the attempt to connect the
	 * client fails.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

		Log.d(TAG, "ConnectionFailed!");
		mActivityRecognitionInProgress = false;
		if (connectionResult.hasResolution()) {

		} else {
			// Get the error code
			int errorCode = connectionResult.getErrorCode();
			Log.e(TAG, "Connection Error: " + errorCode);
		}
	}

	/*
	 * Called by Location Services when the request to connect the
	 * client finishes successfully. At this point, you can
	 * request the current location or start periodic updates
	 */
	@Override
	public void onConnected(Bundle bundle) {

		// Request activity recognition updates using the preset
		// detection interval and PendingIntent. This call is
		// synchronous.
		mActivityRecognitionClient.requestActivityUpdates(DETECTION_INTERVAL_MILLISECONDS, mActivityRecognitionPendingIntent);

		/*
		 * Since the preceding call is synchronous, turn off the
		 * in progress flag and disconnect the client
		 */
		mActivityRecognitionInProgress = false;
		mActivityRecognitionClient.disconnect();

	}

	/*
	 * Called by Location Services when the client is disconnected.
	 */
	@Override
	public void onDisconnected() {
		mActivityRecognitionInProgress = false;
		if (mActivityRecognitionClient != null) {
			if (mActivityRecognitionPendingIntent != null) {
				mActivityRecognitionClient.removeActivityUpdates(mActivityRecognitionPendingIntent);
			}
			mActivityRecognitionClient = null;
		}
	}

	/**
	 * LISTENERS
	 */

	SolbedexLocation.LocationResult locationResult = new SolbedexLocation.LocationResult() {

		@Override
		public void gotLocation(Location location, float accuracy, float speed,
				boolean useGPS) {

			if (location != null) {
				
				Log.i(TAG, "Sending location update to SolbeDex server...");

				String regID = null;
				String myLatitude = Double.toString(location.getLatitude());
				String myLongitude = Double.toString(location.getLongitude());

				SharedPreferences settings = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
				SharedPreferences.Editor prefEditor = settings.edit();
				prefEditor.putString(SETTING_LNG, myLongitude);
				prefEditor.putString(SETTING_LAT, myLatitude);
				prefEditor.commit();

				String androidID = Secure.getString(mCtx.getContentResolver(), Secure.ANDROID_ID);

				// Reads the stored registration id
				if (settings.contains(SETTING_REG_ID)) {
					regID = settings.getString(SETTING_REG_ID, null);
				}

				String tags = getUserTags();
				String business_key = ReadProperties.readProperties(mCtx, "business_key");

                        // Send location update to SolbeDex server
				SolbedexAsyncTask task = new SolbedexAsyncTask(mCtx);
				task.execute(myLatitude, myLongitude, tags, regID, accuracy, business_key);

			} else {
				Log.e(TAG, "Returned location is NULL");
			}

		}
	};

	/**
	 * UTILITIES METHODS
	 */


	private String getUserTags() {

		String savedItems = "";

		SharedPreferences settings = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		if (settings.contains(SETTING_TAGS)) {
			savedItems = settings.getString(SETTING_TAGS,"");
		} else {
			return null;
		}

		return savedItems;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean checkBlueToothLEAvailability() {

		// Use this check to determine whether BLE is supported on the device.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Log.w(TAG, "Bluetooth LE not supported by this device");
			
		} else {

			// Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
			// BluetoothAdapter through BluetoothManager.
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
			BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

			// Bluetooth LE is usable only when the adapter is enabled.
			if (bluetoothAdapter.isEnabled()) {

				return true;
			}
		}
		
		Log.w(TAG, "Bluetooth LE is not enabled on this device");
		return false;
	}
}
