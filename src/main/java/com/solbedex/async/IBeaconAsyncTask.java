/*
 * Sends one iBeacon report to the server away from the main thread; all work happens in
 * doInBackground, and nothing is returned or posted back to the caller.
 */
package com.solbedex.async;

import android.content.Context;
import android.os.AsyncTask;

import com.solbedex.rest.SolbedexRESTService;

import java.io.UnsupportedEncodingException;

public class IBeaconAsyncTask extends AsyncTask<Object, Void, Void> {

	Context mCtx = null;

	public IBeaconAsyncTask(Context ctx) {

		mCtx = ctx;

	}

	@Override
	protected Void doInBackground(Object... object) {

		SolbedexRESTService restService;

		try {
			// A new REST service per task reads the solbedex.server property at construction, so a
			// change to that property takes effect for the next task.
			restService = new SolbedexRESTService();
			// Expects ten arguments: the UUID, then major, minor, RSSI and tx power as Integers, the
			// accuracy as a Double, then regID, androidID, business_key and tags as Strings.
			restService.sendIBeacon((String) object[0], (Integer) object[1], (Integer) object[2], (Integer) object[3],
					(Integer) object[4], (Double) object[5], (String) object[6], (String) object[7],
					(String) object[8], (String) object[9]);
		} catch (UnsupportedEncodingException e) {
			// An encoding failure is only printed; the task still ends normally and the report is
			// lost.
			e.printStackTrace();
		}

		return null;
	}

}
