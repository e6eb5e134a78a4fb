/*
 * Runs a redeem check through SolbedexRESTService off the main thread, then opens DisplayRedeem
 * with the status the check returns.
 */
package com.solbedex.async;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.solbedex.nfc.DisplayRedeem;
import com.solbedex.rest.SolbedexRESTService;

import org.json.JSONException;

public class RedeemAsyncTask extends AsyncTask<Object, Void, Void> {
	
	private final String TAG = "** RedeemAsyncTask **";
	Context mCtx = null;
	
	public RedeemAsyncTask(Context ctx) {
		
		mCtx = ctx;
		
	}
	
	@Override
	protected Void doInBackground(Object... object) {
		
		SolbedexRESTService restService;
		String status;
		
		try {
			restService = new SolbedexRESTService();
			
			// Takes two String arguments in order. If the check throws JSONException, the stack
			// trace is printed and no screen opens.
			status = restService.redeemCheck((String) object[0], (String)object[1]);
			
			Intent i = new Intent(mCtx, DisplayRedeem.class);
			i.putExtra("status", status);
			// The stored context need not be an Activity, and starting an activity from a
			// non-Activity context requires the new-task flag.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mCtx.startActivity(i);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		return null;
	}
	
	

}
