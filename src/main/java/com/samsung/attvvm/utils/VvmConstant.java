/*
 * Holds constants shared across the app: intent extra keys and result words for R2G launches, the
 * class names of two setup activities given as strings, notification channel ids and labels, and
 * menu item ids. It has no state and no methods, so callers only read the values.
 */
package com.samsung.attvvm.utils;

public class VvmConstant {

    /**
     * Key under which a tab type is passed.
     */
    public static final String KEY_TAB_TYPE = "tab-type";

    /**
     * The app's own package name as a string.
     */
    public static final String VVM_PKG_NAME = "com.samsung.attvvm";
    /**
     * Extra keys for R2G intents. Preferences keeps the receiver and launch type under its own
     * differently spelled keys, so these strings cannot be used to read them back.
     */
    public static final String VVM_R2G_INTENT_RESPONSE_RECVR = "responseReceiver";
    public static final String VVM_R2G_INTENT_TOKEN = "token";
    public static final String VVM_R2G_INTENT_LAUNCH_TYPE = "launchType";
    public static final String VVM_R2G_INTENT_LAUNCH_VER = "launchVersion";
    public static final String VVM_R2G_INTENT_LAUNCH_SOURCE = "launchSource";
    public static final String VVM_R2G_INTENT_LAUNCH_PACKAGE = "launchPackageName";

    public static final String VVM_R2G_INTENT_LANG_SUPPORT = "languagesSupported";
    public static final String VVM_R2G_INTENT_NETWORK_RQD = "networkConnectionRequired";
    public static final String VVM_R2G_INTENT_INTERNET_RQD = "internetConnectionRequired";
    public static final String VVM_R2G_INTENT_CELL_RQD = "cellConnectionRequired";
    public static final String VVM_R2G_INTENT_VOICE_RQD = "voiceConnectionRequired";
    public static final String VVM_R2G_INTENT_OPTIMIZED_SUPPORT = "optimizedSupport";

    public static final String VVM_R2G_INTENT_ELIGIBLE = "eligible";
    public static final String VVM_R2G_INTENT_CREATED = "created";
    public static final String VVM_R2G_INTENT_CREATED_CANCELLED = "cancelled";
    public static final String VVM_R2G_INTENT_CONFIGURED = "configured";

    /**
     * Fully qualified activity names as plain strings, so they must be changed by hand if those
     * classes move.
     */
    public static final String VVM_R2G_INTENT_SETUP_ACTIVITY = "com.samsung.attvvm.ui.OobeSetupActivity";
    public static final String VVM_R2G_INTENT_SETUP_ACTIVITY_PASSWORD = "com.samsung.attvvm.ui.OobePasswordSetupActivity";
    /**
     * The launchReason key, followed by the reason values that share its prefix.
     */
    public static final String VVM_R2G_INTENT_LAUNCH_REASON = "launchReason";
    public static final String VVM_R2G_INTENT_LAUNCH_REASON_BACK_BUTTON = "backButton";
    public static final String VVM_R2G_INTENT_LAUNCH_REASON_COMPLETED = "Completed";
    public static final String VVM_R2G_INTENT_LAUNCH_REASON_SKIPPED = "Skip";
    public static final String VVM_R2G_INTENT_LAUNCH_REASON_CANCELLED = "cancelled";

    public static final String VVM_NOTIFICATION_NAME = "AT&T Visual Voicemail";
    public static final String VVM_NOTIFICATION_DESCRIPTION = "AT&T Visual Voicemail";
    /**
     * Two channel id strings, where the second is the first with a "_Sound" suffix.
     */
    public static final String VVM_NOTIFICATION_ID = "com.samsung.attvvm.vvmNotificationChannel";
    public static final String VVM_NOTIFICATION_ID_SOUND = "com.samsung.attvvm.vvmNotificationChannel_Sound";

    public static final String GENERAL_NOTIFICATION = "Voicemails";
    public static final String GENERAL_NOTIFICATION_DESCRIPTION = "Voicemails";

    /**
     * Menu item ids 0 to 4, all distinct, so a selection handler can switch on them.
     */
    public static final int MENU_DELETE = 0;
    public static final int MENU_MARK_READ = 1;
    public static final int MENU_MARK_UNREAD = 2;
    public static final int MENU_SAVE = 3;
    public static final int MENU_ADD_TO_CONTACT = 4;
 }
