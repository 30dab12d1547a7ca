package tw.com.renberio.scmagazine;

import android.content.Context;

/**
 * POSTs a form body (params: URL, body) in the background with no waiting UI, through
 * GenericPostRequestAsyncTask. The reply body of an HTTP 200 goes to onGenericPostDataSuccessfully;
 * anything else is a connection failure.
 */
public class GenericPostDataAsyncTask extends GenericPostRequestAsyncTask {

    public interface GenericPostDataListener {
        void onGenericPostDataSuccessfully(String result);
        void onGenericPostDataConnectionFailure();
    }

    public GenericPostDataAsyncTask(Context context, final GenericPostDataListener listener) {
        super(context, new GenericPostRequestListener() {
            @Override
            public void onGenericPostRequestSuccessfully(String result) {
                listener.onGenericPostDataSuccessfully(result);
            }

            @Override
            public void onGenericPostRequestConnectionFailure() {
                listener.onGenericPostDataConnectionFailure();
            }
        }, null);
    }
}
