/*
 * Shows a redeem result as a one-button dialog and ends the activity when that button is pressed.
 */
package com.solbedex.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows the status of a redeem check, taken from the "status" extra, in a dialog.
 */
public class DisplayRedeem extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setTitle("Redeem");
		// Without a "status" extra the message is null.
		alertDialog.setMessage(getIntent().getStringExtra("status"));

		// Setting "Ok" Button
		alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Finishing the activity along with the dialog leaves nothing on screen after Ok.
				finish();
				dialog.cancel();
			}
		});

		alertDialog.show();
	}
}
