/*
 * Runs one HTTP request per task and turns the reply text, or null, into a success or failure
 * callback. onPreExecute may put up a WaitingDialog, doInBackground calls the static httpRequest,
 * and onPostExecute takes the dialog down before calling the listener; subclasses and
 * LoginAsyncTask reuse httpRequest with a form body to POST instead of GET.
 */
package tw.com.renberio.scmagazine;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets a URL in the background while a waiting message is shown, and hands the UTF-8 reply, or a
 * connection failure, to the listener on the UI thread.
 */
public class GenericDownloadAsyncTask extends AsyncTask<String, Integer, String> {

    public interface GenericDownloadListener {
        void onGenericDownloadSuccessfully(String result);
        void onGenericDownloadConnectionFailure();
    }

    private Context mContext = null;
    private GenericDownloadListener mListener = null;
    private String mWaitingMessage = null;
    private WaitingDialog mWaitingDialog = null;

    public GenericDownloadAsyncTask(Context context, GenericDownloadListener listener, String waitingMessage) {
        super();
        mContext = context;
        mListener = listener;
        mWaitingMessage = waitingMessage;
    }

    @Override
    protected void onPreExecute() {
        // The dialog needs an Activity, and a null message is how callers ask for no waiting UI at
        // all, as GenericPostDataAsyncTask does.
        if (mContext instanceof Activity && mWaitingMessage != null) {
            mWaitingDialog = new WaitingDialog((Activity) mContext, mWaitingMessage);
            mWaitingDialog.startDialog();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // Only params[0] is read here, so this task issues a GET.
        return httpRequest(params[0], null);
    }

    /**
     * The reply of a GET, or of a POST of the given form body (a=b&c=d), as text; null when it
     * fails or the status is not 200.
     */
    static String httpRequest(String urlStr, String formBody) {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(urlStr).openConnection();
            connection.setReadTimeout(10000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);

            // The body has to be written before getResponseCode, which sends the request; a form
            // body turns the call into a POST with that content type.
            if (formBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStream os = connection.getOutputStream();
                os.write(formBody.getBytes("UTF-8"));
                os.close();
            }

            // Any status but 200 is reported exactly like a network error, as null.
            if (HttpURLConnection.HTTP_OK != connection.getResponseCode())
                return null;

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int numRead;

            while ((numRead = in.read(buffer)) != -1)
                out.write(buffer, 0, numRead);

            in.close();

            // The bytes are decoded once at the end, so a multi-byte UTF-8 character split across
            // two 4096-byte reads stays whole.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (mWaitingDialog != null)
            mWaitingDialog.dismissDialog();

        if (mListener == null)
            return;

        // An empty 200 reply still counts as success; only null means failure.
        if (result != null)
            mListener.onGenericDownloadSuccessfully(result);
        else
            mListener.onGenericDownloadConnectionFailure();
    }
}
