/*
 * Shows a dialog with two optional HTML-formatted text sections, each with its own header bar, and
 * a close button. newInstance packs both texts into the fragment arguments and onCreateDialog
 * reads them back, so the texts are available again when the fragment is recreated. A section
 * whose text is null or empty is hidden together with its header.
 */
package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class OtherContentDialog extends DialogFragment {

    private static final String GRAMMAR_TEXT_KEY = "GrammarText";
    private static final String REMARK_TEXT_KEY = "RemarkText";

    private String mGrammarText = null;
    private String mRemarkText = null;


    /**
     * Either text may be null or empty; that section is then hidden when the dialog is built.
     */
    public static OtherContentDialog newInstance(String grammarText, String remarkText) {
        OtherContentDialog f = new OtherContentDialog();

        Bundle args = new Bundle();
        args.putString(GRAMMAR_TEXT_KEY, grammarText);
        args.putString(REMARK_TEXT_KEY, remarkText);
        f.setArguments(args);

        return f;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the arguments
        Bundle bundle = getArguments();
        if (null != bundle){
            // A missing key leaves the field null, which hides that section below.
            mGrammarText = bundle.getString(GRAMMAR_TEXT_KEY, null);
            mRemarkText = bundle.getString(REMARK_TEXT_KEY, null);
        }

        // getActivity() must be non-null, which holds while the fragment is attached and building
        // its dialog.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        RelativeLayout rootView = (RelativeLayout)inflater.inflate(R.layout.layout_other_content, null);

        b.setCancelable(false);
        b.setView(rootView);

        final AlertDialog dialog = b.create();
        Window window = dialog.getWindow();
        if (null != window){
            // With a transparent window background only the inflated layout's own background is
            // drawn.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Close button
        ImageButton closeBtn = (ImageButton)rootView.findViewById(R.id.btn_close);
        if (null != closeBtn) {
            closeBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Dismissing through the fragment removes the fragment along with its dialog.
                    dismiss();
                }
            });
        }

        // Grammar
        final TextView textGrammar = (TextView)rootView.findViewById(R.id.text_grammar);
        if (null != textGrammar) {
            if ((null != mGrammarText) && (0 < mGrammarText.length())) {
                // replace line-breaks with HTML <br>
                String htmlText = mGrammarText.replaceAll("\n", "<br>");
                SpannableString sbString = new SpannableString(Html.fromHtml(htmlText));
                textGrammar.setText(sbString);
            }
            else{
                // Null or empty text hides both the text view and its header bar, so no empty
                // section is left showing.
                textGrammar.setVisibility(View.GONE);
                RelativeLayout headerLayout = (RelativeLayout)rootView.findViewById(R.id.layout_grammar_bar);
                if (null !=  headerLayout){
                    headerLayout.setVisibility(View.GONE);
                }
            }
        }

        // Remark
        final TextView textRemark= (TextView)rootView.findViewById(R.id.text_remark);
        if (null != textRemark) {
            if ((null != mRemarkText) && (0 < mRemarkText.length())) {
                // replace line-breaks with HTML <br>
                String htmlText = mRemarkText.replaceAll("\n", "<br>");
                SpannableString sbString = new SpannableString(Html.fromHtml(htmlText));
                textRemark.setText(sbString);
            }
            else{
                // Hidden together with its header bar, as for the grammar section.
                textRemark.setVisibility(View.GONE);
                RelativeLayout headerLayout = (RelativeLayout)rootView.findViewById(R.id.layout_remark_bar);
                if (null !=  headerLayout){
                    headerLayout.setVisibility(View.GONE);
                }
            }
        }

        return dialog;
    }
}
