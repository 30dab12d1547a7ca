/*
 * Fetches into a uniquely named ".part" file in the zip's folder and gives it the zip's name only
 * after a complete, uncancelled download; the context, cast to MainActivity, then unzips it.
 * mAlertResID keeps which message a failure shows. The listener hears completed, failure with a
 * message, or cancelled, and both end callbacks remove any leftover part file.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tw.com.ralvotra.utility.FileUtility;

/**
 * Downloads a book's content zip (params: URL, zip path <storage>/<contentID>.zip) with its progress
 * on the bar, unzips it into <storage>/<contentID>/ through MainActivity.unzipZippedFile and
 * deletes the zip. Cancelling stops the download and removes the partial file (or the unzipped content).
 */
public class DownloadContentFileAsyncTask extends AsyncTask<String, Integer, Boolean> {

    public interface DownloadContentFileListener {
        void onDownloadContentFileCompleted(DownloadContentFileAsyncTask task);
        void onDownloadContentFileFailure(DownloadContentFileAsyncTask task, String alertMsg);
        void onDownloadContentFileCancelled(DownloadContentFileAsyncTask task);
    }

    /**
     * Must be a MainActivity, since doInBackground casts it to unzip.
     */
    private Context mContext = null;
    private String mBookID = null;
    private ProgressBar mProgressBar = null;
    private DownloadContentFileListener mListener = null;
    private String mZipFile = null;
    private File mPartFile = null;
    /**
     * Message for onPostExecute's failure report; each false return that reaches it sets this
     * first, while cancelled returns go to onCancelled instead.
     */
    private int mAlertResID = 0;

    public DownloadContentFileAsyncTask(Context context, String bookID, ProgressBar progressBar,
                                        DownloadContentFileListener listener) {
        super();
        mContext = context;
        mBookID = bookID;
        mProgressBar = progressBar;
        mListener = listener;
    }

    public String getBookID() {
        return mBookID;
    }

    @Override
    protected void onPreExecute() {
        if (mProgressBar != null) {
            // Max 100 matches the percentages published below.
            mProgressBar.setMax(100);
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        HttpURLConnection connection = null;
        mZipFile = params[1];

        try {
            // Downloaded under a name of this task's own, so that a cancelled task still finishing
            // never touches the file of the download that followed it.
            mPartFile = File.createTempFile(FileUtility.getPureFilename(mZipFile), ".part",
                                            new File(FileUtility.getPath(mZipFile)));

            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setReadTimeout(15000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);

            // Any non-200 status fails before the body is read.
            if (HttpURLConnection.HTTP_OK != connection.getResponseCode()) {
                mAlertResID = R.string.msg_fail_to_download_content;
                return false;
            }

            // -1 when the length is unknown; no progress is published then.
            long totalLength = connection.getContentLength();
            long readLength = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(mPartFile);
            byte[] buffer = new byte[8192];
            int numRead;

            try {
                while ((numRead = in.read(buffer)) != -1) {
                    // Returning from inside the try still runs the stream and connection cleanup
                    // in both finally blocks.
                    if (isCancelled())
                        return false;

                    out.write(buffer, 0, numRead);
                    readLength += numRead;

                    if (totalLength > 0)
                        publishProgress((int) (readLength * 100 / totalLength));
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            mAlertResID = R.string.msg_fail_to_download_content;
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        // A cancel that lands after the last read still stops before the rename.
        if (isCancelled())
            return false;

        // Only a complete download takes the zip's name; a failed rename counts as a download
        // failure.
        if (!mPartFile.renameTo(new File(mZipFile))) {
            mAlertResID = R.string.msg_fail_to_download_content;
            return false;
        }

        boolean bUnzipped = ((MainActivity) mContext).unzipZippedFile(mZipFile);

        // The zip is removed whether or not the unzip succeeded.
        FileUtility.deleteFile(mZipFile);

        if (!bUnzipped)
            mAlertResID = R.string.msg_fail_to_unzip_content;

        return bUnzipped;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (mProgressBar != null)
            mProgressBar.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            if (mListener != null)
                mListener.onDownloadContentFileCompleted(this);
        } else {
            // After a successful rename the part file no longer exists, so this delete then does
            // nothing.
            if (mPartFile != null)
                mPartFile.delete();

            if (mListener != null)
                mListener.onDownloadContentFileFailure(this, mContext.getString(mAlertResID));
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        if (mPartFile != null)
            mPartFile.delete();

        // A true result means the unzip finished before the cancel took effect, so its folder is
        // removed: "/s/SC000000.zip" deletes "/s/SC000000".
        if (Boolean.TRUE.equals(result))
            FileUtility.deleteDirectory(FileUtility.getPath(mZipFile) + "/" + FileUtility.getPureFilename(mZipFile));

        if (mListener != null)
            mListener.onDownloadContentFileCancelled(this);
    }
}
