package com.samsung.attvvm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.samsung.attvvm.provider.AccountInfo;
import com.samsung.attvvm.service.VVMService;
import com.samsung.attvvm.ui.NotificationController;
import com.samsung.attvvm.utils.Logging;
import com.samsung.attvvm.utils.Preferences;
import com.samsung.attvvm.utils.TempDirectory;

/**
 * This is the Application class for VVM application external API.
 */
 public class VVM extends Application implements Application.ActivityLifecycleCallbacks{
    /**
     * Mirrors the logging flag, so debug output follows logging configuration rather than the
     * build type.
     */
    public static final boolean DEBUG = Logging.LOGD;

    public static final String VALIDATE_BUNDLE_RESULT_CODE = "validate_result_code";
    public static final String VALIDATE_BUNDLE_ERROR_MESSAGE = "validate_error_message";

    /** Provides access to preferences */
    private static Preferences sPreferences;

    /** Gets TelephonyManager instance */
    private static TelephonyManager sTelephonyManager;

    /**
     * Set only at the end of onCreate(); static helpers that use it before then see null.
     */
    private static Context mContext;
    /**
     * user account information
     */
    private static AccountInfo sAccountInfo;

    /**
     * Cached once in onCreate() so code without a context can still read the localized text.
     */
    private static String sMessageDecodeErrorString;




    @Override
    public void onCreate()
    {
        // Callbacks are registered first so foreground tracking covers every activity started
        // afterwards.
        super.onCreate();

        registerActivityLifecycleCallbacks(this);

        // The false argument applies the XML defaults only once, keeping values the user already
        // changed.
        PreferenceManager.setDefaultValues(this, R.xml.general_settings, false);
        sPreferences = Preferences.getInstance(getApplicationContext());
        sTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        TempDirectory.setTempDirectory(this);
        // Get account information
        getAccountInfo(getApplicationContext());
        // Loaded after the account info, so getMessageDecodeErrorString() returns "" until
        // onCreate() reaches this line.
        sMessageDecodeErrorString = getString(R.string.message_decode_error);

        mContext = getApplicationContext();
    }

    /**
     * This method returns the Application context
     * @return Context this Application method
     */
    public static Context getContext() {
        return mContext;
    }

    public static Preferences getPreferences() {
        return sPreferences;
    }

    /**
     * Lazily loads and caches the account; later calls ignore the context and return the cached
     * object until updateAccountInfo() replaces it.
     */
    public static AccountInfo getAccountInfo(Context context) {
        if (sAccountInfo == null) { // FIXME: move this code to onCreate() ?
            sAccountInfo = AccountInfo.getAccountInfo(context);
        }
        return sAccountInfo;
    }

    /**
     * Falls back to mContext, so a call before onCreate() has set it throws NullPointerException.
     */
    public static TelephonyManager getTelephonyManager() {
        if (sTelephonyManager == null) {
            sTelephonyManager =
                (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        }

        return sTelephonyManager;
    }

    /**
     * Replaces the shared account object; callers must save it themselves if it has to persist.
     */
    public static void updateAccountInfo(AccountInfo info) {
        sAccountInfo = info;
    }

    /**
     * Requires getAccountInfo() to have run first, otherwise sAccountInfo is null.
     */
    public static boolean isUserAuthenticated() {
        return sAccountInfo.isUserAuthenticated();
    }

    /**
     * Persists immediately, so the flag survives process restarts.
     */
    public static void setUserAuthentication(boolean userAnthentication) {
        sAccountInfo.setUserAuthenticated(userAnthentication);
        sAccountInfo.save(mContext);           
    }

    public static boolean isInitialized() { 
        return sAccountInfo.isInitialized(); 
    }

    public static boolean isVVMCapable() {
        return sAccountInfo.isVVMCapable();
    }
    
    /**
     * Stores the status string and persists it at once, like setUserAuthentication().
     */
    public static void setIntialization(String value) { 
        sAccountInfo.setStatus(value);
        sAccountInfo.save(mContext); 
    }

    /**
     * Synchronizes voice mailbox - retrieves last voice mail list.
     * Application context is used to initialize some static values
     * @param context Application Context is used to perform this operation
     */
    public static void synchronizeVoiceMailbox(Context context) {
        VVMService.synchronizeVoiceMailbox(context);
    }

    /**
     * Updates PIN number and subscription expiry date in the application preferences.
     * Sets the preferences to the empty values if the data cannot be fetch from the
     * server.
     * Application context is used to initialize some static values 
     * @param context Application Context is used to perform this operation
     */
    public static void updatePrefsFromServer(Context context) {
        VVMService.updatePrefsFromServer(context);
    }

    /**
     * Initiates phone call for the defined number
     * @param number The phone number for the call
     */
    public static void callNumber(Context context, String number) {
        // ACTION_CALL dials without user confirmation and needs the call permission; a "tel" URI
        // is built from the raw number.
        context.startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)));
    }

    /**
     * Initiates phone call to the voice mail.
     * Application context is used to initialize some static values
     * @param context Application Context is used to perform this operation
     */
    public static void callVoiceMail(Context context) {
        String number;

        // A null voicemail number means no call is placed; an empty string is still dialed.
        number = sTelephonyManager.getVoiceMailNumber();
        if (number != null) {
            callNumber(context, number);
        }
    }

    /*
     * The following is used by the NotificationController to know when VVM
     * activity context is used, so it doesn't post status notifications
     */
    private static boolean mVVMForground;
    /**
     * True between an activity's resume and pause; NotificationController reads it to hold back
     * status notifications.
     */
    public static boolean isVVMForground() {
        return mVVMForground;
    }

    public static String getMessageDecodeErrorString() {
        return sMessageDecodeErrorString == null ? "" : sMessageDecodeErrorString;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mVVMForground = true;
        // Existing notifications are cleared whenever any app activity comes to the front.
        NotificationController.unregister(this);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mVVMForground = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        //do nothing
    }

    @Override
    public void onActivityStarted(Activity activity) {
        //do nothing
    }

    @Override
    public void onActivityStopped(Activity activity) {
        //do nothing
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        //do nothing
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        //do nothing
    }
}
