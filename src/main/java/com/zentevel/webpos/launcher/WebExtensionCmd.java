/*
 * Maps a command name and its JSON argument array to printer, socket or SMS actions on the shared
 * MainService. execute wraps run so that every outcome becomes a single reply object. Every
 * printer command goes through printer(), which fails while service.printer is null. Sockets are
 * kept in service.sockets under ids that socketOpen counts up from 1. Each socket's life is
 * reported back as socket.* broadcast events carrying that id.
 */
package com.zentevel.webpos.launcher;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.telephony.SmsManager;
import android.util.Base64;

import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the commands that the POS browser sends: {"success":true,"data":...} or
 * {"success":false,"error":...}.
 */
public class WebExtensionCmd {
	private final MainService service;
	/**
	 * Counts up per instance, giving ids "1", "2" and so on, with none reused.
	 */
	private int lastSocketId = 0;

	public WebExtensionCmd(MainService service) {
		this.service = service;
	}

	public JSONObject execute(String cmd, JSONArray args) {
		JSONObject resp = new JSONObject();
		// If even building the reply fails, it is returned as far as it got.
		try {
			try {
				resp.put("data", run(cmd, args));
				resp.put("success", true);
			} catch(Exception e) {
				resp.put("success", false);
				// The error text is whatever service.error returns for the exception at alert
				// level.
				resp.put("error", service.error(Common.LEVEL_ALERT, e));
			}
		} catch(Exception e) {}
		return resp;
	}

	private Printer printer() throws Exception {
		if(null == service.printer) {
			throw new Exception("printer not connected");
		}
		return service.printer;
	}

	private String string(JSONArray args, int index) throws Exception {
		// A JSON null or an index past the end both give null.
		return args.isNull(index) ? null : args.getString(index);
	}

	private Object run(String cmd, JSONArray args) throws Exception {
		switch(cmd) {
			case "printer.connect":
				String address = string(args, 0);
				// A null address passes a null device on; the second argument is passed on as
				// given.
				service.printerConnect(address == null ? null : service.btAdapter.getRemoteDevice(address), string(args, 1));
				// fall through: the reply is the status
			case "printer.status":
				Printer connected = printer();
				JSONObject status = new JSONObject();
				status.put("connected", connected.getDeviceStatus());
				status.put("driver", connected.getDriverName());
				status.put("name", connected.getDeviceName());
				status.put("address", connected.getDeviceAddress());
				return status;
			case "printer.start":
				return printer().start();
			case "printer.print":
				// The four-argument form needs all of text and three ints; a call with two or
				// three arguments fails on the missing index.
				if(args.length() > 1) {
					return printer().print(args.getString(0), args.getInt(1), args.getInt(2), args.getInt(3));
				}
				return printer().print(args.getString(0));
			case "printer.image":
				// Decodes the Base64 image bytes into a bitmap.
				byte[] image = Base64.decode(args.getString(0), Base64.DEFAULT);
				return printer().print(BitmapFactory.decodeByteArray(image, 0, image.length));
			case "printer.raw":
				return printer().print(Base64.decode(args.getString(0), Base64.DEFAULT));
			case "printer.feed":
				return printer().print(args.getInt(0));
			case "printer.reprint":
				return printer().print();
			case "printer.end":
				return printer().end(args.getLong(0));
			case "socket.open":
				// The third argument is optional and becomes -1 when absent; a null host is passed
				// on as null.
				return socketOpen(string(args, 0), args.getInt(1), args.optInt(2, -1));
			case "socket.send":
				socket(args.getString(0)).send(Base64.decode(args.getString(1), Base64.DEFAULT));
				return true;
			case "socket.close":
				socket(args.getString(0)).close();
				return true;
			case "sms.send":
				String number = args.getString(0);
				// Request code 0 is shared, but the two actions differ, so the sent and delivery
				// PendingIntents are distinct. A later send updates each one's number extra in
				// place.
				SmsManager.getDefault().sendTextMessage(number, null, args.getString(1),
						PendingIntent.getBroadcast(service, 0, new Intent("custom.ACTION_SMS_SENT").putExtra("number", number), PendingIntent.FLAG_UPDATE_CURRENT),
						PendingIntent.getBroadcast(service, 0, new Intent("custom.ACTION_SMS_DELIVERY").putExtra("number", number), PendingIntent.FLAG_UPDATE_CURRENT));
				return true;
			default:
				// An unknown name ends up as an error reply through execute.
				throw new Exception("unknown command: " + cmd);
		}
	}

	private SocketAsync socket(String id) throws Exception {
		SocketAsync socket = service.sockets.get(id);
		if(null == socket) {
			throw new Exception("unknown socket: " + id);
		}
		return socket;
	}

	private String socketOpen(String host, int port, int timeout) {
		// Pre-increment, so the first socket's id is "1".
		final String id = String.valueOf(++lastSocketId);
		SocketAsync socket = new SocketAsync(service, host, port, timeout, new SocketAsync.AsyncResponse() {
			private void event(String action, String key, Object value) {
				try {
					JSONObject data = new JSONObject();
					data.put("id", id);
					if(null != key) {
						// Without a key the event data holds only the id.
						data.put(key, value);
					}
					service.webExtensionEvent(action, data);
				} catch(Exception e) {}
			}

			@Override
			public void connected(Socket connection) {
				event("socket.CONNECTED", null, null);
			}

			@Override
			public void dataReceived(byte[] data) {
				event("socket.DATA", "data", Base64.encodeToString(data, Base64.NO_WRAP));
			}

			@Override
			public void closed() {
				// The socket is removed before the event, so a browser reacting to socket.CLOSED
				// can no longer use that id.
				service.sockets.remove(id);
				event("socket.CLOSED", null, null);
			}

			@Override
			public void error(Exception ex) {
				event("socket.ERROR", "message", service.error(Common.LEVEL_ALERT, ex));
			}
		});
		// Registered before the task starts, so a closed callback always finds an entry to remove.
		service.sockets.put(id, socket);
		// Each socket reads until it closes, so each gets a thread of its own
		socket.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return id;
	}
}
