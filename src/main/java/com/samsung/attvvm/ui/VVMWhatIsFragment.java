/*
 * Shows a static information screen whose OK button passes to the activity's back handling, while
 * the fragment's own back handling returns to the welcome screen.
 */
package com.samsung.attvvm.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.samsung.attvvm.R;
import com.samsung.attvvm.utils.Utility;

public class VVMWhatIsFragment extends SetupFragment {
    public static final String TAG = VVMWhatIsFragment.class.getSimpleName();
    private Button mBackButton;

    @Override
    protected String getFragmentTag() { return TAG; }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setButtonBackgrounds(getActivity(), mBackButton);
    }

    @Override
    protected void onBackPressed() {
        mActivity.showFragment(VVMWelcomeFragment.TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vvm_what_is_fragment, null);
        // The vmts view is removed from the layout, taking no space, when Utility.isTSRequired
        // returns false.
        if (!Utility.isTSRequired()) {
            view.findViewById(R.id.vmts).setVisibility(View.GONE);
        }

        mBackButton = (Button) view.findViewById(R.id.common_softkey_single_button);
        mBackButton.setText(R.string.button_ok);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onBackPressed();
            }
        });

        return view;
    }
}
