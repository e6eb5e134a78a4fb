/*
 * Tests the SDK's round under Robolectric, from start to report. SolbedexStartService schedules a
 * repeating alarm, the alarm starts SolbedexNotifyService, that service asks for activity updates,
 * a moving activity leads on to a location request, and the fix is posted to the local
 * SolbedexServer and saved in preferences. Each test gets a fresh server, with the solbedex.server
 * system property pointing at it, and a Phone on the Robolectric application with Play services
 * installed and the battery at 80% and discharging. Tests drive alarms, recognitions, time and
 * fixes through Phone, then check shadows, logs and the server's recorded reports.
 */
package com.solbedex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;
import com.solbedex.example.Phone;
import com.solbedex.logic.SolbedexLocation;
import com.solbedex.logic.SolbedexStartService;
import com.solbedex.server.SolbedexServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Outdoor reports with the settings the library ships: outdoor only, walking, driving or cycling. */
@RunWith(RobolectricTestRunner.class)
public class SolbedexServiceTest {

	private Phone phone;
	/**
	 * Created in setUp and stopped in tearDown, so the reports one test sees never include another
	 * test's.
	 */
	private SolbedexServer server;

	@Before
	public void setUp() throws Exception {
		server = SolbedexServer.start(0);
		// The port is only known after binding, which is why it is read back through port() rather
		// than chosen here.
		System.setProperty("solbedex.server", "http://localhost:" + server.port());
		phone = new Phone(RuntimeEnvironment.getApplication());
		// These two values come back as regID and tags in the report checked by
		// outdoorFixReachesServerAndPrefs.
		phone.saveApp("reg-1", "coffee");
		phone.installPlayServices();
		// This is the baseline every round runs under, and
		// lowBatteryChargingOrNoPlayServicesSkipTheRound departs from it to show rounds being
		// skipped.
		phone.setBattery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The LocationClient used here always asks for network-provider updates, so a non-empty list
	 * shows the round reached its location step.
	 */
	private boolean locationRequested() {
		LocationManager locations = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
		return !shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty();
	}

	@Test
	public void startSetsRepeatingAlarmToReceiverAndStops() {
		ServiceController<SolbedexStartService> start = Robolectric.buildService(SolbedexStartService.class).create().startCommand(0, 1);

		ScheduledAlarm alarm = shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		// 60 * 1000 = 60000 ms, so the round repeats once a minute.
		assertEquals(60 * 1000, alarm.getIntervalMs());
		// The alarm's PendingIntent targets the receiver, not the notify service itself.
		assertEquals(SolbedexNotifyServiceReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// Starting only schedules the alarm, and the start service then stops itself.
		assertTrue(shadowOf(start.get()).isStoppedBySelf());
	}

	@Test
	public void startWithoutConnectionOrPlayServicesSetsNoAlarmAndStops() {
		// The Play services check only looks for this installed package, so deleting it makes them
		// count as missing.
		shadowOf(phone.app.getPackageManager()).deletePackage("com.google.android.gms");
		ServiceController<SolbedexStartService> noPlayServices = Robolectric.buildService(SolbedexStartService.class).create().startCommand(0, 1);
		// Play services stay deleted, so the second start lacks both the connection and Play
		// services. Between the two starts the log must hold both messages, and neither start may
		// leave an alarm.
		shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ServiceController<SolbedexStartService> noConnection = Robolectric.buildService(SolbedexStartService.class).create().startCommand(0, 1);

		// The logged lines are also passed as the assertion message, so a failure shows what was
		// actually logged.
		String logged = ShadowLog.getLogsForTag("SolbedexStartService").toString();
		assertTrue(logged, logged.contains("No working Internet connection"));
		assertTrue(logged, logged.contains("Google Play Services are not enabled"));
		assertNull(shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
		assertTrue(shadowOf(noPlayServices.get()).isStoppedBySelf());
		assertTrue(shadowOf(noConnection.get()).isStoppedBySelf());
	}

	@Test
	public void alarmStartsNotifyServiceWhichRequestsActivityUpdates() throws Exception {
		phone.startSdk();
		phone.fireAlarm();

		// recognise returns true only when an update request is kept for this application and its
		// PendingIntent sends, which proves the notify service asked for activity updates.
		assertTrue(ActivityRecognitionClient.recognise(phone.app, new DetectedActivity(DetectedActivity.STILL, 90)));
	}

	@Test
	public void lowBatteryChargingOrNoPlayServicesSkipTheRound() throws Exception {
		phone.startSdk();
		phone.setBattery(5, BatteryManager.BATTERY_STATUS_DISCHARGING);
		phone.fireAlarm();
		// At 5% a notify service that is started directly must stop itself within its start
		// command.
		assertTrue(shadowOf(Robolectric.buildService(SolbedexNotifyService.class).create().startCommand(0, 1).get()).isStoppedBySelf());
		// Charging also skips the round, even at 80%.
		phone.setBattery(80, BatteryManager.BATTERY_STATUS_CHARGING);
		phone.fireAlarm();
		phone.setBattery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
		shadowOf(phone.app.getPackageManager()).deletePackage("com.google.android.gms");
		phone.fireAlarm();

		// None of the three alarms may leave an update request behind, so recognise finds none and
		// returns false.
		assertFalse(ActivityRecognitionClient.recognise(phone.app, new DetectedActivity(DetectedActivity.ON_FOOT, 90)));
	}

	@Test
	public void roundWithoutRecognitionStopsAfterTenSecondsAndEndsUpdates() {
		ServiceController<SolbedexNotifyService> round = Robolectric.buildService(SolbedexNotifyService.class).create().startCommand(0, 1);
		// Ten seconds without a recognition is the limit after which the round stops itself.
		phone.letTimePass(10);
		assertTrue(shadowOf(round.get()).isStoppedBySelf());

		// Destroying the service must leave no update request kept, so a later recognition is not
		// delivered.
		round.destroy();
		assertFalse(ActivityRecognitionClient.recognise(phone.app, new DetectedActivity(DetectedActivity.ON_FOOT, 90)));
	}

	@Test
	public void motionFilterEndsRoundOrGoesOnToLocation() throws Exception {
		phone.startSdk();
		phone.fireAlarm();
		phone.recognise(DetectedActivity.STILL);
		// STILL ends the round before any location request, and the receiver for detected
		// activities must be gone afterwards.
		assertFalse(locationRequested());
		assertTrue(shadowOf(phone.app).getReceiversForIntent(new Intent("com.solbedex.activity.detected")).isEmpty());

		phone.fireAlarm();
		// A new alarm and ON_FOOT pass the motion filter, so this time location is requested.
		phone.recognise(DetectedActivity.ON_FOOT);
		assertTrue(locationRequested());
	}

	@Test
	public void outdoorFixReachesServerAndPrefs() throws Exception {
		phone.startSdk();
		phone.fireAlarm();
		phone.recognise(DetectedActivity.IN_VEHICLE);
		phone.giveFix(45.5, 9.25, 12f);

		// Exactly one report proves the fix is sent once.
		assertEquals(1, server.reports.size());
		Map<String, String> report = server.reports.get(0);
		assertEquals("location", report.get("report"));
		assertEquals("45.5", report.get("latitude"));
		assertEquals("9.25", report.get("longitude"));
		// The float 12f comes back in its usual string form, 12.0.
		assertEquals("12.0", report.get("accuracy"));
		assertEquals("demo-business-key", report.get("business_key"));
		assertEquals("reg-1", report.get("regID"));
		assertEquals("coffee", report.get("tags"));
		// Mode 0 is Context.MODE_PRIVATE, and the coordinates are kept there as strings.
		assertEquals("45.5", phone.app.getSharedPreferences("SolbeDexPrefs", 0).getString("latitude", null));
		assertEquals("9.25", phone.app.getSharedPreferences("SolbeDexPrefs", 0).getString("longitude", null));
	}

	@Test
	public void locationGivesAFixForEachInit() throws Exception {
		// Declared final so the anonymous LocationResult can add to it.
		final List<Location> fixes = new ArrayList<Location>();
		SolbedexLocation location = new SolbedexLocation();
		SolbedexLocation.LocationResult result = new SolbedexLocation.LocationResult() {
			@Override
			public void gotLocation(Location fix, float accuracy, float speed, boolean usingGPS) {
				fixes.add(fix);
			}
		};
		location.init(phone.app, result);
		// The fix is given only after idle, so whatever init started has had its turn on the main
		// looper.
		phone.idle();
		phone.giveFix(45.5, 9.25, 12f);
		// A second init on the same object must request a new fix rather than reuse the first.
		location.init(phone.app, result);
		phone.idle();
		phone.giveFix(45.6, 9.35, 12f);

		// Two fixes prove each init is answered, and the second holds the later latitude, 45.6.
		assertEquals(2, fixes.size());
		assertEquals(45.6, fixes.get(1).getLatitude(), 0);
	}
}
