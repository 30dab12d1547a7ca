/*
 * Builds the article list of one book from the meta XML file under its SKU folder, records a
 * tapped article as the latest track and opens it in ReadingContentActivity. When that screen
 * returns RESULT_FIRST_USER + 1, this one closes as well. The days named by the articles are
 * merged into a sorted array. That array feeds the explaining adapter, and a chosen day reopens
 * the content screen at its first article. The parsed tracks and teaching XML live in fields
 * filled once by parseBookXml and passed to the shared book helper and to every content launch.
 */
package tw.com.renberio.scmagazine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.ralvotra.utility.FileUtility;

/**
 * The articles of a book without PDF pages (and of the built-in book and text trials), from its
 * meta XML, and the explaining audio of its days when explaining is bought. An article opens in
 * the reading screen; an explaining day opens the first article of that day, whose explaining list
 * plays it.
 */
public class ReadingCatalogActivity extends BaseCatalogActivity implements ReadingExplainListAdapter.ExplainListListener {
    private String mBookRetailID;
    private String mBookContentID;
    private String mSkuID;
    private boolean mIsTrial;
    private boolean mIsExplainingPurchased;
    /**
     * Extra XML that the meta handler collects, passed to the content screen, which parses each
     * day's teaching units from it; stays null when parsing fails.
     */
    private String mTeachingXml = null;
    /**
     * Stays empty when the XML cannot be read, so onResume then shows an empty list instead of
     * failing.
     */
    private ArrayList<MetaXmlTrackItem> mArrayOfTrackItems = new ArrayList<MetaXmlTrackItem>();
    private ListView mListArticles;
    /**
     * Null unless explaining is bought and the articles name at least one day; onDestroy checks
     * for this before calling onExit.
     */
    private ReadingExplainListAdapter mExplainAdapter = null;
    private boolean mIsDeleteMode = false;
    ActivityResultLauncher<Intent> mContentActivityResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_catalog);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mDeviceID = bundle.getString("DeviceID", "");
            mEShopAccount = bundle.getString("EShopAccount", null);
            mBookRetailID = bundle.getString("BookID", null);
            mSkuID = bundle.getString("BookSkuID", null);
            mIsTrial = bundle.getBoolean("BookIsTrial", false);
            mIsExplainingPurchased = bundle.getBoolean(PdfCatalogActivity.BOOK_IS_EXPLAINING_PURCHASED, false);
        }
        // The key for progress and read flags: a trial of book "B1" uses "B1_50", so its records
        // stay apart from those of the bought book.
        mBookContentID = mIsTrial ? mBookRetailID + "_50" : mBookRetailID;

        // Registered in onCreate, before the activity starts, as the result API requires. The
        // content screen's home button returns RESULT_FIRST_USER + 1 and this screen then closes
        // too; any other result simply returns here.
        mContentActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (Activity.RESULT_FIRST_USER + 1 == result.getResultCode()) {
                            finish();
                        }
                    }
                });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mListArticles = (ListView) findViewById(R.id.listview_articles);
        mListArticles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are built from mArrayOfTrackItems in the same order, so the tapped position
                // indexes it directly.
                MetaXmlTrackItem item = mArrayOfTrackItems.get(position);
                // The progress DAO is inherited from BaseCatalogActivity; when it is null the
                // article still opens, only the latest track is not recorded.
                if (mReadingProgressDAO != null) {
                    mReadingProgressDAO.updateLatestTrack(mBookContentID, item.mTrackIndex);
                }
                launchContentActivity(item);
            }
        });

        // For SKU "ABC" this reads <storage>/ABC/ABC-01-01.xml.
        String metaXmlFilePath = String.format("%s/%s/%s-01-01.xml", StorageHelper.getAppStoragePath(this), mSkuID, mSkuID);
        // On a missing or empty file the dialog closes the screen; the early return skips the book
        // helper and the explaining list, which need tracks.
        if (!parseBookXml(metaXmlFilePath)) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(R.string.msg_content_xml_not_found_please_redownload);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialogBuilder.create().show();
            return;
        }
        // The content screen looks up track titles through this shared helper; no PDF tracks are
        // given because articles from here open in text mode.
        GlobalBookHelper.getSharedInstance().setBookInfo(mBookRetailID, mBookContentID, mSkuID, mArrayOfTrackItems,
                new ArrayList<PdfXmlTrackItem>());

        // The explaining audio, one row per day of the book's articles, only when it is bought.
        TreeSet<Integer> days = new TreeSet<Integer>();
        // A TreeSet merges repeated days and sorts them: tracks with "1,2" and "2,3" give the
        // array [1, 2, 3].
        for (MetaXmlTrackItem item : mArrayOfTrackItems) {
            days.addAll(parseDays(item.mDays));
        }
        int[] arrayOfDays = new int[days.size()];
        int i = 0;
        for (int day : days) {
            arrayOfDays[i++] = day;
        }
        final View btnDeleteMode = findViewById(R.id.btn_delete_mode);
        if (mIsExplainingPurchased && arrayOfDays.length > 0) {
            mExplainAdapter = new ReadingExplainListAdapter(this, mBookRetailID, mSkuID, arrayOfDays, this);
            ((ListView) findViewById(R.id.listview_explaining)).setAdapter(mExplainAdapter);
            btnDeleteMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button's selected state follows the mode, so the button and the adapter
                    // stay in step.
                    mIsDeleteMode = !mIsDeleteMode;
                    btnDeleteMode.setSelected(mIsDeleteMode);
                    mExplainAdapter.setDeleteMode(mIsDeleteMode);
                }
            });
        } else {
            findViewById(R.id.listview_explaining).setVisibility(View.GONE);
            findViewById(R.id.textview_explaining_title).setVisibility(View.GONE);
            btnDeleteMode.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume so read marks set by the content screen show when the reader
        // comes back.
        refreshArticles();
    }

    @Override
    protected void onDestroy() {
        if (mExplainAdapter != null) {
            mExplainAdapter.onExit();
        }
        super.onDestroy();
    }

    /**
     * One row per article: its title, marked when the reading flags say it was read, and its
     * subtitle.
     */
    private void refreshArticles() {
        ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (MetaXmlTrackItem item : mArrayOfTrackItems) {
            Map<String, String> row = new HashMap<String, String>();
            // The flags DAO is inherited from BaseCatalogActivity; when it is null every title
            // shows unmarked, and any non-null flag string counts as read.
            String flags = mReadingFlagsDAO == null ? null : mReadingFlagsDAO.getReadingFlags(mBookContentID, item.mTrackIndex);
            row.put("title", flags != null ? getString(R.string.reading_label_read_mark, item.mTitleName) : item.mTitleName);
            row.put("subtitle", item.mSubTitleName);
            rows.add(row);
        }
        // A new adapter each time; the keys "title" and "subtitle" map to the two text views of
        // the cell layout.
        mListArticles.setAdapter(new SimpleAdapter(this, rows, R.layout.list_cell_reading_article,
                new String[] {"title", "subtitle"}, new int[] {R.id.textview_title, R.id.textview_subtitle}));
    }

    /**
     * Splits a comma list of day numbers, trimming each piece: " 3, 5,x" gives [3, 5], with the
     * bad piece logged and dropped. Null gives an empty list, and so does an empty string, whose
     * one empty piece fails to parse. Order and repeats are kept; the content screen uses it too.
     */
    static ArrayList<Integer> parseDays(String days) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        if (days != null) {
            for (String day : days.split(",")) {
                try {
                    result.add(Integer.parseInt(day.trim()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private void launchContentActivity(MetaXmlTrackItem track) {
        Intent intent = new Intent(this, ReadingContentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle = new Bundle();
        bundle.putString("BookID", mBookRetailID);
        bundle.putString("BookSkuID", mSkuID);
        bundle.putBoolean("BookIsPdfMode", false);
        bundle.putBoolean("BookIsTrial", mIsTrial);
        bundle.putBoolean(PdfCatalogActivity.BOOK_IS_EXPLAINING_PURCHASED, mIsExplainingPurchased);
        bundle.putString("TeachingXml", mTeachingXml);
        bundle.putInt("TrackIndex", track.mTrackIndex);
        // The content screen's previous and next buttons move only within 1 to this count.
        bundle.putInt("TrackCount", mArrayOfTrackItems.size());
        // Lets the content screen enable its explaining button only for articles that name days.
        bundle.putString("TrackDays", track.mDays);
        intent.putExtras(bundle);

        mContentActivityResultLauncher.launch(intent);
    }

    /**
     * False when the file is missing, fails to parse or has no tracks.
     */
    private boolean parseBookXml(String metaXmlFilePath) {
        if (!FileUtility.isFileExist(metaXmlFilePath)) {
            return false;
        }
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader xmlReader = factory.newSAXParser().getXMLReader();
            MetaXmlHandler handler = new MetaXmlHandler();
            xmlReader.setContentHandler(handler);
            FileInputStream fis = new FileInputStream(metaXmlFilePath);
            xmlReader.parse(new InputSource(fis));
            fis.close();

            // A file that parses but has no tracks counts as missing, leaving the empty list and
            // null teaching XML in place.
            if (handler.getArrayOfTrackItems() == null || handler.getArrayOfTrackItems().size() == 0) {
                return false;
            }
            mArrayOfTrackItems = handler.getArrayOfTrackItems();
            mTeachingXml = handler.getExtraXml();
            return true;
        } catch (Exception e) {
            // Any parser or I/O failure ends here and the method reports false.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens the reading screen at the first article of that day; its explaining list plays the day.
     */
    @Override
    public void onStartExplainingItem(String dialogTitle, int day, String filePath) {
        // Takes the first article in list order whose days include the chosen day; if none has it
        // nothing opens, and the file path is not used here.
        for (MetaXmlTrackItem item : mArrayOfTrackItems) {
            if (parseDays(item.mDays).contains(day)) {
                launchContentActivity(item);
                return;
            }
        }
    }
}
