/*
 * Runs a full-screen sign-in dialog that checks an email-style account and a password, then
 * performs two network steps in sequence. It first requests an access token, and only when a
 * non-empty token comes back does it post the login data together with that URL-encoded token. A
 * successful login dismisses the dialog and hands the account, nickname and encoded token to the
 * registered listener. A response reporting too many devices dismisses it and opens
 * ManageDevicesActivity instead. The device ID travels in through the fragment arguments and is
 * read back when the dialog is built.
 */
package tw.com.renberio.scmagazine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Create instances with newInstance so the device ID sits in the arguments bundle, which the
 * fragment framework restores on recreation; the listener is a plain field, so a recreated
 * instance has none until setListener is called again.
 */
public class LoginDialog extends DialogFragment {

    private static final String DEVICE_ID_KEY = "DeviceID";

    private EditText mEditInputAccount = null;
    private EditText mEditInputPassword = null;

    /**
     * Filled from the arguments in onCreateDialog; it stays null when no arguments were set, and
     * is then handed to the login JSON format as null.
     */
    private String mDeviceID = null;


    /**
     * Called only after both the token request and the login request succeed, and after the dialog
     * has been dismissed.
     */
    public interface OnLoginListener {
        void onLoginSuccessfully(String szAccountID, String szNickname,
                                 String encodedAccessToken);
    }

    /**
     * Optional; when null, a successful login just dismisses the dialog.
     */
    private LoginDialog.OnLoginListener mListener = null;

    public static LoginDialog newInstance(@NonNull String szDeviceID) {
        final LoginDialog loginDialog = new LoginDialog();
        final Bundle args = new Bundle();
        args.putString(DEVICE_ID_KEY, szDeviceID);
        loginDialog.setArguments(args);

        return loginDialog;
    }

    public void setListener(LoginDialog.OnLoginListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        if (null != bundle) {
            mDeviceID = bundle.getString(DEVICE_ID_KEY, null);
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.FullScreenDialogStyle);

        RelativeLayout rootView = (RelativeLayout)
                inflater.inflate(R.layout.layout_login, null);

        // Dialog -------------------------------------------------
        builder.setCancelable(false);
        builder.setView(rootView);

        // Create Dialog --------------------------------------------
        final Dialog dialog = builder.create();
        // A transparent window background means only the inflated layout draws, instead of the
        // default dialog frame.
        final Window window = dialog.getWindow();
        if (null != window) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        // find views -----------------------------------------------
        mEditInputAccount = rootView.findViewById(R.id.edit_input_account);
        mEditInputPassword = rootView.findViewById(R.id.edit_input_password);

        final ImageButton btnClose = rootView.findViewById(R.id.btn_close);
        // Each button is wired only if the layout contains it, so a layout without one simply
        // lacks that action.
        if (null != btnClose) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }

