/*
 * Stand-in for the woyou print service built into Sunmi devices (a device's service, not rebuilt):
 * a Binder that prints each call it gets, so that Printer_V1sG can be tried without the device.
 */
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;

import java.io.PrintStream;

public class WoyouService extends IWoyouService.Stub {
	private final PrintStream out;

	public WoyouService(PrintStream out) {
		this.out = out;
	}

	@Override
	public void printerInit(ICallback callback) {
		out.println("woyou: init");
	}

	@Override
	public void lineWrap(int n, ICallback callback) {
		out.println("woyou: feed " + n);
	}

	@Override
	public void setAlignment(int alignment, ICallback callback) {
		out.println("woyou: align " + alignment);
	}

	@Override
	public void printText(String text, ICallback callback) {
		out.println("woyou: text " + text);
	}

	@Override
	public void printTextWithFont(String text, String typeface, int fontSize, ICallback callback) {
		out.println("woyou: text " + text + " size " + fontSize);
	}

	@Override
	public void printBitmap(Bitmap bitmap, ICallback callback) {
		out.println("woyou: bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	@Override
	public void sendRAWData(byte[] data, ICallback callback) {
		out.println("woyou: raw " + data.length + " bytes");
	}
}
