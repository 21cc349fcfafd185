/*
 * Reacts to SIM state broadcasts: when the "ss" extra equals "LOADED" and Utility reports a
 * swapped SIM, it clears app data for an unauthenticated user, schedules VVMActivity to reopen if
 * VVM was in the foreground, and then ends the process.
 */
package com.samsung.attvvm.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.samsung.attvvm.VVM;
import com.samsung.attvvm.ui.VVMActivity;
import com.samsung.attvvm.utils.Utility;

public class VVMSimStateChagneReceiver extends BroadcastReceiver {
    private static String TAG = "VVMSimStateChagneReceiver";
    private static String SIM_STATUS_EXTRA = "ss";
    private static String SIM_STATE_LOADED = "LOADED";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "receive intent==" + intent.getAction());

        Bundle bundle = intent.getExtras();
        String mSimStatus;
        if (bundle == null)
            return;
        mSimStatus = bundle.getString(SIM_STATUS_EXTRA);
        Log.d(TAG, "simState==" + mSimStatus);
        // Only the loaded state can trigger the swap check; every other state is ignored.
        if (mSimStatus.equals(SIM_STATE_LOADED)) {
            if (Utility.isSimSwapped(context)) {
                if (!VVM.isUserAuthenticated()) {
                    // Data of an authenticated user is kept; only unauthenticated setups are
                    // wiped.
                    Utility.clearApplicationData(context);
                }
                if (VVM.isVVMForground()) {
                    Intent i = new Intent(context, VVMActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent
                    // of the same kind, so only the newest relaunch is kept.
                    PendingIntent intent2 = PendingIntent.getActivity(context, 0, i,
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // The alarm is held by AlarmManager, so it still opens the activity about 100
                    // ms later, after this process has exited; RTC does not wake a sleeping
                    // device.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
                            intent2);
                }
                Log.d(TAG, "VVM process killed");
                // Exiting drops all in-memory state of this process, such as DataSMSReceiver's
                // pending batch, so the next start reads the new SIM's data.
                System.exit(0);
            }
        }
    }
}
