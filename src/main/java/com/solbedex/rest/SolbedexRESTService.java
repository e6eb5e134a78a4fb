/*
 * Every call builds a URL-encoded form body and hands it to post, which returns the server's
 * answer or null when an IOException occurs. Only redeemCheck uses the answer: it parses it as
 * JSON and turns a missing answer into a JSONException; the other calls drop it, so a failed
 * report is simply lost. The server address is read per instance, so a test that sets the property
 * before creating the service reaches its own server.
 */
package com.solbedex.rest;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the SolbeDex server: location and iBeacon reports, redeem checks and click-throughs.
 * The server's address is the system property "solbedex.server", by default this machine.
 */
public class SolbedexRESTService {

	private static final String TAG = "SolbedexRESTService";
	private static final String DEFAULT_SERVER = "http://localhost:8080";

	/**
	 * Read once, when the instance is created; later changes to the property do not affect an
	 * existing instance.
	 */
	private final String mServer = System.getProperty("solbedex.server", DEFAULT_SERVER);

	public void sendLocation(String latitude, String longitude, String tags, String regID, float accuracy,
			String business_key) throws UnsupportedEncodingException {

		// Coordinates pass through as given; the accuracy is formatted by Float.toString, so 25f
		// is sent as "25.0".
		post("/location", form("latitude", latitude, "longitude", longitude, "accuracy", Float.toString(accuracy),
				"tags", tags, "regID", regID, "business_key", business_key));
	}

	public void sendIBeacon(String uuid, int major, int minor, int rssi, int txPower, double accuracy,
			String regID, String androidID, String business_key, String tags) throws UnsupportedEncodingException {

		// Numbers are sent in decimal, for example a major of 7 as "7" and an RSSI of -62 as
		// "-62".
		post("/ibeacon", form("uuid", uuid, "major", Integer.toString(major), "minor", Integer.toString(minor),
				"rssi", Integer.toString(rssi), "txPower", Integer.toString(txPower),
				"accuracy", Double.toString(accuracy), "regID", regID, "androidID", androidID,
				"business_key", business_key, "tags", tags));
	}

	/**
	 * Asks the server about a code for this device, and returns the "status" of its JSON answer.
	 */
	public String redeemCheck(String code, String deviceId) throws JSONException {

		String answer;
		try {
			answer = post("/redeem", form("code", code, "deviceId", deviceId));
		} catch (UnsupportedEncodingException e) {
			// Rewrapped so that callers deal with a single checked exception type.
			throw new JSONException(e.toString());
		}
		if (answer == null) {
			// A null answer means post caught an IOException.
			throw new JSONException("No answer from " + mServer);
		}
		// An answer that is not JSON, or has no "status", also throws JSONException; an error body
		// from a 4xx or 5xx reply reaches this parse.
		return new JSONObject(answer).getString("status");
	}

	public void clickThrough(int messageId) {

		// An int needs no encoding, so the body is built directly.
		post("/clickthrough", "id=" + messageId);
	}

	/** Joins names and values into a form body; a null value is sent empty. */
	private static String form(String... namesAndValues) throws UnsupportedEncodingException {

		StringBuilder body = new StringBuilder();
		// Takes names and values in pairs, and an odd count fails at i + 1; names go unencoded,
		// and form("code", "A B", "deviceId", null) gives "code=A+B&deviceId=".
		for (int i = 0; i < namesAndValues.length; i += 2) {
			String value = namesAndValues[i + 1];
			body.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
					.append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
		}
		return body.toString();
	}

	/** Posts the form and returns the server's answer, or null when the server can't be reached. */
	private String post(String path, String body) {

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(mServer + path).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();

			// For status 400 and above the error stream is read, so the server's error body is
			// still returned rather than null.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// The in null check covers an error stream that has no body.
			for (int n; in != null && (n = in.read(buffer)) > 0;) {
				answer.write(buffer, 0, n);
			}
			connection.disconnect();
			// Decoded as UTF-8 whatever charset the reply declares.
			return answer.toString("UTF-8");
		} catch (IOException e) {
			// Connection refused and every other IOException end up here, logged and turned into
			// null.
			Log.e(TAG, "Cannot reach " + mServer + path, e);
			return null;
		}
	}
}
