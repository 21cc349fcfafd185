/*
 * Checks runtime permissions against fixed permission sets and builds a dialog listing missing
 * ones. Every check goes through hasPermission, which caches results in a static table shared by
 * all callers: a granted result is reused without asking the Context again, while a denied or
 * absent entry is checked afresh each time. Missing names found here can be put in a list for
 * getRequestDialogBuilder, which renders them through PermissionListAdapter.
 */
package com.samsung.attvvm.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.samsung.attvvm.R;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Permission Utilities
 */
public class PermissionUtils {

    /**
     * Permissions the app needs for normal use; checked by hasRequiredPermissions and
     * getMissingRequiredPermissions.
     */
    private static String[] sRequiredPermissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.BLUETOOTH_CONNECT,
    };

    /**
     * Smaller set checked by hasOobeSetupPermission.
     */
    private static String[] sOobeSetupRequiredPermissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS,
    };

    /**
     * Set checked for recording, covering audio capture and external storage.
     */
    private static String[] sRequiredRecordPermissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static String[] sRequiredStoragePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Maps a permission name to its last checkSelfPermission result, PERMISSION_GRANTED or
     * PERMISSION_DENIED; Hashtable methods are synchronized.
     */
    private static Hashtable<String, Integer> sPermissions = new Hashtable<String, Integer>();

    /**
     * Returns the entries of permissions that are not granted, in input order; the array is empty
     * when all are granted or the input is empty.
     */
    public static String[] getMissingPermissions(final String[] permissions, Context context) {

        ArrayList<String> missing_permissions = new ArrayList<>();

        for (String permission : permissions) {
            if (!hasPermission(permission, context)) {
                missing_permissions.add(permission);
            }
        }

        String[] result = new String[missing_permissions.size()];
        missing_permissions.toArray(result);
        return result;

    }

    public static boolean hasPermission(final String permission, Context context) {

        // Cached results are reused; denied or unknown permissions are checked again
        if (!sPermissions.containsKey(permission)
                || sPermissions.get(permission) == PackageManager.PERMISSION_DENIED) {
            // checkSelfPermission reports the grant state of the calling app itself.
            int granted = context.checkSelfPermission(permission);
            sPermissions.put(permission, granted);
        }

        // Comparing the cached Integer with an int constant unboxes it, so this is a value
        // comparison.
        return (sPermissions.get(permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Stops at the first permission not granted; an empty array yields true.
     */
    public static boolean hasPermissions(final String[] permissions, Context context) {
        for (String permission : permissions) {
            if (!hasPermission(permission, context)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasRequiredPermissions(Context context) {
        return hasPermissions(sRequiredPermissions, context);
    }

    public static boolean hasStoragePermission(Context context) {
        return hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, context);
    }

    public static boolean hasPhonePermission(Context context) {
        return hasPermission(Manifest.permission.READ_PHONE_STATE, context);
    }

    public static boolean hasContactPermission(Context context) {
        return hasPermission(Manifest.permission.READ_CONTACTS, context);
    }

    public static boolean hasSmsPermission(Context context) {
        return hasPermission(Manifest.permission.READ_SMS, context);
    }

    public static boolean hasRecordPermission(Context context) {
        return hasPermissions(sRequiredRecordPermissions, context);
    }

    public static boolean hasOobeSetupPermission(Context context) {
        return hasPermissions(sOobeSetupRequiredPermissions, context);
    }

    public static String[] getMissingRequiredPermissions(Context context) {
        return getMissingPermissions(sRequiredPermissions, context);
    }

    public static String[] getMissingRecordingPermission(Context context) {
        return getMissingPermissions(sRequiredRecordPermissions, context);
    }

    public static String[] getMissingStoragePermission(Context context) {
        return getMissingPermissions(sRequiredStoragePermissions, context);
    }

    /**
     * Builds a dialog whose body lists the missing permissions via PermissionListAdapter. It is
     * not cancelable, so back presses and outside touches do not dismiss it, and the builder has
     * no buttons yet; how it closes depends on what the caller adds before showing it.
     */
    public static AlertDialog.Builder getRequestDialogBuilder(ArrayList<String> missing_permissions, Context context) {
        AlertDialog.Builder permissionDialogBuilder = new AlertDialog.Builder(context);

        PermissionListAdapter permissionAdapter = new PermissionListAdapter(
                context, R.layout.permission_list_item, missing_permissions);

        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflated without a parent because the dialog supplies the container for its custom view.
        LinearLayout permissionView = (LinearLayout) inflater.inflate(R.layout.permission_list_body, null);
        ListView permissionList = (ListView) permissionView.findViewById(R.id.permission_list);
        permissionList.setAdapter(permissionAdapter);
        permissionDialogBuilder.setView(permissionView);
        permissionDialogBuilder.setCancelable(false);
        return permissionDialogBuilder;
    }
}
