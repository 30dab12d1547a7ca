/*
 * Backs a list of day entries for one book's explanation audio. Each row shows whether that day's
 * mp3 exists on disk and has an action button whose meaning depends on that and on delete mode.
 * getView derives each row's download ID and file path from the book ID and day, then routes
 * clicks to onPressActionButton. That method hands playback or deletion to the
 * ExplainListListener, or toggles a background download. Running downloads are kept in
 * mDownloadContentTasks and are handed the ProgressBar last bound to their ID in
 * mMapOfProgressBar; when one completes or fails it is removed and notifyDataSetChanged makes rows
 * re-check the file on disk.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import tw.com.ralvotra.utility.FileUtility;

/**
 * <h1>ReadingExplainListAdapter Class</h1>
 * <p>
 * The ReadingExplainListAdapter class implements an adapter for the explaining
 * list that shows the explaining audio of each day in a book, and lets the
 * user download, play or delete it.
 * </p>
 */

public class ReadingExplainListAdapter extends BaseAdapter {

    /**
     * Indexed by month number minus one, so index 0 is January; the constructor falls back to
     * index 0 for any month it cannot parse or that is out of range.
     */
    private static final String[] _MonthNames = new String[] {
        "January",
        "February",
        "March",
        "April",
        "May",
        "June",
        "July",
        "August",
        "September",
        "October",
        "November",
        "December"
    };

    /**
     * Row callbacks; onStartExplainingItem receives the row label as dialog title, the day and the
     * mp3 path.
     */
    public interface ExplainListListener {
        void onStartExplainingItem(String dialogTitle, int day, String filePath);
        /**
         * Removes the mp3 and then refreshes the adapter, so getView re-checks the file and draws
         * the row as not downloaded; an override that skips notifyDataSetChanged leaves the row
         * showing its old state.
         */
        default void onDeleteExplainingItem(ReadingExplainListAdapter adapter, String filePath) {
            FileUtility.deleteFile(filePath);
            adapter.notifyDataSetChanged();
        }
    }

    private final Context mContext;
    private final String mBookID;
    private final String mSkuID;
    /**
     * Day numbers, one row each in array order; null yields an empty list.
     */
    private final int[] mArrayOfDayNumber;

    /**
     * Computed once in the constructor; an empty string when the book ID is null.
     */
    private String mMonthName;
    private boolean mIsDeleteMode = false;
    private final ExplainListListener mListener;
    /**
     * Holds, per download ID, the ProgressBar of the row most recently drawn for that ID, so a
     * download started by a click is given the bar currently on screen; entries are overwritten,
     * never removed.
     */
    private HashMap<String, ProgressBar> mMapOfProgressBar = new HashMap<>();
    /**
     * Tasks still running; an entry is removed on completion, on failure, when toggled off in
     * downloadContentFile, or by cancelAllDownloadingTasks.
     */
    private ArrayList<DownloadAndUnzipContentAsyncTask> mDownloadContentTasks = new ArrayList<>();

    public ReadingExplainListAdapter(Context context, String bid, String sku_id, int[] days, ExplainListListener listener) {
        super();

        mContext = context;
        mBookID = bid;
        mSkuID = sku_id;
        mArrayOfDayNumber = days;
        mListener = listener;

        // The characters at index 6 and 7 of the book ID are read as the month number, e.g. "03"
        // gives month 2 and "March"; "13" or "00" fall outside 0..11 and become January, as does
        // text that is not a number.
        if (bid != null) {
            String monthString = bid.substring(6, 8);
            int month = 0;
            if (2 == monthString.length()) {
                try {
                    month = Integer.valueOf(monthString) - 1;
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                    month = 0;
                }
            }

            if (month < 0 || month >= _MonthNames.length) {
                month = 0;
            }

            mMonthName = _MonthNames[month];
        }
        else {
            mMonthName = "";
        }
    }

    /**
     * Cancels every running download so no task is left feeding progress bars of a list that is
     * gone.
     */
    public void onExit() {
        cancelAllDownloadingTasks();
    }

    /**
     * Downloads are cancelled before the switch, so no row in delete mode still shows a running
     * download; the refresh redraws every action button for the new mode.
     */
    public void setDeleteMode(boolean isDeleteMode) {
        cancelAllDownloadingTasks();
        mIsDeleteMode = isDeleteMode;
        notifyDataSetChanged();
    }

    /**
     * Appends the day as two digits to the book ID, e.g. day 5 adds "05"; null when there is no
     * book ID.
     */
    private String getExplainingDownloadID(int day) {
        if (mBookID == null) {
            return null;
        }

        return String.format(Locale.US, "%s%02d", mBookID, day);
    }

