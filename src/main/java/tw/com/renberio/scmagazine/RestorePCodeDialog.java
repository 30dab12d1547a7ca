/*
 * Shows a confirm dialog built around a device ID kept in the fragment arguments. Pressing OK puts
 * the URL-encoded ID into the restore URL and starts a GenericDownloadAsyncTask. The reply is
 * parsed by InputPCodeDialog.parsePCodeReply, and the outcome goes to the listener given to
 * setListener. The listener has to be set before OK is pressed, because the callbacks capture it
 * at that moment.
 */
package tw.com.renberio.scmagazine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * Asks whether to restore the product codes (PCode) registered on this device, then fetches them
 * from the server. The granted book IDs go to the listener comma-joined; otherwise the listener
 * gets the server's error text ("0" means no error to show).
 */
public class RestorePCodeDialog extends DialogFragment {

    public interface RestorePCodeListener {
        void onRestorePCodeSuccessfully(String bookList);
        void onRestorePCodeFailed(String szAlertMsg);
    }

    private static final String DEVICE_ID_KEY = "DeviceID";

    private RestorePCodeListener mListener = null;

    /**
     * The device ID goes in the arguments so that a recreated fragment still has it, while
     * mListener starts out null again.
     */
    public static RestorePCodeDialog newInstance(String szDeviceID) {
        RestorePCodeDialog dialog = new RestorePCodeDialog();
        Bundle args = new Bundle();
        args.putString(DEVICE_ID_KEY, szDeviceID);
        dialog.setArguments(args);

        return dialog;
    }

    public void setListener(RestorePCodeListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.msg_confirm_to_restore_pcode);
        // The user has to pick a button; Cancel has no handler and only dismisses the dialog.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                restorePCode();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    private void restorePCode() {
        Bundle args = getArguments();
        // With no arguments the ID is null, and String.valueOf then turns it into the text "null",
        // which is what gets encoded.
        String szDeviceID = args != null ? args.getString(DEVICE_ID_KEY) : null;
        String szUrl;

        try {
            // The string resource is used as a format pattern that receives the encoded ID, so
            // spaces or ampersands in the ID stay inside one query value.
            szUrl = String.format(Locale.getDefault(), getString(R.string.url_sc_restore_pcode),
                    URLEncoder.encode(String.valueOf(szDeviceID), "utf-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            // UTF-8 is a standard Java charset, so this branch is not expected to run; if it did,
            // no request would be sent and the listener would get no callback.
            return;
        }

        // The dialog closes with the button press, so the callbacks keep what they need.
        final Activity activity = getActivity();
        final RestorePCodeListener listener = mListener;
        GenericDownloadAsyncTask task = new GenericDownloadAsyncTask(activity, new GenericDownloadAsyncTask.GenericDownloadListener() {
            @Override
            public void onGenericDownloadSuccessfully(String result) {
                // This one-element array acts as an out parameter: error[0] is read as the
                // server's message when no book IDs come back.
                String[] error = new String[1];
                String szBookIDs = InputPCodeDialog.parsePCodeReply(result, error);

                // The reply is parsed before this check, so with no listener the result is simply
                // dropped.
                if (listener == null)
                    return;

                // A null ID list means failure; the server's text is shown if there is one,
                // otherwise a generic reply-error string.
                if (szBookIDs != null)
                    listener.onRestorePCodeSuccessfully(szBookIDs);
                else
                    listener.onRestorePCodeFailed(error[0] != null ? error[0] :
                            activity.getString(R.string.msg_pcode_reply_error));
            }

            @Override
            public void onGenericDownloadConnectionFailure() {
                // A network failure gets its own message, kept apart from a reply that could not
                // be used.
                if (listener != null)
                    listener.onRestorePCodeFailed(activity.getString(R.string.msg_sc_connection_fail));
            }
        }, getString(R.string.msg_please_wait));
        // The task runs in the background, so restorePCode returns at once and results arrive
        // later through the callbacks above.
        task.execute(szUrl);
    }
}
