/*
 * Walks the first-run setup flow in Robolectric. openSetupFromTheLauncher builds the inbox, then
 * builds VVMSetupActivity from the intent the inbox started, and screen() names the fragment in
 * R.id.setup_holder so that each step can be checked by class name. click and enterPassword press
 * buttons and then idle the main looper, so posted fragment changes land before the next check.
 * The tests cover provisioning with a wrong and then a right password, creating a password for a
 * new mailbox, and the provisioning SMS text and its timeout for a model name without a hyphen.
 */
package com.samsung.attvvm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;

import com.samsung.attvvm.PhoneTestCase;
import com.samsung.attvvm.R;
import com.samsung.attvvm.VVM;
import com.samsung.attvvm.utils.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;


public class SetupTest extends PhoneTestCase {
    private VVMSetupActivity setup;

    /** The setup screen the launcher sends a new user to. */
    private void openSetupFromTheLauncher() {
        // The inbox is built with no launcher intent. For a user who is not set up yet it must
        // start the setup activity, whose intent is then read from its shadow.
        VVMActivity inbox = Robolectric.buildActivity(VVMActivity.class).setup().get();
        setup = Robolectric.buildActivity(VVMSetupActivity.class,
                shadowOf(inbox).getNextStartedActivity()).setup().get();
    }

    private String screen() {
        Fragment current = setup.getFragmentManager().findFragmentById(R.id.setup_holder);
        // Callers compare simple class names. If nothing is in setup_holder, this throws
        // NullPointerException instead of returning a name.
        return current.getClass().getSimpleName();
    }

    private void click(int id) {
        setup.findViewById(id).performClick();
        // Idling applies the fragment change or dialog that the click posted before the next
        // screen() or errorDialog() lookup.
        ShadowLooper.idleMainLooper();
    }

    private DialogFragment errorDialog() {
        return (DialogFragment) setup.getFragmentManager().findFragmentByTag("ErrorDialog");
    }

    /** Types the password and presses Continue, which checks or changes it on the server. */
    private void enterPassword(String password) throws InterruptedException {
        ((EditText) setup.findViewById(R.id.edit_password)).setText(password);
        // The network helper is called before the click, because the click is what makes the
        // password reach the server.
        bringUpNetworkWhenRequested();
        click(R.id.common_softkey_right_button);
    }

    @Test
    public void newUserIsProvisionedChecksThePasswordAndGetsToTheInbox() throws Exception {
        setUpPhone();
        startServer();
        openSetupFromTheLauncher();
        assertEquals("VVMWelcomeFragment", screen());

        click(R.id.common_softkey_right_button);
        // The welcome screen's Continue must send a text to this number and then switch to the
        // waiting screen.
        assertEquals("94183571", shadowOf(SmsManager.getDefault())
                .getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("VVMSetupWaitingFragment", screen());

        // A status SMS with "I" and no password, followed by passProviderChange, must move setup
        // from waiting to the password screen.
        receiveStatusSms("I", null);
        passProviderChange();
        assertEquals("VVMEnterPasswordFragment", screen());

        // A wrong password first: the error dialog must carry the server's login failure text, and
        // it is dismissed before the right password is tried.
        enterPassword("999999");
        waitUntil(() -> errorDialog() != null);
        assertTrue(shadowOf((AlertDialog) errorDialog().getDialog()).getMessage().toString()
                .contains("Invalid user or password"));
        errorDialog().dismiss();

        enterPassword(PASSWORD);
        waitUntil(() -> "VVMSetupCompleteFragment".equals(screen()));
        assertTrue(VVM.isUserAuthenticated());
        click(R.id.common_softkey_single_button);
        Intent inbox = shadowOf(setup).getNextStartedActivity();
        assertEquals(VVMActivity.class.getName(), inbox.getComponent().getClassName());
        // The inbox is started with SetupCompleted set. The false default makes a missing extra
        // fail the check.
        assertTrue(inbox.getBooleanExtra("SetupCompleted", false));
    }

    @Test
    public void newMailboxGetsItsPasswordCreated() throws Exception {
        setUpPhone();
        startServer();
        // The status SMS arrives before setup opens, with "C" and the current password, so
        // Continue on the welcome screen must lead straight to the change-password screen.
        receiveStatusSms("C", PASSWORD);
        openSetupFromTheLauncher();

        click(R.id.common_softkey_right_button);
        assertEquals("VVMChangePasswordFragment", screen());
        ((EditText) setup.findViewById(R.id.edit_password)).setText("2468013");
        // The new password goes in twice: once on the change-password screen and once more through
        // enterPassword on the screen that follows.
        click(R.id.common_softkey_right_button);
        enterPassword("2468013");

        waitUntil(() -> "VVMSetupCompleteFragment".equals(screen()));
        assertTrue(VVM.isUserAuthenticated());
        assertEquals("I", VVM.getAccountInfo(app).getStatus());
        assertEquals("2468013", VVM.getAccountInfo(app).mPassword);
        assertEquals(View.VISIBLE, setup.findViewById(R.id.btn_set_greeting).getVisibility());
    }

    @Test
    public void aModelWithoutAHyphenSendsTheProvisioningSmsAndItsTimerLeavesNothingBehind()
            throws Exception {
        setUpPhone();
        // The model name has no hyphen, yet the SMS text must still carry it whole after SAM:.
        ShadowBuild.setModel("Pixel9");
        openSetupFromTheLauncher();
        // the person leaves the welcome screen and comes back to it
        openSetupFromTheLauncher();

        // The welcome screen was opened twice, so this Continue must still leave behind one timer
        // whose firing clears its own receiver.
        click(R.id.common_softkey_right_button);
        assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText()
                .startsWith("GET?c=SAM:Pixel9/"));
        assertFalse(Preferences.getInstance(app).isMosms_Timedout());

        // ten minutes later
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation
                .send();
        // Sending the alarm's PendingIntent only queues the broadcast. Idling delivers it before
        // the timeout flag is read.
        ShadowLooper.idleMainLooper();
        assertTrue(Preferences.getInstance(app).isMosms_Timedout());
        // After the timeout, no receiver for the timeout action may stay registered, even though
        // setup was opened twice.
        assertFalse(shadowOf(app).hasReceiverForIntent(
                new Intent("com.samsung.attvvm.mosms_timeout")));
    }
}
