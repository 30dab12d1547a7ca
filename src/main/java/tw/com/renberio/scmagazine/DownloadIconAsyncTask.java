/*
 * Fetches the URL in params[0] on a background thread and stores the body at the path in
 * params[1], then reports the outcome to the listener on the UI thread. doInBackground streams the
 * response into a sibling file ending in .part and renames it over the target only when the whole
 * body has arrived; onPostExecute maps the Boolean result to one of the two listener calls.
 */
package tw.com.renberio.scmagazine;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a cover icon (params: URL, file path) into the file, and tells the listener on the UI
 * thread whether it is there.
 */
public class DownloadIconAsyncTask extends AsyncTask<String, Integer, Boolean> {

    public interface DownloadIconListener {
        void onDownloadIconComplete();
        void onDownloadIconFailure();
    }

    private DownloadIconListener mListener = null;

    public DownloadIconAsyncTask(DownloadIconListener listener) {
        super();
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        HttpURLConnection connection = null;
        File iconFile = new File(params[1]);
        // The temporary name is the target path plus ".part", so /x/cover.jpg is written as
        // /x/cover.jpg.part, in the same folder as the target.
        File partFile = new File(params[1] + ".part");

        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setReadTimeout(10000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);

            // Any status other than 200 counts as failure before the .part file is opened, so
            // nothing is written.
            if (HttpURLConnection.HTTP_OK != connection.getResponseCode())
                return false;

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            byte[] buffer = new byte[4096];
            int numRead;

            while ((numRead = in.read(buffer)) != -1)
                out.write(buffer, 0, numRead);

            out.close();
            in.close();

            // Written whole under another name first, so a broken download never shows as the icon.
            return partFile.renameTo(iconFile);
        } catch (IOException e) {
            e.printStackTrace();
            // Removes the half-written .part file so no partial download stays on disk.
            partFile.delete();
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (mListener == null)
            return;

        if (result)
            mListener.onDownloadIconComplete();
        else
            mListener.onDownloadIconFailure();
    }
}
