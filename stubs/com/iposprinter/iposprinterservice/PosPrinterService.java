/*
 * Stand-in for the iposprinter print service built into Alps Q2 devices (a device's service, not
 * rebuilt): a Binder that prints each call it gets, so that Printer_Q2 can be tried without the
 * device.
 */
package com.iposprinter.iposprinterservice;

import android.graphics.Bitmap;

import java.io.PrintStream;

public class PosPrinterService extends IPosPrinterService.Stub {
	private final PrintStream out;

	public PosPrinterService(PrintStream out) {
		this.out = out;
	}

	@Override
	public void printerInit(IPosPrinterCallback callback) {
		out.println("iposprinter: init");
	}

	@Override
	public void setPrinterPrintDepth(int depth, IPosPrinterCallback callback) {
		out.println("iposprinter: depth " + depth);
	}

	@Override
	public void printText(String text, IPosPrinterCallback callback) {
		out.println("iposprinter: text " + text);
	}

	@Override
	public void PrintSpecFormatText(String text, String typeface, int fontSize, int alignment, IPosPrinterCallback callback) {
		out.println("iposprinter: text " + text + " size " + fontSize + " align " + alignment);
	}

	@Override
	public void printBlankLines(int lines, int height, IPosPrinterCallback callback) {
		out.println("iposprinter: blank " + lines + "x" + height);
	}

	@Override
	public void printBitmap(int alignment, int bitmapSize, Bitmap bitmap, IPosPrinterCallback callback) {
		out.println("iposprinter: bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + " align " + alignment);
	}

	@Override
	public void printRawData(byte[] rawPrintData, IPosPrinterCallback callback) {
		out.println("iposprinter: raw " + rawPrintData.length + " bytes");
	}

	@Override
	public void printerPerformPrint(int feedLines, IPosPrinterCallback callback) {
		out.println("iposprinter: print, feed " + feedLines);
	}
}
