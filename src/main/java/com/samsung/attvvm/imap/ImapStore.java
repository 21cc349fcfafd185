/*
 * Runs the account's voicemail operations against the IMAP server, each in a short session of its
 * own. openConnection() connects and logs in, the method sends its commands through
 * ImapConnection, and a finally block logs out. Results go into Preferences, into the local
 * Mailbox table, into a result Bundle, or out as ImapFolder objects that later open their own
 * sessions through openConnection(). checkLogin and changePassword return a refused login as an
 * error code in the Bundle; other failures propagate as MessagingException.
 */
package com.samsung.attvvm.imap;

import android.content.Context;
import android.os.Bundle;

import com.samsung.attvvm.VVM;
import com.samsung.attvvm.exception.AuthenticationFailedException;
import com.samsung.attvvm.exception.MessagingException;
import com.samsung.attvvm.provider.AccountInfo;
import com.samsung.attvvm.provider.Mailbox;
import com.samsung.attvvm.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The voicemail account on the carrier's IMAP server. Each method is one session of its own:
 * connect, log in, its commands, log out.
 */
public class ImapStore {
    private final AccountInfo mAccount;
    private final Context mContext;

    /**
     * Instances come only from newInstance.
     */
    private ImapStore(AccountInfo account, Context context) {
        mAccount = account;
        mContext = context;
    }

    public static ImapStore newInstance(AccountInfo account, Context context) {
        return new ImapStore(account, context);
    }

    /**
     * Returns a connection that is already logged in; the caller owns it and must log it out. A
     * failed connect or a refused login closes the socket before the exception is thrown.
     */
    ImapConnection openConnection() throws MessagingException {
        ImapConnection connection = new ImapConnection(mAccount, mContext);
        connection.open();
        return connection;
    }

    /**
     * Logs in with the account's password. The result code is -1 when the server accepted it,
     * else AUTHENTICATION_FAILED with the server's text; other failures are thrown.
     */
    public Bundle checkLogin() throws MessagingException {
        try {
            // Only the login is tested; the connection is logged out right away.
            openConnection().logout();
        } catch (AuthenticationFailedException e) {
            // Only a refused login becomes a result; a network or I/O failure from open()
            // propagates to the caller.
            return result(e.getExceptionType(), e.getMessage());
        }
        return result(MessagingException.NO_ERROR, null);
    }

    /**
     * Logs in with the current password and replaces it with newPassword. The result code is -1
     * when the server made the change; a refused login or change carries the server's text.
     */
    public Bundle changePassword(String newPassword) throws MessagingException {
        ImapConnection connection;
        try {
            // A refused login with the current password comes back as a result rather than an
            // exception, as in checkLogin.
            connection = openConnection();
        } catch (AuthenticationFailedException e) {
            return result(e.getExceptionType(), e.getMessage());
        }
        try {
            // The user and current password come from the account as login[0] and login[1], the
            // same pair open() logs in with.
            String[] login = mAccount.getLogin();
            ImapConnection.Response response = connection.execute(
                    ImapVVMCommand.changePasswordCommand(login[0], login[1], newPassword), null);
            // The server's NO or BAD text is passed back under UNSPECIFIED_EXCEPTION so the caller
            // can show it.
            return response.isOk() ? result(MessagingException.NO_ERROR, null)
                    : result(MessagingException.UNSPECIFIED_EXCEPTION, response.mText);
        } finally {
            // Runs on both outcomes and also when execute throws, so the session opened above is
            // always ended.
            connection.logout();
        }
    }

    /**
     * Both keys are always set; the message is null on success.
     */
    private static Bundle result(int code, String message) {
        Bundle result = new Bundle();
        result.putInt(VVM.VALIDATE_BUNDLE_RESULT_CODE, code);
        result.putString(VVM.VALIDATE_BUNDLE_ERROR_MESSAGE, message);
        return result;
    }

