/*
 * Shows a waiting screen while the account's provisioning status arrives, then moves to the setup
 * screen that the status calls for. onResume reads the stored account status. A known status
 * schedules the matching screen after TIMEOUT_SHOW_PASSWORD, while an unknown one registers
 * mAccountChangedListener with the activity and schedules the no-ADN screen after TIMEOUT_ADN. The
 * listener navigates as soon as a known status arrives and cancels that timeout. onPause cancels
 * the timeout and detaches the listener, undoing the no-status path of each resume.
 */
package com.samsung.attvvm.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.samsung.attvvm.R;
import com.samsung.attvvm.VVM;
import com.samsung.attvvm.provider.AccountInfo;
import com.samsung.attvvm.utils.Utility;

public class VVMSetupWaitingFragment extends SetupFragment {
    public static final String TAG = VVMSetupWaitingFragment.class.getSimpleName();
    /**
     * Milliseconds to wait for a status before showing the no-ADN screen: 15000 ms is 15 seconds.
     */
    public static final int TIMEOUT_ADN = 15000;
    /**
     * Delay in milliseconds, half a second, before moving on when the status is already known on
     * resume.
     */
    public static final int TIMEOUT_SHOW_PASSWORD = 500;

    private Handler mHandler = new Handler();
    private Button mCancelButton;

    /**
     * Scheduled only on the no-status path; the listener and onPause remove it, so it fires only
     * when no known status arrives within TIMEOUT_ADN while the screen stays resumed.
     */
    private Runnable mShowNoADNRunnable = new Runnable() {
        @Override
        public void run() {
            mActivity.showFragment("VVMADNNotReceivedFragment");
        }
    };

    private Runnable mShowVVMNotProvisionedRunnable = new Runnable() {
        @Override
        public void run() {
            mActivity.showFragment("VVMNotProvisionedFragment");
        }
    };

    private Runnable mShowEnterPassword = new Runnable() {
        @Override
        public void run() {
            mActivity.showFragment("VVMEnterPasswordFragment");
        }
    };

    private Runnable mShowSetupComplete = new Runnable() {
        @Override
        public void run() {
            mActivity.showFragment(VVMSetupCompleteFragment.TAG);
        }
    };

    private Runnable mShowCreateResetPassword = new Runnable() {
        @Override
        public void run() {
            mActivity.showFragment("VVMChangePasswordFragment");
        }
    };

    /**
     * Both the cancel button and back return to the welcome screen.
     */
    @Override
    protected void onBackPressed() {
        if (mActivity != null) {
            mActivity.showFragment(VVMWelcomeFragment.TAG);
        }
    }

    private VVMSetupActivity.AccountChangedListener mAccountChangedListener = new VVMSetupActivity.AccountChangedListener() {
        @Override
        public void onAccountChanged(AccountInfo info) {
            String status = info.getStatus();
            // Status mapping: "I" goes to setup complete or password entry depending on the ADN
            // password, "C"/"R" to change password, "N"/"D"/"U" to not provisioned. Any other
            // status changes nothing and the timeout keeps running.
            if (status.equals("I")) {
                if (info.havePasswordinADN()) {
                    mActivity.showFragment(VVMSetupCompleteFragment.TAG);
                } else {
                    mActivity.showFragment("VVMEnterPasswordFragment");

                }
            } else if (status.equals("C") || status.equals("R")) {
                mActivity.showFragment("VVMChangePasswordFragment");
            } else if (status.equals("N") || status.equals("D") || status.equals("U")) {
                mActivity.showFragment("VVMNotProvisionedFragment");
            } else {
                return;
            }
            // Reached only after one of the navigations above; clearing the timeout stops the
            // no-ADN screen from replacing the screen just shown.
            mHandler.removeCallbacks(mShowNoADNRunnable);
        }
    };

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.vvm_setup_waiting_fragment, null);

        mCancelButton = (Button) view.findViewById(R.id.common_softkey_single_button);
        mCancelButton.setText(R.string.setup_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setButtonBackgrounds(getActivity(), mCancelButton);
        // check account info (it may already have been received)
        AccountInfo info = VVM.getAccountInfo(mActivity);
        String status = info.getStatus();
        // Same mapping as mAccountChangedListener, applied after a TIMEOUT_SHOW_PASSWORD delay;
        // for example, status "C" shows the change password screen after 500 ms.
        if (status.equals("I")) {
            if (info.havePasswordinADN()) {
                mHandler.postDelayed(mShowSetupComplete, TIMEOUT_SHOW_PASSWORD);
            }
            else {
                mHandler.postDelayed(mShowEnterPassword, TIMEOUT_SHOW_PASSWORD);
            }
        } else if (status.equals("C") || status.equals("R")) {
            mHandler.postDelayed(mShowCreateResetPassword, TIMEOUT_SHOW_PASSWORD);
        } else if (status.equals("U") || status.equals("D") ||  status.equals("N")) {
            mHandler.postDelayed(mShowVVMNotProvisionedRunnable, TIMEOUT_SHOW_PASSWORD);
        } else {
            // Only an unknown status waits: the listener is attached first, then the 15-second
            // fallback is scheduled.
            mActivity.setAccountChangedListener(mAccountChangedListener);
            mHandler.postDelayed(mShowNoADNRunnable, TIMEOUT_ADN);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes onResume's no-status path; passing null detaches the listener from the activity.
        mHandler.removeCallbacks(mShowNoADNRunnable);
        mActivity.setAccountChangedListener(null);
    }
}
