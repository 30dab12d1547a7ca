/*
 * Downloads a zip to params[1] with progress on the current bar, then unzips it beside itself
 * through MainActivity.unzipZippedFile. The result is true only for an HTTP 200 response, a full
 * uncancelled read and a successful unzip. onPostExecute reports completed or failure; after a
 * cancel AsyncTask calls onCancelled instead, which hides the bar and reports cancelled.
 * changeProgressBar lets the host point progress at another bar while the task runs.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a content zip (params: URL, zip path) and unzips it into the zip's folder, showing the
 * download progress on a progress bar that the host may swap while it runs. The zip is deleted
 * afterwards unless it is to be kept. The listener hears the outcome on the UI thread.
 */
public class DownloadAndUnzipContentAsyncTask extends AsyncTask<String, Integer, Boolean> {

    public interface DownloadAndUnzipContentListener {
        void onDownloadAndUnzipCompleted(DownloadAndUnzipContentAsyncTask task);
        void onDownloadAndUnzipCancelled(DownloadAndUnzipContentAsyncTask task);
        void onDownloadAndUnzipFailure(DownloadAndUnzipContentAsyncTask task);
    }

    private final String mContentID;
    /**
     * When false, the zip is deleted after unzipping whether or not the unzip succeeded.
     */
    private final boolean mIsKeepZipFile;
    /**
     * Not final so changeProgressBar can swap it; it is read only in the UI-thread callbacks.
     */
    private ProgressBar mProgressBar;
    private final DownloadAndUnzipContentListener mListener;

    public DownloadAndUnzipContentAsyncTask(Context context, String contentID, boolean isKeepZipFile,
                                            ProgressBar progressBar, DownloadAndUnzipContentListener listener) {
        super();
        mContentID = contentID;
        mIsKeepZipFile = isKeepZipFile;
        mProgressBar = progressBar;
        mListener = listener;
    }

    public String getContentID() {
        return mContentID;
    }

    public void changeProgressBar(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    @Override
    protected void onPreExecute() {
        // The row's bar is hidden until a download runs; the list hides it again when it rebinds.
        if (mProgressBar != null) {
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        File zipFile = new File(params[1]);
        HttpURLConnection connection = null;
        try {
            // The zip and its unzipped content both land in this folder, so it must exist first.
            zipFile.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setReadTimeout(10000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);
            // Any other status, a redirect or 404 say, fails without reading the body.
            if (HttpURLConnection.HTTP_OK != connection.getResponseCode()) {
                return false;
            }

            // -1 when the server gives no length; then no progress is published.
            int total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(zipFile);
            byte[] buffer = new byte[8192];
            int n, done = 0;
            // Cancellation is checked after each read, so a cancelled task stops writing within
            // one buffer.
            while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                out.write(buffer, 0, n);
                done += n;
                if (total > 0) {
                    // Example: 8192 bytes done of 81920 gives 8192 * 100 / 81920 = 10 percent.
                    publishProgress(done * 100 / total);
                }
            }
            out.close();
            in.close();
            // A cancelled download leaves no partial zip behind.
            if (isCancelled()) {
                zipFile.delete();
                return false;
            }

            // The target is the zip's folder with a slash: "/s/a.zip" unzips into "/s/".
            boolean unzipped = MainActivity.unzipZippedFile(params[1], zipFile.getParent() + "/");

            if (!mIsKeepZipFile) {
                zipFile.delete();
            }
            return unzipped;
        }
        catch (Exception e) {
            // Any exception ends in the false return below, reported as a failure.
            e.printStackTrace();
        }
        finally {
            if (connection != null) {
                // Runs on every path, including the early returns.
                connection.disconnect();
            }
        }
        return false;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (mProgressBar != null) {
            mProgressBar.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (mListener == null) {
            return;
        }
        if (result) {
            mListener.onDownloadAndUnzipCompleted(this);
        } else {
            mListener.onDownloadAndUnzipFailure(this);
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        if (mListener != null) {
            mListener.onDownloadAndUnzipCancelled(this);
        }
    }
}
