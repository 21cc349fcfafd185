/*
 * Shows a setup screen where the user either turns on visual voicemail or declines, then reports
 * the choice back by broadcast. onCreate finishes at once for an already-authenticated user;
 * otherwise it builds a GlifLayout with a skip secondary button, a setup primary button and an
 * info button that opens a dialog. The setup, skip and back paths each send an Intent to the
 * receiver action stored in Preferences, carrying the launching Intent's "token" extra and a
 * "launchReason", then finish. While the device is unprovisioned, the window is kept immersive and
 * the title and icon are padded below the status bar.
 */
package com.samsung.attvvm.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.setupcompat.template.FooterBarMixin;
import com.google.android.setupcompat.template.FooterButton;
import com.google.android.setupdesign.GlifLayout;
import com.samsung.attvvm.R;
import com.samsung.attvvm.VVM;
import com.samsung.attvvm.provider.AccountInfo;
import com.samsung.attvvm.utils.Preferences;
import com.samsung.attvvm.utils.Utility;

public class OobeSetupActivity extends Activity {

    static final String TAG = OobeSetupActivity.class.getSimpleName();
    private AccountInfo mAccountInfo;
    private Button mSkipButton;
    private Button mBackButton;
    private Button mInfoButton;
    private Button mSetUpButton;
    private TextView mActionBarTitle;
    private ImageView mAppIconView;
    /**
     * Set in onCreate to true only when Settings.Global.DEVICE_PROVISIONED reads 0, or is absent
     * and defaults to 0; showImmersiveMode does nothing while it is false.
     */
    boolean isSetupWizard = false;
    /**
     * Lays content out behind the status and navigation bars and hides the navigation bar; the
     * fullscreen flag is not included, so the status bar stays visible.
     */
    final int flags = View.SYSTEM_UI_FLAG_IMMERSIVE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    /**
     * Starts the screen without extras, so the "token" put into each response broadcast will be
     * null on this path.
     */
    public static void show(Context context) {
        final Intent intent = new Intent(context, OobeSetupActivity.class);
        context.startActivity(intent);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies window setup for the new orientation, since the activity handles this change
        // itself instead of being recreated.
        Utility.updateWindow(this, newConfig.orientation);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A user who has already completed setup gets no screen and no response broadcast.
        if (VVM.isUserAuthenticated()) {
            finish();
            return;
        }

        setContentView(R.layout.vvm_oobe_setup_intialize_fragment);
        GlifLayout layout = (GlifLayout) findViewById(R.id.glifLayoutoobeInitFragment);

        // Height and top and bottom margins are all set from glif_remove_area, and the header is
        // then hidden; both edits go to the same params object returned by getLayoutParams.
        TextView headerTextView = layout.getHeaderTextView();
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) headerTextView.getLayoutParams();
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.glif_remove_area);
        headerTextView.setLayoutParams(layoutParams);

        ViewGroup.MarginLayoutParams margins =
                (ViewGroup.MarginLayoutParams) headerTextView.getLayoutParams();
        margins.topMargin = getResources().getDimensionPixelSize(R.dimen.glif_remove_area);
        margins.bottomMargin = getResources().getDimensionPixelSize(R.dimen.glif_remove_area);
        headerTextView.setLayoutParams(margins);

        layout.setBackgroundBaseColor(getColorStateList(R.color.actionbar_text_color));
        layout.getHeaderTextView().setVisibility(View.GONE);

        FooterBarMixin mixin = layout.getMixin(FooterBarMixin.class);

        // Although the variable is named backButton, it is the skip button and uses
        // skipButtonlistener.
        FooterButton backButton = new FooterButton.Builder(this)
                .setText(getString(R.string.vvm_setup_skip))
                .setButtonType(FooterButton.ButtonType.SKIP)
                .setListener(skipButtonlistener)
                .build();

        FooterButton setUpButton = new FooterButton.Builder(this)
                .setText(getString(R.string.vvm_setup))
                .setButtonType(FooterButton.ButtonType.NEXT).setListener(setUpButtonlistener)
                .build();

        mixin.setSecondaryButton(backButton);
        mixin.setPrimaryButton(setUpButton);

        mInfoButton = (Button) findViewById(R.id.setup_vvm_detailinfo);
        mInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVvmInfoDialog();
            }
        });
        Utility.updateWindow(this, getResources().getConfiguration().orientation);
        // Must be read before any window focus arrives, because onWindowFocusChanged calls
        // showImmersiveMode, which checks this flag.
        isSetupWizard = Settings.Global.getInt(
                getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) == 0;

        initializeUI();
    }

    private void initializeUI() {
        // Drawing system bar backgrounds and clearing translucent status are both needed for the
        // status bar colour set next to take effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.oobe_base_color));
        getWindow().setNavigationBarColor(getResources().getColor(R.color.oobe_base_color));
        mActionBarTitle = (TextView) findViewById(R.id.title);
        mAppIconView = (ImageView) findViewById(R.id.appIcon);

        // Re-enter immersive mode whenever the system bars become visible again
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Runs when the bars come back after a user swipe and reapplies the flags.
                        // The fullscreen bit is never part of flags, so this check passes on every
                        // visibility change.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            showImmersiveMode();
                        }
                    }
                });
    }

    View.OnClickListener setUpButtonlistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Order matters: prefs are refreshed first, then the account is marked authenticated
            // and saved, and only then pushed to VVM and the mailbox synchronized. The response
            // then reports configured=true and launchReason "Completed", with no "created" extra.
            VVM.updatePrefsFromServer(getApplicationContext());
            mAccountInfo = VVM.getAccountInfo(getApplicationContext());
            mAccountInfo.setUserAuthenticated(true);
            mAccountInfo.save(getApplicationContext());

            VVM.setIntialization("I");
            VVM.updateAccountInfo(mAccountInfo);
            VVM.synchronizeVoiceMailbox(getApplicationContext());
            Log.d(TAG, "VVM Setup completed from R2G ");

            final Intent intent = getIntent();
            final Intent response = new Intent(Preferences.getInstance(OobeSetupActivity.this)
                    .getR2gResponseReceiver());
            response.putExtra("token",
                    intent.getStringExtra("token"));
            response.putExtra("configured", true);
            response.putExtra("launchReason", "Completed");
            sendBroadcast(response);
            finish();
        }
    };

    View.OnClickListener skipButtonlistener = new View.OnClickListener() {
        public void onClick(View v) {
            final Intent intent = getIntent();
            final Intent response = new Intent(Preferences.getInstance(OobeSetupActivity.this)
                    .getR2gResponseReceiver());
            response.putExtra("token",
                    intent.getStringExtra("token"));
            // Unlike the setup response, a decline carries created="cancelled", yet still reports
            // configured=true.
            response.putExtra("created", "cancelled");
            response.putExtra("configured", true);
            response.putExtra("launchReason", "Skip");
            sendBroadcast(response);
            Log.d(TAG, "VVM Setup skipped from R2G ");
            finish();
        }
    };

    /**
     * Delegates to onBackPressed, so a soft back press sends the same broadcast as the hardware
     * key.
     */
    View.OnClickListener backButtonlistener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "VVM Setup cancelled from back-soft ");
            onBackPressed();
        }
    };

    /**
     * super is not called; the activity finishes itself after sending the cancel response with
     * launchReason "backButton". Without this override, backing out would close the screen without
     * telling the receiver.
     */
    @Override
    public void onBackPressed() {
        final Intent intent = getIntent();
        final Intent response = new Intent(Preferences.getInstance(OobeSetupActivity.this)
                .getR2gResponseReceiver());
        response.putExtra("token",
                intent.getStringExtra("token"));
        response.putExtra("created", "cancelled");
        response.putExtra("configured", true);
        response.putExtra("launchReason", "backButton");
        sendBroadcast(response);
        Log.d(TAG, "VVM Setup cancelled from back-default");
        finish();
    }

    /**
     * Touches outside do not close the dialog, so it closes only through OK or the back key; its
     * content comes from vvm_oobe_setup_vvm_info_dialog.
     */
    protected void showVvmInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.oobe_setup_about_visual_voicemail);
        builder.setPositiveButton(R.string.oobe_setup_dialog_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        View layout = getLayoutInflater().inflate(R.layout.vvm_oobe_setup_vvm_info_dialog, null);

        builder.setView(layout);

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    protected void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after the info dialog closes, reapplies immersive mode,
        // which the dialog may have dropped.
        if (hasFocus) {
            showImmersiveMode();
        }
    }

    public void showImmersiveMode() {
        // Outside first-boot setup, the window keeps its normal system UI and padding.
        if (isSetupWizard) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            adjustActionBar();
        }
    }

    private void adjustActionBar() {
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // Because the layout extends behind the status bar, the top of the visible frame gives its
        // height. Example: a frame starting at y=72 px gives the title and icon 72 px of top
        // padding, while start, end and bottom padding stay as they were.
        int statusBarHeight = rect.top;
        mActionBarTitle.setPaddingRelative(mActionBarTitle.getPaddingStart(),
                statusBarHeight, mActionBarTitle.getPaddingEnd(),
                mActionBarTitle.getPaddingBottom());
        mAppIconView.setPaddingRelative(mAppIconView.getPaddingStart(),
                statusBarHeight, mAppIconView.getPaddingEnd(),
                mAppIconView.getPaddingBottom());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads account info each time the screen resumes; the setup listener fetches it again
        // before changing it, so a stale copy here is not saved.
        mAccountInfo = VVM.getAccountInfo(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
