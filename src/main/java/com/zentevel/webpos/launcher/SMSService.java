/*
 * An Android service that exposes no binder, with a nested Handler whose message handling takes no
 * action.
 */
package com.zentevel.webpos.launcher;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

public class SMSService extends Service {

    private static final int MSG_INIT = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // False tells the system not to call onRebind when clients later bind again.
        return false;
    }

    public static class IncomingHandler extends Handler {

        IncomingHandler(SMSService context) {

        }

        @Override
        public void handleMessage(Message msg) {
        }

        private Message handleInit(Message msg) throws Exception {
            return msg;
        }

    }
}
