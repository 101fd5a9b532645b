/*
 * Runs as a bound service that a client talks to through a Messenger. Each incoming Message is
 * dispatched by its what code to a handler that builds settings, runs a JSON command or refreshes
 * device info, and any reply goes to msg.replyTo. Binding runs init, which loads preferences,
 * builds an SMS result-name table and registers receivers for SMS, Bluetooth and Wi-Fi broadcasts;
 * unbinding unregisters them and destroys the printer. Receivers and error paths report to the
 * client through webExtensionEvent broadcasts, and printerConnect replaces the shared printer
 * field that the Bluetooth receiver also feeds.
 */
package com.zentevel.webpos.launcher;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainService extends Service {
	public Map<String, SocketAsync> sockets = new HashMap<>();
	/**
	 * Filled by init: each SmsManager static final RESULT_ constant's value, as a string key,
	 * mapped to the field name, so failed sends can be reported by name.
	 */
	private JSONObject smsManagerResults;
	protected BluetoothAdapter btAdapter;
	/**
	 * Devices seen in the current discovery; replaced by a new empty set when discovery starts or
	 * the adapter turns off.
	 */
	protected Set<BluetoothDevice> bluetoothDevices = new HashSet<>();
	protected SharedPreferences prefs;
	/**
	 * Current printer driver; null until printerConnect runs, and destroyed before it is replaced.
	 */
	protected Printer printer;
	protected InfoSetup infoSetup = null;
	private BroadcastReceiver broadcastBluetooth = null;
	private BroadcastReceiver broadcastWifi = null;
	private BroadcastReceiver broadcastSmsSent = null;
	private BroadcastReceiver broadcastSmsDelivered = null;
	private Messenger messenger;
	/**
	 * Seconds, kept as a string to match the preference type; multiplied by 1000 when the
	 * discovery cutoff is scheduled.
	 */
	protected static final String DEFAULT_BLUETOOTH_TIMEOUT = "60";
	/**
	 * Message what codes shared with the client; each reply reuses the code of its request.
	 */
	private static final int MSG_INIT = 0;
	private static final int MSG_WEBEXTENSION_CMD = 1;
	private static final int MSG_INFO_UPDATE = 2;
	private static final int MSG_PING = 3;

	/**
	 * Created in onBind, so its no-argument Handler constructor binds it to the main thread's
	 * Looper and every client message is handled there in order.
	 */
	public static class IncomingHandler extends Handler {
		private MainService service = null;
		private Context context = null;
		private WebExtensionCmd webExtensionCmd = null;

		IncomingHandler(MainService _service) {
			super();
			service = _service;
			context = service.getApplicationContext();
			webExtensionCmd = new WebExtensionCmd(service);
		}
		@Override
		public void handleMessage(Message msg) {
			Message reply = null;
			try {
				// Only init, command and ping build replies; info updates send nothing, and
				// unknown codes go to the base Handler.
				switch(msg.what) {
					case MSG_INIT:
						reply = handleInit(msg);
						break;
					case MSG_WEBEXTENSION_CMD:
						reply = handleWebExtensionCMD(msg);
						break;
					case MSG_INFO_UPDATE:
						handleInfoUpdate(msg);
						break;
					case MSG_PING:
						reply = handlePing(msg);
						break;
					default:
						super.handleMessage(msg);
				}
				if(null != reply) {
					// A replying message needs replyTo set by its sender; a null replyTo throws
					// here and ends in the alert below.
					msg.replyTo.send(reply);
				}
			} catch(Exception e) {
				// Any failure, such as malformed command JSON, becomes an alert event and no reply
				// is sent.
				service.errorEvent(Common.LEVEL_ALERT, e);
			}
		}
		/**
		 * Returns one JSON string under "data": the current preferences plus fixed runtime,
		 * session and engine settings for the client to apply.
		 */
		private Message handleInit(Message msg) throws Exception {
			JSONObject webExtensionSettings = new JSONObject();
			// ## prefs ##
				JSONObject prefs = new JSONObject();
				for(Map.Entry<String, ?> pref : service.prefs.getAll().entrySet()) {
					// Values are stringified, so a boolean preference true reaches the client as
					// the text "true".
					prefs.put(pref.getKey(), pref.getValue().toString());
				}
				webExtensionSettings.put("prefs", prefs);
			// ## settings ##
				JSONObject settings = new JSONObject();
				// # runtimeSettings #
					JSONObject runtimeSettings = new JSONObject();
					runtimeSettings.put("setRemoteDebuggingEnabled", true);
					runtimeSettings.put("setJavaScriptEnabled", true);
					runtimeSettings.put("setConsoleOutputEnabled", true);
					runtimeSettings.put("setWebManifestEnabled", true);
					runtimeSettings.put("setAboutConfigEnabled", true);
					runtimeSettings.put("setDoubleTapZoomingEnabled", false);
					settings.put("runtime", runtimeSettings);
				// # sessionSettings #
					JSONObject sessionSettings = new JSONObject();
					sessionSettings.put("setAllowJavascript", true);
					settings.put("session", sessionSettings);
				// # runtimeConfig #
					JSONObject runtimeConfig = new JSONObject();
					// # env #
						JSONObject env = new JSONObject();
						env.put("MOZ_LOG", "nsHttp:5");
						runtimeConfig.put("env", env);
					// # prefs #
						JSONObject geckoprefs = new JSONObject();
						geckoprefs.put("security.osclientcerts.autoload", true);
						geckoprefs.put("security.ssl.enable_ocsp_stapling", false);
						geckoprefs.put("security.enterprise_roots.enabled", true);
						geckoprefs.put("browser.safebrowsing.downloads.remote.url", "");
						geckoprefs.put("browser.safebrowsing.provider.google.gethashURL", "");
						geckoprefs.put("browser.safebrowsing.provider.google.updateURL", "");
						geckoprefs.put("browser.safebrowsing.provider.google4.dataSharingURL", "");
						geckoprefs.put("browser.safebrowsing.provider.google4.gethashURL", "");
						geckoprefs.put("browser.safebrowsing.provider.google4.updateURL", "");
						geckoprefs.put("browser.safebrowsing.provider.mozilla.gethashURL", "");
						geckoprefs.put("browser.safebrowsing.provider.mozilla.updateURL", "");
						geckoprefs.put("network.captive-portal-service.enabled", false);
						runtimeConfig.put("prefs", geckoprefs);
					settings.put("runtimeConfig", runtimeConfig);
				webExtensionSettings.put("settings", settings);
			Message reply = Message.obtain(null, MSG_INIT);
			Bundle bundle = new Bundle();
			bundle.putBoolean("success", true);
			bundle.putString("data", webExtensionSettings.toString());
			reply.setData(bundle);
			return reply;
		}
		/**
		 * Reads a request {"cmd", "id", optional "args"} either from a content URI under
		 * "json-uri" or inline under "json", runs it through WebExtensionCmd and puts the request
		 * id into the response so the client can match it.
		 */
		private Message handleWebExtensionCMD(Message msg) throws Exception {
			Message reply = Message.obtain(null, MSG_WEBEXTENSION_CMD);
			Bundle bundle = new Bundle();
			Bundle msgData = msg.getData();
			String jsonStr = null;
			String jsonUri = msgData.getString("json-uri");
			if(null != jsonUri) {
				// A read failure is logged at debug level but leaves jsonStr non-null, so parsing
				// still runs on whatever text was read.
				jsonStr = "";
				try {
					InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(jsonUri));
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
					StringBuilder stringBuilder = new StringBuilder();
					String line = reader.readLine();
					while (line != null) {
						// readLine strips line endings, so each line is rejoined with '\n'; the
						// trailing newline does not disturb JSON parsing.
						stringBuilder.append(line).append('\n');
						line = reader.readLine();
					}
					jsonStr = stringBuilder.toString();
					reader.close();
					inputStream.close();
				} catch(Exception e) {
					service.errorEvent(Common.LEVEL_DEBUG, e);
				}
			} else {
				jsonStr = msgData.getString("json");
			}
			// Neither key present: no reply is sent.
			if(null == jsonStr) {
				return null;
			}
			JSONObject json = new JSONObject(jsonStr);
			String cmd = json.getString("cmd");
			int id = json.getInt("id");
			// Commands without arguments may omit "args"; they receive an empty array.
			JSONArray args = json.has("args") ? json.getJSONArray("args") : new JSONArray();
			JSONObject resp = webExtensionCmd.execute(cmd, args);
			resp.put("id", id);
			bundle.putString("json", resp.toString());
			reply.setData(bundle);
			return reply;
		}
		private void handleInfoUpdate(Message msg) throws Exception {
			Bundle msgData = msg.getData();
			String type = msgData.getString("type");
			// Restricts the reflective call to these six names; any other type, including null, is
			// ignored without error.
			List<String> allowedTypes = Arrays.asList("device", "os", "app", "sim", "network", "location");
			if(allowedTypes.contains(type)) {
				// getDeclaredMethod searches only InfoSetup's own class, so each listed name must
				// be a parameterless method declared there.
				service.infoSetup.getClass().getDeclaredMethod(type).invoke(service.infoSetup);
			}
		}
		private Message handlePing(Message msg) throws Exception {
			Message reply = Message.obtain(null, MSG_PING);
			Bundle bundle = new Bundle();
			bundle.putBoolean("success", true);
			reply.setData(bundle);
			return reply;
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Exceptions from init are dropped, so binding still returns a Messenger even if setup
		// stopped partway.
		try { init(); } catch (Exception ignore) {}
		messenger = new Messenger(new IncomingHandler(this));
		return messenger.getBinder();
	}
	@Override
	public boolean onUnbind(Intent intent) {
		if(null != broadcastBluetooth) { unregisterReceiver(broadcastBluetooth); }
		if(null != broadcastWifi) { unregisterReceiver(broadcastWifi); }
		if(null != broadcastSmsSent) { unregisterReceiver(broadcastSmsSent); }
		if(null != broadcastSmsDelivered) { unregisterReceiver(broadcastSmsDelivered); }
		if(null != printer) { printer.destroy(); }
		if(null != btAdapter) { btAdapter.cancelDiscovery(); }
		// Returning false means onRebind is not used; a later bind goes through onBind and init
		// again, registering fresh receivers.
		return false;
	}
	/**
	 * Order matters: prefs must be loaded before any receiver can reach error(), and infoSetup
	 * must exist before the Wi-Fi receiver calls network().
	 */
	private void init() throws Exception {
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		smsManagerResults = new JSONObject();
		try {
			boolean isFinal, isStatic;
			int modifiers = 0;
			java.lang.reflect.Field[] fields = SmsManager.class.getDeclaredFields();
			for(java.lang.reflect.Field field : fields) {
				modifiers = field.getModifiers();
				String name = field.getName();
				isFinal = Modifier.isFinal(modifiers);
				isStatic = Modifier.isStatic(modifiers);
				if(isStatic && isFinal && name.startsWith("RESULT_")) {
					// Keys are strings because JSONObject keys are strings; e.g.
					// RESULT_ERROR_GENERIC_FAILURE with value 1 is stored as "1", matching
					// String.valueOf(resultCode) in the sent receiver.
					smsManagerResults.put(field.get(null).toString(), name);
				}
			}
		} catch(Exception e) {}
		broadcastSmsSent = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String resultCodeStr = "default";
				int resultCode = getResultCode();
				// RESULT_OK is an Activity code, not one of the RESULT_ fields, so it is checked
				// before the table.
				if(resultCode == Activity.RESULT_OK) {
					resultCodeStr = getString(R.string.ok);
				} else {
					try {
						resultCodeStr = smsManagerResults.getString(String.valueOf(resultCode));
					} catch(Exception e) {
						// E.g. result code 42 with no table entry yields the error text followed
						// by "[42]".
						resultCodeStr = getString(R.string.error) + "[" + resultCode + "]";
					}
				}
				JSONObject event = new JSONObject();
				try {
					event.put("resultCode", resultCodeStr);
					Bundle bundle = intent.getExtras();
					if(bundle != null) {
						Set<String> keys = bundle.keySet();
						for(String key : keys) {
							// Every extra of the broadcast is copied into the event next to
							// resultCode.
							event.put(key, bundle.get(key));
						}
					}
				} catch(Exception e) {}
				webExtensionEvent(intent.getAction(), event.toString());
			}
		};
		// Only broadcasts with exactly this action string reach this receiver.
		registerReceiver(broadcastSmsSent, new IntentFilter("custom.ACTION_SMS_SENT"));
		broadcastSmsDelivered = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String resultCodeStr = "default";
				int resultCode = getResultCode();
				if(resultCode == Activity.RESULT_OK) {
					resultCodeStr = getString(R.string.sms_delivered);
				} else if(resultCode == Activity.RESULT_CANCELED) {
					resultCodeStr = getString(R.string.sms_delivery_cancelled);
				} else {
					resultCodeStr = getString(R.string.error) + "[" + resultCode + "]";
				}
				JSONObject event = new JSONObject();
				try {
					event.put("resultCode", resultCodeStr);
					Bundle bundle = intent.getExtras();
					if(bundle != null) {
						Set<String> keys = bundle.keySet();
						for(String key : keys) {
							event.put(key, bundle.get(key));
						}
					}
				} catch(Exception e) {}
				webExtensionEvent(intent.getAction(), event.toString());
			}
		};
		registerReceiver(broadcastSmsDelivered, new IntentFilter("custom.ACTION_SMS_DELIVERY"));
		infoSetup = new InfoSetup(this);
		// With no Bluetooth adapter, broadcastBluetooth stays null and onUnbind skips it.
		if(btAdapter != null) {
			IntentFilter btActions = new IntentFilter();
			btActions.addAction(BluetoothDevice.ACTION_FOUND);
			btActions.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			btActions.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			btActions.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			btActions.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			btActions.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			btActions.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			btActions.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
			broadcastBluetooth = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// Each Bluetooth action is forwarded to the client with null data before any
					// local handling.
					webExtensionEvent(action, null);
					if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
						int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
						if(state == BluetoothAdapter.STATE_ON) {
							// Cancelling first makes discovery start afresh even if one was
							// already running when the adapter came on.
							btAdapter.cancelDiscovery();
							btAdapter.startDiscovery();
						} else if(state == BluetoothAdapter.STATE_OFF) {
							bluetoothDevices = new HashSet<>();
						}
					} else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
						// Each discovery starts with an empty set; the timer below stops it after
						// app.bluetooth_timeout seconds, e.g. "60" gives 60000 ms.
						bluetoothDevices = new HashSet<>();
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								// Skips the cancel when discovery has already finished by itself.
								if(btAdapter.isDiscovering()) {
									btAdapter.cancelDiscovery();
								}
							}
						}, Integer.parseInt(prefs.getString("app.bluetooth_timeout", DEFAULT_BLUETOOTH_TIMEOUT)) * 1000);
					} else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
						try {
							BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
							// The set keeps one entry per device even when it is reported several
							// times.
							bluetoothDevices.add(device);
						} catch(Exception e) {
							errorEvent(Common.LEVEL_ALERT, e);
						}
					}
					try {
						if(null != printer) {
							// The current printer sees each Bluetooth intent after the service's
							// own handling; its exceptions become alert events.
							printer.bluetoothReceiver(intent);
						}
					} catch(Exception e) {
						errorEvent(Common.LEVEL_ALERT, e);
					}
				}
			};
			registerReceiver(broadcastBluetooth, btActions);
			if(!btAdapter.isEnabled()) {
				// Turning the adapter on leads to a STATE_ON broadcast, which starts discovery
				// through the receiver above.
				btAdapter.enable();
			}
		}
		IntentFilter wifiActions = new IntentFilter();
		wifiActions.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		wifiActions.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		wifiActions.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		broadcastWifi = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				webExtensionEvent(action, null);
				// Any Wi-Fi state, connection or scan broadcast refreshes network info.
				infoSetup.network();
			}
		};
		registerReceiver(broadcastWifi, wifiActions);
	}
	protected void permissionDenied(String permission) {
		error(Common.LEVEL_FATAL, "[" + permission + "] " + getString(R.string.required_permission_not_granted));
	}
	protected void errorEvent(int level, String ex) {
		// Wraps the text in an Exception so both overloads share one formatting path.
		errorEvent(level, new Exception(ex));
	}
	/**
	 * Maps the level to a label, formats the message per logging preferences, logs it with Log.wtf
	 * and broadcasts it as custom.ERROR; it never throws to the caller.
	 */
	protected void errorEvent(int level, Exception ex) {
		try {
			String levelStr = "unknown";
			switch(level) {
				case Common.LEVEL_FATAL:
					levelStr = "fatal";
					break;
				case Common.LEVEL_ALERT:
					levelStr = "alert";
					break;
				case Common.LEVEL_NOTICE:
					levelStr = "notice";
					break;
				case Common.LEVEL_DEBUG:
					levelStr = "debug";
					break;
			}
			JSONObject error = new JSONObject();
			error.put("level", levelStr);
			// error() returns "" when logging for this level is disabled, and the event is still
			// broadcast.
			error.put("message", error(level, ex));
			Log.wtf("WEBPOS_DEBUG", error.toString());
			// The JSONObject overload turns the error into text, so the client receives data as a
			// JSON string, not as a nested object.
			webExtensionEvent("custom.ERROR", error);
		} catch(Exception e) {}
	}
	protected String error(int level, String ex) {
		return error(level, new Exception(ex));
	}
	/**
	 * Picks the detail level: app.log.<level> overrides app.log, which defaults to "alert". E.g.
	 * app.log.fatal = "trace" with app.log unset gives fatal errors full stack traces and all
	 * others only their message.
	 */
	protected String error(int level, Exception ex) {
		// Needs prefs, so it can only run after init has loaded them.
		String logLevel = prefs.getString("app.log", "alert");
		switch(level) {
			case Common.LEVEL_FATAL:
				logLevel = prefs.getString("app.log.fatal", logLevel);
				break;
			case Common.LEVEL_ALERT:
				logLevel = prefs.getString("app.log.alert", logLevel);
				break;
			case Common.LEVEL_NOTICE:
				logLevel = prefs.getString("app.log.notice", logLevel);
				break;
			case Common.LEVEL_DEBUG:
				logLevel = prefs.getString("app.log.debug", logLevel);
				break;
		}
		String errorMessage = null;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		switch(logLevel) {
			case "disabled":
				break;
			case "alert":
				errorMessage = ex.getMessage();
				break;
			case "trace":
				ex.printStackTrace(pw);
				errorMessage = sw.toString();
				break;
			default:
				// Any other value is looked up as a string resource name, and the value itself is
				// returned when no such resource exists.
				errorMessage = getString(logLevel);
				break;
		}
		try {
			pw.close();
			sw.close();
		} catch(Exception e) {}
		// Never returns null; a disabled level or an exception with no message yields "".
		return errorMessage == null ? "" : errorMessage;
	}
	/**
	 * Looks up a string resource by name at runtime; id 0 means not found. E.g. "ok" returns the
	 * text of R.string.ok, while an unknown name comes back unchanged.
	 */
	protected String getString(String string) {
		Resources res = getResources();
		int res_id = res.getIdentifier(string, "string", getPackageName());
		if(res_id != 0) {
			return res.getString(res_id);
		}
		return string;
	}
	/**
	 * A call with a literal null binds to this overload because it is more specific than Object,
	 * and it forwards null data.
	 */
	public void webExtensionEvent(String action, JSONObject data) {
		try {
			webExtensionEvent(action, data == null ? null : data.toString());
		} catch(Exception e) {}
	}
	public void webExtensionEvent(String action, Object data) {
		try {
			JSONObject sendJson = new JSONObject();
			// Events carry id -1, while command replies carry the id of their request.
			sendJson.put("id", -1);
			sendJson.put("action", action);
			// In org.json, putting a null value removes the key, so events without data have no
			// "data" field.
			sendJson.put("data", data);
			Intent intent = new Intent();
			// The broadcast action is the package name plus ".webExtensionEvent"; a receiver must
			// match that exact string.
			intent.setAction(this.getPackageName() + ".webExtensionEvent");
			intent.putExtra("json", sendJson.toString());
			this.sendBroadcast(intent);
		} catch(Exception e) {}
	}
	/**
	 * A null device with an existing printer only re-initializes it. Otherwise builds a
	 * "manufacturer|brand|model|" key from device info, picks a driver, applies driver preferences
	 * and replaces the printer.
	 */
	public void printerConnect(BluetoothDevice device, String driver) {
		if(device == null && printer != null) {
			printer.init();
			return;
		}
		String deviceModel = "";
		String[] deviceModelKeys = { "manufacturer" , "brand" , "model" };
		for(String deviceModelKey : deviceModelKeys) {
			try {
				// A missing key adds nothing, separator included, so an absent brand leaves a key
				// with only two parts.
				deviceModel = deviceModel + infoSetup.deviceInfo.data.getString(deviceModelKey) + "|";
			} catch (Exception e) {}
		}
		// The model key is broadcast before a driver is chosen.
		webExtensionEvent("custom.DEVICE_MODEL", deviceModel);
		// An explicit driver skips both the model table and the app.drivers preferences.
		if(null == driver) {
			switch(deviceModel) {
				case "SUNMI|SUNMI|V1s-G|":
				case "SUNMI|SUNMI|V1s-UB|":
				case "SUNMI|SUNMI|V1-B18|":
				case "SUNMI|SUNMI|V2|":
					driver = "V1SG";
					break;
				case "alps|alps|Q2|":
				case "alps|alps|Golink V1|":
					driver = "Q2";
					break;
				default:
					driver = "ESC";
			}
			try {
				JSONObject printerDrivers = new JSONObject(prefs.getString("app.drivers", "{}"));
				// Uses the entry for the exact model key, else "default"; if neither exists this
				// throws, so no preferences change and the driver from the model table stays.
				JSONObject printerDriver = printerDrivers.getJSONObject(printerDrivers.has(deviceModel) ? deviceModel : "default");
				String settingKey;
				Iterator<String> keys = printerDriver.keys();
				SharedPreferences.Editor prefs_edit = prefs.edit();
				while(keys.hasNext()) {
					settingKey = keys.next();
					// "system." keys are skipped; "driver" overrides the choice; "force.X" always
					// writes X, since substring(6) drops "force."; other keys are written only
					// when their current value is empty or missing. E.g. {"force.paper":"58"} sets
					// paper to 58 even if it was already set.
					if(settingKey.startsWith("system.")) {
						continue;
					} else if(settingKey.equals("driver")) {
						driver = printerDriver.getString(settingKey);
					} else if(settingKey.startsWith("force.")) {
						prefs_edit.putString(settingKey.substring(6), printerDriver.getString(settingKey));
					} else if(prefs.getString(settingKey, "").equals("")) {
						prefs_edit.putString(settingKey, printerDriver.getString(settingKey));
					}
				}
				// commit writes synchronously, before the printer below is created.
				prefs_edit.commit();
			} catch(Exception e) {
				errorEvent(Common.LEVEL_ALERT, e);
			}
		}
		// The old printer is destroyed before its replacement is created.
		if(null != printer) { printer.destroy(); }
		switch(driver) {
			case "V1SG": // Sunmi V1/V2
				printer = new Printer_V1sG(this);
				break;
			case "Q2": // Alps Golink e Q2
				printer = new Printer_Q2(this);
				break;
			case "ESC": // ESCPOS Bluetooth
			// Any other driver name, including one read from preferences, falls back to the
			// device-based driver.
			default: printer = new Printer_ESC(this, device);
		}
	}
}
