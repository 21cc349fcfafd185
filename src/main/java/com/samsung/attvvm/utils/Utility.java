package com.samsung.attvvm.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.samsung.attvvm.BuildConfig;
import com.samsung.attvvm.R;
import com.samsung.attvvm.VVM;
import com.samsung.attvvm.exception.MessagingException;
import com.samsung.attvvm.greeting.GreetingRecordDialogFragment;
import com.samsung.attvvm.messaging.Flag;
import com.samsung.attvvm.messaging.Message;
import com.samsung.attvvm.messaging.MimeUtility;
import com.samsung.attvvm.messaging.Part;
import com.samsung.attvvm.messaging.TextBody;
import com.samsung.attvvm.provider.VVMContent;
import com.samsung.attvvm.ui.VVMActivity;
import com.samsung.attvvm.ui.VVMWelcomeFragment;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens, receivers and the mailbox sync.
 */
public class Utility {
    /** Display name of a voicemail whose caller withheld the number. */
    public static final String PRIVATE_NUMBER = "Private number";
    /** Display name of a delivery failure notice. */
    public static final String DELIVERY_FAILURE = "Delivery failure";
    /** Id of the notification that asks for the voicemail password again. */
    public static final int NOTIFICATION_ID = 140;

    private static final String MOSMS_TIMEOUT_ACTION = "com.samsung.attvvm.mosms_timeout";
    private static final long MOSMS_TIMEOUT_MS = 10 * 60 * 1000;

    /** Background colours of the round contact badge of callers without a photo. */
    private static final int[] BADGE_COLORS = {
            0xFF1565C0, 0xFF2E7D32, 0xFFC62828, 0xFF6A1B9A, 0xFFEF6C00, 0xFF00838F
    };

