/*
 * Keeps one private SharedPreferences file behind a single shared instance and offers typed
 * getters and setters for voicemail settings, SIM identity, server-reported limits, the chosen
 * greeting, setup and SMS flags, and speech tokens. Every read passes a fallback, so callers get
 * "", 0, false, true or a fixed limit instead of an absent value; getDeviceUID instead creates and
 * saves an ID. Numeric limits arrive as strings and are parsed to ints before they are stored. All
 * writes use commit, which blocks until the file is written, except the device ID, which uses
 * apply. Choosing a greeting type also rewrites three boolean flags so that exactly one of them
 * matches the stored type.
 */
package com.samsung.attvvm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.samsung.attvvm.VVM;

import java.util.UUID;

public class Preferences {
    public static final String AUTO_SAVE_MESSAGE = "auto_save";
    private static final String DEVICE_UID = "deviceUID";
    public static final String MAX_PASSWORD_NAME_LENGTH_KEY = "max_password_name_length";
    public static final String MIN_PASSWORD_LENGTH_KEY = "min_password_length";
    /**
     * Fallbacks used while no limit has been stored. The value 10 is what getMaxRecordedNameLength
     * returns, and 15 and 7 are what the password length getters return.
     */
    public static final int MAX_NAME_GREETING_LENGTH_DEFAULT = 10;
    public static final int MAX_PASSWORD_LENGTH_DEFAULT = 15;
    public static final int MIN_PASSWORD_LENGTH_DEFAULT = 7;

    public static final String PREFERENCES_FILE = "com.samsung.attvvm_preferences";
    public static final String QUOTA_MAX_MESSAGE_KEY = "quota_max_message";
    public static final String QUOTA_CURRENT_MESSAGE_KEY = "current_message_count";
    public static final String MAX_GREETING_LENGTH_KEY = "max_greeting_length";
    public static final String MAX_RECORDED_NAME_LENGTH_KEY = "max_recorded_name_length";
    public static final String SETUP_COMPLETE = "setup_complete";

    public static final String MOSMS_TIMEOUT = "mosms_timeout";
    public static final String MOSMS_SENT = "mosms_sent";
    public static final String ADN_RECEIVED = "adn_received";
    public static final String VMTT = "voice_to_text";

    /**
     * Fallback of 60 returned by getMaxGreetingLength until setMaxGreetingLength stores a value.
     */
    public static final int MAX_CUSTOM_GREETING_LENGTH_DEFAULT = 60;

    public static final String CURRENT_GREETING_TYPE_KEY = "current_greeting_type";
    /**
     * Values stored under CURRENT_GREETING_TYPE_KEY. The name and personal strings are also used
     * as keys for the boolean flags read by isRecordedNameGTExists and isPersonalGTExists, which
     * does not clash because the type itself is stored under a different key.
     */
    public static final String GREETING_TYPE_STANDARD = "StandardWithNumber";
    public static final String GREETING_TYPE_NAME = "StandardWithName";
    public static final String GREETING_TYPE_CUSTOM = "Personal";
    /**
     * Three flags that updateGreetingPrefs keeps mutually exclusive.
     */
    public static final String DEFAULT_GREETING_KEY = "default_greeting";
    public static final String NAME_GREETING_KEY = "name_greeting";
    public static final String CUSTOM_GREETING_KEY = "custom_greeting";
    public static final String SHOW_GREETINGS_KEY = "custom_greeting";

    public static final String SHOW_NOTIFICATIONS = "show_notifications";

    public static final String VOICE_BOX_NUMBER = "phone_number";
    public static final String VOICE_BOX_IMSI = "IMSI";
    public static final String VOICE_BOX_SERIAL = "SIMSERIAL";
    
    public static final String SHOW_VERSION_NAME = "show_version";
    public static final String CHANGE_PASSWORD_KEY = "change_password";
    public static final String REMOTE_MESSAGE_COUNT = "remoteMessageCount";

    public static final String SPEECH_TOKEN = "speech_token";
    public static final String SPEECH_REFRESH_TOKEN = "speech_refresh_token";
    public static final String SPEECH_TOKEN_EXPIRE_DATE = "speech_token_expire_date";

    public static final String RESPONSE_RECEIVER = "response_receiver";
    public static final String R2GLAUNCHTYPE = "r2g_launchtype";

    /**
     * Handle to the single preferences file that every getter and setter reads or writes.
     */
    private final SharedPreferences mSharedPreferences;
    /**
     * Created lazily by getInstance and shared for the life of the process.
     */
    private static Preferences sInstance;