        final ImageButton btnLogin = rootView.findViewById(R.id.btn_login);
        if (null != btnLogin) {
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPressLoginButton();
                }
            });
        }

        final ImageButton btnForgetPassword = rootView.findViewById(R.id.btn_forget_password);
        if (null != btnForgetPassword) {
            btnForgetPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPressForgetPasswordButton();
                }
            });
        }

        return dialog;
    }

    /**
     * Validates in order: account not empty, account matching the platform email pattern, password
     * not empty. It stops at the first failure with a message, and both values are trimmed before
     * checking and sending. Passing all checks starts the token request, and the keyboard is
     * hidden right after that request is started.
     */
    private void onPressLoginButton() {
        String szAccount = null;

        if (null != mEditInputAccount) {
            szAccount = mEditInputAccount.getText().toString().trim();
            if (szAccount.length() == 0) {
                GlobalHelper.showMessage(getActivity(), R.string.login_please_input_account_name);
                return;
            }
            // 檢查帳密格式
            if (Patterns.EMAIL_ADDRESS.matcher(szAccount).matches() == false) {
                GlobalHelper.showMessage(getActivity(), R.string.msg_please_input_valid_email);
                return;
            }
        }

        String szPassword = null;
        if (null != mEditInputPassword) {
            szPassword = mEditInputPassword.getText().toString().trim();
            if (szPassword.length() == 0) {
                GlobalHelper.showMessage(getActivity(), R.string.login_please_input_password);
                return;
            }
        }

        // A value is null here only when its input field was not found in the layout, and then
        // nothing is sent.
        if ((null == szAccount) || (null == szPassword)) return;

        // The token request uses fixed post data from resources, not the user's credentials; the
        // credentials are kept in final copies for use inside the callback.
        final String szObtainTokenPostData
                = getString(R.string.sc_get_token_post_data);
        final String szObtainTokenUrl = getString(R.string.url_sc_get_token);
        final String szAccessAccount = szAccount;
        final String szSecureCode = szPassword;
        ObtainTokenAsyncTask obtainTokenTask = new ObtainTokenAsyncTask(getActivity(),
                new ObtainTokenAsyncTask.ObtainTokenResultListener() {
                    @Override
                    public void onObtainTokenSuccessfully(final String szAccessToken) {
                        // A null or empty token ends the flow without any message. If UTF-8
                        // encoding threw, the empty string would be passed on as the token.
                        if ((null != szAccessToken) && (szAccessToken.length() > 0)) {
                            String encodedAccessToken = "";
                            try {
                                encodedAccessToken = URLEncoder.encode(szAccessToken, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            doLogin(szAccessAccount, szSecureCode, encodedAccessToken);
                        }
                    }

                    @Override
                    public void onObtainTokenFailed(String szErrorMessage) {
                        GlobalHelper.showMessageString(getActivity(), szErrorMessage);
                    }
                });
        obtainTokenTask.execute(szObtainTokenUrl, szObtainTokenPostData);

        hideKeyboard(mEditInputPassword);
    }

    /**
     * Sends the login request. The device name is manufacturer and model joined by a space, so a
     * brand "A" with model "B1" gives "A B1".
     */
    private void doLogin(final String szAccount, final String szPassword,
                         final String encodedAccessToken) {
        final String brand = Build.MANUFACTURER;
        final String model = Build.MODEL;
        final String manufacturer_model = String.format("%s %s", brand, model);

        final String szReferer = getString(R.string.store_id);
        int nRefer = 0;
        // The store_id resource selects the referer number: "LT" gives 1, "SC" gives 2, "AD" gives
        // 3, and any other value gives 0.
        if (szReferer.compareTo("LT") == 0) {
            nRefer = 1;
        } else if (szReferer.compareTo("SC") == 0) {
            nRefer = 2;
        } else if (szReferer.compareTo("AD") == 0) {
            nRefer = 3;
        }

        // The format resource must take, in this order: account, password (both as quoted JSON
        // strings), platform, OS release, device ID, device name, referer number, trailing 0.
        final String szLoginPostJSON = getString(R.string.sc_login_post_json_format);
        // Locale.US keeps the numbers in ASCII digits whatever the device locale. JSONObject.quote
        // adds the surrounding quotes and escapes characters such as quotes and backslashes in the
        // account and password.
        final String szPostJSON = String.format(
                Locale.US,
                szLoginPostJSON,
                JSONObject.quote(szAccount),
                JSONObject.quote(szPassword),
                "Android",
                Build.VERSION.RELEASE,
                mDeviceID,
                manufacturer_model,
                nRefer,
                0);
        // The JSON is percent-encoded with Uri.encode for the form body, while the token is
        // inserted as is because it was already URL-encoded in the token step.
        final String szPostData = String.format("post_data=%s&oauth_token=%s",
                Uri.encode(szPostJSON),
                encodedAccessToken);

        final String szLoginUrl = getString(R.string.url_sc_login);
        LoginAsyncTask loginTask = new LoginAsyncTask(getActivity(),
                new LoginAsyncTask.LoginResultListener() {
                    @Override
                    public void onLoginSuccessfully(final String szNickname) {
                        // Dismissing first means the listener runs after the dialog is gone.
                        dismiss();

                        if (null != mListener) {
                            mListener.onLoginSuccessfully(szAccount, szNickname,
                                    encodedAccessToken);
                        }
                    }

                    @Override
                    public void onLoginFailed(String errMsg) {
                        GlobalHelper.showMessageString(getActivity(), errMsg);
                    }

                    @Override
                    public void onLoginExceedMaxDevices() {
                        // The listener is not called on this path; ManageDevicesActivity receives
                        // the account and the already encoded token.
                        dismiss();
                        launchManageDevicesActivity(szAccount, encodedAccessToken);
                    }
                });
        loginTask.execute(szLoginUrl, szPostData);
    }

    private void launchManageDevicesActivity(final String szAccount,
                                             final String szAccessToken) {
        Intent intent = new Intent(getActivity(), ManageDevicesActivity.class);
        Bundle bundle = new Bundle();
        // The extras use the keys that ManageDevicesActivity reads.
        bundle.putString(ManageDevicesActivity.ACCESS_TOKEN_KEY, szAccessToken);
        bundle.putString(ManageDevicesActivity.MEMBER_ACCOUNT_KEY, szAccount);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Opens the forgot-password URL from resources in whichever app handles ACTION_VIEW for it;
     * the dialog stays open.
     */
    private void onPressForgetPasswordButton() {
        final String szForgetPasswordUrl = getString(R.string.url_sc_forget_password);
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(szForgetPasswordUrl));
        startActivity(intent);
    }

    /**
     * Does nothing if the fragment is detached, the input service is unavailable or the field is
     * null. Otherwise it closes the soft keyboard for the window that holds the given field.
     */
    private void hideKeyboard(EditText editText) {
        Activity activity = getActivity();
        if (null == activity) return;

        InputMethodManager inputManager =
                (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if ((null == inputManager) || (null == editText)) return;

        inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}
