package com.samsung.attvvm.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import com.samsung.attvvm.PhoneTestCase;
import com.samsung.attvvm.VVM;
import com.samsung.attvvm.provider.AccountInfo;
import com.samsung.attvvm.service.VVMService;
import com.samsung.attvvm.utils.Preferences;
import com.samsung.attvvm.utils.Utility;

import org.junit.Test;

public class StatusSmsTest extends PhoneTestCase {

    @Test
    public void statusInitializedSavesTheAccountAndSyncsAnAuthenticatedUser() {
        setUpPhone();
        receiveStatusSms("I", PASSWORD);
        AccountInfo saved = AccountInfo.getAccountInfo(app);
        assertEquals("127.0.0.1", saved.mHost);
        assertEquals(143, saved.mPort);
        assertEquals(USER, saved.getLogin()[0]);
        assertEquals(PASSWORD, saved.getLogin()[1]);
        assertEquals("I", saved.getStatus());
        // The user is not authenticated yet, so saving the account starts no service.
        assertEquals(null, shadowOf(app).getNextStartedService());

        VVM.setUserAuthentication(true);
        // Once authenticated, a status I SMS, even one without a password, starts the mailbox sync
        // service.
        receiveStatusSms("I", null);
        assertEquals(VVMService.ACTION_SYNC_MAILBOX,
                shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void statusCreatedOrResetLogsTheUserOutAndResetAsksForANewPassword() {
        setUpPhone();
        receiveStatusSms("I", PASSWORD);
        VVM.setUserAuthentication(true);
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        // Status C logs out without posting any notification.
        receiveStatusSms("C", null);
        assertFalse(VVM.isUserAuthenticated());
        assertEquals(0, shadowOf(nm).size());

        VVM.setUserAuthentication(true);
        // Status R logs out, posts the NOTIFICATION_ID notification and starts no service.
        receiveStatusSms("R", null);
        assertFalse(VVM.isUserAuthenticated());
        assertNotNull(shadowOf(nm).getNotification(Utility.NOTIFICATION_ID));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void aMalformedStatusSmsDoesNotBlockTheNextOne() {
        setUpPhone();
        // A data SMS that does not produce a usable status comes first; the valid one after it
        // must still be saved and must mark the ADN as received.
        receiveDataSms("127.0.0.1?v=2&S=R&m=abc");
        receiveStatusSms("I", PASSWORD);
        AccountInfo saved = AccountInfo.getAccountInfo(app);
        assertEquals("I", saved.getStatus());
        assertEquals(PASSWORD, saved.getLogin()[1]);
        assertTrue(Preferences.getInstance(app).isAdnRecieved());
    }
}
