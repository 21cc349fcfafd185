/*
 * Drives the settings screen in Robolectric as a user would. openSettings sets up the phone and
 * account, builds SettingsActivity and keeps the SettingsFragment shown in android.R.id.content.
 * tap clicks a preference by key through its screen's root adapter and then idles the main looper,
 * while greetings and checkBox look preferences up by key. Every helper reads the fields
 * openSettings fills, so each test calls it first. The tests cover the version summary and the
 * auto-save choice, greeting choices that end up as server metadata and in the checkboxes, a
 * cancelled loading wait and a failed choice, and a password change that the server then accepts.
 */
package com.samsung.attvvm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.samsung.attvvm.PhoneTestCase;
import com.samsung.attvvm.R;
import com.samsung.attvvm.VVM;
import com.samsung.attvvm.greeting.GreetingRecordHelper;
import com.samsung.attvvm.imap.ImapConstants;
import com.samsung.attvvm.imap.ImapController;
import com.samsung.attvvm.utils.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

public class SettingsTest extends PhoneTestCase {
    private SettingsActivity settings;
    private SettingsFragment fragment;

    private void openSettings() throws Exception {
        setUpPhone();
        setUpAccount();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The cast throws ClassCastException if the fragment in the content view is not a
        // SettingsFragment, so a test fails at once rather than later on a null preference.
        fragment = (SettingsFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    /** Taps the preference in the list of the screen, as a finger does. */
    private void tap(PreferenceScreen screen, String key) {
        ListAdapter items = screen.getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (key.equals(((Preference) items.getItem(i)).getKey())) {
                // The two views are not needed here: the screen takes the preference at this
                // position of its root adapter and performs its click, so the position must be the
                // adapter index the loop found.
                screen.onItemClick(null, null, i, 0);
                // Idling runs what the click posted to the main looper, such as a dialog, a nested
                // screen or a started activity, before the caller looks for it.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A key that is not in the adapter fails the test here instead of silently clicking
        // nothing.
        throw new AssertionError(key + " is not on the screen");
    }

    private PreferenceScreen greetings() {
        return (PreferenceScreen) fragment.findPreference("change_greeting");
    }

    @Test
    public void settingsShowTheVersionAndKeepTheAutoSaveChoice() throws Exception {
        openSettings();

        assertEquals("14.2.00.2", fragment.findPreference("show_version").getSummary());
        tap(fragment.getPreferenceScreen(), "auto_save");
        assertTrue(Preferences.getInstance(app).isAutoSaveMessageEnabled());
    }

    @Test
    public void recordedNameAndGreetingChoiceReachTheServer() throws Exception {
        openSettings();
        // Steps whose effect reaches the server run inside runAndWait. Opening change_greeting is
        // one of them, and afterwards the standard greeting must be the checked one.
        runAndWait(() -> tap(fragment.getPreferenceScreen(), "change_greeting"));
        assertTrue(checkBox("default_greeting").isChecked());

        tap(greetings(), "name_greeting");
        // The recorder is a DialogFragment under the tag "dialog", and its dialog is an
        // AlertDialog that holds btn_record and the positive button.
        DialogFragment recorder = (DialogFragment) settings.getFragmentManager()
                .findFragmentByTag("dialog");
        AlertDialog dialog = (AlertDialog) recorder.getDialog();
        dialog.findViewById(R.id.btn_record).performClick();
        // the microphone's part: the recording the MediaRecorder writes
        Files.write(new File(GreetingRecordHelper.getInstance().getRecordedFile()).toPath(),
                "#!AMR\nmy name".getBytes());
        // The second click on the same button ends the recording, so the bytes written just above
        // are what the positive button must upload.
        dialog.findViewById(R.id.btn_record).performClick();
        runAndWait(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());

        // Only the end of the stored value is compared, so anything stored ahead of the recorded
        // bytes does not fail the check.
        assertTrue(server.metadata(ImapConstants.GET_RECORD_NAME).endsWith("#!AMR\nmy name"));
        assertEquals(Preferences.GREETING_TYPE_NAME,
                server.metadata(ImapConstants.VAR_GREETING_TYPE_FULL));
        assertTrue(checkBox("name_greeting").isChecked());

        runAndWait(() -> tap(greetings(), "default_greeting"));
        assertEquals(Preferences.GREETING_TYPE_STANDARD,
                server.metadata(ImapConstants.VAR_GREETING_TYPE_FULL));
        assertTrue(checkBox("default_greeting").isChecked());
        assertFalse(checkBox("name_greeting").isChecked());

        // the recorded name is on the server now: choosing it offers to use it again
        tap(greetings(), "name_greeting");
        // Once a name is stored on the server, choosing it again opens a different dialog, under
        // the tag CustomGreetingDialog, instead of the recorder.
        AlertDialog useOrRecord = (AlertDialog) ((DialogFragment) settings.getFragmentManager()
                .findFragmentByTag("CustomGreetingDialog")).getDialog();
        runAndWait(() -> useOrRecord.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertEquals(Preferences.GREETING_TYPE_NAME,
                server.metadata(ImapConstants.VAR_GREETING_TYPE_FULL));
        assertTrue(checkBox("name_greeting").isChecked());
    }

    /**
     * ShadowDialog keeps every dialog shown so far, cancelled ones included, so this counts all
     * the wait dialogs the test has caused.
     */
    private long waitDialogsShown() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog)
                .count();
    }

    @Test
    public void greetingsLoadAgainAfterACancelledWaitAndAFailedChoiceKeepsTheServersType()
            throws Exception {
        openSettings();
        // the name greeting is chosen on the server while the settings are open
        runAndWait(() -> ImapController.getInstance(app).updateGreetingTypeOnServer(app,
                VVM.getAccountInfo(app), Preferences.GREETING_TYPE_NAME, null));

        // The wait dialog is cancelled inside the same runAndWait that opened it.
        // findFirst().get() throws if the tap showed no ProgressDialog.
        runAndWait(() -> {
            tap(fragment.getPreferenceScreen(), "change_greeting");
            ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog)
                    .findFirst().get().cancel();
        });
        runAndWait(() -> tap(fragment.getPreferenceScreen(), "change_greeting"));
        // Two wait dialogs in all: the cancelled one and the one from the second tap. The second
        // load must show the name greeting that was set on the server before.
        assertEquals(2, waitDialogsShown());
        assertTrue(checkBox("name_greeting").isChecked());

        // With the server stopped, the choice of default_greeting cannot be saved, so the
        // checkboxes must keep name_greeting checked and default_greeting unchecked.
        server.stop();
        runAndWait(() -> tap(greetings(), "default_greeting"));
        assertTrue(checkBox("name_greeting").isChecked());
        assertFalse(checkBox("default_greeting").isChecked());
    }

    @Test
    public void passwordIsChangedFromTheSettings() throws Exception {
        openSettings();
        tap(fragment.getPreferenceScreen(), "change_password");
        // Robolectric records the intent that the tap started without launching it, so the setup
        // activity is built from that intent.
        VVMSetupActivity setup = Robolectric.buildActivity(VVMSetupActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        EditText password = setup.findViewById(R.id.edit_password);

        // The same value is typed for each of the two presses. bringUpNetworkWhenRequested is
        // called only before the second press, which is the one the password change depends on.
        password.setText("8642097");
        setup.findViewById(R.id.common_softkey_right_button).performClick();
        password.setText("8642097");
        bringUpNetworkWhenRequested();
        setup.findViewById(R.id.common_softkey_right_button).performClick();

        waitUntil(setup::isFinishing);
        assertEquals("8642097", VVM.getAccountInfo(app).mPassword);
        // The stored account is checked against the server again, directly, and the result code
        // must be -1 for the new password.
        assertEquals(-1, ImapController.getInstance(app)
                .checkLogin(app, VVM.getAccountInfo(app)).getInt("validate_result_code"));
    }

    private CheckBoxPreference checkBox(String key) {
        return (CheckBoxPreference) fragment.findPreference(key);
    }
}
