/*
 * Answers a request broadcast by sending a reply intent whose action is the request's
 * "responseReceiver" extra, saying whether VVM setup can be launched and which setup screen to
 * open. Missing permissions, an already authenticated user or no MSISDN produce an ineligible
 * reply at once. If an MO SMS was sent and an ADN received earlier, it replies right away;
 * otherwise it sends an MO SMS and waits up to ten seconds for a Controller status callback or a
 * change under AccountInfo.CONTENT_URI. Whichever fires first replies and sets responseSent so the
 * others stand down; the timeout sends an ineligible reply.
 */
package com.samsung.attvvm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import com.samsung.attvvm.VVM;
import com.samsung.attvvm.controller.Controller;
import com.samsung.attvvm.controller.ControllerListener;
import com.samsung.attvvm.provider.AccountInfo;
import com.samsung.attvvm.utils.PermissionUtils;
import com.samsung.attvvm.utils.Preferences;
import com.samsung.attvvm.utils.Utility;

public class R2GReceiver extends BroadcastReceiver {
    private static final String TAG = "VvmR2GReceiver";
    private Intent mIntent;
    private Handler mHandler = new Handler();
    /**
     * Wait in milliseconds (10000) for an ADN before giving up.
     */
    public static final int TIMEOUT_ADN = 10 * 1000;
    private Context mContext;
    private String launchtype;
    private AccountContentObserver mAccountContentObserver;
    private ControllerListener listener;
    /**
     * Set once a reply with eligibility data has gone out, so the listener and observer don't
     * reply twice; cleared at the start of each waiting request.
     */
    private boolean responseSent = false;
    private Intent responseIntent;
    /**
     * Clears both preference flags so the next request sends a fresh MO SMS, and detaches the
     * listener and observer before replying ineligible.
     */
    private Runnable mShowNoADNRunnable = new Runnable() {

        @Override
        public void run() {
            Log.d(TAG, "mShowNoADNRunnable, run");
            Preferences.getInstance(mContext).setAdnRecieved(false);
            Preferences.getInstance(mContext).setMOSMS(false);
            Controller.getInstance().removeListener(listener);
            mContext.getContentResolver().unregisterContentObserver(mAccountContentObserver);
            sendIneligibleBroadcast();
        }
    };

    private void sendIneligibleBroadcast() {
        // Does nothing until onReceive has stored the request, reply intent and context.
        if (responseIntent == null || mIntent == null || mContext == null)
            return;
        Log.d(TAG, "sendIneligibleBroadcast");
        responseIntent.putExtra("token", mIntent.getStringExtra("token"));
        responseIntent.putExtra("launchPackageName", "com.samsung.attvvm");
        responseIntent.putExtra("launchVersion", Utility.getVvmVersion(mContext));
        responseIntent.putExtra("optimizedSupport", "handset");
        responseIntent.putExtra("languagesSupported", "en");
        // Ineligible reply: configured but not created and not eligible, with no launchSource.
        responseIntent.putExtra("configured", true);
        responseIntent.putExtra("created", false);
        responseIntent.putExtra("eligible", false);
        mContext.sendBroadcast(responseIntent);
    }

    private void sendR2gResponse() {
        Log.d(TAG, "sendR2gResponse");
        if (responseIntent == null || mIntent == null || mContext == null)
            return;

        // Server values are refreshed first so the status read next is current.
        VVM.updatePrefsFromServer(mContext);
        String status = VVM.getAccountInfo(mContext).getStatus();

        responseIntent.putExtra("token", mIntent.getStringExtra("token"));
        responseIntent.putExtra("launchPackageName", "com.samsung.attvvm");
        responseIntent.putExtra("launchVersion", Utility.getVvmVersion(mContext));
        responseIntent.putExtra("cellConnectionRequired", true);
        responseIntent.putExtra("voiceConnectionRequired", true);
        responseIntent.putExtra("networkConnectionRequired", true);
        responseIntent.putExtra("internetConnectionRequired", true);
        responseIntent.putExtra("optimizedSupport", "handset");
        responseIntent.putExtra("languagesSupported", "en");

        // The checks run in order and putExtra replaces a key, so a status of "I", "C" or "R" sets
        // eligible to true even after this; with a capable SIM and any other status no eligible
        // extra is added.
        if (!VVM.isVVMCapable()) {
            Log.d(TAG, "VVM status : SIM is not VVM capable.");
            responseIntent.putExtra("eligible", false);
        }
        // Status "I" points to OobeSetupActivity, while "C" or "R" point to
        // OobePasswordSetupActivity.
        if (status.equals("I")) {
            Log.d(TAG, "VVM status : Initialized");
            responseIntent.putExtra("eligible", true);
            responseIntent.putExtra("launchSource",
                    "com.samsung.attvvm.ui.OobeSetupActivity");
        }
        if (status.equals("C") ||
                status.equals("R")) {
            Log.d(TAG, "VVM status : Create/Reset");
            responseIntent.putExtra("eligible", true);
            responseIntent.putExtra("launchSource",
                    "com.samsung.attvvm.ui.OobePasswordSetupActivity");
        }
        mContext.sendBroadcast(responseIntent);
        responseSent = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "VVM received R2G broadcast intent = " + intent);
        Log.d(TAG, "VVM Ver Name : " + Utility.getVvmVersion(context));
        mIntent = intent;
        mContext = context;
        Log.d(TAG, "onReceive, VVM_R2G_INTENT_RESPONSE_RECVR = "
                + intent.getStringExtra("responseReceiver"));

