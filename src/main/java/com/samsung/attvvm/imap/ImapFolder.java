/*
 * Wraps one mailbox on the server. open() selects it over a connection taken from ImapStore and
 * records the access mode, message count and permanent flags from the server's answers.
 * getMessages and getMessage turn FETCH answers into ImapMessage objects keyed by UID. fetch fills
 * those objects from a single UID FETCH, and setFlags changes both the local objects and the
 * server with UID STORE. All commands share mConnection, so open() or exists() must run before the
 * other commands, and close() logs out and drops the connection.
 */
package com.samsung.attvvm.imap;

import com.samsung.attvvm.exception.MessagingException;
import com.samsung.attvvm.messaging.FetchProfile;
import com.samsung.attvvm.messaging.Flag;
import com.samsung.attvvm.messaging.Message;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A mailbox on the voicemail server. open() starts a session that lasts until close(); the
 * messages it hands out send their flag changes to the server through it.
 */
public class ImapFolder {
    public enum OpenMode {
        READ_WRITE, READ_ONLY
    }

    public interface MessageRetrievalListener {
        void messageRetrieved(Message message);

        void loadAttachmentProgress(int progress);
    }

    /** A message of this folder: a flag set on it is stored on the server as well. */
    private class ImapMessage extends Message {
        /**
         * Only the UID is kept here; flags and contents arrive later through fetch.
         */
        ImapMessage(String uid) {
            super(uid);
        }

        /**
         * Goes through setFlags, so a single flag change becomes a UID STORE on this folder's
         * connection as well as a local change.
         */
        @Override
        public void setFlag(Flag flag, boolean set) throws MessagingException {
            setFlags(new Message[] {this}, new Flag[] {flag}, set);
        }

        /**
         * Changes the flag on this object only; fetch and setFlags use it so that copying the
         * server's state into a message sends no command back.
         */
        void setFlagLocally(Flag flag, boolean set) throws MessagingException {
            super.setFlag(flag, set);
        }
    }

    private final ImapStore mStore;
    private final String mName;
    /**
     * Null until connect() runs and again after close(); every command of this folder goes through
     * it.
     */
    private ImapConnection mConnection;
    /**
     * Set by open() from the server's answer, so a READ_WRITE request can come back as READ_ONLY.
     */
    private OpenMode mMode;
    /**
     * The EXISTS count seen at open(); nothing else in this class updates it.
     */
    private int mMessageCount;
    /**
     * Empty until open() finds a PERMANENTFLAGS code, so a folder that is not open reports no
     * permanent flags.
     */
    private Flag[] mPermanentFlags = new Flag[0];

