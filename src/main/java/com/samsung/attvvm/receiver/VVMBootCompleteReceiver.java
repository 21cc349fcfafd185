/*
 * On boot completed, sends an MO SMS when SMS and phone permissions are granted, the user is not
 * yet authenticated and an MSISDN is available; every other action is only logged.
 */
package com.samsung.attvvm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.samsung.attvvm.VVM;
import com.samsung.attvvm.utils.PermissionUtils;
import com.samsung.attvvm.utils.Utility;

public class VVMBootCompleteReceiver extends BroadcastReceiver {
    private static String TAG = "VVMBootCompleteReceiver";
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "VVM boot completed received.");
        mContext = context;
        String action = intent.getAction();
        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:

                if (!PermissionUtils.hasOobeSetupPermission(context)) {
                    Log.d(TAG, "VVM doesn't have permission for SMS and Phone.");
                    return;
                }

                // Authentication is checked before MSISDN, so the log names the first condition
                // that blocks the SMS.
                if (VVM.isUserAuthenticated()) {
                    Log.d(TAG, "Not Eligible for MOSMS : VVM Already Setup.");
                } else if (!Utility.isMsisdnAbilable(mContext)) {
                    Log.d(TAG, "Not Eligible for MOSMS : MSISDN not Available.");
                } else {
                    // The same MO SMS that R2GReceiver sends when no ADN has been recorded.
                    Utility.sendMoSms(mContext);
                }
                break;
            default:
                Log.d(TAG, "Unrecognized Broadcast Skipped.");
                break;
        }
    }
}
