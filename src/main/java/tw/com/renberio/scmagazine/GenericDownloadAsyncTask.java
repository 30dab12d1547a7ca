package tw.com.renberio.scmagazine;

import android.content.Context;
import android.os.AsyncTask;

/** TEMP skeleton for shelf: only the members the purchase classes call. */
public class GenericDownloadAsyncTask extends AsyncTask<String, Integer, String> {

    public interface GenericDownloadListener {
        void onGenericDownloadSuccessfully(String result);
        void onGenericDownloadConnectionFailure();
    }

    public GenericDownloadAsyncTask(Context context, GenericDownloadListener listener, String waitingMessage) {
    }

    @Override
    protected String doInBackground(String... params) {
        return null;
    }
}
