/*
 * Drives a dialog for recording a voicemail greeting, playing it back, and saving or discarding
 * it. Recording goes through the shared GreetingRecordHelper, and playback goes through
 * GreetingPlayHelper, which calls back onPreparedPlayer and onGreetingPlayComplete. mTask,
 * mHasPlayableGreeting and mIsInitialized together decide which buttons are enabled and how the
 * seek bar behaves. While recording, a background executor ticks every 10 ms and the seek bar
 * counts elapsed milliseconds until the length limit stops the recording. During playback, a
 * Handler REFRESH loop moves the seek bar in per mille of the played length. newInstance must set
 * the static fields before the dialog is created.
 */
package com.samsung.attvvm.greeting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.samsung.attvvm.R;
import com.samsung.attvvm.utils.Utility;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class GreetingRecordDialogFragment extends DialogFragment implements
        View.OnClickListener, GreetingPlayHelper.Callback {

    private static String TAG = GreetingRecordDialogFragment.class.getName();
    private Task mTask = Task.NONE;

    /**
     * Recording limits in milliseconds; the recording stops once seek bar progress reaches the
     * limit, so a custom greeting stops after 60400 ms, about 6040 ticks of 10 ms.
     */
    private static final int CUSTOM_GREETING_DURATION = 60400;
    private static final int NAME_GREETING_DURATION = 10400;
    /**
     * Static, so every instance of the fragment shares it; newInstance and toggleRecord set it to
     * the recording limit, and onPreparedPlayer replaces it with the player's real length.
     */
    private static int mDuration;
    private static int mType;

    /**
     * Set while playback is paused by the user; queueNextRefresh then posts nothing, so the
     * refresh loop ends.
     */
    private boolean mPaused;
    /**
     * True from onPreparedPlayer until completion or release; position() and seek() return -1
     * while it is false.
     */
    private boolean mIsInitialized;
    private AudioManager mAudioManager;

    private TextView mStartTextView = null; // Current position
    private TextView mEndTextView = null; // Total duration

    private Button mRecordButton = null;
    private SeekBar mSeekBar = null;
    private ImageButton mSpeakerButton = null;
    private ImageButton mPlayButton = null;
    private Button mPositiveButton = null;

    /**
     * Position in milliseconds chosen by the user while dragging the seek bar; -1 means none, and
     * refreshNow then uses position().
     */
    private int mPosOverride = -1;
    /**
     * Estimated playback position in milliseconds, kept by position() and seek().
     */
    private int mLastSeekBarPosition = 0;

    public static final int GREETING_TYPE_CUSTOM = 0;
    public static final int GREETING_TYPE_NAME = 1;

    private static final int REFRESH = 1;
    private static final int STEP = 10;

    /**
     * Static; receives the greeting type when SAVE is pressed.
     */
    private static GreetingRecorderState mRecorderState;
    private ScheduledFuture<?> mScheduleFuture;

    /**
     * Executor period in milliseconds; updateSeekbar also adds this value per tick, so the counter
     * tracks elapsed recording time in milliseconds.
     */
    private static final int PROGRESS_UPDATE_INTERNAL = 10;
    private static final int PROGRESS_UPDATE_INITIAL_INTERVAL = 10;

    public enum Task {
        RECORDING, PLAYING, PAUSED, NONE
    }

    /**
     * Progress counter driven by updateSeekbar during recording; reset to 0 when a recording
     * starts.
     */
    int mSeekBarCurrentPosition = 0;
    private boolean mHasPlayableGreeting = false;

    /**
     * Single thread; releaseResources shuts it down for good, after which scheduleSeekbarUpdate
     * schedules nothing.
     */
    private final ScheduledExecutorService mExecutorService = Executors
            .newSingleThreadScheduledExecutor();

    public static GreetingRecordDialogFragment newInstance(
            final GreetingRecorderState greetingState, int greetingType) {

        // Arguments are kept in static fields, not in the Bundle, so every instance shares them
        // and a later call changes them for all.
        mRecorderState = greetingState;
        mType = greetingType;
        mDuration = greetingType == GREETING_TYPE_CUSTOM ? CUSTOM_GREETING_DURATION
                : NAME_GREETING_DURATION;

        final GreetingRecordDialogFragment frag = new GreetingRecordDialogFragment();

        final Bundle args = new Bundle();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the record button background on each resume, so a change to the system setting
        // shows up.
        setButtonBackgrounds(getActivity(), mRecordButton);
    }

    /**
     * Show/Hide background for button
     *
     * @param context
     * @param button
     */
    public static void setButtonBackgrounds(Context context, View button) {
        // A value above 0 selects the visible background; a missing setting reads as 0 and selects
        // the hidden one.
        if (Settings.System.getInt(context.getContentResolver(),
                "show_button_background", 0) > 0) {
            button.setBackground(context
                    .getDrawable(R.drawable.tw_btn_show_action_text_background_recorder));
        } else {
            button.setBackground(context
                    .getDrawable(R.drawable.tw_btn_hide_action_text_background_recorder));
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        View contentView = LayoutInflater.from(getActivity()).inflate(
                R.layout.greeting_dialog_content, null);

        mPlayButton = (ImageButton) contentView.findViewById(R.id.btn_togglePlay);
        mPlayButton.setOnClickListener(this);

        mSpeakerButton = (ImageButton) contentView.findViewById(R.id.btn_speaker);
        mSpeakerButton.setOnClickListener(this);

        mRecordButton = (Button) contentView.findViewById(R.id.btn_record);
        mRecordButton.setOnClickListener(this);

        mStartTextView = (TextView) contentView.findViewById(R.id.textView_start);

        mEndTextView = (TextView) contentView.findViewById(R.id.textView_end);
        // Show the maximum greeting length
        mEndTextView.setText(Utility.makeMediaPlayerTimeString(getActivity(), mDuration / 1000, true));

        mSeekBar = (SeekBar) contentView.findViewById(R.id.greeting_seekBar);
        // Until playback is prepared, the seek bar range is the recording limit in milliseconds.
        mSeekBar.setMax(mDuration);
        mSeekBar.setOnTouchListener(mSeekBarOnTouchListener);
        mSeekBar.setOnSeekBarChangeListener(mSeekListener);

        mAudioManager = (AudioManager) getActivity().getSystemService(
                Context.AUDIO_SERVICE);

        // Runs before onStart, so mPositiveButton is still null here and only the other buttons
        // are set.
        enableOrDisableButtons();

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity()).setTitle(
                R.string.greetings_record_title).setView(contentView)
                .setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
                            /**
                             * Save button click then report the greeting type
                             */
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                // Reports the type given to newInstance to the listener given
                                // there.
                                mRecorderState.greetingState(mType);
                            }
                        }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {

                    /**
                     * Cancel button click then delete the recorded file
                     */
                    public void onClick(final DialogInterface dialog,
                                        final int whichButton) {
                        GreetingRecordHelper.getInstance().deleteRecordedFile();
                    }
                });
        return dialog.create();
    }

    /**
     * Returns the estimated playback position in milliseconds, or -1 when the player is not
     * prepared. If the player reports a position past the estimate, the estimate jumps to it;
     * otherwise it advances by the duration per seek bar pixel, at least 20 ms, so the bar keeps
     * moving between player updates. Example: a 60000 ms greeting on a 600 px bar advances 100 ms
     * per call.
     */
    private long position() {
        long ret = -1;
        if (mIsInitialized) {
            final MediaPlayer player = GreetingPlayHelper.getInstance().getPlayer();

            if (mLastSeekBarPosition < player.getCurrentPosition()) {
                mLastSeekBarPosition = player.getCurrentPosition();
            } else {
                int width = mSeekBar.getWidth();

                if (width == 0) {
                    // Width is 0 before the bar is laid out, so a fixed width of 320 keeps the
                    // division defined.
                    width = 320;
                }

                long smoothrefreshtime = mDuration / width;
                if (smoothrefreshtime < 20) {
                    smoothrefreshtime = 20;
                }

                mLastSeekBarPosition += smoothrefreshtime;
            }
            ret = mLastSeekBarPosition;
        }

        return ret;
    }

    /**
     * Clamps the target to 0 through the player's duration, moves both the estimate and the player
     * there, and returns the clamped value, or -1 when not prepared. Example: 9000 on a 7500 ms
     * greeting seeks to 7500.
     */
    private long seek(long whereto) {
        if (mIsInitialized) {
            final MediaPlayer player = GreetingPlayHelper.getInstance().getPlayer();

            if (whereto < 0) {
                whereto = 0;
            }

            final long duration = player.getDuration();

            if (whereto > duration) {
                whereto = duration;
            }

            // Without this, a backward seek would leave the estimate ahead of the player and
            // position() would keep extrapolating from the old spot.
            mLastSeekBarPosition = (int) whereto;

            player.seekTo(mLastSeekBarPosition);

            return whereto;
        }

        return -1;
    }

    /**
     * Removes any pending REFRESH before posting, so at most one is queued; posts nothing while
     * paused, which ends the loop.
     */
    private void queueNextRefresh(final long delay) {
        if (!mPaused) {
            final Message message = mHandler.obtainMessage(REFRESH);
            mHandler.removeMessages(REFRESH);
            mHandler.sendMessageDelayed(message, delay);
        }
    }

    /**
     * Shows the position, sets the seek bar in per mille of mDuration, and returns the delay
     * before the next refresh, or -1 to stop the loop. The delay is the time per pixel, raised to
     * at least 20 ms, but never past the next whole second, so the time text changes on time.
     * Example: duration 60000, width 600, pos 1950 gives 100 ms per pixel and 50 ms remaining, so
     * it returns 50.
     */
    @SuppressWarnings("static-access")
    private long refreshNow() {
        long pos = mPosOverride < 0 ? position() : mPosOverride;

        if (pos >= 0 && mDuration > 0) {
            mStartTextView.setText(Utility.makeMediaPlayerTimeString(
                    getActivity(), pos / 1000, true));

            // Example: pos 3000 of 60000 gives progress 50 on the 0 to 1000 range that
            // setMaxDuration sets for playback.
            int progress = (int) (1000 * pos / mDuration);
            Log.d(TAG, "progress : " + progress);
            mSeekBar.setProgress(progress);

            long remaining = 1000 - (pos % 1000);

            int width = mSeekBar.getWidth();
            if (width == 0) {
                width = 320;
            }

            long smoothrefreshtime = mDuration / width;

            if (smoothrefreshtime > remaining) {
                return remaining;
            }

            if (smoothrefreshtime < 20) {
                return 20;
            }

            return smoothrefreshtime;

        }

        // Reached when the player is not prepared; the -1 return stops the handler loop.
        mStartTextView.setText("00:00");
        mSeekBar.setProgress(0);

        return -1;

    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_record:
                toggleRecord();
                break;
            case R.id.btn_speaker:
                toggleSpeaker();
                break;
            case R.id.btn_togglePlay:
                togglePlay();
                break;
        }
    }

    /**
     * Restarts the 10 ms ticker, which posts to mHandler so updateSeekbar runs on the handler's
     * thread rather than the executor's.
     */
    private void scheduleSeekbarUpdate() {
        if (mTask == Task.RECORDING) {
            mSeekBarCurrentPosition = 0;
        }

        // Cancels any earlier ticker first, so two never run at once.
        stopSeekbarUpdate();
        if (!mExecutorService.isShutdown()) {
            mScheduleFuture = mExecutorService.scheduleAtFixedRate(
                    new Runnable() {
                        @Override
                        public void run() {
                            mHandler.post(mSeekBarUpdateTask);
                        }
                    }, PROGRESS_UPDATE_INITIAL_INTERVAL,
                    PROGRESS_UPDATE_INTERNAL, TimeUnit.MILLISECONDS);
        }
    }

    private void stopSeekbarUpdate() {
        if (mScheduleFuture != null) {
            // cancel(false) lets a tick already running finish, and a tick already posted to the
            // handler may still run once.
            mScheduleFuture.cancel(false);
        }
    }

    /**
     * Update Record Button Status
     *
     * @param resId
     *            Image value
     * @param intValue
     *            Button Text value
     */
    private void updateRecordButton(int resId, int intValue) {
        mRecordButton.setText(intValue);
        setIcon(mRecordButton, resId);
        setButtonBackgrounds(getActivity(),mRecordButton);
    }

    /**
     * Starts a new recording or stops the current one
     */
    private void toggleRecord() {
        int icon;
        int text;
        // From NONE or PAUSED this starts a fresh recording, discarding any earlier file and
        // player; from RECORDING it stops the recording.
        if (mTask == Task.NONE || mTask == Task.PAUSED) {
            mLastSeekBarPosition = 0;
            GreetingRecordHelper.getInstance().deleteRecordedFile();
            GreetingPlayHelper.getInstance().releaseResources();
            mIsInitialized = false;
            mHasPlayableGreeting = false;
            // mTask must be RECORDING before the next calls: scheduleSeekbarUpdate then resets the
            // counter to 0, and setMaxDuration sets the range to the limit in milliseconds instead
            // of 1000.
            mTask = Task.RECORDING;
            GreetingRecordHelper.getInstance().startRecording();
            scheduleSeekbarUpdate();
            // Restores the limit, since onPreparedPlayer may have replaced mDuration with an
            // earlier greeting's length.
            mDuration = (mType == GREETING_TYPE_CUSTOM) ? CUSTOM_GREETING_DURATION
                    : NAME_GREETING_DURATION;
            setMaxDuration(mDuration);
            icon = R.drawable.record_stop_icon_enable;
            text = R.string.stop_recording;
        } else {
            if (mTask == Task.RECORDING) {
                // Marking the greeting playable enables play, speaker and SAVE in
                // enableOrDisableButtons.
                mHasPlayableGreeting = true;
                mTask = Task.NONE;
                GreetingRecordHelper.getInstance().stopRecording();
                stopSeekbarUpdate();
            }
            icon = R.drawable.record_icon_enable;
            text = R.string.record;
        }
        enableOrDisableButtons();
        updateRecordButton(icon, text);
    }

    /**
     *  Toggle button for SpeakerButton function
     */
    private void toggleSpeaker() {
        // Flips the device-wide speakerphone state in AudioManager, not only this dialog's, and
        // shows the new state on the icon.
        if (mHasPlayableGreeting) {
            boolean speakerOn = !mAudioManager.isSpeakerphoneOn();
            mAudioManager.setSpeakerphoneOn(speakerOn);
            setIcon(
                    mSpeakerButton,
                    speakerOn ? R.drawable.vvm_play_control_volume
                            : R.drawable.vvm_play_control_sound_off);
        }
    }

    /**
     *  Toggle button for play function
     */
    private void togglePlay() {
        // Pauses when playing. Otherwise it either prepares the player on first use, leaving the
        // refresh loop to onPreparedPlayer, or resumes a prepared player and restarts the loop at
        // once.
        if (mHasPlayableGreeting) {
            if (GreetingPlayHelper.getInstance().isPlaying()) {
                mTask = Task.PAUSED;
                mPaused = true;
                Log.d(TAG, "Greeting Playing");
                GreetingPlayHelper.getInstance().pausePlaying();
            } else {
                mTask = Task.PLAYING;
                mPaused = false;
                Log.d(TAG, "Greeting is not playing");
                if (!mIsInitialized) {
                    // The callback must be set before startPlaying, so onPreparedPlayer and
                    // onGreetingPlayComplete reach this dialog.
                    GreetingPlayHelper.getInstance().setCallback(this);
                    GreetingPlayHelper.getInstance().setMedia(GreetingRecordHelper.getInstance().getRecordedFile());
                    GreetingPlayHelper.getInstance().startPlaying();
                } else {
                    GreetingPlayHelper.getInstance().Play();
                    queueNextRefresh(refreshNow());
                }
            }
            enableOrDisableButtons();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog buttons exist only once the dialog is shown, so SAVE is fetched here and
        // disabled until a greeting is recorded.
        final AlertDialog dlg = (AlertDialog) getDialog();
        if (dlg != null) {
            dlg.setCanceledOnTouchOutside(false);
            mPositiveButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
            mPositiveButton.setEnabled(false);
        }
    }

    @Override
    public void onDestroy() {
        // Detaching the listener stops onProgressChanged from reacting to seek bar changes during
        // teardown.
        mSeekBar.setOnSeekBarChangeListener(null);
        releaseResources();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The dialog does not outlive a pause: recording, playback and the recorded file are
        // dropped and the dialog is dismissed.
        releaseResources();
        dismiss();
        super.onPause();
    }

    /**
     * Release Resources initialized by current context
     */
    private void releaseResources() {
        // After the executor shuts down, the fragment can no longer tick the seek bar; the
        // recorded file is deleted as well.
        mIsInitialized = false;
        stopSeekbarUpdate();
        mExecutorService.shutdown();
        GreetingPlayHelper.getInstance().releaseResources();
        GreetingRecordHelper.getInstance().releaseResources();
        GreetingRecordHelper.getInstance().deleteRecordedFile();
    }

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(final SeekBar bar) {
        }

        public void onProgressChanged(final SeekBar bar, final int progress,
                final boolean fromuser) {

            // While recording, progress is elapsed milliseconds from updateSeekbar; the seek bar
            // clamps it to its max, so it reaches mDuration exactly and the recording stops there.
            if (mTask == Task.RECORDING) {
                mStartTextView.setText(Utility.makeMediaPlayerTimeString(getActivity(), progress / 1000, true));
                if (progress >= mDuration) {
                    Log.d(TAG, "Progress Complete");
                    // maximum length reached, stop recording
                    mTask = Task.NONE;
                    stopSeekbarUpdate();
                    GreetingRecordHelper.getInstance().stopRecording();
                    mHasPlayableGreeting = true;
                    updateRecordButton(R.drawable.record_icon_enable,
                            R.string.record);
                    enableOrDisableButtons();
                }
                return;
            }

            // Ignores programmatic updates from refreshNow, so the bar never seeks itself.
            if (!fromuser) {
                return;
            }

            // Progress is per mille during playback; for example, 250 on an 8000 ms greeting gives
            // 2000 ms.
            mPosOverride = mDuration * progress / 1000;
            mStartTextView.setText(Utility.makeMediaPlayerTimeString(getActivity(), mPosOverride / 1000, true));
            seek(mPosOverride);
        }

        public void onStopTrackingTouch(final SeekBar bar) {
            // Clearing the override hands the position back to position() once dragging ends.
            if (mTask != Task.RECORDING) {
                mPosOverride = -1;
            }
        }
    };

    private final View.OnTouchListener mSeekBarOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returning true consumes the touch, so the bar can be dragged only while playing or
            // paused.
            return (mTask == Task.RECORDING || mTask == Task.NONE);
        }
    };

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // Runs the REFRESH loop: each refresh schedules the next after the delay refreshNow
            // returns, until it returns -1 or playback is paused.
            long next = 0;
            switch (msg.what) {
                case REFRESH:
                    next = refreshNow();
                    if (next != -1) {
                        queueNextRefresh(next);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    //Runnable for Seekbar Update task
    private final Runnable mSeekBarUpdateTask = new Runnable() {
        @Override
        public void run() {
            updateSeekbar();

        }
    };

    /**
     * Update Progress Status on Seekbar
     */
    private void updateSeekbar() {
        // While nothing plays, each 10 ms tick adds 10, so the bar shows elapsed recording time in
        // milliseconds; if the player is playing, its real position is used instead.
        if (GreetingPlayHelper.getInstance().isPlaying()) {
            mSeekBarCurrentPosition = GreetingPlayHelper.getInstance()
                    .getPlayer().getCurrentPosition();
        } else {
            mSeekBarCurrentPosition += PROGRESS_UPDATE_INTERNAL;
        }
        mSeekBar.setProgress(mSeekBarCurrentPosition);
    }

    @Override
    public void onGreetingPlayComplete() {
        // Releasing the player and clearing mIsInitialized makes the next play press prepare the
        // file again from the start; PAUSED keeps the record button enabled.
        mIsInitialized = false;
        mLastSeekBarPosition = 0;
        GreetingPlayHelper.getInstance().releaseResources();
        setIcon(mPlayButton, R.drawable.vvm_control_play);
        mTask = Task.PAUSED;
        enableOrDisableButtons();
    }

    private void setIcon(View v, int resId) {
        // An ImageButton shows the drawable as its image, and a text Button shows it as a left
        // compound drawable; other views are left unchanged.
        if (v instanceof ImageButton) {
            ((ImageButton) v).setImageResource(resId);
        } else if (v instanceof Button) {
            ((Button) v).setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0,
                    0);
        }
    }

    private void enableOrDisableButtons() {
        // Play, speaker and SAVE are enabled only with a recorded greeting; record is disabled
        // only while playing.
        if (mHasPlayableGreeting) {
            mSpeakerButton.setEnabled(true);
            setIcon(
                    mSpeakerButton,
                    mAudioManager.isSpeakerphoneOn() ? R.drawable.vvm_play_control_volume
                            : R.drawable.vvm_play_control_sound_off);

            mPlayButton.setEnabled(true);
            setIcon(
                    mPlayButton,
                    mTask == Task.PLAYING ? R.drawable.vvm_control_pause
                            : R.drawable.vvm_control_play);
        } else {
            mSpeakerButton.setEnabled(false);
            setIcon(mSpeakerButton, R.drawable.vvm_play_control_volume);
            mPlayButton.setEnabled(false);
            setIcon(mPlayButton, R.drawable.vvm_control_play);
        }

        if (mTask == Task.PLAYING) {
            mRecordButton.setEnabled(false);
            setIcon(mRecordButton, R.drawable.record_icon_disable);
        } else {
            mRecordButton.setEnabled(true);
            setIcon(mRecordButton, R.drawable.record_icon_enable);
        }

        // Null until onStart, so calls made from onCreateDialog skip it.
        if (mPositiveButton != null) {
            mPositiveButton.setEnabled(mHasPlayableGreeting);
        }
    }

    private void setMaxDuration(int maxDuration) {
        // During recording the range is milliseconds, so updateSeekbar's counter maps directly;
        // otherwise it is 0 to 1000 per mille, matching refreshNow.
        if (mTask == Task.RECORDING) {
            mSeekBar.setMax(maxDuration);
        } else {
            mSeekBar.setMax(1000);
        }
        // getActivity() returns null once the fragment is detached, and the time text needs a
        // context.
        if (getActivity() != null)
            mEndTextView.setText(Utility.makeMediaPlayerTimeString(getActivity(), maxDuration / 1000, true));
    }

    @Override
    public void onPreparedPlayer(int duration) {
        // Receives the prepared length in milliseconds as mDuration, so per-mille progress and
        // seeking use the real length, then starts the refresh loop.
        mIsInitialized = true;
        mDuration = duration;
        setMaxDuration(duration);
        queueNextRefresh(refreshNow());
    }

}
