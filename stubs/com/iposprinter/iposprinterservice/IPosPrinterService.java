/*
 * Stand-in for the iposprinter print service's AIDL interface (no registry serves it), written
 * from the calls that Printer_Q2 makes. As AIDL would make it, less the cross-process Proxy:
 * asInterface hands back the Binder of a service in the same process.
 */
package com.iposprinter.iposprinterservice;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPosPrinterService extends IInterface {

	void printerInit(IPosPrinterCallback callback) throws RemoteException;

	void setPrinterPrintDepth(int depth, IPosPrinterCallback callback) throws RemoteException;

	void printText(String text, IPosPrinterCallback callback) throws RemoteException;

	void PrintSpecFormatText(String text, String typeface, int fontSize, int alignment, IPosPrinterCallback callback) throws RemoteException;

	void printBlankLines(int lines, int height, IPosPrinterCallback callback) throws RemoteException;

	void printBitmap(int alignment, int bitmapSize, Bitmap bitmap, IPosPrinterCallback callback) throws RemoteException;

	void printRawData(byte[] rawPrintData, IPosPrinterCallback callback) throws RemoteException;

	void printerPerformPrint(int feedLines, IPosPrinterCallback callback) throws RemoteException;

	abstract class Stub extends Binder implements IPosPrinterService {
		private static final String DESCRIPTOR = "com.iposprinter.iposprinterservice.IPosPrinterService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IPosPrinterService asInterface(IBinder obj) {
			return obj == null ? null : (IPosPrinterService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
