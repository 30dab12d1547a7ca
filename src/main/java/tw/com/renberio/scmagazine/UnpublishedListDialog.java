/*
 * Dialog fragment that shows a list of unpublished magazine issues and cannot be cancelled.
 * newInstance stores a comma-separated string of book IDs and a tablet flag in the fragment
 * arguments. onCreateDialog reads them back, splits the string into a list, inflates the custom
 * layout, sets text sizes and attaches the adapter. The inner adapter reads that list straight
 * from the fragment. It turns each ID into a title by parsing a volume from characters 2 to 5 and
 * an issue from characters 6 and 7.
 */
package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class UnpublishedListDialog extends DialogFragment {

    private static final String UNPUBLISHED_LIST_KEY = "UnpublishedList";
    private static final String IS_PAD_DEVICE_KEY = "IsPadDevice";
    
    /**
     * Stays empty unless the arguments carry a non-empty string, and the list view then shows its
     * empty view.
     */
    private ArrayList<String> mArrayOfUnpublishedBookIDs = new ArrayList<>();
    private boolean mIsPadDevice = false;
    
    /**
     * Values go through the arguments Bundle, so onCreateDialog can read them again when the
     * fragment is re-created.
     */
    public static UnpublishedListDialog newInstance(String unpublishedListString, boolean isPadDevice) {
    
        UnpublishedListDialog dialog = new UnpublishedListDialog();
        Bundle args = new Bundle();
        args.putString(UNPUBLISHED_LIST_KEY, unpublishedListString);
        args.putBoolean(IS_PAD_DEVICE_KEY, isPadDevice);
        dialog.setArguments(args);
        
        return dialog;
    
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        Bundle args = getArguments();
        if (args != null) {
            
            String unpublishedListString = args.getString(UNPUBLISHED_LIST_KEY, null);
             if (unpublishedListString != null && unpublishedListString.length() > 0) {
                 
                 // Example: "A,B" becomes two IDs. String.split drops trailing empty pieces, so
                 // "A,B," also gives two.
                 String[] bookIDs = unpublishedListString.split(",");
                 mArrayOfUnpublishedBookIDs = new ArrayList<>(Arrays.asList(bookIDs));
                 
             }
             
            mIsPadDevice = args.getBoolean(IS_PAD_DEVICE_KEY, false);
            
        }
           //取得LayoutInflater用來建立客製化的對話框
       LayoutInflater inflater = getActivity().getLayoutInflater();
       //建立AlertDialog的Builder(建構子)
       AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
       
       //設定客製化的view外觀
       RelativeLayout dialogView = (RelativeLayout) inflater.inflate(R.layout.layout_unpublished_list, null);
       // Both the builder and the fragment are made non-cancelable, so back presses and outside
       // taps do not close the dialog. The close button's dismiss() is the way out shown here.
       builder.setCancelable(false);
       setCancelable(false);
       builder.setView(dialogView);
       
       AlertDialog dialog = builder.create();
       Window window = dialog.getWindow();
       if(window != null) {
           // A transparent window lets the inflated layout's own background form the dialog's
           // visible shape.
           window.setBackgroundDrawableResource(android.R.color.transparent);
       }
       
       ImageButton closeButton = dialogView.findViewById(R.id.btn_close);
       if (closeButton != null) {
           
           closeButton.setOnClickListener(new View.OnClickListener() {
               
               @Override
               public void onClick(View v) {
                   
                   dismiss();
                   
               }
               
           });
           
       }
       
       TextView titleTextView = dialogView.findViewById(R.id.textview_title);
       if (titleTextView != null) {
           
           // Title text is 18 dp, or 20 when the tablet flag is set; the remaining-count text
           // below uses the same rule.
           float textSize = 18;
           
           if (mIsPadDevice) {
               
               textSize = 20;
               
           }
           
           titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

       }
       
       TextView remainingsTextView = dialogView.findViewById(R.id.textview_remainings);
       if (remainingsTextView != null) {
           
           float textSize = 18;
           
           if (mIsPadDevice) {
               
               textSize = 20;
               
           }
           
           remainingsTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
           
       }
       
       // Setup List view.
       UnpublishedListAdapter adapter = new UnpublishedListAdapter(getActivity());
       ListView unpublishedListView = dialogView.findViewById(R.id.listview1);
       if (unpublishedListView != null) {
           
           unpublishedListView.setAdapter(adapter);
           unpublishedListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
           // The layout's emptyElement view shows in place of the list when there are no IDs.
           unpublishedListView.setEmptyView(dialogView.findViewById(R.id.emptyElement));
           
       }
       
       return dialog;
   
    }

    /**
     * Inner, not static, so it can read the fragment's ID list and call getString on the fragment.
     */
    private class UnpublishedListAdapter extends BaseAdapter {
        
        private final Context mContext;
        
        public UnpublishedListAdapter(final Context context) {
            
            mContext = context;
            
        }
    
        @Override
        public int getCount() {

            return mArrayOfUnpublishedBookIDs.size();

        }

        @Override
        public String getItem(int index) {

            return mArrayOfUnpublishedBookIDs.get(index);

        }

        @Override
        public long getItemId(int position) {

            // Every row reports id 0; rows are found only by position.
            return 0;

        }
    
        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
    
            final String bookID = getItem(index);
            
            if (bookID == null) {
                
                // A null ID yields no row view.
                return null;
                
            }
            
            // Reuses a recycled cell when one is given and inflates only when none is.
            if (convertView == null) {

                final LayoutInflater layoutInflater = LayoutInflater.from(mContext);
                convertView = layoutInflater.inflate(R.layout.list_cell_unpublished_book, parent,
                    false);

            }
            
            TextView titleTextView = (TextView) convertView.findViewById(R.id.textview_title);
            
            if (titleTextView != null) {
                
                // Each ID must have at least 8 characters, because the substrings throw for
                // shorter ones and only NumberFormatException is caught. Example: "ab012305" gives
                // volume 123 and issue 5. A non-numeric part is logged and stays 0.
                int volume = 0;
                int issue = 0;
                // Volume and issue are encoded at fixed positions of the book ID
                String tmpStr = bookID.substring(2, 6);
                
                try {
                    
                    volume = Integer.valueOf(tmpStr);
                    
                } catch (NumberFormatException e) {
                    
                    e.printStackTrace();
                    
                }
                
                issue = 0;
                tmpStr = bookID.substring(6, 8);
                
                try {
                    
                    issue = Integer.valueOf(tmpStr);
                    
                } catch (NumberFormatException e) {
                    
                    e.printStackTrace();
                    
                }
                
                tmpStr = getString(R.string.magazine_title_format);
                // Fills the format resource with the app name, volume and issue, in that order.
                tmpStr = String.format(Locale.getDefault(), tmpStr, getString(R.string.app_name), volume, issue);
                titleTextView.setText(tmpStr);
                
            }
            
            return convertView;
        
        }
        
    }
    
}
