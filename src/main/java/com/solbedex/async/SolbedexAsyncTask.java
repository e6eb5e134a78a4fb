/*
 * Sends a location report through SolbedexRESTService on a background thread and ignores the
 * outcome.
 */
package com.solbedex.async;

import android.content.Context;
import android.os.AsyncTask;

import com.solbedex.rest.SolbedexRESTService;

import java.io.UnsupportedEncodingException;

public class SolbedexAsyncTask extends AsyncTask<Object, Void, Void> {
	
	
	Context mCtx = null;
	
	public SolbedexAsyncTask(Context ctx) {
		
		mCtx = ctx;
		
	}
	
	@Override
	protected Void doInBackground(Object... object) {
		
		SolbedexRESTService restService;
		
		try {
			restService = new SolbedexRESTService();
			// Expects Strings at indexes 0 to 3 and 5, and a Float at index 4. An encoding failure
			// is only printed.
			restService.sendLocation((String) object[0], (String) object[1], (String)object[2] ,(String)object[3], (Float) object[4], (String)object[5]);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	protected void onPostExecute() {
	    
	}

}