    ImapFolder(ImapStore store, String name) {
        mStore = store;
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /** Asks the server whether the folder exists; a session is started for that. */
    public boolean exists() throws MessagingException {
        // Reuses the connection if one is already held; otherwise it connects and logs in.
        connect();
        // The name is quoted, so a LIST for an absent folder returns only the tagged OK with no
        // untagged LIST line.
        for (ImapConnection.Response response
                : mConnection.executeOk("LIST \"\" " + new ImapSimpleString(mName))) {
            if (response.is(0, "LIST")) {
                // The session stays open on a match, so a later open() reuses it through
                // connect().
                return true;
            }
        }
        // Ends the session started above when the folder is missing.
        close(false);
        return false;
    }

    /** Selects the folder, read-write or read-only, and reads its message count and flags. */
    public void open(OpenMode mode) throws MessagingException {
        connect();
        List<ImapConnection.Response> untagged = new ArrayList<ImapConnection.Response>();
        // SELECT asks for write access and EXAMINE for read-only access; untagged answers such as
        // EXISTS and PERMANENTFLAGS are gathered for the loop below.
        ImapConnection.Response done = mConnection.execute((mode == OpenMode.READ_WRITE
                ? "SELECT " : "EXAMINE ") + new ImapSimpleString(mName), untagged);
        if (!done.isOk()) {
            // The session is logged out before the server's text is thrown, so a refused SELECT
            // leaves no connection held.
            close(false);
            throw new MessagingException(done.mText);
        }
        // The mode comes from the response code of the tagged OK. For example, "OK [READ-WRITE]
        // SELECT completed" gives READ_WRITE; any other text, including text with no code, gives
        // READ_ONLY.
        mMode = done.mText.toUpperCase(Locale.US).startsWith("[READ-WRITE]")
                ? OpenMode.READ_WRITE : OpenMode.READ_ONLY;
        for (ImapConnection.Response response : untagged) {
            // "* 23 EXISTS" parses to data ["23", "EXISTS"], so index 1 names the kind and index 0
            // holds the count 23.
            if (response.is(1, "EXISTS")) {
                mMessageCount = Integer.parseInt((String) response.mData.get(0));
            } else if (response.mText != null
                    && response.mText.toUpperCase(Locale.US).startsWith("[PERMANENTFLAGS (")) {
                // PERMANENTFLAGS comes as a status response, so the flags are cut from its text
                // between the opening paren and the first ')'. For example, "[PERMANENTFLAGS
                // (\Seen \Deleted \*)]" yields "\Seen \Deleted \*".
                String flags = response.mText.substring("[PERMANENTFLAGS (".length(),
                        response.mText.indexOf(')'));
                ArrayList<Flag> permanent = new ArrayList<Flag>();
                for (String flag : flags.split(" ")) {
                    // Names with no Flag, such as \* or unknown keywords, are dropped.
                    if (toFlag(flag) != null) {
                        permanent.add(toFlag(flag));
                    }
                }
                mPermanentFlags = permanent.toArray(new Flag[permanent.size()]);
            }
        }
    }

    public OpenMode getMode() {
        return mMode;
    }

    public int getMessageCount() {
        return mMessageCount;
    }

    public Flag[] getPermanentFlags() {
        return mPermanentFlags;
    }

    /** The messages with sequence numbers start to end, each knowing its UID. */
    public Message[] getMessages(int start, int end, MessageRetrievalListener listener)
            throws MessagingException {
        ArrayList<Message> messages = new ArrayList<Message>();
        // A range such as 1:5 asks for the UID of each of those five messages; each untagged FETCH
        // answer yields one message, in the order the server sends them.
        for (ImapConnection.Response response
                : mConnection.executeOk("FETCH " + start + ":" + end + " (UID)")) {
            String uid = getFetchUid(response);
            // Untagged lines that are not FETCH answers carrying a UID are skipped.
            if (uid != null) {
                Message message = new ImapMessage(uid);
                messages.add(message);
                if (listener != null) {
                    listener.messageRetrieved(message);
                }
            }
        }
        return messages.toArray(new Message[messages.size()]);
    }

    /** The message with this UID, or null when the server has none. */
    public Message getMessage(String uid) throws MessagingException {
        // With UID FETCH the number is a UID. A UID the server does not hold gives no FETCH line,
        // so the loop ends and null is returned.
        for (ImapConnection.Response response
                : mConnection.executeOk("UID FETCH " + uid + " (UID)")) {
            if (uid.equals(getFetchUid(response))) {
                return new ImapMessage(uid);
            }
        }
        return null;
    }

    /**
     * Fetches what the profile names into the given messages and hands each of them to the
     * listener. The bodies are read with BODY.PEEK, so fetching does not mark voicemails seen.
     */
    public void fetch(Message[] messages, FetchProfile fp, MessageRetrievalListener listener)
            throws MessagingException {
        // An empty array would make an empty UID set, so no command is sent.
        if (messages.length == 0) {
            return;
        }
        // Answers are matched back to messages by UID because the server may send them in any
        // order; if a UID appears twice, the map keeps only the last message.
        HashMap<String, Message> byUid = new HashMap<String, Message>();
        StringBuilder uids = new StringBuilder();
        for (Message message : messages) {
            byUid.put(message.getUid(), message);
            // Builds a comma-separated set; for example, UIDs 4, 7 and 9 give "4,7,9".
            uids.append(uids.length() == 0 ? "" : ",").append(message.getUid());
        }
        // UID is always requested so that each answer can be matched through byUid; for example,
        // FLAGS plus BODY gives "(UID FLAGS BODY.PEEK[])".
        StringBuilder items = new StringBuilder("UID");
        if (fp.contains(FetchProfile.Item.FLAGS)) {
            items.append(" FLAGS");
        }
        if (fp.contains(FetchProfile.Item.ENVELOPE)) {
            items.append(" INTERNALDATE BODY.PEEK[HEADER]");
        }
        if (fp.contains(FetchProfile.Item.BODY)) {
            items.append(" BODY.PEEK[]");
        }
        List<ImapConnection.Response> responses =
                mConnection.executeOk("UID FETCH " + uids + " (" + items + ")");
        for (ImapConnection.Response response : responses) {
            // Lines that are not FETCH answers, or that carry a UID not asked for, give null and
            // are skipped.
            Message message = byUid.get(getFetchUid(response));
            if (message == null) {
                continue;
            }
            // The attributes alternate name and value, e.g. [UID, 7, FLAGS, [\Seen]]; the loop
            // steps two at a time and ignores a trailing name with no value.
            List<?> attributes = (List<?>) response.mData.get(2);
            for (int i = 0; i + 1 < attributes.size(); i += 2) {
                // The server answers BODY.PEEK[...] items under the name BODY[...], which is why
                // those names are matched below.
                String name = ((String) attributes.get(i)).toUpperCase(Locale.US);
                Object value = attributes.get(i + 1);
                if (name.equals("FLAGS")) {
                    // Every flag is cleared first so the message holds exactly the set the server
                    // reports, not a merge with older local state.
                    for (Flag flag : Flag.values()) {
                        ((ImapMessage) message).setFlagLocally(flag, false);
                    }
                    for (Object flag : (List<?>) value) {
                        if (toFlag((String) flag) != null) {
                            ((ImapMessage) message).setFlagLocally(toFlag((String) flag), true);
                        }
                    }
                } else if (name.equals("INTERNALDATE")) {
                    try {
                        // INTERNALDATE pads a one-digit day with a leading space, hence the trim
                        // before parsing with the one-letter day pattern.
                        message.setInternalDate(new SimpleDateFormat("d-MMM-yyyy HH:mm:ss Z",
                                Locale.US).parse(((String) value).trim()));
                    } catch (ParseException e) {
                        // A date the pattern cannot read ends the whole fetch, so messages later
                        // in the answer are neither filled nor reported.
                        throw new MessagingException(e.toString());
                    }
                } else if (name.equals("BODY[HEADER]")) {
                    // The connection returns literals as byte[], so the header and the full
                    // message are parsed from the raw bytes.
                    message.parseHeader(new ByteArrayInputStream((byte[]) value));
                } else if (name.equals("BODY[]")) {
                    message.parse(new ByteArrayInputStream((byte[]) value));
                }
            }
            // Called once per matching FETCH answer, after all of its attributes have been
            // applied.
            if (listener != null) {
                listener.messageRetrieved(message);
            }
        }
    }

    /** Sets or clears the flags on the server (those it keeps) and on the messages. */
    public void setFlags(Message[] messages, Flag[] flags, boolean value)
            throws MessagingException {
        // Each message must be an ImapMessage; local flags change before the server is told, so if
        // the STORE fails the objects already show the new state.
        StringBuilder uids = new StringBuilder();
        for (Message message : messages) {
            uids.append(uids.length() == 0 ? "" : ",").append(message.getUid());
            for (Flag flag : flags) {
                ((ImapMessage) message).setFlagLocally(flag, value);
            }
        }
        StringBuilder names = new StringBuilder();
        for (Flag flag : flags) {
            // Flags with no server name, such as RECENT, are changed locally only.
            if (toName(flag) != null) {
                names.append(names.length() == 0 ? "" : " ").append(toName(flag));
            }
        }
        // When no flag has a server name, no command is sent at all.
        if (names.length() > 0) {
            // FLAGS.SILENT stops the server from echoing the new flags. For example, setting SEEN
            // on UIDs 4 and 7 sends "UID STORE 4,7 +FLAGS.SILENT (\Seen)".
            mConnection.executeOk("UID STORE " + uids + (value ? " +" : " -")
                    + "FLAGS.SILENT (" + names + ")");
        }
    }

    /** Removes the messages flagged deleted from the server. */
    public void expunge() throws MessagingException {
        // Only messages already flagged \Deleted are removed, for example those marked by setFlags
        // with DELETED.
        mConnection.executeOk("EXPUNGE");
    }

    /** Ends the session without an implicit expunge. */
    public void close(boolean expunge) throws MessagingException {
        // A second call does nothing, since mConnection is null by then.
        if (mConnection != null) {
            mConnection.logout();
            mConnection = null;
        }
    }

    private void connect() throws MessagingException {
        if (mConnection == null) {
            // Opening goes through the store, which connects and logs in; the folder keeps the
            // connection until close().
            mConnection = mStore.openConnection();
        }
    }

    /** The UID of a "* n FETCH (... UID u ...)" response, or null for any other response. */
    private static String getFetchUid(ImapConnection.Response response) {
        // Expects a line of the form "* 12 FETCH (UID 40 ...)", which parses to data ["12",
        // "FETCH", [UID, 40, ...]].
        if (!response.is(1, "FETCH") || response.mData.size() < 3
                || !(response.mData.get(2) instanceof List)) {
            return null;
        }
        List<?> attributes = (List<?>) response.mData.get(2);
        for (int i = 0; i + 1 < attributes.size(); i += 2) {
            // Attributes are walked as name/value pairs, so a value that happens to read UID is
            // not taken for a name.
            if ("UID".equalsIgnoreCase((String) attributes.get(i))) {
                return (String) attributes.get(i + 1);
            }
        }
        return null;
    }

    /** The IMAP name of a flag the server keeps, or null for a flag kept only on the phone. */
    private static String toName(Flag flag) {
        switch (flag) {
            case SEEN:
                return "\\Seen";
            case DELETED:
                return "\\Deleted";
            case ANSWERED:
                return "\\Answered";
            case FLAGGED:
                return "\\Flagged";
            // A keyword rather than a system flag, so its name carries no backslash.
            case TUISKIPPED:
                return "$TUISkipped";
            // Any other Flag, RECENT among them, has no name here and so is never sent in a STORE.
            default:
                return null;
        }
    }

    private static Flag toFlag(String name) {
        // \Recent is handled separately because toName gives RECENT no name, so the loop below
        // could not match it.
        if (name.equalsIgnoreCase("\\Recent")) {
            return Flag.RECENT;
        }
        // Names are matched without regard to case, so \SEEN and \seen both give SEEN; an unknown
        // name gives null.
        for (Flag flag : Flag.values()) {
            if (name.equalsIgnoreCase(toName(flag))) {
                return flag;
            }
        }
        return null;
    }
}
