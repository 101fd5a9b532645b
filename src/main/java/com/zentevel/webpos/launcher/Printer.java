/*
 * Contract for each printer driver: MainService keeps one instance, calls init to re-initialize
 * it, destroy before replacing it or on unbind, and passes every Bluetooth broadcast it receives
 * to bluetoothReceiver.
 */
package com.zentevel.webpos.launcher;

import android.content.Intent;
import android.graphics.Bitmap;

public interface Printer {
	public Boolean init();
	public Boolean start();
	public Boolean print(String text);
	public Boolean print(String text, int x, int y, int size);
	public Boolean print(byte[] image);
	public Boolean print(Bitmap image);
	public Boolean print(int line_height);
	public Boolean print();
	public Boolean end(long millisDelay);
	public Boolean destroy();
	public Boolean getDeviceStatus();
	public String getDriverName();
	public String getDeviceName();
	public String getDeviceAddress();
	public void bluetoothReceiver(Intent intent);
}
