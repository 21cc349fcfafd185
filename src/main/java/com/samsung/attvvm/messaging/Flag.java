package com.samsung.attvvm.messaging;

/**
 * Message flags. The ordinals are stored in the "flags" column of the Messages table (see
 * VVMContent.Message.FLAG_*), where 0 is an ordinary message, so this order must not change:
 * DELETED and SAVED_LOCAL are never 0, and SAVED_LOCAL shares no bit with ANSWERED.
 */
public enum Flag {
    SEEN,
    DELETED,
    ANSWERED,
    FLAGGED,
    SAVED_LOCAL,
    SAVED_LOCAL_DELETE,
    RECENT,
    TUISKIPPED
}
