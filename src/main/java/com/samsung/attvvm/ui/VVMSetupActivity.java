/*
 * Hosts the voicemail setup flow as a series of fragments and picks the first one from the launch
 * type and the account's status. The static entry points choose a welcome, change-password or
 * mismatch type, and onCreate reads it. On each onResume the activity registers an observer on the
 * account URI, reloads the account and maps type and status into SetupData through
 * configureSetupData. Only the first resume shows a fragment, taken from SetupData's saved tag or
 * a default. Later account changes run the mapping again and notify the listener, and fragment
 * switches are dropped from onSaveInstanceState or onStop until the next onPostResume.
 */
package com.samsung.attvvm.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.samsung.attvvm.R;
import com.samsung.attvvm.VVM;
import com.samsung.attvvm.provider.AccountInfo;
import com.samsung.attvvm.utils.PermissionUtils;
import com.samsung.attvvm.utils.Utility;

public class VVMSetupActivity extends Activity {
    /**
     * Called with the reloaded account each time the observer sees a change.
     */
    public interface AccountChangedListener {
        void onAccountChanged(AccountInfo accountInfo);
    }

    /**
     * Intent extra key that carries one of the TYPE_ values.
     */
    private static final String SETUP_TYPE = "setup-type";

    public static final int TYPE_WELCOME = 1;
    public static final int TYPE_CHANGE = 2;
    public static final int TYPE_MISMATCH = 3;

    private int mType;
    private AccountInfo mAccountInfo;
    private AccountChangedListener mAccountChangedListener;

    private FragmentManager mFragmentManager = null;
    private SetupFragment mCurrentFragment;
    private SetupData mSetupData;

    /**
     * Created with the activity, so the observer's onChange runs on the looper of the thread that
     * built it.
     */
    private final Handler mHandler = new Handler();
    private AccountContentObserver mAccountContentObserver;
    /**
     * True from onSaveInstanceState or onStop until onPostResume; while it is true showFragment
     * does nothing, which keeps fragment commits out of the window after state is saved, where a
     * commit throws.
     */
    private boolean mStopCalled = false;

    @Override
    protected void onStart() {
        super.onStart();
        // Without the required permissions setup is abandoned: the list activity is shown and this
        // one finishes.
        if(!PermissionUtils.hasRequiredPermissions(this)){
            showVVMListActivity();
        }
    }

    private class AccountContentObserver extends ContentObserver {
        private AccountContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Repeats the account load and mapping from onResume, then tells the listener.
            mAccountInfo = VVM.getAccountInfo(VVMSetupActivity.this);
            configureSetupData();
            if (mAccountChangedListener != null) {
                mAccountChangedListener.onAccountChanged(mAccountInfo);
            }
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    }

    public static void showWelcome(Context context) {
        Intent intent = new Intent(context, VVMSetupActivity.class);
        // Incomplete setup or an authenticated user always gets the welcome flow; otherwise status
        // "C" gives welcome and any other status gives a mismatch, so status "R" after setup leads
        // to TYPE_MISMATCH.
        if (!VVM.getPreferences().isSetupComplete() || VVM.isUserAuthenticated()) {
            intent.putExtra(SETUP_TYPE, TYPE_WELCOME);
        } else {
            AccountInfo accountInfo = VVM.getAccountInfo(context);
            if (!accountInfo.getStatus().equals("C")) {
                intent.putExtra(SETUP_TYPE, TYPE_MISMATCH);
            } else {
                intent.putExtra(SETUP_TYPE, TYPE_WELCOME);
            }
        }
        context.startActivity(intent);
    }

    public static void showChangePassword(Context context) {
        Intent intent = new Intent(context, VVMSetupActivity.class);
        intent.putExtra(SETUP_TYPE, TYPE_CHANGE);
        context.startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Utility.updateWindow(this, newConfig.orientation);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The launch type comes from the intent, which a recreated activity keeps; SetupData
        // records whether the state is being restored.
        Intent intent = getIntent();
        // Without the extra, for example on a plain launch intent, the welcome type is used.
        mType = intent.getIntExtra(SETUP_TYPE, TYPE_WELCOME);
        if(icicle == null) {
            SetupData.isSaveinstanceState = false;
        } else {
            SetupData.isSaveinstanceState = true;
        }

        setContentView(R.layout.vvm_setup);
        // set show 'HOME' on action bar to false
        getActionBar().setDisplayShowHomeEnabled(false);
        Utility.updateWindow(this, getResources().getConfiguration().orientation);
        // The observer is created once here and registered only between onResume and onPause.
        mAccountContentObserver = new AccountContentObserver(mHandler);
    }


    protected void init() {
    }


    @Override
    protected void onResume() {
        super.onResume();

        // This registration pairs with the unregister in onPause, so account changes are observed
        // only while the activity is resumed.
        getContentResolver().registerContentObserver(AccountInfo.CONTENT_URI, true, mAccountContentObserver);
        mAccountInfo = VVM.getAccountInfo(this);

        configureSetupData();

        // The fragment manager is fetched only on the first resume, so only that resume picks a
        // fragment; later resumes keep the one already on screen.
        if (mFragmentManager == null) {
            mFragmentManager = this.getFragmentManager();
            showFragmentForCurrentTag();
        }
    }

