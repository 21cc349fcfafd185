/*
 * Shows the not-provisioned setup screen. Its single soft-key button is relabelled as an exit that
 * finishes the host activity. Back returns to the welcome fragment through the host's
 * showFragment, and each resume applies the button backgrounds again once the view exists.
 */
package com.samsung.attvvm.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.samsung.attvvm.R;
import com.samsung.attvvm.utils.Utility;

public class VVMNotProvisionedFragment extends SetupFragment {
    public static final String TAG = "VVMNotProvisionedFragment";

    private Button mQuitButton;

    @Override
    public void onResume() {
        super.onResume();
        // The button is null before onCreateView has run, so the background update is skipped
        // then.
        if (mQuitButton != null) {
            Utility.setButtonBackgrounds(getActivity(), mQuitButton);
        }
    }

    @Override
    protected void onBackPressed() {
        mActivity.showFragment("VVMWelcomeFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so the layout parameters of the XML root are not applied.
        View v = inflater.inflate(R.layout.vvm_not_provisioned_fragment, null);

        mQuitButton = (Button) v.findViewById(R.id.common_softkey_single_button);
        mQuitButton.setText(R.string.setup_exit);
        mQuitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });

        return v;
    }

    @Override
    protected String getFragmentTag() {
        return TAG;
    }
}
