/*
 * Drives MainService from a Robolectric test the way the POS browser app would. The constructor
 * registers a receiver for the package's webExtensionEvent broadcast, creates the service, wraps
 * its binder in a Messenger and makes a reply Messenger whose handler runs on the main looper.
 * send posts one message and then calls await, which pumps that looper until the reply lands in
 * replies. Receivers and reply handlers only run while the looper is idled, so events and replies
 * appear in the public lists only during await.
 */
package com.zentevel.webpos.launcher;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the POS browser (a separate app, not rebuilt): binds MainService, sends it messages through a
 * Messenger and keeps, and prints where given a stream, each reply and each broadcast event.
 */
public class PosBrowser {
	/**
	 * Replies in arrival order; send finds its own reply by the list size it saw just before
	 * sending.
	 */
	public final List<Bundle> replies = new ArrayList<>();
	public final List<JSONObject> events = new ArrayList<>();
	public final MainService service;
	private final Messenger messenger;
	private final Messenger replyTo;

	public PosBrowser(final PrintStream out) {
		Application app = RuntimeEnvironment.getApplication();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// A parse failure is rethrown unchecked, so a malformed event fails the run
					// instead of being dropped.
					events.add(new JSONObject(intent.getStringExtra("json")));
					if(null != out) out.println("event: " + intent.getStringExtra("json"));
				} catch(Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, new IntentFilter(app.getPackageName() + ".webExtensionEvent"));
		Intent intent = new Intent(app, MainService.class);
		service = Robolectric.buildService(MainService.class, intent).create().get();
		messenger = new Messenger(service.onBind(intent));
		// Handled on the main looper, so a reply is only recorded once await idles that looper.
		replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				replies.add(data);
				if(null != out) out.println("reply " + msg.what + ": " + (data.containsKey("json") ? data.getString("json") : data.toString()));
			}
		});
	}

	/** Sends one message and returns its reply, or null where none came. */
	public Bundle send(int what, String key, String value) throws Exception {
		Message msg = Message.obtain(null, what);
		Bundle data = new Bundle();
		data.putString(key, value);
		msg.setData(data);
		msg.replyTo = replyTo;
		// The size before sending marks where this reply will land: with 3 replies already kept,
		// the new one is replies.get(3).
		int count = replies.size();
		messenger.send(msg);
		// Waits at most 100 ms; a reply that comes later still lands in replies but is not
		// returned here.
		await(() -> replies.size() > count, 100);
		return replies.size() > count ? replies.get(count) : null;
	}

	public JSONObject command(String json) throws Exception {
		// Command messages use what-code 1 with the JSON under "json". If send times out it
		// returns null, and the getString call then throws NullPointerException.
		return new JSONObject(send(1, "json", json).getString("json"));
	}

	/** Runs the main looper until done, or for millis at the most. */
	public static boolean await(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while(true) {
			// Runs every task queued on the main looper, which is how handlers and broadcast
			// receivers get to run inside the test.
			shadowOf(Looper.getMainLooper()).idle();
			if(done.getAsBoolean()) return true;
			// done is checked after each idle and before the deadline test, so a condition met by
			// the last idle still returns true.
			if(System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(20);
			} catch(InterruptedException e) {
				// An interrupt ends the wait as if time had run out.
				return false;
			}
		}
	}
}
