/*
 * Shows one sentence in a full-screen dialog, listens to the user read it aloud through the
 * platform SpeechRecognizer, and colours the sentence to show which expected words were heard. The
 * host passes in the sentence, the mode and a listener before showing the dialog. Prev and next
 * ask that listener for a replacement sentence, and the speak button is simply forwarded to it.
 * Pressing the microphone checks the RECORD_AUDIO permission and then starts a fresh recognizer
 * that reports back to this fragment. Those callbacks lock the buttons while recording, animate a
 * feedback image on level changes, and unlock the buttons on end or error. On results, the
 * expected words are greyed and the best-matching hypothesis is marked green.
 */
package tw.com.renberio.scmagazine;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The fragment is itself the RecognitionListener, so every recognizer it creates reports into the
 * same fields and views held here.
 */
public class ReadingSpeechRecognitionDialog extends DialogFragment implements RecognitionListener {
    /**
     * Opaque green ARGB colour, applied in the second pass over the sentence to words of the
     * chosen hypothesis.
     */
    private static final int CORRECT_COLOR_INT = 0xFF00A41E;
    /**
     * Opaque light-grey ARGB colour, applied first to each expected word located in the sentence.
     */
    private static final int GRAY_COLOR_INT = 0xFFc0c0c0;

    private ImageButton mBtnSpeechMicrophone = null;
    private ImageView mImageRecordingFeedback = null;
    private boolean mIsSpeechBeginning = false;
    /**
     * Frame of the recording animation, 0 to 3, mapped to a drawable by refreshMicrophoneIcon; any
     * other value leaves the background as it was.
     */
    private int mSpeechIconIndex = 0;
    private TextView mTextViewMicrophoneHint = null;
    private TextView mTextViewSentence = null;
    /**
     * Time in ms of the last frame change; onRmsChanged compares against it to throttle the
     * animation.
     */
    private long mSoundLevelTime;
    private ReadingSpeechRecognitionActionListener mListener = null;
    /**
     * Trimmed sentence that is displayed and scored; while it is null or empty, results leave the
     * text uncoloured.
     */
    private String mSentenceText = null;

    /**
     * Passed to GlobalHelper.extractEnglishWords to decide how the sentence is split into the
     * words the user must say.
     */
    private boolean mIsVocPharseMode = false;

    private ImageButton mBtnSpeakVoc = null;
    private ImageButton mBtnPrevSentence = null;
    private ImageButton mBtnNextSentence = null;
    /** The recognizer listening now; destroyed before the next one and when the dialog goes. */
    private SpeechRecognizer mRecognizer = null;

    /**
     * Host callbacks. The prev and next methods return the new sentence text, and null or empty
     * means there is none to move to.
     */
    public interface ReadingSpeechRecognitionActionListener {
        void onPressSpeechRecognitionSpeakButton();

        String onPressSpeechRecognitionPrevSentenceButton();

        String onPressSpeechRecognitionNextSentenceButton();

        void onDismissSpeechRecognitionDialog();

        void onSpeechRecognitionStarted();
    }

    public void setActionButtonListener(ReadingSpeechRecognitionActionListener listener) {
        mListener = listener;
    }


    /**
     * A null argument keeps the previous sentence. The new text appears when the dialog is built
     * or the microphone is pressed.
     */
    public void setSentenceText(String sentenceText) {
        if (sentenceText == null)
            return;
        mSentenceText = sentenceText.trim();
    }

    public void setVocPhraseMode(boolean isVocPharseMode) {
        mIsVocPharseMode = isVocPharseMode;
    }

