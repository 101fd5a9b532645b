/*
 * Forwards each print call straight to an external printer service bound over AIDL, passing one
 * shared callback whose methods ignore every result. The service stub is set asynchronously by
 * onServiceConnected, so calls made before it arrives, or after destroy(), hit a null field and
 * return false. Text calls split their input on newlines and wrap after each piece. end() wraps
 * one line and fires the start and done events immediately, and print() with no arguments returns
 * false.
 */
package com.zentevel.webpos.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.List;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class Printer_V1sG implements Printer {

	private MainService service;
	private IWoyouService mService;
	/**
	 * Created in init() and passed to every remote call; its three methods are empty, so results
	 * and raised errors are never seen.
	 */
	private ICallback callback = null;
	public Boolean initStatus = false;

	private ServiceConnection connectService = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IWoyouService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	public Printer_V1sG(MainService service) {
		this.service = service;
		// init() always returns true, so initStatus only shows that binding was requested.
		this.initStatus = this.init();
	}

	@Override
	public String getDriverName() {
		return this.getClass().getSimpleName().substring(8);
	}

	@Override
	public String getDeviceName() {
		return "V1sG";
	}

	@Override
	public String getDeviceAddress() {
		return "internal";
	}

	@Override
	public Boolean getDeviceStatus() {
		return this.mService != null;
	}

	@Override
	public void bluetoothReceiver(Intent intent) {
	}

	@Override
	public Boolean init() {
		this.callback = new ICallback.Stub() {
			@Override
			public void onRunResult(boolean isSuccess) throws RemoteException {
			}

			@Override
			public void onReturnString(String result) throws RemoteException {
			}

			@Override
			public void onRaiseException(int code, String msg) throws RemoteException {
			}
		};
		Intent intent = new Intent();
		intent.setPackage("woyou.aidlservice.jiuiv5");
		intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
		// The stub is delivered later through connectService, not before this call returns.
		this.service.bindService(intent, this.connectService, Context.BIND_AUTO_CREATE);
		return true;
	}

	@Override
	public Boolean destroy() {
		this.service.unbindService(this.connectService);
		this.mService = null;
		return true;
	}

	@Override
	public Boolean start() {
		try {
			this.mService.printerInit(this.callback);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public Boolean end(long id) {
		try {
			// Wraps one line to end the job, then fires JOB_STARTED and JOB_DONE at once, with no
			// result from the callback.
			this.mService.lineWrap(1, this.callback);
			this.service.webExtensionEvent("printer.JOB_STARTED", id);
			this.service.webExtensionEvent("printer.JOB_DONE", id);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public Boolean print() {
		return false;
	}

	@Override
	public Boolean print(Bitmap bmp) {
		try {
			this.mService.printBitmap(bmp, this.callback);
			// Blocks the caller for app.image_print_delay milliseconds, 1000 by default.
			Thread.sleep(Integer.parseInt(this.service.prefs.getString("app.image_print_delay", "1000")));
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
			this.mService.setAlignment(align, this.callback);
			// Each newline-separated piece is printed and wrapped separately; split drops trailing
			// empty pieces, so a final newline adds no blank line.
			String[] lines = line.split("\n");
			for (String l : lines) {
				// size is passed on as given, with no clamping.
				this.mService.printTextWithFont(l, "gh", size, this.callback);
				this.mService.lineWrap(1, this.callback);
			}
			// Alignment goes back to 0, so later calls start from that value.
			this.mService.setAlignment(0, this.callback);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public Boolean print(String line) {
		try {
			String[] lines = line.split("\n");
			for (String l : lines) {
				this.mService.printText(l, this.callback);
				this.mService.lineWrap(1, this.callback);
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public Boolean print(int lines) {
		try {
			// Requests the given number of line wraps directly.
			this.mService.lineWrap(lines, this.callback);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public Boolean print(byte[] bytes) {
		try {
			this.mService.sendRAWData(bytes, this.callback);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
}
