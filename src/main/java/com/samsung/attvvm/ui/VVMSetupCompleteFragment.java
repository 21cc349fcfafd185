/*
 * Shows the final setup screen, from which the user either finishes setup or first loads greeting
 * settings from the server. onCreate refreshes preferences and reads the account status, which
 * decides whether the greeting button is visible. Pressing the greeting button registers
 * mMessagingListener with the ImapController, requests the greeting values and shows a progress
 * dialog. The listener's callbacks, posted through mHandler, open SettingsActivity on success and
 * unregister the listener on both success and failure. isDialogOn is saved with the instance
 * state, so a recreated screen presses the greeting button again and restarts the request.
 * Finishing marks the user authenticated, starts a mailbox sync and hands over to VVMActivity.
 */
package com.samsung.attvvm.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.samsung.attvvm.R;
import com.samsung.attvvm.VVM;
import com.samsung.attvvm.exception.MessagingException;
import com.samsung.attvvm.imap.ImapController;
import com.samsung.attvvm.messaging.MessagingListener;
import com.samsung.attvvm.provider.AccountInfo;
import com.samsung.attvvm.utils.Utility;

public class VVMSetupCompleteFragment extends SetupFragment {
    public static final String TAG = VVMSetupCompleteFragment.class.getSimpleName();
    private Button mSetGreetingButton;
    private Button mFinishButton;
    /**
     * Progress dialog of the greeting request; the callbacks check isShowing, so after the user
     * cancels it they skip the settings screen.
     */
    private ProgressDialog mDialog = null;
    private final Handler mHandler = new Handler();
    /**
     * Set by a greeting click and cleared only by the success callback; written in
     * onSaveInstanceState and read back in onViewStateRestored.
     */
    private boolean isDialogOn = false;
    private ImapController mImapController;
    /**
     * True when the account status is "R" or "C"; only then can the greeting button be shown.
     */
    private boolean mStatusCreate = false;

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setButtonBackgrounds(getActivity(), mFinishButton);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getActivity();


        context.setTheme(android.R.style.Theme_DeviceDefault_Light);

        // Preferences are refreshed before the account status is read on the next line.
        VVM.updatePrefsFromServer(mActivity);
        AccountInfo info = VVM.getAccountInfo(context);
        mStatusCreate = info.getStatus().equals("R") || info.getStatus().equals("C") ? true : false;
    }

    @Override
    protected void onBackPressed() {
        // Back leaves setup entirely instead of returning to an earlier setup screen.
        mActivity.finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mDialog != null && mDialog.isShowing()) {
                // Dismissing here leaves isDialogOn set, so a recreated fragment still restarts
                // the greeting request.
                mDialog.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            savedInstanceState.putBoolean("isDialogOn", isDialogOn);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && mSetGreetingButton != null) {
            isDialogOn = savedInstanceState.getBoolean("isDialogOn");
        }
        // A saved true value clicks the greeting button again, which re-registers the listener,
        // re-sends the request and shows a fresh dialog.
        if (isDialogOn) {
            mSetGreetingButton.performClick();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vvm_setup_complete_fragment, null);

        getActivity().setTitle(R.string.setup_complete_title);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mSetGreetingButton = (Button) view.findViewById(R.id.btn_set_greeting);
        // INVISIBLE rather than GONE keeps the button's space in the layout; it is hidden when the
        // status is neither "R" nor "C", or when Utility.isDexMode reports true.
        if (!mStatusCreate || Utility.isDexMode(getActivity())) {
            mSetGreetingButton.setVisibility(View.INVISIBLE);
        }
        VVM.setIntialization("I");
        mSetGreetingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mImapController = ImapController.getInstance(getActivity());
                // The listener is registered before the request starts so the completion callback
                // can reach it; each callback removes it again.
                mImapController.addListener(mMessagingListener);
                mImapController.updateGreetingPrefsFromServer(getActivity(), VVM.getAccountInfo(getActivity()), mMessagingListener);
                // Indeterminate, cancelable dialog; cancelling only dismisses it and leaves the
                // request running, so the later success callback finds it not showing and does not
                // open settings.
                mDialog = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.setup_please_wait), true, true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mDialog.dismiss();
                            }
                        });
                isDialogOn = true;
            }
        });

        mFinishButton = (Button) view.findViewById(R.id.common_softkey_single_button);
        mFinishButton.setText(R.string.button_ok);
        mFinishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountInfo info = VVM.getAccountInfo(getActivity());

                VVM.setUserAuthentication(true);
                VVM.setIntialization("I");
                // The account info read above is saved after the authentication and initialization
                // flags are set, and a mailbox sync follows.
                VVM.updateAccountInfo(info);
                VVM.synchronizeVoiceMailbox(getActivity());
                Intent intent = new Intent(getActivity(), VVMActivity.class);
                intent.putExtra("SetupCompleted", true);
                startActivity(intent);
                // Clears the stored setup position, then finish closes the setup activity so it is
                // no longer on the back stack under VVMActivity.
                SetupData.setCurrentFragmentTag(null);
                getActivity().finish();
            }
        });


        return view;
    }

    private MessagingListener mMessagingListener = new MessagingListener() {
        @Override
        public void updateGreetingValuesFinished() {
            // Posting to mHandler runs the dialog and navigation work on the looper of the thread
            // that created this fragment.
            mHandler.post(new Runnable() {
                public void run() {
                    // Settings opens only if the dialog is still up, so a cancelled wait ends
                    // without navigation.
                    if (mDialog != null && mDialog.isShowing()) {
                        Intent intent = new Intent(getActivity(), SettingsActivity.class);
                        intent.putExtra(SettingsFragment.FROM_SETUP_SCREEN, true);
                        startActivity(intent);
                        mDialog.dismiss();
                        isDialogOn = false;
                    }
                    // Removed whether or not the dialog was showing, so each greeting request's
                    // registration ends with its result.
                    mImapController.removeListener(mMessagingListener);
                }
            });
        }

        @Override
        public void updateGreetingValuesFailed(final MessagingException me) {
            mHandler.post(new Runnable() {
                public void run() {
                    // Failure only closes the dialog; isDialogOn stays true and the user remains
                    // on this screen.
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    mImapController.removeListener(mMessagingListener);
                }
            });
        }
    };
}
