/*
 * Collects the bodies of incoming data SMS into one text, waits four seconds, then parses that
 * text into the stored account record and acts on its status. onReceive joins the PDU bodies,
 * appends them to the static mMessage and either schedules mSetupAndSyncVoicemail or, when a later
 * message contains the saved server prefix, replaces the pending text and restarts the delay. The
 * runnable saves the account, marks the ADN as received, tells the Controller, then resets
 * mMessage and mCounter so the next message starts a new batch.
 */
package com.samsung.attvvm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.util.Log;

import com.samsung.attvvm.R;
import com.samsung.attvvm.VVM;
import com.samsung.attvvm.controller.Controller;
import com.samsung.attvvm.provider.AccountInfo;
import com.samsung.attvvm.utils.Preferences;
import com.samsung.attvvm.utils.Utility;

import java.net.URISyntaxException;

public class DataSMSReceiver extends BroadcastReceiver {
    static final String TAG = DataSMSReceiver.class.getSimpleName();
    /**
     * Delay in milliseconds (4000) between the first accepted message and parsing, so later parts
     * can join the batch.
     */
    public static final int TIMEOUT_TO_PROCESS = 4 * 1000;

    Context mContext;

    private Handler mHandler = new Handler();

    /**
     * Static batch state shared by all receiver instances: mCounter is 0 when no parse is pending
     * and 1 once one is scheduled, mMessage holds the joined text and mVVMServer the text before
     * its first colon.
     */
    static int mCounter = 0;
    static String mMessage = "";
    static String mVVMServer = "";

    private Runnable mSetupAndSyncVoicemail = new Runnable() {

        @Override
        public void run() {
            // Uses the context saved by the last onReceive that accepted a message.
            Context context = mContext;
            AccountInfo info = VVM.getAccountInfo(context);
            try {
                if (VVM.DEBUG)
                    Log.d(TAG, "SetupAndSync mMessage:" + mMessage);
                AccountInfo.setAccountInfoFromString(info, mMessage);
                info.save(context);
                final String status = info.getStatus();
                VVM.updateAccountInfo(info);
                Preferences.getInstance(context).setAdnRecieved(true);
                // The account is saved and the ADN flag set before listeners are told, because
                // R2GReceiver's listener replies using the stored account status.
                Controller.getInstance().statusMessageReceived();
                // Status "R" or "C" clears authentication, and "R" also posts the password
                // notification; any other status syncs the mailbox, but only when VVM is
                // initialized and the user authenticated.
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
                // A text that fails to parse is only logged; the finally block still resets the
                // batch, so it is not parsed again.
                ignore.printStackTrace();
            } finally {
                mMessage = "";
                mCounter = 0;
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        if (VVM.DEBUG)
            Log.v(TAG, "ADN Message Server Received");
        if (intent.getAction() == null)
            return;
        if (intent.getExtras() == null)
            return;
        // An intent with no data URI passes; one whose URI names a port other than 5499 is ignored
        // and not aborted.
        if (intent.getData() != null && intent.getData().getPort() != 5499)
            return;

        Bundle extras = intent.getExtras();
        int count = extras.getInt("count");
        if (VVM.DEBUG)
            Log.d(TAG, "voicemail count = " + count);
        // Narrowed to a byte and used only for logging.
        byte unreadVvm = (byte) (extras.getInt("unread_msg_cnt"));
        if (VVM.DEBUG)
            Log.d(TAG, "Unread VVM Count from ADN = " + unreadVvm);
        Object[] pdus = (Object[]) extras.get("pdus");
        int num = pdus.length;
        SmsMessage[] messages = new SmsMessage[num];
        for (int i = 0; i < pdus.length; i++) {
            messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
        }
        Log.v(TAG, " VOICEMAIL_RECEIVED_ACTION : messages count = " + num);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < num; i++) {
            SmsMessage message = messages[i];
            if (message != null) {
                // A null body is appended by StringBuilder as the text "null", which is why a
                // result of exactly "null" is rejected below.
                Message currentMessage = Message.obtain();
                currentMessage.obj = message.getMessageBody();
                sb.append(currentMessage.obj);
            }
        }

        String msg = sb.toString();
        if (msg != null && !msg.isEmpty() && !msg.equals("null")) {
            if (VVM.DEBUG)
                Log.d(TAG, "ADN from VVM server:" + msg);
            mContext = context;
            mMessage += msg;

            // Example: first message "srv:x" sets mVVMServer to "srv" and schedules a parse in 4
            // s. A second message containing "srv" cancels it, keeps only the new text and
            // restarts the delay; one without "srv" stays appended to mMessage and is parsed with
            // the pending batch.
            if (mCounter == 0) {
                String[] values = mMessage.split(":");
                mVVMServer = values[0];
                mCounter++;
                mHandler.postDelayed(mSetupAndSyncVoicemail, TIMEOUT_TO_PROCESS);
            } else {
                // A second ADN from the same server replaces the pending one
                if (!mVVMServer.isEmpty() && msg.contains(mVVMServer)) {
                    Log.d(TAG, "Duplicate ADN received, Skipping first one:");
                    mHandler.removeCallbacks(mSetupAndSyncVoicemail);
                    mMessage = msg;
                    mHandler.postDelayed(mSetupAndSyncVoicemail, TIMEOUT_TO_PROCESS);
                }
            }
        }
        // Reached for every intent that passed the checks above, so lower-priority receivers of
        // the ordered broadcast never see it.
        this.abortBroadcast();
    }
}