    /**
     * Only the SharedPreferences handle is kept, not the Context itself.
     */
    private Preferences(Context context) {
        mSharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls build just one instance. The context passed on
     * the first call opens the file, and later calls ignore their argument.
     */
    public static synchronized Preferences getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new Preferences(context);
        }
        return sInstance;
    }

    /**
     * Returns "" when no number has been stored.
     */
    public String getVoiceBoxID() {
        return mSharedPreferences.getString(Preferences.VOICE_BOX_NUMBER, "");
    }

    public void setVoiceBoxID(String number) {
        mSharedPreferences.edit().putString(Preferences.VOICE_BOX_NUMBER, number).commit();
    }

    public String getSimImsi() {
        return mSharedPreferences.getString(Preferences.VOICE_BOX_IMSI, "");
    }

    public void setSimImsi(String number) {
        mSharedPreferences.edit().putString(Preferences.VOICE_BOX_IMSI, number).commit();
    }

    public String getSimSerial() {
        return mSharedPreferences.getString(Preferences.VOICE_BOX_SERIAL, "");
    }

    public void setSimSerial(String number) {
        mSharedPreferences.edit().putString(Preferences.VOICE_BOX_SERIAL, number).commit();
    }

    /**
     * Synchronized so that two threads cannot both see null here and save different IDs. Once
     * saved, the same ID is returned on every later call. apply updates the in-memory value at
     * once and writes to disk in the background, so a later read already sees the new ID.
     */
    public synchronized String getDeviceUID() {
        String deviceUID = mSharedPreferences.getString(DEVICE_UID, null);

        if (deviceUID == null) {
            // Generate a new, random ID and save that
            deviceUID = UUID.randomUUID().toString();
            mSharedPreferences.edit().putString(DEVICE_UID, deviceUID).apply();
        }
        return deviceUID;
    }

    /**
     * The string is parsed before storing, so a non-numeric or null value throws
     * NumberFormatException and nothing is written. For example, "40" is stored as the int 40. The
     * other string-taking length setters below behave the same way.
     */
    public void setMessageQuota(String value) {
        if(VVM.DEBUG) Log.i("VVMActivity Proto","setMessageQuota: " +value);
        mSharedPreferences.edit().putInt(QUOTA_MAX_MESSAGE_KEY, Integer.parseInt(value)).commit();
    }

    public void setMessageCount(String value ) {
        if(VVM.DEBUG) Log.i("VVMActivity Proto","setMessageCount: " +value);
        mSharedPreferences.edit().putInt(QUOTA_CURRENT_MESSAGE_KEY, Integer.parseInt(value)).commit();
    }

    public void setMaxGreetingLength(String value ) {
        if(VVM.DEBUG) Log.i("VVMActivity Proto","setMaxGreetingLength: " +value);
        mSharedPreferences.edit().putInt(MAX_GREETING_LENGTH_KEY, Integer.parseInt(value)).commit();
    }
    public int getMaxGreetingLength() {
        return mSharedPreferences.getInt(MAX_GREETING_LENGTH_KEY,
                MAX_CUSTOM_GREETING_LENGTH_DEFAULT);
    }

    public void setMaxRecordedNameLength(String value ) {
        if(VVM.DEBUG) Log.i("VVMActivity Proto","setMaxRecordedNameLength: " +value);
        mSharedPreferences.edit().putInt(MAX_RECORDED_NAME_LENGTH_KEY, Integer.parseInt(value)).commit();

    }
    /**
     * false until setSetupComplete(true) has been called.
     */
    public boolean isSetupComplete() {
        return mSharedPreferences.getBoolean(SETUP_COMPLETE, false);
    }
    public void setSetupComplete(boolean value) {
        if(VVM.DEBUG) Log.i("VVMActivity Proto","setupComplete: " +value);
        mSharedPreferences.edit().putBoolean(SETUP_COMPLETE,  value).commit();
    }

    /**
     * Defaults to true, so an install that never set this flag is treated as timed out.
     */
    public boolean isMosms_Timedout() {
        return mSharedPreferences.getBoolean(MOSMS_TIMEOUT, true);
    }
    public void setMosms_Timeout(boolean value) {
        if(VVM.DEBUG) Log.i("VVMActivity Proto","Mosms_Timeout: " +value);
        mSharedPreferences.edit().putBoolean(MOSMS_TIMEOUT,  value).commit();
    }
    public void setMaxPasswordLength(String value ) {
        if(VVM.DEBUG) Log.i("VVMActivity Proto","setMaxPasswordLength: " +value);
        mSharedPreferences.edit().putInt(MAX_PASSWORD_NAME_LENGTH_KEY, Integer.parseInt(value)).commit();
    }
    /**
     * Returns 15 until setMaxPasswordLength stores a value.
     */
    public int getMaxPasswordLength() {
        return mSharedPreferences.getInt(MAX_PASSWORD_NAME_LENGTH_KEY,MAX_PASSWORD_LENGTH_DEFAULT);
    }
    public void setMinPasswordLength(String value ) {
        if(VVM.DEBUG) Log.i("VVMActivity Proto","setMinPasswordLength: " +value);
        mSharedPreferences.edit().putInt(MIN_PASSWORD_LENGTH_KEY, Integer.parseInt(value)).commit();
    }
    /**
     * Returns 7 until setMinPasswordLength stores a value.
     */
    public int getMinPasswordLength() {
        return mSharedPreferences.getInt(MIN_PASSWORD_LENGTH_KEY,MIN_PASSWORD_LENGTH_DEFAULT);
    }

    /**
     * The fallback comes from MAX_NAME_GREETING_LENGTH_DEFAULT, so an unset value reads as 10.
     */
    public int getMaxRecordedNameLength() {
        return mSharedPreferences.getInt(MAX_RECORDED_NAME_LENGTH_KEY,
                MAX_NAME_GREETING_LENGTH_DEFAULT);
    }

    /**
     * The type is stored first, and then the three greeting flags are rewritten to match it.
     */
    public void setGreetingType(String name) {

        if(VVM.DEBUG) Log.i("VVMActivity Proto","setGreetingType: " +name);
        // With a null name, putString removes the key, so getGreetingType then returns the
        // standard type.
        mSharedPreferences.edit().putString(CURRENT_GREETING_TYPE_KEY, name).commit();
        updateGreetingPrefs(name);
    }

    /**
     * Returns "StandardWithNumber" when no type has been stored.
     */
    public String getGreetingType() {
         return mSharedPreferences.getString(CURRENT_GREETING_TYPE_KEY,
                  Preferences.GREETING_TYPE_STANDARD);
    }

    /**
     * Defaults to true, so notifications count as on until they are turned off.
     */
    public boolean getNotification() {
        return mSharedPreferences.getBoolean(Preferences.SHOW_NOTIFICATIONS, true);
    }

    public void setNotificatioin(boolean value) {
        if(VVM.DEBUG) Log.i("VVMActivity Proto","setNotification: " +value);
        mSharedPreferences.edit().putBoolean(Preferences.SHOW_NOTIFICATIONS, value).commit();
    }

    /**
     * Reads the flag keyed by the "Personal" string, which is false until setPersonalGT(true) is
     * called.
     */
    public boolean isPersonalGTExists() {
        return mSharedPreferences.getBoolean(Preferences.GREETING_TYPE_CUSTOM, false);
    }
    public void setPersonalGT(boolean value) {
        if(VVM.DEBUG) Log.i("VVMActivity Proto","setPersonalGT: " +value);
        mSharedPreferences.edit().putBoolean(Preferences.GREETING_TYPE_CUSTOM, value).commit();

    }

    public boolean isRecordedNameGTExists() {
        return mSharedPreferences.getBoolean(Preferences.GREETING_TYPE_NAME, false);
    }

    public void setRecordedNameGT(boolean value) {
        if(VVM.DEBUG) Log.i("VVMActivity Proto","setRecordedNameGT: " +value);
        mSharedPreferences.edit().putBoolean(Preferences.GREETING_TYPE_NAME, value).commit();
    }

    /**
     * Returns 0 when unset. Unlike the limit setters, the matching setter takes an int directly,
     * so no parsing happens.
     */
    public int getRemoteMessageCount() {
        return mSharedPreferences.getInt(Preferences.REMOTE_MESSAGE_COUNT, 0);
    }

    public void setRemoteMessageCount(int value) {
        if(VVM.DEBUG) Log.i("VVMActivity Proto","setRemoteMsgCount: " +value);
        mSharedPreferences.edit().putInt(Preferences.REMOTE_MESSAGE_COUNT, value).commit();
    }

    public boolean isVMTTEnabled() {
        return mSharedPreferences.getBoolean(Preferences.VMTT, false);
    }
    public void setVMTT(boolean value) {
        if(VVM.DEBUG) Log.i("VVMActivity Proto","setRemoteMsgCount: " +value);
        mSharedPreferences.edit().putBoolean(Preferences.VMTT, value).commit();
    }
    public boolean isAutoSaveMessageEnabled() {
        return mSharedPreferences.getBoolean(AUTO_SAVE_MESSAGE, false);
    }

    public void setAutoSaveMessageEnable(boolean value) {
        if(VVM.DEBUG) Log.i("VVMActivity Proto","setNotification: " +value);
        mSharedPreferences.edit().putBoolean(AUTO_SAVE_MESSAGE, value).commit();
    }

    public boolean isSentMOSMS() {
        return mSharedPreferences.getBoolean(MOSMS_SENT, false);
    }
    public void setMOSMS(boolean value) {
        if(VVM.DEBUG) Log.i("VVMActivity Proto","Mo SMS sent: " +value);
        mSharedPreferences.edit().putBoolean(MOSMS_SENT, value).commit();
    }
    public boolean isAdnRecieved() {
        return mSharedPreferences.getBoolean(ADN_RECEIVED, false);
    }

    public void setAdnRecieved(boolean value) {
        if(VVM.DEBUG) Log.i("VVMActivity Proto","AdnRecieved: " +value);
        mSharedPreferences.edit().putBoolean(ADN_RECEIVED, value).commit();
    }

    /**
     * The token and the refresh token each read as "" when absent.
     */
    public String getSpeechToken() {
        return mSharedPreferences.getString(Preferences.SPEECH_TOKEN, "");
    }

    public void setSpeechToken(String speechToken) {
        mSharedPreferences.edit().putString(Preferences.SPEECH_TOKEN, speechToken).commit();
    }

    public String getSpeechRefreshToken() {
        return mSharedPreferences.getString(Preferences.SPEECH_REFRESH_TOKEN, "");
    }

    public void setSpeechRefreshToken(String speechRefreshToken) {
        mSharedPreferences.edit().putString(Preferences.SPEECH_REFRESH_TOKEN, speechRefreshToken).commit();
    }

    /**
     * Returns 0 when no expiry has been saved.
     */
    public long getSpeechTokenExpireDate() {
        return mSharedPreferences.getLong(Preferences.SPEECH_TOKEN_EXPIRE_DATE, 0);
    }

    public void setSpeechTokenExpireDate(long expireDate) {
        mSharedPreferences.edit().putLong(Preferences.SPEECH_TOKEN_EXPIRE_DATE, expireDate).commit();
    }

    /**
     * Returns "" until a receiver is stored. The key here differs from the intent extra key of the
     * same purpose in VvmConstant.
     */
    public String getR2gResponseReceiver() {
        return mSharedPreferences.getString(RESPONSE_RECEIVER, "");
    }

    public void setR2gResponseReceiver(String response_receiver) {
        mSharedPreferences.edit().putString(RESPONSE_RECEIVER, response_receiver).commit();
    }

    public String getR2gLaunchType() {
        return mSharedPreferences.getString(R2GLAUNCHTYPE, "");
    }

    public void setR2gLaunchType(String launchType) {
        mSharedPreferences.edit().putString(R2GLAUNCHTYPE, launchType).commit();
    }
    /**
     * Sets exactly one flag to true. For example, "StandardWithName" gives default=false,
     * name=true and custom=false. Matching is exact and case-sensitive, so any other string,
     * including null, falls through to the last branch and selects the default flag. Each flag
     * goes through its own edit and commit, so the three writes reach disk one after another
     * rather than as one batch.
     */
    private void updateGreetingPrefs(String greetingType) {

        if(GREETING_TYPE_STANDARD.equals(greetingType)) {
            mSharedPreferences.edit().putBoolean(DEFAULT_GREETING_KEY, true).commit();
            mSharedPreferences.edit().putBoolean(NAME_GREETING_KEY, false).commit();
            mSharedPreferences.edit().putBoolean(CUSTOM_GREETING_KEY, false).commit();
        } else if(GREETING_TYPE_NAME.equals(greetingType)) {
            mSharedPreferences.edit().putBoolean(DEFAULT_GREETING_KEY, false).commit();
            mSharedPreferences.edit().putBoolean(NAME_GREETING_KEY, true).commit();
            mSharedPreferences.edit().putBoolean(CUSTOM_GREETING_KEY, false).commit();
        } else if(GREETING_TYPE_CUSTOM.equals(greetingType)) {
            mSharedPreferences.edit().putBoolean(DEFAULT_GREETING_KEY, false).commit();
            mSharedPreferences.edit().putBoolean(NAME_GREETING_KEY, false).commit();
            mSharedPreferences.edit().putBoolean(CUSTOM_GREETING_KEY, true).commit();
        } else  { //just for default
            mSharedPreferences.edit().putBoolean(DEFAULT_GREETING_KEY, true).commit();
            mSharedPreferences.edit().putBoolean(NAME_GREETING_KEY, false).commit();
            mSharedPreferences.edit().putBoolean(CUSTOM_GREETING_KEY, false).commit();
        }
    }
}