    public void setGreetingTypePrefOnServer(String greetingType) throws MessagingException {
        ImapConnection connection = openConnection();
        try {
            // executeOk throws on any answer other than OK, so the preference below is written
            // only after the server has accepted the new type.
            connection.executeOk(ImapVVMCommand.updateGreetingTypeCommand(greetingType));
        } finally {
            connection.logout();
        }
        Preferences.getInstance(mContext).setGreetingType(greetingType);
    }

    public void uploadCustomGreeting(byte[] greeting) throws MessagingException {
        // The local flag is set only if upload returned without throwing.
        upload(ImapVVMCommand.uploadGreetingCommands(greeting));
        Preferences.getInstance(mContext).setPersonalGT(true);
    }

    public void uploadRecoredName(byte[] recordedName) throws MessagingException {
        upload(ImapVVMCommand.uploadRecordedNameCommands(recordedName));
        Preferences.getInstance(mContext).setRecordedNameGT(true);
    }

    /**
     * Sends commands.get(0) as the head and commands.get(1) as the literal, which execute writes
     * after the server's "+" continuation; any further elements are not sent.
     */
    private void upload(List<byte[]> commands) throws MessagingException {
        ImapConnection connection = openConnection();
        try {
            ImapConnection.Response response =
                    connection.execute(commands.get(0), commands.get(1), null);
            // A refused upload is thrown with the server's text, so the caller's preference update
            // does not run.
            if (!response.isOk()) {
                throw new MessagingException(response.mText);
            }
        } finally {
            connection.logout();
        }
    }

    /** Stores the message count and the mailbox limit of the server's MESSAGE quota. */
    public void getQuotaFromServer() throws MessagingException {
        ImapConnection connection = openConnection();
        try {
            for (ImapConnection.Response response
                    : connection.executeOk(ImapVVMCommand.getQuotaCommand())) {
                // * QUOTA <root> (<resource> <usage> <limit> ...)
                if (response.is(0, "QUOTA") && response.mData.size() > 2
                        && response.mData.get(2) instanceof List) {
                    // Resources come in triples of name, usage and limit; for example, (STORAGE 10
                    // 500 MESSAGE 3 40) stores a count of 3 and a quota of 40, and an incomplete
                    // last triple is skipped.
                    List<?> resources = (List<?>) response.mData.get(2);
                    for (int i = 0; i + 2 < resources.size(); i += 3) {
                        if ("MESSAGE".equalsIgnoreCase((String) resources.get(i))) {
                            // Both values are stored as the server's text, without parsing.
                            Preferences.getInstance(mContext)
                                    .setMessageCount((String) resources.get(i + 1));
                            Preferences.getInstance(mContext)
                                    .setMessageQuota((String) resources.get(i + 2));
                        }
                    }
                }
            }
        } finally {
            connection.logout();
        }
    }

    /** Stores the longest and the shortest password the server takes. */
    public void updateMaxPwdLength() throws MessagingException {
        // Each getMetadata call is a session of its own, so this method logs in twice.
        String max = getMetadata(ImapVVMCommand.getMaxPwdLengthCommand());
        String min = getMetadata(ImapVVMCommand.getMinPwdLengthCommand());
        // An unset entry leaves the stored value as it was.
        if (max != null) {
            Preferences.getInstance(mContext).setMaxPasswordLength(max);
        }
        if (min != null) {
            Preferences.getInstance(mContext).setMinPasswordLength(min);
        }
    }

    public void updateGreetingTypePrefFromServer() throws MessagingException {
        // Unlike the updates below it, this passes null straight through, so an unset entry is
        // written as null rather than left alone.
        Preferences.getInstance(mContext).setGreetingType(
                getMetadata(ImapVVMCommand.getGreetingTypeCommand()));
    }

    public void updateMaxGreetingLengthPrefFromServer() throws MessagingException {
        String value = getMetadata(ImapVVMCommand.getMaxGreetingLengthCommand());
        if (value != null) {
            Preferences.getInstance(mContext).setMaxGreetingLength(value);
        }
    }

