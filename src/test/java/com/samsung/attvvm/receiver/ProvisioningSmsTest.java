/*
 * Tests the provisioning SMS sent after boot and the R2G request that waits for the status SMS. A
 * boot broadcast sends the SMS only while the user is not authenticated. An R2G request sends the
 * same SMS at once and then answers on the caller's action, either when a status SMS arrives or as
 * ineligible once TIMEOUT_ADN has passed. The helpers read the last SMS the shadow SmsManager
 * recorded and keep only the broadcasts sent to "r2g.response".
 */
package com.samsung.attvvm.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.telephony.SmsManager;

import com.samsung.attvvm.PhoneTestCase;
import com.samsung.attvvm.VVM;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** The provisioning MO SMS after boot, and the R2G request that waits for its answer. */
public class ProvisioningSmsTest extends PhoneTestCase {

    /**
     * Null while nothing has been sent, which the boot test relies on for the authenticated case.
     */
    private ShadowSmsManager.TextSmsParams sentSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** The R2G answers sent to the caller's response action. */
    private List<Intent> r2gResponses() {
        // Each call reads the shadow's broadcasts again and keeps only those on the caller's
        // response action, so counts include every answer sent so far.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        sent.removeIf(intent -> !"r2g.response".equals(intent.getAction()));
        return sent;
    }

    private void requestR2g() {
        // responseReceiver names the action the answer is broadcast on, and the token "t-1" must
        // come back in that answer; idling the main looper delivers the request.
        app.sendBroadcast(new Intent("com.samsung.attvvm.action.R2G_REQUEST")
                .putExtra("responseReceiver", "r2g.response")
                .putExtra("launchType", "oobe")
                .putExtra("token", "t-1"));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bootSendsTheProvisioningSmsForAnUnauthenticatedUser() {
        setUpPhone();
        receiveStatusSms("I", PASSWORD);
        // An authenticated user gets no provisioning SMS on boot, so nothing has been sent yet.
        VVM.setUserAuthentication(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(sentSms());

        VVM.setUserAuthentication(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        assertEquals("94183571", sentSms().getDestinationAddress());
        // The SMS text embeds the running OS release and the user's number.
        assertEquals("GET?c=SAM:G991U/" + Build.VERSION.RELEASE + ":14.2.00.2&v=1.0&l=" + USER
                + "&AD", sentSms().getText());
    }

    @Test
    public void r2gRequestIsAnsweredEligibleOnceTheStatusSmsArrives() {
        setUpPhone();
        requestR2g();
        assertEquals("94183571", sentSms().getDestinationAddress());
        assertTrue(r2gResponses().isEmpty());

        receiveStatusSms("I", null);

        List<Intent> responses = r2gResponses();
        assertEquals(1, responses.size());
        assertTrue(responses.get(0).getBooleanExtra("eligible", false));
        assertEquals("t-1", responses.get(0).getStringExtra("token"));
        assertEquals("com.samsung.attvvm.ui.OobeSetupActivity",
                responses.get(0).getStringExtra("launchSource"));
    }

    @Test
    public void r2gRequestIsAnsweredIneligibleWithoutAStatusSms() {
        setUpPhone();
        requestR2g();

        // With no status SMS, letting TIMEOUT_ADN pass produces one ineligible answer; a status
        // SMS arriving afterwards adds no second answer.
        ShadowLooper.idleMainLooper(R2GReceiver.TIMEOUT_ADN, TimeUnit.MILLISECONDS);

        List<Intent> responses = r2gResponses();
        assertEquals(1, responses.size());
        assertFalse(responses.get(0).getBooleanExtra("eligible", true));
        receiveStatusSms("I", null);
        assertEquals(1, r2gResponses().size());
    }
}
