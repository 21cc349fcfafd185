package com.samsung.attvvm.imap;

/**
 * A value written as an IMAP quoted string.
 */
public class ImapSimpleString {
    private final String mValue;

    public ImapSimpleString(String value) {
        mValue = value;
    }

    /** The value in double quotes, with backslashes and quotes escaped. */
    @Override
    public String toString() {
        return "\"" + mValue.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
