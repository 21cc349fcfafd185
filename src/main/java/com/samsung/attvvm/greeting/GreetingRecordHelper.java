/*
 * Records a greeting from the microphone as AMR-NB into one fixed file in a folder on external
 * storage, through a single shared instance. startRecording creates a MediaRecorder, stopRecording
 * and releaseResources free it, and deleteRecordedFile removes the file at the same path.
 */
package com.samsung.attvvm.greeting;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class GreetingRecordHelper {

    private static final String FILE_FORMAT_EXT = ".amr";

    private MediaRecorder mRecorder = null;
    private String mFileName = null;
    private static GreetingRecordHelper sInstance;

    private static final String VVM_RECORDER_FOLDER = "AttVvm";

    /**
     * Creates the shared helper on first use; every caller gets the same recorder and file name.
     */
    public static GreetingRecordHelper getInstance() {
        if (sInstance == null) {
            sInstance = new GreetingRecordHelper();
        }

        return sInstance;
    }

    private GreetingRecordHelper() {
    }

    /**
     * Creates the folder when missing and always yields the same path, so each recording
     * overwrites the last and deleteRecordedFile works without a recording.
     */
    private String getFilename() {
        String filepath = Environment.getExternalStorageDirectory().getPath();
        File file = new File(filepath, VVM_RECORDER_FOLDER);
        if (!file.exists()) {
            file.mkdirs();
        }

        mFileName = (file.getAbsolutePath() + "/vvm_greeting_record" + FILE_FORMAT_EXT);
        return mFileName;
    }

    public void stopRecording() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // stop throws when no audio has been received yet; the file then holds no
                // recording and is deleted.
                e.printStackTrace();
                deleteRecordedFile();
            } finally {
                // Runs whether stop succeeded or threw, so the recorder is freed and its reference
                // dropped.
                releaseResources();
            }
        }
    }

    public void startRecording() {
        // MediaRecorder needs the source, then the format, then the encoder and output file before
        // prepare, and prepare before start.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mRecorder.setOutputFile(getFilename());
        mRecorder.setOnErrorListener(mErrorListener);
        mRecorder.setOnInfoListener(mInfoListener);

        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Null until getFilename has run through startRecording or deleteRecordedFile.
     */
    public String getRecordedFile() {
        return mFileName;
    }

    public void deleteRecordedFile() {
        File file = new File(getFilename());
        if (file.exists())
            file.delete();
    }

    public void releaseResources() {
        if (mRecorder != null) {
            // reset returns the recorder to idle before release, and nulling the field lets later
            // calls skip it.
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
    }

    private static final MediaRecorder.OnErrorListener mErrorListener = new MediaRecorder.OnErrorListener() {
        public void onError(final MediaRecorder mr, final int what, final int extra) {
            // The helper's recorder is the one in error; releasing it through the helper also
            // drops the reference, so a later stop or release does not touch it again.
            getInstance().releaseResources();
        }
    };

    private static final MediaRecorder.OnInfoListener mInfoListener = new MediaRecorder.OnInfoListener() {
        public void onInfo(final MediaRecorder mr, final int what, final int extra) {
        }
    };

}
