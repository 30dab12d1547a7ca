package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Locale;

/*****
 * Reading sleeping playing dialog.
 */
public class ReadingSleepPlayingDialog extends DialogFragment {
    // Memberial definition.
    /**
     * Play whole book or article.
     */
    private static final String PLAY_WHOLE_BOOK_KEY = "IsWholeBook";
    /**
     * Play reading range.
     */
    private static final String PLAY_RANGE_KEY = "PlayRange";
    /**
     * Sleeping minutes.
     */
    private static final String SLEEPING_MINUTES_KEY = "SleepingMinutes";
    /**
     * Default sleeping minutes.
     */
    private static final int DEFAULT_SLEEPING_MINUTES = 15;
    /**
     * Delegate.
     */
    private ReadingSleepPlayingDelegate mDelegate;
    /**
     * The minutes to sleep.
     */
    private int mSleepingMinutes = DEFAULT_SLEEPING_MINUTES;
    /**
     * The flag to play whole book or current article only.
     */
    private boolean mPlayWholeBook = true;
    /**
     * The play range of the book.
     */
    private int mPlayRange;
    /**
     * Text view to show the sleep learning timer.
     */
    private TextView mTextViewCountdown;
    /**
     * Button pause/resume.
     */
    private Button mBtnPauseResume;
    /**
     * Handler.
     */
    private Handler mHandler = new Handler();
    /**
     * Interval to update sleep learning timer, unit is millisecond.
     */
    private static final int UPDATE_TIMER_INTERVAL = 200;
    /**
     * The flag to indicate if learning is paused.
     */
    private boolean mIsPlayingPaused = false;
    /**
     * The time when play begins or resumed.
     */
    private Calendar mCalBeginTime;
    /**
     * The elapsed milli-seconds for a continuous play.
     */
    private long mElapseMilliSeconds;
    /**
     * Reading sleep learning timer.
     */
    private Runnable mUpdateTimer = new Runnable() {
        @Override
        public void run() {
            // Get current time.
            Calendar calNow = Calendar.getInstance();

            // Calculate elapsed time in milli-second.
            long elapseMilliSeconds = calNow.getTimeInMillis() - mCalBeginTime.getTimeInMillis();
            // Restore elapsed time and current calendar.
            mElapseMilliSeconds += elapseMilliSeconds;
            mCalBeginTime = calNow;

            // Calculate how long it is already.
            int elapseSeconds = (int) (mElapseMilliSeconds / 1000);

            // Ends once the elapsed time reaches the whole sleep time, e.g. 15 minutes ends at 900
            // seconds. Zero or negative minutes end on the first tick.
            if (!(elapseSeconds < (mSleepingMinutes * 60))) { // Time is up!!
                // Clamp so the final display reads exactly the set time, e.g. 905 seconds shows
                // 15:00 rather than 15:05.
                elapseSeconds = mSleepingMinutes * 60;
                // Show the full sleeping time.
                int minutes = elapseSeconds / 60;
                int seconds = elapseSeconds % 60;
                if (mTextViewCountdown != null) {
                    mTextViewCountdown.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
                }
                // Finish the sleep player.
                if (mDelegate != null) {
                    mDelegate.cancelSleepLearning();
                }

                // Dismiss dialog.
                if (isStateSaved()) {
                    dismissAllowingStateLoss();
                } else {
                    dismiss();
                }
            } else { // Continue playing.
                // Show elapsed time.
                int minutes = elapseSeconds / 60;
                int seconds = elapseSeconds % 60;
                if (mTextViewCountdown != null) {
                    mTextViewCountdown.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
                }
                // Only this branch posts again, so the timer stops by itself once time is up.
                if (mHandler != null) {
                    mHandler.postDelayed(mUpdateTimer, UPDATE_TIMER_INTERVAL);
                }
            }
        }
    };

