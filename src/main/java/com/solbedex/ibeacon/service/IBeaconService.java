/*
 * Runs one timed Bluetooth LE scan window each time it is started. During the window, each
 * advertisement is parsed into an IBeacon on an AsyncTask and collected in trackedBeacons. When
 * BACKGROUND_SCAN_PERIOD ends, the scan stops and the readings are cut down to those sharing the
 * most common minor value. Their RSSI is averaged, and one IBeacon carrying that average is
 * broadcast with action com.solbedex.ibeacon.detected. The handler runnable and the AsyncTask
 * results both run on the main thread, so they never touch the list at the same time.
 */
package com.solbedex.ibeacon.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.solbedex.ibeacon.IBeacon;
import com.solbedex.utils.SolbeDexComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class IBeaconService extends Service {
	
	public static final String TAG = "IBeaconService";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private BluetoothAdapter bluetoothAdapter;
	@Override
	public void onCreate() {
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The adapter is fetched again on every start command, and scanLeDevice needs it set
		// first.
		BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		scanLeDevice(true);
		//We want this service to continue running until it is explicitly stopped, so return sticky.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// Removing the pending runnable keeps a half-finished window from broadcasting after the
		// service is gone.
		scanLeDevice(false);
		handler.removeCallbacks(scanCycleRunnable);
		if (bluetoothAdapter != null) {
			bluetoothAdapter.stopLeScan(leScanCallback);
		}
	}
	
	private Handler handler = new Handler();
	private Runnable scanCycleRunnable = null;
	private static final long BACKGROUND_SCAN_PERIOD = 3000;
	private ArrayList<IBeacon> trackedBeacons;
	/**
	 * With true, starts one timed scan window. With false, it only stops the scan.
	 */
	private void scanLeDevice(Boolean enable) {
		if (bluetoothAdapter == null) {
			Log.e(TAG, "No bluetooth adapter...  We cannot start scanning for BLE devices.");
			return;
		} 
		if (enable) {			
			scanCycleRunnable = new Runnable() {
				@Override public void run() {									
					bluetoothAdapter.stopLeScan(leScanCallback);
					// Nothing is broadcast when no beacon was parsed during the window.
					if (trackedBeacons.size() > 0) {
						Comparator<IBeacon> comparator = new SolbeDexComparator();
						// The comparator's order decides which kept entry ends up at index 0 and
						// is broadcast.
						Collections.sort(trackedBeacons, comparator);
						List<Integer> listMinor = new ArrayList<Integer>();
						ListIterator<IBeacon> itList = trackedBeacons.listIterator();
	    				while(itList.hasNext()) {
	    					IBeacon ibeacon = itList.next();
	        				listMinor.add(ibeacon.getMinor());
	    				}
	    				// Example: minors [7, 7, 9] give unique {7, 9}. Whatever the iteration
	    				// order, 7 wins with a count of 2, so only the two readings with minor 7
	    				// are kept.
	    				Set<Integer> unique = new HashSet<Integer>(listMinor);
	    				int minor_max_occurence = 0;
	    				int tmp_freq = 0;
	    				boolean firstKey = true;
	    				// Chooses the minor seen most often; of equal counts, the first in HashSet
	    				// iteration order.
	    				for (Integer key : unique) {
	    					if (firstKey || Collections.frequency(listMinor, key) > tmp_freq) {
	    						minor_max_occurence = key;
	    						tmp_freq = Collections.frequency(listMinor, key);
	    					}
	    					firstKey = false;
	    				}
	    				ListIterator<IBeacon> it = trackedBeacons.listIterator();
	    				while(it.hasNext()) {
	    					IBeacon ibeacon = it.next();
	        				// Removing through the iterator lets the list change safely while it
	        				// is being walked.
	        				if (ibeacon.getMinor() != minor_max_occurence) { it.remove(); }
	    				}
	    				int average = 0;
	    				for (IBeacon e : trackedBeacons) {
	    					average = average + e.getRssi();
	    				}
	    				// Integer division truncates toward zero: RSSI values -60 and -65 sum to
	    				// -125, which gives -62. The list cannot be empty here, because the chosen
	    				// minor occurs at least once.
	    				average = average / trackedBeacons.size();
	    				// The first kept entry is reused to carry the averaged RSSI.
	    				trackedBeacons.get(0).setRssi(average);
						Intent intent = new Intent();
						intent.setAction("com.solbedex.ibeacon.detected");
						intent.putExtra("iBeacon", trackedBeacons.get(0));
						sendBroadcast(intent);
					}
				}
			};		
			// The runnable runs 3000 ms later on the same thread, so trackedBeacons is created and
			// the scan started before it can run.
			handler.postDelayed(scanCycleRunnable, BACKGROUND_SCAN_PERIOD);            
			// A fresh list for each window drops readings from earlier windows.
			trackedBeacons = new ArrayList<IBeacon>();
			try {
				bluetoothAdapter.startLeScan(leScanCallback);
			}
			catch (Exception e) {
				Log.e("TAG", "Exception starting bluetooth scan.  Perhaps bluetooth is disabled or unavailable?");
			}
		} 
		else {
			bluetoothAdapter.stopLeScan(leScanCallback);                    
		}
	}
	
	/**
	 * Each advertisement is parsed on an AsyncTask, and results are appended to trackedBeacons on
	 * the main thread, where the scan-window runnable reads it.
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = 
			new BluetoothAdapter.LeScanCallback() {            
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Each advertisement is parsed on an AsyncTask, and results are appended to
			// trackedBeacons on the main thread, where the scan-window runnable reads it.
			new ScanProcessor().execute(new ScanData(device, rssi, scanRecord));
		}
	};
	
	/**
	 * Bundles one advertisement so it can be handed to a ScanProcessor as a single parameter.
	 */
	private class ScanData {
		public BluetoothDevice device;
		public int rssi;	        
		public byte[] scanRecord;
		public ScanData(BluetoothDevice device, int rssi, byte[] scanRecord) {
			this.device = device;
			this.rssi = rssi;
			this.scanRecord = scanRecord;
		}
	}
	
	private class ScanProcessor extends AsyncTask<ScanData, Void, IBeacon> {
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected IBeacon doInBackground(ScanData... params) {
		    
			ScanData scanData = params[0];
			// Parsing happens off the main thread, and a null result is dropped in onPostExecute.
			return IBeacon.fromScanData(scanData.scanRecord, scanData.rssi);
		}
		@Override
		protected void onProgressUpdate(Void... values) {
		}
		@Override
		protected void onPostExecute(IBeacon iBeacon) {
			if (iBeacon != null) {
				// Adds to whichever list trackedBeacons points to when the result arrives.
				trackedBeacons.add(iBeacon);
			}
		}
	}
}