        // The requester names its own reply action; it is also saved in Preferences together with
        // the launch type.
        responseIntent = new Intent(intent.getStringExtra("responseReceiver"));
        launchtype = intent.getStringExtra("launchType");
        Preferences.getInstance(context).setR2gLaunchType(launchtype);
        Preferences.getInstance(context)
                .setR2gResponseReceiver(intent.getStringExtra("responseReceiver"));
        if (!PermissionUtils.hasOobeSetupPermission(context)) {
            Log.d(TAG, "VVM doesn't have permission for SMS/Phone.");
            sendIneligibleBroadcast();
            return;
        }
        // Authentication is checked before MSISDN, and either one ends the request with an
        // ineligible reply.
        if (VVM.isUserAuthenticated() || !Utility.isMsisdnAbilable(context)) {
            Log.d(TAG, "VVM already Authenticated/Msisdn not available.");
            sendIneligibleBroadcast();
            return;
        }
        // A fresh observer and listener per request, bound to this receiver's handler and context.
        mAccountContentObserver = new AccountContentObserver(mHandler);
        listener = new R2GControllerListener();
        responseSent = false;

        boolean isSentMoSms = Preferences.getInstance(context).isSentMOSMS();
        boolean isAdnReceived = Preferences.getInstance(context).isAdnRecieved();

        Log.d(TAG, "onReceive, isSentMoSms = " + isSentMoSms + ", isAdnReceived = "
                + isAdnReceived);
        // Both flags set means the account state is already stored, so the reply needs no new SMS
        // or waiting.
        if (isSentMoSms && isAdnReceived) {
            sendR2gResponse();
        } else {
            // The timeout, observer and listener are all in place before the MO SMS goes out, so a
            // fast answer cannot be missed.
            mHandler.postDelayed(mShowNoADNRunnable, TIMEOUT_ADN);
            context.getContentResolver().registerContentObserver(AccountInfo.CONTENT_URI, true,
                    mAccountContentObserver);
            Controller.getInstance().addListener(listener);
            Utility.sendMoSms(context);
        }
    }

    /**
     * Called when DataSMSReceiver has saved a parsed account; cancels the timeout, replies and
     * detaches itself, leaving the observer to stop on responseSent.
     */
    private class R2GControllerListener implements ControllerListener {

        @Override
        public void statusMessageReceived() {
            Log.d(TAG, "statusMessageReceived");
            if (responseSent) {
                Log.d(TAG, "Response already sent to R2G.");
                return;
            }
            mHandler.removeCallbacks(mShowNoADNRunnable);
            sendR2gResponse();
            Controller.getInstance().removeListener(listener);
        }
    }

    private class AccountContentObserver extends ContentObserver {

        private AccountContentObserver(Handler handler) {
            super(handler);
        }

        /**
         * Returning true means changes flagged as self-notifications are delivered too.
         */
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        /**
         * Fires for any change at or below the account URI, since the observer was registered with
         * descendants included; it cancels the timeout and unregisters itself before replying.
         */
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (responseSent) {
                Log.d(TAG, "Response already sent to R2G.");
                return;
            }
            Log.d(TAG, "Account change listener recieved.");
            mHandler.removeCallbacks(mShowNoADNRunnable);
            mContext.getContentResolver().unregisterContentObserver(
                    mAccountContentObserver);
            sendR2gResponse();
        }
    }
}
