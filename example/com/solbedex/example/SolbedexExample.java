/*
 * Runs the whole SDK once, end to end, with nothing asserted. The app is set up, the SDK is
 * started, one alarm round runs, walking is detected and one fix is given; the resulting report
 * goes to whatever server the solbedex.server property names.
 */
package com.solbedex.example;

import android.os.BatteryManager;

import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app that embeds the SDK, on a phone that walks: the SDK reports the phone's fix to the
 * server at solbedex.server (by default http://localhost:8080), which prints it.
 */
@RunWith(RobolectricTestRunner.class)
public class SolbedexExample {

	@Test
	public void walkAndReport() throws Exception {
		Phone phone = new Phone(RuntimeEnvironment.getApplication());
		phone.saveApp("example-registration-id", "coffee,books");
		phone.installPlayServices();
		phone.setBattery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);

		// The order matters: the alarm fired next is the one set by the started SDK.
		phone.startSdk();
		phone.fireAlarm();
		phone.recognise(DetectedActivity.ON_FOOT);
		phone.giveFix(45.4642, 9.1900, 25f);
	}
}
