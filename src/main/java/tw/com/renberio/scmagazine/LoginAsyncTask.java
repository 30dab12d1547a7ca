package tw.com.renberio.scmagazine;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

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
        HttpURLConnection connection = null;
        String result = null;

        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setReadTimeout(10000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(params[1]);
            writer.close();
            if (HttpURLConnection.HTTP_OK != connection.getResponseCode())
                return null;

            InputStream stream = connection.getInputStream();
            Reader reader = new InputStreamReader(stream, "UTF-8");
            char[] buffer = new char[1024];
            StringBuilder builder = new StringBuilder();
            int numRead;
            while (-1 != (numRead = reader.read(buffer))) {
                builder.append(buffer, 0, numRead);
            }
            reader.close();
            result = builder.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
        return result;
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
