/*
 * Reads the unread voicemail count and passes it to BadgeNotification as a badge update. The
 * listed exceptions are logged instead of thrown.
 */
package com.samsung.attvvm.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public class BadgeManager {
    private static final String TAG = "BadgeManager";

    public static void updateBadgeProvider(Context context) {
        Integer unReadCount = Utility.getUnreadCount(context);
        updateBadgeProvider(context, unReadCount);
    }

    public static void updateBadgeProvider(Context context, int cnt) {
        // Nothing is sent when the context has no content resolver.
        if (context.getContentResolver() != null) {
            try {
                BadgeNotification.setBadgeCount(context, "com.samsung.attvvm","com.samsung.attvvm.ui.VVMActivity",cnt);
                Log.d(TAG, "[updateBadgeProvider] - cnt : " + cnt );
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "BadgeProvider wasn't installed");
            } catch (SQLiteDiskIOException e) {
                Log.e(TAG, "updateAllHistoryAsRead() caught SQLiteDiskIOException while setting badge count" + e);
            } catch (SQLiteException e) {
                Log.e(TAG, "BadgeProvider failed to update Badge count" + e);
            }
        }
    }
}