    public static boolean areStringsEqual(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static void closeQuietly(Closeable closeable) {
        IOUtils.closeQuietly(closeable);
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A file in directory that does not exist yet: the name itself, or the name with "-2",
     * "-3"... before its extension. Null for a null name.
     */
    public static File createUniqueFile(File directory, String filename) {
        if (filename == null) {
            return null;
        }
        int dot = filename.lastIndexOf('.');
        String name = dot == -1 ? filename : filename.substring(0, dot);
        String extension = dot == -1 ? "" : filename.substring(dot);
        File file = new File(directory, filename);
        for (int i = 2; file.exists(); i++) {
            file = new File(directory, name + '-' + i + extension);
        }
        return file;
    }

    /** The given column of the first row, or defaultValue when there is none or it is NULL. */
    public static Long getFirstRowLong(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, int column,
            Long defaultValue) {
        Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                sortOrder);
        try {
            if (c != null && c.moveToFirst() && !c.isNull(column)) {
                return c.getLong(column);
            }
            return defaultValue;
        } finally {
            IOUtils.closeQuietly(c);
        }
    }

    public static Integer getFirstRowInt(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, int column,
            Integer defaultValue) {
        Long value = getFirstRowLong(context, uri, projection, selection, selectionArgs,
                sortOrder, column, null);
        return value == null ? defaultValue : Integer.valueOf(value.intValue());
    }

    /** The columns of the row with this id as strings, or null when there is no such row. */
    public static String[] getRowColumns(Context context, Uri baseUri, long id,
            String... columns) {
        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(baseUri, id),
                columns, null, null, null);
        try {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            String[] values = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = c.getString(i);
            }
            return values;
        } finally {
            IOUtils.closeQuietly(c);
        }
    }

    /** The number of unread voicemails, as the New tab lists them. */
    public static int getUnreadCount(Context context) {
        return VVMContent.count(context, VVMContent.Message.CONTENT_URI,
                VVMContent.Message.ALL_UNREAD_SELECTION, null);
    }

    /**
     * Copies what the server tells of a voicemail into its local row: uid, mailbox, read and
     * favorite flags, date, caller, urgency and privacy, and, once the body is loaded, the
     * transcription. The load state and the local flags are left alone.
     */
    public static void updateMessageFields(VVMContent.Message local, Message remote,
            long mailboxId) throws MessagingException {
        local.mServerId = remote.getUid();
        local.mMailboxKey = mailboxId;
        local.mFlagRead = remote.isSet(Flag.SEEN);
        local.mFlagFavorite = remote.isSet(Flag.FLAGGED);
        Date date = remote.getSentDate();
        if (date != null) {
            local.mTimeStamp = date.getTime();
            local.mServerTimeStamp = date.getTime();
        }
        local.mSender = remote.getAddress("From");
        local.mRecipient = remote.getAddress("To");
        String[] messageId = remote.getHeader("Message-ID");
        local.mMessageId = messageId == null ? null : messageId[0];
        String caller = local.mSender == null ? ""
                : local.mSender.replaceAll("@.*", "").replaceAll("[^0-9]", "");
        if ("multipart/report".equals(remote.getMimeType())) {
            local.mDisplayName = DELIVERY_FAILURE;
        } else {
            local.mDisplayName = caller.isEmpty() ? PRIVATE_NUMBER : caller;
        }
        String[] importance = remote.getHeader("Importance");
        local.mFlagPriority = importance != null && importance[0].equalsIgnoreCase("high");
        String[] sensitivity = remote.getHeader("Sensitivity");
        local.mFlagPrivate = sensitivity != null && sensitivity[0].equalsIgnoreCase("private");

        ArrayList<Part> viewables = new ArrayList<Part>();
        MimeUtility.collectParts(remote, viewables, new ArrayList<Part>());
        if (!viewables.isEmpty() && viewables.get(0).getBody() instanceof TextBody) {
            local.mTextTranscript = ((TextBody) viewables.get(0).getBody()).getText();
            local.mSnippet = TextUtilities.makeSnippetFromPlainText(local.mTextTranscript);
        }
    }

    public static boolean isAirPlaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isSimCardNotAvailable(Context context) {
        return getTelephonyManager(context).getSimState() != TelephonyManager.SIM_STATE_READY;
    }

    public static boolean isMobileDataEnabled(Context context) {
        return getTelephonyManager(context).isDataEnabled();
    }

    public static boolean isWifiEnabled(Context context) {
        return ((WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

    /** Whether the user turned on Wi-Fi calling. */
    public static boolean isWifiCallingEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "wfc_ims_enabled", 0) != 0;
    }

    public static boolean isVoiceCallAvailabe() {
        return VVM.getTelephonyManager().isVoiceCapable();
    }

    /** Whether the line number is known, as the provisioning SMS needs it. */
    public static boolean isMsisdnAbilable(Context context) {
        String line1 = getTelephonyManager(context).getLine1Number();
        return line1 != null && line1.length() >= 10;
    }

    /**
     * True when no connection can reach the voicemail server (the same cases as the inbox's
     * connection warning), after telling the user so.
     */
    public static boolean showNomobileDataConnection(Context context) {
        boolean wifiCalling = isWifiCallingEnabled(context);
        if (isSimCardNotAvailable(context) || (isAirPlaneModeOn(context) && !wifiCalling)
                || (!isMobileDataEnabled(context) && !(isWifiEnabled(context) && wifiCalling))) {
            Toast.makeText(context, R.string.no_connection, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    public static boolean simChanged(String previousImsi, String previousSerial,
            String currentImsi, String currentSerial) {
        return !previousImsi.equals(currentImsi) || !previousSerial.equals(currentSerial);
    }

    /**
     * Whether the SIM is another one than the one the inbox last saw. False when nothing was
     * stored yet or the SIM does not tell its identity.
     */
    public static boolean isSimSwapped(Context context) {
        Preferences preferences = Preferences.getInstance(context);
        TelephonyManager tm = getTelephonyManager(context);
        if (preferences.getSimImsi().isEmpty() || preferences.getSimSerial().isEmpty()
                || tm.getSubscriberId() == null || tm.getSimSerialNumber() == null) {
            return false;
        }
        return simChanged(preferences.getSimImsi(), preferences.getSimSerial(),
                tm.getSubscriberId().trim(), tm.getSimSerialNumber().trim());
    }

    /**
     * Deletes the app's data: preferences, database, stored voicemails and cache. The process is
     * left running; the callers restart it.
     */
    public static void clearApplicationData(Context context) {
        context.getSharedPreferences(Preferences.PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .clear().commit();
        context.deleteDatabase("VVMProvider.db");
        FileUtils.deleteQuietly(AttachmentUtilities.getAttachmentDirectory(context));
        File[] cached = context.getCacheDir().listFiles();
        for (int i = 0; cached != null && i < cached.length; i++) {
            FileUtils.deleteQuietly(cached[i]);
        }
    }

    /**
     * Sends the provisioning SMS to the voicemail server, which answers with the status SMS, and
     * starts the ten minutes during which no other is sent.
     */
    public static void sendMoSms(Context context) {
        Context appContext = context.getApplicationContext();
        String line1 = getTelephonyManager(context).getLine1Number();
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                Preferences.getInstance(c).setMosms_Timeout(true);
                c.unregisterReceiver(this);
            }
        }, new IntentFilter(MOSMS_TIMEOUT_ACTION));
        Preferences.getInstance(context).setMosms_Timeout(false);
        Preferences.getInstance(context).setMOSMS(true);
        ((AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE)).set(
                AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + MOSMS_TIMEOUT_MS,
                PendingIntent.getBroadcast(appContext, 0, new Intent(MOSMS_TIMEOUT_ACTION),
                        PendingIntent.FLAG_IMMUTABLE));
        String clientId = VVMWelcomeFragment.VENDOR + ":"
                + Build.MODEL.substring(Build.MODEL.indexOf('-') + 1) + "/"
                + Build.VERSION.RELEASE + ":" + getVvmVersion(context);
        SmsManager.getDefault().sendTextMessage(VVMWelcomeFragment.SHORT_CODE, null,
                "GET?c=" + clientId + "&v=1.0&l=" + line1.substring(line1.length() - 10) + "&AD",
                null, null);
    }

    public static String getVvmVersion(Context context) {
        return BuildConfig.VERSION_NAME;
    }

    /** Creates the app's two notification channels; creating one again changes nothing. */
    public static void createNotificationChannel(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(VvmConstant.VVM_NOTIFICATION_ID,
                VvmConstant.VVM_NOTIFICATION_NAME, NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(VvmConstant.VVM_NOTIFICATION_DESCRIPTION);
        nm.createNotificationChannel(channel);
        channel = new NotificationChannel(VvmConstant.VVM_NOTIFICATION_ID_SOUND,
                VvmConstant.GENERAL_NOTIFICATION, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(VvmConstant.GENERAL_NOTIFICATION_DESCRIPTION);
        nm.createNotificationChannel(channel);
    }

    /** Tells the user to set the voicemail password again; tapping it opens the app. */
    public static void showPasswordChangeNotification(Context context, int textId) {
        createNotificationChannel(context);
        Intent intent = new Intent(context, VVMActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Notification notification = new Notification.Builder(context,
                VvmConstant.VVM_NOTIFICATION_ID)
                .setContentTitle(context.getString(R.string.vvm_notification_title))
                .setContentText(context.getString(textId))
                .setSmallIcon(R.drawable.vvm_quick_panel_icon)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
                        PendingIntent.FLAG_IMMUTABLE))
                .build();
        context.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification);
    }

    /** Shows the status bar in portrait and hides it in landscape. */
    public static void updateWindow(Activity activity, int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** Whether the phone drives a desktop screen (as in DeX), where greetings are not recorded. */
    public static boolean isDexMode(Context context) {
        return (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_DESK;
    }

    /** Gives a button the background with or without a shape, as the user chose. */
    public static void setButtonBackgrounds(Context context, View button) {
        GreetingRecordDialogFragment.setButtonBackgrounds(context, button);
    }

    /** A round badge in one of a few colours, always the same one for the same caller. */
    public static Drawable getRandomContactBadgeImage(Context context, long contactId,
            String name) {
        long seed = contactId > 0 ? contactId : (name == null ? 0 : name.hashCode());
        ShapeDrawable badge = new ShapeDrawable(new OvalShape());
        badge.getPaint().setColor(BADGE_COLORS[(int) Math.abs(seed % BADGE_COLORS.length)]);
        return badge;
    }

    /** A round, square-cropped copy of a contact photo. */
    public static Bitmap createContactThumbnail(Bitmap photo) {
        Bitmap square = ContactUtils.getSquareBitmap(photo);
        return ContactUtils.getRoundedBitmap(square != null ? square : photo, -1);
    }

    /**
     * "MM:SS" for a position when minutesOnly, else "H:MM:SS" (the player shows the part after
     * the first colon as the total time).
     */
    public static String makeMediaPlayerTimeString(Context context, long seconds,
            boolean minutesOnly) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        if (minutesOnly) {
            return String.format(locale, "%02d:%02d", seconds / 60, seconds % 60);
        }
        return String.format(locale, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60,
                seconds % 60);
    }

    /** The time of day, in the phone's 12 or 24 hour format. */
    public static String parseVVMTime(long millis) {
        return DateFormat.getTimeFormat(VVM.getContext()).format(new Date(millis));
    }

    /** The date in the phone's format. */
    public static String parseVVMListDate(long millis) {
        return DateFormat.getDateFormat(VVM.getContext()).format(new Date(millis));
    }

    /** Whether voicemail transcriptions are shown. */
    public static boolean isTSRequired() {
        return VVM.getPreferences().isVMTTEnabled();
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
