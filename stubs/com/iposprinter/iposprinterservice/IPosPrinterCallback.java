/*
 * Stand-in for the iposprinter print service's callback AIDL interface (no registry serves it),
 * written from Printer_Q2's implementation. As AIDL would make it, less the cross-process Proxy.
 */
package com.iposprinter.iposprinterservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPosPrinterCallback extends IInterface {

	void onRunResult(boolean isSuccess) throws RemoteException;

	void onReturnString(String result) throws RemoteException;

	abstract class Stub extends Binder implements IPosPrinterCallback {
		private static final String DESCRIPTOR = "com.iposprinter.iposprinterservice.IPosPrinterCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