    public void updateMaxRecordedNameLengthPrefFromServer() throws MessagingException {
        String value = getMetadata(ImapVVMCommand.getMaxRecordedNameLengthCommand());
        if (value != null) {
            Preferences.getInstance(mContext).setMaxRecordedNameLength(value);
        }
    }

    /** Whether the server holds a personal greeting. */
    public void updatePersonalGreetingTypePrefFromServer() throws MessagingException {
        String value = getMetadata(ImapVVMCommand.getPersonalGreeting());
        // Presence is judged by the length of the value: an unset entry or a zero-length value
        // gives false.
        Preferences.getInstance(mContext).setPersonalGT(value != null && !value.isEmpty());
    }

    /** Whether the server holds a recorded name. */
    public void updateRecordeNameGreetingTypePrefFromServer() throws MessagingException {
        String value = getMetadata(ImapVVMCommand.getRecordeNameGreeting());
        Preferences.getInstance(mContext).setRecordedNameGT(value != null && !value.isEmpty());
    }

    /**
     * The value of the one entry a GETMETADATA command asks for, or null when it is not set.
     * Answer: * METADATA INBOX (entry value)
     */
    private String getMetadata(String command) throws MessagingException {
        ImapConnection connection = openConnection();
        try {
            for (ImapConnection.Response response : connection.executeOk(command)) {
                // Data index 0 is METADATA, index 1 the mailbox and index 2 the parenthesized
                // entry/value pair; only the first such line is used.
                if (response.is(0, "METADATA") && response.mData.size() > 2
                        && response.mData.get(2) instanceof List) {
                    List<?> entry = (List<?>) response.mData.get(2);
                    // A NIL value reads as null, and a value sent as a literal arrives as byte[],
                    // which is decoded with the default charset.
                    Object value = entry.size() > 1 ? entry.get(1) : null;
                    return value instanceof byte[] ? new String((byte[]) value) : (String) value;
                }
            }
            return null;
        } finally {
            connection.logout();
        }
    }

    /**
     * Lists the server's folders and makes sure the local inbox mailbox (type 0) exists for the
     * server's inbox, which the mailbox sync looks for.
     */
    public ImapFolder[] updateFolders() throws MessagingException {
        // The server-side name of the local inbox type, looked up before connecting.
        String inboxName = ImapController.getMailboxServerName(mContext, Mailbox.TYPE_INBOX);
        ArrayList<ImapFolder> folders = new ArrayList<ImapFolder>();
        ImapConnection connection = openConnection();
        try {
            // * LIST (attributes) delimiter name
            for (ImapConnection.Response response : connection.executeOk("LIST \"\" \"*\"")) {
                // "* LIST (\HasNoChildren) "/" INBOX" parses to [LIST, [\HasNoChildren], "/",
                // INBOX], so index 3 is the name; a name sent as a literal arrives as byte[].
                if (response.is(0, "LIST") && response.mData.size() > 3) {
                    Object name = response.mData.get(3);
                    // getFolder only builds the object; no session is opened for a folder until it
                    // is used.
                    folders.add(getFolder(name instanceof byte[]
                            ? new String((byte[]) name) : (String) name));
                }
            }
        } finally {
            connection.logout();
        }
        // Runs after logout, so the local database work is done without holding the server
        // session.
        for (ImapFolder folder : folders) {
            // Compared without regard to case, so a server folder named Inbox matches an inboxName
            // of INBOX.
            if (folder.getName().equalsIgnoreCase(inboxName)) {
                Mailbox inbox = Mailbox.getMailboxForPath(mContext, inboxName);
                // When the mailbox found for that path is not saved yet, it is given the inbox
                // type and stored; a saved one is left as it is.
                if (!inbox.isSaved()) {
                    inbox.mType = Mailbox.TYPE_INBOX;
                    inbox.save(mContext);
                }
            }
        }
        return folders.toArray(new ImapFolder[folders.size()]);
    }

    /**
     * Builds the object only; the folder connects on exists() or open().
     */
    public ImapFolder getFolder(String name) {
        return new ImapFolder(this, name);
    }
}
