/*
 * Stand-in for the carrier's visual voicemail IMAP server, for trying the app and for its tests.
 * One account, whose INBOX is loaded from a folder of RFC 822 voicemail messages (*.eml), with
 * METADATA entries (greeting type, greeting and password limits, uploaded greetings) seeded from
 * an entry=value file and a MESSAGE quota. It listens on 127.0.0.1 only and keeps everything in
 * memory: flags, expunges, a changed password and set metadata hold until it stops.
 *
 *   java stubs/vvm-imap-server/VvmImapServer.java <port> <user> <password> <messages-folder>
 *        <metadata-file> [<quota>]
 */
package vvmimap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VvmImapServer {
    private static final String[] SYSTEM_FLAGS = {"\\Seen", "\\Answered", "\\Flagged",
            "\\Deleted", "\\Draft"};

    /** One voicemail of the INBOX. */
    private static class Mail {
        long mUid;
        final Set<String> mFlags = new LinkedHashSet<String>();
        Date mInternalDate;
        byte[] mBytes;
    }

    private final String mUser;
    private String mPassword;
    private final List<Mail> mInbox = new ArrayList<Mail>();
    private long mNextUid = 1;
    private final Map<String, byte[]> mMetadata = new HashMap<String, byte[]>();
    private final int mQuota;
    private ServerSocket mServerSocket;

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length < 5) {
            System.err.println("usage: VvmImapServer <port> <user> <password> <messages-folder>"
                    + " <metadata-file> [<quota>]");
            System.exit(2);
        }
        VvmImapServer server = new VvmImapServer(args[1], args[2], new File(args[3]),
                new File(args[4]), args.length > 5 ? Integer.parseInt(args[5]) : 40);
        System.out.println("VVM IMAP server on 127.0.0.1:" + server.start(Integer.parseInt(args[0]))
                + " with " + server.uids().size() + " voicemails");
        Thread.currentThread().join();
    }

    public VvmImapServer(String user, String password, File messages, File metadata, int quota)
            throws IOException {
        mUser = user;
        mPassword = password;
        mQuota = quota;
        File[] files = messages.listFiles((dir, name) -> name.endsWith(".eml"));
        Arrays.sort(files);
        for (File file : files) {
            deliver(Files.readAllBytes(file.toPath()));
        }
        for (String line : Files.readAllLines(metadata.toPath(), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                mMetadata.put(line.substring(0, eq).trim(),
                        line.substring(eq + 1).trim().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Listens on 127.0.0.1 at port (0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        mServerSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!mServerSocket.isClosed()) {
                try {
                    Socket socket = mServerSocket.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return mServerSocket.getLocalPort();
    }

    public void stop() throws IOException {
        mServerSocket.close();
    }

    /** A new voicemail arrives in the INBOX. */
    public synchronized void deliver(byte[] rfc822) {
        Mail mail = new Mail();
        mail.mUid = mNextUid++;
        mail.mBytes = rfc822;
        Matcher date = Pattern.compile("(?im)^Date:\\s*(.+?)\\s*$").matcher(
                new String(rfc822, StandardCharsets.ISO_8859_1));
        try {
            mail.mInternalDate = date.find() ? new SimpleDateFormat(
                    "EEE, d MMM yyyy HH:mm:ss Z", Locale.US).parse(date.group(1)) : new Date();
        } catch (ParseException e) {
            mail.mInternalDate = new Date();
        }
        mail.mFlags.add("\\Recent");
        mInbox.add(mail);
    }

    /** The voicemail is deleted on the server side (by the phone's TUI, say). */
    public synchronized void remove(long uid) {
        mInbox.removeIf(mail -> mail.mUid == uid);
    }

    public synchronized List<Long> uids() {
        List<Long> uids = new ArrayList<Long>();
        for (Mail mail : mInbox) {
            uids.add(mail.mUid);
        }
        return uids;
    }

    /** The flags the server keeps for the voicemail; a change to the set is a change on it. */
    public synchronized Set<String> flags(long uid) {
        for (Mail mail : mInbox) {
            if (mail.mUid == uid) {
                return mail.mFlags;
            }
        }
        return null;
    }

    public synchronized String metadata(String entry) {
        byte[] value = mMetadata.get(entry);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /** One client connection. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            Session session = new Session(in, out);
            session.send("* OK [CAPABILITY IMAP4rev1 METADATA QUOTA] VVM server ready");
            while (session.next()) {
                // one command a turn
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private class Session {
        private final InputStream mIn;
        private final OutputStream mOut;
        private boolean mAuthenticated;
        private boolean mSelected;
        private boolean mReadOnly;

        Session(InputStream in, OutputStream out) {
            mIn = in;
            mOut = out;
        }

        void send(String line) throws IOException {
            mOut.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            mOut.flush();
        }

        /** Reads and answers one command; false once the client logged out or left. */
        boolean next() throws IOException {
            List<Object> tokens = readCommand();
            if (tokens == null) {
                return false;
            }
            if (tokens.size() < 2) {
                send("* BAD empty command");
                return true;
            }
            String tag = (String) tokens.get(0);
            String command = ((String) tokens.get(1)).toUpperCase(Locale.US);
            List<Object> args = tokens.subList(2, tokens.size());
            if (command.equals("UID") && !args.isEmpty()) {
                command = "UID " + ((String) args.get(0)).toUpperCase(Locale.US);
                args = args.subList(1, args.size());
            }
            if (!mAuthenticated && !command.equals("LOGIN") && !command.equals("LOGOUT")
                    && !command.equals("CAPABILITY") && !command.equals("NOOP")) {
                send(tag + " NO not logged in");
                return true;
            }
            synchronized (VvmImapServer.this) {
                return answer(tag, command, args);
            }
        }

        private boolean answer(String tag, String command, List<Object> args) throws IOException {
            switch (command) {
                case "CAPABILITY":
                    send("* CAPABILITY IMAP4rev1 METADATA QUOTA");
                    break;
                case "NOOP":
                    break;
                case "LOGOUT":
                    send("* BYE logging out");
                    send(tag + " OK LOGOUT completed");
                    return false;
                case "LOGIN":
                    if (args.size() == 2 && mUser.equals(args.get(0))
                            && mPassword.equals(args.get(1))) {
                        mAuthenticated = true;
                    } else {
                        send(tag + " NO [AUTHENTICATIONFAILED] Invalid user or password");
                        return true;
                    }
                    break;
                // Only the INBOX exists: the patterns *, % and INBOX list it, and any other
                // pattern gets an empty OK. An empty pattern therefore returns no hierarchy
                // delimiter, which IMAP4rev1 answers with a special LIST reply.
                case "LIST":
                    String pattern = args.size() > 1 ? (String) args.get(1) : "";
                    if (pattern.equals("*") || pattern.equals("%")
                            || pattern.equalsIgnoreCase("INBOX")) {
                        send("* LIST (\\HasNoChildren) \"/\" INBOX");
                    }
                    break;
                case "SELECT":
                case "EXAMINE":
                    if (args.isEmpty() || !"INBOX".equalsIgnoreCase((String) args.get(0))) {
                        send(tag + " NO no such mailbox");
                        return true;
                    }
                    mSelected = true;
                    mReadOnly = command.equals("EXAMINE");
                    send("* FLAGS (\\Answered \\Flagged \\Deleted \\Seen \\Draft)");
                    send("* OK [PERMANENTFLAGS (\\Answered \\Flagged \\Deleted \\Seen \\*)] ok");
                    // RECENT is always reported as 0 and UIDVALIDITY as 1, although deliver marks
                    // every new mail \Recent. IMAP4rev1 reports the count of \Recent messages
                    // here.
                    send("* " + mInbox.size() + " EXISTS");
                    send("* 0 RECENT");
                    send("* OK [UIDVALIDITY 1] ok");
                    send("* OK [UIDNEXT " + mNextUid + "] ok");
                    send(tag + " OK [" + (mReadOnly ? "READ-ONLY" : "READ-WRITE") + "] "
                            + command + " completed");
                    return true;
                case "FETCH":
                case "UID FETCH":
                    if (!mSelected || args.size() < 2) {
                        send(tag + " BAD select a mailbox and name the messages");
                        return true;
                    }
                    for (Mail mail : messages((String) args.get(0), command.startsWith("UID"))) {
                        fetch(mail, args.subList(1, args.size()), command.startsWith("UID"));
                    }
                    break;
                case "STORE":
                case "UID STORE":
                    if (!mSelected || mReadOnly || args.size() < 3) {
                        send(tag + " NO cannot store flags here");
                        return true;
                    }
                    String operation = ((String) args.get(1)).toUpperCase(Locale.US);
                    List<String> flags = new ArrayList<String>();
                    for (Object flag : args.subList(2, args.size())) {
                        if (!flag.equals("(") && !flag.equals(")")) {
                            flags.add(canonical((String) flag));
                        }
                    }
                    for (Mail mail : messages((String) args.get(0), command.startsWith("UID"))) {
                        if (operation.startsWith("+")) {
                            mail.mFlags.addAll(flags);
                        } else if (operation.startsWith("-")) {
                            mail.mFlags.removeAll(flags);
                        } else {
                            mail.mFlags.clear();
                            mail.mFlags.addAll(flags);
                        }
                        if (!operation.endsWith(".SILENT")) {
                            send("* " + (mInbox.indexOf(mail) + 1) + " FETCH (UID " + mail.mUid
                                    + " FLAGS (" + String.join(" ", mail.mFlags) + "))");
                        }
                    }
                    break;
                case "EXPUNGE":
                    if (!mSelected || mReadOnly) {
                        send(tag + " NO cannot expunge here");
                        return true;
                    }
                    for (int i = mInbox.size() - 1; i >= 0; i--) {
                        if (mInbox.get(i).mFlags.contains("\\Deleted")) {
                            mInbox.remove(i);
                            send("* " + (i + 1) + " EXPUNGE");
                        }
                    }
                    break;
                case "GETQUOTA":
                    send("* QUOTA \"\" (MESSAGE " + mInbox.size() + " " + mQuota + ")");
                    break;
                case "GETMETADATA":
                    for (Object entry : args.subList(Math.min(1, args.size()), args.size())) {
                        if (!entry.equals("(") && !entry.equals(")")) {
                            sendMetadata((String) entry);
                        }
                    }
                    break;
                case "SETMETADATA":
                    // SETMETADATA INBOX (entry value) - a literal value may carry the closing
                    // parenthesis at its end
                    if (args.size() < 4 || !args.get(1).equals("(")) {
                        send(tag + " BAD SETMETADATA mailbox (entry value)");
                        return true;
                    }
                    Object value = args.get(3);
                    if (value instanceof byte[] && !args.contains(")")) {
                        String text = new String((byte[]) value, StandardCharsets.ISO_8859_1);
                        value = Arrays.copyOf((byte[]) value,
                                text.replaceFirst("\\s*\\)\\s*$", "").length());
                    }
                    if (value == null || "NIL".equals(value)) {
                        mMetadata.remove((String) args.get(2));
                    } else {
                        mMetadata.put((String) args.get(2), value instanceof byte[]
                                ? (byte[]) value
                                : ((String) value).getBytes(StandardCharsets.UTF_8));
                    }
                    break;
                case "XCHANGE_TUI_PWD":
                    Map<String, String> fields = new HashMap<String, String>();
                    for (Object field : args) {
                        String text = (String) field;
                        int eq = text.indexOf('=');
                        if (eq > 0) {
                            fields.put(text.substring(0, eq).toUpperCase(Locale.US),
                                    text.substring(eq + 1));
                        }
                    }
                    if (!mUser.equals(fields.get("USER"))
                            || !mPassword.equals(fields.get("OLD_PWD"))) {
                        send(tag + " NO old password mismatch");
                        return true;
                    }
                    if (fields.get("PWD") == null || !fields.get("PWD").matches("\\d{4,15}")) {
                        send(tag + " NO the new password must have 4 to 15 digits");
                        return true;
                    }
                    mPassword = fields.get("PWD");
                    break;
                // Commands outside this switch are answered BAD. That includes the IMAP4rev1
                // commands SEARCH, APPEND, COPY, CLOSE and CHECK, as well as AUTHENTICATE and
                // STARTTLS.
                default:
                    send(tag + " BAD unknown command");
                    return true;
            }
            send(tag + " OK " + command + " completed");
            return true;
        }

        /** The messages a sequence set (1:3, 2,4, 5:*) names, by sequence number or by UID. */
        private List<Mail> messages(String set, boolean byUid) {
            List<Mail> result = new ArrayList<Mail>();
            long last = byUid ? (mInbox.isEmpty() ? 0 : mInbox.get(mInbox.size() - 1).mUid)
                    : mInbox.size();
            for (String range : set.split(",")) {
                String[] ends = range.split(":");
                long from = ends[0].equals("*") ? last : Long.parseLong(ends[0]);
                long to = ends.length == 1 ? from
                        : ends[1].equals("*") ? last : Long.parseLong(ends[1]);
                for (int i = 0; i < mInbox.size(); i++) {
                    long id = byUid ? mInbox.get(i).mUid : i + 1;
                    if (id >= Math.min(from, to) && id <= Math.max(from, to)
                            && !result.contains(mInbox.get(i))) {
                        result.add(mInbox.get(i));
                    }
                }
            }
            return result;
        }

        private void fetch(Mail mail, List<Object> items, boolean byUid) throws IOException {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            List<String> names = new ArrayList<String>();
            if (byUid) {
                names.add("UID");
            }
            for (Object item : items) {
                String name = ((String) item).toUpperCase(Locale.US);
                if (!name.equals("(") && !name.equals(")") && !names.contains(name)) {
                    names.add(name);
                }
            }
            if (names.contains("BODY[]") || names.contains("BODY[HEADER]")) {
                // This also happens after EXAMINE. IMAP4rev1 leaves \Seen unchanged in a read-only
                // mailbox, but here a read-only session still marks a fetched message as heard.
                mail.mFlags.add("\\Seen");
                if (!names.contains("FLAGS")) {
                    names.add("FLAGS");
                }
            }
            write(answer, "* " + (mInbox.indexOf(mail) + 1) + " FETCH (");
            for (String name : names) {
                write(answer, answer.toByteArray()[answer.size() - 1] == '(' ? "" : " ");
                switch (name) {
                    case "UID":
                        write(answer, "UID " + mail.mUid);
                        break;
                    case "FLAGS":
                        write(answer, "FLAGS (" + String.join(" ", mail.mFlags) + ")");
                        break;
                    case "INTERNALDATE":
                        write(answer, "INTERNALDATE \"" + new SimpleDateFormat(
                                "dd-MMM-yyyy HH:mm:ss Z", Locale.US).format(mail.mInternalDate)
                                + "\"");
                        break;
                    case "RFC822.SIZE":
                        write(answer, "RFC822.SIZE " + mail.mBytes.length);
                        break;
                    case "BODY[HEADER]":
                    case "BODY.PEEK[HEADER]":
                        literal(answer, "BODY[HEADER]", header(mail.mBytes));
                        break;
                    case "BODY[]":
                    case "BODY.PEEK[]":
                        literal(answer, "BODY[]", mail.mBytes);
                        break;
                    // Other items, such as ENVELOPE or BODYSTRUCTURE, come back as NIL instead of
                    // the structures IMAP4rev1 defines for them.
                    default:
                        write(answer, name + " NIL");
                        break;
                }
            }
            write(answer, ")\r\n");
            mOut.write(answer.toByteArray());
            mOut.flush();
        }

        private void sendMetadata(String entry) throws IOException {
            byte[] value = mMetadata.get(entry);
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            write(answer, "* METADATA INBOX (");
            if (value == null) {
                write(answer, entry + " NIL");
            } else {
                literal(answer, entry, value);
            }
            write(answer, ")\r\n");
            mOut.write(answer.toByteArray());
            mOut.flush();
        }

        private void literal(ByteArrayOutputStream answer, String name, byte[] value)
                throws IOException {
            write(answer, name + " {" + value.length + "}\r\n");
            answer.write(value);
        }

        private void write(ByteArrayOutputStream answer, String text) throws IOException {
            answer.write(text.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Reads one command into its tokens: atoms and quoted strings as String, literals as
         * byte[] (each announced one answered with a continuation), parentheses as "(" and ")".
         * Null at the end of the stream.
         */
        private List<Object> readCommand() throws IOException {
            List<Object> tokens = new ArrayList<Object>();
            while (true) {
                byte[] line = readLine();
                if (line == null) {
                    return null;
                }
                String text = new String(line, StandardCharsets.UTF_8);
                Matcher literal = Pattern.compile("\\{(\\d+)\\+?\\}$").matcher(text);
                boolean more = literal.find();
                tokenize(more ? text.substring(0, literal.start()) : text, tokens);
                if (!more) {
                    return tokens;
                }
                if (!text.contains("+}")) {
                    send("+ Ready for literal data");
                }
                byte[] value = new byte[Integer.parseInt(literal.group(1))];
                int n = 0;
                while (n < value.length) {
                    int got = mIn.read(value, n, value.length - n);
                    if (got < 0) {
                        return null;
                    }
                    n += got;
                }
                tokens.add(value);
            }
        }

        private void tokenize(String text, List<Object> tokens) {
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (c == ' ') {
                    i++;
                } else if (c == '(' || c == ')') {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if (c == '"') {
                    StringBuilder sb = new StringBuilder();
                    for (i++; i < text.length() && text.charAt(i) != '"'; i++) {
                        sb.append(text.charAt(i) == '\\' ? text.charAt(++i) : text.charAt(i));
                    }
                    tokens.add(sb.toString());
                    i++;
                } else {
                    int start = i;
                    int depth = 0;
                    while (i < text.length() && (depth > 0 || (text.charAt(i) != ' '
                            && text.charAt(i) != '(' && text.charAt(i) != ')'))) {
                        depth += text.charAt(i) == '[' ? 1 : text.charAt(i) == ']' ? -1 : 0;
                        i++;
                    }
                    String atom = text.substring(start, i);
                    tokens.add(atom.equalsIgnoreCase("NIL") ? null : atom);
                }
            }
        }

        private byte[] readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = mIn.read()) != '\n') {
                if (c < 0) {
                    return line.size() == 0 ? null : line.toByteArray();
                }
                if (c != '\r') {
                    line.write(c);
                }
            }
            return line.toByteArray();
        }
    }

    /** The header of a message, up to and with the empty line after it. */
    private static byte[] header(byte[] message) {
        String text = new String(message, StandardCharsets.ISO_8859_1);
        int end = text.indexOf("\r\n\r\n");
        end = end >= 0 ? end + 4 : text.indexOf("\n\n") >= 0 ? text.indexOf("\n\n") + 2
                : message.length;
        return Arrays.copyOf(message, end);
    }

    /** A system flag in its usual spelling, or a keyword as it was given. */
    private static String canonical(String flag) {
        for (String system : SYSTEM_FLAGS) {
            if (system.equalsIgnoreCase(flag)) {
                return system;
            }
        }
        return flag;
    }
}
