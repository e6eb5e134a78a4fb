/*
 * Shows the first GeoMessage from the starting intent in a dialog, with its title as the heading.
 * The body is HTML rendered in a WebView: the message text, then a link and an image when those
 * are present. OK closes the activity. Get Directions builds a maps URL that runs from the
 * position saved in SolbeDexPrefs to the message's coordinates, opens it, then closes the
 * activity.
 */
package com.solbedex.logic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.solbedex.async.GeoMessage;

import java.util.ArrayList;

public class DisplayNotification extends Activity {
	
	/**
	 * Preference keys under which the device position was saved as strings.
	 */
	private final String SETTING_LNG = "longitude";
	private final String SETTING_LAT = "latitude";
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		// The list must hold at least one message, and only index 0 is shown.
		ArrayList<GeoMessage> geoMessages = intent.getParcelableArrayListExtra( "GeoMessage" );
		
		final String title = geoMessages.get(0).title;
		final String link = geoMessages.get(0).siteURL;
		final String image_url = geoMessages.get(0).imageURL;
		final String description = geoMessages.get(0).message;
		// The coordinates must be non-null numeric text. Otherwise Double.valueOf throws and
		// onCreate fails.
		final double latitude = Double.valueOf(geoMessages.get(0).latitude);
		final double longitude = Double.valueOf(geoMessages.get(0).longitude);
		
		// The description, and below it the link and image URL, are HTML-escaped before being
		// placed into markup, so their quotes and angle brackets cannot break the tags.
		String html = "<head><style type='text/css'>body{margin:auto auto;text-align:center;} " +
        		"</style></head>" +
        		"<body>" +
        		"<b>" +
        		(description != null ? TextUtils.htmlEncode(description) : "") +
        		"</b>";
		
		// An empty or null link adds no link line, and the image URL gets the same test.
		if ((!"".equals(link)) && (link != null)) {
			
			html = html + "<br>" +
					      "Link: <a href='" + TextUtils.htmlEncode(link) + "'>Click for More</a>";
		}
		
		if ((!"".equals(image_url)) && (image_url != null)) {
		
			html = html + "<br>" +
				      "<img src='" + TextUtils.htmlEncode(image_url) + "'/>";
		
		}
        
        html = html + "</body>";
        
    	final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    	
    	// Setting Dialog Title
    	alertDialog.setTitle(title);
    	
    	WebView web = new WebView(this);
	    // With a null base URL, the markup loads as given, with no base for resolving relative
	    // links.
	    web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	    web.getSettings().setLayoutAlgorithm( WebSettings.LayoutAlgorithm.SINGLE_COLUMN );
	    alertDialog.setView(web);
    	
    	// Setting "OK" Button
    	alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int which) {
    	    	finish();
    	    	   dialog.cancel();
    	    }
    	});
    	
    	final SharedPreferences settings = getSharedPreferences("SolbeDexPrefs", MODE_PRIVATE);
    	// The position must already be saved under "latitude" and "longitude" in SolbeDexPrefs. The
    	// fallback default does not parse and throws NumberFormatException.
    	final double myLatitude = Double.valueOf(settings.getString(SETTING_LAT, ""));
    	final double myLongitude = Double.valueOf(settings.getString(SETTING_LNG, ""));
    	
    	alertDialog.setPositiveButton("Get Directions", new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int which) {
    	    	
    	    	// Example: a saved position 51.5,-0.12 and message coordinates 51.51,-0.13 give
    	    	// saddr=51.5,-0.12 and daddr=51.51,-0.13.
    	    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?f=d&saddr=" + myLatitude + "," + myLongitude + "&daddr=" + latitude + "," + longitude + "&dirflg=w"));
    	    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			DisplayNotification.this.startActivity(i);

    	    	// The activity finishes right after handing off to the maps intent.
    	    	finish();
    	    	   dialog.cancel();
    	    }
    	});

    	alertDialog.show();		             

	
    }
}
