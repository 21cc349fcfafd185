/*
 * Watches push broadcasts whose "orig_push_message" extra contains "VVM_MBOXUPDATE" and, when a
 * SIM is present, schedules a mailbox check 500 ms later. The runnable checks voicemail over IMAP
 * only if VVM is initialized and the user authenticated, refreshing preferences from the server
 * first.
 */
package com.samsung.attvvm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.samsung.attvvm.VVM;
import com.samsung.attvvm.imap.ImapController;
import com.samsung.attvvm.utils.Utility;

public class VoWiFiNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = VoWiFiNotificationReceiver.class.getSimpleName();
    public static final int WAIT_AFTER_PUSH = 500;
    private Handler mHandler = new Handler();
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "received intent :" + intent.toString());
        String origMsg = intent.getStringExtra("orig_push_message");

        Log.d(TAG, "intent extra org message :" + origMsg);
        Log.d(TAG, "intent extra date :" + intent.getStringExtra("date"));

        mContext = context;
        try {
            // origMsg is null-checked before contains is called, so a push without the extra just
            // logs and returns.
            if (!Utility.isSimCardNotAvailable(context) && origMsg != null && origMsg.contains("VVM_MBOXUPDATE")) {
                if (VVM.DEBUG) {
                    Log.d(TAG, "inside VVM Sync:");
                }
                mHandler.postDelayed(mSyncVvmRunnable, WAIT_AFTER_PUSH);
            } else {
                Log.d(TAG, "SIM card Not available or Message not VVM type");
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on this receiver's handler and uses the context saved by onReceive.
     */
    private Runnable mSyncVvmRunnable = new Runnable() {

        @Override
        public void run() {
            if (VVM.isInitialized() && VVM.isUserAuthenticated()) {
                ImapController imapController = ImapController.getInstance(mContext);
                Log.d(TAG, "VVM Sync started by push Notifications:");
                VVM.updatePrefsFromServer(mContext);
                // The current time in milliseconds is passed as the account id argument to
                // checkVoiceMail.
                long accountId = System.currentTimeMillis();
                imapController.checkVoiceMail(accountId, null);
            }
        }
    };
}
