/*
 * Sends a click-through report through SolbedexRESTService off the main thread and gives no result
 * back to the caller.
 */
package com.solbedex.async;

import android.content.Context;
import android.os.AsyncTask;

import com.solbedex.rest.SolbedexRESTService;

public class ClickThroughAsyncTask extends AsyncTask<Object, Void, Void> {

	private final String TAG = "** ClickThroughAsyncTask **";
	Context mCtx = null;

	public ClickThroughAsyncTask(Context ctx) {

		mCtx = ctx;
	}

	@Override
	protected Void doInBackground(Object... params) {

		SolbedexRESTService restService = new SolbedexRESTService();
		// params[0] must be an Integer, or this cast throws ClassCastException.
		restService.clickThrough((Integer) params[0]);

		return null;
	}

}
