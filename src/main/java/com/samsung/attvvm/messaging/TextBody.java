/*
 * Holds a text string as a message body and serves it two ways: writeTo sends its UTF-8 bytes
 * Base64-encoded with CRLF line breaks, while getInputStream gives the raw UTF-8 bytes with no
 * encoding.
 */
package com.samsung.attvvm.messaging;

import android.util.Base64;

import com.samsung.attvvm.exception.MessagingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A message body holding plain text.
 */
public class TextBody implements Body {
    String mBody;

    public TextBody(String body) {
        this.mBody = body;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        out.write(Base64.encode(mBody.getBytes("UTF-8"), Base64.CRLF));
    }

    /**
     * Returns the text of the body.
     */
    public String getText() {
        return mBody;
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        try {
            byte[] bytes = mBody.getBytes("UTF-8");
            return new ByteArrayInputStream(bytes);
        } catch (UnsupportedEncodingException uee) {
            // Java requires every platform to support UTF-8, so this branch is not expected to
            // run; if it did, callers would get null rather than a stream.
            return null;
        }
    }

}
