/*
 * Forwards each print call straight to an external printer service bound over AIDL, passing one
 * shared callback that ignores all results. The service stub arrives asynchronously in
 * onServiceConnected. Until then, and after destroy() or a disconnect, every print call hits a
 * null field, is caught and returns false, and getDeviceStatus() is false. There is no job pool:
 * start() initialises the printer, end() asks it to print and fires JOB_STARTED then JOB_DONE at
 * once, and print() with no arguments returns false.
 */
package com.zentevel.webpos.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;

import com.iposprinter.iposprinterservice.IPosPrinterCallback;
import com.iposprinter.iposprinterservice.IPosPrinterService;

import java.util.Arrays;
import java.util.List;

public class Printer_Q2 implements Printer {

	private MainService service;
	private IPosPrinterService mIPosPrinterService;
	/**
	 * Created in init() and passed to every remote call; both of its methods are empty, so remote
	 * success or failure is never seen here.
	 */
	private IPosPrinterCallback callback = null;
	public Boolean initStatus = false;

	/**
	 * Only sets or clears mIPosPrinterService, which every print call depends on.
	 */
	private ServiceConnection connectService = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mIPosPrinterService = IPosPrinterService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mIPosPrinterService = null;
		}
	};

	public Printer_Q2(MainService service) {
		this.service = service;
		// initStatus only records that bindService was called, since init() always returns true.
		this.initStatus = this.init();
	}

	@Override
	public String getDriverName() {
		return this.getClass().getSimpleName().substring(8);
	}

	@Override
	public String getDeviceName() {
		return "Q2";
	}

	@Override
	public String getDeviceAddress() {
		return "internal";
	}

	@Override
	public Boolean getDeviceStatus() {
		return this.mIPosPrinterService != null;
	}

	@Override
	public void bluetoothReceiver(Intent intent) {
	}

	@Override
	public Boolean init() {
		this.callback = new IPosPrinterCallback.Stub() {
			@Override
			public void onRunResult(boolean isSuccess) throws RemoteException {
			}

			@Override
			public void onReturnString(String result) throws RemoteException {
			}
		};
		Intent intent = new Intent();
		intent.setPackage("com.iposprinter.iposprinterservice");
		intent.setAction("com.iposprinter.iposprinterservice.IPosPrintService");
		// BIND_AUTO_CREATE starts the service if needed; the stub is delivered later through
		// connectService, not before this returns.
		this.service.bindService(intent, this.connectService, Context.BIND_AUTO_CREATE);
		return true;
	}

	@Override
	public Boolean destroy() {
		this.service.unbindService(this.connectService);
		// Cleared here as well, so getDeviceStatus() reports false at once.
		this.mIPosPrinterService = null;
		return true;
	}

	@Override
	public Boolean start() {
		try {
			this.mIPosPrinterService.printerInit(this.callback);
			this.mIPosPrinterService.setPrinterPrintDepth(3, this.callback);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public Boolean end(long id) {
		try {
			this.mIPosPrinterService.printerPerformPrint(20 * 2, this.callback);
			// Both events fire as soon as the remote call returns, with no result from the
			// callback.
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
			this.mIPosPrinterService.printBitmap(0, 16, bmp, this.callback);
			// Blocks the caller for app.image_print_delay milliseconds, 1500 by default, after
			// handing over the image.
			Thread.sleep(Integer.parseInt(this.service.prefs.getString("app.image_print_delay", "1500")));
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
			List<Integer> sizes = Arrays.asList(16, 24, 32, 48);
			// Unlisted sizes go to a band: below 20 becomes 16, 20 to 27 becomes 24, 28 to 35
			// becomes 32, and 36 and above becomes 48.
			if (!sizes.contains(size)) {
				//sanity check for size
				if (size < 20) {
					size = 16;
				} else if (size < 28) {
					size = 24;
				} else if (size < 36) {
					size = 32;
				} else {
					size = 48;
				}
			}
			this.mIPosPrinterService.PrintSpecFormatText(line, "ST", size, align, this.callback);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public Boolean print(String line) {
		try {
			this.mIPosPrinterService.printText(line, this.callback);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public Boolean print(int lines) {
		try {
			// Each requested line becomes 20 units, so 3 lines pass 60.
			this.mIPosPrinterService.printBlankLines(1, lines * 20, this.callback);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public Boolean print(byte[] bytes) {
		try {
			this.mIPosPrinterService.printRawData(bytes, this.callback);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
}
