/*
 * Runs a setup screen where the user picks a numeric voicemail password. The password is sent to
 * the server on a background task, and the outcome is reported to the caller by a broadcast. Both
 * fields must hold a length between the preference minimum and maximum before the primary footer
 * button is enabled. A match check runs on click, and only a match starts ChangePasswordTask
 * through ImapController. Each broadcast goes to the action from
 * Preferences.getR2gResponseReceiver(), echoes the launching intent's "token" extra, and carries a
 * launchReason of Completed, Skip or backButton. Three things share mResponseSent and
 * mShowNoADNRunnable: a 5000 ms timer posted when the task starts, an AccountContentObserver
 * registered in onCreate, and the task's error path. Together they decide whether a Completed
 * broadcast or a completion notification is sent.
 */
package com.samsung.attvvm.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.setupcompat.template.FooterBarMixin;
import com.google.android.setupcompat.template.FooterButton;
import com.google.android.setupdesign.GlifLayout;
import com.samsung.attvvm.R;
import com.samsung.attvvm.VVM;
import com.samsung.attvvm.exception.MessagingException;
import com.samsung.attvvm.imap.ImapController;
import com.samsung.attvvm.provider.AccountInfo;
import com.samsung.attvvm.utils.Preferences;
import com.samsung.attvvm.utils.Utility;

public class OobePasswordSetupActivity extends Activity {

    static final String TAG = OobePasswordSetupActivity.class.getSimpleName();
    /**
     * Delay after which mShowNoADNRunnable sends the Completed response; posted in changePassword
     * and removed on cancel, on task error, on observer change and in onDestroy.
     */
    public static final int TIMEOUT_ADN = 5000; /* 5000ms */

    private final Handler mHandler = new Handler();
    /**
     * Set to true only by the timeout runnable and reset in initializeUI; the observer reads it to
     * choose between broadcasting and notifying, and onDestroy reads it to decide whether to
     * unregister the observer.
     */
    boolean mResponseSent = false;
    /**
     * System UI visibility value applied by showImmersiveMode, and only while isSetupWizard is
     * true.
     */
    final int flags = 0xf02;
    /**
     * True while Settings.Global.DEVICE_PROVISIONED reads 0 (or is absent), as computed in
     * onCreate; gates immersive mode.
     */
    boolean isSetupWizard = false;

    /**
     * Track whether each field currently shows plain digits, so the show/hide buttons can flip
     * between the two input types.
     */
    private boolean mIsNewPasswordVisible = false;
    private boolean mIsNewrepeatPasswordVisible = false;
    /**
     * Read from Preferences while the field initializers run, before onCreate; both limits bound
     * the check in updateSetupButtonState, and the maximum also becomes the fields' LengthFilter.
     */
    private  int mMinPassLength = Preferences.getInstance(VVM.getContext()).getMinPasswordLength();
    private  int mMaxPassLength = Preferences.getInstance(VVM.getContext()).getMaxPasswordLength();;
    private Button mBackButton;
    private Button mSetUpButton;
    private Button mSkipButton;
    private Button mInfoButton;
    private EditText mPasswordText;
    private EditText mConfirmPasswordText;
    /**
     * Copied from the first field on a successful match, handed to the task as the new password,
     * and set to null after a successful update.
     */
    private String mTempPassword;
    private AccountInfo mAccountInfo;
    /**
     * Non-null while an update is in flight; changePassword starts nothing while it is set, and it
     * is cleared by onPostExecute or cancelChangePasswordTask.
     */
    private ChangePasswordTask mChangePasswordTask;
    private AccountContentObserver mAccountContentObserver;
    private TextView mActionBarTitle;
    private FooterButton primaryButton;
    private ImageButton newPasswordBtn,newPasswordRepeatBtn;
    private ImageView mAppIconView;
    private TextView mTitle;
    /**
     * Timeout path: marks the response as sent, so a later account change posts a notification
     * instead of a second broadcast, then broadcasts Completed and closes the screen.
     */
    private Runnable mShowNoADNRunnable = new Runnable() {
        @Override
        public void run() {
            mResponseSent = true;
            sendCompletedResponse();
        }
    };

