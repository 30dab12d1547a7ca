package tw.com.renberio.scmagazine;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the e-shop login body to a URL in the background. The first "DATA" entry of the JSON reply
 * decides: ERROR 0 with SUCCESS 1 reports the member's NICKNAME, ERROR 4 means the account has hit
 * its device limit, anything else is a failure message.
 */
public class LoginAsyncTask extends AsyncTask<String, Integer, String> {

    public interface LoginResultListener {
        void onLoginSuccessfully(String szNickname);
        void onLoginFailed(String errMsg);
        void onLoginExceedMaxDevices();
    }

    private static final int ERROR_EXCEED_MAX_DEVICES = 4;

    private Context mContext = null;
    private LoginResultListener mResultListener = null;

    public LoginAsyncTask(Context context, LoginResultListener resultListener) {
        super();
        mContext = context;
        mResultListener = resultListener;
    }

    @Override
    protected String doInBackground(String... params) {
        return GenericDownloadAsyncTask.httpRequest(params[0], params[1]);
    }

    @Override
    protected void onPostExecute(String result) {
        if (null == mResultListener)
            return;

        if ((null == result) || (0 == result.length())) {
            mResultListener.onLoginFailed(mContext.getString(R.string.msg_sc_connection_fail));
            return;
        }

        try {
            JSONObject entryObj = new JSONObject(result).getJSONArray("DATA").getJSONObject(0);
            int nError = entryObj.getInt("ERROR");

            if (ERROR_EXCEED_MAX_DEVICES == nError) {
                mResultListener.onLoginExceedMaxDevices();
            }
            else if ((0 == nError) && (1 == entryObj.getInt("SUCCESS"))) {
                mResultListener.onLoginSuccessfully(entryObj.optString("NICKNAME", ""));
            }
            else {
                mResultListener.onLoginFailed(mContext.getString(R.string.msg_sc_login_password_error));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            mResultListener.onLoginFailed(mContext.getString(R.string.msg_sc_json_format_error));
        }
    }
}
