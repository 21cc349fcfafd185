/*
 * Screen that offers to leave setup or call voicemail; its layout and right-button label depend on
 * whether an MO SMS was sent, as recorded in Preferences. The left button closes setup, the right
 * one dials voicemail, switches to the waiting screen and then clears the MO SMS flag, and back
 * returns to the welcome screen.
 */
package com.samsung.attvvm.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.samsung.attvvm.R;
import com.samsung.attvvm.VVM;
import com.samsung.attvvm.utils.Preferences;
import com.samsung.attvvm.utils.Utility;

public class VVMADNNotReceivedFragment extends SetupFragment {
    public final static String TAG = "VVMADNNotReceivedFragment";
    private Button mQuitButton;
    private Button mCallVoicemailButton;

    @Override
    public void onResume() {
        super.onResume();
        // The checks skip buttons not yet assigned by onCreateView; backgrounds are reapplied on
        // every resume.
        if (mCallVoicemailButton != null) {
            Utility.setButtonBackgrounds(getActivity(), mCallVoicemailButton);
        }
        if (mQuitButton != null) {
            Utility.setButtonBackgrounds(getActivity(), mQuitButton);
        }
    }

    @Override
    protected void onBackPressed() {
        mActivity.showFragment("VVMWelcomeFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Pick the layout depending on whether an MO SMS was sent.
        View view;
        // The same preference is read again for the button text below, so layout and label agree
        // as long as the flag does not change between the two reads.
        if (Preferences.getInstance(getActivity()).isSentMOSMS()) {
            view = inflater.inflate(R.layout.vvm_setup_adn_not_received_fragment_mosms, null);
        } else {
            view = inflater.inflate(R.layout.vvm_setup_adn_not_received_fragment, null);
        }
        mQuitButton = (Button) view.findViewById(R.id.common_softkey_left_button);
        mQuitButton.setText(R.string.setup_not_now);
        mQuitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Finishes the whole setup activity, not only this screen.
                mActivity.finish();
            }
        });
        mCallVoicemailButton = (Button) view.findViewById(R.id.common_softkey_right_button);
        // Updating the Text for Right Button when Notification is not received.
        // If an MO SMS was sent set the text as "Set Up Visual Voicemail"
        if (Preferences.getInstance(getActivity()).isSentMOSMS()) {
            mCallVoicemailButton.setText(R.string.setup_vvm);
        } else {
            mCallVoicemailButton.setText(R.string.setup_call_again);
        }
        mCallVoicemailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                VVM.callVoiceMail(getActivity());
                mActivity.showFragment("VVMSetupWaitingFragment");
                // Reset the state after done with the service.
                if (Preferences.getInstance(getActivity()).isSentMOSMS()) {
                    Preferences.getInstance(getActivity()).setMOSMS(false);
                }
            }
        });
        return view;
    }

    @Override
    protected String getFragmentTag() {
        return VVMADNNotReceivedFragment.TAG;
    }
}
