/*
 * Receives broadcasts and ignores them, since onReceive is empty.
 */
package com.zentevel.webpos.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SMS extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