    /**
     * Switches the first field between the masked number-password variation and plain numbers, and
     * swaps the eye icon to match.
     */
    private View.OnClickListener newPasswordShowHideListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mIsNewPasswordVisible) {
                mPasswordText.setInputType(InputType.TYPE_CLASS_NUMBER |
                        InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                mIsNewPasswordVisible = false;
                newPasswordBtn.setBackgroundResource(R.drawable.create_ic_password_view_off);
            }
            else {
                mPasswordText.setInputType(InputType.TYPE_CLASS_NUMBER);
                mIsNewPasswordVisible = true;
                newPasswordBtn.setBackgroundResource(R.drawable.create_ic_password_view_on);
            }
        }
    };

    /**
     * Same toggle as above for the confirmation field, with its own state flag and icon.
     */
    private View.OnClickListener newPasswordRepeatShowHideListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mIsNewrepeatPasswordVisible) {
                mConfirmPasswordText.setInputType(InputType.TYPE_CLASS_NUMBER |
                        InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                mIsNewrepeatPasswordVisible = false;
                newPasswordRepeatBtn.setBackgroundResource(R.drawable.create_ic_password_view_off);
            } else {
                mConfirmPasswordText.setInputType(InputType.TYPE_CLASS_NUMBER);
                mIsNewrepeatPasswordVisible = true;
                newPasswordRepeatBtn.setBackgroundResource(R.drawable.create_ic_password_view_on);
            }
        }
    };

    /**
     * Fills the requirement text with the minimum length; mTitle is looked up by id, hence the
     * null check.
     */
    private void setupPasswordLimits () {
        if (mTitle != null) {
            mTitle.setText(getString(R.string.setup_password_requirement, mMinPassLength));
        }
    }

    /**
     * One LengthFilter array is shared by both fields and replaces any filters from the layout, so
     * typing stops at mMaxPassLength digits.
     */
    private void setMaxLength () {
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(mMaxPassLength);

        mPasswordText.setFilters(FilterArray);
        mConfirmPasswordText.setFilters(FilterArray);
    }

    /**
     * Sends created=true with launchReason "Completed", then finishes; called by the timeout
     * runnable or by the observer when the timeout has not yet answered.
     */
    private void sendCompletedResponse() {
        Intent intent = getIntent();
        Intent response = new Intent(Preferences.getInstance(this).getR2gResponseReceiver());
        response.putExtra("token", intent.getStringExtra("token"));
        response.putExtra("created", true);
        response.putExtra("launchReason", "Completed");
        sendBroadcast(response);
        Log.d(TAG, "VVM Setup Completed");
        finish();
    }

    /**
     * Wired to the footer's secondary button in onCreate, so that button sends the same backButton
     * response as the system back key.
     */
    private View.OnClickListener mbackOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "VVM Setup cancelled by USER(back-soft)");
            onBackPressed();
        }
    };

    private View.OnClickListener mSkipOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            skipVvmSetup();
            finish();
        }
    };

    /**
     * Only an exact match of both fields starts the update; account info is fetched fresh on each
     * click before the task is built.
     */
    private View.OnClickListener mSetupOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (passwordsMatch()) {
                mTempPassword = mPasswordText.getText().toString();
                mAccountInfo = VVM.getAccountInfo(getApplicationContext());
                changePassword();
            }
            else {
                showErrorDialog(getString(R.string.oobe_setup_password_mismatch));
            }
        }
    };

    /**
     * Launches with no extras, so responses built from getIntent() carry no token value.
     */
    public static void show(Context context) {
        Intent intent = new Intent(context, OobePasswordSetupActivity.class);
        context.startActivity(intent);
    }

    /**
     * Reapplies the window layout for the new orientation; onCreate makes the same call for the
     * starting orientation.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Utility.updateWindow(this,newConfig.orientation);
    }

    /**
     * In this response "created" is the String "cancelled" and "configured" is boolean true, while
     * skipVvmSetup sends the opposite types; receivers must read each key accordingly.
     */
    @Override
    public void onBackPressed()  {
        Intent intent = getIntent();
        Intent response = new Intent(Preferences.getInstance(this).getR2gResponseReceiver());
        response.putExtra("token", intent.getStringExtra("token"));
        response.putExtra("created", "cancelled");
        response.putExtra("configured", true);
        response.putExtra("launchReason", "backButton");
        sendBroadcast(response);
        Log.d(TAG, "VVM Setup cancelled by USER(back-default)");
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An already authenticated user leaves before the layout is inflated; onDestroy then finds
        // no observer to unregister.
        if (VVM.isUserAuthenticated()) {
            finish();
            return;
        }

        setContentView(R.layout.vvm_oobe_setup_intialize_password_fragment);
        GlifLayout layout = findViewById(R.id.glifLayoutInitPasswordFragment);
        // The header text view is given the glif_remove_area height and top/bottom margins, and is
        // then hidden with GONE.
        TextView textView = (TextView) layout.getHeaderTextView();
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.glif_remove_area);
        textView.setLayoutParams(layoutParams);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.glif_remove_area);
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.glif_remove_area);
        textView.setLayoutParams(params);
        layout.setBackgroundBaseColor(getColorStateList(R.color.actionbar_text_color));
        layout.getHeaderTextView().setVisibility(View.GONE);

        // The secondary button is typed SKIP but runs the back listener; the primary button is
        // kept in a field so updateSetupButtonState can enable or disable it.
        FooterBarMixin footerBarMixin = layout.getMixin(FooterBarMixin.class);
        FooterButton button = new FooterButton.Builder(this)
                .setText(getString(R.string.vvm_setup_skip))
                .setButtonType(FooterButton.ButtonType.SKIP)
                .setListener(mbackOnclickListener)
                .build();

		primaryButton = new FooterButton.Builder(this)
                .setText(getString(R.string.vvm_setup))
                .setButtonType(FooterButton.ButtonType.NEXT)
                .setListener(mSetupOnclickListener)
                .build();

        footerBarMixin.setSecondaryButton(button);
        footerBarMixin.setPrimaryButton(primaryButton);

        mInfoButton = (Button) findViewById(R.id.setup_vvm_detailinfo);
        mInfoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showVvmInfoDialog();
            }
        });

        mTitle = findViewById(R.id.password_type_text_title);
        mPasswordText = (EditText) findViewById(R.id.editTextEnterPassword);
        mConfirmPasswordText = (EditText) findViewById(R.id.editTextConfirmPassword);
        mActionBarTitle = (TextView) findViewById(R.id.title);
        mAppIconView = (ImageView) findViewById(R.id.appIcon);
        Utility.createNotificationChannel(this);
        Utility.updateWindow(this,getResources().getConfiguration().orientation);

        // Registered with notifyForDescendants true, so a change anywhere under
        // AccountInfo.CONTENT_URI triggers onChange; it can outlive the activity when the timeout
        // has already answered.
        mAccountContentObserver = new AccountContentObserver(mHandler);
        getContentResolver().registerContentObserver(AccountInfo.CONTENT_URI, true,
                mAccountContentObserver);

        isSetupWizard = Settings.Global.getInt(getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0) == 0;

        initializeUI();
    }

    /**
     * Limits and filters are set before the text watchers are attached, and the final
     * updateSetupButtonState sets the button to match the fields as they stand.
     */
    private void initializeUI() {
        setupPasswordLimits();
        setMaxLength();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.oobe_base_color));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.oobe_base_color));

        // Cleared here so a fresh screen starts in the broadcast branch of the observer rather
        // than the notification branch.
        mResponseSent = false;
        // Each edit in either field re-evaluates whether the primary button may be pressed.
        mPasswordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSetupButtonState();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        mConfirmPasswordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSetupButtonState();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        // When the system reports the fullscreen flag cleared, immersive mode is reapplied;
        // showImmersiveMode itself only acts during the setup wizard.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            showImmersiveMode();
                        }
                    }
                });

        newPasswordBtn = findViewById(R.id.imgshowhide1);
        newPasswordRepeatBtn = findViewById(R.id.imgshowhide2);
        newPasswordBtn.setOnClickListener(newPasswordShowHideListener);
        newPasswordRepeatBtn.setOnClickListener(newPasswordRepeatShowHideListener);
        mIsNewPasswordVisible = false;
        mIsNewrepeatPasswordVisible = false;
        // With both fields empty the button starts disabled unless the minimum length is 0.
        updateSetupButtonState();
    }

    /**
     * Sends configured="cancelled", created=true and launchReason "Skip"; it does not finish the
     * activity, so the caller must.
     */
    public void skipVvmSetup() {
        Intent intent = getIntent();
        Intent response = new Intent(Preferences.getInstance(this).getR2gResponseReceiver());
        response.putExtra("token", intent.getStringExtra("token"));
        response.putExtra("configured", "cancelled");
        response.putExtra("created", true);
        response.putExtra("launchReason", "Skip");
        sendBroadcast(response);
        Log.d(TAG, "VVM Setup Skipped by User");
    }

    /**
     * Checks lengths only, not equality. Example with min 4, max 7: "123" and "1234" disable the
     * button; "1234" and "5678" enable it, and the mismatch is caught on click.
     */
    private void updateSetupButtonState() {
        CharSequence newPasswordChars = mPasswordText.getText();
        CharSequence newrepeatPasswordChars = mConfirmPasswordText.getText();

        if (newPasswordChars != null && newrepeatPasswordChars != null &&
                newPasswordChars.length() >= mMinPassLength &&
                newPasswordChars.length() <= mMaxPassLength &&
                newrepeatPasswordChars.length() >= mMinPassLength &&
                newrepeatPasswordChars.length() <= mMaxPassLength) {
                primaryButton.setEnabled(true);
        } else {
                primaryButton.setEnabled(false);
        }
    }

    /**
     * Exact string comparison of the two fields' current text.
     */
    private boolean passwordsMatch() {
        String password = mPasswordText.getText().toString();
        String confirmPassword = mConfirmPasswordText.getText().toString();
        return confirmPassword != null ? confirmPassword.equals(password) : false;
    }

    /**
     * Posting the timer before starting the task means a slow server still yields a Completed
     * response to the caller after 5000 ms.
     */
    private void changePassword() {
        if (null == mChangePasswordTask) {
            AccountInfo accountInfo = mAccountInfo;
            String newPassword = mTempPassword;
            // The timeout is posted before the task starts, so the caller gets the completed
            // response after 5000 ms unless the update is cancelled or fails before then.
            mHandler.postDelayed(mShowNoADNRunnable, TIMEOUT_ADN);
            mChangePasswordTask = (ChangePasswordTask) new ChangePasswordTask(accountInfo,
                    newPassword, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The timer is removed first so a cancelled update never sends Completed; clearing the field
     * lets a new Setup click start another task.
     */
    private void cancelChangePasswordTask() {
        mHandler.removeCallbacks(mShowNoADNRunnable);
        if (null != mChangePasswordTask &&
                mChangePasswordTask.getStatus() != AsyncTask.Status.FINISHED) {
            mChangePasswordTask.cancel(true);
        }
        mChangePasswordTask = null;
    }

    /**
     * A progress dialog from a task that is still running is dismissed first so the error dialog
     * is not shown underneath it; onPause may already have dropped it.
     */
    private void showErrorDialog(MessagingException ex) {
        if (null != mChangePasswordTask && null != mChangePasswordTask.dialog &&
                mChangePasswordTask.getStatus() != AsyncTask.Status.FINISHED) {
            mChangePasswordTask.dialog.dismiss();
        }
        ErrorDialog errorDialog = ErrorDialog.newInstance(OobePasswordSetupActivity.this,
                OobePasswordSetupActivity.this, ex);
        errorDialog.onCreateDialog().show();
    }

    /**
     * Used for the mismatch message, which needs no exception mapping; any running task's progress
     * dialog is dismissed first.
     */
    private void showErrorDialog(String errorMsg) {
        if (null != mChangePasswordTask &&
                mChangePasswordTask.getStatus() != AsyncTask.Status.FINISHED) {
            mChangePasswordTask.dialog.dismiss();
        }
        ErrorDialog errorDialog = ErrorDialog.newInstance(OobePasswordSetupActivity.this,
                OobePasswordSetupActivity.this, errorMsg);
        errorDialog.onCreateDialog().show();
    }

    /**
     * The error dialog's OK always passes true, so both fields empty, the watchers disable the
     * button, and focus returns to the first field.
     */
    private void onErrorDialogEditButton(boolean clear) {
        if (clear) {
            mPasswordText.setText("");
            mConfirmPasswordText.setText("");
        }
        mPasswordText.requestFocus();
    }

    /**
     * Called from the progress dialog's Cancel button; it stops the timer and the task.
     */
    private void onUpdatingDialogCancel() {
        cancelChangePasswordTask();
    }

    /**
     * Get a string that describes the error type.
     */
    private static String getErrorString(Context context, MessagingException ex) {
        // Trimmed so that a message of only spaces counts as empty and selects the plain string
        // rather than the "_fmt" one.
        String message = ex.getMessage();
        if (message != null) {
            message = message.trim();
        }

        int id;
        // I/O errors, failed authentication, unchecked credentials and denied access map to
        // specific messages; any other type uses the generic server message. The "_fmt" variants
        // are used only when the exception has a non-empty trimmed message, which is passed as the
        // format argument.
        switch (ex.getExceptionType()){
            case MessagingException.IOERROR:
                id = R.string.account_setup_failed_ioerror;
                break;
            case MessagingException.AUTHENTICATION_FAILED:
                id = (TextUtils.isEmpty(message)
                        ? R.string.account_setup_failed_dlg_auth_message
                        : R.string.account_setup_failed_dlg_auth_message_fmt);
                break;
            case MessagingException.AUTHENTICATION_FAILED_OR_SERVER_ERROR:
                id = R.string.account_setup_failed_check_credentials_message;
                break;
            case MessagingException.ACCESS_DENIED:
                id = R.string.account_setup_failed_access_denied;
                break;
            default:
                id = (TextUtils.isEmpty(message)
                        ? R.string.account_setup_failed_dlg_server_message
                        : R.string.account_setup_failed_dlg_server_message_fmt);
                break;
        }
        // Example: AUTHENTICATION_FAILED with message " bad pin " gives the auth "_fmt" string
        // formatted with "bad pin"; with a null message it gives the plain auth string with no
        // argument.
        return TextUtils.isEmpty(message) ? context.getString(id) : context.getString(id, message);
    }

    /**
     * Builds a new About dialog with the info layout on each tap; OK just dismisses it.
     */
    protected void showVvmInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.oobe_setup_about_visual_voicemail);
        builder.setPositiveButton(R.string.oobe_setup_dialog_ok, new Dialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        LayoutInflater layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.vvm_oobe_setup_vvm_info_dialog, null);
        builder.setView(view);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Regaining focus, for example after a dialog closes, reapplies immersive mode.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            showImmersiveMode();
        }
    }

    /**
     * Outside the setup wizard this does nothing; inside it, the flags are applied and the header
     * padding is adjusted to the new layout.
     */
    public void showImmersiveMode() {
        if (isSetupWizard == true) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            adjustActionBar();
        }
    }

    /**
     * Uses the visible frame's top as the status bar height and pads the title and icon tops by
     * it, keeping the other paddings; with the status bar hidden, rect.top is 0 and the padding
     * becomes 0.
     */
    private void adjustActionBar() {
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;

        mActionBarTitle.setPaddingRelative(mActionBarTitle.getPaddingStart(),
                statusBarHeight,
                mActionBarTitle.getPaddingEnd(),
                mActionBarTitle.getPaddingBottom());
        mAppIconView.setPaddingRelative(mAppIconView.getPaddingStart(),
                statusBarHeight,
                mAppIconView.getPaddingEnd(),
                mAppIconView.getPaddingBottom());
    }

    /**
     * Rebuilds and shows the progress dialog if onPause dropped it while the task was still
     * running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mChangePasswordTask != null && mChangePasswordTask.dialog == null) {
            if (mChangePasswordTask.getStatus() == AsyncTask.Status.RUNNING) {
                mChangePasswordTask.dialog = mChangePasswordTask.creteUpdateDialog();
                mChangePasswordTask.dialog.create();

                if (!mChangePasswordTask.dialog.isShowing())
                    mChangePasswordTask.dialog.show();
            }
        }
    }

    /**
     * A running task's showing dialog is dismissed and nulled, so onResume knows to recreate it
     * and onPostExecute skips the dismiss.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mChangePasswordTask != null && mChangePasswordTask.dialog != null) {
            if (mChangePasswordTask.dialog.isShowing() &&
                    mChangePasswordTask.getStatus() == AsyncTask.Status.RUNNING) {
                mChangePasswordTask.dialog.dismiss();
                mChangePasswordTask.dialog = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A pending timeout must not answer for a screen that is gone. Once the timeout has
        // answered, the account observer stays to post the completion notification.
        mHandler.removeCallbacks(mShowNoADNRunnable);
        if (mAccountContentObserver != null && !mResponseSent) {
            getContentResolver().unregisterContentObserver(mAccountContentObserver);
        }
        super.onDestroy();
    }

    /**
     * Runs the server password change on the thread pool and returns the failure as a
     * MessagingException, or null on success; its dialog field is also swapped by the activity's
     * onPause and onResume.
     */
    private class ChangePasswordTask extends AsyncTask<Void, Integer, MessagingException> {

        final AccountInfo mAccountInfo;
        final String mNewPassword;
        ProgressDialog dialog;
        OobePasswordSetupActivity mActivity;

        /**
         * An indeterminate "updating" dialog whose Cancel button dismisses it and cancels the task
         * through the activity.
         */
        ProgressDialog creteUpdateDialog() {
            ProgressDialog dialog = new ProgressDialog(mActivity);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.setup_updating));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.setup_cancel),
                    new Dialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mActivity.onUpdatingDialogCancel();
                        }
                    });
            return dialog;
        }

        /**
         * Runs on the calling thread, so the progress dialog is built and created here before
         * execution; dialog is always null at this point, so it is always created.
         */
        public ChangePasswordTask(AccountInfo accountInfo, String newPassword,
                OobePasswordSetupActivity activity) {
            mActivity = activity;
            getApplicationContext();
            if (dialog == null) {
                dialog = creteUpdateDialog();
                dialog.create();
            }
            mAccountInfo = accountInfo;
            mNewPassword = newPassword;
        }

        /**
         * Shows the dialog on the UI thread just before doInBackground starts.
         */
        @Override
        protected void onPreExecute() {
            if (null != dialog && !dialog.isShowing()) {
                dialog.show();
            }
        }

        /**
         * A task cancelled before it runs returns null without contacting the server.
         */
        @Override
        protected MessagingException doInBackground(Void... params) {
            try {
                if (isCancelled()) {
                    return null;
                }
                if (VVM.DEBUG) {
                    Log.d("VVMActivity Proto", "Begin of vvm password update");
                }
                Bundle result = ImapController.getInstance(
                        getApplicationContext()).changePassword(
                        getApplicationContext(), mAccountInfo, mNewPassword);
                // A null bundle counts as success. A result code other than NO_ERROR becomes a
                // MessagingException that carries the server's error text.
                if(result != null) {
                    int code = result.getInt(VVM.VALIDATE_BUNDLE_RESULT_CODE);
                    if (code != MessagingException.NO_ERROR) {
                        String msg;
                        msg = result.getString(VVM.VALIDATE_BUNDLE_ERROR_MESSAGE);
                        MessagingException e = new MessagingException(code, msg);
                        return e;
                    }
                }

            } catch (MessagingException e) {
                e.printStackTrace();
                return e;
            }
            return null;
        }

        /**
         * The dialog is dismissed only while the activity still exists. On success the password
         * and authenticated flag are saved, but no response is sent here; the timer or the
         * observer sends it. On failure the timer is removed, so the caller never receives
         * Completed, and the error is shown. The field is cleared either way so the user can
         * retry.
         */
        @Override
        protected void onPostExecute(MessagingException result) {
            if (null != dialog && dialog.isShowing() && mActivity != null &&
                    !mActivity.isDestroyed()) {
                dialog.dismiss();
            }
            if (isCancelled()) return;
            if (result == null) {
                if (VVM.DEBUG) {
                    Log.i("VVMActivity Proto", "IMAP Update Password OK");
                }
                // The new password is stored in the account only after the server accepts it, then
                // persisted and pushed to VVM's shared account state.
                mAccountInfo.mPassword = mNewPassword;
                mAccountInfo.setUserAuthenticated(true);
                mAccountInfo.save(getApplicationContext());
                VVM.updateAccountInfo(mAccountInfo);
                VVM.setIntialization("I");
                mTempPassword = null;
                SetupData.setTempPassword(mTempPassword);
            }
            else {
                mHandler.removeCallbacks(mShowNoADNRunnable);
                showErrorDialog(result);
            }
            mChangePasswordTask = null;
        }
    }

    /**
     * Watches account data and treats a change as proof that setup finished, whether or not the
     * password task reported back.
     */
    private class AccountContentObserver extends ContentObserver {
        private AccountContentObserver(Handler handler) {
            super(handler);
        }
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // The activity closes, and the observer ends, if authentication is already recorded.
            // Otherwise any change under AccountInfo.CONTENT_URI is taken as completed setup: the
            // account is marked authenticated, saved and synchronized.
            if (VVM.isUserAuthenticated()) {
                getContentResolver().unregisterContentObserver(this);
                finish();
                return;
            }
            VVM.updatePrefsFromServer(getApplicationContext());
            mAccountInfo = VVM.getAccountInfo(getApplicationContext());
            mAccountInfo.setUserAuthenticated(true);
            mAccountInfo.save(getApplicationContext());
            VVM.setIntialization("I");
            VVM.updateAccountInfo(mAccountInfo);
            VVM.synchronizeVoiceMailbox(getApplicationContext());

            // Before the timeout: the timer is cancelled and Completed is broadcast, which
            // finishes the activity, and onDestroy then unregisters this observer because
            // mResponseSent is still false.
            if (!mResponseSent) {
                mHandler.removeCallbacks(mShowNoADNRunnable);
                sendCompletedResponse();
            } else {
                // After the timeout: the screen is already gone, so the user is told by a
                // notification that opens VVMActivity as a fresh task, and this observer
                // unregisters itself because onDestroy skipped it.
                Context context = getApplicationContext();
                Intent notificationIntent = new Intent(context, VVMActivity.class);
                notificationIntent.putExtra("FROM_NOTIFICATION", true);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // FLAG_UPDATE_CURRENT with request code 0 makes repeat posts reuse one
                // PendingIntent with updated extras; FLAG_IMMUTABLE keeps receivers from changing
                // it.
                PendingIntent intent = PendingIntent.getActivity(context, 0,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT |
                                PendingIntent.FLAG_IMMUTABLE);
                Notification not = new Notification.Builder(context,
                        "com.samsung.attvvm.vvmNotificationChannel")
                        .setContentTitle(context.getString(R.string.vvm_notification_title))
                        .setContentText("VVM setup successfully completed.")
                        .setSmallIcon(R.drawable.vvm_quick_panel_icon)
                        .setContentIntent(intent)
                        .build();
                // Auto-cancel removes the notification once the user taps it.
                not.flags |= Notification.FLAG_AUTO_CANCEL;

                // A fixed id means a later post replaces this notification instead of adding
                // another.
                int notificationId = 141;
                NotificationManager mNotificationManager = (NotificationManager) context.
                        getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(notificationId, not);
                getContentResolver().unregisterContentObserver(this);
            }
        }
        /**
         * Returning true also delivers changes reported as coming from this observer.
         */
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    }

    /**
     * Holds the message and activity; the dialog actually shown is the separate AlertDialog built
     * by onCreateDialog, not this Dialog.
     */
    public static class ErrorDialog extends Dialog {
        public static final String TAG = "ErrorDialog";
        private String message;
        private Context context;
        private OobePasswordSetupActivity mActivity = null;

        public ErrorDialog(Context context, OobePasswordSetupActivity activity, String message) {
            super(context);
            this.context = context;
            this.message = message;
            mActivity = activity;
        }

        /**
         * Maps the exception to a localized message through getErrorString before building the
         * dialog.
         */
        public static ErrorDialog newInstance(Context context,
                OobePasswordSetupActivity activity, MessagingException ex) {
            String message = getErrorString(context, ex);
            ErrorDialog dialog = new ErrorDialog(context, activity, message);
            return dialog;
        }

        public static ErrorDialog newInstance(Context context,
                OobePasswordSetupActivity activity, String message) {
            ErrorDialog dialog = new ErrorDialog(context, activity, message);
            return dialog;
        }

        /**
         * A cancelable alert with the failure title and stored message; only OK clears the fields,
         * while dismissing with back leaves them as typed.
         */
        public Dialog onCreateDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(context.getString(R.string.account_setup_failed_dlg_title))
                    .setMessage(message)
                    .setCancelable(true);
            builder.setPositiveButton(context.getString(R.string.oobe_setup_dialog_ok),
                    new Dialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mActivity.onErrorDialogEditButton(true);
                        }
                    });
            return builder.create();
        }
    }
}
