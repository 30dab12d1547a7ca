/*
 * Posts a request body to a URL on a background thread and reports an OAuth token, or a failure
 * message, to a listener on the UI thread. doInBackground sends the body, checks for HTTP 200 and
 * reads the reply through readIt, recording any problem in mErrorCode. onPostExecute then reads
 * that code and the reply text, parses the JSON and picks one listener callback. The error code is
 * written in the worker step and read afterwards, and AsyncTask runs these two steps in that
 * order.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes two String params, reports no progress, and yields the raw reply body or null.
 */
public class ObtainTokenAsyncTask extends AsyncTask<String, Integer, String> {

    /**
     * At most one of these is called per run, from onPostExecute on the UI thread, and none if no
     * listener was given.
     */
    public interface ObtainTokenResultListener{
        void onObtainTokenSuccessfully(String token);
        void onObtainTokenFailed(String failReason);
    }

    private static final int ERROR_EXCEPTION = 2;
    private static final int ERROR_RESPONSE = 3;
    private static final int ERROR_URL = 1;

    /**
     * 0 means success; otherwise it holds one of the ERROR_ codes. Any nonzero value makes
     * onPostExecute report a connection failure whatever the reply holds.
     */
    private int mErrorCode;

    private Context mContext = null;
    private ObtainTokenResultListener mResultListener = null;

    public ObtainTokenAsyncTask(Context context, ObtainTokenResultListener resultListener){
        super();
        mErrorCode = 0;
        mContext = context;
        mResultListener = resultListener;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        URL urlObj = null;
        HttpURLConnection connection = null;
        String result = null;
        InputStream responseInputStream = null;
        // Callers must pass two strings: the endpoint URL first and the already encoded POST body
        // second; these reads sit outside the try block.
        String urlStr = params[0];
        String postDataStr = params[1];

        try {
            urlObj = new URL(urlStr);
            connection = (HttpURLConnection) urlObj.openConnection();
            connection.setReadTimeout(10000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.connect();
            // Send the request.
            OutputStream os = connection.getOutputStream();
            // The body is written as UTF-8 and its streams closed before getResponseCode, which
            // completes the request and waits for the reply.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postDataStr);
            writer.flush();
            writer.close();
            os.close();
            // check the response code
            if (HttpURLConnection.HTTP_OK != connection.getResponseCode()){
                // Any status other than 200 fails here; the finally block still disconnects before
                // the null is returned.
                mErrorCode = ERROR_RESPONSE;
                return null;
            }
            // Start the query
            responseInputStream = connection.getInputStream();
            // Cleared here so that only a failure from this point on, in reading or closing, can
            // mark the run as failed.
            mErrorCode = 0;
            // Convert the InputStream into a string
            result = readIt(responseInputStream);
        }
        catch(MalformedURLException e){
            mErrorCode = ERROR_URL;
            e.printStackTrace();
        }
        catch(Exception e){
            mErrorCode = ERROR_EXCEPTION;
            e.printStackTrace();
        }
        finally{
            // Makes sure that the InputStream is closed after the app is finished using it.
            if (null != connection){
                connection.disconnect();
            }
            if (null != responseInputStream){
                try {
                    responseInputStream.close();
                }
                catch(IOException e) {
                    // A failed close marks the run as failed even when the body was already read,
                    // so the listener gets the connection-failure message.
                    mErrorCode = ERROR_EXCEPTION;
                    e.printStackTrace();
                }
            }
        }
        // End doInBackgroud()
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(String result) {
        // Failure is reported for any error code, a null reply or an empty one; the message comes
        // from a string resource, so mContext must be usable here.
        if ((0 != mErrorCode) || (null == result) || (0 == result.length())){
            if (null != mResultListener) {
                mResultListener.onObtainTokenFailed(mContext.getString(R.string.msg_sc_connection_fail));
            }
            return ;
        }

        if (null != mResultListener) {
            JSONObject rootObj=null, entryObj=null;
            String token = null;

            try {
                rootObj = new JSONObject(result);
            }
            catch(JSONException e){
                e.printStackTrace();
            }

            if (null != rootObj){
                try {
                    // Expects a reply shaped like {"data":[{"oauth_token":"abc"}]}, which yields
                    // abc; a missing data array, an empty array or a missing key throws and leaves
                    // token null.
                    entryObj = rootObj.getJSONArray("data").getJSONObject(0);
                    token = entryObj.getString("oauth_token");
                }
                catch(JSONException e){
                    e.printStackTrace();
                }
            }

            // Reply text that is not JSON and JSON without the expected fields both end here as a
            // format error.
            if (null == token){
                mResultListener.onObtainTokenFailed(mContext.getString(R.string.msg_sc_json_format_error));
            }
            else {
                mResultListener.onObtainTokenSuccessfully(token);
            }
        }

        return ;
    }

    @Override
    protected void onCancelled(String result) {
    }

    /**
     * Reads an InputStream into a string.
     */
    private String readIt(InputStream stream) throws IOException, UnsupportedEncodingException {
        Reader reader = null;
        // Decodes as UTF-8 in 1024-char chunks until read returns -1; a 2500-char body arrives as
        // 1024, 1024 and 452 chars. The stream is closed by the caller's finally block, not here.
        reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[1024];
        StringBuilder builder = new StringBuilder();
        int numRead = 0;

        while (-1 != (numRead = reader.read(buffer))){
            builder.append(buffer, 0, numRead);
        }

        return builder.toString();
    }
}
