/*
 * Consumes text-message broadcasts that carry an action and extras, logging in debug builds and
 * aborting the ordered broadcast so lower-priority receivers never get it; the message content
 * itself is not read.
 */
package com.samsung.attvvm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.samsung.attvvm.R;
import com.samsung.attvvm.VVM;
import com.samsung.attvvm.provider.AccountInfo;
import com.samsung.attvvm.utils.Preferences;
import com.samsung.attvvm.utils.Utility;

import java.net.URISyntaxException;

public class TextDataSMSReceiver extends BroadcastReceiver {
    static final String TAG = TextDataSMSReceiver.class.getSimpleName();
    public static final int TIMEOUT_TO_PROCESS = 4 * 1000;
    Context mContext;

    private Handler mHandler = new Handler();

    static int mCounter = 0;
    static String mMessage = "";
    static String mVVMServer = "";

    private Runnable mSetupAndSyncVoicemail = new Runnable() {

        @Override
        public void run() {
            Context context = mContext;
            AccountInfo info = VVM.getAccountInfo(context);
            try {
                Log.d(TAG, "SetupAndSync mMessage:" + mMessage);
                AccountInfo.setAccountInfoFromString(info, mMessage);
                mMessage = "";
                mCounter = 0;
                info.save(context);
                final String status = info.getStatus();

                VVM.updateAccountInfo(info);
                Preferences.getInstance(context).setAdnRecieved(true);

                if (status.equals("R")) {
                    VVM.setUserAuthentication(false);
                    Utility.showPasswordChangeNotification(context,
                            R.string.vvm_password_reset_notification_body);
                } else if (status.equals("C")) {
                    VVM.setUserAuthentication(false);
                } else if (VVM.isInitialized() && VVM.isUserAuthenticated()) {
                    VVM.synchronizeVoiceMailbox(context);
                }
            } catch (URISyntaxException | NumberFormatException ignore) {
                ignore.printStackTrace();
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        if (VVM.DEBUG)
            Log.v(TAG, "Text Message Server Received");
        // Intents without an action or extras return before the abort, so the broadcast continues
        // to other receivers.
        if (intent.getAction() == null)
            return;
        if (intent.getExtras() == null)
            return;
        // Every intent that reaches here is aborted whatever its content.
        this.abortBroadcast();
    }
}
