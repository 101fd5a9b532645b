/*
 * Receives broadcasts and takes no action on them.
 */
package com.zentevel.webpos.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MMS extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
