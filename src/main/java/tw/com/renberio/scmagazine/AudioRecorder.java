/*
 * Records microphone audio to one fixed 3GP file in the app's external cache and plays that same
 * file back, reporting outcomes through two listener interfaces. The constructor fixes the file
 * path and makes the newest instance the shared one. startRecording and stopRecording manage one
 * MediaRecorder, while startPlaying and stopPlaying manage one MediaPlayer. Each recording writes
 * to the same path, so playback uses the latest take, and clearRecordedFile deletes it. If the
 * cache directory was missing at construction, the path stays null and both start methods report
 * failure.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import tw.com.ralvotra.utility.FileUtility;

public class AudioRecorder {

    private Context mContext;

    // Audio recording instances and flags
    private MediaRecorder mRecorder;
    /**
     * Null when no external cache directory existed at construction; both start methods then
     * report failure at once.
     */
    private String mSavedFilename = null;
    /**
     * Blocks a second recording while one is active; cleared by stopRecording or when
     * prepare/start fails.
     */
    private boolean mIsRecording = false;

    // Audio playback instances and flags
    private MediaPlayer mMediaPlayer = null;

    // Singleton pattern - Shared instance
    private static AudioRecorder _sharedInstance;

    // Public method for obtaining shared instance
    public static AudioRecorder getSharedInstance() {
        // Returns the most recently constructed instance, or null if none has been built yet.
        return _sharedInstance;
    }

    public AudioRecorder(Context context) {

        // Store context - and shared instance while we are at it
        mContext = context;
        _sharedInstance = this;

        // getExternalCacheDir can return null when external storage is unavailable, which leaves
        // mSavedFilename null.
        File file = context.getExternalCacheDir();
        if (file != null && file.exists()) {
            mSavedFilename = String.format(Locale.getDefault(), "%s/audiorecord.3gp", file.getAbsolutePath());
        }
    }

    public void startRecording(final int duration, final AudioRecorderRecordingListener recordListener) {

        // A second start while recording, or a missing path, is reported as failure and leaves the
        // current recorder untouched.
        if (mIsRecording || mSavedFilename == null) {
            if (recordListener != null)
                recordListener.onRecordingFailed();
            return;
        }

        // MediaRecorder needs this setter order: the source, then the output format, then the file
        // and encoder, all before prepare.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mSavedFilename);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // duration is in milliseconds; reaching it fires onInfo with MAX_DURATION_REACHED, but
        // mIsRecording stays true until stopRecording is called.
        mRecorder.setMaxDuration(duration);
        mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED == what && recordListener != null)
                    recordListener.onRecordingReachMaxDuration();
            }
        });

        // Set before prepare so the catch block can clear it and the check below picks the
        // matching callback.
        mIsRecording = true;

        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
            mIsRecording = false;
            // Releasing the failed recorder lets a later start build a fresh one.
            mRecorder.release();
            mRecorder = null;
        }

        if (mIsRecording) {
            if (recordListener != null)
                recordListener.onRecordingStarted();
        } else {
            if (recordListener != null)
                recordListener.onRecordingFailed();
        }
    }

    public void stopRecording() {

        // Cleared first, so isRecording reads false even when no recorder exists.
        mIsRecording = false;

        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }

    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public void clearRecordedFile() {
        if (mSavedFilename != null) {
            FileUtility.deleteFile(mSavedFilename);
        }
    }

    public interface AudioRecorderRecordingListener {
        void onRecordingStarted();
        void onRecordingReachMaxDuration();
        void onRecordingFailed();
    }

    public void startPlaying(final AudioRecorderPlaybackListener playbackListener) {

        // Reports failure when there is no path or no recorded file yet, for example before the
        // first recording.
        if (mSavedFilename == null || !FileUtility.isFileExist(mSavedFilename)) {
            if (playbackListener != null)
                playbackListener.onPlayRecordedAudioFailed();
            return;
        }

        mMediaPlayer = new MediaPlayer();
        // STREAM_MUSIC routes playback through the media volume stream.
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        boolean isPlaybackStarted = true;
        try {
            mMediaPlayer.setDataSource(mSavedFilename);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IllegalArgumentException | SecurityException | IOException | IllegalStateException e) {
            isPlaybackStarted = false;
            e.printStackTrace();
        }

        // The listener is attached even when start failed; on completion it releases the player
        // through stopPlaying and then reports completion.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mMediaPlayer.start();
                mMediaPlayer.pause();
                stopPlaying();
                if (playbackListener != null) {
                    playbackListener.onPlayRecordedAudioCompleted();
                }
            }
        });

        if (isPlaybackStarted) {
            if (playbackListener != null)
                playbackListener.onPlayRecordedAudioStarted();
        } else {
            if (playbackListener != null)
                playbackListener.onPlayRecordedAudioFailed();
        }

    }

    public void stopPlaying() {

        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

    }

    public boolean isPlayingRecordedAudio() {
        // Reads false after stopPlaying, because the player reference is nulled on release.
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public interface AudioRecorderPlaybackListener {
        void onPlayRecordedAudioStarted();
        void onPlayRecordedAudioCompleted();
        void onPlayRecordedAudioFailed();
    }

}
