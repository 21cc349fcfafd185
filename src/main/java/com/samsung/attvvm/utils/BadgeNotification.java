/*
 * Sends one broadcast carrying a package name, a class name and a count under the badge-update
 * action, with the count passed unchanged.
 */
package com.samsung.attvvm.utils;

import android.content.Context;
import android.content.Intent;

public class BadgeNotification {

    public static final String TAG = "VVMBadgeNotification";

    public static void setBadgeCount(Context context, String pkgName,
                                          String clsName, int count) {
        Intent intent = new Intent();
        intent.setAction("com.sec.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", pkgName);
        intent.putExtra("badge_count_class_name", clsName);
        intent.putExtra("badge_count", count);
        // No receiver permission is given, so any registered receiver gets it.
        context.sendBroadcast(intent);
    }
}
