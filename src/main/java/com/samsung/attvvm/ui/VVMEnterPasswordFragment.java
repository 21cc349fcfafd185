/*
 * A setup screen where the user types a voicemail password, which is then checked by an IMAP login
 * in the background before setup moves on. Each keystroke re-checks the length against
 * preference-based limits and copies the text into SetupData, so the field can be refilled when
 * the view is rebuilt. Tapping Continue starts an AccountCheckTask, which shows a retained
 * progress dialog while it runs. Success saves the account as authenticated and moves to the next
 * screen. A failure shows an ErrorDialog whose button clears the field. The mAttached and mPaused
 * flags decide whether either dialog may be shown.
 */
package com.samsung.attvvm.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.samsung.attvvm.R;
import com.samsung.attvvm.VVM;
import com.samsung.attvvm.exception.MessagingException;
import com.samsung.attvvm.imap.ImapController;
import com.samsung.attvvm.provider.AccountInfo;
import com.samsung.attvvm.utils.Preferences;
import com.samsung.attvvm.utils.Utility;

public class VVMEnterPasswordFragment extends SetupFragment {
    public static final String TAG = "VVMEnterPasswordFragment";
    private EditText mEditText;
    private Button mNextButton;
    private Button mBackButton;
    private AccountCheckTask mAccountCheckTask;
    private CheckingPasswordDialog mCheckingDialog;
    private boolean mAttached;
    private boolean mPaused = false;
    /**
     * Both limits are read once, when the fragment is constructed. They drive the hint, the input
     * filter and the Continue button's enabled state.
     */
    private int mMinPassLength = Preferences.getInstance(VVM.getContext())
            .getMinPasswordLength();
    // Add max password length limitation
    private int mMaxPassLength = Preferences.getInstance(VVM.getContext())
            .getMaxPasswordLength();

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    private void setupPasswordLimits() {
        if (mEditText != null) {
            // The hint states only the minimum; the maximum is enforced separately by the filter
            // from setMaxLength.
            mEditText.setHint(getString(R.string.setup_password_requirement,
                    mMinPassLength));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    }

    @Override
    protected void onBackPressed() {
        // Mismatch setup: password check only
        if (SetupData.getSetupType() == SetupData.SETUP_TYPE_MISMATCH) {
            mActivity.finish();
            return;
        }
        mActivity.showFragment("VVMWelcomeFragment");

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Paired with onDetach, this flag keeps the progress and error dialogs from being added
        // while the fragment is not attached.
        mAttached = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vvm_setup_enter_password_fragment, null);
	mEditText = (EditText) view.findViewById(R.id.edit_password);

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                updateNextButtonState();
		// updateNextButtonState stores the same text again, so SetupData always holds the field's
		// latest contents.
		SetupData.setTempStateText(s);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
                });

	setupPasswordLimits();
        // The length filter is installed before the saved text is restored below, so restored text
        // longer than the maximum is cut to it.
        setMaxLength();

        mBackButton = (Button) view.findViewById(R.id.common_softkey_left_button);
        mBackButton.setText(R.string.setup_cancel);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                onBackPressed();
		// Clearing the saved text after cancelling keeps the abandoned password from being
		// refilled if this screen is shown again.
		SetupData.setTempStateText(null);
            }
        });

        mNextButton = (Button) view.findViewById(R.id.common_softkey_right_button);
        mNextButton.setText(R.string.setup_continue);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                // The check starts only when Utility.showNomobileDataConnection returns false.
                if (!Utility.showNomobileDataConnection(getActivity().getApplicationContext())) {
                    nextSteps();
                }
            }
        });

	// Restoring happens after both buttons are found, because setText fires the watcher and
	// updateNextButtonState uses mNextButton.
	if (SetupData.isSaveinstanceState) {
	    if (SetupData.getTempStateText() != null) {
		mEditText.setText(SetupData.getTempStateText());
	    }
	}

        return view;
    }

    private void updateNextButtonState() {
        CharSequence pass = mEditText.getText();
	SetupData.setTempStateText(pass);
        // Continue is enabled only for a length within [min, max], both ends inclusive; e.g. with
        // limits 4 and 15, "123" disables it and "1234" enables it.
        mNextButton.setEnabled(pass != null && pass.length() >= mMinPassLength
                && pass.length() <= mMaxPassLength);
        // The colour is read back from the enabled state just set, so text colour and clickability
        // stay in step.
        mNextButton.setTextColor(mNextButton.isEnabled() ? getResources()
                .getColor(R.color.color_control_activated) : getResources()
                .getColor(R.color.button_text_color));
    }

    private void nextSteps() {
        hideKeyBoard();
        checkAccount();
	// The saved text is cleared only after checkAccount has already copied the password into the
	// account info.
	SetupData.setTempStateText(null);
    }

    private void setMaxLength() {
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(mMaxPassLength);

        // This replaces any filters already set on the field, so the only filter left is this
        // length cap, which truncates longer input or pastes.
        mEditText.setFilters(FilterArray);
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;
        showKeyBoard();
        // Recomputing here covers text that was changed or restored while the fragment was not
        // resumed.
        updateNextButtonState();
        Utility.setButtonBackgrounds(getActivity(), mBackButton);
        Utility.setButtonBackgrounds(getActivity(), mNextButton);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyBoard();
        // While this flag is set, showCheckPasswordDialog and showErrorDialog add nothing.
        mPaused = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A check still running when the fragment is destroyed is cancelled, so it cannot deliver
        // a result to a dead screen.
        cancelCheckAccountTask();
    }

    void showKeyBoard() {
        mEditText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(mEditText,
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    void hideKeyBoard() {
        InputMethodManager inputManager = 
            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from looking up the password field through the activity, not from
        // mEditText.
        inputManager.hideSoftInputFromWindow(
                getActivity().findViewById(R.id.edit_password).getWindowToken(), 0);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mAttached = false;
    }

    /**
     * After re-creation mCheckingDialog may be null while the retained dialog still exists, so it
     * is recovered by its tag before being dismissed.
     */
    private void recoverAndDismissCheckingDialog() {
        if (mCheckingDialog == null) {
            mCheckingDialog = (CheckingPasswordDialog) getFragmentManager()
                    .findFragmentByTag(CheckingPasswordDialog.TAG);
        }
        if (mCheckingDialog != null) {
            // dismissAllowingStateLoss lets this run from onPostExecute even after the activity's
            // state has been saved.
            mCheckingDialog.dismissAllowingStateLoss();
            mCheckingDialog = null;
        }
    }

    private void checkAccount() {
        // A non-null task means a check is already running, so extra taps on Continue are ignored
        // until the field is reset in onPostExecute or cancelCheckAccountTask.
        if (mAccountCheckTask == null) {
            AccountInfo vvmAccount = VVM.getAccountInfo(getActivity());
            vvmAccount.mPassword = mEditText.getText().toString();
            // The thread-pool executor lets this check run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            mAccountCheckTask = (AccountCheckTask) new AccountCheckTask(
                    vvmAccount).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void cancelCheckAccountTask() {
        if (mAccountCheckTask != null
                && mAccountCheckTask.getStatus() != AccountCheckTask.Status.FINISHED) {
            // The task is cancelled with interruption only if unfinished. The reference is cleared
            // in every case, so a new check can start afterwards.
            mAccountCheckTask.cancel(true);
        }
        mAccountCheckTask = null;
    }

    /**
     * A null result means the login succeeded; a MessagingException result means it failed and
     * carries the reason.
     */
    private class AccountCheckTask extends
    AsyncTask<Void, Integer, MessagingException> {
        final AccountInfo mAccountInfo;

        public AccountCheckTask(AccountInfo checkAccount) {
            mAccountInfo = checkAccount;
        }

        @Override
            protected void onPreExecute() {
            showCheckPasswordDialog();
        }

        @Override
            protected MessagingException doInBackground(Void... params) {
            try {
                // A task cancelled before it starts returns at once; AsyncTask then calls
                // onCancelled instead of onPostExecute, so this null is never treated as a
                // success.
                if (isCancelled())
                    return null;
                if (VVM.DEBUG) {
                    Log.d("VVMActivity Proto", "Begin check of vvm login");
                }
                Bundle bundle = ImapController.getInstance(
                        VVMEnterPasswordFragment.this.getActivity()).checkLogin(
                            VVMEnterPasswordFragment.this.getActivity(), mAccountInfo);

                // A null bundle is treated as a successful login, the same as NO_ERROR.
                if (bundle != null) {
                    int result = bundle.getInt(VVM.VALIDATE_BUNDLE_RESULT_CODE);
                    // Only NO_ERROR counts as success; any other result code becomes a
                    // MessagingException carrying that code and the server's message.
                    if (result != MessagingException.NO_ERROR) {
                        String errMsg = bundle.getString(VVM.VALIDATE_BUNDLE_ERROR_MESSAGE);
                        return new MessagingException(result, errMsg);
                    }
                }
            } catch (MessagingException me) {
                me.printStackTrace();
                // The exception is returned instead of thrown, so onPostExecute can show it in the
                // error dialog on the UI thread.
                return me;
            }
            return null;
        }

        @Override
            protected void onPostExecute(MessagingException result) {
            // The progress dialog is dismissed before any other step, whatever the outcome.
            recoverAndDismissCheckingDialog();
            if (isCancelled()) {
                return;
            }
            if (result == null) {
                if (VVM.DEBUG) {
                    Log.i("VVMActivity Proto", "IMAP Check Password Login OK");
                }
                // The flag is saved and the shared account info updated before navigation, so the
                // next screen sees an authenticated account.
                mAccountInfo.setUserAuthenticated(true);
                mAccountInfo.save(getActivity());
                VVM.updateAccountInfo(mAccountInfo);
                // A mismatch setup means only the password is being re-entered, so a success
                // goes straight to the mailbox list and clears the setup notification instead of
                // finishing setup.
                if (SetupData.getSetupType() == SetupData.SETUP_TYPE_MISMATCH) {
                    VVM.synchronizeVoiceMailbox(getActivity());
                    NotificationManager mgr = (NotificationManager) mActivity
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                    mgr.cancel(Utility.NOTIFICATION_ID);
                    mActivity.showVVMListActivity();
                    mActivity.finish();
                } else {
                    mActivity.showFragment("VVMSetupCompleteFragment");
                }
            } else {
                showErrorDialog(result);
            }
            // Cleared on both success and failure, so a later Continue tap can start a new check.
            mAccountCheckTask = null;
        }
    }

    private void showCheckPasswordDialog() {
        // Show progress dialog
        if (mAttached && !mPaused) {
            final FragmentManager fm = getFragmentManager();
            mCheckingDialog = (CheckingPasswordDialog) fm.findFragmentByTag(CheckingPasswordDialog.TAG);
            // An existing dialog found by tag is reused, so re-creation never stacks a second
            // progress dialog.
            if (mCheckingDialog == null) {
                mCheckingDialog = CheckingPasswordDialog.newInstance(this);
                fm.beginTransaction().add(mCheckingDialog, CheckingPasswordDialog.TAG).commit();
            }
        }
    }

    private void showErrorDialog(MessagingException me) {
        if (mAttached && !mPaused) {
            // Any progress dialog is removed first. If the fragment is paused or detached, no
            // dialog is shown for this failure.
            recoverAndDismissCheckingDialog();
            final FragmentManager fm = getFragmentManager();
            ErrorDialog e = (ErrorDialog) fm.findFragmentByTag(ErrorDialog.TAG);
            if (e == null) {
                e = ErrorDialog.newInstance(getActivity(), this, me);
                fm.beginTransaction().add(e, ErrorDialog.TAG).commit();
            }
        }
    }

    private void onErrorDialogEditButton() {
        // Clearing the field fires the text watcher, which disables Continue whenever the minimum
        // length is above zero.
        mEditText.setText("");
        showKeyBoard();
    }

    private void onCheckingDialogCancel() {
        // Called from both the dialog's Cancel button and its onCancel, so the task may be
        // cancelled twice; cancelCheckAccountTask handles a null or finished task.
        cancelCheckAccountTask();
    }

    /**
     * This method creates a string to be shown to the user as an error message, based on
     * the provided exception.
     *
     * @param context A context for loading resources
     * @param me The exception that triggered the error dialog
     */
    private static String getErrorString(Context context, MessagingException me) {
	// The message is trimmed, then a resource is chosen from the exception type. A non-empty
	// message is passed as a format argument. For example, AUTHENTICATION_FAILED with " bad pass "
	// uses the _fmt resource with "bad pass", while an empty message uses the plain one.
	int msgResId;
        String message = me.getMessage();
        if (null != message) {
            message = message.trim();
        }

        switch (me.getExceptionType()) {
            // This case indicates that a transport error has occurred
            case MessagingException.IOERROR:
                // Resources with no placeholder still get the message as an argument, but
                // String.format ignores extra arguments, so the text comes out unchanged.
                msgResId = R.string.account_setup_failed_ioerror;
                break;
            // This case indicates that the username and password did not match on the
            // TransportProvider
            case MessagingException.AUTHENTICATION_FAILED:
		if (TextUtils.isEmpty(message)) {
		    msgResId = R.string.account_setup_failed_dlg_auth_message;
		} else {
		    msgResId = R.string.account_setup_failed_dlg_auth_message_fmt;
		}
                break;
            // This case indicates that the credentials need to be checked
            case MessagingException.AUTHENTICATION_FAILED_OR_SERVER_ERROR:
		msgResId = R.string.account_setup_failed_check_credentials_message;
                break;
            // This case indicates that an access error was reported
            case MessagingException.ACCESS_DENIED:
                msgResId = R.string.account_setup_failed_access_denied;
                break;
            default:
		if (TextUtils.isEmpty(message)) {
		    msgResId = R.string.account_setup_failed_dlg_server_message;
		} else {
		    msgResId = R.string.account_setup_failed_dlg_server_message_fmt;
		}
        }

        return TextUtils.isEmpty(message) ? context.getString(msgResId) : context
	       .getString(msgResId, message);    
    }

    /**
     * This dialog is used to notify the user of failure modes.
     */
    public static class ErrorDialog extends DialogFragment {
        public static final String TAG = "ErrorDialog";

        /**
         * Argument keys under which the built message and the exception type are kept across
         * re-creation.
         */
        private static final String ARGS_MESSAGE = "ErrorDialog.Message";
        private static final String ARGS_EXCEPTION_ID = "ErrorDialog.ExceptionId";

        /**
         * Create and return a new instance
         */
        public static ErrorDialog newInstance(Context context,
                VVMEnterPasswordFragment target, MessagingException me) {
            final ErrorDialog dialog = new ErrorDialog();

            final Bundle args = new Bundle();
            // The message text is built here, once, so onCreateDialog only reads it from the
            // arguments.
            args.putString(ARGS_MESSAGE, getErrorString(context, me));
            args.putInt(ARGS_EXCEPTION_ID, me.getExceptionType());
            dialog.setArguments(args);

            // The target fragment is how the dialog calls back into onErrorDialogEditButton.
            dialog.setTargetFragment(target, 0);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Context context = getActivity();
            final String message = getArguments().getString(ARGS_MESSAGE);
            final VVMEnterPasswordFragment target = (VVMEnterPasswordFragment) getTargetFragment();

            final AlertDialog.Builder b = new AlertDialog.Builder(context)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(context.getString(R.string.account_setup_failed_dlg_title))
                    .setMessage(message)
                    .setCancelable(true);

            b.setPositiveButton(
                    context.getString(R.string.account_setup_failed_dlg_edit_details_action),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                    // The dialog dismisses itself before telling the target to clear the field and
                    // raise the keyboard.
                    target.onErrorDialogEditButton();
                }
            });

            return b.create();
        }
    }

    /**
     * This dialog is used to display a message while verifying the password.
     * The user has a chance to cancel, which is noticed in the cancel button
     * and in the onCancel() handler.
     */
    public static class CheckingPasswordDialog extends DialogFragment {
        /**
         * The tag differs from the class name; lookups in showCheckPasswordDialog and
         * recoverAndDismissCheckingDialog depend on this exact value.
         */
        public static final String TAG = "CheckProgressDialog";

        public static CheckingPasswordDialog newInstance(VVMEnterPasswordFragment target) {
            final CheckingPasswordDialog dialog = new CheckingPasswordDialog();
            dialog.setTargetFragment(target, 0);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Context context = getActivity();
            final VVMEnterPasswordFragment target = (VVMEnterPasswordFragment) getTargetFragment();
            // Retain our instance across activity re-creates
            setRetainInstance(true);
            ProgressDialog d = new ProgressDialog(context);
            d.setIndeterminate(true);
            d.setMessage(getString(R.string.setup_updating));
            d.setButton(DialogInterface.BUTTON_NEGATIVE,
                    context.getString(R.string.setup_cancel),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                    // A dismiss does not trigger onCancel, so the Cancel button calls the target
                    // directly to stop the task.
                    target.onCheckingDialogCancel();
                }
            });
            return d;
        }

        /**
         * This is called on BACK or cancel.  Make sure we clean up before leaving.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            final VVMEnterPasswordFragment target = (VVMEnterPasswordFragment) getTargetFragment();
            // Back or a touch outside the dialog cancels it, which also stops the running check.
            target.onCheckingDialogCancel();
            super.onCancel(dialog);
        }

        @Override
        public void onDestroyView() {
            // Keep the retained dialog from being dismissed when its view is destroyed
            if (getDialog() != null && getRetainInstance()) {
                // Clearing the dismiss message stops the dialog being dismissed when its view is
                // torn down during re-creation, so the retained dialog survives.
                getDialog().setDismissMessage(null);
            }
            super.onDestroyView();
        }
    }
}
