/*
 * Offers, for one greeting type, the choice between keeping the greeting the server already has
 * and recording a new one, and hands the choice back to the SettingsFragment that opened it. The
 * type travels in the fragment arguments, so it is read again when the dialog is recreated. The
 * buttons call the target fragment directly rather than returning a result code.
 */
package com.samsung.attvvm.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.samsung.attvvm.R;

/**
 * Asked when a personal greeting or a recorded name is already on the server: use it, or record
 * a new one.
 */
public class CustomGreetingDialog extends DialogFragment {
    private static final String ARGS_TYPE = "CustomGreetingDialog.Type";

    /**
     * @param type SettingsFragment.GREETING_TYPE_CUSTOM_STRING or GREETING_TYPE_NAME_STRING
     */
    public CustomGreetingDialog newInstance(Context context, SettingsFragment target,
            String type) {
        final CustomGreetingDialog dialog = new CustomGreetingDialog();
        final Bundle args = new Bundle();
        args.putString(ARGS_TYPE, type);
        dialog.setArguments(args);
        // The FragmentManager keeps the target across recreation, so onCreateDialog can still
        // reach it after a rotation. Request code 0 is not read here.
        dialog.setTargetFragment(target, 0);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Any type other than GREETING_TYPE_CUSTOM_STRING, null included, is handled as the
        // recorded name.
        final boolean custom = SettingsFragment.GREETING_TYPE_CUSTOM_STRING.equals(
                getArguments().getString(ARGS_TYPE));
        // The cast requires the target to be a SettingsFragment, because both buttons call its
        // methods.
        final SettingsFragment target = (SettingsFragment) getTargetFragment();
        return new AlertDialog.Builder(getActivity())
                .setTitle(custom ? R.string.pref_custom_greeting : R.string.pref_name_greeting)
                .setMessage(R.string.greeting_exists_message)
                .setPositiveButton(R.string.greeting_use_existing,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Keeps the existing greeting by making it the active type.
                                if (custom) {
                                    target.setGreetingTypeCustom();
                                } else {
                                    target.setGreetingTypeName();
                                }
                            }
                        })
                .setNeutralButton(R.string.greeting_record_new,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens recording for the chosen type and does not change the
                                // active type.
                                if (custom) {
                                    target.showForCustomGreeting();
                                } else {
                                    target.showForRecordedName();
                                }
                            }
                        })
                .setNegativeButton(R.string.action_cancel, null)
                .create();
    }
}
