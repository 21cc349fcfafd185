package com.samsung.attvvm.utils;

/**
 * Generic logging configuration
 */
public class Logging {
    /** Turn on if you're working with security-sensitive data */
    public static final boolean DEBUG_SENSITIVE;

    /** Turns on diagnostics relating to the life cycles of tasks and loaders */
    public static final boolean DEBUG_LIFECYCLE = false;

    /** Debugging control */
    public static final boolean LOGD;

    /**
     * The central logging tag
     */
    public static final String LOG_TAG = "VVMActivity Proto";

    static {
        // Both flags are set here and not in their declarations, so they are not inlined as
        // compile-time constants.
        DEBUG_SENSITIVE = false;
        LOGD = false;
    }
}
