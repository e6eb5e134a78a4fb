/*
 * Checks that redeem checks and click-throughs reach a SolbedexServer started for each test with
 * one valid code. The solbedex.server property points the SDK at that server, and the tasks run
 * synchronously, so results are visible right after execute returns.
 */
package com.solbedex.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.solbedex.example.Phone;
import com.solbedex.nfc.DisplayRedeem;
import com.solbedex.server.SolbedexServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Redeem checks and click-throughs reach the server. */
@RunWith(RobolectricTestRunner.class)
public class RedeemAndClickThroughTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private SolbedexServer server;

	@Before
	public void setUp() throws Exception {
		// Only the constructor's effect on the AsyncTask executor is needed; the Phone itself is
		// discarded.
		new Phone(app); // its AsyncTasks finish before execute returns
		server = SolbedexServer.start(0, "GIFT10");
		// Must be set before any task runs, since each REST service reads the address when it is
		// created.
		System.setProperty("solbedex.server", "http://localhost:" + server.port());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String redeem(String code) {
		new RedeemAsyncTask(app).execute(code, "device-1");
		// The task has already finished, so the started activity is recorded by now.
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(DisplayRedeem.class.getName(), shown.getComponent().getClassName());
		return shown.getStringExtra("status");
	}

	@Test
	public void redeemShowsTheServersStatus() {
		assertEquals(SolbedexServer.VALID, redeem("GIFT10"));
		// Redeeming the same code twice gives a different status the second time, so the server
		// remembers a redeemed code within a test.
		assertEquals(SolbedexServer.ALREADY_REDEEMED, redeem("GIFT10"));
		assertEquals(SolbedexServer.UNKNOWN_CODE, redeem("NOPE"));

		// Checks DisplayRedeem separately, feeding it a status directly instead of one from the
		// server.
		Robolectric.buildActivity(DisplayRedeem.class, new Intent(app, DisplayRedeem.class).putExtra("status", SolbedexServer.VALID)).setup();
		assertEquals(SolbedexServer.VALID, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void redeemWithServerDownShowsNothing() {
		// With the server stopped the request cannot connect, and the test expects that no
		// activity is started.
		server.stop();
		new RedeemAsyncTask(app).execute("GIFT10", "device-1");
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void clickThroughIsCountedForItsMessage() {
		new ClickThroughAsyncTask(app).execute(7);
		// Clicks are counted per message id, so id 8 stays at zero.
		assertEquals(1, server.clicks(7));
		assertEquals(0, server.clicks(8));
	}
}
