/*
 * Starts MainActivity in a new task when this receiver gets a broadcast, but only if the
 * app.autostart preference is the string "true" (it defaults to "false").
 */
package com.zentevel.webpos.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AutoStart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getString("app.autostart", "false").equals("true")) {
            Intent i = new Intent(context, MainActivity.class);
            // The flag is required because the activity is started from a receiver's context
            // rather than from an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
