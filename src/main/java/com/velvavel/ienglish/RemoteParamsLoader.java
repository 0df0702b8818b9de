package com.velvavel.ienglish;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the app's remote settings (news, limits, promo, links) from the file PARAMS_FILE on the
 * main server, else on the alternate one, into the default preferences, as strings. The file
 * holds "key=value" lines in UTF-8; empty lines and lines starting with '#' are skipped.
 * Runs on the caller's thread (MainActivity.loadRemoteParams starts it on its own thread).
 */
public class RemoteParamsLoader {
	static final String PARAMS_FILE = "params.txt";
	/** Trial and purchase state (with the product id's own mark): kept on the device only. */
	static final List<String> LOCAL_KEYS = Arrays.asList("trialLimitations", "selectOperationsQnt", "payedFlag", "mode");

	public void startLoading(Activity activity, String mainUrl, String altUrl) {
		Map<String, String> params = read(mainUrl);
		if (params == null) params = read(altUrl);
		if (params == null) return;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		Map<String, ?> current = preferences.getAll();
		SharedPreferences.Editor editor = preferences.edit();
		for (Map.Entry<String, String> param : params.entrySet()) {
			// The trial and purchase checks stay in force: no params file sets their state.
			if (LOCAL_KEYS.contains(param.getKey())
				|| param.getKey().equals(((VelvaVelApplication) activity.getApplicationContext()).productId)) continue;
			// A key the app keeps as a number or flag is not overwritten by a string.
			Object value = current.get(param.getKey());
			if (value == null || value instanceof String) editor.putString(param.getKey(), param.getValue());
		}
		editor.putString("isReadParamsDone", "TRUE");
		editor.commit();
		DebugLog.log(activity, "Params", "Params read: " + params.size());
	}

	/** @return the params of one server, or null when the file can't be read */
	static Map<String, String> read(String serverUrl) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(serverUrl + "/" + PARAMS_FILE).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			Map<String, String> params = new LinkedHashMap<String, String>();
			String line;
			while ((line = reader.readLine()) != null) {
				int index = line.indexOf('=');
				if (line.trim().startsWith("#") || index <= 0) continue;
				params.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
			}
			reader.close();
			return params;
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
}
