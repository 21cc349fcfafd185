/*
 * Adapts a mime4j Entity to the app's Part interface. Header lookups read the entity's Header,
 * getBody turns a mime4j text body into the app's TextBody and a binary body into a streaming
 * Body, and getParts wraps the children of a multipart so the part tree can be walked recursively.
 * The wrapped entity is the only state, and Message replaces it when it parses a whole message.
 */
package com.samsung.attvvm.messaging;

import com.samsung.attvvm.exception.MessagingException;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.message.BinaryBody;
import org.apache.james.mime4j.message.Entity;
import org.apache.james.mime4j.message.Header;
import org.apache.james.mime4j.field.Field;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A MIME part parsed by mime4j: its header fields and its decoded body.
 */
public class MimePart implements Part {
    /**
     * Protected so Message can swap in a freshly parsed entity. Every getter reads it anew, so
     * nothing derived from an old entity is kept.
     */
    protected Entity mEntity;

    public MimePart(Entity entity) {
        mEntity = entity;
    }

    /** The parts of a multipart body, or null when this part is not a multipart. */
    public MimePart[] getParts() {
        if (!(mEntity.getBody() instanceof org.apache.james.mime4j.message.Multipart)) {
            return null;
        }
        List<?> bodyParts = ((org.apache.james.mime4j.message.Multipart) mEntity.getBody())
                .getBodyParts();
        // New wrappers are built on each call over the same child entities, so two calls give
        // different MimePart objects for the same data.
        MimePart[] parts = new MimePart[bodyParts.size()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new MimePart((Entity) bodyParts.get(i));
        }
        return parts;
    }

    @Override
    public Body getBody() throws MessagingException {
        org.apache.james.mime4j.message.Body body = mEntity.getBody();
        try {
            if (body instanceof org.apache.james.mime4j.message.TextBody) {
                // The whole text is read into a String through mime4j's reader, which applies the
                // part's charset. An IOException becomes a MessagingException with code IOERROR.
                return new TextBody(IOUtils.toString(
                        ((org.apache.james.mime4j.message.TextBody) body).getReader()));
            }
        } catch (IOException e) {
            throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
        }
        // Multipart and embedded-message bodies fall through to null, as Part.getBody allows for a
        // multipart.
        if (!(body instanceof BinaryBody)) {
            return null;
        }
        final BinaryBody binary = (BinaryBody) body;
        return new Body() {
            @Override
            public InputStream getInputStream() throws MessagingException {
                try {
                    return binary.getInputStream();
                } catch (IOException e) {
                    throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
                }
            }

            @Override
            public void writeTo(OutputStream out) throws IOException, MessagingException {
                // Goes through getInputStream, so a read failure surfaces as the same IOERROR
                // MessagingException.
                IOUtils.copy(getInputStream(), out);
            }
        };
    }

    @Override
    public String getContentType() {
        return getFirstHeader(Field.CONTENT_TYPE);
    }

    @Override
    public String getDisposition() {
        return getFirstHeader("Content-Disposition");
    }

    @Override
    public String getContentId() {
        return getFirstHeader("Content-ID");
    }

    @Override
    public String getMimeType() {
        return mEntity.getMimeType();
    }

    @Override
    public String[] getHeader(String name) {
        Header header = mEntity.getHeader();
        // A missing header or field gives null, not an empty array, so callers such as
        // getFirstHeader may take element 0 whenever the result is non-null.
        List<?> fields = header == null ? null : header.getFields(name);
        if (fields == null || fields.isEmpty()) {
            return null;
        }
        String[] values = new String[fields.size()];
        for (int i = 0; i < values.length; i++) {
            // Values are trimmed, so a field written as "Importance:  high " gives {"high"}.
            values[i] = ((Field) fields.get(i)).getBody().trim();
        }
        return values;
    }

    /** The parsed field of the header, or null (for instance a DateTimeField for "Date"). */
    public Field getField(String name) {
        return mEntity.getHeader() == null ? null : mEntity.getHeader().getField(name);
    }

    private String getFirstHeader(String name) {
        String[] values = getHeader(name);
        return values == null ? null : values[0];
    }
}
