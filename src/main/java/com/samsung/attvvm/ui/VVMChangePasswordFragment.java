/*
 * Collects a new voicemail password, asks for it a second time, and sends it to the server in the
 * background. The account status read in onCreate picks the flow type, and the type and current
 * step pick the label text. doNext advances the step and keeps the first entry in mTempPassword
 * until the confirmation matches. Step, first entry, typed text and label text are also copied
 * into SetupData so that a recreated fragment resumes where it was. ChangePasswordTask shows the
 * progress dialog, calls the IMAP controller off the main thread, then either saves the account
 * and moves on or shows ErrorDialog, whose callbacks come back here through the target fragment.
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
import android.widget.TextView;

import com.samsung.attvvm.R;
import com.samsung.attvvm.VVM;
import com.samsung.attvvm.exception.MessagingException;
import com.samsung.attvvm.imap.ImapController;
import com.samsung.attvvm.provider.AccountInfo;
import com.samsung.attvvm.utils.Preferences;
import com.samsung.attvvm.utils.Utility;

public class VVMChangePasswordFragment extends SetupFragment {
    public static final String TAG = "VVMChangePasswordFragment";

    /**
     * Flow types chosen from the account status in onCreate; they decide which steps exist and
     * which label each step shows.
     */
    public static final int TYPE_CREATE = 1;
    public static final int TYPE_CHANGE = 2;
    public static final int TYPE_RESET = 3;

    /**
     * Only checked in getEditLabelResource, where it takes precedence over any step.
     */
    private static final int BAD_PASSWORD = 4;

    /**
     * Create and reset use steps one and two (enter, confirm); change starts at step two and uses
     * steps two and three (enter new, confirm).
     */
    public static final int STEP_ONE = 1;
    public static final int STEP_TWO = 2;
    public static final int STEP_THREE = 3;

    /**
     * Non-null while a server update is running; changePassword refuses to start another until
     * onPostExecute or cancelChangePasswordTask clears it.
     */
    private ChangePasswordTask mChangePasswordTask;
    private UpdatingPasswordDialog mUpdatingDialog;

    private int mType;
    private Button mNextButton;
    private EditText mEditText;
    private TextView mEditLabel;
    /**
     * mPaused and mAttached together gate the dialog-showing methods, so no dialog fragment is
     * added while this fragment is paused or detached.
     */
    private boolean mPaused = false;
    private boolean mAttached;
    private Button mBackButton;
    /**
     * First entry of the new password; the confirmation is compared against it and it is the value
     * the task sends.
     */
    private String mTempPassword;
    private int mStep = STEP_ONE;
    private AccountInfo mAccountInfo;
    /**
     * Set when the update fails after a mobile-originated SMS was sent; ErrorDialog and
     * onErrorDialogEditButton switch to the SMS error path when it is true.
     */
    private boolean mMoSMSError = false;

    /**
     * Both limits are read from preferences once, when the fragment is constructed; they bound the
     * continue button's enable rule, and the maximum also caps input.
     */
    private int mMinPassLength = Preferences.getInstance(VVM.getContext()).getMinPasswordLength();
    private int mMaxPassLength = Preferences.getInstance(VVM.getContext()).getMaxPasswordLength();

    /**
     * The hint only mentions the minimum length; the maximum is enforced by the input filter
     * instead.
     */
    private void setupPasswordLimits() {
        if (mEditText != null) {
            String hint = getString(R.string.setup_password_requirement, mMinPassLength);
            mEditText.setHint(hint);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountInfo = VVM.getAccountInfo(mActivity);

        // Status "C" gives the create flow, "R" the reset flow, and any other status the change
        // flow; for example "R" starts at step one with the create-new-password label.
        String status = mAccountInfo.getStatus();
        if (status.equals("C")) {
            mType = TYPE_CREATE;
        } else if (status.equals("R")) {
            mType = TYPE_RESET;
        } else {
            mType = TYPE_CHANGE;
        }

        // When SetupData flags a saved state, the step and first entry come from it instead of the
        // defaults, so a rotated screen keeps a half-finished two-entry sequence.
        if (SetupData.isSaveinstanceState) {
            mStep = SetupData.getCurrentStep();
            mTempPassword = SetupData.getTempPassword();
        } else {
            if (mType == TYPE_CHANGE) {
                mStep = STEP_TWO;
            } else {
                mStep = STEP_ONE;
            }
            SetupData.setCurrentStep(mStep);
        }
    }

    @Override
    protected void onBackPressed() {
        hideKeyBoard();
        // Cancel and back share this path: a welcome setup returns to the welcome fragment, and
        // any other setup closes the activity.
        if (SetupData.getSetupType() == SetupData.SETUP_TYPE_WELCOME) {
            mActivity.showFragment("VVMWelcomeFragment");
        } else {
            mActivity.finish();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Marks the fragment as usable for dialog transactions; cleared again in onDetach.
        mAttached = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.vvm_setup_change_password_fragment, null);
        mEditText = (EditText)view.findViewById(R.id.edit_password);
        setupPasswordLimits();
        setMaxLength();
        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateNextButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        mEditLabel = (TextView)view.findViewById(R.id.lbl_edit_password);
        // The label depends on both type and step, so a restored step gets the matching text;
        // getEditLabelResource throws for a pairing with no label, such as change at step one.
        mEditLabel.setText(getEditLabelResource(mType, mStep));

        mBackButton = (Button)view.findViewById(R.id.common_softkey_left_button);
        mBackButton.setText(R.string.setup_cancel);
        mBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mNextButton = (Button)view.findViewById(R.id.common_softkey_right_button);
        mNextButton.setText(R.string.setup_continue);
        mNextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doNext();
            }
        });

        // Restores the text that updateNextButtonState saved in SetupData on each keystroke.
        if (SetupData.isSaveinstanceState && SetupData.getTempStateText() != null) {
            mEditText.setText(SetupData.getTempStateText());
        }

        if (SetupData.isSaveinstanceState && (SetupData.getCurrentStep() == VVMChangePasswordFragment.STEP_ONE)
                && (SetupData.getTempPasswordText() != null)) {
            // Show text for previously set password for second step
            mEditLabel.setText(SetupData.getTempPasswordText());
        }

        mEditText.requestFocus();
        return view;
    }

    /**
     * Replaces any filters on the field with a single length filter, so typed or pasted text
     * beyond the maximum is cut off and the upper bound in updateNextButtonState holds.
     */
    private void setMaxLength() {
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(mMaxPassLength);
        mEditText.setFilters(filters);
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;
        showKeyBoard();
        // Recomputed on resume because restored text may already meet the length rule.
        updateNextButtonState();
        Utility.setButtonBackgrounds(getActivity(), mBackButton);
        Utility.setButtonBackgrounds(getActivity(), mNextButton);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyBoard();
        mPaused = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here means the task's onPostExecute is not delivered once the fragment is
        // gone.
        cancelChangePasswordTask();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mAttached = false;
    }

    void showKeyBoard() {
        mEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED raises the keyboard as soon as the screen resumes rather than waiting for a
        // tap.
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
    }

    void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token is taken from the activity's copy of the password field rather than
        // from mEditText.
        imm.hideSoftInputFromWindow(getActivity().findViewById(R.id.edit_password).getWindowToken(), 0);
    }

    public void setType(int type) {
        this.mType = type;
    }

    /**
     * Advances the step machine. For create: at step one "1234" is stored as mTempPassword and the
     * step becomes two; at step two "1234" matches and starts the task, while "1235" shows the
     * mismatch dialog and stays on step two. The field is cleared after every press so each entry
     * starts empty.
     */
    private void doNext() {
        switch (mStep) {
        case STEP_ONE:
            // Remember the first entry of the new password
            if (mType == TYPE_RESET || mType == TYPE_CREATE) {
                // Only create and reset have a step one; for any other type, pressing continue
                // here just clears the field.
                mStep = STEP_TWO;
                mTempPassword = mEditText.getText().toString();
                SetupData.setTempPassword(mTempPassword);
                mEditLabel.setText(getEditLabelResource(mType, mStep));
            }
            mEditText.setText("");
            break;
        case STEP_TWO:
            if (mType == TYPE_CHANGE) {
                mStep = STEP_THREE;
                mTempPassword = mEditText.getText().toString();
                SetupData.setTempPassword(mTempPassword);
                mEditLabel.setText(getEditLabelResource(mType, mStep));

                // Clears the saved label text so a restore no longer shows an earlier step's
                // label.
                SetupData.setTempPasswordText(null);
            } else if ((mType == TYPE_RESET) || (mType == TYPE_CREATE)) {
                if (passwordsMatch()) {
                    changePassword();
                } else {
                    showErrorDialog("Passwords don't match");
                }
            }
            // From here the next press is the final confirmation, so the button reads OK.
            mNextButton.setText(R.string.button_ok);
            mEditText.setText("");
            break;
        case STEP_THREE:
            // Check new password matches
            if (passwordsMatch()) {
                changePassword();
                hideKeyBoard();
            } else {
                showErrorDialog("Passwords don't match");
            }
            mEditText.setText("");
            break;
        }
        // Persisted after each press so a recreated fragment resumes on the same step.
        SetupData.setCurrentStep(mStep);

    }

    /**
     * Runs on every keystroke and also saves the current text to SetupData for restoring. With a
     * minimum of 4 and a maximum of 8, "123" disables the button and "1234" enables it; the text
     * colour follows the enabled state.
     */
    private void updateNextButtonState() {
        CharSequence str = mEditText.getText();
        SetupData.setTempStateText(str);
        mNextButton.setEnabled(str != null && str.length() >= mMinPassLength && str.length() <= mMaxPassLength);
        mNextButton.setTextColor(mNextButton.isEnabled() ? getResources().getColor(R.color.color_control_activated)
                : getResources().getColor(R.color.button_text_color));
    }

    @SuppressWarnings("unused")
    private boolean validateCurrentPassword() {
        String stringTyped = mEditText.getText().toString();
        return (mAccountInfo.mPassword != null) ? mAccountInfo.mPassword.equals(stringTyped) : false;
    }

    /**
     * Returns false when no first entry has been stored, so a confirmation can never match a
     * missing password.
     */
    private boolean passwordsMatch() {
        String str = mEditText.getText().toString();
        return (mTempPassword != null) ? mTempPassword.equals(str) : false;
    }

    /**
     * Maps a type and step to a label string; a BAD_PASSWORD type wins regardless of step, and any
     * pairing not listed throws IllegalArgumentException.
     */
    private int getEditLabelResource(int type, int step) {
        if (type == BAD_PASSWORD) {
            return R.string.setup_wrong_password;
        }
        if (step == STEP_ONE) {
            switch (type) {
            case TYPE_CREATE:
                return R.string.setup_create_password;
            case TYPE_RESET:
                return R.string.setup_create_new_password;
            default:
                throw new IllegalArgumentException("No type for label! type=" + type);
            }
        } else if (step == STEP_TWO) {
            switch (type) {
            case TYPE_CHANGE:
                return R.string.setup_create_new_password;
            case TYPE_RESET:
                return R.string.setup_confirm_new_password;
            case TYPE_CREATE:
                return R.string.setup_confirm_new_password;
            default:
                throw new IllegalArgumentException("No type for label! type=" + type);
            }
        } else if (step == STEP_THREE) {
            switch (type) {
            case TYPE_CHANGE:
                return R.string.setup_confirm_new_password;
            default:
                throw new IllegalArgumentException("No type for label! type=" + type);
            }
        } else {
            throw new IllegalArgumentException("Step not found step=" + step);
        }
    }

    /**
     * The field can be null after the fragment is recreated, so the dialog is looked up by its
     * tag. dismissAllowingStateLoss is used because this also runs from the task callback, which
     * may come after state was saved.
     */
    private void recoverAndDismissUpdatingDialog() {
        if (null == mUpdatingDialog) {
            mUpdatingDialog = (UpdatingPasswordDialog)getFragmentManager().findFragmentByTag(
                    UpdatingPasswordDialog.TAG);
        }
        if (null != mUpdatingDialog) {
            mUpdatingDialog.dismissAllowingStateLoss();
            mUpdatingDialog = null;
        }
    }

    /**
     * Starts the task that changes the password on the server
     */
    private void changePassword() {
        // A second press while a task is running does nothing, so at most one update from this
        // fragment is in flight.
        if (mChangePasswordTask == null) {
            mChangePasswordTask = (ChangePasswordTask)new ChangePasswordTask(mAccountInfo, mTempPassword)
                    .executeOnExecutor(ChangePasswordTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void cancelChangePasswordTask() {
        // Cancelling with interruption only matters while the task has not finished; the reference
        // is dropped either way so that changePassword can start a new one.
        if (mChangePasswordTask != null && mChangePasswordTask.getStatus() != AsyncTask.Status.FINISHED) {
            mChangePasswordTask.cancel(true);
        }
        mChangePasswordTask = null;
    }

    /**
     * Reuses a dialog already registered under the tag, which UpdatingPasswordDialog keeps across
     * recreation through setRetainInstance, so a second progress dialog is not stacked.
     */
    private void showCheckPasswordDialog() {
        if (mAttached && !mPaused) {
            final FragmentManager fragmentManager = getFragmentManager();
            mUpdatingDialog = (UpdatingPasswordDialog)fragmentManager
                    .findFragmentByTag(UpdatingPasswordDialog.TAG);
            if (mUpdatingDialog == null) {
                mUpdatingDialog = UpdatingPasswordDialog.newInstance(this);
                fragmentManager.beginTransaction().add(mUpdatingDialog, UpdatingPasswordDialog.TAG).commit();
            }
        }
    }

    /**
     * Error dialogs first close the progress dialog and are skipped entirely while paused or
     * detached; if an error dialog is already showing, the new error is not shown.
     */
    private void showErrorDialog(final MessagingException me) {
        if (mAttached && !mPaused) {
            recoverAndDismissUpdatingDialog();
            final FragmentManager fragmentManager = getFragmentManager();
            ErrorDialog errorDialog = (ErrorDialog)fragmentManager.findFragmentByTag(ErrorDialog.TAG);
            if (errorDialog == null) {
                errorDialog = ErrorDialog.newInstance(getActivity(), this, me);
                fragmentManager.beginTransaction().add(errorDialog, ErrorDialog.TAG).commit();
            }
        }
    }

    /**
     * Same flow as the exception variant, but the text is used as given, as for the local mismatch
     * message.
     */
    private void showErrorDialog(final String Error) {
        if (mAttached && !mPaused) {
            recoverAndDismissUpdatingDialog();
            final FragmentManager fragmentManager = getFragmentManager();
            ErrorDialog errorDialog = (ErrorDialog)fragmentManager.findFragmentByTag(ErrorDialog.TAG);
            if (errorDialog == null) {
                errorDialog = ErrorDialog.newInstance(getActivity(), this, Error);
                fragmentManager.beginTransaction().add(errorDialog, ErrorDialog.TAG).commit();
            }
        }
    }

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    /**
     * Runs the password update off the main thread and returns the failure as its result; null
     * means success.
     */
    private class ChangePasswordTask extends AsyncTask<Void, Integer, MessagingException> {

        final AccountInfo mAccountInfo;

        final String mNewPassword;

        public ChangePasswordTask(AccountInfo accountInfo, String pass) {
            this.mAccountInfo = accountInfo;
            mNewPassword = pass;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work, so the progress dialog appears
            // first.
            showCheckPasswordDialog();
        }

        @Override
        protected MessagingException doInBackground(Void... params) {
            try {
                if (isCancelled()) {
                    return null;
                }

                if (VVM.DEBUG)
                    Log.d("VVMActivity Proto", "Begin of vvm password update");

                // Server-reported failures come back in the result bundle rather than as throws;
                // thrown MessagingExceptions are caught below and returned the same way.
                ImapController imapController = ImapController.getInstance(getActivity());
                MessagingException exception = null;
                Bundle validateResult = imapController.changePassword(getActivity(), mAccountInfo, mNewPassword);
                if (validateResult != null) {
                    int code = validateResult.getInt(VVM.VALIDATE_BUNDLE_RESULT_CODE);
                    // A result code of NO_ERROR is treated as success; any other code becomes an
                    // exception carrying the bundle's message. A null bundle also counts as
                    // success.
                    if (code != MessagingException.NO_ERROR) {
                        String errorMessage = validateResult
                                .getString(VVM.VALIDATE_BUNDLE_ERROR_MESSAGE);
                        exception = new MessagingException(code, errorMessage);
                    }
                }
                return exception;
            } catch (MessagingException me) {
                me.printStackTrace();
                return me;
            }
        }

        @Override
        protected void onPostExecute(MessagingException result) {
            // Dismissed before the cancel check so that the progress dialog is cleared however the
            // task ends.
            recoverAndDismissUpdatingDialog();
            if (isCancelled())
                return;

            if (result == null) {
                if (VVM.DEBUG) {
                    Log.i("VVMActivity Proto", "IMAP Update Password OK");
                }

                // Save the password
                mAccountInfo.mPassword = mNewPassword;
                // The new password and the authenticated flag are saved on the account and then
                // handed to VVM.updateAccountInfo.
                mAccountInfo.setUserAuthenticated(true);
                mAccountInfo.save(getActivity());
                VVM.updateAccountInfo(mAccountInfo);

                if (SetupData.getSetupType() == SetupData.SETUP_TYPE_WELCOME) {
                    // For the welcome setup, the initialization flag is set to "I" except when
                    // the status is "C".
                    if (!mAccountInfo.getStatus().equals("C")) {
                        VVM.setIntialization("I");
                    }
                    mActivity.showFragment("VVMSetupCompleteFragment");
                } else if (SetupData.getSetupType() == SetupData.SETUP_TYPE_MISMATCH) {
                    // In the mismatch setup, the mailbox is resynchronized and the notification
                    // with Utility.NOTIFICATION_ID is removed before the voicemail list replaces
                    // this activity.
                    VVM.synchronizeVoiceMailbox(getActivity());
                    NotificationManager nm = (NotificationManager)mActivity
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(Utility.NOTIFICATION_ID);
                    mActivity.showVVMListActivity();
                    mActivity.finish();
                } else {
                    mActivity.finish();
                }
                // The first entry is cleared only after success; on failure it is kept and the
                // step is unchanged, so the next entry is compared with the same first password.
                mTempPassword = null;
                SetupData.setTempPassword(mTempPassword);
            } else {
                // The SMS flag is only raised here, never cleared; it makes the error dialog show
                // the SMS error message.
                if (Preferences.getInstance(getActivity()).isSentMOSMS()) {
                    mMoSMSError = true;
                }
                showErrorDialog(result);
            }
            // Released in both outcomes so that changePassword can run again.
            mChangePasswordTask = null;
        }

    }

    /**
     * Alert shown when an update fails or the two entries differ; its message is kept in the
     * arguments, and it calls back into the target fragment.
     */
    public static class ErrorDialog extends DialogFragment {
        public static final String TAG = "ErrorDialog";

        private static final String ARGS_MESSAGE = "ErrorDialog.Message";

        public static ErrorDialog newInstance(final Context context,
                final VVMChangePasswordFragment changeFragment, final MessagingException me) {
            final ErrorDialog dialog = new ErrorDialog();
            // Message
            final Bundle args = new Bundle();
            // Converted to text at creation so that only a string has to survive in the arguments.
            final String messString = VVMChangePasswordFragment.getErrorString(context, me);
            args.putString(ARGS_MESSAGE, messString);
            dialog.setArguments(args);
            // The target fragment lets the dialog reach mMoSMSError and onErrorDialogEditButton
            // after recreation.
            dialog.setTargetFragment(changeFragment, 0);
            return dialog;
        }

        public static ErrorDialog newInstance(final Context context,
                final VVMChangePasswordFragment changeFragment, final String errorMess) {
            final ErrorDialog dialog = new ErrorDialog();
            // Message
            final Bundle args = new Bundle();
            args.putString(ARGS_MESSAGE, errorMess);
            dialog.setArguments(args);
            dialog.setTargetFragment(changeFragment, 0);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Context context = getActivity();
            final VVMChangePasswordFragment target = (VVMChangePasswordFragment)getTargetFragment();
            final Bundle args = getArguments();

            String message = args.getString(ARGS_MESSAGE);
            String button = context.getString(R.string.account_setup_failed_dlg_edit_details_action);
            // With the SMS flag set, the stored message and the edit button are replaced by the
            // SMS error text and an OK button.
            if (target.mMoSMSError) {
                message = context.getString(R.string.mo_sms_error);
                button = context.getString(R.string.button_ok);
            }

            final AlertDialog.Builder b = new AlertDialog.Builder(context);

            b.setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(context.getString(R.string.account_setup_failed_dlg_title))
                    .setMessage(message).setCancelable(true);
            b.setPositiveButton(button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ErrorDialog.this.dismiss();
                    // Always passes true, so the field is cleared before focus returns to it.
                    target.onErrorDialogEditButton(true);
                }
            });

            return b.create();
        }
    }

    /**
     * Indeterminate progress dialog shown while the task runs; cancelling it with the button or
     * with back cancels the task through the target fragment.
     */
    public static class UpdatingPasswordDialog extends DialogFragment {
        public static final String TAG = "UpdatingPasswordDialog";

        public static UpdatingPasswordDialog newInstance(final VVMChangePasswordFragment changeFragment) {
            final UpdatingPasswordDialog dialog = new UpdatingPasswordDialog();
            dialog.setTargetFragment(changeFragment, 0);

            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Context context = getActivity();
            final VVMChangePasswordFragment target = (VVMChangePasswordFragment)getTargetFragment();
            // Kept across configuration changes so that showCheckPasswordDialog and
            // recoverAndDismissUpdatingDialog can find it by tag.
            setRetainInstance(true);
            final ProgressDialog dialog = new ProgressDialog(context);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.setup_updating));

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    context.getString(R.string.setup_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                            target.onUpdatingDialogCancel();
                        }
                    });
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            final VVMChangePasswordFragment target = (VVMChangePasswordFragment)getTargetFragment();
            target.onUpdatingDialogCancel();
            super.onCancel(dialog);
        }
    }

    /**
     * In the SMS case, the account status becomes "UI" and the flow switches to the no-ADN mode
     * before going back to the welcome page; otherwise the field is reset for another attempt.
     */
    private void onErrorDialogEditButton(boolean clear) {
        if (mMoSMSError) {
            mAccountInfo.setStatus("UI");
            SetupData.setFlowMode(SetupData.FLOW_MODE_NO_ADN);
            // Return to the welcome page
            mActivity.showFragment("VVMWelcomeFragment");

            return;
        }

        if (clear) {
            mEditText.setText("");
        }
        mEditText.requestFocus();
    }

    private void onUpdatingDialogCancel() {
        cancelChangePasswordTask();
    }

    /**
     * Builds the dialog text from the exception type and its trimmed message. For example,
     * AUTHENTICATION_FAILED with message " bad " becomes "bad" and fills the auth format string;
     * with no message, the plain auth string is used.
     */
    private static String getErrorString(final Context context, final MessagingException me) {
        String message = me.getMessage();
        if (message != null) {
            message = message.trim();
        }

        int id;

        // Only I/O errors, failed authentication, unchecked credentials and denied access get
        // dedicated strings; every other type falls back to the server-message strings.
        switch (me.getExceptionType()) {
        case MessagingException.IOERROR:
            id = R.string.account_setup_failed_ioerror;
            break;
        case MessagingException.AUTHENTICATION_FAILED:
            if (TextUtils.isEmpty(message)) {
                id = R.string.account_setup_failed_dlg_auth_message;
            } else {
                id = R.string.account_setup_failed_dlg_auth_message_fmt;
            }
            break;
        case MessagingException.ACCESS_DENIED:
            id = R.string.account_setup_failed_access_denied;
            break;
        case MessagingException.AUTHENTICATION_FAILED_OR_SERVER_ERROR:
            id = R.string.account_setup_failed_check_credentials_message;
            break;
        default:
            if (TextUtils.isEmpty(message)) {
                id = R.string.account_setup_failed_dlg_server_message;
            } else {
                id = R.string.account_setup_failed_dlg_server_message_fmt;
            }
            break;
        }

        // Whenever a message exists it is passed as a format argument, including for the IOERROR,
        // ACCESS_DENIED and credentials ids, which have no format variant here.
        return TextUtils.isEmpty(message) ? context.getString(id) : context.getString(id, message);
    }

}
