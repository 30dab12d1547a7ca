package tw.com.ralvotra;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.example.android.trivialdrivesample.util.IabBroadcastReceiver;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StreamCorruptedException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import tw.com.ralvotra.utility.AndroidLibrary;
import tw.com.ralvotra.utility.R;

/**
 * Implements IabBroadcastListener so an IabBroadcastReceiver can be registered with this activity
 * once billing setup succeeds; the listener callback here takes no action.
 */
public class ChtBookCaseActivity extends Activity implements IabBroadcastReceiver.IabBroadcastListener {

    private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";

    /**
     * Returns today's local date as eight digits, year then zero-padded month and day, e.g.
     * 20240305; mUpdateXML stores it under SavedDate and forces one list download on the first run
     * of each new day.
     */
    public static String getNowDate() {
        final Calendar c = Calendar.getInstance();
        return String.format(
                Locale.getDefault(),
                "%4d%02d%02d",
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Login dialog built by _OnBtnEShopClick; the ESHOP_LOGIN_SUCCESS and ESHOP_LOGIN_OVER cases
     * dismiss it, so those messages only make sense after that dialog has been opened.
     */
    protected Dialog dialog_confirm;
    protected Dialog dialog_sn;
    /**
     * Bound when the login button is pressed; addDataToJSON_eshopLogin reads them on the login
     * thread, and ESHOP_LOGIN_MSG writes the typed values back after a failed attempt.
     */
    private EditText et_id, et_pw;
    private TextView tv_survey_msg;

    /**
     * Both the about screen and the bookstore explain screen are started with UPDATE_BOOK_REQUEST,
     * so a successful return from either rebuilds the purchase markers from the in-memory book
     * lists and refilters the shelf, falling back through earlier years when the selected one is
     * empty.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == UPDATE_BOOK_REQUEST && resultCode == RESULT_OK) {
            loadLocalState(); // snreg back to book ids after the about screen's serial registration
            _checkList("init");
        }
    }

    /**
     * Completion flags for the restore paths; WM_RESTORE_FINISH does its work only when all three
     * are 0, so each path must clear its own flag before it posts that message. Being static, they
     * outlive a recreated activity.
     */
    private static int RESTORE_STATUS_SN = 0; //0 finish, 1 start
    private static int RESTORE_STATUS_SUBSCRIPTION = 0; //0 finish, 1 start
    private static int RESTORE_STATUS_MARKET = 0; //0 finish, 1 start

    private View.OnClickListener _OnBtnStoreClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "Explain is Clicked");
            gotoBookstore();
        }
    };

    private int transactionsQuantityTotal;
    private int transactionsQuantity;

    /**
     * Fills the shelf for the stored year and, if that is empty, walks back one year at a time
     * from the current year, saving and showing each year it tries. Example: current year 2024
     * with owned books only in 2022 tries 2024, 2023 and 2022, then stops with count at 2021. If
     * every year down to 2012 is empty, the year resets to the current one and isBookCaceEmpty is
     * set so the last pass adds the 210001 entry. initMode is not read.
     */
    private void _checkList(String initMode) {
        _checkList();
        int count = 0;
        final Calendar c = Calendar.getInstance();
        count = (c.get(Calendar.YEAR));

        // The first pass rechecks the current year even when it was already the stored one; the
        // loop ends as soon as a year yields entries or once 2012 has been tried.
        while (_mRetailBookList.size() == 0 && count > 2011) {
            yearsCheckFlg = String.valueOf(count).toString();
            _setPreferences("yearsCheckFlg", yearsCheckFlg);
            tv_yeartitle.setText(yearsCheckFlg);
            _checkList();
            count--;
        }

        // count is 2011 here only after 2012 was tried and found empty; if an earlier year had
        // entries the list is non-empty and this block is skipped.
        if (_mRetailBookList.size() == 0 && count == 2011) {
            yearsCheckFlg = String.valueOf(c.get(Calendar.YEAR)).toString();
            _setPreferences("yearsCheckFlg", yearsCheckFlg);
            tv_yeartitle.setText(yearsCheckFlg);
            // Set once and never cleared in this class, so every later _checkList pass keeps
            // offering the 210001 entry while its _trial key is empty.
            isBookCaceEmpty = true;
            _checkList();
        }
    }

    /**
     * Rebuilds _mRetailBookList, the rows the adapter shows, from the parsed list in
     * _renberioList. A normal entry is owned when its plain key or its key plus _1 holds text
     * containing 購買, which 已購買 also matches; _50 entries appear only when their plain key contains
     * 已購買. Only ids containing the selected year text are listed, e.g. year 2023 keeps LT202301
     * but not LT202401. The ad area is hidden once any non-_50 entry in the whole list is owned.
     */
    private void _checkList() {
        // Cleared in place rather than replaced because the adapter built in _initAdapter holds
        // this same list object; a new list would leave the screen showing old rows.
        _mRetailBookList.removeAll(_mRetailBookList);

        yearsCheckFlg = _getPreferences("yearsCheckFlg");
        final Calendar c = Calendar.getInstance();

        // Empty when nothing was stored yet or after _initData cleared it on a version change; the
        // current year is then used and saved.
        if (yearsCheckFlg.equals("")) {
            yearsCheckFlg = String.valueOf(c.get(Calendar.YEAR)).toString();
            _setPreferences("yearsCheckFlg", yearsCheckFlg);
            tv_yeartitle.setText(yearsCheckFlg);
        }

        boolean bGoogleSub = false;
        boolean bSNreg = false;
        String strBookID;
        for (Map<String, String> iter : _renberioList) {
            strBookID = iter.get("bid");

            // loadLocalState and mSetSubcriptInfo_google write the marker under the plain id,
            // while serial and eshop registrations write it under id_1; either one makes the entry
            // owned.
            bGoogleSub = SpGetStiring(bkActivity, strBookID, "").contains("購買");
            bSNreg = SpGetStiring(bkActivity, strBookID + "_1", "").contains("購買");
            // isBuyFlg is only ever raised in this class, never lowered, so the ad area stays
            // hidden for the rest of this activity once an owned book was seen.
            if (!strBookID.contains("_50") && (bGoogleSub == true || bSNreg == true)) {
                isBuyFlg = true;
            }
            // A substring test: any id containing the four-digit year text is kept, wherever that
            // text appears in the id.
            if (strBookID.contains(yearsCheckFlg)) {
                if (strBookID.contains("_50")) {
                    if (SpGetStiring(bkActivity, strBookID, "").contains("已購買"))
                        _mRetailBookList.add(iter);
                } else {
                    if (bGoogleSub == true || bSNreg == true)
                        _mRetailBookList.add(iter);
                }
            }

            // 清單為空自動加入第一本試閱試用
            if (isBookCaceEmpty && strBookID.contains("210001")) {
                // Only while the 210001_trial key is absent or empty; the entry is then marked
                // owned under its _1 keys, so it keeps showing on later passes through the normal
                // ownership test too.
                if ((SpGetStiring(bkActivity, "210001_trial", "").equals(""))) {
                    SpSetStirng(mCtx, strBookID + "_1", "已購買");
                    SpSetStirng(mCtx, strBookID + "_1" + "_STATE", "已購買");
                    _mRetailBookList.add(iter);
                }
            }
        }

        // Must follow the in-place rebuild so the ListView redraws; _initAdapter has to have run
        // first or mAdapter is still null.
        mAdapter.notifyDataSetChanged();
        RelativeLayout controlLayout = (RelativeLayout) findViewById(R.id.ad_layout_bookcase);
        if (isBuyFlg) {
            controlLayout.setVisibility(View.INVISIBLE);
        } else {
            controlLayout.setVisibility(View.VISIBLE);
        }
    }

    public static final String BOOKITEMS_CASE_SN_FILENAME = "csn.bin";

    /**
     * Captured once when the class loads; the upload payloads report the release string as
     * device_version and the login payload sends the model as device_name.
     */
    public static String Build_MODEL = android.os.Build.MODEL;
    public static String Build_VERSION_RELEASE = android.os.Build.VERSION.RELEASE;
    public static String Build_VERSION_SDK_INT = String.valueOf(android.os.Build.VERSION.SDK_INT);

    // Preferences
    private static String mPreName = "CHTSC_PREF";
    /**
     * Key under which _initList stores the download URL prefix cut from the first list entry;
     * GetPreferenceKey returns it.
     */
    private static String mPreKey = "SC_DL_EXPLAIN";

    public static String mPackageName = "";
    public static String PACKAGE_VERSION_NAME;

    /**
     * Installed version name read in _initData; mUpdateXML compares it with the stored copy to
     * force a download after an update, and blanks the stored copy when no list could be loaded so
     * the next start downloads again.
     */
    public static String myVerName = "";
    /**
     * Set from the login reply on the login thread and shown in the title bar by
     * ESHOP_LOGIN_SUCCESS.
     */
    public static String nickname = "";
    /**
     * Every Google Play product id that the restore query asks about, rebuilt by
     * _queryInventoryGoogle with three ids per eligible book.
     */
    public static List<String> listAllPd;
    public static final String BOOKITEMS_CASE_SUBSGOOGLE_FILENAME = "csg.bin";
    /**
     * Separate preference file that holds the eshop LOGIN flag, 1 when logged in, and the
     * username; book markers go to the main file instead.
     */
    private static String mPreName_ESHOP = "ESHOP_PREF";

    /**
     * Picture URL reported by the handler after the last parse.
     */
    public static String mDownloadCoverUrl;
    /**
     * Comma-terminated list of ids that contain _50 after their first character, rebuilt by every
     * parse that yields entries.
     */
    public static String strTrials = "";

    /**
     * Runs on the main thread half a second after onCreate. _initData must come before the XML
     * thread because mUpdateXML parses the ymFlg value that _initData guarantees is at least 0,
     * and the controls must exist before any handler case touches tv_yeartitle or the list view.
     */
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            _initData();
            _initControls();
            _initListeners();
            new Thread(mUpdateXML).start();
        }
    };
    /**
     * Background step that decides whether to download a fresh list, loads it, and hands control
     * back to the UI thread: WM_INIT0 when entries were read, otherwise WM_DIALOG, whose OK button
     * closes the activity.
     */
    final Runnable mUpdateXML = new Runnable() {
        public void run() {

            String Savedym = _getPreferences("ymFlg");
            // Both values must be plain integers: thisYearMonth always is, and _initData seeds
            // ymFlg with 0. ymFlg holds the largest year-month in the last parsed ids, so a newer
            // current period forces a download; e.g. ymFlg 202402 against 202403 sets the flag to
            // 1.
            final int thisym = Integer.valueOf(thisYearMonth).intValue();
            final int savedym = Integer.valueOf(Savedym).intValue();
            if (thisym > savedym) {
                getInputStreamFlg = 1;
            } else {
                getInputStreamFlg = -1;
            }

            // *******************************************
            // 判斷版本號

            if (!_getPreferences("myVerName").equals(myVerName)) {
                // A changed version name forces a download even when the month test said
                // otherwise.
                getInputStreamFlg = 1;
            }

            // *******************************************
            // 判斷當日

            String strNowDate = getNowDate();
            // The first run on a new calendar day records the date and forces a download, so the
            // list is fetched at least once on each day the screen is used.
            if (strNowDate.compareTo(_getPreferences("SavedDate")) != 0) {
                _setPreferences("SavedDate", strNowDate);
                getInputStreamFlg = 1;
            }
            // *******************************************
            _paraserXML();

            // myVerName is stored only after a successful load, so a failed start leaves the
            // version mismatch in place and the next start tries the download again.
            if (_renberioList.size() > 0) {
                _setPreferences("myVerName", myVerName);
                mHandler.sendEmptyMessage(WM_INIT0);
            } else {
                _setPreferences("myVerName", "");
                // paraserXMLMsg already holds every error text _paraserXML appended; the closing
                // text goes last.
                paraserXMLMsg = paraserXMLMsg
                        + getResources().getString(R.string.cht_beforeclose);
                mHandler.sendMessage(mHandler.obtainMessage(WM_DIALOG,
                        paraserXMLMsg));
            }
        }
    };
    /**
     * Filled by genProductList with list entries that have a stored _PRICE, and by
     * WM_REQUEST_GOOGLE_INIT with entries whose plain key is exactly 已購買.
     */
    public static ArrayList<Map<String, String>> _mProductBookList;// 未購書單
    /**
     * Shelf rows for the selected year; the adapter shows this exact list object, so code here
     * only clears and refills it in place.
     */
    public static ArrayList<Map<String, String>> _mRetailBookList;// 購書單

    /**
     * Billing helper shared across instances; onDestroy disposes it and sets it to null, which the
     * asynchronous listeners check before going on.
     */
    public static IabHelper mHelper;
    /**
     * Book type prefix from resources, set in _initData; transSubsFromDate, mSetSNInfo and the
     * shelf filters build or match ids with it, so it must be set before any of them run.
     */
    public static String bookType;
    /**
     * Handles the purchase query started in restore mode. For each id in listAllPd the price,
     * minus its NT$ prefix, is stored under the upper-case id plus _PRICE, and purchased items
     * split into subscriptions (ids containing both sb and 0000) and single books. Single books go
     * into mBookList_case and a comma list that overwrites single_google; a subscription keeps its
     * token. Unless the helper was disposed meanwhile, the result always continues as
     * WM_RESTORE_GOOGLEPLAY so the server check and the restore finish still run.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventorySingleListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;
            // Is it a failure?
            if (result.isFailure()) {
                // Even a failed query posts WM_RESTORE_GOOGLEPLAY, without a token, so
                // RESTORE_STATUS_MARKET is still cleared after the server call and the restore can
                // complete.
                mHandler.sendEmptyMessage(WM_RESTORE_GOOGLEPLAY);
                return;
            }
            String bookProductId = "";
            String getSubToken = "";
            String subscriptTime_start = "";
            String u_bookId;
            String bookId;
            String p_Time;

            for (String libr_item : listAllPd) {
                // Products are queried by lower-case id, while preference keys and book items use
                // the upper-case form; both are kept.
                u_bookId = libr_item.toLowerCase();
                bookId = u_bookId.toUpperCase();

                boolean bHasPurchase = inventory.hasPurchase(u_bookId);
                boolean bHasDetail = inventory.hasDetails(u_bookId);

                String AppName = getResources().getString(R.string.app_name);

                if (bHasDetail == true) {
                    String bookTitle = inventory.getSkuDetails(u_bookId).getTitle();
                    String bookPrice = inventory.getSkuDetails(u_bookId).getPrice();

                    bookTitle = bookTitle.replace("(" + AppName + ")", "");
                    // genProductList offers an entry for sale only when this key is non-empty, so
                    // entries Google Play returned no details for are left out.
                    bookPrice = bookPrice.replace("NT$", "");
                    SpSetStirng(mCtx, bookId + "_PRICE", bookPrice);
                }

                if (bHasPurchase == true) {
                    // Subscription products are recognised by name; e.g. with book type LT the
                    // subscription id is sblt0000, which is never treated as a single book.
                    if (u_bookId.contains("sb") && u_bookId.contains("0000")) {
                        // The purchase time in milliseconds becomes a GMT+8 timestamp and then a
                        // month entry through transSubsFromDate.
                        p_Time = epochConvertToDate(inventory.getPurchase(u_bookId).getPurchaseTime());
                        subscriptTime_start = subscriptTime_start + transSubsFromDate(p_Time);
                        getSubToken = inventory.getPurchase(u_bookId).getToken();
                    } else {
                        // addBookItem skips ids already in the list, so repeated queries do not
                        // add duplicates.
                        addBookItem(bookId, "title", "price", false, mBookList_case);
                        bookProductId = bookProductId + bookId + ",";
                    }
                }
            }
            // 单本
            SpSetStirng(mCtx, "single_google", bookProductId);

            // 订阅
            u_bookId = "sb" + bookType + "0000";
            // The subscription product is named from the book type, e.g. LT gives sblt0000; when
            // purchased, its token replaces any token found in the loop.
            u_bookId = u_bookId.toLowerCase();
            if (inventory.hasPurchase(u_bookId)) {
                p_Time = epochConvertToDate(inventory.getPurchase(u_bookId).getPurchaseTime());
                subscriptTime_start = subscriptTime_start + transSubsFromDate(p_Time);
                getSubToken = inventory.getPurchase(u_bookId).getToken();
            }

            // No token means no subscription was found; the server is still asked, with a null
            // usertoken.
            if (getSubToken.equals("")) {
                mHandler.sendEmptyMessage(WM_RESTORE_GOOGLEPLAY);
            } else {
                mHandler.sendMessage(mHandler.obtainMessage(
                        WM_RESTORE_GOOGLEPLAY, getSubToken));
            }
        }
    };

    /**
     * saveFilelocation already ends in a slash, so names are appended directly; it is null until
     * onCreate has run.
     */
    public static String getBookItemsFilename(String bookitems) {
        return saveFilelocation + bookitems;
    }

    /**
     * Rewrites purchase markers and stored id lists from the four in-memory book lists. Because
     * subs_google, subs and snreg are overwritten with plain comma lists of book ids, this also
     * drops the eid_ and sn_ entries mSetSNInfo saved in snreg. mBookList_case gets an empty key,
     * so its ids are marked owned but no list is saved for it.
     */
    private void loadLocalState() {
        loadLocalState(mBookList_case, "");
        loadLocalState(mBookList_case_subs_google, "subs_google");
        loadLocalState(mBookList_case_subs, "subs");
        loadLocalState(mBookList_case_sn, "snreg");
    }

    /**
     * Marks every non-_50 id owned under both its plain and _STATE keys and joins the ids. The
     * start sentinel lets every id be appended after a comma; the two replaces then remove it
     * whether or not ids followed. Example: LT202401 and LT202402 give start,LT202401,LT202402,
     * then LT202401,LT202402; an empty or all-_50 list gives an empty string. The LT000000_50
     * placeholder is skipped by the _50 test.
     */
    private void loadLocalState(ArrayList<BookItem> A, String B) {
        String a = "start";
        for (Iterator<BookItem> iter = A.iterator(); iter.hasNext(); ) {
            String bookid = iter.next().mBookID.toUpperCase();
            if (bookid.indexOf("_50") == -1) {
                SpSetStirng(bkActivity, bookid + "_STATE", "已購買");
                SpSetStirng(bkActivity, bookid, "已購買");
                a = a + "," + bookid;
            }

        }
        a = a.replace("start,", "");
        a = a.replace("start", "");

        // Only lists passed with a key are saved; commit writes before returning, unlike
        // _setPreferences, which uses apply.
        if (B.length() > 0)
            getSharedPreferences(mPreName, MODE_PRIVATE).edit().putString(B, a).commit();
    }


    void complain(String message) {
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    /**
     * Formats a millisecond epoch time as yyyyMMddHHmmss in a fixed GMT+8 zone whatever the device
     * zone is; e.g. 0 gives 19700101080000.
     */
    public static String epochConvertToDate(long timeStamp) {
        Date d = new Date(timeStamp);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        String date = sdf.format(d);
        return date;
    }

    /**
     * Maps a purchase timestamp to a subscription month entry for this book type, with a day after
     * the 19th counting toward the next month. Example with book type LT: 20231225103000 has day
     * 25, so month 12 becomes 13, which wraps to January of 2024, giving LT202401_1 followed by a
     * comma. Empty or non-numeric input gives an empty string.
     */
    public static String transSubsFromDate(String _DateTime) {
        String subscriptTime = "";
        if (_DateTime.length() > 0 && isNumeric(_DateTime)) {
            int nPayYear = Integer.valueOf(_DateTime.substring(0, 4));
            int nPayMonth = Integer.valueOf(_DateTime.substring(4, 6));
            int nPayDay = Integer.valueOf(_DateTime.substring(6, 8));
            if (nPayDay > 19) {
                nPayMonth = nPayMonth + 1;
            }
            if (nPayMonth > 12) {
                nPayMonth = 1;
                nPayYear = nPayYear + 1;
            }
            subscriptTime = bookType + String.valueOf(nPayYear)
                    + (nPayMonth <= 9 ? "0" : "") + String.valueOf(nPayMonth) + "_1" + ",";
        }
        return subscriptTime;
    }

    /**
     * Used to reject empty or malformed timestamps before they are cut into year, month and day
     * fields.
     */
    private static boolean isNumeric(String str) {
        return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
    }

    private Long getCurDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhh");
        return Long.valueOf(sdf.format(new Date(System.currentTimeMillis())));
    }

    /**
     * Adds a BookItem unless its id is already in bookarr. Presence is tested by joining all ids
     * with trailing commas after a start sentinel and searching for the new id plus a comma; e.g.
     * start,LT202401,LT202402, already contains LT202402, so that id is skipped. The last argument
     * becomes mHasPurchase. mSetSNInfo calls this from a background thread on the static lists.
     */
    public static void addBookItem(String bookid, String title, String price, boolean bviewtype, ArrayList<BookItem> bookarr) {
        String cboolListMatcher = "";
        cboolListMatcher = "start" + ",";
        for (Iterator<BookItem> iter = bookarr.iterator(); iter.hasNext(); ) {
            BookItem item = iter.next();
            cboolListMatcher = cboolListMatcher + item.mBookID + ",";
        }

        if (!cboolListMatcher.contains(bookid + ",")) {
            BookItem book = new BookItem();

            book.mBookID = bookid;
            book.mBookPrice = price;
            book.mBookTitle = title;
            book.mHasPurchase = bviewtype;

            bookarr.add(book);
        }
    }

    /**
     * Serializes the whole list to the storage folder, replacing the file; errors are only logged.
     */
    public static void saveBookItems(String bookitems, ArrayList<BookItem> bookarr) {

        String path = getBookItemsFilename(bookitems);
        try {
            FileOutputStream fileOut = new FileOutputStream(path);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(bookarr);
            out.close();

        } catch (IOException i) {
            i.printStackTrace();
        }
    }

    /**
     * Reads back a list written by saveBookItems. A missing, corrupt or unreadable file yields an
     * empty list, never null, so callers can test isEmpty directly.
     */
    private ArrayList<BookItem> loadBookItems(String bookitems) {
        String path = getBookItemsFilename(bookitems);
        ArrayList<BookItem> bookarr = new ArrayList<BookItem>();

        try (FileInputStream fileIn = new FileInputStream(path);
             ObjectInputStream in = new ObjectInputStream(fileIn)) {
            try {
                bookarr = (ArrayList<BookItem>) in.readObject();

            } catch (ClassNotFoundException c) {
                c.printStackTrace();
            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException i) {
            i.printStackTrace();
        }
        return bookarr;
    }

    /**
     * Runs once every restore path has finished. Each list the restore left empty is replaced by
     * its last saved copy, and each non-empty list is saved over that copy. The serial and Google
     * subscription paths add an LT000000_50 placeholder when the server reports nothing, so such a
     * reply still saves over the old file instead of reloading its ids; the _50 suffix keeps the
     * placeholder from being marked owned.
     */
    private void checkBookItems() {
        if (mBookList_case.isEmpty()) {
            mBookList_case = loadBookItems("ca.bin");
        } else {
            saveBookItems("ca.bin", mBookList_case);
        }

        if (mBookList_case_subs_google.isEmpty()) {
            mBookList_case_subs_google = loadBookItems("csg.bin");
        } else {
            saveBookItems("csg.bin", mBookList_case_subs_google);
        }

        if (mBookList_case_subs.isEmpty()) {
            mBookList_case_subs = loadBookItems("cs.bin");
        } else {
            saveBookItems("cs.bin", mBookList_case_subs);
        }

        if (mBookList_case_sn.isEmpty()) {
            mBookList_case_sn = loadBookItems("csn.bin");
        } else {
            saveBookItems("csn.bin", mBookList_case_sn);
        }

        if (mBookList_store.isEmpty()) {
            mBookList_store = loadBookItems("st.bin");
        } else {
            saveBookItems("st.bin", mBookList_store);
        }
    }

    public final String BOOKITEMS_STORE_FILENAME = "st.bin";
    public final String BOOKITEMS_CASE_FILENAME = "ca.bin";
    public final String BOOKITEMS_CASE_SUBS_FILENAME = "cs.bin";
    /**
     * Static lists that the static helpers here (mSetSNInfo, mSetSubcriptInfo_google, the
     * inventory listener) also fill; checkBookItems maps them to st.bin, ca.bin, csg.bin, cs.bin
     * and csn.bin in this order.
     */
    public static ArrayList<BookItem> mBookList_store = new ArrayList<BookItem>();
    public static ArrayList<BookItem> mBookList_case = new ArrayList<BookItem>();
    public static ArrayList<BookItem> mBookList_case_subs_google = new ArrayList<BookItem>();
    public static ArrayList<BookItem> mBookList_case_subs = new ArrayList<BookItem>();
    public static ArrayList<BookItem> mBookList_case_sn = new ArrayList<BookItem>();
    /**
     * Parsed list entries, one map per entry with keys such as bid and CHTBookUrl; reassigned by
     * every parse.
     */
    public static ArrayList<Map<String, String>> _renberioList;

    /**
     * Binds the shelf list to _mRetailBookList and passes the storage folder and the header values
     * of the last parse; it needs mXMLhandler from _paraserXML and must run before the first
     * _checkList.
     */
    private void _initAdapter() {
        mAdapter = new ChtBookCaseAdapter(this, _mRetailBookList);
        mAdapter.setSavePath(saveFilelocation);
        mAdapter.setCoverData(mXMLhandler.getPicUrl());
        mAdapter.setError(mXMLhandler.getError());
        mAdapter.setUpdate_at(mXMLhandler.getUpdateAt());
        mAdapter.settotal_entries(mXMLhandler.getRenberioCount());
        lv_bookcase.setAdapter(mAdapter);
        mAdapter.notifyDataSetInvalidated();
    }


    public void dismissProgressDlg() {
        if (mDlgProgress != null && mDlgProgress.isShowing())
            mDlgProgress.dismiss();
    }

    /**
     * Used only as a sendPostRunnable condition, selecting the serial restore job.
     */
    private static final int RESTORE_LIST_SN = 630;
    /**
     * True between onStop and the next onResume; WM_DISMISS_DLG and WM_DATA_FINISH return early
     * while it is set, so they do not touch dialogs of a stopped screen.
     */
    private boolean bShutdown = false;

    private boolean isBuy() {
        boolean bResult = false;

        if (SpGetStiring(this, "subs", "").contains(this.bookType)) {
            bResult = true;
        }
        if (SpGetStiring(this, "subs_google", "").replace("_1", "").contains(this.bookType)) {
            bResult = true;
        }
        if (SpGetStiring(this, "single_google", "").contains(this.bookType)) {
            bResult = true;
        }
        if (SpGetStiring(this, "snreg", "").contains(this.bookType)) {
            bResult = true;
        }
        if (SpGetStiring(this, "eshop_real", "").contains(this.bookType)) {
            bResult = true;
        }

        return bResult;
    }

    private boolean isBuyFlg = false;

    private boolean isLogin() {
        boolean bResult = false;
        if (SpGetStiring(mCtx, "LOGIN", "0", mPreName_ESHOP).equals("1")) {
            bResult = true;
        }
        return bResult;
    }

    /**
     * Opens the bookstore explain screen only once billing setup has finished. Otherwise it starts
     * setup in goStore mode, whose success callback calls this method again; by then mHelper is
     * set and googleSetupfinished is true, so the second call opens the screen. A failed setup
     * shows a message and does not call back.
     */
    private void gotoBookstore() {
        bNetwork = haveInternet(bkActivity);
        if (bNetwork == false) {
            showDialog(R.string.cht_network_connect, false, 1);
            return;
        }
        if (mHelper != null && googleSetupfinished) {
            Intent it = new Intent();
            it.setClass(ChtBookCaseActivity.this, ChtBookBuyExplainActivity.class);
            startActivityForResult(it, UPDATE_BOOK_REQUEST);
            return;
        }
        _initGooglePlay("goStore");
    }

    /**
     * Merges two comma lists, appending each target entry that is not already found in the result
     * by substring search. Example: LT202401 with LT202401,LT202402 gives LT202401,LT202402; when
     * either side is empty the other comes back unchanged.
     */
    private String combineSubs(String sources, String targets) {
        String sResult = sources;
        if (!targets.equals("")) {
            if (sResult.equals("")) {
                sResult = targets;
            } else {
                String[] arrayTargets = targets.split("\\,");
                for (int i = 0; i < arrayTargets.length; i++) {
                    if (!sResult.contains(arrayTargets[i])) {
                        sResult = sResult + "," + arrayTargets[i];
                    }
                }
            }
        }
        return sResult;
    }

    /**
     * Computed once when the activity object is built, so a screen left open across the 19th or a
     * month end keeps the earlier value.
     */
    private String thisYearMonth = getThisYearMonth();

    /**
     * Returns a year-month as yyyymm that moves to the next month after the 19th. Example: 5
     * November 2023 gives 202311, 20 November 2023 gives 202312, and 20 December 2023 gives month
     * 13, which wraps to 202401. Right pads the month to two digits.
     */
    private String getThisYearMonth() {
        final Calendar c = Calendar.getInstance();

        int nMonth = c.get(Calendar.MONTH) + (c.get(Calendar.DAY_OF_MONTH) > 19 ? 2 : 1); // 目前時間月份
        int nYears = c.get(Calendar.YEAR); // 目前時間年

        if (nMonth > 12) {
            nMonth = 1;
            nYears = nYears + 1;
        }

        return String.valueOf(nYears)
                + Right("00" + String.valueOf(nMonth), 2);
    }

    /**
     * Keeps only entries whose last six characters, read as yyyymm, come after thisYearMonth. The
     * # seed and the final replace remove the leading comma; if nothing qualifies the result is
     * just #, which the subscribe button treats as empty through its length test. Example with
     * thisYearMonth 202401: LT202312,LT202402 gives LT202402. Every entry has to end in six
     * digits.
     */
    private String checkSubscribe(String sources) {
        String sResult = "";
        if (!sources.equals("")) {
            String[] arraySources = sources.split("\\,");
            sResult = "#";
            for (int i = 0; i < arraySources.length; i++) {
                if (Integer.valueOf(Right(arraySources[i], 6)).intValue() > Integer.valueOf(thisYearMonth).intValue()) {
                    sResult = sResult + "," + arraySources[i];
                }
            }
            sResult = sResult.replace("#,", "");
        }
        return sResult;
    }

    /**
     * Returns the last length characters of src, which must be at least that long.
     */
    private String Right(String src, int length) {
        return src.substring(src.length() - length, src.length());
    }

    /**
     * Returns the folder for list, book-item, record and alarm files, always ending in a slash. It
     * prefers a renberio folder in the app's external files area and falls back to the internal
     * files folder when that one cannot be made; each call checks again.
     */
    public String getExternalStoreageName() {
        String path = new File(getExternalFilesDir(null), "renberio").getPath() + "/";
        new File(path).mkdir();
        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory()) {
            path = getBaseContext().getFilesDir().toString() + "/";
            new File(path).mkdir();
        }
        return path;
    }

    /**
     * saveFilelocation must be set before anything builds a file path. The rest of start-up is
     * posted to run 500 ms later on mInitHandler, after the layout and the waiting toast are up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startedFlag = true;
        saveFilelocation = getExternalStoreageName();
        setContentView(R.layout.chtbookcase);
        bkActivity = this;
        Toast.makeText(bkActivity, "清單更新中  請稍候!", Toast.LENGTH_SHORT).show();
        // The application context is what the background jobs use for preference and
        // system-service calls.
        mCtx = getApplicationContext();
        mInitHandler.postDelayed(mUpdateResults, 500);
    }

    /**
     * True only when an active network exists and reports both connected and available; unlike
     * testNetwork it allows roaming.
     */
    public static boolean haveInternet(Context context) {

        NetworkInfo info = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        if (info == null || !info.isConnected() || !info.isAvailable()) {
            return false;
        }
        return true;
    }

    /**
     * Set in onCreate and cleared in onDestroy only when the activity is finishing, so a
     * recreation keeps it true.
     */
    private static boolean startedFlag = false;
    /**
     * Static; true after a successful billing setup in either mode, and gotoBookstore needs it
     * together with a non-null mHelper.
     */
    public static boolean googleSetupfinished = false;

    /**
     * Creates a new billing helper from the public key resource and starts its asynchronous setup.
     * In goStore mode a successful setup registers the purchase receiver, builds the product
     * groups if they were never built, and returns to gotoBookstore. In any other mode, used by
     * the WM_INIT restore, it builds the product list and queries inventory into
     * mGotInventorySingleListener; a failed setup clears RESTORE_STATUS_MARKET and posts
     * WM_RESTORE_FINISH.
     */
    private void _initGooglePlay(String mode) {
        String base64EncodedPublicKey = getString(R.string.app_public_key);

        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);

        if (mode.equals("goStore")) {
            // 書店 特別處理
            mHelper.startSetup(
                    new IabHelper.OnIabSetupFinishedListener() {
                        public void onIabSetupFinished(IabResult result) {
                            if (!result.isSuccess()) {
                                googleSetupfinished = false;
                                String str = getResources().getString(R.string.cht_network_nogoogleaccount);
                                mHandler.sendMessage(mHandler
                                        .obtainMessage(WM_DIALOG2, str));
                                return;
                            }

                            // Have we been disposed of in the meantime? If so, quit.
                            if (ChtBookCaseActivity.mHelper == null) return;

                            // Important: Dynamically register for broadcast messages about updated purchases. We register the receiver here instead of as a <receiver> in the Manifest
                            // because you can't bind when a <receiver> component in your application manifest is user manipulatable, and the <receiver> component is enabled ("exported") by default.
                            // You can't control if it is user manipulatable because the publicly available Google Play app needs to broadcast to it, and that requires it to be exported.
                            mBroadcastReceiver = new IabBroadcastReceiver(ChtBookCaseActivity.this);
                            IntentFilter broadcastFilter = new IntentFilter(IabBroadcastReceiver.ACTION);
                            registerReceiver(mBroadcastReceiver, broadcastFilter);
                            googleSetupfinished = true;

                            // ls stays null until _queryInventoryGoogle has run once, so the
                            // groups are built only on the first setup that needs them.
                            if (ls == null) {
                                _queryInventoryGoogle();

                            }
                            gotoBookstore();
                        }
                    }
            );
        } else {
            // 擷取書單 特別處理
            mHelper.startSetup(
                    new IabHelper.OnIabSetupFinishedListener() {
                        public void onIabSetupFinished(IabResult result) {
                            if (!result.isSuccess()) {
                                googleSetupfinished = false;
                                // Clearing the market flag before posting WM_RESTORE_FINISH lets
                                // the restore complete from the serial path alone.
                                RESTORE_STATUS_MARKET = 0;
                                String str = getResources().getString(R.string.cht_network_nogoogleaccount);
                                mHandler.sendMessage(mHandler
                                        .obtainMessage(WM_DIALOG2, str));
                                mHandler.sendEmptyMessage(WM_RESTORE_FINISH);
                                return;
                            }

                            // Have we been disposed of in the meantime? If so, quit.
                            if (ChtBookCaseActivity.mHelper == null) return;

                            // Important: Dynamically register for broadcast messages about updated purchases. We register the receiver here instead of as a <receiver> in the Manifest
                            // because you can't bind when a <receiver> component in your application manifest is user manipulatable, and the <receiver> component is enabled ("exported") by default.
                            // You can't control if it is user manipulatable because the publicly available Google Play app needs to broadcast to it, and that requires it to be exported.
                            mBroadcastReceiver = new IabBroadcastReceiver(ChtBookCaseActivity.this);
                            IntentFilter broadcastFilter = new IntentFilter(IabBroadcastReceiver.ACTION);
                            registerReceiver(mBroadcastReceiver, broadcastFilter);

                            // listAllPd must be rebuilt before the query, since the query asks for
                            // exactly those ids.
                            _queryInventoryGoogle();

                            try {
                                // The true argument also asks for product details, which is where
                                // the stored prices come from.
                                mHelper.queryInventoryAsync(true, listAllPd, null, mGotInventorySingleListener);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                                String str = getResources().getString(R.string.cht_network_nogoogleaccount);
                                mHandler.sendMessage(mHandler
                                        .obtainMessage(WM_DIALOG2, str));
                                mHandler.sendEmptyMessage(WM_RESTORE_FINISH);
                                return;
                            }
                            // Set only after the query started, so a query that could not start
                            // leaves googleSetupfinished false.
                            googleSetupfinished = true;
                        }
                    }
            );

        }
    }

    /**
     * Product ids grouped per book, three to a group; a null value tells the goStore setup that
     * the groups were never built.
     */
    public static ArrayList<ArrayList<String>> ls;
    /**
     * 1 makes _paraserXML download the list; mUpdateXML sets it from the month, version and date
     * checks.
     */
    public static int getInputStreamFlg = -1;
    public static int productRequestFlg = -1;
    public static int restoreRequestFlg = -1;
    public static int intPdSize_forPdRequest = 0;
    public static int intPdSize_forPdRequest_tmp = 0;
    private static int UPDATE_ESHOP_LOGINSTATE = 3;
    /**
     * Request code shared by the about and explain screens; onActivityResult acts on it.
     */
    private static int UPDATE_BOOK_REQUEST = 2;

    /**
     * Builds listAllPd and ls from list ids without an underscore. Characters 2 to 8 of the
     * lower-case id are read as yyyymm, and only months after 201305 and not after thisYearMonth
     * are kept. Each kept id adds itself plus _1 and _2 variants, e.g. LT202401 gives lt202401,
     * lt202401_1 and lt202401_2. candcount grows by three per book, so it is always a multiple of
     * three and each book's triple is closed off as its own group.
     */
    private void _queryInventoryGoogle() {
        //** 查詢所有商品
        int candcount = 0;
        ls = new ArrayList<ArrayList<String>>();
        ArrayList<String> subls = new ArrayList<String>();
        listAllPd = new ArrayList<String>();
        String bookid = "";
        for (Iterator<Map<String, String>> iter = _renberioList.iterator(); iter.hasNext(); ) {
            Map<String, String> set = (Map<String, String>) iter.next();
            bookid = set.get("bid").toLowerCase();

            if (!bookid.contains("_")) {
                if (Integer.valueOf(bookid.substring(2, 8)).intValue() <= Integer.valueOf(thisYearMonth).intValue() &&
                        (Integer.valueOf(bookid.substring(2, 8)).intValue() > 201305)) { // 隱藏1306
                    candcount = candcount + 3;
                    subls.add(bookid);
                    subls.add(bookid + "_1");
                    subls.add(bookid + "_2");
                    listAllPd.add(bookid);
                    listAllPd.add(bookid + "_1");
                    listAllPd.add(bookid + "_2");
                    if (candcount % 3 == 0) {
                        ls.add(subls);
                        subls = new ArrayList<String>();
                    }
                }
            }
        }

        if (candcount % 3 != 0) {
            ls.add(subls);
            subls = new ArrayList<String>();
        }
    }

    private ArrayList<Map<String, String>> _mRecvBookList;//收到書單
    /**
     * Recreated by every initXMLReader call; the adapter reads header values from whichever parse
     * set it last.
     */
    private XmlParseHandler mXMLhandler;
    private static final int PROGRESS_DLG_REQUEST = 0;
    private static final int TIME_DLG_REQUEST = 1;
    /**
     * Static storage folder path ending in a slash, set in onCreate.
     */
    private static String saveFilelocation;
    /**
     * A download is first written to the temp file and copied over the main file only after it
     * parses with entries, so a bad download never replaces the last good cached list.
     */
    private String mBooklistfile = "booklist.xml";
    private String mBooklistfiletmp = "booklisttmp.xml";
    private Timer m_Timer = null;
    private Object lock = new Object();
    private String paraserXMLMsg = "";
    /**
     * While true, the three-argument showDialog shows its messages; the dismiss and data-finish
     * cases turn it off for the rest of the activity's life.
     */
    private boolean bShowsuccessdlg = true;
    /**
     * Lets the WM_DATA_FINISH completion steps run only for the first such message.
     */
    private boolean bRecvFinish = false;

    private void _startTimer() {
        if (m_Timer != null) return;

        m_Timer = new Timer();
        m_Timer.schedule(new MyTimerTask(), ONE_SECOND * 20);
    }

    private void _stopTimer() {
        if (m_Timer == null) return;

        m_Timer.cancel();
        m_Timer = null;
    }

    class MyTimerTask extends TimerTask {
        public void run() {

            _stopTimer();

            mHandler.sendEmptyMessage(WM_DISMISS_DLG);
        }
    }

    /**
     * Looks up every view the listeners and handler cases use, so it must run before
     * _initListeners and before any message is handled. The year title shows the stored year or
     * the current one, but unlike _checkList it does not save the fallback. The eshop button image
     * follows the LOGIN flag in the eshop preference file.
     */
    private void _initControls() {
        lv_bookcase = (ListView) findViewById(R.id.cht_bookcase_lv);
        btn_about = (ImageButton) findViewById(R.id.cht_bookcase_about);
        btn_store = (ImageButton) findViewById(R.id.cht_bookcase_explain);
        btn_eshoplogin = (ImageButton) findViewById(R.id.cht_bookcase_eshoplogin);
        btn_years = (ImageButton) findViewById(R.id.cht_bookcase_years);
        btn_subscribe = (ImageButton) findViewById(R.id.cht_bookcase_subscribe);
        btn_restore = (ImageButton) findViewById(R.id.cht_bookcase_restore);
        tv_yeartitle = (TextView) findViewById(R.id.cht_bookcase_titlebar_txt);
        btn_login = (ImageButton) findViewById(R.id.cht_bookcase_order);
        btn_alarm = (ImageButton) findViewById(R.id.cht_bookcase_alarm);
        btn_help = (ImageButton) findViewById(R.id.cht_bookcase_help);
        tv_nickname = (TextView) findViewById(R.id.eshop_login_name);

        yearsCheckFlg = _getPreferences("yearsCheckFlg");
        if (yearsCheckFlg.equals("")) {
            yearsCheckFlg = String.valueOf(new GregorianCalendar().get(Calendar.YEAR));
        }
        tv_yeartitle.setText(yearsCheckFlg);

        boolean isLogin = (SpGetStiring(mCtx, "LOGIN", "0", mPreName_ESHOP).equals("1"));
        btn_eshoplogin.setBackgroundResource(isLogin ? R.drawable.main_memberout_btn : R.drawable.main_memberin_btn);
    }

    private void _initListeners() {
        btn_about.setOnClickListener(_OnBtnAboutClick);
        lv_bookcase.setOnItemClickListener(_OnlvbookListItemClick);
        lv_bookcase.setOnItemLongClickListener(_OnlvbookListItemLongClick);
        btn_store.setOnClickListener(_OnBtnStoreClick);
        btn_eshoplogin.setOnClickListener(_OnBtnEShopClick);
        btn_years.setOnClickListener(_OnBtnYearsClick);
        btn_subscribe.setOnClickListener(_OnBtnSubscribeClick);
        btn_restore.setOnClickListener(_OnBtnRestoreClick);
        btn_login.setOnClickListener(_OnBtnLoginClick);
        btn_alarm.setOnClickListener(_OnBtnAlarmClick);
        btn_help.setOnClickListener(_OnBtnHelpClick);
    }

    /**
     * Selected shelf year as four-digit text, kept in step with the yearsCheckFlg preference and
     * the title bar.
     */
    private String yearsCheckFlg;

    private ListView lv_bookcase; //書櫃
    private ImageButton btn_about, btn_store, btn_eshoplogin, btn_years, btn_subscribe, btn_restore,
            btn_login, btn_alarm, btn_help;
    private TextView tv_yeartitle, tv_nickname;
    private AdView adView;
    /**
     * Set in onCreate; used as the context for toasts and preference reads in callbacks.
     */
    ChtBookCaseActivity bkActivity = null;

    private ChtBookCaseAdapter mAdapter;
    private static final String TAG = "ChtBookCase";
    private static final String TAG2 = "ChtBookCaseT2";
    private static final String TAG3 = "ChtBookCaseT3";

    public static boolean bNetwork = false;
    private static Handler mInitHandler = new Handler();

    /**
     * Loads the list into _renberioList, appending error texts to paraserXMLMsg. When a download
     * is due and a non-roaming connection exists, the body is fetched, saved to the temp file,
     * reopened and parsed, and only a parse with entries copies the temp file to the main one. If
     * that gave no entries, or no download was due, the cached main file is parsed instead. If the
     * list already holds entries and no download is due, nothing is reloaded.
     */
    private void _paraserXML() {
        XMLReader xmlReader = initXMLReader();

        if (xmlReader == null) {
            paraserXMLMsg = paraserXMLMsg + getResources().getString(R.string.drm_issue_unknow);
            return;
        } else {
            if (1 == getInputStreamFlg && testNetwork()) {
                String url = String.format(
                        Locale.getDefault(),
                        getString(R.string.cht_bookcase_downloadbooklisturl),
                        getString(R.string.mobile_renberio_domain_name),
                        getString(R.string.cht_booktype));
                InputStream is = requestXml(url);
                if (is == null) {
                    paraserXMLMsg = paraserXMLMsg
                            + getResources().getString(R.string.server_Response_error);
                } else {
                    // saveXml returns a stream on the saved temp file, so parsing reads the copy
                    // on disk; when saving failed it is null and _paraser returns false.
                    InputStream bl = saveXml(is, mBooklistfiletmp);
                    if (_paraser(xmlReader, bl)) {
                        // The temp file is reopened and copied onto the main file name.
                        saveXml(_getBooklistfile(null, getExternalStoreageName()
                                + mBooklistfiletmp), mBooklistfile);
                    } else {
                        paraserXMLMsg = paraserXMLMsg
                                + getResources().getString(R.string.server_Response_error);
                    }
                }
            }
        }

        // Reached both when no download was due and when the download gave nothing; a missing
        // cached file adds the connection message only when testNetwork also fails.
        if (_renberioList.size() <= 0) {
            InputStream bl = _getBooklistfile(null, getExternalStoreageName()
                    + mBooklistfile);
            if (bl == null) {
                if (!testNetwork()) {
                    paraserXMLMsg = paraserXMLMsg
                            + getResources().getString(R.string.cht_network_connect);
                }
            } else {
                _paraser(xmlReader, bl);
            }
        }
    }

    /**
     * Builds a SAX reader and a fresh XmlParseHandler, passing it the CHTBook index preference
     * read through AndroidLibrary. The reader is null when the parser cannot supply one, and
     * _paraserXML then reports an unknown error.
     */
    private XMLReader initXMLReader() {
        String arrysSC = AndroidLibrary.LoadPreferences(this, "CHTBook", "index");
        // ***************************************************
        // 實體化SAXParser
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = null;
        XMLReader xr = null;
        mXMLhandler = new XmlParseHandler(arrysSC);
        try {
            sp = spf.newSAXParser();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        try {
            xr = sp.getXMLReader();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        if (xr != null) {
            // external entities are never resolved
            xr.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
        }
        return xr;
    }

    /**
     * Reads a string from the CHTSC_PREF file, returning defaultvalue when the key is absent; the
     * purchase markers and id lists in this class go through this and SpSetStirng.
     */
    public static String SpGetStiring(Context mContext, String key, String defaultvalue) {
        String result = defaultvalue;
        SharedPreferences getPrefs = mContext.getSharedPreferences(mPreName, MODE_PRIVATE);
        // The key is checked first, so a stored value is returned as it is, even an empty string.
        if (getPrefs.contains(key)) result = getPrefs.getString(key, defaultvalue);
        return result;
    }

    /**
     * Writes with commit, so the value is on disk before the call returns; the restore and login
     * jobs call it from background threads.
     */
    public static void SpSetStirng(Context mContext, String key, String value) {
        SharedPreferences getPrefs = mContext.getSharedPreferences(mPreName, MODE_PRIVATE);
        SharedPreferences.Editor editor = getPrefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Same read against a named preference file; the eshop LOGIN flag and username live in
     * ESHOP_PREF.
     */
    public static String SpGetStiring(Context mContext, String key, String defaultvalue, String prefName) {
        String result = defaultvalue;
        SharedPreferences getPrefs = mContext.getSharedPreferences(prefName, MODE_PRIVATE);
        if (getPrefs.contains(key)) result = getPrefs.getString(key, defaultvalue);
        return result;
    }

    public static void SpSetStirng(Context mContext, String key, String value, String prefName) {
        SharedPreferences getPrefs = mContext.getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = getPrefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void SpMoveStirng(Context mContext, String key, String prefName) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(prefName, MODE_PRIVATE).edit();
        editor.remove(key);
        editor.commit();
    }

    public static void SpClear(Context mContext, String prefName) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(prefName, MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Parses one list stream with the current handler and publishes the result. With entries, it
     * rebuilds strTrials and stores in ymFlg the largest numeric value after each id's first two
     * characters, e.g. LT202401 and LT202403 give 202403. Ids whose tail is not a plain number,
     * such as those with _50, throw inside the loop and are skipped. The try block closes the
     * stream; any failure, including a null stream, returns false.
     */
    private boolean _paraser(XMLReader xmlReader, InputStream bl) {
        boolean boolResult = false;
        try (bl) {
            // uses SAX
            // ***************************************************
            // 設置handler
            xmlReader.setContentHandler(mXMLhandler);
            InputSource is = new InputSource(bl);
            xmlReader.parse(is);
            // ***************************************************
            _renberioList = mXMLhandler.getResult();
            mDownloadCoverUrl = mXMLhandler.getPicUrl();
            if (_renberioList.size() > 0) {
                boolResult = true;
                strTrials = "";
                String tmp = "0";
                for (Iterator<Map<String, String>> arrys = _renberioList.iterator(); arrys
                        .hasNext(); ) {
                    final Map<String, String> set = arrys.next();
                    if (set.get("bid").indexOf("_50") > 0) {
                        strTrials = strTrials + set.get("bid")
                                + ",";
                    }

                    try {
                        final String icomps = set.get("bid")
                                .substring(2);
                        if (Integer.valueOf(icomps).intValue() > Integer
                                .valueOf(tmp).intValue()) {
                            tmp = icomps;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                _setPreferences("ymFlg", tmp);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return boolResult;
    }

    /**
     * Reads the whole stream as UTF-8 text in 1024-character chunks.
     */
    private String readIt(InputStream stream) throws IOException {
        Reader reader = new InputStreamReader(stream, "UTF-8");
        char[] rawBuffer = new char[1024];
        StringBuilder buffer = new StringBuilder();
        int readSize = -1;
        while ((readSize = reader.read(rawBuffer)) != -1) {
            buffer.append(rawBuffer, 0, readSize);
        }
        return buffer.toString();
    }

    /**
     * GETs the list URL with a 15 s connect and 10 s read timeout and reads the whole body into
     * memory before the connection closes, so the returned byte stream stays usable afterwards.
     * Any exception or an empty body gives null; for an error status getInputStream throws, which
     * also ends in null.
     */
    private InputStream requestXml(String pathUrl) {
        String xml = "";

        HttpURLConnection conn = null;
        InputStream in = null;

        try {
            URL url = new URL(pathUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(ONE_SECOND * 10);
            conn.setConnectTimeout(ONE_SECOND * 15);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            int responseCode = conn.getResponseCode();
            in = conn.getInputStream();
            xml = readIt(in);
        } catch (MalformedURLException me) {
            me.printStackTrace();
            xml = null;
        } catch (Exception e) {
            e.printStackTrace();
            xml = null;
        } finally {
            if (conn != null)
                conn.disconnect();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioE) {
                    ioE.printStackTrace();
                }
            }
        }

        if (xml != null && xml.length() > 0) {
            return new ByteArrayInputStream(
                    xml.getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }

    /**
     * Copies bl into the named file in the storage folder, closes both streams, and returns a new
     * stream on the written file; null when the file cannot be written.
     */
    private InputStream saveXml(InputStream bl, String fileName) {
        FileOutputStream oc = null;
        try {
            oc = new FileOutputStream(new File(getExternalStoreageName()
                    + fileName));
            byte[] buffer = new byte[2048];
            int r = 0;

            // The copy stops when read returns 0 or -1.
            while ((r = bl.read(buffer)) > 0) {
                oc.write(buffer, 0, r);
            }

            oc.flush();
            oc.close();
            bl.close();
            return _getBooklistfile(null, getExternalStoreageName() + fileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens the file at path; when it is missing the first argument comes back unchanged, and
     * callers pass null there.
     */
    private InputStream _getBooklistfile(InputStream bl, String path) {
        try {
            bl = new FileInputStream(new File(path));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bl;
    }

    private void exportXML(String path, ArrayList<Map<String, String>> list, String error, String totalEntries,
                           String updatedAt, String picUrl) {
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><mebooks>");
        String updated = updatedAt == null ? "0" : updatedAt;
        String total = totalEntries == null ? "0" : totalEntries;
        builder.append(String.format("<error>%s</error>", error == null ? "0" : error));
        builder.append(String.format("<updated_at>%s</updated_at>", updated));
        builder.append(String.format("<total_entries>%s</total_entries>", total));
        for (Map<String, String> map : list) {
            builder.append(String.format("<eBook>%s</eBook>",
                    String.format("<bid>%s</bid>", map.get("bid"))
                            + String.format("<icon>%s</icon>", map.get("icon"))
                            + String.format("<Delivery-ID>%s</Delivery-ID>", map.get("Delivery-ID"))
                            + String.format("<CHTBookName>%s</CHTBookName>", map.get("CHTBookName"))
                            + String.format("<CHTBookUrl>%s</CHTBookUrl>", map.get("CHTBookUrl"))));
        }
        builder.append(String.format("<picurl>%s</picurl>", picUrl)).append("</mebooks>");

        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(new File(path)));
            out.write(builder.toString().getBytes());
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rebuilds the static product list from list entries with a non-empty stored _PRICE, which the
     * inventory listener writes only for products Google Play returned details for, then sets
     * productRequestFlg to 2.
     */
    public static void genProductList(Context context) {
        if (_mProductBookList.size() > 0) {
            _mProductBookList.removeAll(_mProductBookList);
        }
        int i = 0;
        for (Iterator<Map<String, String>> iter = _renberioList.iterator(); iter.hasNext(); ) {
            if (!SpGetStiring(context, iter.next().get("bid") + "_PRICE", "").equals("")) {
                _mProductBookList.add(_renberioList.get(i));
            }
            i++;
        }
        productRequestFlg = 2;
    }

    // 書單Dialog
    private ProgressDialog mDlgProgress;

    /**
     * Message dialog titled with the app name; with bfinish true its OK button closes the
     * activity, which mUpdateXML uses when no list could be loaded.
     */
    private void mShowDialog(final String message, final boolean bfinish) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.OK,
                        new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                if (bfinish)
                                    finish();
                            }
                        })
                .show();
    }

    /**
     * Shows a message dialog only while bShowsuccessdlg is true; showTwobtn 1 gives a single OK
     * button and any other value OK and Cancel, and both buttons just close it.
     */
    private void showDialog(int message, final boolean bfinish,
                            final int showTwobtn) {

        if (bShowsuccessdlg)
            if (showTwobtn == 1) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(message)
                        .setPositiveButton(R.string.OK,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                    }
                                }).show();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(message)
                        .setNegativeButton(R.string.CANCEL,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                    }
                                })
                        .setPositiveButton(R.string.OK,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                    }
                                }).show();
            }
    }

    private static final int ONE_SECOND = 1000;
    /**
     * What-codes for mHandler, posted by background jobs and handled on the UI thread; several
     * also select the job in sendPostRunnable, so all of them and RESTORE_LIST_SN must stay
     * distinct.
     */
    private static final int WM_REQUEST_ERROR = 200;
    private static final int WM_RESTORE_OK = 300;
    private static final int WM_DISMISS_DLG = 400;
    private static final int WM_DATA_FINISH = 500;
    private static final int WM_REQUEST_OK = 100;
    private static final int WM_REQUEST_FINISH = 110;
    private static final int WM_INIT0 = 610;
    private static final int WM_INIT = 611;
    private static final int WM_REQUEST_GOOGLE_INIT = 600;
    private static final int WM_REG_GOOGLE_SUBS_SERVER = 621;
    private static final int WM_RESTORE_GOOGLE_SUBS_SERVER = 622;
    private static final int WM_RESTORE_FINISH = 620;
    private static final int WM_RESTORE_GOOGLEPLAY = 650;
    private static final int WM_TOAST = 700;
    private static final int WM_DIALOG = 710;
    private static final int WM_DIALOG2 = 711;
    private static final int REQUEST_TOKEN = 801;
    private static final int SEND_DATA = 803;
    private static final int SET_TOKEN_RESULT = 802;
    private static final int SET_SENDDATA_RESULT = 804;
    private static final int SET_TOAST = 806;
    private static final int ESHOP_LOGIN_MSG = 807;
    private static final int ESHOP_LOGIN_OVER = 808;
    private static final int ESHOP_LOGIN_TOKEN = 809;
    private static final int ESHOP_LOGOUT_TOKEN = 810;
    private static final int ESHOP_LOGIN_SUCCESS = 811;
    private static final int ESHOP_LOGOUT_SUCCESS = 812;
    public static final String RECORD_FILENAME = "record.bin";

    /**
     * Created with the activity on the main thread, so every case runs on the UI thread; this is
     * where background results reach views, dialogs and the adapter. Start-up goes WM_INIT0, then
     * WM_INIT, then WM_RESTORE_FINISH once all restore paths report.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(final Message msg) {
            switch (msg.what) {

                case SET_TOAST:
                case WM_TOAST:
                    Toast.makeText(bkActivity, (String) msg.obj, Toast.LENGTH_LONG).show();
                    break;

                case WM_DIALOG:
                    mShowDialog((String) msg.obj, true);
                    break;

                case WM_DIALOG2:
                    mShowDialog((String) msg.obj, false);
                    break;

                case WM_REQUEST_ERROR:
                    bNetwork = haveInternet(bkActivity);
                    if (bNetwork) {
                        showDialog(R.string.cht_network_connect, true, 1);
                    }
                    break;

                // Posted by MyTimerTask; it returns at once while the screen is stopped, otherwise
                // it closes the progress dialog, refreshes the rows and shows the sync message.
                case WM_DISMISS_DLG:
                    if (bShutdown) {
                        return;
                    }
                    if (mDlgProgress != null && mDlgProgress.isShowing()) {
                        mDlgProgress.dismiss();
                        mDlgProgress = null;
                    }
                    mAdapter.notifyDataSetChanged();
                    showDialog(R.string.cht_syncbooklist_ok, false, 1);
                    bShowsuccessdlg = false;
                    break;

                // Rebuilds the shelf first, then runs the completion steps only for the first
                // message, guarded by bRecvFinish, and only while the screen is not stopped; they
                // close the progress dialog and mark restoreFlg as checked.
                case WM_DATA_FINISH:

                    //判斷是否已購買
                    _checkList();

                    restoreRequestFlg = 2;
                    _stopTimer();
                    if (bShutdown) {
                        return;
                    }

                    if (!bRecvFinish) {
                        bRecvFinish = true;
                    } else {
                        return;
                    }

                    if (mDlgProgress != null && mDlgProgress.isShowing()) {
                        mDlgProgress.dismiss();
                        mDlgProgress = null;
                    }

                    //********************************************************
                    //標示表示已與伺服器確認清單
                    _setPreferences("restoreFlg", "checked");
                    //********************************************************
                    Toast.makeText(bkActivity, "資料更新完成!", Toast.LENGTH_SHORT).show();
                    restoreProcessFlg = "";
                    bShowsuccessdlg = false;
                    break;

                case WM_RESTORE_OK:
                    String bookTypeStrPreference = (String) msg.obj;
                    SpGetStiring(bkActivity, bookTypeStrPreference, "").indexOf("購買");
                    break;

                // Posted by the login job after the eshop markers were written; rebuilding markers
                // from the stored lists and refiltering with the year fallback makes newly ordered
                // months appear.
                case ESHOP_LOGIN_SUCCESS:
                    dialog_confirm.dismiss();

                    btn_eshoplogin.setBackgroundResource(R.drawable.main_memberout_btn);
                    tv_nickname.setText(nickname);
                    loadLocalState();
                    _checkList("init");
                    break;
                // Posted when the login reply has ERROR 4; the token, nickname and username are
                // handed to EShopLoginActivity.
                case ESHOP_LOGIN_OVER:
                    String eshop_oauthtoken = (String) msg.obj;
                    Intent intent = new Intent();
                    intent.setClass(ChtBookCaseActivity.this, EShopLoginActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("oauth_token", eshop_oauthtoken);
                    mBundle.putString("nickname", nickname);
                    mBundle.putString("username", username);
                    intent.putExtras(mBundle);
                    startActivityForResult(intent, UPDATE_ESHOP_LOGINSTATE);
                    dialog_confirm.dismiss();
                    break;

                // Shows the failure text in the login dialog and refills the typed id and
                // password, which addDataToJSON_eshopLogin kept in username and pwd.
                case ESHOP_LOGIN_MSG:
                    String errMsg = (String) msg.obj;
                    tv_survey_msg.setText(errMsg);
                    et_id.setText(username);
                    et_pw.setText(pwd);
                    break;

                // Clears the _1, _1_STATE and _BOOKID_FREE keys for every id in the eshop list so
                // those months stop counting as owned through that source, then rebuilds the
                // markers and the shelf.
                case ESHOP_LOGOUT_SUCCESS:
                    btn_eshoplogin.setBackgroundResource(R.drawable.main_memberin_btn);
                    tv_nickname.setText("");
                    String arraysSNEID = SpGetStiring(mCtx, "eshop", "");
                    if (!arraysSNEID.equals("")) {
                        String[] arraysSN = arraysSNEID.split("\\,");
                        for (int i = 0; i < arraysSN.length; i++) {
                            String sn = arraysSN[i];
                            SpSetStirng(mCtx, sn + "_1", "");
                            SpSetStirng(mCtx, sn + "_1" + "_STATE", "");
                            SpSetStirng(mCtx, sn + "_BOOKID_FREE", "");
                        }

                    }

                    loadLocalState();
                    _checkList();

                    break;

                // Reply of the REQUEST_TOKEN job; the token is read from data[0].oauth_token and
                // the upload job starts with it. A reply that is not that JSON, such as ERROR, is
                // only logged.
                case SET_TOKEN_RESULT:
                    String result = (String) msg.obj;
                    String token = "";
                    try {
                        JSONObject jObj = new JSONObject(result);
                        JSONArray jdata = jObj.getJSONArray("data");
                        JSONObject json = jdata.getJSONObject(0);
                        token = json.getString("oauth_token");
                        new Thread(new sendPostRunnable(SEND_DATA, token)).start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // Appends every list entry whose bid equals the id in msg.obj to the product list,
                // without clearing it first.
                case WM_REQUEST_OK:
                    int i1 = 0;
                    final String bookIDretail = (String) msg.obj;

                    for (final Iterator<Map<String, String>> arrysR = _renberioList
                            .iterator(); arrysR.hasNext(); ) {
                        final Map<String, String> setR = arrysR.next();
                        final String strBID = setR.get("bid");

                        if (strBID.equals(bookIDretail)) {
                            _mProductBookList.add(_renberioList.get(i1));
                        }
                        i1 = i1 + 1;
                    }
                    break;

                // Posted by each restore path; the body runs only when all three status flags are
                // 0, that is after the last path reports. It then reconciles lists with their
                // files, rewrites the markers, rebuilds the product list, records the finish,
                // refilters the shelf with the year fallback and closes the progress dialog; an
                // empty shelf sends the user on to the bookstore.
                case WM_RESTORE_FINISH:
                    if (RESTORE_STATUS_SN == 0
                            && RESTORE_STATUS_SUBSCRIPTION == 0
                            && RESTORE_STATUS_MARKET == 0) {
                        checkBookItems();
                        loadLocalState();
                        genProductList(ChtBookCaseActivity.this);
                        mHandler.sendEmptyMessage(WM_REQUEST_FINISH);
                        _checkList("init");

                        String str = getResources().getString(
                                R.string.cht_syncbooklist_ok);
                        Toast.makeText(bkActivity,
                                str,
                                Toast.LENGTH_LONG).show();
                        dismissProgressDlg();

                        if (_mRetailBookList.size() == 0) {
                            gotoBookstore();
                        }
                    }
                    break;

                // Stores the current year-month as ymFlg2 and marks restoreFlg as checked.
                case WM_REQUEST_FINISH: // 完成重新取得書單

                    _setPreferences("ymFlg2", thisYearMonth);
                    _setPreferences("restoreFlg", "checked");
                    break;

                // Rebuilds the product list from entries whose plain key is exactly 已購買.
                case WM_REQUEST_GOOGLE_INIT:
                    int i = 0;
                    if (_mProductBookList.size() > 0)
                        _mProductBookList.removeAll(_mProductBookList);

                    final String gobbook = (String) msg.obj;

                    for (final Iterator<Map<String, String>> arrys1 = _renberioList
                            .iterator(); arrys1.hasNext(); ) {
                        final Map<String, String> set = arrys1.next();
                        final String strBID = set.get("bid");
                        final String strBType = SpGetStiring(bkActivity,
                                strBID, "");
                        if (strBType.equals("已購買")) {
                            _mProductBookList.add(_renberioList.get(i));
                        }
                        i = i + 1;
                    }
                    break;

                // First UI step after the list loaded: stores the download prefix, binds the
                // adapter, creates the alarm receiver, and shows the shelf from the saved list
                // files before any network restore. The adapter must exist before _checkList runs.
                case WM_INIT0:
                    _initList();

                    _initAdapter();
                    alarm = new AlarmManagerBroadcastReceiver();

                    // These loads show the last saved state at once; WM_INIT then replaces most of
                    // it with fresh restore results.
                    mBookList_case = loadBookItems("ca.bin");
                    mBookList_case_subs = loadBookItems("cs.bin");
                    mBookList_case_subs_google = loadBookItems("csg.bin");
                    mBookList_case_sn = loadBookItems("csn.bin");

                    loadLocalState();
                    _checkList();
                    mHandler.sendEmptyMessage(WM_INIT);
                    break;

                // Offline, the shelf is rebuilt from the saved files only. Online, a progress
                // dialog opens and the restore starts: single purchases keep their saved copy, the
                // three subscription and serial lists are emptied so checkBookItems later saves
                // fresh results or reloads the old files, and the Google Play and serial paths run
                // side by side, each posting WM_RESTORE_FINISH.
                case WM_INIT:

                    bNetwork = haveInternet(bkActivity);
                    if (bNetwork == false) {
                        mBookList_case = loadBookItems("ca.bin");
                        mBookList_case_subs = loadBookItems("cs.bin");
                        mBookList_case_subs_google = loadBookItems("csg.bin");
                        mBookList_case_sn = loadBookItems("csn.bin");

                        loadLocalState();
                        _checkList();
                        break;
                    } else {
                        _initProgress();
                        mBookList_case = loadBookItems("ca.bin");
                        mBookList_case_subs.clear();
                        mBookList_case_subs_google.clear();
                        mBookList_case_sn.clear();

                        // Raised before setup starts, so a serial path that finishes first cannot
                        // complete the restore without the market result.
                        RESTORE_STATUS_MARKET = 1;
                        _initGooglePlay("");
                        Thread restorethread = new Thread(new sendPostRunnable(
                                RESTORE_LIST_SN, null));
                        restorethread.start();
                    }
                    break;

                case WM_REG_GOOGLE_SUBS_SERVER:

                    String strUserToken = (String) msg.obj;

                    Thread bookID_threadReg = new Thread(new sendPostRunnable(
                            WM_REG_GOOGLE_SUBS_SERVER, strUserToken));

                    bookID_threadReg.start();
                    break;

                // Receives the Google Play token, or null, and checks it with the book server on a
                // new thread; that job clears RESTORE_STATUS_MARKET.
                case WM_RESTORE_GOOGLEPLAY:

                    String strRestorSubToken = (String) msg.obj;

                    Thread restorBookSub_thread = new Thread(new sendPostRunnable(
                            WM_RESTORE_GOOGLE_SUBS_SERVER, strRestorSubToken));

                    restorBookSub_thread.start();
                    break;
            }
        }

    };

    /**
     * Posts the client fields as a form to the Get_Token URL with 10 s connect and read timeouts.
     * Returns the body on status 200, ERROR on other statuses, ClientProtocolException or
     * IOException after those errors, and Exception otherwise; callers parse it as JSON, so any of
     * these marker strings lands in their catch blocks.
     */
    private static String requestToken(Context context) {
        String result = "Exception";
        String mRequestTokenUrl = context.getResources().getString(R.string.Get_Token);

        HttpPost httpPost = new HttpPost(mRequestTokenUrl);

        // 參數設定
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
        HttpConnectionParams.setSoTimeout(httpParameters, 10000);

        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("response_type", "token"));
        nameValuePairs.add(new BasicNameValuePair("uid", "YOUR_OAUTH_UID"));
        nameValuePairs.add(new BasicNameValuePair("accept", "Yep"));
        nameValuePairs.add(new BasicNameValuePair("scope", ""));
        nameValuePairs.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));
        nameValuePairs.add(new BasicNameValuePair("state", "test_state"));
        nameValuePairs.add(new BasicNameValuePair("redirect_uri", "/"));
        nameValuePairs.add(new BasicNameValuePair("pwd", "YOUR_CLIENT_PASSWORD"));
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httpPost);

            int status = response.getStatusLine().getStatusCode();
            if (status == 200) {
                HttpEntity entity = response.getEntity();
                String data = EntityUtils.toString(entity);
                result = data;
            } else {
                result = "ERROR";
            }

        } catch (ClientProtocolException e) {
            Log.d("Main", "ClientProtocolException");
            e.printStackTrace();
            result = "ClientProtocolException";
        } catch (IOException e) {
            Log.d("Main", "IOException");
            e.printStackTrace();
            result = "IOException";
        } catch (Exception e) {
            Log.d("Main", "Exception");
            e.printStackTrace();
        }
        return result;

    }

    /**
     * Always sends oauth_token, and post_data only when data is non-empty. Example:
     * username#u1,device_id#d9 adds the fields username=u1 and device_id=d9; the -1 split limit
     * keeps a key with an empty value such as username#. A comma or # inside a value would split
     * it. Returns the body on status 200 and ERROR otherwise.
     */
    private static String sendData(String Link, String token, String data, String Data2) {
        String result = "ERROR";

        HttpPost httpPost = new HttpPost(Link);

        // 參數設定
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
        HttpConnectionParams.setSoTimeout(httpParameters, 10000);

        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("oauth_token", token));

        if (!data.equals("")) {
            nameValuePairs.add(new BasicNameValuePair("post_data", data));
        }
        // extra parameters come as "key#value" pairs separated by commas
        if (!Data2.equals("")) {
            String[] arraysData2 = Data2.split("\\,");
            for (int i = 0; i < arraysData2.length; i++) {
                String[] arraysData3 = arraysData2[i].split("#", -1);
                nameValuePairs.add(new BasicNameValuePair(arraysData3[0], arraysData3[1]));
            }
        }

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httpPost);

            int status = response.getStatusLine().getStatusCode();
            if (status == 200) {
                HttpEntity entity = response.getEntity();
                String data1 = EntityUtils.toString(entity);
                result = data1;

            } else {
                result = "ERROR";
            }

        } catch (ClientProtocolException e) {
            Log.d("Main", "ClientProtocolException");
            e.printStackTrace();
            result = "ERROR";
        } catch (IOException e) {
            Log.d("Main", "IOException");
            e.printStackTrace();
            result = "ERROR";
        } catch (Exception e) {
            Log.d("Main", "Exception");
            e.printStackTrace();
        }
        return result;

    }

    /**
     * Background job chosen by condition, with data as its input, usually a token. It does the
     * network work for the serial and Google restore, eshop login and logout, and record upload,
     * and reports back only through mHandler messages and preference writes.
     */
    class sendPostRunnable implements Runnable {

        int condition = 0;
        String data = null;

        public sendPostRunnable(int condition, String data) {
            this.condition = condition;
            this.data = data;
        }

        @Override
        public void run() {
            // Serial restore: sends the value 2 as the serial, and the reply replaces snreg and
            // the serial book list. The flag is raised for the call and cleared before
            // WM_RESTORE_FINISH is posted.
            if (condition == RESTORE_LIST_SN) {
                RESTORE_STATUS_SN = 1;
                String strSN = mSetSNInfo(ChtBookCaseActivity.this, "2");
                // Only a reply of exactly ERROR shows the connection message here; a failed
                // request comes back as the resource text instead.
                if (strSN.equals("ERROR")) {
                    String str = getResources().getString(R.string.cht_network_connect);
                    mHandler.sendMessage(mHandler
                            .obtainMessage(WM_DIALOG2, str));
                }
                RESTORE_STATUS_SN = 0;
                mHandler.sendEmptyMessage(WM_RESTORE_FINISH);

            } else if (condition == WM_INIT) {
                // Restore-button path: hands the WM_INIT step back to the UI thread.
                mHandler.sendEmptyMessage(WM_INIT);

            } else if (condition == WM_RESTORE_GOOGLE_SUBS_SERVER) {
                // The server's subscription list replaces subs_google and the Google subscription
                // list before the market flag is cleared.
                String strSubs = mRequestSubscript_google(ChtBookCaseActivity.this, data);
                mSetSubcriptInfo_google(ChtBookCaseActivity.this, strSubs);
                RESTORE_STATUS_MARKET = 0;
                mHandler.sendEmptyMessage(WM_RESTORE_FINISH);

            } else if (condition == WM_REG_GOOGLE_SUBS_SERVER) {
                // Same check outside a restore, so no finish message is posted.
                String strSubs = mRequestSubscript_google(ChtBookCaseActivity.this, data);
                mSetSubcriptInfo_google(ChtBookCaseActivity.this, strSubs);

            } else if (condition == ESHOP_LOGIN_TOKEN) {
                // Login runs in three stages that each need STATUS 200: get a token, post the
                // login JSON, then fetch the member's orders. A SUCCESS other than 1 only shows a
                // toast; the ERROR field decides whether to stop.
                String result = requestToken(ChtBookCaseActivity.this);
                String token = "";
                try {
                    JSONObject jObj = new JSONObject(result);
                    JSONArray jdata = jObj.getJSONArray("data");
                    JSONObject json = jdata.getJSONObject(0);
                    token = json.getString("oauth_token");
                    String dataJSON = addDataToJSON_eshopLogin();
                    String url = getResources().getString(R.string.eshop_login);

                    result = sendData(url, token, dataJSON, "");
                    jObj = new JSONObject(result);
                    String status = jObj.getString("STATUS");
                    // A STATUS other than 200 ends the login with the server-error toast.
                    if (!status.equals("200")) {
                        mHandler.sendMessage(mHandler
                                .obtainMessage(SET_TOAST, getResources().getString(
                                        R.string.server_SocketException2)));
                        return;
                    }
                    int success = jObj.getJSONArray("DATA").getJSONObject(0).getInt("SUCCESS");
                    if (success != 1) {
                        mHandler.sendMessage(mHandler
                                .obtainMessage(SET_TOAST, getResources().getString(
                                        R.string.eshop_login_failure)));
                    }

                    nickname = jObj.getJSONArray("DATA").getJSONObject(0).getString("NICKNAME");
                    int error = jObj.getJSONArray("DATA").getJSONObject(0).getInt("ERROR");
                    // ERROR 4 hands over to EShopLoginActivity with the token; 1, 2 and any other
                    // nonzero code show the id, password or system message in the dialog and stop.
                    if (error == 4) {
                        mHandler.sendMessage(mHandler.obtainMessage(SET_TOAST,
                                getResources().getString(R.string.eshop_login_failure_max)));
                        mHandler.sendMessage(mHandler.obtainMessage(ESHOP_LOGIN_OVER, token));
                        return;
                    } else if (error != 0) {
                        if (error == 1) {
                            mHandler.sendMessage(mHandler
                                    .obtainMessage(SET_TOAST, getResources().getString(
                                            R.string.eshop_login_failure_id)));
                            mHandler.sendMessage(mHandler.obtainMessage(ESHOP_LOGIN_MSG, getResources().getString(
                                    R.string.eshop_login_failure_id)));
                        } else if (error == 2) {
                            mHandler.sendMessage(mHandler
                                    .obtainMessage(SET_TOAST, getResources().getString(
                                            R.string.eshop_login_failure_pw)));
                            mHandler.sendMessage(mHandler.obtainMessage(ESHOP_LOGIN_MSG, getResources().getString(
                                    R.string.eshop_login_failure_pw)));
                        } else {
                            mHandler.sendMessage(mHandler
                                    .obtainMessage(SET_TOAST, getResources().getString(
                                            R.string.eshop_login_failure_sys)));
                            mHandler.sendMessage(mHandler.obtainMessage(ESHOP_LOGIN_MSG, getResources().getString(
                                    R.string.eshop_login_failure_sys)));
                        }
                        return;
                    }


                    // ***********************
                    // get orders
                    String dataOrders = getResources().getString(R.string.eshop_order_list);
                    // Order lookup parameters use sendData's key#value format.
                    String Data2 = "username#" + username;
                    Data2 += ",bookid_type#" + bookid_type;
                    Data2 += ",device_id#" + device_id;
                    result = sendData(dataOrders, token, "", Data2);
                    jObj = new JSONObject(result);
                    status = jObj.getString("STATUS");
                    if (!status.equals("200")) {
                        mHandler.sendMessage(mHandler
                                .obtainMessage(SET_TOAST, getResources().getString(
                                        R.string.server_SocketException2)));
                        return;
                    }
                    int snError = jObj.getJSONArray("DATA").getJSONObject(0).getInt("ERROR");
                    if (snError != 0) {
                        if (snError == 1) {
                            mHandler.sendMessage(mHandler
                                    .obtainMessage(SET_TOAST, getResources().getString(
                                            R.string.eshop_login_failure_id) + "(1)"));
                            mHandler.sendMessage(mHandler.obtainMessage(ESHOP_LOGIN_MSG, getResources().getString(
                                    R.string.eshop_login_failure_id) + "(1)"));

                        } else if (snError == 2) {
                            mHandler.sendMessage(mHandler
                                    .obtainMessage(SET_TOAST, getResources().getString(
                                            R.string.eshop_login_failure_id) + "(2)"));
                            mHandler.sendMessage(mHandler.obtainMessage(ESHOP_LOGIN_MSG, getResources().getString(
                                    R.string.eshop_login_failure_id) + "(2)"));
                        } else {
                            mHandler.sendMessage(mHandler
                                    .obtainMessage(SET_TOAST, getResources().getString(
                                            R.string.eshop_login_failure_sys)));
                            mHandler.sendMessage(mHandler.obtainMessage(ESHOP_LOGIN_MSG, getResources().getString(
                                    R.string.eshop_login_failure_sys)));
                        }
                        return;
                    }

                    // Both lists start with an eshop sentinel so ids can always be appended or
                    // removed as a comma plus the id; the sentinel is stripped after the loop.
                    String arrysSNEID = "eshop";
                    String arrysSNRealEID = "eshop";
                    JSONArray arr = null;
                    int nOrder = 0;
                    try {
                        arr = jObj.getJSONArray("DATA").getJSONObject(0).getJSONArray("ORDERS");
                        for (nOrder = 0; nOrder < arr.length(); nOrder++) {
                            JSONObject json_order = arr.getJSONObject(nOrder);
                            String OrderNumber = json_order.getString("BOOKID_TYPE");
                            String OrderMonth = "";

                            String OrderNumberPeriods = json_order.getString("APP_NUMBER_OF_PERIODS"); // periods
                            String OrderBeginYearMonth = json_order.getString("APP_BEGIN_YEAR_MONTH");
                            String STATE = json_order.getString("CANCEL_ORDER_FLAG");
                            String OrderCancelTime = json_order.getString("CANCEL_ORDER_DATETIME");
                            String OrderOID = json_order.getString("APP_OID");
                            String nFree = json_order.getString("BOOKID_FREE");

                            String mBookID = "";

                            // BOOKID_TYPE 1, 2 and 3 map to the LT, SC and AD prefixes, the
                            // reverse of _initData's bookid_type mapping; any other value gives no
                            // prefix.
                            if (OrderNumber.equals("1")) {
                                OrderMonth = "LT";
                            } else {
                                OrderMonth = "";
                            }

                            if (OrderNumber.equals("2")) {
                                OrderMonth = "SC";
                            }

                            if (OrderNumber.equals("3")) {
                                OrderMonth = "AD";
                            }
                            // Each order covers APP_NUMBER_OF_PERIODS consecutive months from
                            // APP_BEGIN_YEAR_MONTH. Example: begin 202311, three periods, type 1
                            // gives LT202311, LT202312 and LT202401. CANCEL_ORDER_FLAG 0 marks
                            // each month owned and records its BOOKID_FREE; any other value clears
                            // them and removes the month from both lists.
                            int Y = Integer.valueOf(OrderBeginYearMonth.substring(0, 4));
                            int m = Integer.valueOf(OrderBeginYearMonth.substring(4, 6));
                            for (int nNumPeriod = 0; nNumPeriod < Integer.valueOf(OrderNumberPeriods).intValue(); nNumPeriod++) {
                                mBookID = OrderMonth + String.valueOf(Y) + String.format(
                                        "%02d",
                                        Integer.valueOf(m));
                                if (STATE.equals("0")) {
                                    SpSetStirng(mCtx, mBookID + "_1", "已購買");
                                    SpSetStirng(mCtx, mBookID + "_1" + "_STATE", "已購買");
                                    arrysSNEID = arrysSNEID + "," + mBookID;
                                    // BOOKID_FREE 2 keeps the month out of eshop_real while still
                                    // marking it owned.
                                    if (!nFree.equals("2")) {
                                        arrysSNRealEID = arrysSNRealEID + "," + mBookID;
                                    }
                                    SpSetStirng(mCtx, mBookID + "_BOOKID_FREE", nFree);
                                } else {
                                    SpSetStirng(mCtx, mBookID + "_1", "");
                                    SpSetStirng(mCtx, mBookID + "_1" + "_STATE", "");
                                    arrysSNEID = arrysSNEID.replace("," + mBookID, "");
                                    if (!nFree.equals("2")) {
                                        arrysSNRealEID = arrysSNRealEID.replace("," + mBookID, "");
                                    }
                                    SpSetStirng(mCtx, mBookID + "_BOOKID_FREE", "");
                                }

                                m = m + 1;
                                if (m >= 13) {
                                    Y = Y + 1;
                                    m = 1;
                                }
                            }

                        }
                    } catch (Exception e) {
                        // A malformed order ends the loop but keeps the months already processed;
                        // the lists built so far are still saved.
                        e.printStackTrace();
                    }

                    // Example: eshop,LT202311,LT202312 becomes LT202311,LT202312, and the bare
                    // sentinel becomes an empty string.
                    if (arrysSNEID.equals("eshop")) {
                        arrysSNEID = "";
                    } else {
                        arrysSNEID = arrysSNEID.replace("eshop,", "");
                    }

                    SpSetStirng(mCtx, "eshop", arrysSNEID);

                    if (arrysSNRealEID.equals("eshop")) {
                        arrysSNRealEID = "";
                    } else {
                        arrysSNRealEID = arrysSNRealEID.replace("eshop,", "");
                    }

                    SpSetStirng(mCtx, "eshop_real", arrysSNRealEID);
                    SpSetStirng(mCtx, "LOGIN", "1", mPreName_ESHOP);
                    SpSetStirng(mCtx, "username", username, mPreName_ESHOP);

                    mHandler.sendEmptyMessage(ESHOP_LOGIN_SUCCESS);

                } catch (Exception e1) {

                    e1.printStackTrace();
                    mHandler.sendMessage(mHandler
                            .obtainMessage(SET_TOAST, getResources().getString(
                                    R.string.eshop_login_failure_JSONException)));
                    mHandler.sendMessage(mHandler.obtainMessage(ESHOP_LOGIN_MSG, getResources().getString(
                            R.string.eshop_login_failure_JSONException)));
                }
            } else if (condition == ESHOP_LOGOUT_TOKEN) {
                // Logout sends username only when one is stored, then bookid_type and device_id,
                // adding the comma only after an earlier field. Only a reply with STATUS 200 and
                // ERROR 0 clears LOGIN and username and posts ESHOP_LOGOUT_SUCCESS.
                String result = requestToken(ChtBookCaseActivity.this);
                String token = "";
                try {
                    JSONObject jObj = new JSONObject(result);
                    JSONArray jdata = jObj.getJSONArray("data");
                    JSONObject json = jdata.getJSONObject(0);
                    token = json.getString("oauth_token");

                    String url = getResources().getString(R.string.eshop_logout);
                    String Data2 = "";

                    if (!username.equals("")) {
                        Data2 = "username#" + username;
                    }

                    Data2 += (Data2.equals("") ? "" : ",") + "bookid_type#" + bookid_type;

                    Data2 += ",device_id#" + device_id;
                    result = sendData(url, token, "", Data2);
                    jObj = new JSONObject(result);
                    String status = jObj.getString("STATUS");
                    if (!status.equals("200")) {
                        mHandler.sendMessage(mHandler
                                .obtainMessage(SET_TOAST, getResources().getString(
                                        R.string.server_SocketException2)));
                        return;
                    }
                    int success = jObj.getJSONArray("DATA").getJSONObject(0).getInt("SUCCESS");
                    if (success != 1) {
                        mHandler.sendMessage(mHandler
                                .obtainMessage(SET_TOAST, getResources().getString(
                                        R.string.eshop_logout_failure)));
                    }

                    int error = jObj.getJSONArray("DATA").getJSONObject(0).getInt("ERROR");
                    if (error != 0) {
                        if (error == 1) {
                            mHandler.sendMessage(mHandler
                                    .obtainMessage(SET_TOAST, getResources().getString(
                                            R.string.eshop_login_failure_id)));
                        } else if (error == 2) {
                            mHandler.sendMessage(mHandler
                                    .obtainMessage(SET_TOAST, getResources().getString(
                                            R.string.eshop_login_failure_device)));
                        } else {
                            mHandler.sendMessage(mHandler
                                    .obtainMessage(SET_TOAST, getResources().getString(
                                            R.string.eshop_login_failure_sys)));
                        }
                        return;
                    }

                    SpSetStirng(mCtx, "LOGIN", "0", mPreName_ESHOP);
                    SpSetStirng(mCtx, "username", "", mPreName_ESHOP);

                    mHandler.sendEmptyMessage(ESHOP_LOGOUT_SUCCESS);
                    mHandler.sendMessage(mHandler
                            .obtainMessage(SET_TOAST, getResources().getString(
                                    R.string.eshop_logout_success)));

                } catch (Exception e1) {

                    e1.printStackTrace();
                }
            } else if (condition == REQUEST_TOKEN) {
                // Skips the token request when record.bin holds nothing, so download counters
                // alone never start an upload.
                ArrayList<RecordItem> recordarr = loadRecordItems(RECORD_FILENAME);
                if (recordarr.size() <= 0) {
                    return;
                }
                String result = requestToken(ChtBookCaseActivity.this);
                mHandler.sendMessage(mHandler.obtainMessage(SET_TOKEN_RESULT, result));

            } else if (condition == SEND_DATA) {
                // Uploads download and open counters first, then the reading records, with the
                // same token.
                String token = data;

                String dataDL = addDataToJSON_dl();
                if (!dataDL.equals("ERROR")) {
                    String url = getResources().getString(R.string.Send_Data_dl);
                    String result = sendData(url, token, dataDL, "");
                    // ******************************************
                    // 確定回應碼 STATUS = SUCCESS = 1, error = 0
                    if (!result.equals("ERROR")) {
                        try {
                            JSONObject jObj = new JSONObject(result);
                            String status = jObj.getString("STATUS");

                            int success = jObj.getJSONArray("DATA").getJSONObject(0).getInt("SUCCESS");
                            int error = jObj.getJSONArray("DATA").getJSONObject(0).getInt("ERROR");
                            // All three conditions are evaluated; the counters are cleared only
                            // when every one holds.
                            if (status.equals("200") & success == 1 & error == 0) {
                                clearRecordDL();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    mHandler.sendMessage(mHandler.obtainMessage(SET_SENDDATA_RESULT,
                            result));

                }

                // Records are uploaded even when the counter upload was skipped or refused.
                String data1 = addDataToJSON();
                if (!data1.equals("ERROR")) {
                    String url = getResources().getString(R.string.Send_Data);
                    String result = sendData(url, token, data1, "");
                    if (!result.equals("ERROR")) {
                        // Cleared on any reply other than the ERROR marker; the reply body is not
                        // inspected.
                        clearRecordItems();
                    }
                    mHandler
                            .sendMessage(mHandler
                                    .obtainMessage(SET_SENDDATA_RESULT,
                                            result));
                }
            }
        }

    }

    /**
     * Shows the managed progress dialog; onCreateDialog builds it on first use.
     */
    private void _initProgress() {
        showDialog(PROGRESS_DLG_REQUEST);
    }

    /**
     * Builds the managed dialogs: a cancellable, indeterminate progress dialog kept in
     * mDlgProgress, and a 24-hour time picker at the current time whose result goes to
     * mTimeSetListener. The activity keeps a managed dialog after building it, so later calls
     * reuse that instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case PROGRESS_DLG_REQUEST: {
                final Resources res = getResources();
                final String msg = res.getString(R.string.cht_syncbooklist);
                final String waitFor = res.getString(R.string.cht_pleasewait);
                mDlgProgress = new ProgressDialog(this);
                mDlgProgress.setTitle(msg);
                mDlgProgress.setMessage(waitFor);
                mDlgProgress.setIndeterminate(true);
                mDlgProgress.setCancelable(true);
                return mDlgProgress;
            }
            case TIME_DLG_REQUEST:
                Calendar c = Calendar.getInstance();
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);

                return new TimePickerDialog(this, mTimeSetListener,
                        hour, minute, true);
        }
        return null;
    }

    private Context mCtx;

    /**
     * Resets request flags and lists, reads the book type and version name, and seeds ymFlg and
     * ymFlg2 with 0 so later integer parsing never meets an empty value. A version change clears
     * the stored year, so the shelf starts again from the current year. It also derives
     * bookid_type (LT 1, SC 2, AD 3), device_id (IMEI when readable, else the Wi-Fi MAC), the
     * phone or pad label, and the stored eshop username.
     */
    private void _initData() {
        productRequestFlg = -1;
        restoreRequestFlg = -1;
        _renberioList = new ArrayList<Map<String, String>>();
        _mRetailBookList = new ArrayList<Map<String, String>>();
        _mRecvBookList = new ArrayList<Map<String, String>>();
        mPackageName = getPackageName();
        _mProductBookList = new ArrayList<Map<String, String>>();

        bookType = getResources().getString(R.string.cht_booktype);

        if (_getPreferences("ymFlg").equals("")) {
            _setPreferences("ymFlg", "0");
        }

        if (_getPreferences("ymFlg2").equals("")) {
            _setPreferences("ymFlg2", "0");
        }

        try {
            String pkName = this.getPackageName();
            myVerName = this.getPackageManager().getPackageInfo(pkName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (!_getPreferences("myVerName")
                .equals(myVerName)) {
            _setPreferences("yearsCheckFlg", "");
        }

        try {
            String pkName = this.getPackageName();
            PACKAGE_VERSION_NAME = this.getPackageManager().getPackageInfo(pkName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

        String bookType = mCtx.getResources().getString(R.string.cht_booktype);

        if (bookType.equals("LT")) {
            bookid_type = "1";
        }
        if (bookType.equals("SC")) {
            bookid_type = "2";
        }
        if (bookType.equals("AD")) {
            bookid_type = "3";
        }

        if (getIMEI(mCtx) == null) {
            device_id = getMacAddress(mCtx);
        } else {
            device_id = getIMEI(mCtx);
        }

        if (isPad(mCtx)) {
            device_platform_string = "Android pad";
        } else {
            device_platform_string = "Android phone";
        }

        username = SpGetStiring(mCtx, "username", "", mPreName_ESHOP);
    }

    /**
     * Shared by the serial, alarm, restore and year dialogs; each opener overwrites it, and their
     * buttons dismiss whichever dialog it holds at that moment.
     */
    private Dialog dialog;
    /**
     * IMEI or MAC chosen in _initData; sent with uploads, login and logout.
     */
    String device_id;
    String username;
    String pwd;
    /**
     * 1, 2 or 3 from the book type; stays null for any other type.
     */
    String bookid_type;
    String device_platform_string;

    protected AlertDialog dialog1;

    /**
     * Serial registration dialog. The typed serial must be longer than two characters and start
     * with the book type; anything else shows the input error under the field. A valid serial goes
     * through mSetSNInfo, the serial list is saved to csn.bin, and a reply containing the book
     * type counts as success.
     */
    private View.OnClickListener _OnBtnLoginClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            bNetwork = haveInternet(bkActivity);
            if (bNetwork == false) {
                showDialog(R.string.cht_network_connect, false, 1);
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(ChtBookCaseActivity.this);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final View layout2 = inflater.inflate(R.layout.order, null);

            Button btn_regbook = (Button) layout2
                    .findViewById(R.id.btn_regbook);

            btn_regbook.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    EditText edt_id = (EditText) layout2
                            .findViewById(R.id.edt_id);
                    final TextView tv_id = (TextView) layout2
                            .findViewById(R.id.tv_id);
                    // An empty field does nothing.
                    if (edt_id.getText().toString().equals(""))
                        return;
                    String msg = "";
                    if (edt_id.getText().toString().length() <= 2) {
                        msg = getResources().getString(
                                R.string.input_reg_err_text);

                    } else {
                        if (edt_id.getText().toString().substring(0, 2).equals(
                                bookType)) {
                            // the server is asked in a thread; the reply is shown on the UI thread
                            final String sn = edt_id.getText().toString();
                            new Thread(new Runnable() {
                                public void run() {
                                    final String reply = mSetSNInfo(ChtBookCaseActivity.this, sn);
                                    // Saved at once, so the registration is on disk even if no
                                    // restore follows.
                                    saveBookItems("csn.bin", mBookList_case_sn);
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            loadLocalState(); // snreg back to book ids, as the months list reads it
                                            showRegResult(reply, tv_id);
                                        }
                                    });
                                }
                            }).start();
                            return;

                        } else {
                            msg = getResources().getString(
                                    R.string.input_reg_err_text);
                        }

                    }

                    showRegResult(msg, tv_id);
                    return;
                }

            });

            builder.setView(layout2);
            dialog = builder.create();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            dialog.show();
        }
    };

    /**
     * Success closes the dialog, refilters the shelf for the current year and shows a toast; any
     * other text is shown under the field.
     */
    private void showRegResult(String msg, TextView tv_id) {
        if (msg.contains(bookType)) {
            // 註冊成功
            dialog.dismiss();
            _checkList();
            Toast.makeText(bkActivity,
                    getResources().getString(R.string.input_reg_ok_text),
                    Toast.LENGTH_LONG).show();
        } else {
            tv_id.setText(msg);
        }
    }

    /**
     * Reminder dialog: loads the saved alarms, lists each as HH:MM plus its weekday label, lets
     * the time label open the time picker, and deletes an alarm on long press after confirmation.
     */
    private View.OnClickListener _OnBtnAlarmClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            AlertDialog.Builder builderalarm = new AlertDialog.Builder(ChtBookCaseActivity.this);

            LayoutInflater inflaterAlarm = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final View layoutAlarm = inflaterAlarm.inflate(R.layout.alarmdialog, null);
            mrdg = (RadioGroup) layoutAlarm.findViewById(R.id.rdg1);

            mrdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup arg0, int arg1) {
                }
            });

            // A missing or unreadable file gives null, and the in-memory list is kept.
            ArrayList<ChtBookAlarm> loadedAlarms = loadClassFile(new File(saveFilelocation + alarmFile));
            if (loadedAlarms != null)
                ChtBookCaseActivity.this.al_ChtBookAlarm = loadedAlarms;

            displayTime = (TextView) layoutAlarm.findViewById(R.id.tv_time);
            displayTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDialog(TIME_DLG_REQUEST);
                }
            });

            String[] sw_alarm = new String[]{getResources().getString(
                    R.string.date_0)};

            al_alarm = new ArrayList<String>();
            if (ChtBookCaseActivity.this.al_ChtBookAlarm.size() != 0) {
                for (ChtBookAlarm cAl_ChtBookAlarm : ChtBookCaseActivity.this.al_ChtBookAlarm) {
                    // The weekday label is the string resource at R.string.sun plus the stored day
                    // index, so the day strings must have consecutive resource ids starting from
                    // sun.
                    al_alarm.add(pad(cAl_ChtBookAlarm.getmHour()) + ":"
                            + pad(cAl_ChtBookAlarm.getmMinute())
                            + getResources().getString(
                            cAl_ChtBookAlarm.getmDay()
                                    + R.string.sun));
                }
            }

            aa_alarm = new ArrayAdapter<String>(ChtBookCaseActivity.this, R.layout.res_filerow, al_alarm);

            final ListView lv_alarm = (ListView) layoutAlarm.findViewById(R.id.lv_alarm);
            lv_alarm.setCacheColorHint(0);
            lv_alarm.setAdapter(aa_alarm);

            lv_alarm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                }
            });
            lv_alarm.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               final int pos, long id) {

                    new AlertDialog.Builder(ChtBookCaseActivity.this)
                            .setTitle(R.string.app_name).setMessage(R.string.delete_alarm)
                            .setNegativeButton(R.string.CANCEL,
                                    new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface di, int arg1) {

                                        }
                                    })
                            .setPositiveButton(R.string.OK,
                                    new AlertDialog.OnClickListener() {
                                        // The request code is read before the item is removed, and
                                        // that same code cancels the scheduled alarm; the list,
                                        // its file and the adapter all drop the same position.
                                        public void onClick(DialogInterface di, int arg1) {
                                            int getmRequestCode = al_ChtBookAlarm.get(
                                                    pos).getmRequestCode();
                                            al_ChtBookAlarm.remove(pos);
                                            saveClassFile(new File(saveFilelocation + alarmFile), al_ChtBookAlarm);
                                            aa_alarm.remove(aa_alarm.getItem(pos));
                                            alarm.CancelAlarm(mCtx, getmRequestCode);
                                            mHandler.post(new Runnable() {
                                                public void run() {
                                                    aa_alarm.notifyDataSetChanged();
                                                }
                                            });
                                        }
                                    }).show();
                    return false;
                }
            });

            builderalarm.setView(layoutAlarm);

            dialog = builderalarm.create();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
        }
    };

    private TextView displayTime = null;
    /**
     * Alarms saved in chtBookAlarm.bin; their order matches the rows of al_alarm.
     */
    private ArrayList<ChtBookAlarm> al_ChtBookAlarm = new ArrayList<ChtBookAlarm>();
    private final String alarmFile = "chtBookAlarm.bin";
    private final int mRequestCode = 0;
    private ArrayList<String> al_alarm;
    private RadioGroup mrdg;
    private ArrayAdapter<String> aa_alarm;
    private AlarmManagerBroadcastReceiver alarm;
    private boolean isBookCaceEmpty = false;
    private String restoreProcessFlg = "";

    /**
     * Receives the picked time and adds an alarm for the weekday checked in the alarm dialog's
     * radio group, which must already be open so mrdg is bound.
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

        public void onTimeSet(TimePicker view, int hour, int min) {
            addlist(hour, min);
            displayToast();
        }

        // Builds the alarm, skipping it when the same weekday, hour and minute already exist. The
        // request code packs the slot into minutes of the week, day times 1440 plus hour times 60
        // plus minute, so each slot has its own code; e.g. day 2 at 07:30 gives 3330. The alarm is
        // then saved, scheduled through the receiver and listed.
        protected void addlist(int hour, int minute) {
            ChtBookAlarm cl_ChtBookAlarm = new ChtBookAlarm();
            cl_ChtBookAlarm.setmHour(hour);
            cl_ChtBookAlarm.setmMinute(minute);
            int selected = mrdg.getCheckedRadioButtonId();
            View rdo = mrdg.findViewById(selected);
            // The day index is the checked button's position inside the group.
            int index = mrdg.indexOfChild(rdo);

            cl_ChtBookAlarm.setmDay(index);

            for (ChtBookAlarm iter : al_ChtBookAlarm) {
                if (iter.getmDay() == cl_ChtBookAlarm.getmDay()
                        && iter.getmHour() == cl_ChtBookAlarm.getmHour()
                        && iter.getmMinute() == cl_ChtBookAlarm.getmMinute())
                    return;
            }

            cl_ChtBookAlarm.setmRequestCode((index) * 24 * 60 + (hour)
                    * 60 + minute);

            al_ChtBookAlarm.add(cl_ChtBookAlarm);

            al_alarm.add(String.format("%02d:%02d", hour, minute)
                    + getResources().getString(index + R.string.sun));
            saveClassFile(new File(saveFilelocation + alarmFile),
                    al_ChtBookAlarm);
            Log.i(TAG, "alarm d,h,m " + cl_ChtBookAlarm.getmDay() + ","
                    + cl_ChtBookAlarm.getmHour() + ","
                    + cl_ChtBookAlarm.getmMinute());
            if (alarm != null) {
                alarm.setOnetimeTimer(mCtx, cl_ChtBookAlarm.getmRequestCode(),
                        cl_ChtBookAlarm.getmDay(), cl_ChtBookAlarm.getmHour(),
                        cl_ChtBookAlarm.getmMinute(), false);
            } else {
                Toast.makeText(mCtx, "Alarm is null", Toast.LENGTH_SHORT)
                        .show();
            }
            aa_alarm.notifyDataSetChanged();
        }

    };

    private void displayToast() {
        String str = getResources().getString(R.string.alarm_setting_complete);
        Toast.makeText(this, str, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Two-digit text for values 0 to 99, e.g. 7 gives 07.
     */
    private static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }

    /**
     * Deserializes the alarm list; any failure is logged and gives null.
     */
    public ArrayList<ChtBookAlarm> loadClassFile(File Filename) {
        try (ObjectInputStream o = new ObjectInputStream(
                    new FileInputStream(Filename))) {
            return (ArrayList<ChtBookAlarm>) o.readObject();

        } catch (Exception e) {
            Log.v(TAG, e.getMessage());
            e.printStackTrace();
            return null;

        }
    }

    /**
     * Overwrites the file with the whole list; errors are only logged.
     */
    public void saveClassFile(File Filename, ArrayList<ChtBookAlarm> alarm) {
        ObjectOutputStream o;
        try {
            o = new ObjectOutputStream(new FileOutputStream(Filename));
            o.writeObject(alarm);
            o.flush();
            o.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private View.OnClickListener _OnBtnHelpClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent guideActivity = new Intent();
            guideActivity.setClass(ChtBookCaseActivity.this, tw.com.renberio.scmagazine.HelpActivity.class);
            startActivity(guideActivity);
        }
    };

    /**
     * Restore dialog. Its OK button acts only when the package name contains google: it reparses
     * the list and starts a thread that posts WM_INIT, which runs the full restore. The
     * restore_txt text has its app_name placeholder replaced by the app's name.
     */
    private View.OnClickListener _OnBtnRestoreClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "Restore is Clicked");
            bNetwork = haveInternet(bkActivity);
            if (bNetwork == false) {
                showDialog(R.string.cht_network_connect, false, 1);
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(ChtBookCaseActivity.this);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layoutRestore = inflater.inflate(R.layout.restore, null);

            Button btn_cancel = (Button) layoutRestore.findViewById(R.id.btn_restore_cancel);
            Button btn_ok = (Button) layoutRestore.findViewById(R.id.btn_restore_ok);
            Button btn_gotobookstore = (Button) layoutRestore.findViewById(R.id.btn_restore_gotobookstore);

            String appName = getResources().getString(R.string.app_name);
            String restoreText = getResources().getString(R.string.restore_txt);
            ((TextView) layoutRestore.findViewById(R.id.restore_msg)).setText(restoreText.replace("app_name", appName));

            btn_cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            btn_ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (getPackageName().contains("google")) {
                        Toast.makeText(bkActivity,
                                getResources().getString(R.string.cht_pleasewait),
                                Toast.LENGTH_LONG).show();
                        // Runs on the UI thread; with no download due and a list already loaded it
                        // changes nothing.
                        _paraserXML();
                        new Thread(new sendPostRunnable(WM_INIT, null)).start();
                    }
                    dialog.dismiss();
                }
            });
            btn_gotobookstore.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    gotoBookstore();
                    dialog.dismiss();
                }
            });

            builder.setView(layoutRestore);
            dialog = builder.create();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.show();
        }
    };

    private View.OnClickListener _OnBtnEShopLoginClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "EShopLogin is Clicked");
            Intent intent = new Intent();
            intent.setClass(ChtBookCaseActivity.this, EShopLoginActivity.class);
            startActivityForResult(intent, UPDATE_ESHOP_LOGINSTATE);
        }
    };

    private View.OnClickListener _OnBtnAboutClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "About is Clicked");
            Intent intent = new Intent();
            intent.setClass(ChtBookCaseActivity.this, ChtBookCaseAboutActivity.class);
            startActivityForResult(intent, UPDATE_BOOK_REQUEST);
        }
    };

    /**
     * Year picker listing 2012 up to the current year, or up to next year from 19 December on;
     * e.g. 20 December 2024 lists 2012 to 2025. Picking a year saves it and refilters the shelf
     * without the empty-year fallback.
     */
    private View.OnClickListener _OnBtnYearsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar c = new GregorianCalendar();
            int nYear = c.get(Calendar.YEAR);
            int nMonth = c.get(Calendar.MONTH) + 1;
            int nDay = c.get(Calendar.DAY_OF_MONTH);
            if (nMonth == 12 && nDay >= 19) {
                nYear++;
            }
            String strYears = "2012";
            for (int y = 2013; y <= nYear; y++) {
                strYears = strYears + "," + String.valueOf(y);
            }
            String[] arrayYears = strYears.split("\\,");
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(ChtBookCaseActivity.this, R.layout.res_filerow, arrayYears);
            dialog = new Dialog(ChtBookCaseActivity.this);
            AlertDialog.Builder builder = new AlertDialog.Builder(ChtBookCaseActivity.this);
            ListView lv_years = new ListView(ChtBookCaseActivity.this);
            lv_years.setCacheColorHint(0);
            lv_years.setFadingEdgeLength(210);
            lv_years.setAdapter(adapter);
            builder.setView(lv_years);
            dialog = builder.create();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.x = 100;
            params.y = 100;
            params.width = 60;
            params.height = 100;
            dialog.getWindow().setAttributes(params);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.show();
            lv_years.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dialog.dismiss();
                    String year = parent.getItemAtPosition(position).toString();
                    tv_yeartitle.setText(year);
                    yearsCheckFlg = year;
                    _setPreferences("yearsCheckFlg", yearsCheckFlg);
                    _checkList();
                }
            });
        }
    };

    /**
     * Shows the subscription months still ahead. Each stored list (subs, subs_google with _1
     * removed, snreg and eshop) counts only if it contains the book type; they are merged,
     * filtered to months after thisYearMonth and sorted. A result under eight characters,
     * including the # left when nothing qualifies, shows the nothing-subscribed message.
     */
    private View.OnClickListener _OnBtnSubscribeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String subs = SpGetStiring(ChtBookCaseActivity.this, "subs", "");
            String subsResult = !subs.contains(bookType) ? "" : subs;
            String subsGoogle = SpGetStiring(ChtBookCaseActivity.this, "subs_google", "").replace("_1", "");
            String subsGoogleResult = !subsGoogle.contains(bookType) ? "" : subsGoogle;
            String snreg = SpGetStiring(ChtBookCaseActivity.this, "snreg", "");
            String snregResult = !snreg.contains(bookType) ? "" : snreg;
            String eshop = SpGetStiring(ChtBookCaseActivity.this, "eshop", "");
            String eshopResult = !eshop.contains(bookType) ? "" : eshop;
            String combined = combineSubs(subsResult, snregResult);
            combined = combineSubs(combined, subsGoogleResult);
            combined = combineSubs(combined, eshopResult);
            if (!combined.equals("")) {
                String strSubscribe = checkSubscribe(combined);
                if (strSubscribe.length() < 8) {
                    Toast.makeText(bkActivity,
                            getResources().getString(R.string.cht_unsell3), Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] arraySubscribe = strSubscribe.split("\\,");
                String[] arrayInfo = new String[arraySubscribe.length];
                String appName = getResources().getString(R.string.app_name);
                String subscribeInfo = getResources().getString(R.string.cht_bookcase_subscribeinfo);
                // Sorting compares the entries as text, so entries group by prefix before month.
                Arrays.sort(arraySubscribe);
                for (int i = 0; i < arraySubscribe.length; i++) {
                    if (arraySubscribe[i].length() >= 8) {
                        // Entries look like LT202403: characters 2 to 6 are the year and 6 to 8
                        // the month, parsed to drop a leading zero so 03 gives 3, then put into
                        // the Y and M places of the info template.
                        String month = String.valueOf(Integer.valueOf(arraySubscribe[i].substring(6, 8)));
                        arrayInfo[i] = appName + subscribeInfo.replace("Y", arraySubscribe[i].substring(2, 6)).replace("M", month);
                    }
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(ChtBookCaseActivity.this, R.layout.res_filerow2, arrayInfo);
                dialog = new Dialog(ChtBookCaseActivity.this);
                AlertDialog.Builder builder = new AlertDialog.Builder(ChtBookCaseActivity.this);
                ListView lv_subscribe = new ListView(ChtBookCaseActivity.this);
                lv_subscribe.setCacheColorHint(0);
                lv_subscribe.setFadingEdgeLength(210);
                lv_subscribe.setAdapter(adapter);
                builder.setView(lv_subscribe);
                dialog = builder.create();
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                params.x = 100;
                params.y = 100;
                params.width = 60;
                params.height = 100;
                dialog.getWindow().setAttributes(params);
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.show();
                lv_subscribe.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Toast.makeText(bkActivity,
                                getResources().getString(R.string.cht_unsell2), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                Toast.makeText(bkActivity,
                        getResources().getString(R.string.cht_unsell3), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private AdapterView.OnItemClickListener _OnlvbookListItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    };

    /**
     * Long press offers to delete the row's downloaded file, which the adapter locates from the
     * row's bid, then refreshes the rows; the entry itself stays on the shelf.
     */
    private AdapterView.OnItemLongClickListener _OnlvbookListItemLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            String[] items = {getResources().getString(R.string.delete_book_title)};
            new AlertDialog.Builder(ChtBookCaseActivity.this).setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int which) {
                    if (which == 0) {
                        new AlertDialog.Builder(ChtBookCaseActivity.this)
                                .setTitle(R.string.delete_book_title)
                                .setMessage(R.string.delete_book_message)
                                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface di, int arg1) {
                                        mAdapter.bookFile(_mRetailBookList.get(position).get("bid")).delete();
                                        mAdapter.notifyDataSetChanged();
                                    }
                                })
                                .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface di, int arg1) {
                                    }
                                }).show();
                    }
                }
            }).setCancelable(true).show();
            return false;
        }
    };

    /**
     * Needs a connection. When LOGIN is 1 it confirms and starts the logout job; otherwise it
     * opens the login dialog, whose login button binds the input fields before starting the login
     * job and whose other two buttons open the forgotten-password and join pages from resources.
     */
    private View.OnClickListener _OnBtnEShopClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!haveInternet(mCtx)) {
                Toast.makeText(ChtBookCaseActivity.this,
                        getResources().getString(R.string.eshop_network_connect), Toast.LENGTH_LONG).show();
                return;
            }
            if (SpGetStiring(mCtx, "LOGIN", "0", mPreName_ESHOP).equals("1")) {
                new AlertDialog.Builder(ChtBookCaseActivity.this)
                        .setTitle(R.string.eshop_logout_title)
                        .setMessage(R.string.eshop_logout_confirm)
                        .setPositiveButton(R.string.eshop_logout_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int arg1) {
                                new Thread(new sendPostRunnable(ESHOP_LOGOUT_TOKEN, null)).start();
                            }
                        })
                        .setNegativeButton(R.string.eshop_logout_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int arg1) {
                            }
                        }).show();
                return;
            }
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout_confirm = inflater.inflate(R.layout.survey_login, null);
            Button btn_login = (Button) layout_confirm.findViewById(R.id.btn_survey_login);
            Button btn_forget = (Button) layout_confirm.findViewById(R.id.btn_survey_forget);
            Button btn_joinmember = (Button) layout_confirm.findViewById(R.id.btn_survey_joinmember);
            AlertDialog.Builder builder = new AlertDialog.Builder(ChtBookCaseActivity.this);
            builder.setView(layout_confirm);
            dialog_confirm = new Dialog(ChtBookCaseActivity.this);
            dialog_confirm = builder.create();
            dialog_confirm.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog_confirm.show();
            getResources().getString(R.string.survey_link_intro);
            btn_login.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    et_id = (EditText) layout_confirm.findViewById(R.id.editText_survey_id);
                    et_pw = (EditText) layout_confirm.findViewById(R.id.editText_survey_pw);
                    tv_survey_msg = (TextView) layout_confirm.findViewById(R.id.textView_survey_msg);
                    tv_survey_msg.setText(getString(R.string.cht_pleasewait));
                    new Thread(new sendPostRunnable(ESHOP_LOGIN_TOKEN, null)).start();
                }
            });
            btn_forget.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getResources().getString(R.string.eshop_link_forget)));
                    startActivity(intent);
                    dialog_confirm.dismiss();
                }
            });
            btn_joinmember.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getResources().getString(R.string.eshop_link_regist)));
                    startActivity(intent);
                    dialog_confirm.dismiss();
                }
            });
        }
    };

    /**
     * Same serialization as saveBookItems, for record.bin.
     */
    private void saveRecordItems(String recorditems, ArrayList<RecordItem> recordarr) {
        String path = saveFilelocation + recorditems;
        try {
            FileOutputStream fileOut = new FileOutputStream(path);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(recordarr);
            out.close();
        } catch (IOException i) {
            i.printStackTrace();
        }
    }

    /**
     * Gives an empty list on any failure, never null.
     */
    private ArrayList<RecordItem> loadRecordItems(String recorditems) {
        String path = saveFilelocation + recorditems;
        ArrayList<RecordItem> recordarr = new ArrayList<RecordItem>();
        try (FileInputStream fileIn = new FileInputStream(path);
             ObjectInputStream in = new ObjectInputStream(fileIn)) {
            try {
                recordarr = (ArrayList<RecordItem>) in.readObject();
            } catch (ClassNotFoundException c) {
                c.printStackTrace();
            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException i) {
            i.printStackTrace();
        }
        return recordarr;
    }

    /**
     * Writes an empty list back only when records exist.
     */
    private void clearRecordItems() {
        ArrayList<RecordItem> recordarr = loadRecordItems(RECORD_FILENAME);
        if (recordarr.size() > 0) {
            recordarr.clear();
            saveRecordItems(RECORD_FILENAME, recordarr);
        }
    }

    /**
     * Turns each saved record into one JSON object in a data array, or returns ERROR when there
     * are none or building fails. user_type is 4 for an eshop book, else 6 for a serial one, else
     * 2. order_type starts at 3 for a single Google purchase or 2, becomes 2 for eshop, Google
     * subscription or serial books, 4 when BOOKID_FREE is 2, and 1 for _50 or 210001 ids; later
     * tests win. Year and month come from id characters 2 to 8, e.g. LT202401 gives 2024 and 1.
     */
    private String addDataToJSON() {
        ArrayList<RecordItem> recordarr = loadRecordItems(RECORD_FILENAME);
        if (recordarr.size() <= 0) {
            return "ERROR";
        }
        try {
            String eid = SpGetStiring(mCtx, "eid", "");
            String uid = SpGetStiring(mCtx, "sn", device_id);
            JSONObject jObj = new JSONObject();
            JSONArray jArray = new JSONArray();
            for (RecordItem item : recordarr) {
                JSONObject json = new JSONObject();
                int userType = SpGetStiring(mCtx, "snreg", "").contains(item.book_id) ? 6 : 2;
                json.put("user_type", SpGetStiring(mCtx, "eshop", "").contains(item.book_id) ? 4 : userType);
                json.put("uid", uid);
                json.put("eid", eid);
                // The eighteen func values are sent only for mode 1 records.
                if (item.mode.equals("1")) {
                    json.put("func_1", item.func_1);
                    json.put("func_2", item.func_2);
                    json.put("func_3", item.func_3);
                    json.put("func_4", item.func_4);
                    json.put("func_5", item.func_5);
                    json.put("func_6", item.func_6);
                    json.put("func_7", item.func_7);
                    json.put("func_8", item.func_8);
                    json.put("func_9", item.func_9);
                    json.put("func_10", item.func_10);
                    json.put("func_11", item.func_11);
                    json.put("func_12", item.func_12);
                    json.put("func_13", item.func_13);
                    json.put("func_14", item.func_14);
                    json.put("func_15", item.func_15);
                    json.put("func_16", item.func_16);
                    json.put("func_17", item.func_17);
                    json.put("func_18", item.func_18);
                }
                json.put("book_id", item.book_id);
                // values that fail to convert are left out of the record
                try {
                    json.put("mode", Integer.valueOf(item.mode));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    json.put("lesson", Integer.valueOf(item.lesson));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                int orderType = SpGetStiring(mCtx, "single_google", "").contains(item.book_id) ? 3 : 2;
                if (SpGetStiring(mCtx, "eshop", "").contains(item.book_id)) {
                    orderType = 2;
                }
                if (SpGetStiring(mCtx, "subs_google", "").contains(item.book_id)) {
                    orderType = 2;
                }
                if (SpGetStiring(mCtx, "snreg", "").contains(item.book_id)) {
                    orderType = 2;
                }
                if (SpGetStiring(mCtx, item.book_id + "_BOOKID_FREE", "").equals("2")) {
                    orderType = 4;
                }
                if (item.book_id.contains("_50") || item.book_id.contains("210001")) {
                    orderType = 1;
                }
                json.put("order_type", orderType);
                json.put("bookid_type", Integer.valueOf(bookid_type));
                try {
                    json.put("bookid_year", Integer.valueOf(item.book_id.substring(2, 6)));
                    json.put("bookid_month", Integer.valueOf(item.book_id.substring(6, 8)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                json.put("device_platform", 3);
                json.put("device_platform_string", device_platform_string);
                json.put("device_version", Build_VERSION_RELEASE);
                json.put("debug", 0);
                json.put("program_version", PACKAGE_VERSION_NAME);
                json.put("device_id", device_id);
                try {
                    json.put("begin_time", timeFormat(item.begin_time));
                    json.put("entry_time", timeFormat(item.entry_time));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                json.put("total_read_time", item.total_read_time);
                json.put("total_play_time", item.total_play_time);

                String sEshop;
                String sGoogle;
                String sSN;
                if (!item.book_id.contains("_50")) {
                    sEshop = SpGetStiring(mCtx, "eshop", "").contains(item.book_id) ? "1" : "0";
                    sGoogle = SpGetStiring(mCtx, "subs_google", "").contains(item.book_id) ? "1" : "0";
                    if (SpGetStiring(mCtx, "single_google", "").contains(item.book_id)) {
                        sGoogle = "1";
                    }
                    sSN = SpGetStiring(mCtx, "snreg", "").contains(item.book_id) ? "1" : "0";
                } else {
                    sSN = "0";
                    sGoogle = "0";
                    sEshop = "0";
                }
                // source flags as a binary number: sn, google, eshop
                try {
                    // Example: a book owned by serial and eshop gives 0101, which is 5; a
                    // Google-only book gives 0010, which is 2; _50 ids always give 0.
                    json.put("source_type",
                            Integer.parseInt("0" + sSN + sGoogle + sEshop, 2));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                jArray.put(json);
            }
            jObj.put("data", jArray);
            return jObj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "ERROR";
        }
    }

    /**
     * Formats a yyyyMMddHHmmss number as yyyy-MM-dd HH:mm:ss, e.g. 20240105093000 gives 2024-01-05
     * 09:30:00. With fewer than 14 digits a substring throws inside the try and the plain digits
     * are returned.
     */
    String timeFormat(long time) {
        String result = "";
        try {
            result = String.valueOf(time);
            result = result.substring(0, 4) + "-" + result.substring(4, 6) + "-" + result.substring(6, 8) + " "
                    + result.substring(8, 10) + ":" + result.substring(10, 12) + ":" + result.substring(12, 14);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds one object per id in the comma list DLRecord whose DLRecord or OpenRecord counter for
     * that id is above 0, capping the download count at 1. In book_id the 210001 part of an id is
     * replaced by 2Lite. user_type, order_type and source_type follow the same rules as
     * addDataToJSON. Returns ERROR when DLRecord is empty, no id qualifies, or building fails.
     */
    private String addDataToJSON_dl() {
        String result = "ERROR";
        try {
            JSONObject jObj = new JSONObject();
            JSONArray jArray = new JSONArray();
            String eid = SpGetStiring(mCtx, "eid", "");
            String uid = SpGetStiring(mCtx, "sn", device_id);
            String dlRecord = SpGetStiring(mCtx, "DLRecord", "");
            if (dlRecord.equals("")) {
                return "ERROR";
            }
            String[] arrayBookID = dlRecord.split("\\,");
            for (String bookid : arrayBookID) {
                // A counter that is not a number throws here, and the whole method returns ERROR.
                int dlCount = Integer.valueOf(SpGetStiring(mCtx, "DLRecord" + bookid, "0"));
                if (dlCount > 1) {
                    dlCount = 1;
                }
                int openCount = Integer.valueOf(SpGetStiring(mCtx, "OpenRecord" + bookid, "0"));
                if (dlCount > 0 || openCount > 0) {
                    JSONObject json = new JSONObject();
                    int userType = SpGetStiring(mCtx, "snreg", "").contains(bookid) ? 6 : 2;
                    if (SpGetStiring(mCtx, "eshop", "").contains(bookid)) {
                        userType = 4;
                    }
                    json.put("user_type", userType);
                    json.put("uid", uid);
                    json.put("eid", eid);
                    json.put("book_id", bookid.replace("210001", "2Lite"));
                    int orderType = SpGetStiring(mCtx, "single_google", "").contains(bookid) ? 3 : 2;
                    if (SpGetStiring(mCtx, "eshop", "").contains(bookid)) {
                        orderType = 2;
                    }
                    if (SpGetStiring(mCtx, "subs_google", "").contains(bookid)) {
                        orderType = 2;
                    }
                    if (SpGetStiring(mCtx, "snreg", "").contains(bookid)) {
                        orderType = 2;
                    }
                    if (SpGetStiring(mCtx, bookid + "_BOOKID_FREE", "").equals("2")) {
                        orderType = 4;
                    }
                    json.put("order_type", !bookid.contains("_50") && !bookid.contains("210001") ? orderType : 1);
                    json.put("bookid_type", Integer.valueOf(bookid_type));
                    try {
                        json.put("bookid_year", Integer.valueOf(bookid.substring(2, 6)));
                        json.put("bookid_month", Integer.valueOf(bookid.substring(6, 8)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    json.put("device_platform", 3);
                    json.put("device_platform_string", device_platform_string);
                    json.put("device_version", Build_VERSION_RELEASE);
                    json.put("debug", 0);
                    json.put("program_version", PACKAGE_VERSION_NAME);
                    json.put("device_id", device_id);
                    // org.json removes a key that is put with a null value, so an id that was only
                    // opened carries no download fields, and one only downloaded carries no open
                    // fields.
                    if (dlCount > 0) {
                        json.put("bookid_download", dlCount);
                        json.put("app_download_time", SpGetStiring(mCtx, "DLTime" + bookid, ""));
                    } else {
                        json.put("bookid_download", null);
                        json.put("app_download_time", null);
                    }
                    json.put("bookid_open", openCount);
                    if (openCount > 0) {
                        json.put("bookid_open", openCount);
                        json.put("app_open_time", SpGetStiring(mCtx, "OpenTime" + bookid, ""));
                    } else {
                        json.put("bookid_open", null);
                        json.put("app_open_time", null);
                    }
                    String sSN;
                    String sEshop;
                    String sGoogle;
                    if (!bookid.contains("_50")) {
                        sEshop = SpGetStiring(mCtx, "eshop", "").contains(bookid) ? "1" : "0";
                        sGoogle = SpGetStiring(mCtx, "subs_google", "").contains(bookid) ? "1" : "0";
                        if (SpGetStiring(mCtx, "single_google", "").contains(bookid)) {
                            sGoogle = "1";
                        }
                        sSN = SpGetStiring(mCtx, "snreg", "").contains(bookid) ? "1" : "0";
                    } else {
                        sEshop = "0";
                        sSN = "0";
                        sGoogle = "0";
                    }
                    // source flags as a binary number: sn, google, eshop
                    try {
                        json.put("source_type",
                                Integer.parseInt("0" + sSN + sGoogle + sEshop, 2));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    jArray.put(json);
                }
            }
            if (jArray.length() > 0) {
                jObj.put("data", jArray);
                result = jObj.toString();
            } else {
                result = "ERROR";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Copies the typed id and password into username and pwd, which ESHOP_LOGIN_MSG uses to refill
     * the fields, and wraps them with device fields in a one-element data array; numbers go as
     * strings here.
     */
    private String addDataToJSON_eshopLogin() {
        String result;
        try {
            username = et_id.getText().toString();
            pwd = et_pw.getText().toString();
            String deviceVersion = Build_VERSION_RELEASE;
            String deviceName = Build_MODEL;
            JSONObject jObj = new JSONObject();
            JSONArray jArray = new JSONArray();
            JSONObject json = new JSONObject();
            json.put("username", username);
            json.put("pwd", pwd);
            json.put("device_platform", "3");
            json.put("device_platform_string", device_platform_string);
            json.put("device_version", deviceVersion);
            json.put("device_id", device_id);
            json.put("device_name", deviceName);
            json.put("bookid_type", bookid_type);
            json.put("debug", "0");
            jArray.put(json);
            jObj.put("data", jArray);
            result = jObj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        return result;
    }

    /**
     * Resets each listed id's download and open counters to 0 and empties DLRecord, once the
     * server accepted the counters.
     */
    private void clearRecordDL() {
        String dlRecord = SpGetStiring(mCtx, "DLRecord", "");
        if (!dlRecord.equals("")) {
            for (String bookid : dlRecord.split("\\,")) {
                SpSetStirng(mCtx, "DLRecord" + bookid, "0");
                SpSetStirng(mCtx, "OpenRecord" + bookid, "0");
            }
        }
        SpSetStirng(mCtx, "DLRecord", "");
    }

    private void setupAdView() {
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(AD_UNIT_ID);
        RelativeLayout controlLayout = (RelativeLayout) findViewById(R.id.ad_layout_bookcase);
        controlLayout.addView(adView);
        controlLayout.setVisibility(View.INVISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Returns the Wi-Fi MAC from WifiInfo, or, when that is null, throws, or is the fixed value
     * the code treats as missing, the wlan0 interface address; an empty string when neither gives
     * one.
     */
    public static String getMacAddress(Context mContext) {
        String macAddress = "";
        // MAC ADDR
        WifiManager wifiMan = (WifiManager) mContext.getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        try {
            macAddress = wifiInfo.getMacAddress();
            if (macAddress == null) macAddress = "";
            // 有些裝置會回傳固定號碼
            if (macAddress.equals("02:00:00:00:00:00")) {
                macAddress = "";
            }

        } catch (Exception e) {
            macAddress = "";
        }
        if (macAddress.equals("")) {
            macAddress = getWifiMacAddress();
        }
        return macAddress;
    }

    /**
     * Formats the wlan0 hardware address as upper-case hex pairs joined by colons, e.g. bytes 0a
     * and 1b give 0A:1B. Returns an empty string when there is no wlan0, no address, or any error.
     */
    public static String getWifiMacAddress() {
        try {
            List<NetworkInterface> all = Collections
                    .list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(String.format("%02X:", b));
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Returns the device id only when READ_PHONE_STATE is granted, 0 being
     * PackageManager.PERMISSION_GRANTED; null when not granted, empty, or refused with a
     * SecurityException, which makes _initData fall back to the MAC.
     */
    public static String getIMEI(Context mCtx) {
        String strIMEIAndroidID = null;
        int ac = ContextCompat.checkSelfPermission(mCtx, Manifest.permission.READ_PHONE_STATE);
        if (ac == 0) {
            TelephonyManager mTelephonyMgr = (TelephonyManager) mCtx
                    .getSystemService(TELEPHONY_SERVICE);
            try {
                strIMEIAndroidID = mTelephonyMgr.getDeviceId();
                if (strIMEIAndroidID == null || strIMEIAndroidID.length() <= 0) {
                    strIMEIAndroidID = null;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return strIMEIAndroidID;

    }

    public static String getSerialID() {
        String strSerialID = "";
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            strSerialID = Build.SERIAL;
        }
        return strSerialID;
    }

    /**
     * Large and extra-large screen layouts count as pads.
     */
    public static boolean isPad(Context mCtx) {
        return (mCtx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Stores the server's comma list as subs_google, marks each non-empty id owned under its plain
     * and _STATE keys, and adds it to the Google subscription list. An empty reply adds the
     * LT000000_50 placeholder instead, so checkBookItems saves that list rather than reloading the
     * old file.
     */
    public static void mSetSubcriptInfo_google(Context mCtx, String sSubs) {

        mCtx.getSharedPreferences(mPreName, MODE_PRIVATE).edit().putString("subs_google", sSubs).commit();
        String[] arraysGoogle = sSubs.split("\\,");
        for (String bookid : arraysGoogle) {
            if (bookid.length() == 0) continue;
            SpSetStirng(mCtx, bookid, "已購買");
            SpSetStirng(mCtx, bookid + "_STATE", "已購買");
            addBookItem(bookid, "title", "price", false, mBookList_case_subs_google);
        }

        if (sSubs.length() == 0) {
            addBookItem("LT000000_50", "title", "price", false, mBookList_case_subs_google);
        }
    }

    /**
     * Posts the device MAC and IMEI, fixed acc and os values and the purchase token to the
     * subscription check URL built from resources. Returns the body for status 200; otherwise,
     * exceptions included, the text of the cht_network_connect resource.
     */
    private static String mRequestSubscript_google(Context mCtx, String user_token_string) {
        String strBuy = "";
        strBuy = mCtx.getResources().getString(R.string.cht_network_connect);

        String mRequestSubscriptHttp = "";
        String tmpreward = mCtx.getResources().getString(R.string.cht_bookwebdetail_verifysubscriptgoogle);

        if (user_token_string == "2") {
            mRequestSubscriptHttp = String.format(
                    Locale.getDefault(),
                    tmpreward,
                    mCtx.getResources().getString(R.string.mobile_renberio_domain_name),
                    mCtx.getResources().getString(R.string.cht_booktype));
        } else {
            mRequestSubscriptHttp = String.format(
                    Locale.getDefault(),
                    tmpreward,
                    mCtx.getResources().getString(R.string.mobile_renberio_domain_name),
                    mCtx.getResources().getString(R.string.cht_booktype));
        }

        HttpPost httpPost = new HttpPost(mRequestSubscriptHttp);

        // 參數設定
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
        HttpConnectionParams.setSoTimeout(httpParameters, 10000);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("mac", getMacAddress(mCtx)));
        nameValuePairs.add(new BasicNameValuePair("imei", getIMEI(mCtx)));
        nameValuePairs.add(new BasicNameValuePair("acc", "google"));
        nameValuePairs.add(new BasicNameValuePair("os", "android"));
        nameValuePairs.add(new BasicNameValuePair("usertoken", user_token_string));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httpPost);

            int status = response.getStatusLine().getStatusCode();
            if (status == 200) {
                HttpEntity entity = response.getEntity();
                String data = EntityUtils.toString(entity);
                strBuy = data;
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strBuy;
    }

    /**
     * Asks the server about a serial and applies the reply. When the reply contains the book type
     * it replaces snreg, stores eid_ and sn_ entries under eid and sn, and marks every other entry
     * owned under its _1 keys and adds it to the serial list. Unless the reply is exactly ERROR, a
     * reply without book ids adds the LT000000_50 placeholder. The raw reply is returned for the
     * caller's own success test.
     */
    public static String mSetSNInfo(Context mCtx, String sSN) {

        SharedPreferences prefs = mCtx.getSharedPreferences(mPreName, MODE_PRIVATE);

        String strSN = "";
        strSN = mRequestSN(mCtx, sSN);
        String strBooks = "";

        if (strSN.contains(bookType)) {
            prefs.edit().putString("snreg", strSN).commit();
            String[] arraysSN = strSN.split("\\,");
            for (String bookid : arraysSN) {
                if (bookid.contains("eid_")) {
                    SpSetStirng(mCtx, "eid", bookid.replace("eid_", ""));
                    continue;
                } else if (bookid.contains("sn_")) {
                    SpSetStirng(mCtx, "sn", bookid.replace("sn_", ""));
                    continue;
                }

                SpSetStirng(mCtx, bookid + "_1", "已購買");
                SpSetStirng(mCtx, bookid + "_1" + "_STATE", "已購買");
                strBooks += bookid;
                addBookItem(bookid, "title", "price", false, mBookList_case_sn);
            }
        }
        if (!strSN.equals("ERROR") && strBooks.length() == 0) {
            addBookItem("LT000000_50", "title", "price", false, mBookList_case_sn);
        }
        return strSN;
    }

    /**
     * Posts the device identity, the serial and geteid=y to the serial check URL, made from a
     * format resource with the book type appended. Returns the body for status 200, otherwise the
     * connection-message text.
     */
    private static String mRequestSN(Context mCtx, String sSN) {
        String strBuy = "";
        strBuy = mCtx.getResources().getString(R.string.cht_network_connect);

        String mRequestSNHttp = "";
        mRequestSNHttp = String.format(
                Locale.getDefault(),
                mCtx.getResources().getString(R.string.cht_bookwebdetail_verifysnurl),
                mCtx.getResources().getString(R.string.mobile_renberio_domain_name));
        mRequestSNHttp = mRequestSNHttp
                + mCtx.getResources().getString(R.string.cht_booktype);

        HttpPost httpPost = new HttpPost(mRequestSNHttp);

        // 參數設定
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
        HttpConnectionParams.setSoTimeout(httpParameters, 10000);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("mac", getMacAddress(mCtx)));
        nameValuePairs.add(new BasicNameValuePair("imei", getIMEI(mCtx)));
        nameValuePairs.add(new BasicNameValuePair("acc", "google"));
        nameValuePairs.add(new BasicNameValuePair("os", "android"));
        nameValuePairs.add(new BasicNameValuePair("sn", sSN));
        nameValuePairs.add(new BasicNameValuePair("geteid", "y"));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httpPost);

            int status = response.getStatusLine().getStatusCode();
            if (status == 200) {
                HttpEntity entity = response.getEntity();
                String data = EntityUtils.toString(entity);
                strBuy = data;
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strBuy;
    }

    public static String GetPreferenceName() {
        return mPreName;
    }

    public static String GetPreferenceKey() {
        return mPreKey;
    }

    /**
     * True only for a connected, non-roaming network; _paraserXML downloads the list only when
     * this holds.
     */
    public Boolean testNetwork() {
        // 取得網路是否連接的狀態
        ConnectivityManager mConnectivityManager = (ConnectivityManager) ChtBookCaseActivity.this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mInfo = mConnectivityManager.getActiveNetworkInfo();

        if (mInfo != null && mInfo.isConnected()) {
            if (mInfo.isRoaming()) {
                // On roaming
                return false;
            } else {
                // Off roaming
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Writes with apply, which updates memory at once and disk later; same CHTSC_PREF file as
     * SpSetStirng.
     */
    private void _setPreferences(String Key, String Value) {
        expPreferences = getSharedPreferences(mPreName, MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = expPreferences.edit();
        prefEditor.putString(Key, Value);
        prefEditor.apply();
    }

    /**
     * Returns an empty string for a missing key.
     */
    private String _getPreferences(String Key) {
        expPreferences = getSharedPreferences(mPreName, MODE_PRIVATE);
        String result = "";
        result = expPreferences.getString(Key, "");
        if ("".equals(result)) {
            result = "";
        }

        return result;

    }

    private SharedPreferences expPreferences;
    IabBroadcastReceiver mBroadcastReceiver;

    /**
     * Disposing the helper and nulling the static field makes pending billing callbacks return
     * early; startedFlag is cleared only when the activity is really finishing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            startedFlag = false;
        }

        Log.d(TAG, "Destroying helper.");
        try {
            if (mHelper != null) {
                mHelper.dispose();
            }
            mHelper = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void receivedBroadcast() {
    }

    private void updateDisplay(int h, int m) {
        displayTime.setText(new StringBuilder().append(pad(h)).append(":").append(pad(m)));
    }


    /**
     * Each resume clears the stopped mark, refreshes the rows and starts the record upload job,
     * which ends at once when record.bin is empty.
     */
    @Override
    protected void onResume() {
        super.onResume();
        bShutdown = false;
        AndroidLibrary.LoadPreferences(this, "CHTBook", "bid");
        if (null != lv_bookcase && null != this.mAdapter)
            this.mAdapter.notifyDataSetChanged();
        new Thread(new sendPostRunnable(REQUEST_TOKEN, null)).start();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Stops any pending dismiss timer.
     */
    @Override
    protected void onPause() {
        super.onPause();
        _stopTimer();
    }

    /**
     * Marks the screen as stopped for the handler cases that check bShutdown.
     */
    @Override
    protected void onStop() {
        super.onStop();
        bShutdown = true;
    }

    /**
     * Stores the first entry's CHTBookUrl cut just after its last ID= under the SC_DL_EXPLAIN key;
     * e.g. a URL ending in ?ID=LT202401 is stored ending in ?ID=. Does nothing for an empty list.
     */
    private void _initList() {
        if (ChtBookCaseActivity._renberioList.size() == 0)
            return;
        final Map<String, String> set = ChtBookCaseActivity._renberioList.get(0);
        final String url = set.get("CHTBookUrl");
        final String strDLExplain = url.substring(0,
                url.lastIndexOf("ID=") + "ID=".length());

        SpSetStirng(this, GetPreferenceKey(), strDLExplain);

    }
}
