/*
 * Plays one voicemail message, or a run of them in order, and shows its caller, date, transcript
 * and status icons. An intent from show or playAll supplies the message id or an id array;
 * onCreate loads the message into the views, then initializePlayer prepares a MediaPlayer
 * asynchronously and onPrepared decides whether to start it. While audio plays, Handler REFRESH
 * messages redraw the seek bar and time label, estimating progress between player updates. Call
 * state, audio focus, incoming SMS and lifecycle callbacks pause playback and restore speaker and
 * Bluetooth SCO routing, sharing mMediaPlayer, mIsInitialized and the speaker flags. Horizontal
 * swipes above the seek bar step through the id array.
 */
package com.samsung.attvvm.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileUriExposedException;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.attvvm.R;
import com.samsung.attvvm.VVM;
import com.samsung.attvvm.provider.VVMContent;
import com.samsung.attvvm.service.VVMService;
import com.samsung.attvvm.utils.ContactUtils;
import com.samsung.attvvm.utils.PermissionUtils;
import com.samsung.attvvm.utils.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Serves as its own listener for the MediaPlayer callbacks and for clicks on the on-screen play,
 * speaker, call and trash buttons.
 */
public class VVMMessageActivity extends Activity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener,
        View.OnClickListener {

    private static final String TAG = "VVMMessageActivity";
    /**
     * What code of the Handler message that drives the periodic seek-bar and time refresh;
     * removeMessages uses it so at most one refresh is pending.
     */
    private static final int REFRESH = 1;
    public static final String EXTRA_MESSAGE_ID = "message-id";
    public static final String PLAY_ALL = "play_all";
    public static final String POSITION = "position";
    /**
     * Extra that carries the id array used for play-all and for swipe navigation; mPosition
     * indexes into it.
     */
    private static final String EXTRA_MESSAGE_IDS = "message-ids";
    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult uses them to choose
     * export or share once storage access is held.
     */
    private static final int PERMISSION_REQUEST_STORAGE_EXPORT_FILE = 2;
    private static final int PERMISSION_REQUEST_STORAGE_SHARE_FILE = 1;
    protected static final String PACKAGE_URI_PREFIX = "package:";

    /**
     * Set when mReceiver is registered in onResume and cleared in onPause, so unregisterReceiver
     * is only called for a registered receiver.
     */
    private boolean isReceiverRegistered;
    private BroadcastReceiver mReceiver;
    private long mId;
    /**
     * Position in milliseconds picked by dragging the seek bar, or -1 while no drag is under way;
     * refreshNow shows it in place of the player position.
     */
    private long mPosOverride = -1;
    /**
     * Last position in ms shown on the seek bar; position() only lets it grow, adding an estimate
     * when the player reports no progress, while seek, release and onCompletion set or reset it.
     */
    private long mLastSeekBarPosition = 0;
    private long mLastSeekEventTime;
    private long[] mMessageIds = null;
    /**
     * Index of the current message in mMessageIds; stays 0 at the start of play-all, which begins
     * with the first id.
     */
    private int mPosition = 0;
    /**
     * Length of the prepared message in milliseconds, set in onPrepared and used for all progress
     * arithmetic.
     */
    private long mDuration;
    /**
     * True only between onPrepared and the next stop or initializePlayer; position, seek and
     * duration return -1 while it is false.
     */
    private boolean mIsInitialized;
    /**
     * Set by pause and cleared by start; while it is true queueNextRefresh schedules nothing,
     * which ends the refresh loop.
     */
    private boolean mPaused;
    /**
     * Speaker state to restore when the screen resumes or a phone call ends; flipped by the
     * speaker controls and captured when a call begins.
     */
    private boolean mSpeakerStateOn;
    /**
     * True until the user presses play; while true, onPrepared starts on its own only after a
     * delay and only when no transcript is shown.
     */
    private boolean mFirstTime = true;
    private boolean mLandScape = false;
    private boolean mPlayAll = false;
    private boolean mAddTocontact = false;
    /**
     * True from ringing or off-hook until the line goes idle; while set, the play and speaker
     * controls show a toast instead of acting.
     */
    private boolean mActiveCall = false;
    /**
     * Whether the audio mode was in-call at the last check; while true, toggleSpeaker changes
     * nothing and onDestroy leaves the speaker as it is.
     */
    private boolean mfromActiveCall = false;
    /**
     * Set after the last or only message completes, so the next onPrepared readies the player
     * again without starting it.
     */
    private boolean mAfterCompletion = false;
    /**
     * Contact name for the caller, or null when the number is not in contacts; a non-null value
     * disables the add-to-contact menu item.
     */
    private String mContactName = null;

    private VVMContent.Message mMessage;
    private MediaPlayer mMediaPlayer;
    private TextView mNameText;
    private TextView mDateText;
    private TextView mTranscriptText;
    private TextView mPhoneType;
    private TextView mCurrentTime;
    private TextView mTotalTime;
    private TextView mTimeTextLength;
    private TextView mLocationText;
    private ImageView mSaveIndicator;
    private ImageView mUrgentIndicator;
    private ImageView mPrivateIndicator;
    private SeekBar mSeekBar;
    private ImageButton mPlayImgButton;
    private ImageButton mSpeakerImgButton;
    private TelephonyManager mTelePhonymgr;
    private GestureDetector productGestureDetector;
    private AlertDialog mRequestDialog = null;
    private ContactContentObserver mContactObserver = null;

    private AudioManager mAudioManager;
    private MenuItem mPlayButton;
    private MenuItem mSpeakerButton;
    private MenuItem mSaveMenuItem;
    private MenuItem mContactMenuItem;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothHeadset mBluetoothHeadset;

    // Pauses playback when audio focus is lost.
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "Audio Focus Changed to: ==> " + focusChange);
            // Permanent and transient losses are handled alike; focus gain is not handled, so
            // playback stays paused until the user resumes it.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                if (mMediaPlayer != null) {
                    pause();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (mMediaPlayer != null) {
                    pause();
                }
            }
        }
    };

    /**
     * Receives the headset profile proxy asynchronously after getProfileProxy in onCreate; until
     * then mBluetoothHeadset stays null and isBluetoothAudioConnected reports false.
     */
    private BluetoothProfile.ServiceListener mBluetoothProfileServiceListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            mBluetoothHeadset = (BluetoothHeadset) proxy;
            Log.d(TAG, "- Got BluetoothHeadset: " + mBluetoothHeadset);
        }

        public void onServiceDisconnected(int profile) {
            mBluetoothHeadset = null;
        }
    };

    /**
     * Pauses playback and forces the speaker off while the phone rings or a call is up, then puts
     * back the saved speaker state once the line goes idle.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                if (isPlaying())
                    pause();
                // The speaker state is saved before it is turned off so the idle case can restore
                // it; toggleSpeaker itself changes nothing if the audio mode is already in-call.
                mSpeakerStateOn = mAudioManager.isSpeakerphoneOn();
                if (mSpeakerStateOn)
                    toggleSpeaker();
                mActiveCall = true;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (isPlaying())
                    pause();
                mSpeakerStateOn = mAudioManager.isSpeakerphoneOn();
                if (mSpeakerStateOn)
                    toggleSpeaker();
                mActiveCall = true;
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // Acts only after this listener saw ringing or off-hook, so an idle report with no
                // call before it leaves the speaker alone.
                if (mActiveCall) {
                    mActiveCall = false;
                    mfromActiveCall = false;
                    mAudioManager.setSpeakerphoneOn(mSpeakerStateOn);
                    updateSpeakerButton();

                }
                break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Opens one message together with its place in the id array for swiping; returns without
     * starting anything when the message has no attachments.
     */
    public static void show(Context context, long messageId, long[] messageIds, int position) {
        VVMContent.Attachment[] attachments = VVMContent.Attachment.restoreAttachmentsWithMessageId(context,
                messageId);
        if (attachments == null || attachments.length == 0) {
            return;
        }
        Intent intent = new Intent(context, VVMMessageActivity.class);
        intent.putExtra(PLAY_ALL, false);
        intent.putExtra(EXTRA_MESSAGE_ID, messageId);
        intent.putExtra(EXTRA_MESSAGE_IDS, messageIds);
        intent.putExtra(POSITION, position);
        context.startActivity(intent);
    }

    /**
     * Opens the first id in ids and plays the ids in order; onCompletion moves on to the next one.
     */
    public static void playAll(Context context, long[] ids) {
        Intent intent = new Intent(context, VVMMessageActivity.class);
        intent.putExtra(PLAY_ALL, true);
        intent.putExtra(EXTRA_MESSAGE_IDS, ids);
        context.startActivity(intent);
    }

    /**
     * True only for MODE_IN_CALL; every other audio mode, including communication mode, counts as
     * not in a call.
     */
    public boolean isFromActiveCall(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentMode = audioManager.getMode();
        if (currentMode == AudioManager.MODE_IN_CALL) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.vvm_message);
        getActionBar().setDisplayShowHomeEnabled(false);
        Utility.updateWindow(this, getResources().getConfiguration().orientation);
        mContactObserver = new ContactContentObserver();
        // Any change under the contacts phone filter URI sets mAddTocontact, so the next onResume
        // reloads the caller's name, photo, location and number type.
        getContentResolver().registerContentObserver(
                ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, true, mContactObserver);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mNameText = (TextView) findViewById(R.id.txt_name);
        mDateText = (TextView) findViewById(R.id.message_txt_date);
        mTimeTextLength = (TextView) findViewById(R.id.txt_time_length);
        mLocationText = (TextView) findViewById(R.id.txt_location);
        mTranscriptText = (TextView) findViewById(R.id.txt_transcript);
        // Without transcripts the transcript scroll area is removed from the layout and an empty
        // container is added to the swipe area.
        if(!Utility.isTSRequired()){
            findViewById(R.id.txt_scrollview).setVisibility(View.GONE);
            addVVMIcon();
        }
        mPhoneType = (TextView) findViewById(R.id.message_txt_phone_type);
        mSaveIndicator = (ImageView) findViewById(R.id.save_indicator);
        mUrgentIndicator = (ImageView) findViewById(R.id.urgent_indicator);
        mPrivateIndicator = (ImageView) findViewById(R.id.private_indicator);
        mPlayImgButton = (ImageButton) findViewById(R.id.btn_play);
        mPlayImgButton.setOnClickListener(this);
        mSpeakerImgButton = (ImageButton) findViewById(R.id.btn_speaker);
        mSpeakerImgButton.setOnClickListener(this);
        findViewById(R.id.btn_call).setOnClickListener(this);
        findViewById(R.id.btn_trash).setOnClickListener(this);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Devices without Bluetooth return no adapter; mBluetoothHeadset then stays null and every
        // SCO step is skipped.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.getProfileProxy(getApplicationContext(),
                    mBluetoothProfileServiceListener, BluetoothProfile.HEADSET);
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);
        mTelePhonymgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mCurrentTime = (TextView) findViewById(R.id.txt_currenttime);
        mTotalTime = (TextView) findViewById(R.id.txt_totaltime);
        mSeekBar = (SeekBar) findViewById(R.id.progress);
        mSeekBar.setOnSeekBarChangeListener(mSeekListener);
        // The seek bar runs 0 to 1000, so progress is per-mille of mDuration: for a 30000 ms
        // message, progress 250 means 7500 ms.
        mSeekBar.setMax(1000);
        mMessageIds = getIntent().getLongArrayExtra(EXTRA_MESSAGE_IDS);
        // In play-all mode the first id is played and mPosition stays 0; otherwise the id and
        // position come from the extras that show puts in.
        if (getIntent().getBooleanExtra(PLAY_ALL, false) == true) {
            mId = mMessageIds[0];
            mPlayAll = true;
        } else {
            mId = getIntent().getLongExtra(EXTRA_MESSAGE_ID, -1);
            mPosition = getIntent().getIntExtra(POSITION, 0);
        }
        if(mPlayAll)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        productGestureDetector = new GestureDetector(getApplicationContext(),
                new ProductGestureListener());
        // Loads the message into the views and starts preparing the player; if the message cannot
        // be loaded the activity finishes inside this call.
        playMessages(mId);
    }

    /**
     * Adds an empty RelativeLayout filling the swipe area, used only when transcripts are off.
     */
    private void addVVMIcon() {
        LinearLayout linear = (LinearLayout) findViewById(R.id.swipe_area);
        RelativeLayout rel = new RelativeLayout(this);
        LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        rel.setLayoutParams(params);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        linear.addView(rel);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        super.dispatchTouchEvent(event);
        return this.productGestureDetector.onTouchEvent(event);
    }

    /**
     * Shared by onCreate, play-all completion and swipes: loads the message and prepares a player
     * for it; completion and swipe callers release the old player first.
     */
    public void playMessages(long id) {
        restoreMessage(id);
        initializePlayer();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated before a message is loaded; landscape uses its own menu because
        // onConfigurationChanged hides the on-screen button bar there.
        if (mMessage == null) {
            return true;
        }
        if (mLandScape) {
            getMenuInflater().inflate(R.menu.message_land, menu);
        } else {
            getMenuInflater().inflate(R.menu.message, menu);
        }
        mSaveMenuItem = menu.findItem(R.id.action_save);
        mPlayButton = menu.findItem(R.id.action_play);
        mSpeakerButton = menu.findItem(R.id.action_speaker);
        // Once mPlayButton and mSpeakerButton exist, updatePlayButton and updateSpeakerButton set
        // their icons in place of the image buttons.
        updateSpeakerButton();
        updatePlayButton();
        // Compared with ==, so only a message whose flags equal FLAG_SAVED_LOCAL exactly disables
        // saving.
        if (mMessage.mFlags == VVMContent.Message.FLAG_SAVED_LOCAL) {
            mSaveMenuItem.setEnabled(false);
        }
        mContactMenuItem = menu.findItem(R.id.action_add_to_contact);
        // Adding to contacts is offered only for callers not yet in contacts who have a real
        // number.
        if (mContactName != null || mMessage.mDisplayName.equals(Utility.PRIVATE_NUMBER)
                || mMessage.mDisplayName.equals(Utility.DELIVERY_FAILURE))
            mContactMenuItem.setEnabled(false);

        MenuItem messageItem = menu.findItem(R.id.action_send_text);
        if (mMessage.mDisplayName.equals(Utility.PRIVATE_NUMBER)
                || mMessage.mDisplayName.equals(Utility.DELIVERY_FAILURE)) {
            messageItem.setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
        case R.id.action_save:
            // The screen marks the message saved at once, without waiting for the service.
            VVMService.saveMessage(this, mMessage.mId);
            mSaveMenuItem.setEnabled(false);
            mSaveIndicator.setVisibility(View.VISIBLE);
            mSaveIndicator.setImageResource(R.drawable.saved_icon);
            return true;
        case R.id.action_trash:
        case R.id.action_delete:
            // Playback is paused before the confirm dialog; the dialog only appears when
            // showNomobileDataConnection returns false.
            if (isPlaying()) {
                pause();
            }
            if (Utility.showNomobileDataConnection(this) == false)
                DeleteMessage();
            return true;
        case R.id.action_send_text:
            sendText();
            return true;
        case R.id.action_call:
            makeCall();
            return true;
        case R.id.action_export:
            // Export and share both need storage access; the request code selects which action
            // runs once it is granted.
            tryRequestPermission(PERMISSION_REQUEST_STORAGE_EXPORT_FILE);
            return true;
        case R.id.action_share:
            tryRequestPermission(PERMISSION_REQUEST_STORAGE_SHARE_FILE);
            return true;
        case R.id.action_add_to_contact:
            // The flag makes onResume reload contact details when the user returns from the
            // contacts screen.
            mAddTocontact = true;
            addToContact();
            return true;
        case R.id.action_play:
            // Play and speaker actions are refused during a phone call.
            if (mActiveCall) {
                Toast.makeText(this, R.string.play_toast_incall, Toast.LENGTH_SHORT).show();
                return true;
            }
            // Clearing mFirstTime lets onPrepared start playback at once after any later
            // preparation.
            mFirstTime = false;
            playPauseResume();
            return true;
        case R.id.action_speaker:
            if (mActiveCall) {
                Toast.makeText(this, R.string.speaker_toast_incall, Toast.LENGTH_SHORT).show();
                return true;
            }
            // mSpeakerStateOn is flipped here while toggleSpeaker flips the real AudioManager
            // state; onResume sets both to the same value.
            mSpeakerStateOn = !mSpeakerStateOn;
            toggleSpeaker();
            return true;
        case R.id.action_settings:
            SettingsActivity.show(this);
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the action at once when no storage permission is missing; otherwise asks for the
     * missing ones and leaves the action to onRequestPermissionsResult.
     */
    private void tryRequestPermission(int reqeusttype) {
        String missingPermissions[] = PermissionUtils.getMissingStoragePermission(getApplicationContext());
        if (missingPermissions.length == 0) {
            if (reqeusttype == PERMISSION_REQUEST_STORAGE_EXPORT_FILE) {
                exportfile();
            } else if (reqeusttype == PERMISSION_REQUEST_STORAGE_SHARE_FILE) {
                shareAudioFile();
            }
        } else {
            requestPermissions(missingPermissions, reqeusttype);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String permissions[], final int[] grantResults) {
        // The grant arrays are not read; storage access is checked again through PermissionUtils
        // and the request code picks export or share.
        if (PermissionUtils.hasStoragePermission(getApplicationContext()) && requestCode == PERMISSION_REQUEST_STORAGE_EXPORT_FILE) {
            exportfile();
        } else if (PermissionUtils.hasStoragePermission(getApplicationContext()) && requestCode == PERMISSION_REQUEST_STORAGE_SHARE_FILE) {
            shareAudioFile();
        } else {
            // shouldShowRequestPermissionRationale returns false for a permission the user blocked
            // from further prompts, and then the settings dialog appears; a plain denial just
            // closes the screen.
            boolean checkRationale = false;
            for(String item : PermissionUtils.getMissingStoragePermission(getApplicationContext())) {
                if (!shouldShowRequestPermissionRationale(item))
                    checkRationale = true;
            }
            if (checkRationale)
                showRequestDialog();
            else
                finish();
        }
    }

    /**
     * Dialog that sends the user to this app's settings page; cancelling by button or Back closes
     * the activity, and touches outside it are ignored.
     */
    private void showRequestDialog() {
        String stringArray[] = PermissionUtils.getMissingStoragePermission(getApplicationContext());
        AlertDialog.Builder mAlertDialog = PermissionUtils.getRequestDialogBuilder(
                new ArrayList<>(Arrays.asList(stringArray)), this);
        mAlertDialog.setPositiveButton(R.string.settings,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse(PACKAGE_URI_PREFIX + getPackageName()));
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
        mAlertDialog.setNegativeButton(R.string.action_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                finish();
            }
        });
        mRequestDialog = mAlertDialog.create();
        if (mRequestDialog != null && !mRequestDialog.isShowing()) {
            mRequestDialog.setCanceledOnTouchOutside(false);
            mRequestDialog.show();
        }
    }

    /**
     * Exports the message audio through VVMService and toasts a shortened destination path; a null
     * file only logs.
     */
    private void exportfile() {
        File destFile = VVMService.exportMessage(this, mMessage.mId, mMessage.mServerTimeStamp);
        if(destFile != null) {
            String dest;
            String Arr[];
            dest = destFile.getPath();
            if (dest != null) {
                Log.d(TAG, "dest Arr : " + dest);
                // Keeps path segments 1, 4 and 5: for /a/b/c/d/e the toast shows a/d/e, and a path
                // with fewer than six segments is shown whole.
                Arr = dest.split("/");
                String str = "";
                if (Arr.length >= 6) {
                    str = Arr[1];
                    str += "/"+Arr[4];
                    str += "/"+Arr[5];
                } else {
                    str = dest;
                }
                Toast.makeText(this,
                        getResources().getString(R.string.export_msg) + "" + str,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Log.d(TAG, "destFile is null : ");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Utility.updateWindow(this, newConfig.orientation);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLandScape = true;
            invalidateOptionsMenu();
            findViewById(R.id.button_action_bar).setVisibility(View.GONE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mLandScape = false;
            invalidateOptionsMenu();
            findViewById(R.id.button_action_bar).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_play:
            if (mActiveCall) {
                Toast.makeText(this, R.string.play_toast_incall, Toast.LENGTH_SHORT).show();
                return;
            }
            mFirstTime = false;
            playPauseResume();
            return;
        case R.id.btn_speaker:
            if (mActiveCall) {
                Toast.makeText(this, R.string.speaker_toast_incall, Toast.LENGTH_SHORT).show();
                return;
            }
            mSpeakerStateOn = !mSpeakerStateOn;
            toggleSpeaker();
            return;
        case R.id.btn_trash:
            if (isPlaying()) {
                pause();
            }
            if (Utility.showNomobileDataConnection(this) == false)
                DeleteMessage();
            return;
        case R.id.btn_call:
            makeCall();
            break;
        }
    }

    /**
     * Private and failed-delivery entries have no number to dial; otherwise playback is paused and
     * the speaker turned off before the dialer opens.
     */
    private void makeCall() {
        if (mMessage.mDisplayName.equals(Utility.PRIVATE_NUMBER)
                || mMessage.mDisplayName.equals(Utility.DELIVERY_FAILURE)) {
            return;
        }
        if (isPlaying()) {
            pause();
        }
        if (mAudioManager.isSpeakerphoneOn()) {
            toggleSpeaker();
        }
        VVM.callNumber(this, mMessage.mDisplayName);
    }

    /**
     * The contacts app either shows the existing contact for the number or offers to create one.
     */
    private void addToContact() {
        startActivity(new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri
                .parse("tel:" + mMessage.mDisplayName)));
    }

    /**
     * Cancel sits on the positive button with no listener, Delete on the negative one; the later
     * setCancelable(true) on the built dialog lets Back close it.
     */
    private void DeleteMessage() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.action_delete);
        alert.setMessage(R.string.delete_msg).setCancelable(false)
                .setPositiveButton(R.string.action_cancel, null)
                .setNegativeButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The player is released before the service deletes the message and the
                        // screen closes.
                        release();
                        VVMService.deleteMessage(VVMMessageActivity.this, mMessage.mId);
                        finish();
                    }
                });
        AlertDialog alertDialog = alert.create();
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Opens an SMS composer addressed to the raw number; a toast reports when no app handles
     * smsto:.
     */
    private void sendText() {
        String num = mMessage.mDisplayName;
        Intent mMessagingIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + num));

        try {
            startActivity(mMessagingIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), R.string.no_sms_app_msg, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Exports a copy and offers it to other apps through a FileProvider content URI and a chooser;
     * any failure is only logged.
     */
    private void shareAudioFile() {
        try {
            File destFile = VVMService.exportMessage(this, mMessage.mId,
                    mMessage.mServerTimeStamp);

            if (destFile != null) {
                Uri fileUri = FileProvider.getUriForFile(this, "com.samsung.attvvm.fileprovider",
                        destFile);
                Log.d(TAG, "destFilePath: " + destFile);
                Log.d(TAG, "fileUri: " + fileUri);
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("audio/*");
                intent.putExtra(android.content.Intent.EXTRA_STREAM, fileUri);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_title)));
            }
        } catch(FileUriExposedException e){
            Log.e(TAG, "Unable to share the file ", e);
        } catch (Exception e) {
            Log.e(TAG, "Unable to share the file ", e);
        }

    }

    /**
     * An unprepared player goes through play, which prepares it and leaves the start to
     * onPrepared; otherwise this toggles between pause and start and redraws the time at once.
     */
    private void playPauseResume() {
        if (mIsInitialized == false) {
            play();
            return;
        } else {
            if (isPlaying())
                pause();
            else
                start();
        }
        refreshNow();

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        release();
        mLastSeekBarPosition = 0;
        if (mPlayAll && mPosition < mMessageIds.length - 1) {
            mPosition = mPosition + 1;
            playMessages(mMessageIds[mPosition]);
        } else if((mPlayAll && mPosition == mMessageIds.length - 1) || (!mPlayAll)) {
            if (mPlayButton != null) {
                mPlayButton.setEnabled(false);
            }
            if (mPlayImgButton != null) {
                mPlayImgButton.setEnabled(false);
            }
            initializePlayer();
            // Set after initializePlayer but before its delayed post runs, so the next onPrepared
            // sees it and returns without starting.
            mAfterCompletion = true;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Frees the player; returning false reports the error to MediaPlayer as not handled.
        release();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mIsInitialized = true;
        mDuration = duration();
        String durationformat = Utility.makeMediaPlayerTimeString(this, mDuration / 1000, false);
        mTimeTextLength.setText(durationformat);
        // The header shows the whole duration string; the total-time label keeps only the text
        // after the first colon.
        mTotalTime.setText(durationformat.substring(durationformat.indexOf(":") + 1));
        if (mPlayButton != null && !mPlayButton.isEnabled()) {
            mPlayButton.setEnabled(true);
        }
        if (mPlayImgButton != null && !mPlayImgButton.isEnabled()) {
            mPlayImgButton.setEnabled(true);
        }
        // On the last or only message, a preparation that follows completion just readies the
        // player and returns.
        if((mPlayAll && mPosition == mMessageIds.length - 1) || (!mPlayAll)) {
            if (mAfterCompletion == true) {
                mAfterCompletion = false;
                return;
            }
        }
        // Play-all, or any preparation after the user pressed play, starts at once; on first open
        // without transcripts playback starts by itself after 500 ms, and with transcripts it
        // waits for the user.
        if (mPlayAll || !mFirstTime) {
            start();
        } else if (!Utility.isTSRequired()) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if(!isPlaying()){
                        start();
                    }
                }
            }, 500);
        }

    }

    private boolean requestAudioFocus() {
        // Any focus already held by this listener is given up before asking again; the return
        // value tells whether focus was granted.
        mAudioManager.abandonAudioFocus(mAudioFocusListener);
        int requestResult = mAudioManager.requestAudioFocus(mAudioFocusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (requestResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { // could not get focus
            Log.d(TAG, "Audio Focus request denied to: ==> " + requestResult);
            return false;
        } else {
            Log.d(TAG, "Audio Focus granted to: ==> " + requestResult);
            return true;
        }
    }

    /**
     * Loads the message row and fills the header views; when no message exists for the id it shows
     * a toast and finishes.
     */
    private void restoreMessage(long id) {
        mMessage = VVMContent.Message.restoreMessageWithId(this, id);
        if (mMessage != null) {
            String location;
            String mFormattedPhnNumber;

            ContentResolver cr = getContentResolver();
            String mDisplayname = mMessage.mDisplayName;
            QuickContactBadge mQuickContactBadge = (QuickContactBadge) findViewById(R.id.message_contact_picture);
            // Contact id, lookup key and name are all looked up by the raw number stored as the
            // display name.
            Long contactId = ContactUtils.getContactId(getContentResolver(), mDisplayname);
            mQuickContactBadge.setClickable(true);
            // Private and failed-delivery entries get no contact link on the badge.
            if (!(mDisplayname.equals(Utility.PRIVATE_NUMBER)
                    || mDisplayname.equals(Utility.DELIVERY_FAILURE))) {
                mQuickContactBadge.assignContactFromPhone(mDisplayname, true);
            }
            String lookUpKey = ContactUtils.getContactLookupKey(cr, mDisplayname);
            mContactName = ContactUtils.getContactName(cr, mMessage.mDisplayName);
            // A known contact shows its name, its photo or a coloured default, its city and state
            // and its number type, and the badge links to the contact.
            if (mContactName != null) {
                mDisplayname = mContactName;
                Bitmap bitmap = ContactUtils.getContactPhotoBitmap(cr, mMessage.mDisplayName);
                if (bitmap != null) {
                    Drawable modbitmap = null;
                    Resources res = getResources();
                    modbitmap = RoundedBitmapDrawableFactory.create(res, bitmap);
                    mQuickContactBadge.setImageDrawable(modbitmap);
                } else {
                    // here, we will use default contact image from VVM app
                    mQuickContactBadge.setImageResource(R.drawable.contacts_default_image_small);
                    Drawable colouredImage = Utility.getRandomContactBadgeImage(this, contactId, mContactName);
                    mQuickContactBadge.setBackground(colouredImage);
                }
                location = ContactUtils.getContactCityState(cr, mMessage.mDisplayName);

                // The location label goes right of the save icon under the name, and the duration
                // label right of the location.
                if (location != null) {
                    if(!mLocationText.isShown()) {
                        mLocationText.setVisibility(View.VISIBLE);
                        LayoutParams locationlp = new RelativeLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        locationlp.addRule(RelativeLayout.RIGHT_OF, mSaveIndicator.getId());
                        locationlp.addRule(RelativeLayout.BELOW, mNameText.getId());
                        mLocationText.setLayoutParams(locationlp);
                    }
                    mLocationText.setText(location);
                    int realW = 0;
                    Rect bounds = new Rect();
                    Paint textPaint = mLocationText.getPaint();
                    textPaint.getTextBounds(location, 0, location.length(), bounds);
                    realW = bounds.width();
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    // Width of the location text as a percentage of the display width; above 51
                    // the duration label moves left of the date instead, e.g. 600 px of text on a
                    // 1080 px display gives about 55.6.
                    float percentage = realW * 100.0F / size.x;
                    LayoutParams timeLayout = new RelativeLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    timeLayout.addRule(RelativeLayout.RIGHT_OF, mLocationText.getId());
                    timeLayout.addRule(RelativeLayout.BELOW, mNameText.getId());
                    mTimeTextLength.setLayoutParams(timeLayout);
                    if (percentage > 51) {
                        LayoutParams layoutTimeLength = new RelativeLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        layoutTimeLength.addRule(RelativeLayout.LEFT_OF, mDateText.getId());
                        layoutTimeLength.addRule(RelativeLayout.BELOW, mNameText.getId());
                        layoutTimeLength.rightMargin = 10;
                        mTimeTextLength.setLayoutParams(layoutTimeLength);
                    }
                } else {
                    // With no location the label is hidden, and the duration label gets the same
                    // rules as in the short-location case.
                    mLocationText.setVisibility(View.GONE);
                    LayoutParams locationlp = new RelativeLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    locationlp.addRule(RelativeLayout.RIGHT_OF, mSaveIndicator.getId());
                    locationlp.addRule(RelativeLayout.BELOW, mNameText.getId());
                    mLocationText.setLayoutParams(locationlp);
                    LayoutParams timeLayout = new RelativeLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    timeLayout.addRule(RelativeLayout.RIGHT_OF, mLocationText.getId());
                    timeLayout.addRule(RelativeLayout.BELOW, mNameText.getId());
                    mTimeTextLength.setLayoutParams(timeLayout);
                }

                int number_type = ContactUtils.getContactNumberType(cr, mMessage.mDisplayName);
                // Number type label for the contact's number, such as Mobile, shown next to the
                // name.
                CharSequence phoneType = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        getResources(), number_type, "");
                mPhoneType.setText(phoneType.toString());
                // The badge gets a lookup URI built from the contact's lookup key plus its contact
                // id.
                Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                        lookUpKey);
                Uri finalUri = ContentUris.withAppendedId(lookupUri, ContactUtils.getContactId(cr,
                        mMessage.mDisplayName));
                mQuickContactBadge.assignContactUri(finalUri);
            } else {
                // Unknown callers get the default picture over a coloured background from Utility
                // and no number type.
                mQuickContactBadge.setImageResource(R.drawable.contacts_default_image_small);
                Drawable colouredImage = Utility.getRandomContactBadgeImage(this, contactId, mDisplayname);
                mQuickContactBadge.setBackground(colouredImage);
                mPhoneType.setText("");
            }
            // A digits-only name is a bare number and is formatted with US rules; a contact name
            // or any other text is shown as it is.
            if (TextUtils.isDigitsOnly(mDisplayname)) {
                mFormattedPhnNumber = PhoneNumberUtils.formatNumber(mDisplayname, "US");
                mNameText.setText(mFormattedPhnNumber);
            } else {
                mNameText.setText(mDisplayname);
            }
            mDateText.setText(Utility.parseVVMListDate(mMessage.mServerTimeStamp));
            // The transcript is filled only when transcripts are in use, with a fixed placeholder
            // when the message has none.
            if(Utility.isTSRequired()){
                if (mMessage.mTextTranscript != null && mMessage.mTextTranscript.length() > 0) {
                    mTranscriptText.setText(mMessage.mTextTranscript);
                } else {
                    mTranscriptText.setText(R.string.voicemail_message);
                }
            }
            // The save and urgent icons become INVISIBLE and keep their space when unused, while
            // the private icon is GONE.
            if (mMessage.mFlags == VVMContent.Message.FLAG_SAVED_LOCAL) {
                if(!mSaveIndicator.isShown()) {
                    mSaveIndicator.setVisibility(View.VISIBLE);
                }
                mSaveIndicator.setImageResource(R.drawable.saved_icon);
            } else {
                mSaveIndicator.setVisibility(View.INVISIBLE);
            }

            if (mMessage.mFlagPriority) {
                if(!mUrgentIndicator.isShown()) {
                    mUrgentIndicator.setVisibility(View.VISIBLE);
                }
                mUrgentIndicator.setImageResource(R.drawable.urgent_icon);
            } else {
                mUrgentIndicator.setVisibility(View.INVISIBLE);
                mUrgentIndicator.setImageDrawable(null);
            }
            // The name sits at the top, right of the urgent icon and left of the private icon or,
            // for non-private messages, of the number type.
            LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.RIGHT_OF, mUrgentIndicator.getId());
            if (mMessage.mFlagPrivate) {
                if(!mPrivateIndicator.isShown()) {
                    mPrivateIndicator.setVisibility(View.VISIBLE);
                }
                mPrivateIndicator.setImageResource(R.drawable.private_icon);
                // Private messages hide the number type.
                mPhoneType.setVisibility(View.GONE);
                lp.addRule(RelativeLayout.LEFT_OF, mPrivateIndicator.getId());
            } else {
                if(!mPhoneType.isShown()) {
                    mPhoneType.setVisibility(View.VISIBLE);
                }
                mPrivateIndicator.setVisibility(View.GONE);
                mPrivateIndicator.setImageDrawable(null);
                lp.addRule(RelativeLayout.LEFT_OF, mPhoneType.getId());
            }
            mNameText.setLayoutParams(lp);
            // Mark the message as read
            VVMService.markMessageRead(this, mMessage.mId);
        } else {
            // With no message there is nothing to play; when the screen was opened from a
            // notification the message list is opened in its place.
            Toast.makeText(getApplicationContext(), R.string.no_attachment, Toast.LENGTH_LONG).show();
            finish();
            if(getIntent().getBooleanExtra("FROM_NOTIFICATION", false)) {
                startActivity(new Intent(this, VVMActivity.class));
            }
            Log.d(TAG, "Finish is called from restoreMessage");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Nothing to show when no message could be restored
        if (mMessage == null)
            return;

        // Call-state listening runs only while the screen is resumed; onPause stops it.
        if (mTelePhonymgr != null) {
            mTelePhonymgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // Refreshes whether a call holds the audio mode before the speaker is changed below.
        mfromActiveCall = isFromActiveCall(this);

        // Set by the add-to-contact action or the contacts observer: reload the caller's details
        // in case a contact was added or changed.
        if (mAddTocontact) {
            mAddTocontact = false;
            mContactName = ContactUtils.getContactName(getContentResolver(), mMessage.mDisplayName);
            if (mContactName != null) {
                mNameText.setText(mContactName);
                QuickContactBadge quickcontactbadge = (QuickContactBadge) findViewById(R.id.message_contact_picture);
                Bitmap bitmap = ContactUtils.getContactPhotoBitmap(getContentResolver(),
                        mMessage.mDisplayName);
                if (bitmap != null) {
                    bitmap = Utility.createContactThumbnail(bitmap);
                    quickcontactbadge.setImageBitmap(bitmap);
                }
                String location = ContactUtils.getContactCityState(getContentResolver(),
                        mMessage.mDisplayName);
                if (location != null) {
                    mLocationText.setText(location);
                }
                int number_type = ContactUtils
                        .getContactNumberType(getContentResolver(), mMessage.mDisplayName);
                CharSequence phoneType = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        getResources(), number_type, "");
                mPhoneType.setText(phoneType.toString());
                // Once the number belongs to a contact, adding it again is no longer offered.
                mContactMenuItem.setEnabled(false);
            }
        }
        // Registered on every resume and unregistered in onPause, with isReceiverRegistered
        // keeping the two in step.
        registerToSMSMMSReceiver();
        // Landscape at resume time gets the same menu and button-bar handling as
        // onConfigurationChanged.
        if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            mLandScape = true;
            invalidateOptionsMenu();
            findViewById(R.id.button_action_bar).setVisibility(View.GONE);
        }

        if (mAudioManager != null && !mfromActiveCall) {
            // Reapplies the saved speaker state each time the screen returns, unless a call holds
            // the audio, and sets the icon to match.
            mAudioManager.setSpeakerphoneOn(mSpeakerStateOn);
            updateSpeakerButton();
        }
    }

    /**
     * Listens for incoming SMS and WAP push broadcasts; with the ringer in normal mode playback
     * pauses and resumes 2000 ms later, while in silent or vibrate mode playback goes on.
     */
    private void registerToSMSMMSReceiver() {
        IntentFilter smsReceiverIntentFilter = new IntentFilter();
        smsReceiverIntentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        smsReceiverIntentFilter.addAction("android.provider.Telephony.WAP_PUSH_RECEIVED");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    // Pause VVM message play
                    if (isPlaying()) {
                        pause();
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                // Resumes only while the screen is still in front (the receiver is
                                // registered from onResume to onPause) and nothing restarted
                                // playback in the meantime; play starts the still-prepared player.
                                if(!isPlaying() && isReceiverRegistered){
                                    play();
                                }
                            }
                        }, 2000);
                    }
                    break;
                default:
                    break;
                }
            }
        };
        registerReceiver(mReceiver, smsReceiverIntentFilter);
        isReceiverRegistered = true;
    }

    // Leave when the required permissions have been revoked
    @Override
    protected void onStart() {
        super.onStart();
        // VVMActivity.show opens the main screen in place of this one.
        if(!PermissionUtils.hasRequiredPermissions(this)) {
            VVMActivity.show(this);
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Leaving the screen pauses playback and gives up audio focus, call-state listening and
        // the SMS receiver; the player stays prepared so play resumes where it stopped.
        if (isPlaying())
            pause();
        mAudioManager.abandonAudioFocus(mAudioFocusListener);
        if (mTelePhonymgr != null)
            mTelePhonymgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (isReceiverRegistered) {
            unregisterReceiver(mReceiver);
            isReceiverRegistered = false;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The seek listener is removed and the contacts observer from onCreate unregistered.
        mSeekBar.setOnSeekBarChangeListener(null);
        mAudioManager.abandonAudioFocus(mAudioFocusListener);
        if (mContactObserver != null)
            getContentResolver().unregisterContentObserver(mContactObserver);
        // The speaker setting is device wide, so it is switched off on exit unless a call held the
        // audio mode at the last check.
        if (mAudioManager.isSpeakerphoneOn() && !mfromActiveCall) {
            mAudioManager.setSpeakerphoneOn(!mAudioManager.isSpeakerphoneOn());
            DisableBlueTooth();
            updateSpeakerButton();
        }
        // The player and a pending delayed player creation end with the screen, however it
        // closes, and so does the headset profile binding.
        mHandler.removeCallbacksAndMessages(null);
        release();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
        }
        super.onDestroy();
    }

    /**
     * The menu item takes precedence; the image button is updated only when no menu item exists.
     */
    private void updatePlayButton() {
        if (mPlayButton != null) {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mPlayButton.setIcon(R.drawable.vvm_control_pause);
            } else {
                mPlayButton.setIcon(R.drawable.vvm_control_play);
            }
        } else if (mPlayImgButton != null) {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mPlayImgButton.setImageResource(R.drawable.vvm_control_pause);
            } else {
                mPlayImgButton.setImageResource(R.drawable.vvm_control_play);
            }
        }
    }

    /**
     * Flips the real speaker state read from AudioManager, not mSpeakerStateOn; during an in-call
     * audio mode nothing changes.
     */
    private void toggleSpeaker() {
        boolean isCurrentSpeakerOn = mAudioManager.isSpeakerphoneOn();
        if(VVM.DEBUG) {
            Log.d(TAG, "toggleSpeaker()=" + !isCurrentSpeakerOn);
        }
        mfromActiveCall = isFromActiveCall(this);
        if (!mfromActiveCall) {
            // SCO is dropped before the speaker comes on so audio leaves the headset.
            if (!isCurrentSpeakerOn)
                DisableBlueTooth();
            mAudioManager.setSpeakerphoneOn(!isCurrentSpeakerOn);
            if (isCurrentSpeakerOn) {
                // Switch back to Bluetooth SCO unless A2DP is on
                if(!mAudioManager.isBluetoothA2dpOn()){
                    EnableBlueTooth();
                }
            }
            updateSpeakerButton();
        }
    }

    /**
     * Icons follow the actual AudioManager state, with the menu item preferred over the image
     * button.
     */
    private void updateSpeakerButton() {
        if (mAudioManager.isSpeakerphoneOn()) {
            if (mSpeakerButton != null) {
                mSpeakerButton.setIcon(R.drawable.vvm_play_control_volume);
            } else if (mSpeakerImgButton != null) {
                mSpeakerImgButton.setImageResource(R.drawable.vvm_play_control_volume);
            }
        } else {
            if (mSpeakerButton != null) {
                mSpeakerButton.setIcon(R.drawable.vvm_play_control_sound_off);
            } else if (mSpeakerImgButton != null) {
                mSpeakerImgButton.setImageResource(R.drawable.vvm_play_control_sound_off);
            }
        }
    }

    /**
     * Clears mIsInitialized, then prepares the message's first attachment on a player made on
     * demand; the outcome arrives in onPrepared or onError.
     */
    private void initializePlayer() {
        if (mMessage == null) {
            return;
        }
        mIsInitialized = false;
        final VVMContent.Attachment[] attachments = VVMContent.Attachment
                .restoreAttachmentsWithMessageId(this, mMessage.mId);
        if (attachments != null && attachments.length != 0 && attachments[0].mContentUri != null) {
            // The work is posted 10 ms later on the main handler, so code after this call, such as
            // setting mAfterCompletion, runs before preparation starts.
            mHandler.postDelayed(() -> {
                if (mMediaPlayer == null) {
                    // FULL_WAKE_LOCK keeps the device awake during playback; a reused player keeps
                    // the wake mode it already has.
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.FULL_WAKE_LOCK);
                }
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnErrorListener(this);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setOnSeekCompleteListener(this);
                // The voice-call stream plays through the earpiece unless the speaker or a
                // Bluetooth SCO link is on, which toggleSpeaker and EnableBlueTooth switch.
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                try {

                    Uri uri = Uri.parse(attachments[0].mContentUri);
                    mMediaPlayer.setDataSource(this, uri);
                    // Preparation is asynchronous; mIsInitialized stays false until onPrepared.
                    mMediaPlayer.prepareAsync();

                } catch (IOException e) {
                    // A failed setup is only logged and leaves mIsInitialized false, so the next
                    // play press goes through initializePlayer again.
                    Log.e(TAG, "Unable to initialize Media Player", e);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Unable to initialize Media Player", e);
                }
            },10);
        } else {
            Toast.makeText(getApplicationContext(), R.string.no_attachment, Toast.LENGTH_LONG).show();
            finish();
            Log.d(TAG, "Finish is called from initializePlayer");
        }
    }

    /**
     * Either prepares the player and relies on onPrepared to start it, or starts it directly.
     */
    private void play() {
        if (mIsInitialized == false) {
            initializePlayer();
        } else {
            start();
        }
    }

    /**
     * Asks for audio focus, then starts the prepared player and the refresh loop; during a phone
     * call it returns right after the focus request.
     */
    private void start() {
        requestAudioFocus();
        if (mActiveCall) {
            return;
        }
        // mPaused must be cleared before queueNextRefresh, which schedules nothing while paused.
        if (mPaused) {
            mPaused = false;
        }
        if (mIsInitialized) {
            // Routes audio to a connected headset over SCO unless A2DP is active; EnableBlueTooth
            // also checks the speaker and SCO state.
            if(!mAudioManager.isBluetoothA2dpOn()){
                EnableBlueTooth();
            }
            mMediaPlayer.start();
        }
        // refreshNow redraws at once and returns the delay until the next redraw, or -1 when there
        // is no position to show.
        queueNextRefresh(refreshNow());
        if (mPlayButton != null || mPlayImgButton != null)
            updatePlayButton();
    }

    /**
     * Starts SCO only when a headset is connected and SCO is not yet on; the volume keys then go
     * back to the default stream.
     */
    private void EnableBlueTooth() {
        // if speaker is turned on then we should not turn on the Bluetooth headset
        if (isBluetoothAudioConnected() && mAudioManager.isBluetoothScoOn() == false
                && mAudioManager.isSpeakerphoneOn() == false) {
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            mAudioManager.setBluetoothScoOn(true);
            mAudioManager.startBluetoothSco();
        }
    }

    /**
     * Reverse of EnableBlueTooth: stops SCO when it is on and a headset is connected, and points
     * the volume keys at the music stream.
     */
    private void DisableBlueTooth() {
        if (isBluetoothAudioConnected() && mAudioManager.isBluetoothScoOn()) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.stopBluetoothSco();
        }
    }

    /**
     * Resets the player to its idle state without freeing it; with mIsInitialized false the next
     * play prepares it again.
     */
    private void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
        }
        mIsInitialized = false;
        updatePlayButton();
    }

    /**
     * Frees the native player and drops the reference so initializePlayer makes a new one, after
     * ending SCO; with no player it only resets state and icons.
     */
    private void release() {
        stop();
        DisableBlueTooth();
        mLastSeekBarPosition = 0;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        updatePlayButton();
    }

    /**
     * Drops SCO first, then pauses; mPaused stops the refresh loop at its next step.
     */
    private void pause() {
        DisableBlueTooth();
        mPaused = true;
        mMediaPlayer.pause();
        updatePlayButton();
    }

    private boolean isPlaying() {
        // No player counts as not playing.
        return mMediaPlayer == null ? false : mMediaPlayer.isPlaying();
    }

    private long duration() {
        if (mMediaPlayer != null && mIsInitialized) {
            return mMediaPlayer.getDuration();
        }
        return -1;
    }

    /**
     * Returns the player position, or an estimate when it has not moved past the last shown one,
     * so the bar keeps moving. The estimate adds one pixel's worth of time, at least 20 ms: a 3000
     * ms message on a 320 px bar gives 9, raised to 20. Returns -1 before preparation.
     */
    private long position() {
        if (mIsInitialized) {

            if(mLastSeekBarPosition < mMediaPlayer.getCurrentPosition()) {
                    mLastSeekBarPosition = mMediaPlayer.getCurrentPosition();
            } else {
                int screenWidth = mSeekBar.getWidth();
                if (screenWidth == 0) {
                    screenWidth = 320; // fallback when the seek bar is not laid out yet
                }
                long mTimePerPixel = mDuration / screenWidth;
                if (mTimePerPixel < 20) {
                    mTimePerPixel = 20;
                }
                mLastSeekBarPosition = mLastSeekBarPosition + mTimePerPixel;
            }
            return mLastSeekBarPosition;

        }
        return -1;
    }

    /**
     * Clamps the target to 0..duration and records it as the shown position before seeking: with a
     * 30000 ms message, -50 becomes 0 and 40000 becomes 30000. Returns -1 before preparation.
     */
    private long seek(long newPos) {
        if (mIsInitialized) {
            if (newPos < 0)
                newPos = 0;
            long duration = mMediaPlayer.getDuration();
            if (newPos > duration)
                newPos = duration;
            mLastSeekBarPosition = newPos;
            mMediaPlayer.seekTo((int) newPos);
            Log.d(TAG, "seek position : " + newPos);
            return newPos;
        }
        return -1;
    }

    /**
     * Dragging seeks live; mPosOverride holds the dragged position for as long as the touch lasts.
     */
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            mLastSeekEventTime = 0;
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }
            // Each user move seeks at once: with mDuration 30000 and progress 250, mPosOverride is
            // 7500 ms and the label gets 7 seconds.
            long now = SystemClock.elapsedRealtime();
            mLastSeekEventTime = now;
            mPosOverride = mDuration * progress / 1000;
            mCurrentTime.setText(Utility.makeMediaPlayerTimeString(VVMMessageActivity.this,
                    mPosOverride / 1000, true));
            seek(mPosOverride);
        }

        public void onStopTrackingTouch(SeekBar bar) {
            // Ending the drag hands the display back to position().
            mPosOverride = -1;
        }
    };

    /**
     * Replaces any pending refresh with one after delay ms; nothing is queued while paused, which
     * stops the loop.
     */
    private void queueNextRefresh(long delay) {
        if (!mPaused) {
            Message msg = mHandler.obtainMessage(REFRESH);
            mHandler.removeMessages(REFRESH);
            mHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Redraws time and seek bar and returns ms until the next redraw, or -1 to stop. The delay is
     * one pixel's worth of time, at least 20 ms, but no later than the next whole second. Example:
     * pos 7250 of 30000 on a 600 px bar gives remainingTimeInSec 750, progress 241 and a 50 ms
     * delay.
     */
    private long refreshNow() {
        long pos = mPosOverride < 0 ? position() : mPosOverride;
        if (pos >= 0) {
            long duration = mDuration;
            long remainingTimeInSec = (1000 - pos % 1000);
            // Redraws only while the next whole second fits in the duration: with duration 30500,
            // pos 30100 fails since 31000 is past it; that case, an unknown duration or no
            // position resets the display to 00:00.
            if (pos <= (duration - remainingTimeInSec) && duration > 0) {
                mCurrentTime.setText(Utility.makeMediaPlayerTimeString(this, pos / 1000, true));
                int progress = (int) (pos * 1000 / mDuration);
                mSeekBar.setProgress(progress);
                int screenWidth = mSeekBar.getWidth();
                if (screenWidth == 0) {
                    screenWidth = 320; // fallback when the seek bar is not laid out yet
                }
                long mTimePerPixel = mDuration / screenWidth;
                // With a coarse pixel step on a long message, the wait is cut to the next whole
                // second so the time label still ticks every second.
                if (mTimePerPixel > remainingTimeInSec) {
                    return remainingTimeInSec;
                }
                if (mTimePerPixel < 20) {
                    mTimePerPixel = 20;
                }
                return mTimePerPixel;
            }
        }
        mCurrentTime.setText("00:00");
        mSeekBar.setProgress(0);
        return -1;
    }

    /**
     * Created on the main thread, so its messages run there; each REFRESH redraws and queues the
     * next one until refreshNow returns -1 or playback is paused.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case REFRESH:
                long next = refreshNow();
                if (next != -1)
                    queueNextRefresh(next);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Turns horizontal flings above the seek bar into moves to the previous or next id in
     * mMessageIds.
     */
    class ProductGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent first, MotionEvent second, float vX, float vY) {
            int[] location = new int[2];
            mSeekBar.getLocationInWindow(location);
            if (first == null || second == null)
                return false;
            final int SWIPE_MAX_OFF_PATH = 250;
            final int SWIPE_THRESHOLD_VELOCITY = 200;
            final float minimumDistance = 150;
            // Rejects flings that drift more than 250 px vertically or that start or end below the
            // top of the seek bar.
            if (Math.abs(first.getY() - second.getY()) > SWIPE_MAX_OFF_PATH) {
                return false;
            }
            if (first.getY() > location[1] || second.getY() > location[1]) {
                return false;
            }

            // A rightward fling of more than 150 px at over 200 px/s goes to the previous message,
            // a leftward one to the next; at either end of the array nothing happens.
            if (second.getX() - first.getX() > minimumDistance
                    && Math.abs(vX) > SWIPE_THRESHOLD_VELOCITY) {
                // Right Swipe
                if (mPosition > 0) {
                    mPosition -= 1;
                    release();
                    playMessages(mMessageIds[mPosition]);
                }
            } else if (first.getX() - second.getX() > minimumDistance
                    && Math.abs(vX) > SWIPE_THRESHOLD_VELOCITY) {
                // Left Swipe
                if(mMessageIds==null)
                    return false;
                if (mPosition < mMessageIds.length - 1) {
                    mPosition += 1;
                    release();
                    playMessages(mMessageIds[mPosition]);
                }
            }
            // Always false, so the fling is not reported as consumed; dispatchTouchEvent returns
            // this value.
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // The player is released after the default back handling has begun finishing the activity.
        super.onBackPressed();
        release();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    /**
     * True only when the headset proxy is bound and lists at least one connected device.
     */
    public boolean isBluetoothAudioConnected() {
        if (mBluetoothHeadset == null) {
            Log.d(TAG, "isBluetoothAudioConnected: ==> FALSE (null mBluetoothHeadset)");
            return false;
        } else {
            return mBluetoothHeadset.getConnectedDevices().size() != 0;
        }
    }

    /**
     * Only sets mAddTocontact; the reload waits for the next onResume, so contact changes made
     * while another app is in front appear on return.
     */
    class ContactContentObserver extends ContentObserver {
        public ContactContentObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            mAddTocontact = true;
        }
    }
}
