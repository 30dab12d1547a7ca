/*
 * Presents a full-screen login dialog where the user enters an account and a password. The login
 * button sends both to a member-check URL through GenericDownloadAsyncTask and reads the JSON
 * reply. A member value of 1 or 2 with an auth token dismisses the dialog and passes member,
 * account and URL-encoded token to the listener set with setListener. A member of 0 keeps the
 * dialog open with a wrong-password message, and any other outcome dismisses it with an error. The
 * forgot-password button opens a web page from a string resource in an external viewer.
 */
package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductSurveyDialog extends DialogFragment {
    private EditText mEditInputAccount,mEditInputPassword;
    /**
     * May be null, in which case a successful check only dismisses the dialog; set it with
     * setListener before the check finishes.
     */
    private OnCheckMemberListener mListener;
    public interface OnCheckMemberListener {
        void onCheckMemberSucceeded(int member,String accountId, String token);
    }

    public static ProductSurveyDialog newInstance() {
        return new ProductSurveyDialog();
    }

    void setListener(OnCheckMemberListener listener){
        mListener=listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.FullScreenDialogStyle);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        RelativeLayout relativeLayout=(RelativeLayout)inflater.inflate(R.layout.layout_product_survey, null);
        builder.setCancelable(false);
        builder.setView(relativeLayout);

        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the inflated layout draw its own frame.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        mEditInputAccount =relativeLayout.findViewById(R.id.edit_input_account);
        mEditInputPassword =relativeLayout.findViewById(R.id.edit_input_password);

        ImageButton button = relativeLayout.findViewById(R.id.btn_close);
        // Each button is wired only when the layout contains it, so a missing id simply leaves
        // that action out.
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        button = relativeLayout.findViewById(R.id.btn_login);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPressLoginButton();
                }
            });
        }

        button = relativeLayout.findViewById(R.id.btn_forget_password);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPressForgetPasswordButton();
                }
            });
        }

        return dialog;
    }

    private void onPressLoginButton() {
        // Both stay null when the matching field is absent from the layout, and the request at the
        // end is then not sent.
        String accountId=null,password=null;
        if(mEditInputAccount !=null) {
            // Trimmed first, so input made only of spaces counts as empty and stops with a prompt.
            accountId = mEditInputAccount.getText().toString().trim();
            if (accountId.length() == 0) {
                GlobalHelper.showMessage(getActivity(),R.string.login_please_input_account_name);
                return;
            }
        }

        if(mEditInputPassword !=null) {
            password = mEditInputPassword.getText().toString().trim();
            if (password.length() == 0) {
                GlobalHelper.showMessage(getActivity(),R.string.login_please_input_password);
                return;
            }
        }

        if(accountId !=null && password !=null) {
            String urlString = getString(R.string.url_sc_check_member);
            try {
                // The resource acts as a format string taking the encoded account and then the
                // password; encoding keeps characters like & from breaking the query, so "a&b"
                // becomes "a%26b".
                urlString = String.format(Locale.getDefault(), urlString,
                        URLEncoder.encode(accountId, "utf-8"), URLEncoder.encode(password, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                return;
            }
            // A final copy, because the anonymous callback can capture only effectively final
            // locals.
            final String memberAccountID =accountId;
            GenericDownloadAsyncTask downloadContent = new GenericDownloadAsyncTask(getActivity(), new GenericDownloadAsyncTask.GenericDownloadListener() {
                @Override
                public void onGenericDownloadSuccessfully(String result) {
                    // An empty or null reply dismisses the dialog with the general check-failed
                    // message.
                    if(result == null || result.length()==0) {
                        dismiss();
                        GlobalHelper.showMessage(getActivity(),R.string.msg_sc_check_member_error);
                    } else {
                        // -1 means no usable member value and stays so when the JSON fails to
                        // parse, "data" or a field is missing, or error is nonzero.
                        int member=-1;
                        String token=null;
                        JSONObject outJsonObject=null;
                        try {
                            outJsonObject=new JSONObject(result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(outJsonObject!=null) {
                            try {
                                JSONObject dataObject=outJsonObject.getJSONObject("data");
                                int error=dataObject.getInt("error");
                                if(error==0) {
                                    member=dataObject.getInt("member");
                                    String rawToken=dataObject.getString("auth");
                                    try {
                                        // The token is URL-encoded before being handed on, so "a
                                        // b+c" becomes "a+b%2Bc".
                                        token= URLEncoder.encode(rawToken,"utf-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // For {"data":{"error":0,"member":2,"auth":"xyz"}}, member is 2 and the
                        // token "xyz", so the listener is called; member 1 with a null token falls
                        // to the last branch instead.
                        if((member==1 || member==2) && token!=null) {
                            dismiss();
                            if(mListener!=null) {
                                mListener.onCheckMemberSucceeded(member,memberAccountID,token);
                            }
                        } else if(member==0){
                            GlobalHelper.showMessage(getActivity(),R.string.msg_sc_login_password_error);
                        } else {
                            dismiss();
                            GlobalHelper.showMessage(getActivity(),R.string.msg_sc_check_member_format_error);
                        }
                    }
                }

                @Override
                public void onGenericDownloadConnectionFailure() {
                    // A connection failure closes the dialog before showing its message, so the
                    // user must reopen it to try again.
                    dismiss();
                    GlobalHelper.showMessage(getActivity(),R.string.msg_sc_connection_fail);
                }
            }, getString(R.string.msg_please_wait));
            // Runs the request off the click handler; the outcome arrives later through the
            // listener methods above.
            downloadContent.execute(urlString);
        }
    }

    private void onPressForgetPasswordButton() {
        String url = getString(R.string.url_sc_forget_password);
        // ACTION_VIEW with an http URL hands the page to whichever installed app handles web
        // links.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }
}
