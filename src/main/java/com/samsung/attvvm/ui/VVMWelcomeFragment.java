/*
 * Shows the first setup screen and starts setup by calling voicemail or sending an MO SMS, or, in
 * the listed flow modes, moves straight to the next setup screen. In the default mode the start
 * button checks radio, SIM and voicemail number, then either waits through VVMPhoneStateListener
 * for service and calls voicemail, or sends an SMS to SHORT_CODE; the timeout flag in Preferences
 * picks between them. sendMoSms arms a ten-minute alarm whose receiver sets that flag. After a
 * call or a sent SMS the waiting screen is shown. An open error dialog is recorded in SetupData on
 * save so onCreateView can show it again.
 */
package com.samsung.attvvm.ui;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.samsung.attvvm.R;
import com.samsung.attvvm.VVM;
import com.samsung.attvvm.utils.Logging;
import com.samsung.attvvm.utils.Preferences;
import com.samsung.attvvm.utils.Utility;

public class VVMWelcomeFragment extends SetupFragment {
    public static final String TAG = VVMWelcomeFragment.class.getSimpleName();

    private Button mCallVoicemailButton;
    private Button mContinueButton;
    private Button QuitButton;
    /**
     * Application context; the alarm receiver is registered on it rather than on the activity.
     */
    private Context mContex;
    private PendingIntent alarmIntent;
    private AlarmManager alarmManager;
    private BroadcastReceiver alarmReceiver;
    /**
     * Milliseconds in a minute; setTimerforMOSms uses ten of them, 600000 ms.
     */
    private long ONE_MINUTE = 60 * 1000;
    private AlertDialog alert;
    /**
     * Message ID of the last error dialog, copied to SetupData if the dialog is open when state is
     * saved.
     */
    private int mDialogMsgID;
    public static String SHORT_CODE = "94183571";
    public static String VENDOR = "SAM";

