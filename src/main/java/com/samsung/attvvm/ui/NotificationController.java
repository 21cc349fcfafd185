package com.samsung.attvvm.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;

import com.samsung.attvvm.R;
import com.samsung.attvvm.VVM;
import com.samsung.attvvm.provider.VVMContent;
import com.samsung.attvvm.utils.Preferences;
import com.samsung.attvvm.utils.Utility;
import com.samsung.attvvm.utils.VvmConstant;

/**
 * The new-voicemail notification. Once a sync stores a new voicemail, the notification follows
 * every change of the messages: it shows the number of unread voicemails, or goes away when there
 * is none, until an activity of the app comes to the front.
 */
public class NotificationController {
    private static final int NOTIFICATION_ID = 142;

    private static ContentObserver sObserver;
    /** Whether the next update may alert: only for new voicemails, not after deletions. */
    private static boolean sAlert;
    /** Whether the notification is showing. */
    private static boolean sShown;

    /** Called when a new voicemail's audio is stored. */
    public static synchronized void register(Context context) {
        sAlert = true;
        observe(context.getApplicationContext());
    }

    /** Called when a sync removes voicemails the server no longer has. */
    public static synchronized void registerNotiCtlrFromDelete(Context context) {
        sAlert = false;
        observe(context.getApplicationContext());
    }

    /** Called when an activity of the app comes to the front: clears the notification. */
    public static synchronized void unregister(Context context) {
        if (sObserver != null) {
            context.getContentResolver().unregisterContentObserver(sObserver);
            sObserver = null;
        }
        sShown = false;
        context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
    }

    private static void observe(final Context context) {
        if (sObserver != null) {
            return;
        }
        sObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                update(context);
            }
        };
        context.getContentResolver().registerContentObserver(VVMContent.Message.NOTIFIER_URI,
                true, sObserver);
    }

    private static synchronized void update(Context context) {
        if (VVM.isVVMForground() || !Preferences.getInstance(context).getNotification()) {
            return;
        }
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        int unread = Utility.getUnreadCount(context);
        if (unread == 0) {
            nm.cancel(NOTIFICATION_ID);
            sShown = false;
            return;
        }
        if (!sAlert && !sShown) {
            // After deletions only a notification that is showing is brought in line.
            return;
        }
        Utility.createNotificationChannel(context);
        Intent intent = new Intent(context, VVMActivity.class)
                .putExtra("FROM_NOTIFICATION", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Notification notification = new Notification.Builder(context,
                VvmConstant.VVM_NOTIFICATION_ID_SOUND)
                .setContentTitle(context.getString(R.string.vvm_notification_title))
                .setContentText(unread + " " + context.getString(unread == 1
                        ? R.string.voicemail_title : R.string.multiple_voicemail_title))
                .setNumber(unread)
                .setSmallIcon(R.drawable.vvm_quick_panel_icon)
                .setAutoCancel(true)
                .setOnlyAlertOnce(!sAlert)
                .setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        nm.notify(NOTIFICATION_ID, notification);
        sShown = true;
        sAlert = false;
    }
}
