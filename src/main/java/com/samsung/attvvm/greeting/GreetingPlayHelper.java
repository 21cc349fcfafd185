package com.samsung.attvvm.greeting;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

// TODO: Use Audio Focus to pause playback using headsets
public class GreetingPlayHelper  implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnPreparedListener {

    private static final String TAG = GreetingPlayHelper.class.getSimpleName();

    private MediaPlayer mPlayer = null;
    private String mFileName = null;

    /**
     * Lazy singleton without synchronization; getInstance() is expected to be called from one
     * thread.
     */
    private static GreetingPlayHelper sInstance;
    private Callback mCallback = null;

    private GreetingPlayHelper() {
        mPlayer = null;
        mFileName = null;
        initPlayer();
    }

    public static GreetingPlayHelper getInstance() {
        if (sInstance == null) {
            sInstance = new GreetingPlayHelper();
        }
        return sInstance;
    }

    private void initPlayer() {
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnSeekCompleteListener(this);
        // The voice-call stream plays greetings through the earpiece path rather than the media
        // stream.
        mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
    }

    /** It is used to start continuous playback of a single track of media
      * Prior to invoking this function the destination has to be set using setMedia() 
      */
    public void startPlaying() {
        // stopPlaying() and releaseResources() null the player, so it is rebuilt here; otherwise
        // reset() returns it to Idle so setDataSource() is legal.
        if (mPlayer == null) {
            // If the player is released, initialize it again
            initPlayer();
        } else {
            // Reset MediaPlayer to the Idle state
            mPlayer.reset();
        }

        try {
            // setMedia() must be called first; a null file name makes this throw before
            // prepareAsync().
            mPlayer.setDataSource(mFileName);
            // Asynchronous: playback begins in onPrepared(), which also reports the duration.
            mPlayer.prepareAsync();
        } catch (IOException e) {
            // Only IOException is caught; state or argument errors from setDataSource() propagate
            // to the caller.
            Log.e(TAG, "prepare() failed");
        }
    }

    public void setMedia(String fileName)
    {
        mFileName = fileName;
    }

    /**
     * Stops the media playback and releases the player.
     * A subsequent startPlaying() initializes a new player.
     */
    public void stopPlaying() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    public boolean isPlaying() {
         if (mPlayer == null) {
             return false;
         } else {
             return mPlayer.isPlaying();
         }
     }

    public void pausePlaying() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    /**
     * Resumes a paused player without preparing again; it does nothing after release.
     */
    public void Play() {
        if (mPlayer != null) {
            mPlayer.start();
        }
    }

    public MediaPlayer getPlayer(){
        return mPlayer;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false lets MediaPlayer also call onCompletion() after an error, so the
        // callback sees a finished greeting.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // setCallback() must be called before playback, or this throws NullPointerException.
        mCallback.onGreetingPlayComplete();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The MediaPlayer is now prepared, so start the playback
       mPlayer.start();
       // Notify the callback that the playback of the track just started
       mCallback.onPreparedPlayer(mPlayer.getDuration());
    }

    public void releaseResources() {
        // Reset and release the MediaPlayer
        if (mPlayer != null) {
            // reset() before release() stops any playback in progress before the native resources
            // are freed.
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void setCallback(Callback cb) {
        mCallback = cb;
    }

    public interface Callback {
        void onPreparedPlayer(int totalAudioTime);

        void onGreetingPlayComplete();

    }
}
