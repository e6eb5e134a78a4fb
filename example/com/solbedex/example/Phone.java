/*
 * Plays the phone and the system around an app running under Robolectric, so that tests can drive
 * the SDK from outside. Each public method is one outside event: saved preferences, a sticky
 * battery broadcast, an installed package, a Bluetooth LE advertisement, a fired alarm, an
 * activity recognition result or a location fix. Each then drains the loopers, so the app's
 * reaction is finished when the method returns. Robolectric only records started services, so
 * runStartedServices creates and starts them and keeps their controllers in running, and idle
 * later destroys those that stopped themselves. fireAlarm needs an alarm already set, which in
 * these tests comes from startSdk.
 */
package com.solbedex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;
import com.solbedex.logic.SolbedexStartService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The app's and the phone's part, played on Robolectric: what the app saves and starts, the
 * phone's battery, Play services, Bluetooth, activity recognition and location fixes, and the
 * system running the services that Robolectric only records as started.
 */
public class Phone {

	public final Application app;
	/**
	 * Controllers of the services that runStartedServices created and started, kept until the
	 * service stops itself; a service that never stops stays here for the life of this Phone.
	 */
	private final List<ServiceController<? extends Service>> running = new ArrayList<ServiceController<? extends Service>>();

	public Phone(Application app) {
		this.app = app;
		// AsyncTasks finish before execute returns, so each step below is done when it returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** The app saves its push registration id and the user's tags. */
	public void saveApp(String regID, String tags) {
		// Uses commit, which writes synchronously, so the values are stored before any service
		// started later reads them; mode 0 is the private mode.
		app.getSharedPreferences("SolbeDexPrefs", 0).edit().putString("regID", regID).putString("tags", tags).commit();
	}

	/** The app starts the SDK, and the system runs it. */
	public void startSdk() throws Exception {
		app.startService(new Intent(app, SolbedexStartService.class));
		// Under Robolectric startService only records the intent, and runStartedServices is what
		// creates and runs the service.
		runStartedServices();
	}

	public void installPlayServices() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// After this the package manager reports the Play services package as installed.
		shadowOf(app.getPackageManager()).installPackage(gms);
	}

	public void setBattery(int levelPercent, int status) {
		// Sticky, so a receiver registered later still gets the last state; with the scale fixed
		// at 100, a level of 80 reads as 80 percent.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, levelPercent)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
	}

	public BluetoothAdapter enableBluetoothLe() {
		// Both the system feature and the adapter's enabled state are set, so a check on either
		// one finds Bluetooth LE available.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		return adapter;
	}

	/** A Bluetooth LE advertisement reaches every scan under way. */
	public void advertise(BluetoothAdapter adapter, int rssi, byte[] scanRecord) {
		// Only callbacks registered through startLeScan are reached; every advertisement comes
		// from the same fixed device address, so readings differ only in RSSI and record.
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
			callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), rssi, scanRecord);
		}
		// Runs whatever the scan callbacks posted to the loopers.
		idle();
	}

	/** Fires the next alarm that is set, and runs what it starts. */
	public void fireAlarm() throws Exception {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Fires the earliest scheduled alarm; its receiver may only record a started service,
		// hence the idle and runStartedServices that follow.
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		idle();
		runStartedServices();
	}

	/** Activity recognition finds this activity, and the services it starts run. */
	public void recognise(int activityType) throws Exception {
		// Confidence is fixed at 90 for the given type.
		ActivityRecognitionClient.recognise(app, new DetectedActivity(activityType, 90));
		runStartedServices();
	}

	public void giveFix(double latitude, double longitude, float accuracy) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(accuracy);
		// Stamped with the current wall clock time.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
	}

	/** Runs each service started so far, as the system would. */
	@SuppressWarnings("unchecked")
	public void runStartedServices() throws Exception {
		// Polls again after each run, so services started by a running service are run in the same
		// call: if A starts B, A runs, idle runs, and then B is the next intent.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;) {
			// Only explicit intents can be run, since the class name comes from the intent's
			// component.
			Class<? extends Service> service = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
			// Every service gets flags 0 and start id 1.
			running.add(Robolectric.buildService(service, next).create().startCommand(0, 1));
			idle();
		}
	}

	/**
	 * Runs what the background threads and then the main thread have due now, and destroys each
	 * service that stopped itself.
	 */
	public void idle() {
		// Background loopers go first so that results they post to the main thread are handled by
		// the main looper idle in the same call; only tasks due now run, and delayed ones need
		// letTimePass.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) {
				shadowOf(looper).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Removing through the iterator avoids a ConcurrentModificationException while the list is
		// walked.
		for (Iterator<ServiceController<? extends Service>> it = running.iterator(); it.hasNext();) {
			ServiceController<? extends Service> service = it.next();
			if (shadowOf(service.get()).isStoppedBySelf()) {
				it.remove();
				service.destroy();
			}
		}
	}

	/** Lets time pass on the main thread, running what falls due. */
	public void letTimePass(int seconds) {
		// Advances the main looper's clock, running each delayed task as its time comes, then idle
		// handles background work those tasks started.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
		idle();
	}
}