    /**
     * Releases the recognizer so its callbacks no longer reach this fragment's views once it is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRecognizer != null) {
            mRecognizer.destroy();
            mRecognizer = null;
        }
    }

    /**
     * Builds a non-cancelable dialog, so the back key and outside touches don't close it. The back
     * button is the way out, and it also notifies the listener. View fields are filled here and
     * read later by the recognizer callbacks.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.FullScreenDialogStyle);
        RelativeLayout layout = (RelativeLayout) layoutInflater.inflate(R.layout.layout_reading_speech_recognition, null);
        builder.setCancelable(false);
        builder.setView(layout);
        final AlertDialog dialog = builder.create();

        mTextViewSentence = (TextView) layout.findViewById(R.id.textview_sentence);
        // Lets a sentence longer than the view scroll inside it.
        mTextViewSentence.setMovementMethod(new ScrollingMovementMethod());
        mTextViewSentence.setText(mSentenceText);

        mTextViewMicrophoneHint =(TextView) layout.findViewById(R.id.textview_microphone_hint);

        mBtnSpeechMicrophone = (ImageButton) layout.findViewById(R.id.content_btn_microphone);
        if (mBtnSpeechMicrophone != null) {
            mBtnSpeechMicrophone.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Resets to the plain sentence, dropping the colour spans left by the
                            // previous attempt.
                            mTextViewSentence.setText(mSentenceText);
                            // The permission is only checked here, not requested. Without it, a
                            // message is shown and no recognizer is created.
                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                if (mListener != null) {
                                    // The host hears about the start before the recognizer is
                                    // created and begins listening.
                                    mListener.onSpeechRecognitionStarted();
                                }
                                startSpeechRecognizer();
                            } else {
                                GlobalHelper.showMessage(getActivity(), R.string.msg_no_permission_to_start_speech_recognition);
                            }
                        }
                    }
            );
        }
        mImageRecordingFeedback = (ImageView) layout.findViewById(R.id.image_recording_feedback);

        mBtnSpeakVoc = (ImageButton) layout.findViewById(R.id.content_btn_speak_voc);

        if (mBtnSpeakVoc != null) {
            mBtnSpeakVoc.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.onPressSpeechRecognitionSpeakButton();
                            }
                        }
                    }
            );
        }

        mBtnPrevSentence = (ImageButton) layout.findViewById(R.id.content_btn_speech_prev);
        if (mBtnPrevSentence != null) {
            mBtnPrevSentence.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                String sentence = mListener.onPressSpeechRecognitionPrevSentenceButton();
                                // A null or empty reply keeps the current sentence and its spans,
                                // and shows a message instead.
                                if (sentence != null && sentence.length() > 0) {
                                    mSentenceText = sentence.trim();
                                    mTextViewSentence.setText(mSentenceText);
                                } else {
                                    GlobalHelper.showMessage(getActivity(), R.string.msg_cannot_speech_recognition_for_previous_sentence);
                                }
                            }
                            // The hint is reset even when there is no listener or no new sentence.
                            if (mTextViewMicrophoneHint != null) {
                                mTextViewMicrophoneHint.setText(R.string.speech_recognition_microphone_hint1);
                            }
                        }
                    }
            );
        }

        mBtnNextSentence = (ImageButton) layout.findViewById(R.id.content_btn_speech_next);
        if (mBtnNextSentence != null) {
            mBtnNextSentence.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                String sentence = mListener.onPressSpeechRecognitionNextSentenceButton();
                                if (sentence != null && sentence.length() > 0) {
                                    mSentenceText = sentence.trim();
                                    mTextViewSentence.setText(mSentenceText);
                                } else {
                                    GlobalHelper.showMessage(getActivity(), R.string.msg_cannot_speech_recognition_for_next_sentence);
                                }
                            }
                            if (mTextViewMicrophoneHint != null) {
                                mTextViewMicrophoneHint.setText(R.string.speech_recognition_microphone_hint1);
                            }
                        }
                    }
            );
        }

        ImageButton button = (ImageButton)layout.findViewById(R.id.btn_help);
        if (button != null) {
            button.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSpeechHelp();
                        }
                    }
            );
        }
        button = (ImageButton)layout.findViewById(R.id.btn_back);
        if (button != null) {
            button.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is dismissed first, then the host is told.
                            dismiss();
                            if (mListener != null) {
                                mListener.onDismissSpeechRecognitionDialog();
                            }
                        }
                    }
            );
        }
        return dialog;
    }

    /**
     * Opens a separate help dialog whose body is a WebView showing a page bundled in the app's
     * assets. Its close button dismisses only that help dialog.
     */
    private void showSpeechHelp() {
        RelativeLayout layout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.layout_webview_help, null);
        if (layout == null)
            return;
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
        alt_bld.setView(layout);
        final AlertDialog alertDialog = alt_bld.create();
        alertDialog.show();
        Window window = alertDialog.getWindow();
        if (window != null) {
            // A transparent window background lets the inflated layout's own shape show.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        WebView webView = (WebView)layout.findViewById(R.id.content_webview);
        if (webView != null) {
            webView.loadUrl("file:///android_asset/speak1_html.html");
            // Transparent WebView background combined with a software layer type, so the page
            // draws over the clear dialog.
            webView.setBackgroundColor(0x00000000);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        ImageButton btnClose = (ImageButton)layout.findViewById(R.id.btn_close);
        if (btnClose != null) {
            btnClose.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    }
            );
        }
    }

    /**
     * Hides the microphone and disables the other buttons so the sentence can't change
     * mid-recognition. It then asks for free-form US English with up to 6 hypotheses. Any previous
     * recognizer is destroyed first, so a single one is listening at a time. The feedback image
     * restarts at frame 0.
     */
    private void startSpeechRecognizer() {

        if (mBtnSpeechMicrophone != null) {
            mBtnSpeechMicrophone.setVisibility(View.INVISIBLE);
        }
        if (mBtnSpeakVoc != null) {
            mBtnSpeakVoc.setEnabled(false);
        }
        if (mBtnPrevSentence != null) {
            mBtnPrevSentence.setEnabled(false);
        }
        if (mBtnNextSentence != null) {
            mBtnNextSentence.setEnabled(false);
        }

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 6);

        // Destroying the old recognizer stops its listener calls before the new one takes this
        // fragment as listener.
        if (mRecognizer != null) {
            mRecognizer.destroy();
        }
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
        mRecognizer.setRecognitionListener(this);
        mRecognizer.startListening(intent);

        if (mImageRecordingFeedback != null) {
            mImageRecordingFeedback.setVisibility(View.VISIBLE);
        }
        mSpeechIconIndex = 0;
        refreshMicrophoneIcon();
    }

    /**
     * Chooses one of four drawables from mSpeechIconIndex. Nothing happens if the layout has no
     * feedback image.
     */
    private void refreshMicrophoneIcon() {
        if (mImageRecordingFeedback == null)
            return;
        if (0 == mSpeechIconIndex) {
            mImageRecordingFeedback.setBackgroundResource(R.drawable.s_bt_rec3a);
        } else if (1 == mSpeechIconIndex) {
            mImageRecordingFeedback.setBackgroundResource(R.drawable.s_bt_rec3b);
        } else if (2 == mSpeechIconIndex) {
            mImageRecordingFeedback.setBackgroundResource(R.drawable.s_bt_rec3c);
        } else if (3 == mSpeechIconIndex) {
            mImageRecordingFeedback.setBackgroundResource(R.drawable.s_bt_rec3d);
        }
    }

    /**
     * Repeats the locking done in startSpeechRecognizer and switches the hint to the recording
     * text.
     */
    @Override
    public void onReadyForSpeech(Bundle params) {
        if (mBtnSpeakVoc != null) {
            mBtnSpeakVoc.setEnabled(false);
        }
        if (mBtnPrevSentence != null) {
            mBtnPrevSentence.setEnabled(false);
        }
        if (mBtnNextSentence != null) {
            mBtnNextSentence.setEnabled(false);
        }
        if (mBtnSpeechMicrophone != null) {
            mBtnSpeechMicrophone.setVisibility(View.INVISIBLE);
        }
        if (mTextViewMicrophoneHint != null) {
            mTextViewMicrophoneHint.setText(R.string.speech_recognition_recording);
        }
    }

    @Override
    public void onBeginningOfSpeech() {
        // Starts the throttle timer at speech onset. Before any speech, the field holds 0 or an
        // older time, so the first level event advances the frame at once.
        mSoundLevelTime = Calendar.getInstance().getTimeInMillis();
        if (mTextViewMicrophoneHint != null) {
            mTextViewMicrophoneHint.setText(R.string.speech_recognition_recording);
        }
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        long now = Calendar.getInstance().getTimeInMillis();
        // With the last change at 1000 ms, an event at 1200 ms does nothing, because 200 is not
        // over 300. An event at 1350 ms moves to the next frame and stores 1350. After frame 3
        // comes frame 0.
        if (now - mSoundLevelTime > 300) {
            mSoundLevelTime = now;
            mSpeechIconIndex = (mSpeechIconIndex + 1) % 4;
            refreshMicrophoneIcon();
        }
    }

    /**
     * Raw audio buffers are not used.
     */
    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    /**
     * Unlocks the buttons and brings the microphone back. The hint is left for onResults or
     * onError to update.
     */
    @Override
    public void onEndOfSpeech() {
        if (mImageRecordingFeedback != null) {
            mImageRecordingFeedback.setVisibility(View.GONE);
        }
        if (mBtnSpeechMicrophone != null) {
            mBtnSpeechMicrophone.setVisibility(View.VISIBLE);
        }
        if (mBtnSpeakVoc != null) {
            mBtnSpeakVoc.setEnabled(true);
        }
        if (mBtnPrevSentence != null) {
            mBtnPrevSentence.setEnabled(true);
        }
        if (mBtnNextSentence != null) {
            mBtnNextSentence.setEnabled(true);
        }
    }

    /**
     * The error code is not inspected. Any failure restores the controls and shows the second
     * hint.
     */
    @Override
    public void onError(int error) {

        if (mImageRecordingFeedback != null) {
            mImageRecordingFeedback.setVisibility(View.GONE);
        }
        if (mBtnSpeechMicrophone != null) {
            mBtnSpeechMicrophone.setVisibility(View.VISIBLE);
        }
        if (mTextViewMicrophoneHint != null) {
            mTextViewMicrophoneHint.setText(R.string.speech_recognition_microphone_hint2);
        }

        if (mBtnSpeakVoc != null) {
            mBtnSpeakVoc.setEnabled(true);
        }
        if (mBtnPrevSentence != null) {
            mBtnPrevSentence.setEnabled(true);
        }
        if (mBtnNextSentence != null) {
            mBtnNextSentence.setEnabled(true);
        }
    }

    /**
     * The buttons are not touched here; onEndOfSpeech restores them. The third hint is set after
     * scoring, so it replaces the second hint that showSpeechRecognitionResult sets.
     */
    @Override
    public void onResults(Bundle results) {
        if (mImageRecordingFeedback != null) {
            mImageRecordingFeedback.setVisibility(View.GONE);
        }

        // Can be null; showSpeechRecognitionResult returns early on a null or empty list.
        ArrayList<String> resultList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        showSpeechRecognitionResult(resultList);

        if (mTextViewMicrophoneHint != null) {
            mTextViewMicrophoneHint.setText(R.string.speech_recognition_microphone_hint3);
        }
    }

    /**
     * Colours mSentenceText in two passes. First it greys each expected word, then it picks the
     * hypothesis matching the most expected words in order and turns that hypothesis's words
     * green. Early returns leave the hint changed but the sentence plain.
     */
    private void showSpeechRecognitionResult(ArrayList<String> resultList) {


        if (mTextViewMicrophoneHint != null) {
            mTextViewMicrophoneHint.setText(R.string.speech_recognition_microphone_hint2);
        }

        if (resultList == null || resultList.size() == 0)
            return;
        if (mSentenceText == null || mSentenceText.length() == 0)
            return;

        /////// Strip text between '{' and '}'
        String strippedSentence = GlobalHelper.stripBraceContent(mSentenceText);

        /////// Split keywords that you are expected to speak out.
        ArrayList<String> targetWords = GlobalHelper.extractEnglishWords(strippedSentence, mIsVocPharseMode);

        // No expected words means nothing to score, and the sentence stays without spans.
        if (targetWords == null || targetWords.size() == 0)
            return;

        /////// Mark grey color for each English word in this sentence.
        SpannableString text = null;

        // Spans go on the original sentence, including any brace content, at positions found in
        // its lower-case copy.
        text = new SpannableString(mSentenceText);

        String lowerSentence = mSentenceText.toLowerCase();

        // Search start for the next word; stays unchanged when a word isn't found.
        int index = 0;
        // Expected words are searched in order from the cursor. Each accepted match moves the
        // cursor past it, so a repeated word matches its next occurrence.
        for (String a_word: targetWords) {
            String subString = a_word.toLowerCase();
            int position = lowerSentence.indexOf(subString, index);
            // A match is rejected when it starts inside a word: a letter after a letter, or a
            // digit after a digit. Its end is not checked, so "cat" can match the start of "cats".
            // For "cat" in "concat cat", the first hit at 3 follows 'n' and is skipped. The search
            // resumes at 6, finds 7 after a space, and greys 7 to 10.
            while (position >= 0) {
                // Check for how you're expected to speak out is a complete word or part of another word.
                boolean continue_to_find = false;
                // Only check the previous char when the match doesn't start the sentence.
                if (position >= 1) {
                    // Check for if current char is a word character.
                    char c = lowerSentence.charAt(position);
                    // A match starting with another character, such as punctuation, is accepted
                    // whatever precedes it.
                    if (c >= 'a' && c <= 'z') {
                        // Check for if its previous char is a word character.
                        c = lowerSentence.charAt(position - 1);
                        if (c >= 'a' && c <= 'z') {
                            // Find next occurrence
                            continue_to_find = true;
                        }
                    } else if (c >= '0' && c <= '9') {
                        // Check for if its previous char is a digit.
                        c = lowerSentence.charAt(position - 1);
                        if (c >= '0' && c <= '9') {
                            // Find next occurrence
                            continue_to_find = true;
                        }
                    }
                }

                // Skips past the rejected hit and searches again. When no further hit exists, the
                // loop ends and the cursor keeps the advanced value.
                if (continue_to_find) {
                    index = position + subString.length();
                    position = lowerSentence.indexOf(subString, index);
                } else {
                    // The span covers exactly the matched length, so the sentence's own casing is
                    // kept in the display.
                    text.setSpan(new ForegroundColorSpan(GRAY_COLOR_INT), position, position + subString.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
                    index = position + subString.length();
                    break;
                }
            }
        }

        if (text != null) {
            ///////
            /// Find longest correct pairs
            int count = targetWords.size();
            String[] bestSpeechResults = null;
            int longestLength = -1;
            if (count > 0) {
                // Each hypothesis is split on single spaces. Its words are walked with a pointer
                // into targetWords, so matches must appear in target order.
                for(String speechText: resultList){
                    String[] words = speechText.split(" ");
                    // Check word by word.
                    int count_search = 0;
                    int count_found = 0;
                    int index_found = -1;

                    for(String a_speech_word: words) {
                        // Once the pointer has passed the last target, the remaining spoken words
                        // are ignored.
                        if (count_search >= count) {
                            break;
                        }
                        // Search forward from the current position for a target word equal to the speech word, ignoring case.
                        for (; count_search < count; count_search++) {
                            String targetWord = targetWords.get(count_search);
                            if (a_speech_word.compareToIgnoreCase(targetWord) == 0) {
                                break;
                            }
                        }
                        // If a speech word is not found, resume searching right after the last matched target word.
                        if (count_search >= count) {
                            count_search = (index_found >= 0 ? index_found + 1 : 0);
                            continue;
                        }
                        // If a speech word is found, continue with the next target word.
                        count_found++;
                        index_found = count_search;
                        count_search++;
                    }
                    // If it is all match, we won't need further search.
                    if (count_found == count) {
                        bestSpeechResults = words;
                        break;
                    }
                    // Only strictly more matches replace the current best, so ties keep the
                    // earlier hypothesis. If every hypothesis has zero matches, none is chosen and
                    // only the grey spans are shown.
                    if (count_found > 0 && count_found > longestLength) {
                        longestLength = count_found;
                        bestSpeechResults = words;
                    }
                }

                // Every word of the chosen hypothesis is looked up, matched or not, using the same
                // word-start rule and a cursor reset to 0. A word absent from the sentence, like
                // "red" above, adds no span and leaves the cursor where it was.
                if (bestSpeechResults != null && bestSpeechResults.length > 0) {
                    index = 0;
                    for (String a_word: bestSpeechResults) {
                        String subString = a_word.toLowerCase();
                        int position = lowerSentence.indexOf(subString, index);
                        while (position >= 0) {
                            // Check for how you're expected to speak out is a complete word or part of another word.
                            boolean continue_to_find = false;
                            // Only check the previous char when the match doesn't start the sentence.
                            if (position >= 1) {
                                // Check for if current char is a word character.
                                char c = lowerSentence.charAt(position);
                                if (c >= 'a' && c <= 'z') {
                                    // Check for if its previous char is a word character.
                                    c = lowerSentence.charAt(position - 1);
                                    if (c >= 'a' && c <= 'z') {
                                        // Find next occurrence
                                        continue_to_find = true;
                                    }
                                } else if (c >= '0' && c <= '9') {
                                    // Check for if its previous char is a digit.
                                    c = lowerSentence.charAt(position - 1);
                                    if (c >= '0' && c <= '9') {
                                        // Find next occurrence
                                        continue_to_find = true;
                                    }
                                }
                            }
                            if (continue_to_find) {
                                index = position + subString.length();
                                position = lowerSentence.indexOf(subString, index);
                            } else {
                                // The green span is added after the grey one on the same range, so
                                // heard words are shown in green.
                                text.setSpan(new ForegroundColorSpan(CORRECT_COLOR_INT), position, position + subString.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
                                index = position + subString.length();
                                break;
                            }
                        }
                    }
                }

                ///////
                mTextViewSentence.setText(text);
            }
        }
    }

    /**
     * Partial hypotheses are ignored, and the intent does not ask for them.
     */
    @Override
    public void onPartialResults(Bundle partialResults) {

    }

    /**
     * Recognizer events are not used.
     */
    @Override
    public void onEvent(int eventType, Bundle params) {

    }
}
