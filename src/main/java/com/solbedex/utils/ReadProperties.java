/*
 * Looks up one SDK setting in the app's assets/solbedex.properties.
 */
package com.solbedex.utils;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the SDK's settings from the app's assets/solbedex.properties.
 */
public class ReadProperties {

	private static final String TAG = "ReadProperties";
	private static final String FILE = "solbedex.properties";

	/**
	 * Returns the value of the key, or null when the key or the file is missing.
	 */
	public static String readProperties(Context ctx, String key) {

		Properties properties = new Properties();
		try {
			// The file is opened and parsed on every call, with nothing cached, so each lookup
			// costs a read.
			InputStream in = ctx.getAssets().open(FILE);
			try {
				properties.load(in);
			} finally {
				// Closed in finally, so the stream is released even when load fails.
				in.close();
			}
		} catch (IOException e) {
			// After a failure the properties stay empty, so every key returns null.
			Log.e(TAG, "Cannot read assets/" + FILE, e);
		}
		return properties.getProperty(key);
	}
}