    /**
     * Built with waitingForCall true, so it ignores states other than in service and unregisters
     * after placing the call.
     */
    PhoneStateListener mWaitingToMakeCall = new VVMPhoneStateListener(true);

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only one of the call and continue buttons is created, depending on the flow mode, so
        // each is null-checked; the quit button is created in every mode.
        if (mCallVoicemailButton != null) {
            Utility.setButtonBackgrounds(getActivity(), mCallVoicemailButton);
        }
        if (mContinueButton != null) {
            Utility.setButtonBackgrounds(getActivity(), mContinueButton);
        }
        Utility.setButtonBackgrounds(getActivity(), QuitButton);


    }

    @Override
    protected void onBackPressed() {
        mActivity.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops service-state callbacks so a pending wait cannot place a call after the fragment
        // is destroyed.
        if (mWaitingToMakeCall != null)
            ((VVMPhoneStateListener) mWaitingToMakeCall).unregisterThisPhoneStateListener();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The dialog is dismissed here and its message ID stored, so onCreateView can rebuild it
        // when SetupData.isSaveinstanceState is set.
        if ((alert != null) && alert.isShowing()) {
            alert.dismiss();
            SetupData.setCellularErrorDialog(true);
            SetupData.setErrorMsgID(mDialogMsgID);
        } else {
            SetupData.setCellularErrorDialog(false);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Setup screen enable/disable behavior based on VVM status */
        int flowMode = SetupData.getFlowMode();

        mContex = mActivity.getApplicationContext();
        // The alarm receiver only sets a preference flag, which the start button checks later to
        // choose between calling and sending an SMS. setTimerforMOSms registers it with the alarm,
        // and it unregisters itself once the alarm has fired.
        alarmReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Preferences.getInstance(context).setMosms_Timeout(true);
                // Because it unregisters after the first broadcast, each setTimerforMOSms call
                // registers it afresh.
                context.unregisterReceiver(this);
                Log.d(TAG, "MOSMS timeout expired at :" + (System.currentTimeMillis() / 1000));

            }
        };

        // Request code 0 and a fixed action make every call match the same broadcast, so a new
        // alarm set with it replaces the previous one.
        alarmIntent = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 0,
                new Intent("com.samsung.attvvm.mosms_timeout"), PendingIntent.FLAG_IMMUTABLE);
        alarmManager = (AlarmManager) getActivity().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        View view = inflater.inflate(R.layout.vvm_welcome_no_adn_fragment, null);
        // these flow modes go straight to the next setup screen instead of calling voicemail
        if (flowMode == SetupData.FLOW_MODE_CREATE_PASSWORD
                || flowMode == SetupData.FLOW_MODE_ENTER_PASSWORD
                || flowMode == SetupData.FLOW_MODE_PASSWORD_RESET
                || flowMode == SetupData.FLOW_MODE_PASSWORD_INADN
                || flowMode == SetupData.FLOW_MODE_VVM_NOTPROVISIONED) {
            mContinueButton = (Button) view.findViewById(R.id.common_softkey_right_button);
            mContinueButton.setText(R.string.setup_start);
            mContinueButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Not provisioned, password in ADN and enter password have their own target
                    // screens; create password and password reset go to change password.
                    if (SetupData.getFlowMode() == SetupData.FLOW_MODE_VVM_NOTPROVISIONED)
                        mActivity.showFragment("VVMNotProvisionedFragment");
                    else if (SetupData.getFlowMode() == SetupData.FLOW_MODE_PASSWORD_INADN)
                        mActivity.showFragment(VVMSetupCompleteFragment.TAG);
                    else if (SetupData.getFlowMode() == SetupData.FLOW_MODE_ENTER_PASSWORD)
                        mActivity.showFragment("VVMEnterPasswordFragment");
                    else
                        mActivity.showFragment("VVMChangePasswordFragment");
                }
            });
        } else {
            final TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            mCallVoicemailButton = (Button) view.findViewById(R.id.common_softkey_right_button);
            mCallVoicemailButton.setText(R.string.setup_start);
            mCallVoicemailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops here, with an error dialog, when the radio, SIM or voicemail number
                    // check fails.
                    if(!isConditionFavorable())
                        return;
                    // Example: with a line number present and the timeout flag set by the alarm,
                    // the else branch sends an SMS; with the flag still false, as within ten
                    // minutes of a sent SMS, the press waits for service and calls voicemail
                    // instead.
                    if ((tMgr.getLine1Number() == null && mWaitingToMakeCall != null) || !Preferences.getInstance(getActivity()).isMosms_Timedout()) {
                        // The MOSMS preference records which route this press took.
                        Preferences.getInstance(getActivity()).setMOSMS(false);
                        // The listener stays registered until a service state reports in service,
                        // then calls voicemail.
                        tMgr.listen(mWaitingToMakeCall, PhoneStateListener.LISTEN_SERVICE_STATE);
                        Log.d(TAG, "PhoneStateListener registered.");
                    } else {
                        Preferences.getInstance(getActivity()).setMOSMS(true);

                        sendMoSms();
                    }

                }
            });

        }
        // Re-shows an error dialog that was open when state was saved, using the stored message
        // ID.
        if (SetupData.isSaveinstanceState) {
            if (SetupData.getCellularErrorDialog()) {
                showErrorDialog(SetupData.getErrorMsgID());
            }

        }
        QuitButton = (Button) view.findViewById(R.id.common_softkey_left_button);
        QuitButton.setText(R.string.setup_not_now);
        QuitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Not now leaves setup, the same as back.
                mActivity.finish();
            }
        });


        return view;
    }

    private void sendMoSms() {

        SmsManager smsManager = SmsManager.getDefault();
        String strMessage = null;
        String normalised = null;
        TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // Needs at least ten characters; a shorter or missing number returns without arming the
        // timer, sending, or leaving this screen.
        if (tMgr.getLine1Number() == null || tMgr.getLine1Number().isEmpty()
                || tMgr.getLine1Number().length() < 10) {
            return;
        } else {
            if (Logging.LOGD)
                Log.d(TAG, "Line Number :" + tMgr.getLine1Number());
            // Keeps the last ten characters, so a 12-character "+10123456789" becomes
            // "0123456789".
            normalised = tMgr.getLine1Number().substring(tMgr.getLine1Number().length() - 10);
        }
        // The ten minutes start only when the SMS is really sent.
        setTimerforMOSms();
        // Example: client id "SAM:X100/12:3.1" and number "0123456789" give
        // "GET?c=SAM:X100/12:3.1&v=1.0&l=0123456789&AD".
        strMessage = "GET?c=" + getClientID() + "&v=1.0&l=" + normalised + "&AD";
        if (Logging.LOGD)
            Log.d(TAG, "MO SMS Message :" + strMessage);
        // No sent or delivery PendingIntents are passed, and the waiting screen is shown right
        // after the call returns.
        smsManager.sendTextMessage(SHORT_CODE, null, strMessage, null, null);
        mActivity.showFragment(VVMSetupWaitingFragment.TAG);
    }

    private void setTimerforMOSms() {

        // Clears the flag first, so until the alarm fires the next start press calls voicemail
        // instead of sending another SMS.
        Preferences.getInstance(getActivity()).setMosms_Timeout(false);
        // Registered on the application context, so it outlives this fragment until the alarm.
        mContex.registerReceiver(alarmReceiver, new IntentFilter("com.samsung.attvvm.mosms_timeout"));
        // ELAPSED_REALTIME counts from boot including sleep and does not wake the device; the
        // alarm is due 600000 ms, ten minutes, from now.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + ONE_MINUTE * 10, alarmIntent);
        Log.d(TAG, "MOSMS timeout started at :" + (System.currentTimeMillis() / 1000));
    }

    /**
     * Builds VENDOR:model/release:appVersion and returns null if the package info lookup fails;
     * for example model "AB-X100", release "12" and versionName "3.1" give "SAM:X100/12:3.1".
     */
    private String getClientID() {
        String deviceDetails = Build.MODEL;
        // The client id uses the model text after the first "-"; a model with no "-" is used
        // whole.
        PackageInfo pinfo = null;
        String stringToReturn = null;
        try {
            pinfo = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pinfo != null) {
            stringToReturn = VENDOR + ":"
                    + (deviceDetails.substring(deviceDetails.indexOf('-') + 1))
                    + "/" + Build.VERSION.RELEASE + ":" + pinfo.versionName;
        }

        return stringToReturn;
    }

    /**
     * Handles service state changes: with waitingForCall false it unregisters on the first
     * callback and warns when not in service; with true it ignores other states and unregisters
     * after calling.
     */
    private class VVMPhoneStateListener extends PhoneStateListener {
        private boolean waitingForCall = false;

        public VVMPhoneStateListener(boolean waitingForCall) {
            this.waitingForCall = waitingForCall;
        }

        private void unregisterThisPhoneStateListener() {
            TelephonyManager tMgr = (TelephonyManager) (getActivity().getSystemService(Context.TELEPHONY_SERVICE));
            tMgr.listen(this, PhoneStateListener.LISTEN_NONE);
            Log.d(TAG, "PhoneStateListener Unregistered.");
        }

        @Override
        public void onServiceStateChanged(ServiceState state) {
            super.onServiceStateChanged(state);
            if (!waitingForCall) {

                unregisterThisPhoneStateListener();
            }

            // Entering service places the voicemail call and moves to the waiting screen.
            if ((ServiceState.STATE_IN_SERVICE == state.getState())) {
                VVM.callVoiceMail(getActivity());
                mActivity.showFragment(VVMSetupWaitingFragment.TAG);

                if (waitingForCall) {
                    unregisterThisPhoneStateListener();
                }
            } else {
                // radio off or not registered?
                if (!waitingForCall) {
                    showErrorDialog(R.string.no_cellular_warning);
                }
            }
        }
    }

    private boolean isConditionFavorable() {
        TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String voiceBoxNumber = tMgr.getVoiceMailNumber();
        // Airplane mode and a missing SIM are checked before the voicemail number, so when both
        // checks fail the user sees the cellular warning.
        if (Utility.isAirPlaneModeOn(mContex) || tMgr.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            // radio off or not registered?
            showErrorDialog (R.string.no_cellular_warning);
            return false;
        }
        if (voiceBoxNumber == null || voiceBoxNumber.isEmpty()) {
            showErrorDialog(R.string.no_voice_mail_warning);
            return false;
        }
        return true;
    }

    private void showErrorDialog(int msg_ID) {
        // Stored so onSaveInstanceState can persist which message was shown.
        mDialogMsgID = msg_ID;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Warning);
        // The OK listener is empty, so pressing it only dismisses the dialog; being cancelable, it
        // also closes with back.
        builder.setMessage(msg_ID)
                .setCancelable(true)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                            }
                        });
        alert = builder.create();
        alert.show();
    }

}
