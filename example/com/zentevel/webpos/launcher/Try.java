/*
 * Runs as one JUnit test that turns system properties into a scripted session with the app. run
 * first writes any prefs into the default shared preferences, fetching the server's certificate
 * when an untrusted set-up lacks one. It then drives MainActivity through launcher when prefs or
 * server is given, and plays the commands file through browser. launcher keeps idling the main
 * looper, logs each started activity and answers each new dialog. browser fakes a bonded Bluetooth
 * printer whose output is hex-dumped from a daemon thread, binds two print services, and sends
 * messages through PosBrowser. MainActivityTest also uses certificate, trustAll and texts.
 */
package com.zentevel.webpos.launcher;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.iposprinter.iposprinterservice.PosPrinterService;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import woyou.aidlservice.jiuiv5.WoyouService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): Robolectric is the phone; this plays its user and the POS browser.
 * -Dserver=ADDRESS is typed into the set-up dialog; -Dprefs=key=value,... starts it set up instead;
 * -Dcommands=FILE sends each JSON line of FILE to MainService; -Dprinter=ADDRESS is the Bluetooth printer.
 */
@RunWith(RobolectricTestRunner.class)
public class Try {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String prefs = System.getProperty("prefs");
		if(null != prefs) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
			SharedPreferences.Editor editor = preferences.edit();
			for(String pref : prefs.split(",")) {
				// Each entry is split at its first '=', so a value may itself contain '=' (a=b=c
				// stores key a with value b=c). Every entry needs at least one '='.
				editor.putString(pref.substring(0, pref.indexOf('=')), pref.substring(pref.indexOf('=') + 1));
			}
			// commit writes synchronously, so the checks below and MainActivity read the new
			// values.
			editor.commit();
			if(preferences.contains("system.cert_key") && !preferences.contains("system.cert")) {
				// A set-up against an untrusted server keeps the certificate that the server shows
				try {
					preferences.edit().putString("system.cert", certificate(preferences.getString("system.url", ""))).commit();
				} catch(Exception e) {
					System.out.println("no certificate: " + e);
				}
			}
		}
		// With prefs alone, launcher gets a null address. It then never types into the set-up
		// dialog and returns as soon as one asks for input.
		if(null != prefs || null != System.getProperty("server")) {
			launcher(app, System.getProperty("server"));
		}
		if(null != System.getProperty("commands")) {
			browser(app, System.getProperty("commands"));
		}
	}

	/** The user: launches MainActivity, grants what it asks, types the address and reads each dialog. */
	static void launcher(Application app, String address) throws Exception {
		// Grants every permission that the package's manifest requests, as read from its package
		// info.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog shown = null;
		// The run gives up after 35 s with no new dialog; each new dialog restarts the clock.
		long end = System.currentTimeMillis() + 35000;
		while(true) {
			PosBrowser.await(() -> false, 100);
			// Drains all activity starts queued since the last pass. One with a MIME type, such as
			// the APK installer intent from MainActivity's download, ends the run.
			for(Intent started; null != (started = shadowOf(app).getNextStartedActivity()); ) {
				System.out.println("started: " + started.getAction() + " " + started.getData() + (null == started.getType() ? "" : " " + started.getType()));
				if(null != started.getType()) return;
			}
			if(activity.isFinishing() || System.currentTimeMillis() > end) return;
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Skips an absent dialog, one already handled, or one that is no longer showing.
			if(null == dialog || dialog == shown || !dialog.isShowing()) continue;
			shown = dialog;
			end = System.currentTimeMillis() + 35000;
			List<String> texts = new ArrayList<>();
			EditText input = texts(dialog.getWindow().getDecorView(), texts);
			System.out.println("dialog: " + texts);
			// A visible neutral button is pressed first. Otherwise a dialog with a visible
			// EditText is treated as the set-up dialog.
			Button ok = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
			if(null != ok && ok.isShown()) {
				System.out.println("pressed: " + ok.getText());
				ok.performClick();
			} else if(null != input) {
				if(null == address) return;
				input.setText(address);
				System.out.println("typed: " + address);
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				// The address is typed only once; if the set-up dialog comes back after a failure,
				// reaching its input again ends the run.
				address = null;
			}
		}
	}

	/** An SSL context that trusts every server. */
	static SSLContext trustAll() throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		// The empty checks accept any chain, so the handshake completes and the peer certificate
		// can be read. The tests also install this as the default factory.
		context.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		} }, null);
		return context;
	}

	/** The certificate that the server at URL shows, in Base64, as a set-up keeps it. */
	static String certificate(String url) throws Exception {
		URI uri = URI.create(url);
		try(SSLSocket socket = (SSLSocket) trustAll().getSocketFactory().createSocket(uri.getHost(), uri.getPort())) {
			// The first certificate in the chain is the server's own. Standard Base64 without line
			// breaks matches the NO_WRAP encoding that MainActivity.checkServerTrusted compares
			// against.
			return Base64.getEncoder().encodeToString(socket.getSession().getPeerCertificates()[0].getEncoded());
		}
	}

	/** Collects the texts that a view shows, and returns its first EditText. */
	static EditText texts(View view, List<String> texts) {
		// Walks the tree depth-first, parent before children, so texts are collected in layout
		// order; a dialog's title comes before its message.
		EditText input = view instanceof EditText && view.isShown() ? (EditText) view : null;
		if(view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText child = texts(((ViewGroup) view).getChildAt(i), texts);
			// The first EditText found wins: a shown parent EditText, else the earliest child
			// subtree that holds one.
			input = null == input ? child : input;
		}
		return input;
	}

	/** The POS browser, with a bonded Bluetooth printer and the two built-in print services. */
	static void browser(Application app, String commands) throws Exception {
		// Falls back to a fixed address when no printer property is given.
		BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(System.getProperty("printer", "00:11:22:33:44:55"));
		shadowOf(printer).setName("Printer");
		shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
		// Uses the Serial Port Profile UUID. The shadow socket's output sink yields every byte the
		// app writes to the printer.
		final InputStream printed = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
		Thread reader = new Thread(() -> {
			byte[] buffer = new byte[4096];
			try {
				// read returns -1 at end of stream, which ends the loop, and so does a read of 0
				// bytes.
				for(int n; (n = printed.read(buffer)) > 0; ) {
					StringBuilder hex = new StringBuilder();
					// Each byte prints as a space and two hex digits; the Formatter treats a Byte
					// as unsigned here, so -1 prints as " ff".
					for(int i = 0; i < n; i++) hex.append(String.format(" %02x", buffer[i]));
					System.out.println("printer received:" + hex);
				}
			} catch(Exception ignored) {}
		});
		// As a daemon thread the reader does not keep the JVM alive after the test ends.
		reader.setDaemon(true);
		reader.start();
		// Each bind makes the app's bindService for that action and package reach the given
		// in-process service object.
		bind(app, "woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.IWoyouService", new WoyouService(System.out));
		bind(app, "com.iposprinter.iposprinterservice", "com.iposprinter.iposprinterservice.IPosPrintService", new PosPrinterService(System.out));

		PosBrowser browser = new PosBrowser(System.out);
		// Sends what-codes 0, 3 and 2 with keys init, ping and type before any command; each info
		// type is requested in turn.
		browser.send(0, "init", null);
		browser.send(3, "ping", null);
		for(String type : new String[] { "device", "os", "app", "sim", "network", "location" }) {
			browser.send(2, "type", type);
		}
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		for(String line : Files.readAllLines(Paths.get(commands))) {
			if(line.trim().isEmpty()) continue;
			System.out.println("command: " + line);
			browser.send(1, "json", line);
			// Gives the command a second of looper time for asynchronous work, such as an SMS
			// send, to happen.
			PosBrowser.await(() -> false, 1000);
			ShadowSmsManager.TextSmsParams message = sms.getLastSentTextMessageParams();
			if(null != message) {
				System.out.println("sms to " + message.getDestinationAddress() + ": " + message.getText());
				// Cleared so the next command does not see the same message again.
				sms.clearLastSentTextMessageParams();
				// Robolectric only records the SMS, so the sent and delivery PendingIntents are
				// fired by hand with RESULT_OK to reach the app's receivers.
				message.getSentIntent().send(app, Activity.RESULT_OK, null);
				message.getDeliveryIntent().send(app, Activity.RESULT_OK, null);
				PosBrowser.await(() -> false, 500);
			}
		}
	}

	static void bind(Application app, String pkg, String action, android.os.IBinder service) {
		// The intent is matched by action and package, the form the app uses to bind these print
		// services.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage(pkg), new ComponentName(pkg, action), service);
	}
}
