package com.samsung.attvvm.imap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.samsung.attvvm.PhoneTestCase;
import com.samsung.attvvm.VVM;
import com.samsung.attvvm.exception.MessagingException;
import com.samsung.attvvm.provider.AccountInfo;
import com.samsung.attvvm.utils.Preferences;

import org.junit.Test;

/** Password, greeting and quota jobs against the stand-in server. */
public class AccountImapTest extends PhoneTestCase {

    /**
     * tearDownProcess clears the singleton after each test, so every test gets a fresh controller.
     */
    private ImapController controller() {
        return ImapController.getInstance(app);
    }

    /**
     * Sets the password the job logs in with on the account info the app holds, so a wrong or new
     * password can be tried without a new status SMS.
     */
    private AccountInfo account(String password) {
        AccountInfo account = VVM.getAccountInfo(app);
        account.mPassword = password;
        return account;
    }

    /**
     * The network helper's thread fires one callback and then ends, so each login needs its own
     * call before the controller asks for a network.
     */
    private Bundle checkLogin(String password) throws MessagingException {
        bringUpNetworkWhenRequested();
        return controller().checkLogin(app, account(password));
    }

    @Test
    public void checkLoginTellsARightPasswordFromAWrongOne() throws Exception {
        setUpPhone();
        setUpAccount();

        // -1 is what these tests take as a successful validation.
        assertEquals(-1, checkLogin(PASSWORD).getInt("validate_result_code"));
        Bundle wrong = checkLogin("999999");
        assertEquals(MessagingException.AUTHENTICATION_FAILED,
                wrong.getInt("validate_result_code"));
        assertTrue(wrong.getString("validate_error_message").contains("Invalid"));
    }

    @Test
    public void changedPasswordReplacesTheOldOne() throws Exception {
        setUpPhone();
        setUpAccount();
        // changePassword is called directly rather than through runAndWait, which would otherwise
        // start the network helper.
        bringUpNetworkWhenRequested();

        Bundle result = controller().changePassword(app, account(PASSWORD), "246810");

        assertEquals(-1, result.getInt("validate_result_code"));
        assertEquals(-1, checkLogin("246810").getInt("validate_result_code"));
        assertEquals(MessagingException.AUTHENTICATION_FAILED,
                checkLogin(PASSWORD).getInt("validate_result_code"));
    }

    @Test
    public void greetingTypeIsSetOnTheServerAndReadBack() throws Exception {
        setUpPhone();
        setUpAccount();
        runAndWait(() -> controller().updateGreetingTypeOnServer(app, account(PASSWORD),
                Preferences.GREETING_TYPE_NAME, null));
        assertEquals(Preferences.GREETING_TYPE_NAME,
                server.metadata(ImapConstants.VAR_GREETING_TYPE_FULL));

        // Setting STANDARD locally first means reading NAME back afterwards can only have come
        // from the server.
        Preferences.getInstance(app).setGreetingType(Preferences.GREETING_TYPE_STANDARD);
        runAndWait(() -> controller().updateGreetingPrefsFromServer(app, account(PASSWORD),
                null));

        Preferences preferences = Preferences.getInstance(app);
        assertEquals(Preferences.GREETING_TYPE_NAME, preferences.getGreetingType());
        assertEquals(60, preferences.getMaxGreetingLength());
        assertEquals(10, preferences.getMaxRecordedNameLength());
        assertEquals(false, preferences.isPersonalGTExists());
    }

    @Test
    public void uploadedGreetingsAreOnTheServer() throws Exception {
        setUpPhone();
        setUpAccount();
        final byte[] greeting = "#!AMR\ngreeting".getBytes();
        final byte[] name = "#!AMR\nname".getBytes();

        runAndWait(() -> controller().uploadCustomGreeting(app, account(PASSWORD), greeting,
                null));
        runAndWait(() -> controller().uploadRecordedName(app, account(PASSWORD), name, null));

        // Only the tail after the blank line is checked, so whatever the server stores before it
        // is left open.
        assertTrue(server.metadata(ImapConstants.GET_PERSONAL_GREETING).endsWith(
                "\n\n#!AMR\ngreeting"));
        assertTrue(server.metadata(ImapConstants.GET_RECORD_NAME).endsWith("\n\n#!AMR\nname"));
        assertTrue(Preferences.getInstance(app).isPersonalGTExists());
        assertTrue(Preferences.getInstance(app).isRecordedNameGTExists());
    }

    @Test
    public void quotaAndPasswordLengthsComeFromTheServer() throws Exception {
        setUpPhone();
        setUpAccount();

        runAndWait(() -> controller().updatePrefsFromServer(app, account(PASSWORD)));

        assertEquals(6, Preferences.getInstance(app).getMinPasswordLength());
        assertEquals(15, Preferences.getInstance(app).getMaxPasswordLength());
        android.content.SharedPreferences stored = app.getSharedPreferences(
                Preferences.PREFERENCES_FILE, Context.MODE_PRIVATE);
        assertEquals(40, stored.getInt(Preferences.QUOTA_MAX_MESSAGE_KEY, 0));
        assertEquals(2, stored.getInt(Preferences.QUOTA_CURRENT_MESSAGE_KEY, 0));
    }
}
