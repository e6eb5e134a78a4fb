/*
 * Shows a dialog built from the starting intent's title, message and type extras. The type chooses
 * which system settings screen, if any, a Settings button opens. Ok closes both the dialog and the
 * activity.
 */
package com.solbedex.logic;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class DisplayAlert extends Activity {
    
	/**
	 * Set once in onCreate and read later by the Settings button's click handler.
	 */
	String mSettings = null;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
    	final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    	
    	//get data
    	String title = intent.getStringExtra("title");
    	String message = intent.getStringExtra("message");
    	// A missing type defaults to 4, which shows no Settings button.
    	int type = intent.getIntExtra("type", 4);
    	
    	
    	// if type == 0 is location
    	// if type == 1 is nfc
    	// if type == 2 is unauthorised
    	// if type == 3 is none
    	// if type == 4 is none
    	// if type == 5 is bluetooth
    	switch (type) {

		case 0:
			
			mSettings = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
			break;
		
		case 1:
			
			mSettings = Settings.ACTION_NFC_SETTINGS;
			break;
			
		case 2:
			
			mSettings = null;
			break;
			
		case 3:
			
			mSettings = null;
			break;
		
		case 4:
			
			mSettings = null;
			break;
		
		case 5:
			
			mSettings = Settings.ACTION_BLUETOOTH_SETTINGS;
			break;
    	}
    	
    	// Setting Dialog Title
    	alertDialog.setTitle(title);
    	
    	// Setting Dialog Body
    	alertDialog.setMessage(message);
    	
    	// Types 2, 3 and 4, and any value outside 0 to 5, leave mSettings null, so the dialog
    	// shows only Ok.
    	if (mSettings != null) {
    	
    		// Setting Settings Button
    		alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int which) {
	    	    	
	    	    	// Opens the chosen settings screen without finishing this activity.
	    	    	Intent intent = new Intent(mSettings);
	    	    	startActivity(intent);
	
	    	    }
    		});
    	}
    	
    	// Setting "Ok" Button
    	alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int which) {
    	    	// Ends the hosting activity as well as closing the dialog.
    	    	finish();
    	    	   dialog.cancel();
    	    }
    	});

    	alertDialog.show();		             

	
    }
  
}
