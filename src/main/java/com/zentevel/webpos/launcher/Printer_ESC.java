/*
 * Drives a Bluetooth receipt printer over an RFCOMM socket by building ESC-style byte commands.
 * init() finds a device from the btDevice field, the saved app.last_printer value, a score over
 * known devices or a discovery run, then bonds it if needed and opens the socket.
 * bluetoothReceiver() re-runs init() when bonding or a requested discovery completes, and closes
 * the socket on disconnect. start() resets the shared pool with setup bytes, the print overloads
 * append chunks to it, and end() hands a copy to a single-thread executor that writes the chunks
 * in order and reports progress events.
 */
package com.zentevel.webpos.launcher;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.ParcelUuid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Printer_ESC implements Printer {

	private static final String DEFAULT_POOL_WAIT = "50";
	private static final String DEFAULT_AUTO_FEED = "2";
	/**
	 * Bit pattern tested against the device's Bluetooth class value in getDevice(); a device gains
	 * 3 points only when every bit of it is set there.
	 */
	static final private int btPrinterMask = 263808;
	/**
	 * Service UUID used to open the RFCOMM socket in init(); a device that advertises it also
	 * gains 3 points in getDevice().
	 */
	static final private UUID btUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * UUID entries equal to this add a single point each in getDevice().
	 */
	static final private UUID btUUID_empty = UUID.fromString("00000000-0000-0000-0000-000000000000");
	private final MainService service;
	private final BluetoothAdapter btAdapter;
	private BluetoothDevice btDevice;
	private BluetoothSocket btSocket = null;
	private OutputStream btOutput = null;
	/**
	 * Chunks of the job being built between start() and end(); the print overloads append here,
	 * except print() and print(byte[]).
	 */
	private final List<byte[]> pool;
	/**
	 * Copy of the chunks of the last job passed to end(), kept with lastId so print() can send it
	 * again.
	 */
	private final List<byte[]> lastPool;
	private long lastId;
	/**
	 * Single worker thread, so jobs are written one after another in the order end() or print()
	 * submitted them.
	 */
	private final ExecutorService printerExecutor;
	/**
	 * Set by getDevice() when it needs discovery; ACTION_DISCOVERY_FINISHED clears it and retries
	 * init() once.
	 */
	private Boolean connectOnDiscovery = false;

	/**
	 * The chunks are copied because end() clears the shared pool right after submitting.
	 * printer.pool_wait milliseconds are slept before the first chunk and after each one. Any
	 * exception ends the job with an error event and no JOB_DONE event.
	 */
	class PrinterRunnable implements Runnable {
		/**
		 * Shadows the outer pool, so run() only ever sees this private copy.
		 */
		List<byte[]> pool;
		long id;

		public PrinterRunnable(List<byte[]> p, long i) {
			pool = new ArrayList<byte[]>();
			pool.addAll(p);
			id = i;
		}

		@Override
		public void run() {
			try {
				service.webExtensionEvent("printer.JOB_STARTED", id);
				// The pause is read when the job runs, so a changed preference applies to the next
				// job; with the default 50 and three chunks, run() sleeps four times for 50 ms.
				int waitInt =
						Integer.parseInt(service.prefs.getString("printer.pool_wait", Printer_ESC.DEFAULT_POOL_WAIT));
				if (waitInt > 0) {
					Thread.sleep(waitInt);
				}
				for (byte[] chunk : pool) {
					// btOutput is read when the job runs, not when it was queued, so a socket
					// closed in between makes this write throw and the job ends in the catch.
					btOutput.write(chunk);
					if (waitInt > 0) {
						Thread.sleep(waitInt);
					}
					service.webExtensionEvent("printer.JOB_PRINTING", id);
				}
				btOutput.flush();
				service.webExtensionEvent("printer.JOB_DONE", id);
			} catch (Exception ex) {
				service.errorEvent(Common.LEVEL_ALERT, ex);
			}
		}
	}

	/**
	 * btDevice may be null here; init() runs at once and may start bonding or discovery instead of
	 * connecting, leaving later broadcasts to finish the connection.
	 */
	public Printer_ESC(MainService service, BluetoothDevice btDevice) {
		this.service = service;
		this.btAdapter = BluetoothAdapter.getDefaultAdapter();
		this.btDevice = btDevice;
		this.pool = new ArrayList();
		this.lastPool = new ArrayList();
		this.printerExecutor = Executors.newSingleThreadExecutor();
		this.init();
	}

	@Override
	public void bluetoothReceiver(Intent intent) {
		String action = intent.getAction();

		// A finished bond for this device re-enters init(), which had returned false after calling
		// createBond().
		if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
			final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			if (state == BluetoothDevice.BOND_BONDED && device.equals(this.btDevice)) {
				service.webExtensionEvent("custom.PRINTER_BONDED", null);
				this.init();
			}
		} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Closing here makes getDeviceStatus() report false and forces the next init() to open
			// a new socket.
			if (device.equals(this.btDevice)) {
				service.webExtensionEvent("custom.PRINTER_DISCONNECTED", null);
				this.socketClose();
			}
		} else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
			// Retries only when getDevice() asked for the discovery, so scans started elsewhere do
			// not trigger a connect.
			if (this.connectOnDiscovery) {
				this.connectOnDiscovery = false;
				this.init();
			}
		}
	}

	@Override
	public String getDriverName() {
		// Drops the eight characters of "Printer_", so Printer_ESC yields "ESC".
		return this.getClass().getSimpleName().substring(8);
	}

	@Override
	public String getDeviceName() {
		return (this.btDevice == null ? null : this.btDevice.getName());
	}

	@Override
	public String getDeviceAddress() {
		return (this.btDevice == null ? null : this.btDevice.getAddress());
	}

	@Override
	public Boolean getDeviceStatus() {
		if (this.btDevice == null || this.btSocket == null || this.btOutput == null || !this.btSocket.isConnected()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns null both when no device scores above zero and when discovery is needed; only the
	 * second case sets connectOnDiscovery.
	 */
	private BluetoothDevice getDevice() {
		if (this.btDevice != null) {
			return this.btDevice;
		} else {
			String strPrinterName = service.prefs.getString("app.last_printer", null);
			service.webExtensionEvent("custom.LAST_PRINTER", (strPrinterName == null ? "" : strPrinterName));
			if (strPrinterName != null) {
				// The saved value has the form name|address, as written by init(); the brackets
				// make the pipe literal, and index 1 is used only if it is a valid address.
				String[] namesArray = strPrinterName.split("[|]");
				if (namesArray.length > 1) {
					if (BluetoothAdapter.checkBluetoothAddress(namesArray[1])) {
						return this.btAdapter.getRemoteDevice(namesArray[1]);
					}
				}
			}

			// Without a device list, or while discovery is running, it asks for discovery,
			// starting it only if the adapter is idle, and returns null.
			if (!service.bluetoothDevices.isEmpty() && !service.btAdapter.isDiscovering()) {
				// score each known device by how likely it is to be a printer
				int points;
				int currentPoints = 0;
				BluetoothDevice maxPointsDevice = null;
				for (BluetoothDevice device : service.bluetoothDevices) {
					points = 0;
					if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
						points++;
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
							points++;
						}
					}
					if (device.getName() != null) {
						if (device.getName().equals("InnerPrinter")) {
							points++;
						}
					}
					// Adds 3 only when all bits of btPrinterMask are set in the class value.
					if ((device.getBluetoothClass().hashCode() & btPrinterMask) == btPrinterMask) {
						points = points + 3;
					}
					if (device.getUuids() != null) {
						// A btUUID match adds 3 and stops the loop, and each btUUID_empty entry
						// seen before it adds 1; a device with no UUID list gets 1 instead.
						// Example: a bonded classic device listing btUUID scores 1 + 1 + 3 = 5.
						for (ParcelUuid uuid : device.getUuids()) {
							if (uuid.getUuid().compareTo(btUUID) == 0) {
								points = points + 3;
								break;
							} else if (uuid.getUuid().compareTo(btUUID_empty) == 0) {
								points++;
							}
						}
					} else {
						points++;
					}
					service.webExtensionEvent("custom.BLUETOOTH_PRINTER_PROBABILITY",
											  device.getName() + "|" + device.getAddress() + "|" + points);
					// The strict comparison keeps the first device on ties and never picks a
					// device with 0 points.
					if (points > currentPoints) {
						currentPoints = points;
						maxPointsDevice = device;
					}
				}
				return maxPointsDevice;
			} else {
				this.connectOnDiscovery = true;
				if (!service.btAdapter.isDiscovering()) {
					service.btAdapter.startDiscovery();
				}
				return null;
			}
		}
	}

	/**
	 * Each close has its own try, so one failure does not skip the rest; a field is nulled only if
	 * its close succeeded.
	 */
	private void socketClose() {
		if (this.btSocket == null) {
			return;
		}
		try {
			this.btSocket.getInputStream().close();
		} catch (Exception ex) {
		}
		try {
			this.btSocket.getOutputStream().close();
			this.btOutput = null;
		} catch (Exception ex) {
		}
		try {
			this.btSocket.close();
			this.btSocket = null;
		} catch (Exception ex) {
		}
	}

	@Override
	public Boolean init() {
		try {
			this.btDevice = this.getDevice();
			if (this.btDevice == null) {
				return false;
			}
			String name = this.btDevice.getName();
			String address = this.btDevice.getAddress();
			// An existing connection to the same device returns early, without events and without
			// saving the preference.
			if (this.btSocket != null && this.btSocket.isConnected() &&
					this.btDevice.equals(this.btSocket.getRemoteDevice())) {
				return true;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// createBond() completes asynchronously; the bond-state broadcast calls init()
				// again once the device is bonded.
				if (this.btDevice.getBondState() == BluetoothDevice.BOND_NONE) {
					this.service.webExtensionEvent("custom.PRINTER_BONDING", name + "|" + address);
					this.btDevice.createBond();
					return false;
				}
			}
			// Discovery is cancelled before connect(), because a running scan slows Bluetooth
			// connections.
			if (this.btAdapter.isDiscovering()) {
				this.service.webExtensionEvent("custom.PRINTER_DISCOVERY_CANCEL", null);
				this.btAdapter.cancelDiscovery();
			}
			if (this.btSocket == null || !this.btSocket.isConnected() ||
					!this.btDevice.equals(this.btSocket.getRemoteDevice())) {
				// Closing first drops any stale socket, such as one left unconnected by an earlier
				// failed connect().
				this.socketClose();
				this.service.webExtensionEvent("custom.PRINTER_CONNECTING", name + "|" + address);
				this.service.webExtensionEvent("custom.PRINTER_SOCKET_CREATE", null);
				this.btSocket = this.btDevice.createRfcommSocketToServiceRecord(btUUID);
				this.service.webExtensionEvent("custom.PRINTER_SOCKET_CONNECT", null);
				try {
					this.btSocket.connect();
				} catch (IOException ex) {
					// Unlike the outer catch, this failure keeps btDevice, so the next init()
					// retries the same printer.
					this.service.webExtensionEvent("custom.PRINTER_POWERCYCLE_NEEDED", this.service.error(Common.LEVEL_ALERT, ex));
					return false;
				}
				this.service.webExtensionEvent("custom.PRINTER_SOCKET_STREAM", null);
				this.btOutput = this.btSocket.getOutputStream();
			}
			this.service.webExtensionEvent("custom.PRINTER_CONNECTED", name + "|" + address);
			SharedPreferences.Editor prefsEdit = this.service.prefs.edit();
			// Stored as name|address, the form getDevice() splits to reconnect when btDevice is
			// null.
			prefsEdit.putString("app.last_printer", name + "|" + address);
			prefsEdit.commit();

			return true;
		} catch (Exception ex) {
			this.service.errorEvent(Common.LEVEL_ALERT, ex);
			// destroy() clears btDevice, so the next init() selects a device afresh.
			this.destroy();
			return false;
		}
	}

	@Override
	public Boolean destroy() {
		try {
			this.socketClose();
			this.btDevice = null;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public Boolean start() {
		try {
			byte[] escJob = {
					0x1b, 0x40, // init
					0x1b, 0x33, 0x00, // line feed = 0
					0x1c, 0x2e, // disable chinese
					0x1b, 0x74, 0x00,}; //CP437
			// Chunks appended since the last end() are discarded, and the job begins with the
			// setup bytes.
			this.pool.clear();
			this.pool.add(escJob);
			return true;
		} catch (Exception ex) {
			this.destroy();
			return false;
		}
	}

	@Override
	public Boolean end(long id) {
		try {
			// The feed is appended before submitting, so it is part of both the printed job and
			// the saved copy; the default 2 feeds two lines through print(int).
			int feed = Integer.parseInt(this.service.prefs.getString("printer.auto_feed", DEFAULT_AUTO_FEED));
			if (feed > 0) {
				this.print(feed);
			}
			this.printerExecutor.submit(new PrinterRunnable(this.pool, id));
			// lastPool is replaced only after a successful submit, so print() repeats the last job
			// that was queued.
			this.lastPool.clear();
			this.lastPool.addAll(this.pool);
			this.lastId = id;
			this.pool.clear();
			return true;
		} catch (Exception ex) {
			return false;
		}

	}

	/**
	 * Low two bytes, little-endian: 45 gives {45, 0} and 300 gives {0x2C, 0x01}; values above
	 * 65535 lose their high bits.
	 */
	private byte[] toBytes(Integer i) {
		return new byte[] {(byte) (i & 0xFF), (byte) ((i & 0xFF00) >> 8),};
	}

	private byte[] toBytes(Bitmap bmp) {
		Integer w = bmp.getWidth(), h = bmp.getHeight();
		// Total packed bytes, with each row padded to whole bytes: a 10 x 2 image needs 2 bytes
		// per row, 4 in all.
		Integer bytewidth = ((w + 7) / 8) * h;

		int[] pixels = new int[w * h];
		byte[] data = new byte[1 + bytewidth];

		int index = -1;

		try {
			bmp.getPixels(pixels, 0, w, 0, 0, w, h);

			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// index advances at x = 0, 8, 16 and so on in every row, so each row starts on
					// a fresh byte.
					if (x % 8 == 0) {
						index++;
					}

					byte value = (byte) (1 << 7 - x % 8);
					int pixel = pixels[y * w + x];
					int red = (pixel & 0x00FF0000) >> 16;
					int green = (pixel & 0x0000FF00) >> 8;
					int blue = (pixel & 0x000000FF);

					// A weighted brightness above 127 leaves the bit at 0 (light), and darker
					// pixels set it; the bit for x is 7 - x % 8, so x = 0 is the high bit.
					value = (byte) ((0.3 * red + 0.59 * green + 0.11 * blue > 127) ? data[index] & ~value : data[index] | value);
					data[index] = value;
				}
			}
			return data;
		} catch (Exception ex) {
			// A null result makes print(Bitmap) fail inside its try and return false.
			return null;
		}
	}

	@Override
	public Boolean print() {
		try {
			// Before any end(), this resubmits an empty copy with id 0.
			this.printerExecutor.submit(new PrinterRunnable(this.lastPool, this.lastId));
			return true;
		} catch (Exception ex) {
			return false;
		}

	}

	@Override
	public Boolean print(Bitmap bmp) {
		Integer w = bmp.getWidth(), h = bmp.getHeight();
		int maxPrinterWidth = Integer.parseInt(this.service.prefs.getString("printer.max_width", "360"));
		int maxPrinterHeight = Integer.parseInt(this.service.prefs.getString("printer.max_height", "9"));
		if (w > maxPrinterWidth) {
			// Scales while keeping the aspect ratio: 720 x 100 with the default 360 gives factor
			// 0.5 and 360 x 50.
			float factor = (float) maxPrinterWidth / w;
			w = Math.round(w * factor);
			h = Math.round(h * factor);
			bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
		}
		if (h > maxPrinterHeight) {
			Boolean ret = true;
			// Slices of at most maxPrinterHeight rows each come back through this method and are
			// encoded one by one; 50 rows with the default 9 give 9, 9, 9, 9, 9, 5. The
			// non-short-circuit & keeps queuing slices after one fails.
			for (int y = 0; y < h; y = y + maxPrinterHeight) {
				Bitmap slice = Bitmap.createBitmap(bmp, 0, y, w, (y + maxPrinterHeight > h ? h - y : maxPrinterHeight));
				ret = ret & this.print(slice);
			}
			return ret;
		}
		byte[] data = this.toBytes(bmp);

		// Width is sent as bytes per row, for example 360 pixels gives 45, which matches the
		// padding in toBytes(Bitmap); height is sent in rows.
		byte[] xL = this.toBytes((w + 7) / 8);

		byte[] yL = this.toBytes(h);

		// Fixed four bytes that precede the width, height and pixel data in every image chunk.
		byte[] header = {
				29,
				118,
				48,
				0,
		};

		try {
			ByteArrayOutputStream imageArray = new ByteArrayOutputStream();
			imageArray.write(header);
			imageArray.write(xL);
			imageArray.write(yL);
			imageArray.write(data);
			this.pool.add(imageArray.toByteArray());
			imageArray.close();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public Boolean print(String line, int align, int size, int width_multiplier) {
		try {
			List<Integer> aligns = Arrays.asList(0, 1, 2);
			if (!aligns.contains(align)) {
				//sanity check for align
				align = 0;
			}
			List<Integer> sizes = Arrays.asList(12, 16, 24, 32, 48);
			// Unlisted sizes snap to a supported one: 13 and below become 12, 14 to 19 become 16,
			// 20 and above become 24. 32 and 48 are kept only when passed exactly.
			if (!sizes.contains(size)) {
				//sanity check for size
				if (size < 14) {
					size = 12;
				} else if (size < 20) {
					size = 16;
				} else {
					// we cheat and use size 24 for anything larger
					size = 24;
				}
			}
			// Size 12 selects font 2, sizes 16 and 32 select font 1, and the others select 0.
			// Sizes 32 and 48 also set size byte 24, so 32 is font 1 at that size and 48 is font 0
			// at it.
			int fontSelect = 0;
			int fontSizeSelect = 0;
			if (size == 12) {
				fontSelect = 2;
			} else if (size == 16 || size == 32) {
				fontSelect = 1;
			}
			if (size == 32 || size == 48) {
				fontSizeSelect = 24;
			}

			byte[] jobEsc = {
					0x1b, 0x61, (byte) align, // align
					0x1b, 0x4d, (byte) fontSelect, // font
					0x1b, 0x21, (byte) fontSizeSelect, // font size
			};

			byte[] resetEsc = {
					0x1b, 0x61, 0x00, // 0 align
					0x1b, 0x4d, 0x00, // font =normal
					0x1b, 0x21, 0x00, // font size = normal
			};

			byte[] lineFeed = {0x1B, 0x64, 0x01,};

			this.pool.add(jobEsc);
			// ISO-8859-1 gives one byte per character; characters outside it become a replacement
			// byte.
			this.pool.add(line.getBytes("ISO-8859-1"));
			this.pool.add(lineFeed);
			// The reset follows the line, so later chunks print with the defaults.
			this.pool.add(resetEsc);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public Boolean print(String line) {
		try {
			byte[] lineFeed = {0x1B, 0x64, 0x01,};
			this.pool.add(line.getBytes("ISO-8859-1"));
			this.pool.add(lineFeed);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public Boolean print(int lines) {
		try {
			// Line spacing is set for the feed and then set back to 0, as in start(). The (byte)
			// cast keeps only 8 bits, so a request for 256 lines becomes 0.
			byte[] lineFeed = {0x1B, 0x33, 0x14, 0x1B, 0x64, (byte) lines, 0x1B, 0x33, 0x00,};

			this.pool.add(lineFeed);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public Boolean print(byte[] bytes) {
		try {
			// Writes straight to the socket on the caller's thread, bypassing pool and executor;
			// with no connection btOutput is null and this returns false.
			this.btOutput.write(bytes);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
}
