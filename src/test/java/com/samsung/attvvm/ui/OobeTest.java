package com.samsung.attvvm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.samsung.attvvm.PhoneTestCase;
import com.samsung.attvvm.R;
import com.samsung.attvvm.VVM;
import com.samsung.attvvm.service.VVMService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** The two screens an outside R2G caller opens by the name the app answers its request with. */
public class OobeTest extends PhoneTestCase {
    /**
     * Controller of the screen openFromR2g built, kept so tests can drive its lifecycle.
     */
    private ActivityController<? extends Activity> screen;

    /** The R2G caller asks, the status SMS comes, and the caller opens the named screen. */
    private Activity openFromR2g(String status, String password) {
        // Clearing the broadcasts after the eligible answer is what lets later tests take get(0)
        // as the screen's own answer.
        app.sendBroadcast(new Intent("com.samsung.attvvm.action.R2G_REQUEST")
                .putExtra("responseReceiver", "r2g.response").putExtra("token", "t-7"));
        ShadowLooper.idleMainLooper();
        receiveStatusSms(status, password);
        Intent answer = r2gResponses().get(0);
        assertTrue(answer.getBooleanExtra("eligible", false));
        shadowOf(app).clearBroadcastIntents();
        Intent open = new Intent().setClassName(app, answer.getStringExtra("launchSource"))
                .putExtra("token", "t-7");
        // A launchSource that names no class becomes an AssertionError, which fails the test.
        try {
            screen = Robolectric.buildActivity(
                    Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class),
                    open).setup();
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private List<Intent> r2gResponses() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        sent.removeIf(intent -> !"r2g.response".equals(intent.getAction()));
        return sent;
    }

    /** The footer button with this text. */
    private static Button footerButton(View view, String text) {
        // Depth-first search in child order that returns the first Button whose text matches, or
        // null; for a view that is not a ViewGroup the loop runs zero times.
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = footerButton(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void oneTapSetsUpAnInitializedMailbox() throws Exception {
        setUpPhone();
        startServer();
        Activity oobe = openFromR2g("I", PASSWORD);
        assertEquals(OobeSetupActivity.class, oobe.getClass());

        // One tap authenticates at once, answers Completed with the caller's token and finishes
        // the screen.
        footerButton(oobe.getWindow().getDecorView(), "Set up").performClick();

        assertTrue(VVM.isUserAuthenticated());
        Intent done = r2gResponses().get(0);
        assertEquals("Completed", done.getStringExtra("launchReason"));
        assertEquals("t-7", done.getStringExtra("token"));
        assertTrue(oobe.isFinishing());
        Intent started;
        boolean syncStarted = false;
        // Several services may have been started, so the queue is drained and the test passes if
        // any of them was the mailbox sync.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            syncStarted |= VVMService.ACTION_SYNC_MAILBOX.equals(started.getAction());
        }
        assertTrue(syncStarted);
    }

    @Test
    public void newMailboxGetsItsPasswordCreated() throws Exception {
        setUpPhone();
        startServer();
        Activity oobe = openFromR2g("C", PASSWORD);
        assertEquals(OobePasswordSetupActivity.class, oobe.getClass());

        ((EditText) oobe.findViewById(R.id.editTextEnterPassword)).setText("2468013");
        ((EditText) oobe.findViewById(R.id.editTextConfirmPassword)).setText("2468013");
        bringUpNetworkWhenRequested();
        footerButton(oobe.getWindow().getDecorView(), "Set up").performClick();
        waitUntil(VVM::isUserAuthenticated);

        assertEquals("2468013", VVM.getAccountInfo(app).mPassword);
        assertEquals("I", VVM.getAccountInfo(app).getStatus());
        ShadowLooper.idleMainLooper(OobePasswordSetupActivity.TIMEOUT_ADN, TimeUnit.MILLISECONDS);
        Intent done = r2gResponses().get(0);
        assertEquals("Completed", done.getStringExtra("launchReason"));
        assertTrue(done.getBooleanExtra("created", false));
    }

    @Test
    public void aPasswordRefusedAfterLeavingTheScreenIsShownAndNotReportedDone() throws Exception {
        setUpPhone();
        startServer();
        // the status SMS carries another password than the server's, which refuses the change
        Activity oobe = openFromR2g("C", "975310");
        ((EditText) oobe.findViewById(R.id.editTextEnterPassword)).setText("2468013");
        ((EditText) oobe.findViewById(R.id.editTextConfirmPassword)).setText("2468013");
        bringUpNetworkWhenRequested();
        footerButton(oobe.getWindow().getDecorView(), "Set up").performClick();
        Dialog updating = ShadowDialog.getLatestDialog();
        // Pausing while the update dialog is up checks that the refusal still replaces it with a
        // showing dialog; after resuming, even past TIMEOUT_ADN, no answer is sent, the screen
        // stays and the user stays logged out.
        screen.pause();
        waitUntil(() -> ShadowDialog.getLatestDialog() != updating);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        screen.resume();
        ShadowLooper.idleMainLooper(OobePasswordSetupActivity.TIMEOUT_ADN, TimeUnit.MILLISECONDS);
        assertTrue(r2gResponses().isEmpty());
        assertFalse(oobe.isFinishing());
        assertFalse(VVM.isUserAuthenticated());
    }

    @Test
    public void aPasswordScreenLeftWithBackNoLongerTakesAccountChanges() throws Exception {
        setUpPhone();
        startServer();
        Activity oobe = openFromR2g("C", PASSWORD);
        // Back answers the caller with backButton; after the screen is destroyed a provider change
        // must not log the user in.
        oobe.onBackPressed();
        screen.pause().stop().destroy();

        passProviderChange();
        assertEquals("backButton", r2gResponses().get(0).getStringExtra("launchReason"));
        assertFalse(VVM.isUserAuthenticated());
    }
}
