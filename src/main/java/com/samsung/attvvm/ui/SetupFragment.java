/*
 * Base class for the setup screens hosted by VVMSetupActivity: each subclass supplies its own tag
 * and back handling, and on attach that tag is recorded in SetupData so the current screen is
 * known. The static create method maps a tag string back to a new fragment instance.
 */
package com.samsung.attvvm.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

abstract public class SetupFragment extends Fragment {
    protected VVMSetupActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the fragment object and its fields are kept across activity recreation
        // instead of being rebuilt.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs on every attach, including re-attach of a retained fragment, so the shared tag
        // names the screen most recently attached.
        SetupData.setCurrentFragmentTag(getFragmentTag());
        // The cast throws ClassCastException if the host is any other activity.
        mActivity = (VVMSetupActivity)activity;
    }

    /**
     * Create a fragment for the specified fragment tag. Returns null for an unknown tag.
     * @param fragmentTag defines the concrete Fragment class to be created.
     */
    static SetupFragment create(String fragmentTag) {
        // Tags match by exact, case-sensitive equality; an unmatched tag leaves fragment null, and
        // null is what the caller gets back.
        SetupFragment fragment = null;
        if (fragmentTag == null) {
            throw new IllegalArgumentException("No tag specified");
        }
        if ("VVMNotProvisionedFragment".equals(fragmentTag)) {
            fragment = new VVMNotProvisionedFragment();
        } else if (VVMADNNotReceivedFragment.TAG.equals(fragmentTag)) {
            fragment = new VVMADNNotReceivedFragment();
        } else if ("VVMChangePasswordFragment".equals(fragmentTag)) {
            fragment = new VVMChangePasswordFragment();
        } else if ("VVMEnterPasswordFragment".equals(fragmentTag)) {
            fragment = new VVMEnterPasswordFragment();
        } else if (VVMADNNotReceivedFragment.TAG.equals(fragmentTag)) {
            fragment = new VVMADNNotReceivedFragment();
        } else if ("VVMSetupWaitingFragment".equals(fragmentTag)) {
            fragment = new VVMSetupWaitingFragment();
        } else if ("VVMSetupCompleteFragment".equals(fragmentTag)) {
            fragment = new VVMSetupCompleteFragment();
        } else if ("VVMWhatIsFragment".equals(fragmentTag)) {
            fragment = new VVMWhatIsFragment();
        } else if ("VVMWelcomeFragment".equals(fragmentTag)) {
            fragment = new VVMWelcomeFragment();
        }
        return fragment;
    }

    /**
     * Handle the back button.
     */
    protected abstract void onBackPressed();

    protected abstract String getFragmentTag();
}