    @Override
    protected void onPause() {
        getContentResolver().unregisterContentObserver(mAccountContentObserver);
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onStart and before onResume, so configureSetupData keeps this restored
        // instance instead of fetching one.
        mSetupData = SetupData.restore(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Marks the stop window here as well as in onStop, since state can be saved before onStop.
        SetupData.save(outState);
        mStopCalled = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back is handed entirely to the current fragment and super is not called, so back does
        // nothing while no fragment is shown.
        if (mCurrentFragment != null) {
            mCurrentFragment.onBackPressed();
        }
    }

    public AccountChangedListener getAccountChangedListener() {
        return mAccountChangedListener;
    }

    public void setAccountChangedListener(AccountChangedListener accountChangedListener) {
        mAccountChangedListener = accountChangedListener;
    }

    // maps the setup type and account status to the SetupData setup type and flow mode
    private void configureSetupData() {
        // mSetupData is filled at most once; an mType outside the three types skips SetupData.init
        // entirely.
        if (mSetupData == null) {
            mSetupData = SetupData.getInstance();
        }

        // The flow mode depends on the account status; only "C", "R", "N", "D" and "U" are
        // singled out.
        final String status = mAccountInfo.getStatus();
        int flowMode;
        // For example, an initialized account with a password in the ADN gets
        // FLOW_MODE_PASSWORD_INADN even when its status is "R", and an uninitialized account with
        // status "D" is treated as not provisioned.
        if (mType == TYPE_WELCOME) {
            if (mAccountInfo.isInitialized()) {
                if (mAccountInfo.havePasswordinADN()) {
                    flowMode = SetupData.FLOW_MODE_PASSWORD_INADN;
                } else if (status.equals("R")) {
                    flowMode = SetupData.FLOW_MODE_PASSWORD_RESET;
                } else {
                    flowMode = SetupData.FLOW_MODE_ENTER_PASSWORD;
                }
            } else {
                if (status.equals("C")) {
                    flowMode = SetupData.FLOW_MODE_CREATE_PASSWORD;
                } else if (status.equals("N") || status.equals("D") || status.equals("U")) {
                    flowMode = SetupData.FLOW_MODE_VVM_NOTPROVISIONED;
                } else {
                    flowMode = SetupData.FLOW_MODE_NO_ADN;
                }
            }
            SetupData.init(SetupData.SETUP_TYPE_WELCOME, flowMode, mAccountInfo);

        } else if (mType == TYPE_CHANGE) {
            // For a change, status "R" forces a reset and any other status gives a normal change.
            if (status.equals("R")) {
                flowMode = SetupData.FLOW_MODE_PASSWORD_RESET;
            } else {
                flowMode = SetupData.FLOW_MODE_CHANGE_PASSWORD;
            }
            SetupData.init(SetupData.SETUP_TYPE_CHANGE, flowMode, mAccountInfo);

        } else if (mType == TYPE_MISMATCH) {
            // A mismatch resets the password when the status is "R" and asks for it otherwise.
            flowMode = status.equals("R") ? SetupData.FLOW_MODE_PASSWORD_RESET
                    : SetupData.FLOW_MODE_ENTER_PASSWORD;
            SetupData.init(SetupData.SETUP_TYPE_MISMATCH, flowMode, mAccountInfo);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Commits are allowed again once the activity has fully resumed.
        mStopCalled = false;
    }

    @Override
    protected void onStop() {
        // Blocks showFragment until the next onPostResume.
        mStopCalled = true;
        super.onStop();
    }

    private void showFragmentForCurrentTag() {
        // A tag saved in SetupData resumes the flow where it was; with none, the default follows
        // mType, so TYPE_MISMATCH with status "R" opens the change-password fragment and any other
        // status the enter-password one.
        String tag = SetupData.getCurrentFragmentTag();

        if (tag == null) {
            if (mType == TYPE_CHANGE) {
                tag = "VVMChangePasswordFragment";
            } else if (mType == TYPE_WELCOME) {
                tag = "VVMWelcomeFragment";
            } else if (mAccountInfo.getStatus().equals("R")) {
                tag = "VVMChangePasswordFragment";
            } else {
                tag = "VVMEnterPasswordFragment";
            }
        }

        showFragment(tag);
    }

    /**
     * Uses mFragmentManager, which is assigned on the first onResume, so this must not be called
     * before then.
     */
    public void showFragment(String tag) {
        Log.d("VVMSetupActivity","mStopCalled ="+mStopCalled);
        // While stopped the request is dropped, not queued, and mCurrentFragment keeps its old
        // value.
        if(!mStopCalled){
            FragmentTransaction trans = mFragmentManager.beginTransaction();
            // A fragment that already exists under this tag is reused without a transaction; only
            // a new one replaces the holder's content.
            SetupFragment f = (SetupFragment) mFragmentManager.findFragmentByTag(tag);
            if (f == null) {
                f = SetupFragment.create(tag);
                // An unknown tag leaves the screen and mCurrentFragment unchanged.
                if (f == null) {
                    return;
                }

                trans.replace(R.id.setup_holder, f, tag).commit();
            }
            mCurrentFragment = f;
        }
    }


    public void showVVMListActivity() {
        VVMActivity.show(this);
        // Clearing the saved tag makes the next setup start from the default fragment for its
        // type.
        SetupData.setCurrentFragmentTag(null);
        finish();
    }
}
