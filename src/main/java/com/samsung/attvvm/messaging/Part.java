package com.samsung.attvvm.messaging;

import com.samsung.attvvm.exception.MessagingException;

/**
 * One part of a MIME message, or the message itself.
 */
public interface Part {
    /** The decoded body, or null for a multipart or a part not loaded yet. */
    Body getBody() throws MessagingException;

    /** The raw Content-Type value with its parameters, or null. */
    String getContentType() throws MessagingException;

    /** The raw Content-Disposition value, or null. */
    String getDisposition() throws MessagingException;

    String getContentId() throws MessagingException;

    /** The lower-case type/subtype. */
    String getMimeType() throws MessagingException;

    /** All values of the named header, or null when it is absent. */
    String[] getHeader(String name) throws MessagingException;
}
