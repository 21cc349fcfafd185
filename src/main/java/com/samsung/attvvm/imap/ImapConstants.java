package com.samsung.attvvm.imap;

/**
 * Voicemail settings kept as IMAP METADATA entries (RFC 5464) of the INBOX, and the commands
 * ImapVVMCommand builds around them. A SETMETADATA head opens the entry list; ImapVVMCommand adds
 * the value and closes it.
 */
public class ImapConstants {
    private static final String ENTRY_PREFIX = "/private/vendor/vendor.vvm/";

    public static final String VAR_GREETING_TYPE_FULL = ENTRY_PREFIX + "GreetingType";
    public static final String VAR_MAX_GREETING_LENGTH_FULL = ENTRY_PREFIX + "MaxGreetingLength";
    public static final String VAR_MAX_RECORDED_NAME_LENGTH_FULL =
            ENTRY_PREFIX + "MaxRecordedNameLength";
    public static final String VAR_MAX_PASSWORD_NAME_LENGTH_FULL =
            ENTRY_PREFIX + "MaxPasswordLength";
    public static final String VAR_MIN_PASSWORD_NAME_LENGTH_FULL =
            ENTRY_PREFIX + "MinPasswordLength";
    public static final String GET_PERSONAL_GREETING = ENTRY_PREFIX + "Greetings/Personal";
    public static final String GET_RECORD_NAME = ENTRY_PREFIX + "Greetings/RecordedName";

    public static final String SET_GREETING_TYPE_COMMAND =
            "SETMETADATA INBOX (" + VAR_GREETING_TYPE_FULL;
    public static final String SET_CLIENT_ID_COMMAND =
            "SETMETADATA INBOX (" + ENTRY_PREFIX + "ClientId";
    public static final String UPLOAD_GREETING_COMMAND =
            "SETMETADATA INBOX (" + GET_PERSONAL_GREETING;
    public static final String UPLOAD_RECORDED_NAME_COMMAND =
            "SETMETADATA INBOX (" + GET_RECORD_NAME;
}