    /**
     * The file name keeps characters 0-1 and 4-7 of the download ID plus the two-digit day, e.g.
     * book ID "AB12CD34" and day 5 give download ID "AB12CD3405" and file "ABCD3405.mp3" under the
     * app storage path and SKU folder.
     */
    private String getExplainingDownloadFile(int day) {
        String downloadID = getExplainingDownloadID(day);
        if (downloadID == null) {
            return null;
        }
        String filePrefix = String.format(Locale.US,
                                          "%s%s%02d",
                                          downloadID.substring(0, 2),
                                          downloadID.substring(4, 8),
                                          day);
        return String.format(Locale.getDefault(), "%s/%s/%s.mp3", StorageHelper.getAppStoragePath(mContext), mSkuID, filePrefix);
    }

    /**
     * A row counts as downloaded only when this mp3 exists; the download itself is saved under a
     * different name, contentID.zip, by downloadContentFile.
     */
    private boolean isExplainingFileDownloaded(int day) {
        return FileUtility.isFileExist(getExplainingDownloadFile(day));
    }

    @Override
    public int getCount() {
        // Without a book ID there are no rows even when days are given, since neither IDs nor file
        // paths can be built.
        if (mBookID == null) {
            return 0;
        }

        if (mArrayOfDayNumber == null) {
            return 0;
        }

        return mArrayOfDayNumber.length;
    }

    @Override
    public Integer getItem(int position) {
        if (mArrayOfDayNumber == null) {
            return null;
        }

        return mArrayOfDayNumber[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Integer explainingDay = getItem(position);
        if (explainingDay == null) {
            return null;
        }

        View itemView;
        // Recycled views come back with their old state, so every view property below is set on
        // each call, not only after inflation.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            itemView = inflater.inflate(R.layout.list_cell_explaning_day_item, parent, false);
        }
        else {
            itemView = convertView;
        }

        // Captured by the click listeners below and kept until the row is redrawn, which is why
        // completion and deletion call notifyDataSetChanged.
        final boolean isDownloaded = isExplainingFileDownloaded(explainingDay);

        TextView textViewDay = (TextView) itemView.findViewById(R.id.textview_day);
        if (textViewDay != null) {
            String contentInfo;
            // The built-in book gets a fixed label; every other book shows month and day, e.g.
            // "March 5".
            if (mContext != null && mBookID != null && (mBookID.compareTo(mContext.getString(R.string.buildin_book_bid)) == 0)) {
                contentInfo = mContext.getString(R.string.build_in_explaining);
            }
            else {
                contentInfo = String.format(Locale.getDefault(), "%s %d", mMonthName, explainingDay);
            }
            textViewDay.setText(contentInfo);
            // Downloaded days are drawn in black, others in gray.
            textViewDay.setTextColor(isDownloaded ? Color.BLACK : 0xFF949494);
        }

        String explainingDownloadID = getExplainingDownloadID(explainingDay);

        DownloadAndUnzipContentAsyncTask task = null;
        if (explainingDownloadID != null) {
            task = getContentDownloadingTask(explainingDownloadID);
        }

        // A running task for this ID is pointed at this row's bar, because a recycled view may
        // hold a different bar from the one the task started with.
        ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progress_downloading);
        if (progressBar != null) {
            if (task != null && !task.isCancelled()) {
                task.changeProgressBar(progressBar);
                progressBar.setVisibility(View.VISIBLE);
            }
            else {
                progressBar.setVisibility(View.INVISIBLE);
            }

            if (explainingDownloadID != null) {
                // Recorded even when no task runs, so a download started later from this row finds
                // its bar.
                mMapOfProgressBar.put(explainingDownloadID, progressBar);
            }
        }

