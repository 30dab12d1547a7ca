/*
 * Shows preformatted alarm strings, one row each, and reports a delete tap by row position to an
 * optional delegate. The caller fills it with clear and addAlarmString and then calls
 * notifyDataSetChanged itself, since neither method does.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the alarm list in AlarmSettingDialogFragment: the alarm text and a delete button that
 * hands the row back to the delegate.
 */
public class AlarmListAdapter extends BaseAdapter {

    public interface AlarmListDelegate {
        void onDeleteAlarmItem(int row);
    }

    private Context mContext;
    /**
     * Display order; the index here is the row number the delegate receives.
     */
    private ArrayList<String> mArrayOfAlarmStrings = new ArrayList<>();
    private AlarmListDelegate mDelegate = null;

    public AlarmListAdapter(Context context) {
        mContext = context;
    }

    public void setDelegate(AlarmListDelegate delegate) {
        mDelegate = delegate;
    }

    public void clear() {
        mArrayOfAlarmStrings.clear();
    }

    public void addAlarmString(String alarmString) {
        mArrayOfAlarmStrings.add(alarmString);
    }

    @Override
    public int getCount() {
        return mArrayOfAlarmStrings.size();
    }

    @Override
    public Object getItem(int position) {
        return mArrayOfAlarmStrings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflates only when no recycled view is offered.
            view = LayoutInflater.from(mContext).inflate(R.layout.list_cell_alarm_item, parent, false);
        }

        TextView textView = (TextView)view.findViewById(R.id.textview_alarm);
        textView.setText(mArrayOfAlarmStrings.get(position));

        Button btnDelete = (Button)view.findViewById(R.id.btn_delete_alarm);
        // A new listener on every bind, so a recycled row reports the position it shows now, not
        // the first one it showed.
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a delegate a delete tap does nothing.
                if (mDelegate != null)
                    mDelegate.onDeleteAlarmItem(position);
            }
        });

        return view;
    }
}
