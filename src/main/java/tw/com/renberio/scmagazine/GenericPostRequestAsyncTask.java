package tw.com.renberio.scmagazine;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Posts a form body (a=b&c=d) to a URL in the background while a waiting message is shown, and
 * hands the UTF-8 reply, or a connection failure, to the listener on the UI thread.
 */
public class GenericPostRequestAsyncTask extends AsyncTask<String, Integer, String> {

    public interface GenericPostRequestListener {
        void onGenericPostRequestSuccessfully(String result);
        void onGenericPostRequestConnectionFailure();
    }

    private Context mContext = null;
    private GenericPostRequestListener mListener = null;
    private String mWaitingMessage = null;
    private WaitingDialog mWaitingDialog = null;

    public GenericPostRequestAsyncTask(Context context, GenericPostRequestListener listener, String waitingMessage) {
        super();
        mContext = context;
        mListener = listener;
        mWaitingMessage = waitingMessage;
    }

    @Override
    protected void onPreExecute() {
        if (mContext instanceof Activity && mWaitingMessage != null) {
            mWaitingDialog = new WaitingDialog((Activity) mContext, mWaitingMessage);
            mWaitingDialog.startDialog();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // Expects two params, the URL and then the POST body.
        return GenericDownloadAsyncTask.httpRequest(params[0], params[1]);
    }

    @Override
    protected void onPostExecute(String result) {
        if (mWaitingDialog != null)
            mWaitingDialog.dismissDialog();

        if (mListener == null)
            return;

        if (result != null)
            mListener.onGenericPostRequestSuccessfully(result);
        else
            mListener.onGenericPostRequestConnectionFailure();
    }
}
