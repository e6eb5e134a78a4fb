/*
 * Checks DisplayNotification and DisplayAlert through the dialogs they show. The geo messages
 * travel through a Parcel as a real intent extra would, and button clicks are followed by idling
 * the main looper so that the work they post runs.
 */
package com.solbedex.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.provider.Settings;
import android.view.View;

import com.google.gson.Gson;
import com.solbedex.async.GeoMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

/** The geo message and alert dialogs. */
@RunWith(RobolectricTestRunner.class)
public class DialogTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void geoMessageShowsFirstMessageAndDirectionsFromSavedPosition() {
		// Gson parses the single-quoted, unquoted-key JSON; the second message sets only some
		// fields.
		GeoMessage[] messages = new Gson().fromJson("[{id:1, title:'Sale', siteURL:'http://shop.example', message:'Half price',"
				+ " imageURL:'', latitude:'45.1', longitude:'9.2'}, {id:2, title:'Other', latitude:'1', longitude:'2'}]", GeoMessage[].class);
		// A Parcel round trip, so the activity receives messages rebuilt by GeoMessage.CREATOR.
		Parcel parcel = Parcel.obtain();
		parcel.writeTypedList(Arrays.asList(messages));
		// Rewinds to the start; otherwise reading would begin at the end of what was written.
		parcel.setDataPosition(0);
		ArrayList<GeoMessage> crossed = parcel.createTypedArrayList(GeoMessage.CREATOR);
		// The saved position is where the directions start.
		app.getSharedPreferences("SolbeDexPrefs", 0).edit().putString("latitude", "45.0").putString("longitude", "9.0").commit();

		Robolectric.buildActivity(DisplayNotification.class, new Intent(app, DisplayNotification.class).putParcelableArrayListExtra("GeoMessage", crossed)).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the first message is shown.
		assertEquals("Sale", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		Intent maps = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		// saddr comes from the saved preferences (45.0,9.0) and daddr from the first message
		// (45.1,9.2).
		assertEquals("http://maps.google.com/maps?f=d&saddr=45.0,9.0&daddr=45.1,9.2&dirflg=w", maps.getDataString());
	}

	@Test
	public void alertOffersSettingsOnlyForItsTypes() {
		// For type 0 the positive button opens the location source settings.
		Robolectric.buildActivity(DisplayAlert.class, new Intent(app, DisplayAlert.class).putExtra("title", "Location").putExtra("type", 0)).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

		// For type 3 the positive button is hidden, and the negative one finishes the activity.
		ActivityController<DisplayAlert> none = Robolectric.buildActivity(DisplayAlert.class, new Intent(app, DisplayAlert.class).putExtra("type", 3)).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(none.get().isFinishing());
	}
}
