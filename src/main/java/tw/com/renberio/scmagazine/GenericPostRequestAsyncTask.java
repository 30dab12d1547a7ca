package tw.com.renberio.scmagazine;

import android.content.Context;

/**
 * Posts a form body (a=b&c=d) to a URL in the background while a waiting message is shown, and
 * hands the UTF-8 reply, or a connection failure, to the listener on the UI thread. The waiting
 * message and the reply's hand-over are GenericDownloadAsyncTask's.
 */
public class GenericPostRequestAsyncTask extends GenericDownloadAsyncTask {

    public interface GenericPostRequestListener {
        void onGenericPostRequestSuccessfully(String result);
        void onGenericPostRequestConnectionFailure();
    }

    public GenericPostRequestAsyncTask(Context context, final GenericPostRequestListener listener, String waitingMessage) {
        super(context, listener == null ? null : new GenericDownloadListener() {
            @Override
            public void onGenericDownloadSuccessfully(String result) {
                listener.onGenericPostRequestSuccessfully(result);
            }

            @Override
            public void onGenericDownloadConnectionFailure() {
                listener.onGenericPostRequestConnectionFailure();
            }
        }, waitingMessage);
    }

    @Override
    protected String doInBackground(String... params) {
        // Expects two params, the URL and then the POST body.
        return httpRequest(params[0], params[1]);
    }
}
