/*
 * Shows a full-screen form for a product code and sends it, with the member account and device ID
 * kept in the fragment arguments, as a GET to the registration URL. The request runs in a
 * GenericDownloadAsyncTask with a waiting message; parsePCodeReply reads the reply through
 * PCodeXmlHandler, and the outcome goes to the listener set with setListener. The dialog closes
 * only after a reply that grants at least one book, so a failure leaves it open for another try.
 */
package tw.com.renberio.scmagazine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Lets a member type a product code (PCode) and registers it with the server for this device. The
 * server answers with the books the code grants, which go to the listener as comma-joined book IDs;
 * otherwise the listener gets the server's error text ("0" means no error to show).
 */
public class InputPCodeDialog extends DialogFragment {

    public interface RegisterPCodeListener {
        void onRegisterPCodeSuccessfully(String szPCodeBookIDs);
        void onRegisterPCodeFailed(String szAlertMsg);
    }

    private static final String DEVICE_ID_KEY = "DeviceID";
    private static final String MEMBER_ACCOUNT_KEY = "MemberAccount";

    private RegisterPCodeListener mListener = null;
    private EditText mEditInputPCode = null;

    /**
     * The IDs go into the arguments Bundle rather than into fields, so they are still there when
     * the system recreates the fragment.
     */
    public static InputPCodeDialog newInstance(String szDeviceID, String szMemberAccount) {
        InputPCodeDialog dialog = new InputPCodeDialog();
        Bundle args = new Bundle();
        args.putString(DEVICE_ID_KEY, szDeviceID);
        args.putString(MEMBER_ACCOUNT_KEY, szMemberAccount);
        dialog.setArguments(args);

        return dialog;
    }

    public void setListener(RegisterPCodeListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout dialogView = (RelativeLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.layout_input_pcode, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.FullScreenDialogStyle);
        builder.setCancelable(false);
        builder.setView(dialogView);

        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the inflated layout draw its own frame instead
            // of the default dialog panel.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        mEditInputPCode = dialogView.findViewById(R.id.edit_input_pcode);

        Button btnRegister = dialogView.findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPressRegisterButton();
            }
        });

        ImageButton btnClose = dialogView.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return dialog;
    }

    private void onPressRegisterButton() {
        Bundle args = getArguments();
        String szDeviceID = args != null ? args.getString(DEVICE_ID_KEY) : null;
        String szMemberAccount = args != null ? args.getString(MEMBER_ACCOUNT_KEY) : null;
        // Surrounding spaces are trimmed before the code is encoded and sent.
        String szPCode = mEditInputPCode.getText().toString().trim();
        String szUrl;

        try {
            // Each value is URL-encoded as UTF-8 and fills the format string in the order account,
            // device ID, code.
            szUrl = String.format(Locale.getDefault(), getString(R.string.url_sc_register_pcode),
                    URLEncoder.encode(String.valueOf(szMemberAccount), "utf-8"),
                    URLEncoder.encode(String.valueOf(szDeviceID), "utf-8"),
                    URLEncoder.encode(szPCode, "utf-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not reached in practice; it
            // sends nothing.
            return;
        }

        // The Activity is captured once so the callbacks can still read strings from it after the
        // dialog is dismissed.
        final Activity activity = getActivity();
        GenericDownloadAsyncTask task = new GenericDownloadAsyncTask(activity, new GenericDownloadAsyncTask.GenericDownloadListener() {
            @Override
            public void onGenericDownloadSuccessfully(String result) {
                String[] error = new String[1];
                String szBookIDs = parsePCodeReply(result, error);

                if (szBookIDs != null) {
                    // Only a grant closes the dialog; every failure path leaves it open for the
                    // member to retry.
                    dismiss();

                    if (mListener != null)
                        mListener.onRegisterPCodeSuccessfully(szBookIDs);
                } else if (mListener != null) {
                    // error[0] carries the server's own text when the reply was readable;
                    // otherwise a generic reply-error message is shown.
                    mListener.onRegisterPCodeFailed(error[0] != null ? error[0] :
                            activity.getString(R.string.msg_pcode_reply_error));
                }
            }

            @Override
            public void onGenericDownloadConnectionFailure() {
                // This also covers non-200 replies, since httpRequest gives null for both.
                if (mListener != null)
                    mListener.onRegisterPCodeFailed(activity.getString(R.string.msg_sc_connection_fail));
            }
        }, getString(R.string.msg_please_wait));
        task.execute(szUrl);
    }

    /**
     * Reads a PCode reply of the server (&lt;mebooks&gt; with &lt;eBook&gt;&lt;bid&gt; entries and an
     * &lt;error&gt; text). Returns the comma-joined book IDs, or null with the error text (null when
     * the reply cannot be read) in error[0].
     */
    static String parsePCodeReply(String result, String[] error) {
        // Null or empty replies return before error[0] is set, so the caller sees it still null.
        if (result == null || result.length() == 0)
            return null;

        PCodeXmlHandler handler = new PCodeXmlHandler();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(new StringReader(result)), handler);
        } catch (Exception e) {
            e.printStackTrace();
            // A malformed reply also leaves error[0] untouched.
            return null;
        }

        // The error text is read even when books were granted; the caller uses it only when no
        // book ID results.
        error[0] = handler.getErrorMessage();
        StringBuilder sb = new StringBuilder();
        for (BookItem book : handler.getArrayOfBooks()) {
            // Entries with a missing or empty bid are skipped, so bids A1, empty and B2 join to
            // "A1,B2".
            if (book.bookID == null || book.bookID.length() == 0)
                continue;
            if (sb.length() > 0)
                sb.append(",");
            sb.append(book.bookID);
        }

        // No usable ID at all counts as failure, even if the server sent no error text.
        return sb.length() > 0 ? sb.toString() : null;
    }
}
