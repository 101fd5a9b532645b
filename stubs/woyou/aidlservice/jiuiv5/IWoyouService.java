/*
 * Stand-in for the woyou print service's AIDL interface (no registry serves it), written from the
 * calls that Printer_V1sG makes. As AIDL would make it, less the cross-process Proxy: asInterface
 * hands back the Binder of a service in the same process.
 */
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWoyouService extends IInterface {

	void printerInit(ICallback callback) throws RemoteException;

	void lineWrap(int n, ICallback callback) throws RemoteException;

	void setAlignment(int alignment, ICallback callback) throws RemoteException;

	void printText(String text, ICallback callback) throws RemoteException;

	void printTextWithFont(String text, String typeface, int fontSize, ICallback callback) throws RemoteException;

	void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException;

	void sendRAWData(byte[] data, ICallback callback) throws RemoteException;

	abstract class Stub extends Binder implements IWoyouService {
		private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IWoyouService asInterface(IBinder obj) {
			return obj == null ? null : (IWoyouService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
