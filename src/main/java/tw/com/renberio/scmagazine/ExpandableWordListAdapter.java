/*
 * Feeds an ExpandableListView from a list of group keys and a map from each key to its words, and
 * remembers which words the user has ticked across scrolling and row reuse. getGroupView and
 * getChildView inflate or reuse rows; each child row's check box adds or removes its entry in a
 * shared checked list and then tells the optional OnChildCheckedListener. Callers read that list
 * through isAnyChildChecked and getArrayOfCheckedWords, and changeWordList swaps in new data and
 * forgets every tick.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The "My Words" list: one group row per letter and one child row per word, each with a check
 * box that marks the word for deletion.
 */
public class ExpandableWordListAdapter extends BaseExpandableListAdapter {

    public interface OnChildCheckedListener {
        void onChildChecked(ExpandableWordListAdapter adapter, int groupPosition, int childPosition, boolean check);
    }

    private Context mContext;
    private List<String> mGroups;
    private HashMap<String, List<MyWordEntry>> mDataMap;
    /**
     * The ticked entries, matched with equals through contains and remove; each entry is held at
     * most once, and the list outlives row recycling, unlike the check boxes themselves.
     */
    private ArrayList<MyWordEntry> mArrayOfCheckedWords = new ArrayList<MyWordEntry>();
    private OnChildCheckedListener mOnChildCheckedListener = null;

    public ExpandableWordListAdapter(Context context, List<String> groups, HashMap<String, List<MyWordEntry>> dataMap) {
        mContext = context;
        mGroups = groups;
        mDataMap = dataMap;
    }

    public void setOnChildCheckedListener(OnChildCheckedListener listener) {
        mOnChildCheckedListener = listener;
    }

    /**
     * Does not notify the view, so the list shows the new words only after the caller calls
     * notifyDataSetChanged; all ticks are dropped with the old data.
     */
    public void changeWordList(List<String> groups, HashMap<String, List<MyWordEntry>> dataMap) {
        mGroups = groups;
        mDataMap = dataMap;
        mArrayOfCheckedWords.clear();
    }

    public boolean isAnyChildChecked() {
        return mArrayOfCheckedWords.size() > 0;
    }

    public ArrayList<MyWordEntry> getArrayOfCheckedWords() {
        // A copy, so the caller can keep or change it while the user goes on ticking.
        return new ArrayList<MyWordEntry>(mArrayOfCheckedWords);
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A key with no list in the map gives an empty group rather than an error.
        List<MyWordEntry> list = mDataMap.get(mGroups.get(groupPosition));
        return (list == null) ? 0 : list.size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public MyWordEntry getChild(int groupPosition, int childPosition) {
        return mDataMap.get(mGroups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds reports false: after changeWordList
        // the same id can name another word.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.list_group_word, parent, false);
        }
        TextView textView = (TextView)view.findViewById(R.id.textview_group);
        textView.setText(getGroup(groupPosition));
        return view;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.list_cell_word, parent, false);
        }
        final MyWordEntry entry = getChild(groupPosition, childPosition);

        TextView textView = (TextView)view.findViewById(R.id.textview_word);
        textView.setText(entry.vocabulary);

        CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkbox_word);
        // A recycled row must not report its old word while the state is set.
        checkBox.setOnCheckedChangeListener(null);
        // The box shows the stored state of this entry, not whatever the reused view held.
        checkBox.setChecked(mArrayOfCheckedWords.contains(entry));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The contains test keeps a word from being listed twice if the callback fires
                // again with true.
                if (isChecked) {
                    if (!mArrayOfCheckedWords.contains(entry))
                        mArrayOfCheckedWords.add(entry);
                }
                else {
                    mArrayOfCheckedWords.remove(entry);
                }
                // The positions passed on are the ones captured when this row was bound.
                if (mOnChildCheckedListener != null)
                    mOnChildCheckedListener.onChildChecked(ExpandableWordListAdapter.this, groupPosition, childPosition, isChecked);
            }
        });
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
