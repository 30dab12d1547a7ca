/*
 * Binds each book map (bid, icon, CHTBookName, CHTBookUrl) of a caller's list to a row with cover,
 * title and an action button. Covers and books are fetched on background threads into the save
 * path; mLoading, touched only on the main thread, keeps one fetch per book or cover running, and
 * each finished fetch posts back and refreshes the list. The save path and picture URL are plain
 * prefixes, so they must be set before rows are drawn. Opening hands the PDF to a viewer through a
 * FileProvider URI, and both opening and a finished download bump counters in the bookcase
 * preferences.
 */
package tw.com.ralvotra;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import tw.com.ralvotra.utility.R;

/**
 * The bookcase's rows over the activity's own book list: cover (picurl + icon), title, and a
 * button that downloads the book (its CHTBookUrl) into the save path or, once it is there, opens
 * it. Downloads and openings are counted in the DLRecord / OpenRecord preferences that the
 * bookcase uploads.
 */
public class ChtBookCaseAdapter extends BaseAdapter {

    /** The FileProvider of the manifest that hands downloaded books to a viewer. */
    static final String AUTHORITY = "tw.com.renberio.scmagazine.chtbook";

    private final Context mContext;
    /**
     * The caller's list itself, not a copy; changes to it show only after notifyDataSetChanged.
     */
    private final ArrayList<Map<String, String>> mList;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keys of fetches in progress: the bid for a book, the file path for a cover.
     */
    private final Set<String> mLoading = new HashSet<String>();
    /**
     * Joined with no separator added, so a path "/data/books/" and bid "B1" give
     * "/data/books/B1.pdf".
     */
    private String mSavePath = "";
    private String mPicUrl = "";
    private String mError, mUpdateAt, mTotalEntries;

    public ChtBookCaseAdapter(Context context, ArrayList<Map<String, String>> list) {
        mContext = context;
        mList = list;
    }

    public void setSavePath(String path) {
        mSavePath = path;
    }

    public void setCoverData(String picUrl) {
        mPicUrl = picUrl;
    }

    public void setError(String error) {
        mError = error;
    }

    public void setUpdate_at(String updateAt) {
        mUpdateAt = updateAt;
    }

    public void settotal_entries(String totalEntries) {
        mTotalEntries = totalEntries;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids; the position serves.
        return position;
    }

    File bookFile(String bid) {
        return new File(mSavePath + bid + ".pdf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still shows another book, so every view in it is set again below.
        View row = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.chtbookcase_item, parent, false);
        final Map<String, String> book = mList.get(position);
        final String bid = book.get("bid");

        ((TextView) row.findViewById(R.id.cht_bookcase_item_title)).setText(book.get("CHTBookName"));

        ImageView cover = (ImageView) row.findViewById(R.id.cht_bookcase_item_cover);
        // The icon value names both the local cover file and, after mPicUrl, the URL it is fetched
        // from.
        File coverFile = new File(mSavePath + book.get("icon"));
        if (coverFile.exists()) {
            cover.setImageBitmap(BitmapFactory.decodeFile(coverFile.getPath()));
        } else {
            // Clears a recycled row's old cover until the download ends and the refresh rebinds
            // this row.
            cover.setImageDrawable(null);
            fetch(mPicUrl + book.get("icon"), coverFile, null);
        }

        Button action = (Button) row.findViewById(R.id.cht_bookcase_item_action);
        // Read at bind time and captured by the click listener; the refresh after each fetch
        // rebinds, keeping it current.
        final boolean downloaded = bookFile(bid).exists();
        // Open when the PDF exists, downloading while its bid is in mLoading, download otherwise.
        action.setText(downloaded ? R.string.cht_bookcase_open
                : mLoading.contains(bid) ? R.string.cht_bookcase_downloading : R.string.cht_bookcase_download);
        action.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (downloaded)
                    openBook(bid);
                else if (!mLoading.contains(bid))
                    fetch(book.get("CHTBookUrl"), bookFile(bid), bid);
            }
        });
        return row;
    }

    private void openBook(String bid) {
        countRecord(bid, "OpenRecord", "OpenTime");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // getUriForFile throws IllegalArgumentException when the file is not under a path
        // configured for AUTHORITY; the read grant lets the viewer open a file in this app's
        // storage.
        intent.setDataAndType(FileProvider.getUriForFile(mContext, AUTHORITY,
                bookFile(bid)), "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, R.string.cht_bookcase_noviewer, Toast.LENGTH_LONG).show();
        }
    }

    /** Downloads url into file in a thread; bid names the book being downloaded, null for a cover. */
    private void fetch(final String url, final File file, final String bid) {
        final String key = bid != null ? bid : file.getPath();
        // Set.add returns false when the key is already there, so a second request for the same
        // book or cover while one runs is dropped.
        if (!mLoading.add(key))
            return;
        // Redraws at once so the button reads downloading; covers skip this.
        if (bid != null)
            notifyDataSetChanged();
        new Thread(new Runnable() {
            public void run() {
                final boolean ok = download(url, file);
                // Posted to the main thread, where mLoading, toasts and list refreshes belong.
                mMainHandler.post(new Runnable() {
                    public void run() {
                        // Removed before the refresh so the rebind sees the fetch as done; a
                        // failed cover is simply requested again on its next bind.
                        mLoading.remove(key);
                        if (bid != null) {
                            if (ok)
                                countRecord(bid, "DLRecord", "DLTime");
                            else
                                Toast.makeText(mContext, R.string.cht_network_connect, Toast.LENGTH_LONG).show();
                        }
                        notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    private static boolean download(String url, File file) {
        // Written under ".tmp" and renamed only when complete, so bookFile(bid).exists() never
        // sees a partial book; any exception deletes the temp file.
        File tmp = new File(file.getPath() + ".tmp");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(10000);
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            out.close();
            in.close();
            conn.disconnect();
            // The rename's result is the outcome; a complete download that cannot be renamed
            // counts as failed.
            return tmp.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
            tmp.delete();
            return false;
        }
    }

    /** Adds one to countKey+bid, stamps timeKey+bid and lists bid in DLRecord, for the upload. */
    private void countRecord(String bid, String countKey, String timeKey) {
        // Counts are stored as strings; the "0" default makes the first record 1.
        int count = Integer.valueOf(ChtBookCaseActivity.SpGetStiring(mContext, countKey + bid, "0"));
        ChtBookCaseActivity.SpSetStirng(mContext, countKey + bid, String.valueOf(count + 1));
        ChtBookCaseActivity.SpSetStirng(mContext, timeKey + bid,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        String books = ChtBookCaseActivity.SpGetStiring(mContext, "DLRecord", "");
        // Commas on both sides match whole ids only: list "B12,B3" becomes ",B12,B3,", which lacks
        // ",B1,", so B1 is appended as "B12,B3,B1".
        if (!("," + books + ",").contains("," + bid + ","))
            ChtBookCaseActivity.SpSetStirng(mContext, "DLRecord", books.equals("") ? bid : books + "," + bid);
    }
}
