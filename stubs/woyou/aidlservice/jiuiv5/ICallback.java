/*
 * Stand-in for the woyou print service's callback AIDL interface (no registry serves it), written
 * from Printer_V1sG's implementation. As AIDL would make it, less the cross-process Proxy.
 */
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICallback extends IInterface {

	void onRunResult(boolean isSuccess) throws RemoteException;

	void onReturnString(String result) throws RemoteException;

	void onRaiseException(int code, String msg) throws RemoteException;

	abstract class Stub extends Binder implements ICallback {
		private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.ICallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
