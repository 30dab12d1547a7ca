package tw.com.renberio.scmagazine;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs a form body (params: URL, body) in the background with no waiting UI. The reply body of an
 * HTTP 200 goes to onGenericPostDataSuccessfully; anything else is a connection failure.
 */
public class GenericPostDataAsyncTask extends AsyncTask<String, Integer, String> {

    public interface GenericPostDataListener {
        void onGenericPostDataSuccessfully(String result);
        void onGenericPostDataConnectionFailure();
    }

    private GenericPostDataListener mListener = null;

    public GenericPostDataAsyncTask(Context context, GenericPostDataListener listener) {
        super();
        mListener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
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

            if (HttpURLConnection.HTTP_OK != connection.getResponseCode()) {
                return null;
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (mListener == null) {
            return;
        }
        if (result == null) {
            mListener.onGenericPostDataConnectionFailure();
        } else {
            mListener.onGenericPostDataSuccessfully(result);
        }
    }
}
