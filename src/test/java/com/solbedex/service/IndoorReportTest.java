/*
 * Runs with the "indoor" settings variant. Each test starts a fresh server and the SDK, without
 * firing any alarm. One test checks the repeating alarm's interval; the other feeds iBeacon
 * readings and checks which one is broadcast and reported.
 */
package com.solbedex.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.google.android.gms.location.DetectedActivity;
import com.solbedex.AppSettingsRunner;
import com.solbedex.AppSettingsRunner.AppSettings;
import com.solbedex.example.Phone;
import com.solbedex.ibeacon.IBeacon;
import com.solbedex.ibeacon.IBeaconTest;
import com.solbedex.server.SolbedexServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Indoor reports, with indoor=yes, outdoor=no, dev_mode=yes and updateIntervalSeconds=10. */
@RunWith(AppSettingsRunner.class)
@AppSettings("indoor")
public class IndoorReportTest {

	private Phone phone;
	private SolbedexServer server;

	@Before
	public void setUp() throws Exception {
		server = SolbedexServer.start(0);
		System.setProperty("solbedex.server", "http://localhost:" + server.port());
		phone = new Phone(RuntimeEnvironment.getApplication());
		phone.saveApp("reg-2", "shoes");
		phone.installPlayServices();
		// No alarm is fired here, so the first test sees only the alarm that startSdk set.
		phone.startSdk();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void intervalBelowThirtySecondsGivesTwentySeconds() {
		// The settings ask for 10 seconds, yet the alarm repeats every 20 seconds.
		assertEquals(20 * 1000, shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().getIntervalMs());
	}

	@Test
	public void mostSeenBeaconReachesServer() throws Exception {
		// Enabled after the SDK starts but before the alarm round.
		BluetoothAdapter adapter = phone.enableBluetoothLe();
		// Low and charging: dev_mode=yes reports all the same.
		phone.setBattery(5, BatteryManager.BATTERY_STATUS_CHARGING);
		phone.fireAlarm();
		phone.recognise(DetectedActivity.ON_FOOT);

		// Pairs of {minor, RSSI}: minor 1 is heard three times, minor 2 once but strongest at -40,
		// and minor 3 twice.
		int[][] readings = {{1, -60}, {1, -62}, {1, -65}, {2, -40}, {3, -70}, {3, -71}};
		for (int[] reading : readings) {
			phone.advertise(adapter, reading[1], IBeaconTest.iBeaconRecord(7, reading[0], -59));
		}
		// The strongest advertisement, at -30, is not an iBeacon: its second structure has length
		// 5, below 26, and the next start, 3 + 5 + 1 = 9, is the record's end, so fromScanData
		// returns null.
		phone.advertise(adapter, -30, new byte[] {0x02, 0x01, 0x06, 0x05, (byte) 0xFF, 0x06, 0x00, 0x01, 0x02});
		// Three seconds of main-thread time pass so that the scan's delayed work falls due.
		phone.letTimePass(3);

		List<IBeacon> broadcast = new ArrayList<IBeacon>();
		for (Intent sent : shadowOf(phone.app).getBroadcastIntents()) {
			if ("com.solbedex.ibeacon.detected".equals(sent.getAction())) {
				broadcast.add((IBeacon) sent.getParcelableExtra("iBeacon"));
			}
		}
		// One broadcast, for minor 1, the most heard, rather than the stronger minor 2; its RSSI
		// of -62 is the middle of its three readings, neither the first nor the last.
		assertEquals(1, broadcast.size());
		assertEquals(1, broadcast.get(0).getMinor());
		assertEquals(-62, broadcast.get(0).getRssi());

		// A single report; the regID and tags come from saveApp, and the business key from the
		// "indoor" variant.
		assertEquals(1, server.reports.size());
		Map<String, String> report = server.reports.get(0);
		assertEquals("ibeacon", report.get("report"));
		assertEquals("a0a1a2a3-a4a5-a6a7-a8a9-aaabacadaeaf", report.get("uuid"));
		assertEquals("7", report.get("major"));
		assertEquals("1", report.get("minor"));
		assertEquals("-62", report.get("rssi"));
		assertEquals("-59", report.get("txPower"));
		assertEquals("indoor-key", report.get("business_key"));
		assertEquals("reg-2", report.get("regID"));
		assertEquals("shoes", report.get("tags"));
	}
}
