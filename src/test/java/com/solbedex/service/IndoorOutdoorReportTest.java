/*
 * Runs with the "both" settings variant. Each test gets a fresh server, a walking phone with
 * Bluetooth LE on and one alarm round done, and then checks that exactly one report reaches the
 * server: an iBeacon heard before the fix is sent in its place, otherwise the fix is sent.
 */
package com.solbedex.service;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.os.BatteryManager;

import com.google.android.gms.location.DetectedActivity;
import com.solbedex.AppSettingsRunner;
import com.solbedex.AppSettingsRunner.AppSettings;
import com.solbedex.example.Phone;
import com.solbedex.ibeacon.IBeaconTest;
import com.solbedex.server.SolbedexServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Indoor and outdoor reports, with indoor=yes and outdoor=yes. */
@RunWith(AppSettingsRunner.class)
@AppSettings("both")
public class IndoorOutdoorReportTest {

	private Phone phone;
	private SolbedexServer server;
	private BluetoothAdapter adapter;

	@Before
	public void setUp() throws Exception {
		server = SolbedexServer.start(0);
		// Set before startSdk so that the SDK's requests reach this server.
		System.setProperty("solbedex.server", "http://localhost:" + server.port());
		phone = new Phone(RuntimeEnvironment.getApplication());
		phone.saveApp("reg-3", "tea");
		phone.installPlayServices();
		phone.setBattery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
		// Enabled before the SDK starts.
		adapter = phone.enableBluetoothLe();
		phone.startSdk();
		phone.fireAlarm();
		phone.recognise(DetectedActivity.ON_FOOT);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void withNoBeaconInFourSecondsTheFixIsSent() {
		// Four seconds pass with no advertisement before the fix arrives.
		phone.letTimePass(4);
		phone.giveFix(40.0, -3.5, 30f);

		// Exactly one report, a location report carrying the fix's longitude.
		assertEquals(1, server.reports.size());
		assertEquals("location", server.reports.get(0).get("report"));
		assertEquals("-3.5", server.reports.get(0).get("longitude"));
		// The business key comes from the "both" settings variant.
		assertEquals("both-key", server.reports.get(0).get("business_key"));
	}

	@Test
	public void aBeaconHeardInTimeIsSentInsteadOfTheFix() {
		// Heard before the time passes, at -55 with minor 9.
		phone.advertise(adapter, -55, IBeaconTest.iBeaconRecord(3, 9, -59));
		phone.letTimePass(4);
		phone.giveFix(40.0, -3.5, 30f);

		// A single report, so the fix is not sent as well as the beacon.
		assertEquals(1, server.reports.size());
		assertEquals("ibeacon", server.reports.get(0).get("report"));
		assertEquals("9", server.reports.get(0).get("minor"));
	}
}
