package com.samsung.attvvm.messaging;

import com.samsung.attvvm.exception.MessagingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The content of a message part.
 */
public interface Body {
    /** The decoded content. */
    InputStream getInputStream() throws MessagingException;

    void writeTo(OutputStream out) throws IOException, MessagingException;
}
