/*
 * Checks, through the package manager Robolectric builds from the app manifest, that the app
 * declares the receivers and service a default SMS app needs, plus a boot receiver. Each lookup
 * resolves an intent and compares the class of the first match.
 */
package com.zentevel.webpos.launcher;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    /**
     * Returns the class of the first matching receiver; with no match, get(0) throws and the test
     * fails.
     */
    private String receiver(Intent intent) {
        return RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name;
    }

    @Test
    public void defaultSmsAppPartsAndBootReceiverAreDeclared() {
        assertEquals(SMS.class.getName(), receiver(new Intent("android.provider.Telephony.SMS_DELIVER")));
        assertEquals(MMS.class.getName(), receiver(new Intent("android.provider.Telephony.WAP_PUSH_DELIVER").setType("application/vnd.wap.mms-message")));
        assertEquals(AutoStart.class.getName(), receiver(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        final PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // RESPOND_VIA_MESSAGE is resolved as a service, and it needs an smsto: URI to match.
        assertEquals(SMSService.class.getName(), packageManager.queryIntentServices(
                new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:5550100")), 0).get(0).serviceInfo.name);
    }
}
