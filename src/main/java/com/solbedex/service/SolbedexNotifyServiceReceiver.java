/*
 * Starts one round of SolbedexNotifyService for each broadcast it receives.
 */
package com.solbedex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the repeating alarm set by SolbedexStartService and starts one round of
 * SolbedexNotifyService.
 */
public class SolbedexNotifyServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The received intent is not inspected, so any broadcast delivered here starts a round.
		context.startService(new Intent(context, SolbedexNotifyService.class));
	}
}
