/*
 * Shows a modal wait message that cannot be cancelled and later hides it. The message is the one
 * given to the constructor, or a default string when it is null or empty.
 */
package tw.com.renberio.scmagazine;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WaitingDialog {

    private Activity mActivity = null;
    private String mWaitingMessage = null;
    private AlertDialog mDialog = null;
    
    WaitingDialog(Activity activity) {
        
        mActivity = activity;
        
    }
    
    WaitingDialog(Activity activity, String messageString) {
        
        mActivity = activity;
        mWaitingMessage = messageString;
        
    }
    
    /**
     * Does nothing without an activity. Each call builds and shows a new dialog and replaces
     * mDialog, so dismissDialog reaches only the latest one.
     */
    public void startDialog() {
        
        if (mActivity == null) {
            
            return;
            
        }
        
        // Init Waiting Msg View
        RelativeLayout dialogView = (RelativeLayout) mActivity.getLayoutInflater()
            .inflate(R.layout.layout_waiting_msg_dialog, null);
        if (dialogView == null) {
            
            return;
            
        }
        
        TextView messageTextView = dialogView.findViewById(R.id.textview_message);
        if (messageTextView != null) {
            
            // A null or empty message falls back to the default please-wait string.
            if (mWaitingMessage == null || mWaitingMessage.length() <= 0) {
                
                messageTextView.setText(R.string.msg_please_wait_for_a_while);
                
            } else {
                
                messageTextView.setText(mWaitingMessage);
                
            }
            
        }
        
        // Setup Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(dialogView);
        builder.setCancelable(false);
        mDialog = builder.create();
        mDialog.show();
        
        Window window = mDialog.getWindow();
        if(window != null) {
            
            window.setBackgroundDrawableResource(android.R.color.transparent);
            
        }
        
    }
    
    /**
     * Does nothing if startDialog never created a dialog.
     */
    public void dismissDialog() {
        
        if (mDialog != null) {
            
            mDialog.dismiss();
            
        }
        
    }
    
}