        final ImageButton btnAction = (ImageButton) itemView.findViewById(R.id.btn_action);
        if (btnAction != null) {
            // In delete mode the button shows only for downloaded days; otherwise it shows play
            // when downloaded, cancel while a download runs and download in any other case.
            if (mIsDeleteMode) {
                btnAction.setBackgroundResource(R.drawable.t_bt_delete);
                btnAction.setVisibility(isDownloaded ? View.VISIBLE : View.INVISIBLE);
            }
            else {
                btnAction.setVisibility(View.VISIBLE);
                if (isDownloaded) {
                    btnAction.setBackgroundResource(R.drawable.t_bt_start);
                }
                else {
                    boolean isDownloading = (task != null && !task.isCancelled());
                    btnAction.setBackgroundResource(isDownloading ? R.drawable.t_bt_cancel : R.drawable.t_bt_download);
                }
            }

            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPressActionButton(btnAction, isDownloaded, explainingDay, explainingDownloadID);
                }
            });
        }

        // A tap anywhere on the cell acts the same as the action button.
        ImageButton btnWholeCell = (ImageButton) itemView.findViewById(R.id.btn_whole_cell);
        if (btnWholeCell != null) {
            btnWholeCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPressActionButton(btnAction, isDownloaded, explainingDay, explainingDownloadID);
                }
            });
        }

        return itemView;
    }

    /**
     * In delete mode only downloaded days are deleted and other taps do nothing; otherwise a
     * downloaded day goes to the listener with the same label the row shows, and any other day
     * toggles its download.
     */
    private void onPressActionButton(ImageButton button,
                                     boolean isDownloaded,
                                     int day,
                                     String explainingDownloadID) {
        if (mIsDeleteMode) {
            if (isDownloaded && mListener != null) {
                String filePath = getExplainingDownloadFile(day);
                mListener.onDeleteExplainingItem(this, filePath);
            }
        }
        else {
            if (isDownloaded) {
                // call open method
                if (mListener != null) {
                    String contentInfo;
                    if (mContext != null && mBookID != null && (mBookID.compareTo(mContext.getString(R.string.buildin_book_bid)) == 0)) {
                        contentInfo = mContext.getString(R.string.build_in_explaining);
                    }
                    else {
                        contentInfo = String.format(Locale.getDefault(), "%s %d", mMonthName, day);
                    }
                    String filePath = getExplainingDownloadFile(day);
                    mListener.onStartExplainingItem(contentInfo, day, filePath);
                }
            }
            else {
                obtainBookContent(explainingDownloadID, button);
            }
        }
    }

    /**
     * Sets the button icon right away, cancel when a download started or download when the tap
     * cancelled one, without waiting for a full refresh.
     */
    private void obtainBookContent(String explainingDownloadID, ImageButton btnAction) {
        boolean isDownloadStarted = toggleDownloadTask(explainingDownloadID, mMapOfProgressBar.get(explainingDownloadID));
        if (isDownloadStarted) {
            btnAction.setBackgroundResource(R.drawable.t_bt_cancel);
        }
        else {
            btnAction.setBackgroundResource(R.drawable.t_bt_download);
        }
    }

    /**
     * Completion and failure drop the task and refresh, so the row shows play or download again;
     * the cancel callback does nothing because the code that cancels a task has already removed it
     * from the list.
     */
    private boolean toggleDownloadTask(String contentID, ProgressBar progressBar) {
        if (contentID == null) {
            return false;
        }

        return downloadContentFile(contentID,
                                   progressBar,
                                   new DownloadAndUnzipContentAsyncTask.DownloadAndUnzipContentListener() {
                @Override
                public void onDownloadAndUnzipCompleted(DownloadAndUnzipContentAsyncTask task) {
                    mDownloadContentTasks.remove(task);
                    notifyDataSetChanged();
                }

                @Override
                public void onDownloadAndUnzipCancelled(DownloadAndUnzipContentAsyncTask task) {
                }

                @Override
                public void onDownloadAndUnzipFailure(DownloadAndUnzipContentAsyncTask task) {
                    mDownloadContentTasks.remove(task);
                    notifyDataSetChanged();
                }
        });
    }

    /**
     * Works as a toggle: an existing task for this ID is cancelled and removed and false is
     * returned; otherwise a new task is started and registered and true is returned.
     */
    private boolean downloadContentFile(String contentID,
                                        ProgressBar progressBar,
                                        DownloadAndUnzipContentAsyncTask.DownloadAndUnzipContentListener listener) {
        if (contentID == null) {
            return false;
        }

        boolean isStartTask;
        DownloadAndUnzipContentAsyncTask task = getContentDownloadingTask(contentID);
        if (task != null) {
            task.cancel(true);
            mDownloadContentTasks.remove(task);
            isStartTask = false;
        }
        else {
            // The URL comes from a format string resource filled with the domain resource and the
            // content ID.
            String url = String.format(Locale.getDefault(),
                                       mContext.getString(R.string.url_download_content_file),
                                       mContext.getString(R.string.renberio_domain_name),
                                       contentID);
            String path = String.format(Locale.getDefault(),
                                        "%s/%s/%s.zip",
                                        StorageHelper.getAppStoragePath(mContext),
                                        mSkuID,
                                        contentID);

            task = new DownloadAndUnzipContentAsyncTask(mContext, contentID, false, progressBar, listener);
            // The thread pool executor lets several days download at once instead of one after
            // another.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, path);
            mDownloadContentTasks.add(task);
            isStartTask = true;
        }

        return isStartTask;
    }

    /**
     * Returns the first task whose content ID matches ignoring case, or null.
     */
    private DownloadAndUnzipContentAsyncTask getContentDownloadingTask(String contentID) {
        DownloadAndUnzipContentAsyncTask result = null;

        for (DownloadAndUnzipContentAsyncTask task: mDownloadContentTasks) {
            String downloadingContentID = task.getContentID();
            if (downloadingContentID.equalsIgnoreCase(contentID)) {
                result = task;
                break;
            }
        }

        return result;
    }

    /**
     * Reports whether any task was running; the list is emptied so a later tap starts a fresh
     * download.
     */
    private boolean cancelAllDownloadingTasks() {
        boolean isCancelTask = (mDownloadContentTasks.size() > 0);
        for (DownloadAndUnzipContentAsyncTask task: mDownloadContentTasks) {
            task.cancel(true);
        }
        mDownloadContentTasks.clear();

        return isCancelTask;
    }
}
