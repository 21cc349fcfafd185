package com.samsung.attvvm.imap;

import android.content.Context;

import com.samsung.attvvm.exception.AuthenticationFailedException;
import com.samsung.attvvm.exception.MessagingException;
import com.samsung.attvvm.provider.AccountInfo;
import com.samsung.attvvm.utils.ConnectionHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One logged-in IMAP session with the voicemail server: sends tagged commands and reads the
 * responses, literals included. Not shared between threads.
 */
class ImapConnection {
    private static final int TIMEOUT_MS = 30 * 1000;

    /** One response line: "+", an untagged "*" or a tagged completion. */
    static class Response {
        String mTag;
        /** OK, NO, BAD, BYE or PREAUTH for a status response, else null. */
        String mStatus;
        /** The text of a status or continuation response. */
        String mText;
        /** The items of a data response: String, byte[] (a literal), List or null (NIL). */
        List<Object> mData;

        boolean isOk() {
            return "OK".equals(mStatus);
        }

        /** Whether the data item at index is the given word, such as FETCH or EXISTS. */
        boolean is(int index, String word) {
            return mData != null && index < mData.size() && mData.get(index) instanceof String
                    && word.equalsIgnoreCase((String) mData.get(index));
        }
    }

    private final AccountInfo mAccount;
    private final Context mContext;
    private Socket mSocket;
    private InputStream mIn;
    private OutputStream mOut;
    private int mNextTag = 1;
    private int mPeek = -1;

    ImapConnection(AccountInfo account, Context context) {
        mAccount = account;
        mContext = context;
    }

    /**
     * Waits for the network the voicemail server is reached on, connects to the account's host
     * and port and logs in with the account's user and password.
     */
    void open() throws MessagingException {
        if (!ConnectionHandler.getInstance().checkMMSAPNState(mContext, mAccount.mHost)) {
            throw new MessagingException(MessagingException.IOERROR, "No network");
        }
        try {
            mSocket = new Socket();
            mSocket.connect(new InetSocketAddress(mAccount.mHost, mAccount.mPort), TIMEOUT_MS);
            mSocket.setSoTimeout(TIMEOUT_MS);
            mIn = new BufferedInputStream(mSocket.getInputStream());
            mOut = mSocket.getOutputStream();
            readResponse();
        } catch (IOException | IllegalArgumentException e) {
            close();
            throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
        }
        String[] login = mAccount.getLogin();
        Response response = execute("LOGIN " + new ImapSimpleString(login == null ? "" : login[0])
                + " " + new ImapSimpleString(login == null ? "" : login[1]), null);
        if (!response.isOk()) {
            close();
            throw new AuthenticationFailedException(response.mText);
        }
    }

    /**
     * Sends a command and reads until its completion, which is returned. The untagged responses
     * before it go to untagged when that is not null.
     */
    Response execute(String command, List<Response> untagged) throws MessagingException {
        return execute(command.getBytes(StandardCharsets.UTF_8), null, untagged);
    }

    /**
     * Sends a command whose last argument is a synchronizing literal: the head, then the literal
     * once the server has asked for it.
     */
    Response execute(byte[] head, byte[] literal, List<Response> untagged)
            throws MessagingException {
        String tag = "a" + mNextTag++;
        try {
            mOut.write((tag + " ").getBytes(StandardCharsets.US_ASCII));
            mOut.write(head);
            mOut.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            mOut.flush();
            while (true) {
                Response response = readResponse();
                if ("+".equals(response.mTag) && literal != null) {
                    mOut.write(literal);
                    mOut.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                    mOut.flush();
                    literal = null;
                } else if (tag.equals(response.mTag)) {
                    return response;
                } else if (untagged != null && "*".equals(response.mTag)) {
                    untagged.add(response);
                }
            }
        } catch (IOException e) {
            close();
            throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
        }
    }

    /** Like execute, but a completion other than OK throws with the server's text. */
    List<Response> executeOk(String command) throws MessagingException {
        List<Response> untagged = new ArrayList<Response>();
        Response response = execute(command, untagged);
        if (!response.isOk()) {
            throw new MessagingException(response.mText);
        }
        return untagged;
    }

    /** Logs out and closes the socket; errors on the way out are of no interest. */
    void logout() {
        try {
            execute("LOGOUT", null);
        } catch (MessagingException e) {
            // the connection is closed below anyway
        }
        close();
    }

    void close() {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            // nothing left to release
        }
        mSocket = null;
    }

    private Response readResponse() throws IOException {
        Response response = new Response();
        response.mTag = readAtom();
        if ("+".equals(response.mTag)) {
            response.mText = readLine();
            return response;
        }
        skipSpaces();
        String word = readAtom();
        String upper = word.toUpperCase();
        if (upper.equals("OK") || upper.equals("NO") || upper.equals("BAD")
                || upper.equals("BYE") || upper.equals("PREAUTH")) {
            response.mStatus = upper;
            response.mText = readLine().trim();
        } else {
            response.mData = new ArrayList<Object>();
            response.mData.add(word);
            readItems(response.mData, false);
        }
        return response;
    }

    /** Reads items up to the end of the line, or up to ')' for a nested list. */
    private void readItems(List<Object> items, boolean nested) throws IOException {
        while (true) {
            skipSpaces();
            int c = peek();
            if (c == '\r' || c == '\n') {
                readLine();
                return;
            } else if (c == ')') {
                read();
                if (nested) {
                    return;
                }
            } else if (c == '(') {
                read();
                List<Object> list = new ArrayList<Object>();
                readItems(list, true);
                items.add(list);
            } else if (c == '"') {
                items.add(readQuoted());
            } else if (c == '{') {
                items.add(readLiteral());
            } else {
                String atom = readAtom();
                items.add("NIL".equalsIgnoreCase(atom) ? null : atom);
            }
        }
    }

    /** An atom, where a bracketed section such as BODY[HEADER] is part of the atom. */
    private String readAtom() throws IOException {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        while (true) {
            int c = peek();
            if (c == '\r' || c == '\n' || ((c == ' ' || c == '(' || c == ')') && depth == 0)) {
                return sb.toString();
            }
            read();
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            }
            sb.append((char) c);
        }
    }

    private String readQuoted() throws IOException {
        read();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = read()) != '"') {
            out.write(c == '\\' ? read() : c);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private byte[] readLiteral() throws IOException {
        read();
        StringBuilder count = new StringBuilder();
        int c;
        while ((c = read()) != '}') {
            count.append((char) c);
        }
        readLine();
        byte[] literal = new byte[Integer.parseInt(count.toString())];
        int n = 0;
        while (n < literal.length) {
            int got = mIn.read(literal, n, literal.length - n);
            if (got < 0) {
                throw new IOException("Connection closed in a literal");
            }
            n += got;
        }
        return literal;
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = read()) != '\n') {
            if (c != '\r') {
                out.write(c);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private void skipSpaces() throws IOException {
        while (peek() == ' ') {
            read();
        }
    }

    private int peek() throws IOException {
        if (mPeek == -1) {
            mPeek = mIn.read();
            if (mPeek == -1) {
                throw new IOException("Connection closed by the server");
            }
        }
        return mPeek;
    }

    private int read() throws IOException {
        int c = peek();
        mPeek = -1;
        return c;
    }
}
