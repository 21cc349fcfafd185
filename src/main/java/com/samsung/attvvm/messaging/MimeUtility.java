package com.samsung.attvvm.messaging;

import com.samsung.attvvm.exception.MessagingException;

import org.apache.james.mime4j.decoder.DecoderUtil;

import java.util.ArrayList;

/**
 * Static helpers for MIME headers and the part tree of a voicemail.
 */
public class MimeUtility {

    /**
     * Unfolds a header value (removes each line break that is followed by white space) and decodes
     * its RFC 2047 encoded words. Null stays null.
     */
    public static String unfoldAndDecode(String value) {
        if (value == null) {
            return null;
        }
        return DecoderUtil.decodeEncodedWords(value.replaceAll("\r?\n(?=[ \t])", ""));
    }

    /**
     * Returns the named parameter of a header value such as {@code audio/amr; name="vm.amr"},
     * matched without regard to case and without its quotes, or null when the header or the
     * parameter is missing.
     */
    public static String getHeaderParameter(String header, String name) {
        if (header == null) {
            return null;
        }
        String[] parts = header.split(";");
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String value = part.substring(eq + 1).trim();
                if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    /**
     * Walks the part tree in document order: the audio parts (the voicemail recording, possibly in
     * pieces) go to attachments, the text parts (the transcription) to viewables.
     */
    public static void collectParts(Part part, ArrayList<Part> viewables,
            ArrayList<Part> attachments) throws MessagingException {
        MimePart[] children = part instanceof MimePart ? ((MimePart) part).getParts() : null;
        if (children != null) {
            for (MimePart child : children) {
                collectParts(child, viewables, attachments);
            }
        } else if (part.getMimeType().startsWith("audio/")) {
            attachments.add(part);
        } else if (part.getMimeType().startsWith("text/")) {
            viewables.add(part);
        }
    }
}