    /**
     * Stops the timer with the dialog; a recreated dialog starts it again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mUpdateTimer);
    }

    /**
     * Set delegate.
     */
    public void setDelegate(final ReadingSleepPlayingDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Prepare a new instance of the dialog.
     */
    public static ReadingSleepPlayingDialog newInstance(final int sleepingMinutes,
                                                        final boolean playWholeBook,
                                                        final int playRange) {
        ReadingSleepPlayingDialog dialog = new ReadingSleepPlayingDialog();

        Bundle bundle = new Bundle();
        // Set the minutes to sleep.
        bundle.putInt(SLEEPING_MINUTES_KEY, sleepingMinutes);
        // Set play whole book mode.
        bundle.putBoolean(PLAY_WHOLE_BOOK_KEY, playWholeBook);
        // Set playing range.
        bundle.putInt(PLAY_RANGE_KEY, playRange);

        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * Cancel sleep playing.
     */
    public void cancelSleepPlaying() {
        // Remove callbacks and dismiss myself.
        mHandler.removeCallbacks(mUpdateTimer);
        // Callbacks are removed first, so no tick can run after the delegate has been told to
        // cancel.
        if (null != mDelegate) { // If delegate exists, call it.
            mDelegate.cancelSleepLearning();
        }
        dismiss();
    }

    /**
     * Pause sleep playing.
     */
    public void pauseSleepPlaying() {
        // Repeated calls do nothing. This only pauses and never resumes.
        if (!mIsPlayingPaused) {
            // Stop the timer.
            mHandler.removeCallbacks(mUpdateTimer);

            mIsPlayingPaused = true;

            // Call delegate's pause method.
            if (null != mDelegate) { // If delegate exists, call it.
                mDelegate.pauseSleepLearning();
            }

            if (mBtnPauseResume != null) {
                mBtnPauseResume.setText(R.string.msg_resume_sleep_learning);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Set sleep default values.
        if (null != args) {
            // Arguments are read here so they still apply after the fragment is recreated. A
            // missing key gives 15 minutes, false and 0.
            mSleepingMinutes = args.getInt(SLEEPING_MINUTES_KEY, DEFAULT_SLEEPING_MINUTES);
            mPlayWholeBook = args.getBoolean(PLAY_WHOLE_BOOK_KEY);
            mPlayRange = args.getInt(PLAY_RANGE_KEY);
        }

        // Inflate default layout.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The layout is inflated without a parent because AlertDialog attaches it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.FullScreenDialogStyle);

        // Inflate the sleep playing layout.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.layout_reading_sleep_playing, null);

        // An outside touch must not close the dialog, since that would skip stopping the timer and
        // the delegate.
        builder.setCancelable(false);
        builder.setView(layout);

        AlertDialog dialog = builder.create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {//键盘按下拦截监听
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                int key = event.getKeyCode();
                int action = event.getAction();
                // Back is consumed on both down and up, so only the cancel button or the timeout
                // closes the dialog.
                if (KeyEvent.KEYCODE_BACK == key) {//捕捉返回键盘
                    return true;
                }else if(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ==key){
                    // Toggle only on ACTION_DOWN so one press flips the state once. The matching
                    // up event is still consumed.
                    if(action == KeyEvent.ACTION_DOWN) {
                        togglePauseResume();
                    }
                    return true;
                }
                return false;
            }
        });

        Window window = dialog.getWindow();
        if (null != window) {
            // A transparent window lets the layout's own background show at full screen.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Set button cancel look up.
        Button btnCancel = (Button) layout.findViewById(R.id.btn_cancel);
        if (null != btnCancel) {
            btnCancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Remove callbacks and dismiss myself.
                        mHandler.removeCallbacks(mUpdateTimer);
                        if (null != mDelegate) { // If delegate exists, call it.
                            mDelegate.cancelSleepLearning();
                        }
                        dismiss();
                    }
                }
            );
        }

        // Set sleeping message.
        TextView textViewMessage = (TextView) layout.findViewById(R.id.textview_message);
        if (null != textViewMessage) {
            String strMessage = getString(R.string.msg_sleep_learning_message);
            String strPlayWholeBook = mPlayWholeBook ? getString(R.string.msg_play_range_all)
                    : getString(R.string.msg_play_range_article);
            String strPlayRange;
            // 2 means bookmark range and 1 means A-B range. Any other value means the full range.
            if (2 == mPlayRange) {
                strPlayRange = getString(R.string.msg_sleep_learning_range_bookmark);
            } else if (1 == mPlayRange) {
                strPlayRange = getString(R.string.msg_sleep_learning_range_ab);
            } else {
                strPlayRange = getString(R.string.msg_sleep_learning_range_all);
            }

            // The message format takes three values in this order: a string, an integer of minutes
            // and a string.
            textViewMessage.setText(String.format(Locale.getDefault(),
                    strMessage, strPlayWholeBook, mSleepingMinutes, strPlayRange));
        }

        // Prepare the timer and reset it to 00:00.
        mTextViewCountdown = (TextView) layout.findViewById(R.id.textview_countdown);
        if (null != mTextViewCountdown) {
            mTextViewCountdown.setText("00:00");
            // The timer starts only when the countdown view exists. Without it the session never
            // times out here.
            mCalBeginTime = Calendar.getInstance();
            mElapseMilliSeconds = 0;
            mIsPlayingPaused = false;
            // If the dialog is recreated, this runs again and restarts the count from zero.
            mHandler.postDelayed(mUpdateTimer, UPDATE_TIMER_INTERVAL);
        }

        // Set button pause/resume onClick listener.
        mBtnPauseResume = (Button) layout.findViewById(R.id.btn_pause);
        if (null != mBtnPauseResume) {
            mBtnPauseResume.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        togglePauseResume();
                    }
                }
            );
        }

        return dialog;
    }
    /**
     * 暫停繼續的方法
     */
    private void togglePauseResume() {
        // The flag is flipped first, so the branches below act on the new state.
        mIsPlayingPaused = !mIsPlayingPaused;
        // Pause/resume button.
        if (mIsPlayingPaused) { // Paused now.
            // Call delegate's pause method.
            if (null != mDelegate) { // If delegate exists, call it.
                mDelegate.pauseSleepLearning();
            }
            mBtnPauseResume.setText(R.string.msg_resume_sleep_learning);
            mHandler.removeCallbacks(mUpdateTimer);
        } else { // Resumed now.
            // Call delegate's resume method.
            if (null != mDelegate) { // If delegate exists, call it.
                mDelegate.resumeSleepLearning();
            }
            mBtnPauseResume.setText(R.string.msg_pause_sleep_learning);
            // Reset recorded time.
            mCalBeginTime = Calendar.getInstance();
            mHandler.postDelayed(mUpdateTimer, UPDATE_TIMER_INTERVAL);
        }
    }

    /**
     * Delegation definition.
     */
    public interface ReadingSleepPlayingDelegate {
        /**
         * Cancel sleep learning delegation.
         */
        void cancelSleepLearning();

        public void pauseSleepLearning();

        public void resumeSleepLearning();
    }
}
