/*
 * Collects six groups of device facts: hardware, OS, app package, SIM, network and last known
 * location. Each group goes into its own Info holder and is announced through the service's
 * webExtensionEvent. The constructor runs all six once, in order. Each public method can be called
 * again later to refresh its group, which replaces the holder's data with a fresh object. A
 * failure in one group is reported through errorEvent at notice level and leaves that holder's
 * earlier data untouched, so the other groups are unaffected.
 */
package com.zentevel.webpos.launcher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

/**
 * Gathers the device's info by type, keeps it in data and broadcasts it as custom.INFO_TYPE.
 */
public class InfoSetup {

	/**
	 * Holder whose data object is replaced on each refresh rather than changed in place.
	 */
	public static class Info {
		public JSONObject data = new JSONObject();
	}

	private final MainService service;
	public Info deviceInfo = new Info();
	public Info osInfo = new Info();
	public Info appInfo = new Info();
	public Info simInfo = new Info();
	public Info networkInfo = new Info();
	public Info locationInfo = new Info();

	public InfoSetup(MainService service) {
		this.service = service;
		device();
		os();
		app();
		sim();
		network();
		location();
	}

	private void event(String type, Info info, JSONObject data) {
		// Stored before broadcasting, so a listener reacting to the event already finds the new
		// data in the holder.
		info.data = data;
		service.webExtensionEvent("custom.INFO_" + type, data);
	}

	public void device() {
		try {
			JSONObject data = new JSONObject();
			data.put("manufacturer", Build.MANUFACTURER);
			data.put("brand", Build.BRAND);
			data.put("model", Build.MODEL);
			event("DEVICE", deviceInfo, data);
		} catch(Exception e) {
			service.errorEvent(Common.LEVEL_NOTICE, e);
		}
	}

	public void os() {
		try {
			JSONObject data = new JSONObject();
			data.put("release", Build.VERSION.RELEASE);
			data.put("sdk", Build.VERSION.SDK_INT);
			event("OS", osInfo, data);
		} catch(Exception e) {
			service.errorEvent(Common.LEVEL_NOTICE, e);
		}
	}

	public void app() {
		try {
			PackageInfo packageInfo = service.getPackageManager().getPackageInfo(service.getPackageName(), 0);
			JSONObject data = new JSONObject();
			data.put("package", packageInfo.packageName);
			data.put("versionName", packageInfo.versionName);
			// The int versionCode, the same value MainActivity compares against the server's
			// version.
			data.put("versionCode", packageInfo.versionCode);
			event("APP", appInfo, data);
		} catch(Exception e) {
			service.errorEvent(Common.LEVEL_NOTICE, e);
		}
	}

	public void sim() {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
			JSONObject data = new JSONObject();
			// The SIM state is the raw int state constant from TelephonyManager.
			data.put("state", telephonyManager.getSimState());
			data.put("operator", telephonyManager.getSimOperatorName());
			data.put("country", telephonyManager.getSimCountryIso());
			event("SIM", simInfo, data);
		} catch(Exception e) {
			service.errorEvent(Common.LEVEL_NOTICE, e);
		}
	}

	public void network() {
		try {
			// Obtained from the application context rather than the service context.
			WifiManager wifiManager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			NetworkInfo active = ((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			JSONObject data = new JSONObject();
			data.put("wifi", wifiManager.isWifiEnabled());
			// With no active network, only the wifi key is present.
			if(active != null) {
				data.put("type", active.getTypeName());
				data.put("connected", active.isConnected());
			}
			event("NETWORK", networkInfo, data);
		} catch(Exception e) {
			service.errorEvent(Common.LEVEL_NOTICE, e);
		}
	}

	public void location() {
		try {
			LocationManager locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
			Location last = null;
			// Only enabled providers are asked. The fix with the latest time wins, and on equal
			// times the first provider's fix is kept.
			for(String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if(location != null && (last == null || location.getTime() > last.getTime())) {
					last = location;
				}
			}
			JSONObject data = new JSONObject();
			// With no fix from any provider, an empty object is still stored and broadcast.
			if(last != null) {
				data.put("latitude", last.getLatitude());
				data.put("longitude", last.getLongitude());
				data.put("accuracy", last.getAccuracy());
				data.put("time", last.getTime());
			}
			event("LOCATION", locationInfo, data);
		} catch(Exception e) {
			service.errorEvent(Common.LEVEL_NOTICE, e);
		}
	}
}
