/*
 * Drives the launcher's command and event layer end to end under Robolectric. Each test builds a
 * PosBrowser and sends either JSON commands through command() or numbered requests through send(),
 * then checks the reply and the events collected in browser.events. Printed output is checked at
 * the far end: ESC/POS jobs through the output sink of a shadowed Bluetooth socket, and the
 * built-in print services through one stream that their binders write to. Asynchronous work such
 * as binding, socket threads, job completion and SMS broadcasts is waited on with PosBrowser.await
 * before asserting. Preferences are shared between test and service: they are set before a connect
 * to steer the choice of driver and device, and read afterwards to check what the service stored.
 */
package com.zentevel.webpos.launcher;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Base64;

import com.iposprinter.iposprinterservice.PosPrinterService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import woyou.aidlservice.jiuiv5.WoyouService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
	/**
	 * Bluetooth address of the printer that escJob bonds; after a job it is expected back in
	 * app.last_printer as name|address.
	 */
	private static final String PRINTER = "00:11:22:33:44:55";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Robolectric builds a fresh application for each test, so preferences written through this do
	 * not carry over from one test to the next.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** The events of one action, each one's data. */
	private static String[] events(PosBrowser browser, String action) {
		// Keeps the data string of each recorded event with this action, in order. optString gives
		// "" where an event lacks action or data, so such an event never matches a named action.
		return browser.events.stream().filter(e -> e.optString("action").equals(action)).map(e -> e.optString("data")).toArray(String[]::new);
	}

	private static boolean has(PosBrowser browser, String action) {
		return events(browser, action).length > 0;
	}

	/**
	 * Parses the data of the latest event with this action. With no such event the index is -1 and
	 * the call throws, so callers wait for the event first.
	 */
	private static JSONObject data(PosBrowser browser, String action) throws Exception {
		String[] data = events(browser, action);
		return new JSONObject(data[data.length - 1]);
	}

	/** A bonded Bluetooth printer; returns the stream of what its socket receives. */
	private static InputStream bondedPrinter(String address, String name) throws Exception {
		// getRemoteDevice makes a device object for any valid address; the shadow setters then
		// make it look named and paired.
		BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(printer).setName(name);
		shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
		// Returns the sink of the socket made here, and escJob reads the job's printed bytes from
		// it.
		return shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
	}

	/** Runs one ESC/POS job of the given commands and returns the bytes that the printer received. */
	private byte[] escJob(PosBrowser browser, long id, String... commands) throws Exception {
		InputStream printed = bondedPrinter(PRINTER, "Printer");
		// With the ESC driver and an address, connect must report connected at once, unlike the
		// service drivers in builtInPrintServicesPrintTheJob, which need a bind first.
		assertTrue(browser.command("{\"id\":1,\"cmd\":\"printer.connect\",\"args\":[\"" + PRINTER + "\",\"ESC\"]}").getJSONObject("data").getBoolean("connected"));
		browser.command("{\"id\":2,\"cmd\":\"printer.start\"}");
		for(String command : commands) {
			// Each command of the job must be accepted; a false success fails the test before the
			// job is ended.
			assertTrue(browser.command(command).getBoolean("success"));
		}
		// The id given to printer.end is expected back as the data of printer.JOB_STARTED and
		// printer.JOB_DONE.
		browser.command("{\"id\":3,\"cmd\":\"printer.end\",\"args\":[" + id + "]}");
		// Printing finishes asynchronously, so the bytes are read only after JOB_DONE, when the
		// whole job should be in the sink.
		assertTrue(PosBrowser.await(() -> has(browser, "printer.JOB_DONE"), 10000));
		byte[] bytes = new byte[printed.available()];
		printed.read(bytes);
		return bytes;
	}

	private static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		// The cast keeps the low 8 bits, so values from 0x80 to 0xFF can be written as plain ints
		// such as 0x80.
		for(int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
		return bytes;
	}

	@Test
	public void initPingInfoAndCommandFromUri() throws Exception {
		// Written before the browser exists, so the settings in the first reply must already carry
		// it.
		prefs.edit().putString("app.orientation", "portrait").commit();
		PosBrowser browser = new PosBrowser(null);
		// Request 0 answers with JSON holding the stored prefs and the runtime settings. The test
		// checks one stored pref and that JavaScript is enabled.
		Bundle init = browser.send(0, "x", null);
		assertTrue(init.getBoolean("success"));
		JSONObject settings = new JSONObject(init.getString("data"));
		assertEquals("portrait", settings.getJSONObject("prefs").getString("app.orientation"));
		assertTrue(settings.getJSONObject("settings").getJSONObject("runtime").getBoolean("setJavaScriptEnabled"));
		assertTrue(browser.send(3, "x", null).getBoolean("success"));

		// Drops the start-up events so that the count below sees only the two requests that
		// follow.
		browser.events.clear();
		browser.send(2, "type", "os");
		browser.send(2, "type", "getClass");
		// Only the os request should yield an event; getClass is expected to produce none.
		assertEquals(1, browser.events.size());
		// 35 is the SDK level this test expects Robolectric to report.
		assertEquals(35, data(browser, "custom.INFO_OS").getInt("sdk"));

		File json = new File(app.getCacheDir(), "cmd.json");
		// The command is read from a file URI rather than passed inline. The reply still echoes id
		// 42 and names the unknown command in its error.
		Files.write(json.toPath(), "{\"id\":42,\"cmd\":\"printer.bogus\",\"args\":[]}".getBytes());
		JSONObject reply = new JSONObject(browser.send(1, "json-uri", Uri.fromFile(json).toString()).getString("json"));
		assertEquals(42, reply.getInt("id"));
		assertFalse(reply.getBoolean("success"));
		assertEquals("unknown command: printer.bogus", reply.getString("error"));
		// Starting a job before any printer.connect is refused with an error.
		assertEquals("printer not connected", browser.command("{\"id\":1,\"cmd\":\"printer.start\"}").getString("error"));
	}

	@Test
	public void escJobReachesTheBondedPrinter() throws Exception {
		PosBrowser browser = new PosBrowser(null);
		byte[] printed = escJob(browser, 9, "{\"id\":4,\"cmd\":\"printer.print\",\"args\":[\"Hi\"]}");
		// The first ten bytes match the opening of escSnapsTextSizesAndRastersImages, so they come
		// from starting the job. The text "Hi" follows, then the bytes that close the line and the
		// job.
		assertArrayEquals(bytes(0x1b, 0x40, 0x1b, 0x33, 0, 0x1c, 0x2e, 0x1b, 0x74, 0, 'H', 'i', 0x1b, 0x64, 1,
				0x1b, 0x33, 0x14, 0x1b, 0x64, 2, 0x1b, 0x33, 0), printed);
		assertArrayEquals(new String[] { "9" }, events(browser, "printer.JOB_STARTED"));
		assertArrayEquals(new String[] { "9" }, events(browser, "printer.JOB_DONE"));
		// A successful connect saves the printer as name|address, the form that
		// escPicksTheLastPrinterElseTheLikeliestDevice also uses.
		assertEquals("Printer|" + PRINTER, prefs.getString("app.last_printer", null));
	}

	@Test
	public void builtInPrintServicesPrintTheJob() throws Exception {
		// Both service binders write to this one stream, so its lines record the calls of both
		// services in the order they were made.
		ByteArrayOutputStream calls = new ByteArrayOutputStream();
		Try.bind(app, "woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.IWoyouService", new WoyouService(new PrintStream(calls, true)));
		Try.bind(app, "com.iposprinter.iposprinterservice", "com.iposprinter.iposprinterservice.IPosPrintService", new PosPrinterService(new PrintStream(calls, true)));
		PosBrowser browser = new PosBrowser(null);
		// A null address with driver V1SG; the reply names the driver V1sG, so the driver name is
		// matched without regard to case.
		JSONObject status = browser.command("{\"id\":1,\"cmd\":\"printer.connect\",\"args\":[null,\"V1SG\"]}").getJSONObject("data");
		assertEquals("V1sG", status.getString("driver"));
		assertFalse(status.getBoolean("connected")); // not bound yet
		// The condition never holds, so await just waits out its 100 ms, giving the asynchronous
		// bind time to finish.
		PosBrowser.await(() -> false, 100);
		assertTrue(browser.command("{\"id\":2,\"cmd\":\"printer.status\"}").getJSONObject("data").getBoolean("connected"));
		browser.command("{\"id\":3,\"cmd\":\"printer.start\"}");
		browser.command("{\"id\":4,\"cmd\":\"printer.print\",\"args\":[\"Total\",1,24,1]}");
		browser.command("{\"id\":5,\"cmd\":\"printer.end\",\"args\":[5]}");
		PosBrowser.await(() -> has(browser, "printer.JOB_DONE"), 1000);
		// The log echoes the print args 1, 24 and 1 as align, size and feed. After the text the
		// alignment returns to 0, and one more feed follows.
		assertEquals("woyou: init\nwoyou: align 1\nwoyou: text Total size 24\nwoyou: feed 1\nwoyou: align 0\nwoyou: feed 1\n", calls.toString());
		assertArrayEquals(new String[] { "5" }, events(browser, "printer.JOB_DONE"));

		calls.reset();
		// Connecting with Q2 replaces the V1sG printer. No printer.start is sent afterwards, yet
		// each call below is expected to reach the service.
		assertEquals("Q2", browser.command("{\"id\":6,\"cmd\":\"printer.connect\",\"args\":[\"" + PRINTER + "\",\"Q2\"]}").getJSONObject("data").getString("driver"));
		PosBrowser.await(() -> false, 100);
		browser.command("{\"id\":7,\"cmd\":\"printer.print\",\"args\":[\"Q\",2,30,1]}");
		browser.command("{\"id\":8,\"cmd\":\"printer.feed\",\"args\":[3]}");
		browser.command("{\"id\":9,\"cmd\":\"printer.raw\",\"args\":[\"AQID\"]}");
		// Size 30 is expected as 32, feed 3 as one blank of height 60, and the four base64
		// characters AQID as 3 raw bytes.
		assertEquals("iposprinter: text Q size 32 align 2\niposprinter: blank 1x60\niposprinter: raw 3 bytes\n", calls.toString());
	}

	@Test
	public void socketExchangesLines() throws Exception {
		// Port 0 lets the system pick a free port, which is read back later with getLocalPort.
		ServerSocket server = new ServerSocket(0);
		Thread peer = new Thread(() -> {
			try(Socket socket = server.accept()) {
				// The peer answers the first byte it receives with "got ", that byte and a
				// newline.
				socket.getOutputStream().write(("got " + (char) socket.getInputStream().read() + "\n").getBytes());
				socket.getInputStream().read(); // open until the app closes it
			} catch(Exception ignored) {}
		});
		peer.start();
		PosBrowser browser = new PosBrowser(null);
		// socket.open takes host, port and timeout and returns an id straight away; CONNECTED
		// arrives later as an event.
		String id = browser.command("{\"id\":1,\"cmd\":\"socket.open\",\"args\":[\"127.0.0.1\"," + server.getLocalPort() + ",2000]}").getString("data");
		assertTrue(PosBrowser.await(() -> has(browser, "socket.CONNECTED"), 5000));
		// eA== is the base64 form of the single byte x, which the peer echoes back as "got x".
		browser.command("{\"id\":2,\"cmd\":\"socket.send\",\"args\":[\"" + id + "\",\"eA==\"]}");
		assertTrue(PosBrowser.await(() -> has(browser, "socket.DATA"), 5000));
		// Received bytes come base64-encoded in the data field of the DATA event.
		assertEquals("got x\n", new String(Base64.decode(data(browser, "socket.DATA").getString("data"), 0)));
		browser.command("{\"id\":3,\"cmd\":\"socket.close\",\"args\":[\"" + id + "\"]}");
		PosBrowser.await(() -> false, 500);
		// Exactly one CLOSED event, tagged with this id, and no ERROR, so an orderly close is not
		// reported as a failure.
		assertEquals(1, events(browser, "socket.CLOSED").length);
		assertEquals(id, data(browser, "socket.CLOSED").getString("id"));
		assertFalse(has(browser, "socket.ERROR"));
		// Closed while it waits for its first data: closed once, still with no error
		String idle = browser.command("{\"id\":4,\"cmd\":\"socket.open\",\"args\":[\"127.0.0.1\"," + server.getLocalPort() + ",2000]}").getString("data");
		// The peer thread accepts only once, but the listening socket's backlog still completes
		// this second connection. The app's socket therefore waits for data that never comes until
		// it is closed.
		assertTrue(PosBrowser.await(() -> events(browser, "socket.CONNECTED").length == 2, 5000));
		browser.command("{\"id\":5,\"cmd\":\"socket.close\",\"args\":[\"" + idle + "\"]}");
		PosBrowser.await(() -> false, 500);
		assertEquals(2, events(browser, "socket.CLOSED").length);
		assertFalse(has(browser, "socket.ERROR"));
		// Both closed sockets must have been removed from the service's table.
		assertTrue(browser.service.sockets.isEmpty());
		server.close();
	}

	@Test
	public void socketWithPortZeroGivesOneError() throws Exception {
		PosBrowser browser = new PosBrowser(null);
		// A connect to port 0 fails; the test waits the full second to be sure the failure is
		// reported only once.
		browser.command("{\"id\":1,\"cmd\":\"socket.open\",\"args\":[\"127.0.0.1\",0,1000]}");
		PosBrowser.await(() -> false, 1000);
		assertEquals(1, events(browser, "socket.ERROR").length);
		assertEquals("Invalid port", data(browser, "socket.ERROR").getString("message"));
	}

	@Test
	public void smsResultsComeBackAsEvents() throws Exception {
		PosBrowser browser = new PosBrowser(null);
		assertTrue(browser.command("{\"id\":1,\"cmd\":\"sms.send\",\"args\":[\"5550100\",\"Receipt\"]}").getBoolean("success"));
		// Robolectric's shadow keeps the parameters of the last text sent, including the pending
		// intents the app attached.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("Receipt", sms.getText());
		// Firing both intents by hand supplies the results the system would report. Each should
		// come back as a custom event with a worded result code and the number.
		sms.getSentIntent().send(app, Activity.RESULT_OK, null);
		sms.getDeliveryIntent().send(app, Activity.RESULT_CANCELED, null);
		// Only delivery is awaited, since the sent intent was fired first.
		PosBrowser.await(() -> has(browser, "custom.ACTION_SMS_DELIVERY"), 1000);
		assertEquals("OK", data(browser, "custom.ACTION_SMS_SENT").getString("resultCode"));
		assertEquals("5550100", data(browser, "custom.ACTION_SMS_SENT").getString("number"));
		assertEquals("SMS delivery cancelled", data(browser, "custom.ACTION_SMS_DELIVERY").getString("resultCode"));
	}

	@Test
	public void driverFollowsTheDeviceModelAndAppDrivers() throws Exception {
		// Posing as a SUNMI V2 with no app.drivers set, the default choice is the V1sG printer.
		ShadowBuild.setManufacturer("SUNMI");
		ShadowBuild.setBrand("SUNMI");
		ShadowBuild.setModel("V2");
		MainService service = new PosBrowser(null).service;
		service.printerConnect(null, null);
		assertTrue(service.printer instanceof Printer_V1sG);

		// The entry for this device picks Q2. A force. key overwrites the stored pref, while a
		// plain key only fills a missing one: max_width stays 300 and max_height becomes 5.
		// system.url is not copied at all.
		prefs.edit().putString("printer.max_width", "300").putString("app.drivers", "{\"SUNMI|SUNMI|V2|\":{\"driver\":\"Q2\","
				+ "\"force.printer.auto_feed\":\"0\",\"printer.max_width\":\"200\",\"printer.max_height\":\"5\",\"system.url\":\"x\"}}").commit();
		// Cleared before each reconnect, so the assertion checks the printer that this connect
		// chose.
		service.printer = null;
		service.printerConnect(null, null);
		assertTrue(service.printer instanceof Printer_Q2);
		assertEquals("0", prefs.getString("printer.auto_feed", null));
		assertEquals("300", prefs.getString("printer.max_width", null));
		assertEquals("5", prefs.getString("printer.max_height", null));
		assertFalse(prefs.contains("system.url"));

		prefs.edit().putString("app.drivers", "{\"default\":{\"driver\":\"ESC\"}}").commit();
		service.printer = null;
		// An explicit driver argument wins over the default entry in app.drivers.
		service.printerConnect(null, "V1SG");
		assertTrue(service.printer instanceof Printer_V1sG);
	}

	@Test
	public void escPicksTheLastPrinterElseTheLikeliestDevice() throws Exception {
		bondedPrinter("00:11:22:33:44:66", "Last");
		prefs.edit().putString("app.last_printer", "Last|00:11:22:33:44:66").commit();
		PosBrowser browser = new PosBrowser(null);
		browser.service.printerConnect(null, "ESC");
		// With a saved last printer that is bonded, ESC uses its address.
		assertEquals("00:11:22:33:44:66", browser.service.printer.getDeviceAddress());

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice imaging = adapter.getRemoteDevice("00:11:22:33:44:77");
		// imaging gets a class value but no name and no bond; inner is named and bonded but has
		// class 0.
		shadowOf(imaging).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ReflectionHelpers.ClassParameter.from(int.class, 263808)));
		BluetoothDevice inner = adapter.getRemoteDevice("00:11:22:33:44:88");
		shadowOf(inner).setName("InnerPrinter");
		shadowOf(inner).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(inner).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ReflectionHelpers.ClassParameter.from(int.class, 0)));
		// Both are put straight into the service's device list, which it scores when no last
		// printer is saved.
		browser.service.bluetoothDevices.addAll(Arrays.asList(inner, imaging));
		prefs.edit().remove("app.last_printer").commit();
		browser.service.printer = null;
		browser.service.printerConnect(null, "ESC");
		// the printer class outscores a bonded "InnerPrinter", and an unbonded device is bonded first
		assertEquals("00:11:22:33:44:77", browser.service.printer.getDeviceAddress());
		PosBrowser.await(() -> has(browser, "custom.PRINTER_BONDING"), 1000);
		// The bonding event reads name|address, with the unset name written as null.
		assertArrayEquals(new String[] { "null|00:11:22:33:44:77" }, events(browser, "custom.PRINTER_BONDING"));
	}

	@Test
	public void escSnapsTextSizesAndRastersImages() throws Exception {
		// Auto feed is off, so no extra feed bytes follow the image.
		prefs.edit().putString("printer.auto_feed", "0").commit();
		// A 10x2 white image with black pixels at (0,0) and (9,1), sent as base64 PNG.
		Bitmap image = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.WHITE);
		image.setPixel(0, 0, Color.BLACK);
		image.setPixel(9, 1, Color.BLACK);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		byte[] printed = escJob(new PosBrowser(null), 1,
				"{\"id\":4,\"cmd\":\"printer.print\",\"args\":[\"a\",7,18,1]}",
				"{\"id\":5,\"cmd\":\"printer.print\",\"args\":[\"b\",2,32,1]}",
				"{\"id\":6,\"cmd\":\"printer.image\",\"args\":[\"" + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\"]}");
		// Expected after each text line: the same nine bytes, whatever settings that line used.
		byte[] reset = bytes(0x1b, 0x61, 0, 0x1b, 0x4d, 0, 0x1b, 0x21, 0);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(bytes(0x1b, 0x40, 0x1b, 0x33, 0, 0x1c, 0x2e, 0x1b, 0x74, 0));
		// Where "b", with args 2 and 32, gets 2 and 24, "a", with args 7 and 18, gets 0 and 0. So
		// 7 is treated like 0, and 18 and 32 snap to different sizes.
		expected.write(bytes(0x1b, 0x61, 0, 0x1b, 0x4d, 1, 0x1b, 0x21, 0, 'a', 0x1b, 0x64, 1));
		expected.write(reset);
		expected.write(bytes(0x1b, 0x61, 2, 0x1b, 0x4d, 1, 0x1b, 0x21, 24, 'b', 0x1b, 0x64, 1));
		expected.write(reset);
		// Ten pixels need two bytes per row. Pixel (0,0) is the top bit of row 0's first byte,
		// 0x80. Pixel (9,1) is bit 9 - 8 = 1 from the top of row 1's second byte, 0x40.
		expected.write(bytes(29, 118, 48, 0, 2, 0, 2, 0, 0x80, 0, 0, 0x40, 0));
		assertArrayEquals(expected.toByteArray(), printed);
	}

	@Test
	public void errorsAreWordedByTheLogLevels() throws Exception {
		PosBrowser browser = new PosBrowser(null);
		MainService service = browser.service;
		Exception error = new Exception("printer on fire");
		// With no log prefs set, level 1 gives the error's bare message.
		assertEquals("printer on fire", service.error(1, error));
		// app.log trace turns on full detail. A level key set to disabled silences that level, and
		// one set to a key such as socket_connection_failed replaces the message with its wording.
		prefs.edit().putString("app.log", "trace").putString("app.log.notice", "disabled").putString("app.log.debug", "socket_connection_failed").commit();
		// Under trace, level 0 gives the full stack trace.
		assertTrue(service.error(0, error).startsWith("java.lang.Exception: printer on fire\n\tat "));
		// Level 2 comes out empty, in line with notice being disabled.
		assertEquals("", service.error(2, error));
		assertEquals("Socket connection failed", service.error(3, error));
		// errorEvent sends the same wording as a custom.ERROR event, with level 3 named as debug.
		service.errorEvent(3, error);
		PosBrowser.await(() -> false, 50);
		assertEquals("debug", data(browser, "custom.ERROR").getString("level"));
		assertEquals("Socket connection failed", data(browser, "custom.ERROR").getString("message"));
	}
}
