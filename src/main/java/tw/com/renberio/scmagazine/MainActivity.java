/*
 * Runs the app's main screen: a bookshelf of magazine issues for one selected year, with a year
 * bar, a slide-in menu drawer, purchases and subscriptions through the Play Billing client, and an
 * optional shop-account login. On creation it prepares preferences, five DAOs, the word database
 * and the billing connection. After a short delay it builds the shelf rows, may show the help
 * guide once, may restore past purchases once, and then loads the issue list from a per-day cache
 * or the server. The parsed list lives in mArrayOfBooks, where index i is drawn at row i /
 * mNumberOfColumns and column i % mNumberOfColumns of mArrayOfBookLayouts, and every refresh
 * method relies on that mapping. Purchases from Play, the shop account and registered codes are
 * all recorded in PurchasedDAO and then shown on the shelf cells, while content downloads are
 * tracked in mDownloadContentTasks with at most one per book ID.
 */
package tw.com.renberio.scmagazine;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import tw.com.ralvotra.utility.FileUtility;

/**
 * Implements the callbacks of the subscribe, login, product-survey and code-entry dialogs, so each
 * of those dialogs reports its result back into this activity's state and shelf.
 */
public class MainActivity extends AppCompatActivity implements SubscribeDialog.SubscribeDialogDelegate,
        LoginDialog.OnLoginListener, ProductSurveyDialog.OnCheckMemberListener, InputPCodeDialog.RegisterPCodeListener {

    /**
     * Also used as the name of the private SharedPreferences file that holds every flag and member
     * value keyed below.
     */
    private static final String TAG = "MainActivity";

    /**
     * Keys in that preferences file. The *_RESTORED, *_SHOWN_ONCE, *_REMOVED, *_MOVED and
     * SHOW_HELP_GUIDE flags make their steps run once per install, and the three member keys keep
     * the shop login across launches.
     */
    private static final String APP_VERSION_CODE = "AppVersionCode";
    private static final String PREV_ZIPS_REMOVED = "PrevZipsRemoved";
    private static final String BUILDIN_MOVED = "BuildInMoved";
    private static final String PURCHASED_ITEMS_RESTORED = "PurchasedItemsRestored";
    private static final String SUBSCRIPTION_ITEMS_RESTORED = "SubscriptionItemsRestored";
    private static final String BOOKSHELF_TIP_SHOWN_ONCE = "BookshelfTipShownOnce";
    private static final String SUPPORTING_PDF_TIP_SHOWN_ONCE = "SupportingPdfShownOnce";
    private static final String SHOW_HELP_GUIDE = "ShowHelpGuide";
    private static final String NO_RATING_DIALOG = "NoRatingDialog";
    private static final String MEMBER_ACCOUNT = "MemberAccount";
    private static final String MEMBER_NICKNAME = "MemberNickname";
    private static final String IS_LOGGED_IN_KEY = "IsLoggedIn";

    /**
     * Request code that routes the first-run help guide's return to onPostInitialization through
     * onActivityResult.
     */
    private static final int REQUESTCODE_HELP_GUIDE = 1001;

    /**
     * SKU suffixes. A SKU ending in "_1" buys reading plus explaining for the book whose ID is the
     * SKU without the suffix, one ending in "_2" is the explaining part alone, and a bare
     * lower-cased book ID buys reading only. Both suffixes are two characters long, which every
     * postfix check below relies on when it takes the last IN_APP_EXPLAINING_POSTFIX.length()
     * characters.
     */
    public static final String IN_APP_READING_EXPLAINING_POSTFIX = "_1";
    public static final String IN_APP_EXPLAINING_POSTFIX = "_2";

    /**
     * ARGB colors for the trial button label in its three states: download offered, trial ready to
     * open, and disabled with no trial.
     */
    private static final int DOWNLOAD_TRIAL_TEXT_COLOR = 0xFF000000;
    private static final int OPEN_TRIAL_TEXT_COLOR = 0xFFD9278C;
    private static final int OFFER_NO_TRIAL_TEXT_COLOR = 0xFF9E9E9E;

    /**
     * Indexed by month minus one, so a book month of 3 gives "Mar." and 12 gives "Dec.".
     */
    private static final String[] MONTH_NAMES = { "Jan.", "Feb.", "Mar.", "Apr.", "May", "Jun.",
            "Jul.", "Aug.", "Sep.", "Oct.", "Nov.", "Dec." };

    /**
     * Icons in the same order as the drawer_menu_items string array; getView pairs text and icon
     * by position, and the item-click switch in onCreate uses the same positions.
     */
    private static final int mMenuIconResIDs[] = { R.drawable.ico_subscribe, R.drawable.ico_restore,
                    R.drawable.ico_recommend, R.drawable.ico_rating, R.drawable.ico_about,
                    R.drawable.ico_remind, R.drawable.ico_help, R.drawable.ico_questionnaire,
                    R.drawable.ico_save };

    /**
     * Oldest year in the year bar, the year selected when the device clock reads earlier than
     * that, and the cap on how many shelf rows may ever be inflated.
     */
    private static final int MAG_BEGINNING_YEAR = 2014;
    private static final int MAG_VERSION50_YEAR = 2021;
    private static final int MAXIMAL_ROWS = 7;

    /**
     * Feeds the drawer ListView from the outer activity's mArrayOfMenuItemNames; it reports zero
     * rows while that array is null, so the array is loaded before the adapter is set.
     */
    public class MenuListAdapter extends BaseAdapter
    {
        private final Context mContext;

	    public MenuListAdapter(Context context) {
	        mContext = context;
	    }

	    @Override
	    public int getCount() {
	        if (mArrayOfMenuItemNames != null)
	            return mArrayOfMenuItemNames.length;
	        else
	            return 0;
	    }

	    @Override
	    public String getItem(int position) {
	        if (mArrayOfMenuItemNames != null)
	            return mArrayOfMenuItemNames[position];
	        else
		        return null;
    }

	    @Override
	    public long getItemId(int position) {
	    	return 0;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// Reuses the row view the list hands back; only its text and icon are rebound for the
	    	// new position.
	    	if (convertView == null) {
	    		LayoutInflater inflater = LayoutInflater.from(mContext);
	    		convertView = inflater.inflate(R.layout.layout_drawer_item, parent, false);
	    	}
	    	
	    	TextView tv = (TextView)convertView.findViewById(R.id.textItem);
	    	if (tv != null)
	    		tv.setText(getItem(position));

	    	ImageView iv = (ImageView)convertView.findViewById(R.id.image_menu_icon);
	    	// Positions past the icon array get no new icon, so their text still shows.
	    	if (iv != null)
	    		if (position >= 0 && position < mMenuIconResIDs.length)
	    			iv.setBackgroundResource(mMenuIconResIDs[position]);
	
	    	return convertView;
	    }
	}

    /**
     * Result of queryInAppSkuDetails. Both methods are delivered on the UI thread, and neither is
     * called when the query succeeds but returns no product details.
     */
    protected interface QueryProductCallback {
        void onQuerySucceed(ProductDetails productDetails);
        void onQueryFailure();
    }

    /**
     * Device identifier sent with subscription checks, shop requests and opened books; a null or
     * empty value blocks subscription verification.
     */
    private String mDeviceID;
    private String mLoginAccount;
    private String mNickname;
    /**
     * Shop-account login state, read from preferences in onCreate and rewritten by
     * onLoginSuccessfully and doLogout.
     */
    private boolean mIsEshopLoggedIn = false;
    private boolean mIsDrawerIn = false;
    private boolean mIsInDeleteMode = false;
    /**
     * Set to 2, 3 or 4 from the screen width; every row/column computation divides by it, and
     * cells are looked up through four fixed cell IDs.
     */
    private int mNumberOfColumns;
    /**
     * Scratch value for the storage dialog: set to the current index when it opens, changed by
     * each selection, read when OK is pressed.
     */
    private int mSelectedStorageIndex = 0;
    private String[] mArrayOfAssetsFiles;
    private boolean mIsPadDevice;

    private String[] mArrayOfMenuItemNames;
    private MagListDAO mMagListDAO = null;
    private PurchasedDAO mPurchasedDAO = null;
    private WordBankDAO mWordBankDAO = null;
    private RenberioWordDatabaseHelper mWordDbHelper = null;
    private MagAccessDAO mMagAccessDAO = null;
    private MagFuncUsageDAO mMagFuncUsageDAO = null;
    private LinearLayout mLayoutYearCells;
    private HorizontalScrollView mScrollViewYear;
    private RelativeLayout mLayoutSelectedYearCell = null;
    /**
     * mSelectedYear is the year whose issues are on the shelf; mMagBeginningYear is the year of
     * the first cell in the year bar.
     */
    private int mSelectedYear, mMagBeginningYear;
    private LinearLayout mLayoutDrawer;
    private ScrollView mScrollViewBookshelf;
    private ImageButton mBtnBookshelfDelete;
    private ImageButton mBtnEshopMember;
    private TextView mTextViewMemberName;
    private LinearLayout mLayoutBookshelfHolder;
    /**
     * Books of the selected year, rebuilt by parseMagListResult and sorted by ID descending;
     * position i is shown at row i / mNumberOfColumns, column i % mNumberOfColumns.
     */
    private ArrayList<BookItem> mArrayOfBooks = new ArrayList<>();
    /**
     * Latest published book ID from the issue list; purchased IDs that sort above it count as
     * unpublished.
     */
    private String mLatestBookID = null;
    /**
     * One books-holder layout per inflated shelf row, index equal to row number; books whose row
     * is not in this list are not drawn.
     */
    private ArrayList<LinearLayout> mArrayOfBookLayouts = new ArrayList<>();
    private BillingClient mBillingClient = null;
    /**
     * True only after the billing connection reports OK and false again on disconnect; the restore
     * steps skip billing while it is false.
     */
    private boolean mIsGooglePlayAvailable = false;
    /**
     * Raised when an explaining add-on purchase arrives, so the next onResume re-reads purchase
     * records and upgrades the indicators.
     */
    private boolean mUpdateBookIndicators = false;

    /**
     * Running content downloads, at most one per book ID compared case-insensitively, found
     * through getContentDownloadingTask.
     */
    private ArrayList<DownloadContentFileAsyncTask> mDownloadContentTasks =
                                                     new ArrayList<>();
    /**
     * Starts the about screen and receives the comma list of book IDs it may return under the
     * "PCodeBookList" extra.
     */
    ActivityResultLauncher<Intent> mAboutActivityResultLauncher;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_main);
	    
        // Width in dp picks the column count: 411 dp gives 2, 640 dp gives 3, 800 dp gives 4.
        // Widths of 600 dp and more also count as a pad for the unpublished-list dialog.
        int nDisplayWidthDp = getResources().getConfiguration().screenWidthDp;

        if (nDisplayWidthDp < 600)
            mNumberOfColumns = 2;
        else if (nDisplayWidthDp < 720)
            mNumberOfColumns = 3;
        else
            mNumberOfColumns = 4;

        mIsPadDevice = nDisplayWidthDp >= 600;

	    // Up to Android 9 the Wi-Fi MAC address from GlobalHelper serves as the device ID; later
	    // versions use the secure ANDROID_ID setting instead.
	    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
            mDeviceID = GlobalHelper.getWifiMacAddress();
	    else
            mDeviceID = Settings.Secure.getString(getContentResolver(),
                                                  Settings.Secure.ANDROID_ID);

        // All flags in this method live in the same preferences file named by TAG.
        SharedPreferences sharedPref = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        boolean bRemovedAlready = sharedPref.getBoolean(PREV_ZIPS_REMOVED, false);

        // Runs once per install: deletes leftover .zip files at the top of the external storage
        // folder, then records that it did so the scan is not repeated.
        if (bRemovedAlready == false) {
            String szStorageFolder = FileUtility.getExternalStoragePath(this);

            removePreviousZipFiles(szStorageFolder);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(PREV_ZIPS_REMOVED, true);
            editor.apply();
        }

        // The only asset copied to external storage at startup is the built-in book's cover, which
        // reloadBookshelfCells and showTrialDialog look up there by file name.
        mArrayOfAssetsFiles = new String[] { getString(R.string.buildin_book_icon) };

        // Reuses the same local for the second once-per-install flag; the cover copy runs only
        // when BUILDIN_MOVED is still false.
        bRemovedAlready = sharedPref.getBoolean(BUILDIN_MOVED, false);

        if (bRemovedAlready == false) {
            String szStorageFolder = FileUtility.getExternalStoragePath(this);

            copyAssetFilesToStorage(szStorageFolder, mArrayOfAssetsFiles);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(BUILDIN_MOVED, true);
            editor.apply();
        }

        // Stores the current version code whenever it differs from the saved one or none was
        // saved; nothing in this activity reads it back.
        int savedVersionCode = sharedPref.getInt(APP_VERSION_CODE, 0);
        int currentVersionCode = GlobalHelper.getAppVersionCode(this);

        if (savedVersionCode == 0 || savedVersionCode != currentVersionCode) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(APP_VERSION_CODE, currentVersionCode);
            editor.apply();
        }

        // Restores the shop login so the member button and later shop requests use it without
        // signing in again.
        mLoginAccount = sharedPref.getString(MEMBER_ACCOUNT, null);
        mNickname = sharedPref.getString(MEMBER_NICKNAME, null);
        mIsEshopLoggedIn = sharedPref.getBoolean(IS_LOGGED_IN_KEY, false);

        // Screen width in pixels is the distance the drawer slides; it is captured once for the
        // open handler, while closeDrawer measures it again.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        final int nScreenWidth = size.x;

        // The drawer may be absent from the layout, so every drawer handler checks it for null
        // first.
        mLayoutDrawer = (LinearLayout)findViewById(R.id.layout_drawer_menu);

        ImageButton ibn = (ImageButton)findViewById(R.id.btn_logo);

        if (ibn != null) {
            ibn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAppAbout();
                }
            });
            ibn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Long-press on the logo forces a fresh issue list for the selected year from
                    // the server, skipping the day cache; it does nothing offline. With store ID S
                    // and year 2024 the key is S followed by "2024", since %04d pads the year to
                    // four digits.
                    if (GlobalHelper.isNetworkAvailable(MainActivity.this)) {
                        String szMagYear = String.format(Locale.US, "%s%04d",
                                getString(R.string.store_id), mSelectedYear);

                        getMagListFromServer(szMagYear);
                    }
                    return true;
                }
            });
        }

        ibn = (ImageButton)findViewById(R.id.btn_menu);

        if (ibn != null) {
            if (mLayoutDrawer != null) {
                // The drawer starts one screen width to the left and hidden; the open handler
                // places it there again before animating it to zero, so it always slides in from
                // the left.
                mLayoutDrawer.setTranslationX(-nScreenWidth);
                mLayoutDrawer.setVisibility(View.GONE);
            }

            ibn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mLayoutDrawer == null)
                        return;

                    mLayoutDrawer.setTranslationX(-nScreenWidth);
                    mLayoutDrawer.setVisibility(View.VISIBLE);
                    mLayoutDrawer.animate().translationX(0);

                    // Marks the drawer as shown; closeDrawer clears this when its slide-out
                    // finishes.
                    mIsDrawerIn = true;
                }
            });
        }

        // Two separate buttons close the drawer through the same closeDrawer path.
        ibn = (ImageButton)findViewById(R.id.btn_hide_menu_drawer);

        if (ibn != null) {
            ibn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mLayoutDrawer == null)
                        return;

                    closeDrawer();
                }
            });
        }

        ibn = (ImageButton)findViewById(R.id.btn_close_drawer);

	    if (ibn != null) {
            ibn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mLayoutDrawer == null)
                        return;

                    closeDrawer();
                }
            });
        }

        ibn = (ImageButton)findViewById(R.id.btn_words_bookmarks);

	    if (ibn != null) {
            ibn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, WordsAndBookmarksActivity.class);
                    startActivity(intent);
                }
            });
        }

        // Delete mode first cancels every download, so the full reload that follows does not show
        // progress for tasks that no longer run.
        mBtnBookshelfDelete = (ImageButton)findViewById(R.id.btn_delete);

        if (mBtnBookshelfDelete != null) {
            mBtnBookshelfDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelAllDownloadingTasks();
                    toggleBookshelfDeleteMode();
                }
            });
        }

        ImageButton btnSubscribe = (ImageButton)findViewById(R.id.btn_subscribe);

        if (btnSubscribe != null) {
            btnSubscribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Downloads are cancelled before the subscribe panel opens.
                    cancelAllDownloadingTasks();
                    queryThenLaunchSubscribePanel();
                }
            });
        }

        mBtnEshopMember = (ImageButton)findViewById(R.id.btn_member);

        if (mBtnEshopMember != null) {
	        mTextViewMemberName = findViewById(R.id.textview_member_name);

            // Logged in shows the logout image and the nickname in the member color; logged out
            // shows the sign-in image and label in black. onLoginSuccessfully and doLogout switch
            // between the same two looks.
            if (mIsEshopLoggedIn) {
                mBtnEshopMember.setBackgroundResource(R.drawable.memberout);

                if (mTextViewMemberName != null) {
                    String szNickname = mNickname == null ? "" : mNickname;

			        mTextViewMemberName.setText(szNickname);
			        mTextViewMemberName.setTextColor(ContextCompat.getColor(this,R.color.logged_in_member_name));
                }
            } else {
                mBtnEshopMember.setBackgroundResource(R.drawable.memberin);

               if (mTextViewMemberName != null) {
                    mTextViewMemberName.setText(R.string.sign_in);
                    mTextViewMemberName.setTextColor(Color.BLACK);
                }
            }

            mBtnEshopMember.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Logged in asks to log out; otherwise the login dialog opens and reports back
                    // through onLoginSuccessfully. The drawer closes in both cases.
                    if (mIsEshopLoggedIn) {
                        confirmToLogout();
                    } else {
                        LoginDialog dialog = LoginDialog.newInstance(mDeviceID);

                        dialog.setListener(MainActivity.this);
                        dialog.show(getSupportFragmentManager(),"Login Dialog");
                    }

                    closeDrawer();
                }
            });
        }
	
	    // Loaded before the adapter below is created, since the adapter reads this array for its
	    // count and text.
	    mArrayOfMenuItemNames = getResources().getStringArray(R.array.drawer_menu_items);

        ListView lv = (ListView)findViewById(R.id.listview1);
      
        if (lv != null) {
            lv.setAdapter(new MenuListAdapter(this));
        	lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        	// Positions 2 to 8 are share, rating, about, alarm setting, help, survey and storage
        	// location, matching drawer_menu_items; every click also closes the drawer.
        	lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
										long id) {
                    if (0 == position) {            // 未發行清單（訂閱項目）
                        showUnpublishedList();
                    } else if (1 == position) {     // 接收已購買項目
                        restoreAllOwnedItems();
                    } else if (2 == position) {
                        shareIt();
                    } else if (3 == position) {
                        // True marks the rating dialog as opened from the menu, which changes its
                        // buttons.
                        showRatingDialog(true);
                    } else if (4 == position) {
                        showAppAbout();
                    } else if (5 == position) {
                        // This dialog uses the framework fragment manager, unlike the support
                        // manager used for the other dialogs here.
                        new AlarmSettingDialogFragment().show(getFragmentManager(),
                                                   "alarm setting");
                    } else if (6 == position) {
                        showHelpGuide();
                    } else if (7 == position) {
                        showProdctSurveyDialog();
                    } else if (8 == position) {
                        // Whether a second storage exists decides which storage dialogs are
                        // offered.
                        boolean isSecondaryStorageAvailable = StorageHelper.isSecondaryStorageAvailable(MainActivity.this);

                        confirmStorageChangeDialog(isSecondaryStorageAvailable);
                    }

                    closeDrawer();
				}		        		
        	});
        }

        // Five local databases opened for the activity's lifetime and closed again in onDestroy.
        mPurchasedDAO = new PurchasedDAO(this, "purchased.sqlite");
        mPurchasedDAO.open();

        mMagListDAO = new MagListDAO(this, "maglist.sqlite");
        mMagListDAO.open();

        mWordBankDAO = new WordBankDAO(this, "wordbank.sqlite");
        mWordBankDAO.open();

        mMagAccessDAO = new MagAccessDAO(this, "magaccess.sqlite");
        mMagAccessDAO.open();

        mMagFuncUsageDAO = new MagFuncUsageDAO(this, "magusage.sqlite");
        mMagFuncUsageDAO.open();

        // Copies the word database into place if needed, then opens it; an IOException is only
        // logged and leaves the helper unopened.
        mWordDbHelper = new RenberioWordDatabaseHelper(this);

        try {
            mWordDbHelper.createDataBase();
            mWordDbHelper.openDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Purchases made through launchBillingFlow come back to _purchaseUpdateListener; the
        // client is built with pending purchases enabled.
        mBillingClient = BillingClient.newBuilder(this).setListener(_purchaseUpdateListener).
                enablePendingPurchases().build();
        mIsGooglePlayAvailable = false;

        // The connection is asynchronous: until onBillingSetupFinished reports OK,
        // mIsGooglePlayAvailable stays false and the restore steps skip billing. A failed setup
        // shows a message asking for an account.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    GlobalHelper.showMessageString(MainActivity.this,
                    getString(R.string.msg_no_google_account_to_purchase));
                    return;
                }

                mIsGooglePlayAvailable = true;
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsGooglePlayAvailable = false;
            }
        });

        Calendar calendar = Calendar.getInstance();

        mSelectedYear = calendar.get(Calendar.YEAR);

        // Calendar months are zero-based, hence the +1 before comparing with 12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // From 20 December onward the next year is selected, e.g. 21 December 2024 selects 2025.
        if (12 == month && day >= 20)
            mSelectedYear++;

        mMagBeginningYear = MAG_BEGINNING_YEAR;

        // A device clock earlier than 2014 falls back to 2021 rather than showing an empty range.
        if (mSelectedYear < mMagBeginningYear)
            mSelectedYear = MAG_VERSION50_YEAR;

        mScrollViewYear = (HorizontalScrollView)findViewById(R.id.layout_year_bar);
        mLayoutYearCells = (LinearLayout)findViewById(R.id.ll_year_buttons_holder);

        if (mLayoutYearCells != null) {
            // At most 20 year cells: with 2035 selected, 2035 - 2014 = 21 exceeds 20, so the bar
            // starts at 2016 and holds 2016 to 2035. The loop ends at the selected year, so no
            // later year appears.
            if (mSelectedYear - mMagBeginningYear > 20)
                mMagBeginningYear = mSelectedYear - 20 + 1;

            LayoutInflater inflater;

            inflater = LayoutInflater.from(this);

            for (int year = mMagBeginningYear; year <= mSelectedYear; year++) {
                RelativeLayout layoutYearCell = (RelativeLayout)inflater.inflate(R.layout.layout_year_bar_cell,
                                                                   mLayoutYearCells, false);

                if (layoutYearCell != null) {
                    mLayoutYearCells.addView(layoutYearCell);

                    // Remembers the selected year's cell so the first switch can un-highlight it.
                    if (year == mSelectedYear)
                        mLayoutSelectedYearCell = layoutYearCell;

                    TextView tvLabel = (TextView)layoutYearCell.findViewById(R.id.tv_year);

                    if (tvLabel != null) {
                        if (year == mSelectedYear)
                            tvLabel.setTextColor(ContextCompat.getColor(this,R.color.year_text_selected));
                        else
                            tvLabel.setTextColor(ContextCompat.getColor(this,R.color.year_text_normal));

                        tvLabel.setText(String.format(Locale.getDefault(), "%d", year));
                    }

                    ImageButton btnYear = (ImageButton)layoutYearCell.findViewById(R.id.btn_year);

                    if (btnYear != null) {
                        // The year is boxed into the button tag and unboxed again on click.
                        btnYear.setTag(year);

                        if (year == mSelectedYear)
                            btnYear.setBackgroundResource(R.drawable.h_bt_yearb);
                        else
                            btnYear.setBackgroundResource(R.drawable.h_bt_yeara);

                        // Switching years cancels downloads, moves the highlight from the previous
                        // cell to this one and reloads the shelf for the new year; tapping the
                        // current year does nothing.
                        btnYear.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ImageButton button = (ImageButton) view;

                                if (button == null)
                                    return;

                                int nYear = (int)button.getTag();

                                if (nYear == mSelectedYear)
                                    return;

                                cancelAllDownloadingTasks();

                                mSelectedYear = nYear;

                                if (mLayoutSelectedYearCell != null) {
                                    ImageButton btnPrevYear = (ImageButton) mLayoutSelectedYearCell.findViewById(R.id.btn_year);

                                    if (btnPrevYear != null)
                                        btnPrevYear.setBackgroundResource(R.drawable.h_bt_yeara);

                                    TextView tvLabel = (TextView) mLayoutSelectedYearCell.findViewById(R.id.tv_year);

                                    if (tvLabel != null)
                                        tvLabel.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.year_text_normal));
                                }

                                button.setBackgroundResource(R.drawable.h_bt_yearb);
                                // The button's parent is the year cell that the next switch will
                                // un-highlight.
                                mLayoutSelectedYearCell = (RelativeLayout) button.getParent();

                                if (mLayoutSelectedYearCell != null) {
                                    TextView tvLabel = (TextView) mLayoutSelectedYearCell.findViewById(R.id.tv_year);

                                    if (tvLabel != null)
                                        tvLabel.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.year_text_selected));
                                }

                                obtainMagListAndRefreshBookshelf(mSelectedYear);
                            }
                        });
                    }
                }
            }
        }

        mScrollViewBookshelf = (ScrollView)findViewById(R.id.scrollview_bookshelf);

        if (mScrollViewBookshelf != null) {
            // Delayed by 100 ms so the scroll view has a measured height; a height of 0 makes
            // createInitialBookshelfRows do nothing. The chain then runs help guide, purchase
            // restore and issue-list load, and scrolls the year bar to its right end where the
            // selected year sits.
            mScrollViewBookshelf.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int nVisibleH = mScrollViewBookshelf.getHeight();

                    createInitialBookshelfRows(nVisibleH);

                    onPostInitialBookshelfRowsCreated();

                    if (mScrollViewYear != null)
                        mScrollViewYear.fullScroll(View.FOCUS_RIGHT);
                }
            }, 100);
        }

        mAboutActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // The about screen may return book IDs registered by code. Each ID for
                        // which addPurchasedItem returns true loses its trial folder and is marked
                        // fully purchased on the shelf; the source value 4 is the same one
                        // onRegisterPCodeSuccessfully uses.
                        if (Activity.RESULT_OK == result.getResultCode()) {
                            if (result.getData() == null)
                                return;

                            Intent data = result.getData();
                            String szPCodeBookIDs = data.getStringExtra("PCodeBookList");

                            if (szPCodeBookIDs != null && szPCodeBookIDs.length() > 0) {
                                if (mPurchasedDAO == null)
                                    return;

                                // Empty fields from doubled or trailing commas are skipped in the
                                // loop.
                                String[] arrayOfBookIDs = szPCodeBookIDs.split(",");

                                for (String szBookID : arrayOfBookIDs) {
                                    if (szBookID == null || szBookID.length() <= 0)
                                        continue;

                                    if (mPurchasedDAO.addPurchasedItem(szBookID, true, 4)) {
                                        removeTrialContent(szBookID);
                                        setBookshelfItemPurchased(szBookID, true);
                                    }
                                }
                            }
                        }
                    }
                });

        // The ad SDK initializes in the background; its callback only logs.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.w(getPackageName(), "AdMob is initialized.");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Downloads are cancelled before the billing client and the databases are closed.
        cancelAllDownloadingTasks();

        if (mBillingClient != null) {
            mBillingClient.endConnection();
        }

        if (mPurchasedDAO != null)
            mPurchasedDAO.close();

        if (mMagListDAO != null)
            mMagListDAO.close();

        if (mWordBankDAO != null)
            mWordBankDAO.close();

        if (mMagAccessDAO != null)
            mMagAccessDAO.close();

        if (mMagFuncUsageDAO != null)
            mMagFuncUsageDAO.close();

        // The word helper is also nulled, so nothing reuses the closed instance.
        if (mWordDbHelper != null) {
            mWordDbHelper.close();
            mWordDbHelper = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the first-run help guide resumes the startup chain at the restore step.
        if (REQUESTCODE_HELP_GUIDE == requestCode)
            onPostInitialization();
    }

    /**
     * Shows the help guide on the very first launch, clearing the flag before starting it so a
     * crash inside the guide does not repeat it; otherwise goes straight to onPostInitialization.
     * The guide's return reaches onActivityResult, which continues the same chain.
     */
    private void onPostInitialBookshelfRowsCreated() {
        SharedPreferences sharedPref = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        boolean bShowHelpGuide = sharedPref.getBoolean(SHOW_HELP_GUIDE, true);

        if (bShowHelpGuide) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(SHOW_HELP_GUIDE, false);
            editor.apply();

            Intent intent = new Intent(this, HelpActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivityForResult(intent, REQUESTCODE_HELP_GUIDE);
        } else
            onPostInitialization();
    }

    /**
     * Restores past purchases once per install, then loads the shelf. Each path shown here ends in
     * obtainMagListAndRefreshBookshelf. If billing has not connected by now, restoring is skipped
     * and both flags stay false for a later launch.
     */
    private void onPostInitialization() {
        SharedPreferences sharedPref = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        boolean bRestored = sharedPref.getBoolean(PURCHASED_ITEMS_RESTORED, false);
        boolean bSubscriptionItemsRestored = sharedPref.getBoolean(SUBSCRIPTION_ITEMS_RESTORED, false);

        if (mIsGooglePlayAvailable && (bRestored == false || bSubscriptionItemsRestored == false)) {
            if (bRestored == false) {
                // The in-app flag is saved only on success and the subscription step follows it; a
                // failure loads the shelf and shows any message it carries.
                restoreInAppPurchasedItemsOnce(new RestoreResultListener() {
                    @Override
                    public void onRestoreSuccessfully() {
                        SharedPreferences sharedPref = getSharedPreferences(TAG, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean(PURCHASED_ITEMS_RESTORED, true);
                        editor.apply();

                        restoreSubscriptionItemsOnce();
                    }

                    @Override
                    public void onRestoreFailed(String alertMsg) {
                        obtainMagListAndRefreshBookshelf(mSelectedYear);

                        if (alertMsg != null && alertMsg.length() > 0)
                            GlobalHelper.showMessageString(MainActivity.this, alertMsg);
                    }
                });
            } else
                restoreSubscriptionItemsOnce();
        } else
            obtainMagListAndRefreshBookshelf(mSelectedYear);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // After an explaining add-on purchase, books that own basic reading but not yet explaining
        // are checked against the purchase records; each match is upgraded in memory and its
        // indicator switched to the explaining label without a full reload.
        if (mUpdateBookIndicators && mPurchasedDAO != null) {
            mUpdateBookIndicators = false;

            for (int i = 0; i < mArrayOfBooks.size(); i++) {
                BookItem bookItem = mArrayOfBooks.get(i);

                // Trial entries never hold a purchase, so they are skipped.
                if (BookItem.isTrialBook(bookItem.bookID))
                    continue;

                if (!bookItem.isBasicReadingPurchased() || bookItem.isExplainingCoursePurchased())
                    continue;

                PurchasedItem purchased = mPurchasedDAO.getPurchasedItem(bookItem.bookID);

                if (purchased != null && purchased.isExplainingPurchased) {
                    bookItem.setPurchased(true);

                    // Same index-to-cell mapping as reloadBookshelfCells: with 2 columns, book 5
                    // sits at row 2, column 1.
                    int nRow = i / mNumberOfColumns;
                    int nColumn = i % mNumberOfColumns;
                    LinearLayout linearLayout = nRow < mArrayOfBookLayouts.size() ? mArrayOfBookLayouts.get(nRow) : null;

                    ViewGroup bookCellLayout = null;

                    if (linearLayout != null) {
                        if (nColumn == 0)
                            bookCellLayout = (ViewGroup)linearLayout.findViewById(R.id.layout_bookshelf_cell0);
                        else if (1 == nColumn)
                            bookCellLayout = (ViewGroup)linearLayout.findViewById(R.id.layout_bookshelf_cell1);
                        else if (2 == nColumn)
                            bookCellLayout = (ViewGroup)linearLayout.findViewById(R.id.layout_bookshelf_cell2);
                        else if (3 == nColumn)
                            bookCellLayout = (ViewGroup)linearLayout.findViewById(R.id.layout_bookshelf_cell3);
                    }

                    if (bookCellLayout != null) {
                        ImageView imageIndicator = (ImageView)bookCellLayout.findViewById(R.id.image_book_indicator);

                        if (imageIndicator != null)
                            imageIndicator.setBackgroundResource(R.drawable.label_book02);
                    }
                }
            }
        }
    }

    /**
     * Slides the drawer back off-screen to the left; it stays VISIBLE, so the open handler
     * repositions it before animating in. Nothing happens while the drawer is still GONE, which is
     * its state before the first open.
     */
    private void closeDrawer() {
        if (mLayoutDrawer != null && mLayoutDrawer.getVisibility() == View.VISIBLE) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();

            display.getSize(size);

            int nScreenWidth = size.x;

            mLayoutDrawer.animate().translationX(-nScreenWidth).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mIsDrawerIn = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    /**
     * Receives the outcome of launchBillingFlow; only OK results with a purchase list are handled,
     * so other codes such as a user cancel are ignored.
     */
    private PurchasesUpdatedListener _purchaseUpdateListener = new PurchasesUpdatedListener()
    {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            int nResponseCode = billingResult.getResponseCode();

            if (nResponseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }
        }
    };

    /**
     * Only the PURCHASED state is handled, so pending purchases are left until they complete. The
     * first product of the purchase decides the kind: the yearly subscription goes to server
     * verification, other SKUs are classed by their last two characters.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            List<String> arrayOfSKUs = purchase.getProducts();
            String szSKU = arrayOfSKUs.get(0);

            if (szSKU == null || mPurchasedDAO == null)
                return;

            if (isSubscriptionProductID(szSKU)) {
                handleSubscription(purchase);
            } else {
                // For "s202403_1" the suffix is "_1", so the SKU becomes "s202403" and reading
                // plus explaining is recorded; for "s202403" the suffix is "03", so reading only
                // is recorded under the whole SKU.
                String szPostFix = szSKU.substring(szSKU.length() - IN_APP_EXPLAINING_POSTFIX.length());

                if (szPostFix.compareTo(IN_APP_EXPLAINING_POSTFIX) == 0) {
                    // An explaining add-on only flags onResume to refresh indicators from the
                    // purchase records.
                    mUpdateBookIndicators = true;
                } else {                            // 買斷入門暨解說書
                    boolean bPurchaseAll = szPostFix.compareTo(IN_APP_READING_EXPLAINING_POSTFIX) == 0;

                    if (bPurchaseAll)
                        szSKU = szSKU.substring(0, szSKU.length() - IN_APP_READING_EXPLAINING_POSTFIX.length());

                    // Records the book with source value 1, the same as the other Play paths, then
                    // drops its trial folder and updates its cell.
                    mPurchasedDAO.addPurchasedItem(szSKU, bPurchaseAll, 1);

                    removeTrialContent(szSKU);
                    setBookshelfItemPurchased(szSKU, bPurchaseAll);

                    // Play Billing expects each purchase to be acknowledged; this is done only
                    // while the purchase is not yet acknowledged, and the response is not checked.
                    if (purchase.isAcknowledged() == false) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().
                                                                   setPurchaseToken(purchase.getPurchaseToken()).build();

                        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                            }
                        });
                    }

                    GlobalHelper.showMessage(this, R.string.msg_purchase_successfully);
                }
            }
        }
    }

    /**
     * <p>處理訂閱/續訂的結果
     * @param purchase: Google Play Store 傳來的訂單資料
     */
    private void handleSubscription(Purchase purchase) {
        if (purchase == null)
            return;

        // Subscriptions are verified per device, so without a device ID no check is sent.
        if (mDeviceID == null || mDeviceID.length() == 0) {
            GlobalHelper.showMessage(this, R.string.msg_fail_to_subcribe_because_no_device_id);
            return;
        }

        String userToken = purchase.getPurchaseToken();      // 以 user token 來表示訂閱項目
        // The post body is form data mac=<device ID>&usertoken=<purchase token>; neither value is
        // URL-encoded here.
        String szPostData = String.format("mac=%s", mDeviceID);

        szPostData += String.format("&usertoken=%s", userToken);

        // The verify URL comes from a resource format filled with the domain and store ID.
        String urlLink = String.format(getString(R.string.url_verify_subscription),
                getString(R.string.renberio_domain_name),
                getString(R.string.store_id));

        GenericPostRequestAsyncTask task = new GenericPostRequestAsyncTask(this, new GenericPostRequestAsyncTask.GenericPostRequestListener() {
            @Override
            public void onGenericPostRequestSuccessfully(String verifiedResult) {
                if (verifiedResult == null || verifiedResult.length() == 0)
                    return;

                if (mPurchasedDAO == null)
                    return;

                // The server answers with a comma-separated list; every field but the last is read
                // as a SKU, and fields shorter than two characters are skipped. A field ending in
                // "_1" is recorded as reading plus explaining under the stripped ID, any other
                // field as reading only.
                String[] arrayOfSKUs = verifiedResult.split(",");

                for (int i = 0; i < arrayOfSKUs.length - 1; i++) {
                    String szSKU = arrayOfSKUs[i];

                    if (szSKU.length() < IN_APP_EXPLAINING_POSTFIX.length())
                        continue;

                    String szPostFix = szSKU.substring(szSKU.length() - IN_APP_EXPLAINING_POSTFIX.length());

                    if (szPostFix.compareTo(IN_APP_READING_EXPLAINING_POSTFIX) == 0) {
                        szSKU = szSKU.substring(0, szSKU.length() - IN_APP_READING_EXPLAINING_POSTFIX.length());

                        mPurchasedDAO.addPurchasedItem(szSKU, true, 1);

                        removeTrialContent(szSKU);
                        setBookshelfItemPurchased(szSKU, true);
                    } else {
                        mPurchasedDAO.addPurchasedItem(szSKU, false, 1);

                        removeTrialContent(szSKU);
                        setBookshelfItemPurchased(szSKU, false);
                    }
                }

                // The subscription is acknowledged only after the server accepted the token and
                // its books were recorded.
                if (purchase.isAcknowledged() == false) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().
                            setPurchaseToken(purchase.getPurchaseToken()).build();

                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                        }
                    });
                }

                GlobalHelper.showMessage(MainActivity.this, R.string.msg_subscribe_successfully);
            }

            @Override
            public void onGenericPostRequestConnectionFailure() {
                // On connection failure nothing is recorded and the purchase is not acknowledged
                // here.
                GlobalHelper.showMessage(MainActivity.this, R.string.msg_verifying_subscription_failure);
            }
        }, getString(R.string.msg_verifying_subscription_receipt));

        task.execute(new String[] { urlLink, szPostData });
    }

    /**
     * Case-insensitive match against the single yearly subscription product ID from resources;
     * null or empty is never a subscription.
     */
    private boolean isSubscriptionProductID(String szSKU) {
        if (szSKU == null || szSKU.length() == 0)
            return false;

        if (szSKU.compareToIgnoreCase(getString(R.string.subscription_product_id_1_year)) == 0)
            return true;

        return false;
    }

    /**
     * Outcome of a restore step; onRestoreFailed may receive null when no message should be shown.
     */
    private interface RestoreResultListener {
        void onRestoreSuccessfully();
        void onRestoreFailed(String alertMsg);
    }

    /**
     * Queries owned one-time products, records each in PurchasedDAO and then reports on the UI
     * thread. When billing is not connected it fails at once with no message and no waiting
     * dialog.
     */
    private void restoreInAppPurchasedItemsOnce(final RestoreResultListener listener) {
        if (mBillingClient == null || mIsGooglePlayAvailable == false) {
            if (listener != null)
                listener.onRestoreFailed(null);

            return;
        }

        final WaitingDialog waitingDialog = new WaitingDialog(this,
                                             getString(R.string.msg_wait_for_restoring_purchased_items));

        waitingDialog.startDialog();

        QueryPurchasesParams.Builder builder = QueryPurchasesParams.newBuilder().
                                                                    setProductType(BillingClient.ProductType.INAPP);
        mBillingClient.queryPurchasesAsync(builder.build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                boolean bSucceeded = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;

                // Both suffixes map to a full record under the stripped ID here, unlike
                // handlePurchase: "s202403_1" and "s202403_2" both become "s202403" with
                // explaining, and any other SKU is recorded as reading only.
                if (bSucceeded && list.size() > 0) {
                    if (mPurchasedDAO != null) {
                        for (Purchase purchase : list) {
                            List<String> arrayOfSKUs = purchase.getProducts();

                            if (arrayOfSKUs.size() == 0)
                                continue;

                            String szSKU = arrayOfSKUs.get(0);        // 買斷入門暨解說書或買訂單
                            String szPostFix = szSKU.substring(szSKU.length() - IN_APP_EXPLAINING_POSTFIX.length());

                            if (szPostFix.compareTo(IN_APP_READING_EXPLAINING_POSTFIX) == 0) {
                                szSKU = szSKU.substring(0, szSKU.length() - IN_APP_READING_EXPLAINING_POSTFIX.length());

                                mPurchasedDAO.addPurchasedItem(szSKU, true, 1);
                            } else {
                                if (szPostFix.compareTo(IN_APP_EXPLAINING_POSTFIX) == 0) {
                                    szSKU = szSKU.substring(0, szSKU.length() - IN_APP_EXPLAINING_POSTFIX.length());

                                    mPurchasedDAO.addPurchasedItem(szSKU, true, 1);
                                } else
                                    mPurchasedDAO.addPurchasedItem(szSKU, false, 1);
                            }
                        }
                    }
                }

                // Copied into a final local so the UI-thread runnable can read it.
                final boolean bSucceeded0 = bSucceeded;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The waiting dialog closes before the listener runs, because the listener
                        // may open the next waiting dialog.
                        waitingDialog.dismissDialog();

                        if (bSucceeded0) {
                            if (listener != null)
                                listener.onRestoreSuccessfully();
                        } else {
                            if (listener != null)
                                listener.onRestoreFailed(getString(R.string.msg_fail_to_restore_purchased_items));
                        }
                    }
                });
            }
        });
    }

    /**
     * Restores the yearly subscription once. Only the first returned purchase is used, and with
     * none the server is still asked by device ID alone. The SUBSCRIPTION_ITEMS_RESTORED flag is
     * set only after the server call succeeds; every outcome then loads the shelf.
     */
    private void restoreSubscriptionItemsOnce() {
        if (mBillingClient == null || mIsGooglePlayAvailable == false || mDeviceID == null ||
                mDeviceID.length() == 0) {
            obtainMagListAndRefreshBookshelf(mSelectedYear);
            return;
        }

        final WaitingDialog waitingDialog = new WaitingDialog(this,
                getString(R.string.msg_wait_for_restoring_subscription_items));

        waitingDialog.startDialog();

        QueryPurchasesParams.Builder builder = QueryPurchasesParams.newBuilder().
                                                     setProductType(BillingClient.ProductType.SUBS);
        mBillingClient.queryPurchasesAsync(builder.build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                boolean bSucceeded;
                boolean bFoundItems = false;

                bSucceeded = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                Purchase subscriptionPurchase = null;

                // An OK result with an empty list counts as success without items and takes the
                // device-ID-only path below.
                if (bSucceeded && list.size() > 0) {
                    bFoundItems = true;
                    subscriptionPurchase = list.get(0);
                }

                final boolean bSucceeded0 = bSucceeded;
                final boolean bFoundItems0 = bFoundItems;
                final Purchase purchase0 = subscriptionPurchase;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        waitingDialog.dismissDialog();

                        if (bSucceeded0 == false) {
                            obtainMagListAndRefreshBookshelf(mSelectedYear);

                            GlobalHelper.showMessage(MainActivity.this,
                                    R.string.msg_fail_to_restore_subscription_items);
                        } else if (bFoundItems0) {
                            restoreOneSubscriptionItem(purchase0, new RestoreResultListener() {
                                @Override
                                public void onRestoreSuccessfully() {
                                    SharedPreferences sharedPref = getSharedPreferences(TAG,
                                            Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putBoolean(SUBSCRIPTION_ITEMS_RESTORED, true);
                                    editor.apply();

                                    obtainMagListAndRefreshBookshelf(mSelectedYear);
                                }

                                @Override
                                public void onRestoreFailed(String alertMsg) {
                                    obtainMagListAndRefreshBookshelf(mSelectedYear);

                                    if (alertMsg != null)
                                        GlobalHelper.showMessageString(MainActivity.this, alertMsg);
                                }
                            });
                        } else {
                            restoreOneSubscriptionItem(null, new RestoreResultListener() {
                                @Override
                                public void onRestoreSuccessfully() {
                                    SharedPreferences sharedPref = getSharedPreferences(TAG,
                                            Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putBoolean(SUBSCRIPTION_ITEMS_RESTORED, true);
                                    editor.apply();

                                    obtainMagListAndRefreshBookshelf(mSelectedYear);
                                }

                                @Override
                                public void onRestoreFailed(String alertMsg) {
                                    obtainMagListAndRefreshBookshelf(mSelectedYear);

                                    if (alertMsg != null)
                                        GlobalHelper.showMessageString(MainActivity.this, alertMsg);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * <p>根據 Google Play Store service 所回覆的購買記錄來回復一年期訂閱項目
     * @param purchase 有效的下載紀錄（哪一期）；若無訂閱項目則為 null
     */
    private void restoreOneSubscriptionItem(final Purchase purchase,
                                            final RestoreResultListener listener) {
        // Offline fails with a visible message, unlike the later failures, which pass null.
        if (GlobalHelper.isNetworkAvailable(this) == false) {
            if (listener != null)
                listener.onRestoreFailed(getString(R.string.msg_no_network_connection));

            return;
        }

        if (mPurchasedDAO == null) {
            if (listener != null)
                listener.onRestoreFailed(null);

            return;
        }

        // Sends the device ID, plus the purchase token when there is one, to the verify URL and
        // records the SKUs the server returns, using the same field rules as handleSubscription.
        // No acknowledgement is sent from this path.
        String urlLink = String.format(getString(R.string.url_verify_subscription), getString(R.string.renberio_domain_name),
                       getString(R.string.store_id));

        String userToken = purchase != null ? purchase.getPurchaseToken() : null;
        String szProgressMsg;
        StringBuilder builder = new StringBuilder();

        builder.append(String.format("mac=%s", mDeviceID));

        // Without a token only mac is sent, and the generic wait message replaces the receipt one.
        if (userToken != null) {
            builder.append(String.format("&usertoken=%s", userToken));
            szProgressMsg = getString(R.string.msg_verifying_subscription_receipt);
        } else
            szProgressMsg = getString(R.string.msg_please_wait);

        String szPostData = builder.toString();
        GenericPostRequestAsyncTask task = new GenericPostRequestAsyncTask(this, new GenericPostRequestAsyncTask.GenericPostRequestListener() {
            @Override
            public void onGenericPostRequestSuccessfully(String verifiedResult) {
                // Success is reported even when the server returns nothing, so a device without a
                // subscription still completes the restore.
                if (verifiedResult != null && verifiedResult.length() > 0) {
                    String[] arrayOfSKUs = verifiedResult.split(",");

                    for (int i = 0; i < arrayOfSKUs.length - 1; i++) {
                        String szSKU = arrayOfSKUs[i];

                        if (szSKU.length() < IN_APP_EXPLAINING_POSTFIX.length())
                            continue;

                        String szPostFix = szSKU.substring(szSKU.length() - IN_APP_EXPLAINING_POSTFIX.length());

                        if (szPostFix.compareTo(IN_APP_READING_EXPLAINING_POSTFIX) == 0) {
                            szSKU = szSKU.substring(0, szSKU.length() - IN_APP_READING_EXPLAINING_POSTFIX.length());

                            mPurchasedDAO.addPurchasedItem(szSKU, true, 1);
                        } else
                            mPurchasedDAO.addPurchasedItem(szSKU, false, 1);
                    }
                }

                if (listener != null)
                    listener.onRestoreSuccessfully();
            }

            @Override
            public void onGenericPostRequestConnectionFailure() {
                if (listener != null)
                    listener.onRestoreFailed(null);
            }
        }, szProgressMsg);

        task.execute(new String[] { urlLink, szPostData });
    }

    /**
     * Copies purchase records into the in-memory books and returns true when at least one book has
     * a record, which tells callers a shelf reload is worth doing. Books without a record keep
     * their current state.
     */
    private boolean refreshPurchaseStateOfBooks() {
        boolean bRefreshed = false;

        for (int i = 0; i < mArrayOfBooks.size(); i++) {
            BookItem bookItem = mArrayOfBooks.get(i);

            if (bookItem == null)
                continue;

            PurchasedItem purchased = mPurchasedDAO.getPurchasedItem(bookItem.bookID);

            if (purchased != null) {
                bookItem.setPurchased(purchased.isExplainingPurchased);
                bRefreshed = true;
            }
        }

        return bRefreshed;
    }

    /**
     * Menu-driven restore that chains one-time products, then subscriptions, then shop orders when
     * logged in. Unlike the startup path it ignores the once-only flags and reloads the shelf
     * itself; a failure in the first step ends the chain with a message.
     */
    private void restoreAllOwnedItems() {
        if (mBillingClient == null || mIsGooglePlayAvailable == false) {
            return;
        }

        final WaitingDialog waitingDialog = new WaitingDialog(this,
                getString(R.string.msg_wait_for_restoring_purchased_items));

        waitingDialog.startDialog();

        QueryPurchasesParams.Builder builder = QueryPurchasesParams.newBuilder().
                                                                    setProductType(BillingClient.ProductType.INAPP);
        mBillingClient.queryPurchasesAsync(builder.build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                boolean bSucceeded = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;

                if (bSucceeded && list.size() > 0) {
                    if (mPurchasedDAO != null) {
                        for (Purchase purchase : list) {
                            List<String> arrayOfSKUs = purchase.getProducts();

                            if (arrayOfSKUs.size() == 0)
                                continue;

                            String szSKU = arrayOfSKUs.get(0);        // 買斷入門暨解說書或買訂單
                            String szPostFix = szSKU.substring(szSKU.length() - IN_APP_EXPLAINING_POSTFIX.length());

                            if (szPostFix.compareTo(IN_APP_READING_EXPLAINING_POSTFIX) == 0) {
                                szSKU = szSKU.substring(0, szSKU.length() - IN_APP_READING_EXPLAINING_POSTFIX.length());

                                mPurchasedDAO.addPurchasedItem(szSKU, true, 1);
                            } else {
                                if (szPostFix.compareTo(IN_APP_EXPLAINING_POSTFIX) == 0) {
                                    szSKU = szSKU.substring(0, szSKU.length() - IN_APP_EXPLAINING_POSTFIX.length());

                                    mPurchasedDAO.addPurchasedItem(szSKU, true, 1);
                                } else
                                    mPurchasedDAO.addPurchasedItem(szSKU, false, 1);
                            }
                        }
                    }
                }

                final boolean bSucceeded0 = bSucceeded;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        waitingDialog.dismissDialog();

                        if (bSucceeded0) {
                            // The shelf is redrawn only when some book's state came from a record.
                            if (refreshPurchaseStateOfBooks())
                                reloadBookshelfCells();

                            restoreOwnedSubscriptionItems();
                        } else
                            GlobalHelper.showMessage(MainActivity.this,
                                    R.string.msg_fail_to_restore_owned_items);
                    }
                });
            }
        });
    }

    /**
     * Second step of restoreAllOwnedItems. Every outcome ends in an OK dialog whose button starts
     * the shop restore when logged in, except a failure that carried its own message, such as no
     * network.
     */
    private void restoreOwnedSubscriptionItems() {
        if (mBillingClient == null || mIsGooglePlayAvailable == false) {
            return;
        }

        final WaitingDialog waitingDialog = new WaitingDialog(this,
                getString(R.string.msg_wait_for_restoring_subscription_items));

        waitingDialog.startDialog();

        QueryPurchasesParams.Builder builder = QueryPurchasesParams.newBuilder().
                                                     setProductType(BillingClient.ProductType.SUBS);
        mBillingClient.queryPurchasesAsync(builder.build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                boolean bSucceeded;
                boolean bFoundItems = false;

                bSucceeded = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                Purchase subscriptionPurchase = null;

                if (bSucceeded && list.size() > 0) {
                    bFoundItems = true;
                    subscriptionPurchase = list.get(0);
                }

                final boolean bSucceeded0 = bSucceeded;
                final boolean bFoundItems0 = bFoundItems;
                final Purchase purchase0 = subscriptionPurchase;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        waitingDialog.dismissDialog();

                        if (bSucceeded0 == false) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                            builder.setMessage(R.string.msg_fail_to_restore_owned_subscriptions);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.dismiss();

                                    if (mIsEshopLoggedIn)
                                        restoreOwnEshopItems();
                                }
                            });
                            builder.create().show();
                        } else if (bFoundItems0) {
                            restoreOneSubscriptionItem(purchase0, new RestoreResultListener() {
                                @Override
                                public void onRestoreSuccessfully() {
                                    if (refreshPurchaseStateOfBooks())
                                        reloadBookshelfCells();

                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                                    builder.setMessage(R.string.msg_restore_play_store_successfully);
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            dialog.dismiss();

                                            if (mIsEshopLoggedIn)
                                                restoreOwnEshopItems();
                                        }
                                    });
                                    builder.create().show();
                                }

                                @Override
                                public void onRestoreFailed(String alertMsg) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                                    // A null message falls back to the generic
                                    // subscription-restore failure text.
                                    builder.setMessage(alertMsg != null ? alertMsg :
                                            getString(R.string.msg_fail_to_restore_owned_subscriptions));
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            dialog.dismiss();

                                            if (mIsEshopLoggedIn && alertMsg == null)
                                                restoreOwnEshopItems();
                                        }
                                    });
                                    builder.create().show();
                                }
                            });
                        } else {
                            restoreOneSubscriptionItem(null, new RestoreResultListener() {
                                @Override
                                public void onRestoreSuccessfully() {
                                    if (refreshPurchaseStateOfBooks())
                                        reloadBookshelfCells();

                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                                    builder.setMessage(R.string.msg_restore_play_store_successfully);
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            dialog.dismiss();

                                            if (mIsEshopLoggedIn)
                                                restoreOwnEshopItems();
                                        }
                                    });
                                    builder.create().show();
                                }

                                @Override
                                public void onRestoreFailed(String alertMsg) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                                    builder.setMessage(alertMsg != null ? alertMsg :
                                            getString(R.string.msg_fail_to_restore_owned_subscriptions));
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            dialog.dismiss();

                                            if (mIsEshopLoggedIn && alertMsg == null)
                                                restoreOwnEshopItems();
                                        }
                                    });
                                    builder.create().show();
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Third step: obtains a request token from the shop, URL-encodes it as UTF-8 and asks for the
     * account's orders. It needs a logged-in account with a non-empty name.
     */
    private void restoreOwnEshopItems() {
        if (mIsEshopLoggedIn == false)
            return;

        if (mLoginAccount == null || mLoginAccount.length() == 0)
            return;

        final String szAccount = mLoginAccount;
        String szPostData = getString(R.string.sc_get_token_post_data);
        String szUrlLink = getString(R.string.url_sc_get_token);

        ObtainTokenAsyncTask task = new ObtainTokenAsyncTask(this, new ObtainTokenAsyncTask.ObtainTokenResultListener() {
            @Override
            public void onObtainTokenSuccessfully(String szToken) {
                if (szToken != null && szToken.length() > 0) {
                    String szEncodedToken;

                    try {
                        // An encoding failure leaves an empty token, which is still sent.
                        szEncodedToken = URLEncoder.encode(szToken, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        szEncodedToken = "";
                    }

                    restoreAccountEshopItems(szAccount, szEncodedToken);
                }
            }

            @Override
            public void onObtainTokenFailed(String alertMessage) {
                GlobalHelper.showMessageString(MainActivity.this, alertMessage);
            }
        });

        task.execute(new String[] { szUrlLink, szPostData });
    }

    /**
     * Post data comes from a resource format filled in order with the Uri-encoded account, the app
     * type, the device ID and the token. A reply that parses shows the success message; one that
     * does not shows nothing.
     */
    private void restoreAccountEshopItems(String szAccount, String szToken) {
        int nAppType = getAppBookType();
        String szUrlLink = getString(R.string.url_sc_get_order_list);
        String szPostDataFormat = getString(R.string.sc_get_order_post_format);
        String szPostData = String.format(Locale.US, szPostDataFormat, Uri.encode(szAccount),
                                                   nAppType, mDeviceID, szToken);

        GenericPostRequestAsyncTask task =
                new GenericPostRequestAsyncTask(this, new GenericPostRequestAsyncTask.GenericPostRequestListener() {
            @Override
            public void onGenericPostRequestSuccessfully(String orderListResult) {
                if (onObtainedEShopOrders(orderListResult))
                    GlobalHelper.showMessage(MainActivity.this, R.string.msg_restore_eshop_successfully);
            }

            @Override
            public void onGenericPostRequestConnectionFailure() {
                GlobalHelper.showMessage(MainActivity.this, R.string.msg_restore_eshop_failure);
            }
        }, getString(R.string.msg_wait_for_get_order_list));

        task.execute(new String[] { szUrlLink, szPostData });
    }

    /**
     * Builds the comma list of purchased IDs that sort above the latest published ID and passes it
     * to the unpublished-list dialog. It is null when the latest ID or the records are missing,
     * and an empty string when none sort above. E.g. with latest "S202403" and records S202402,
     * S202404 and S202405, the list is "S202404,S202405" in the DAO's ascending order.
     */
    private void showUnpublishedList() {
	    String szPurchasedBooks = null;
        ArrayList<PurchasedItem> arrayOfAscendingPurchasedItems;

        if (mLatestBookID != null && mLatestBookID.length() > 0 && mPurchasedDAO != null &&
                           (arrayOfAscendingPurchasedItems = mPurchasedDAO.getArrayOfAscendingPurchasedItems()) != null &&
                           arrayOfAscendingPurchasedItems.size() > 0) {
            StringBuilder sb = new StringBuilder();

            for (PurchasedItem purchasedItem : arrayOfAscendingPurchasedItems) {
                if (purchasedItem.bookID.compareToIgnoreCase(mLatestBookID) > 0) {
                    if (sb.length() > 0)
                        sb.append(",");

                    sb.append(purchasedItem.bookID);
                }
            }

            szPurchasedBooks = sb.toString();
        }

        UnpublishedListDialog dialog = UnpublishedListDialog.newInstance(szPurchasedBooks,
                                                                         mIsPadDevice);

        dialog.show(getSupportFragmentManager(), "Unpublished subscriptions");
	}

	/**
	 * Same test as showUnpublishedList, stopping at the first match; the subscribe panel uses it.
	 */
	private boolean isAnyUnpublishedItemAvailable() {
        if (mLatestBookID != null && mLatestBookID.length() > 0 && mPurchasedDAO != null) {
            ArrayList<PurchasedItem> arrayOfAscendingPurchasedItems =
                    mPurchasedDAO.getArrayOfAscendingPurchasedItems();

            if (arrayOfAscendingPurchasedItems != null &&
                arrayOfAscendingPurchasedItems.size() > 0) {
                for (PurchasedItem purchasedItem : arrayOfAscendingPurchasedItems) {
                    if (purchasedItem.bookID.compareToIgnoreCase(mLatestBookID) > 0)
                        return true;
                }
            }
        }

        return false;
    }
	
	/**
	 * Shares a text made from the share_app_message format with the app name and package name,
	 * through the system chooser.
	 */
	private void shareIt() {
	    Intent sendIntent = new Intent(Intent.ACTION_SEND);
	   
	    sendIntent.setType("text/plain");
	    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
	    sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(),
                        getString(R.string.share_app_message), getString(R.string.app_name),
                                                             GlobalHelper.getAppPackageName(this)));

	    startActivity(Intent.createChooser(sendIntent,
                                           getString(R.string.share_via)));
	}
	
	/**
	 * bManually is true from the menu: the "not now" row is hidden and the third button reads
	 * cancel. Shown automatically, that third button instead stores NO_RATING_DIALOG.
	 */
	private void showRatingDialog(final boolean bManually) {
	    LayoutInflater inflater = getLayoutInflater();	    
	    RelativeLayout layoutRating =
	         (RelativeLayout)inflater.inflate(R.layout.layout_rating, null);
	    
	    if (layoutRating == null)
	    	return;
	    
	    AlertDialog.Builder builder =
	      new AlertDialog.Builder(this, R.style.FullScreenDialogStyle);
	    
	    builder.setView(layoutRating);
	    
	    final AlertDialog dialogRating = builder.create();

	    dialogRating.show();
	    
        Window window = dialogRating.getWindow();
        
        // A transparent window background lets only the layout's own shape show over the
        // full-screen style.
        if (window != null)
        	window.setBackgroundDrawableResource(android.R.color.transparent);

        Button button = (Button)layoutRating.findViewById(R.id.btn_goto_rating);
        
        if (button != null) {
	        button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialogRating.dismiss();
					
					goRating();
				}
	        });
        }
        
        button = (Button)layoutRating.findViewById(R.id.btn_rating_not_now);
        
        if (button != null) {
	        LinearLayout layoutNotNow = (LinearLayout)layoutRating.findViewById(R.id.layout_not_now);
	        
	        if (layoutNotNow != null)
	        	layoutNotNow.setVisibility(bManually ? View.GONE : View.VISIBLE);
	        
	        button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialogRating.dismiss();
				}
	        });
        }

        button = (Button)layoutRating.findViewById(R.id.btn_no_rating_alert);

        if (button != null) {
	        if (bManually)
		        button.setText(getString(R.string.cancel));
	        else
	            button.setText(getString(R.string.msg_no_rating_alert));
	        
	        button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialogRating.dismiss();
					
					if (bManually == false) {
			            SharedPreferences sharedPref = getSharedPreferences(TAG, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        
                        editor.putBoolean(NO_RATING_DIALOG, true);
                        editor.apply();
					}
				}
	        });
        }
	}
	
	/**
	 * Opens the store page through the market scheme, falls back to the web page when no app
	 * handles it, and stores NO_RATING_DIALOG in either case.
	 */
	private void goRating() {
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					      Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
		}
		
        SharedPreferences sharedPref = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        
        editor.putBoolean(NO_RATING_DIALOG, true);
        editor.apply();
	}

	/**
	 * Passes the device ID and launches through mAboutActivityResultLauncher, so any
	 * code-registered books the screen returns are applied in onCreate's callback.
	 */
	private void showAppAbout() {
    	Intent intent = new Intent(this, AboutActivity.class);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    	Bundle bundle = new Bundle();

    	bundle.putString("DeviceID", mDeviceID);

    	intent.putExtras(bundle);

    	if (mAboutActivityResultLauncher != null)
			mAboutActivityResultLauncher.launch(intent);
	}
	
	/**
	 * Menu path to the guide, without result handling, so it does not rerun the startup chain.
	 */
	private void showHelpGuide() {
		Intent intent = new Intent(this, HelpActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
	} 
	
	/**
	 * Opens the survey dialog; it calls onCheckMemberSucceeded with a status that chooses between
	 * the survey page and code entry.
	 */
	private void showProdctSurveyDialog() {
	    ProductSurveyDialog dialog = ProductSurveyDialog.newInstance();

	    dialog.setListener(this);
	    dialog.show(getSupportFragmentManager(),"Login Dialog");
	}

	/**
	 * With a second storage available it warns first and then offers the choice. Without one it
	 * refuses when already on internal storage, index 0, or offers to move back to internal.
	 */
	private void confirmStorageChangeDialog(final boolean isSecondaryStorageAvailable) {
    	if (isSecondaryStorageAvailable) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(R.string.setting_storage_change_warning);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					showStoragePathDialog(isSecondaryStorageAvailable);
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			AlertDialog  dialogBox = builder.create();

			dialogBox.show();
		} else {                               // 只有內建儲存裝置可用
    		if (StorageHelper.getAppStorageIndex(this) == 0)
				GlobalHelper.showMessage(this, R.string.setting_cannot_chage_storage);
    		else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setMessage(R.string.setting_restore_storage_to_internal);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						changeAppStoragePath(0);
					}
				});

				AlertDialog  dialogBox = builder.create();

				dialogBox.show();
			}
		}
	}

	/**
	 * Lists internal storage, plus the SD card when available, with the current index preselected;
	 * OK applies the choice and reports it only when it actually changed.
	 */
	private void showStoragePathDialog(final boolean isSecondaryStorageAvailable) {
		String arrayOfStorages[];
		int nAppStorageIndex = 0;

		if (isSecondaryStorageAvailable) {
			arrayOfStorages = new String[] {
					getString(R.string.bookshelf_device_storage),
					getString(R.string.bookshelf_sd_storage) };

			nAppStorageIndex = StorageHelper.getAppStorageIndex(this);
		} else {
			arrayOfStorages = new String[] {
					getString(R.string.bookshelf_device_storage) };
		}

		mSelectedStorageIndex = nAppStorageIndex;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.setting_change_storage);
		builder.setSingleChoiceItems(arrayOfStorages, nAppStorageIndex,
									 new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				mSelectedStorageIndex = i;
			}
		});

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// The list holds at most two entries, so only indexes 0 and 1 are applied.
				if (mSelectedStorageIndex <= 1) {
					if (changeAppStoragePath(mSelectedStorageIndex))
						showStoragePathChangedMsg();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog  dialogBox = builder.create();

		dialogBox.show();
	}

	/**
	 * Returns false when the index is unchanged. Otherwise it saves the index and recomputes each
	 * book's readiness from its catalog under the new path, so content left on the old storage
	 * shows as not downloaded, then redraws the shelf.
	 */
	private boolean changeAppStoragePath(int nStorageIndex) {
    	if (StorageHelper.getAppStorageIndex(this) == nStorageIndex)
    		return false;

		StorageHelper.setAppStorageIndex(this, nStorageIndex);

		for (BookItem bookItem : mArrayOfBooks) {
			boolean bContentReady = bookItem.isBookPurchased() && isPurchasedContentFileReady(bookItem);
			bookItem.setContentReady(bContentReady);
		}

		reloadBookshelfCells();

		return true;
	}

	/**
	 * Reads mSelectedStorageIndex, so it must follow the dialog that set it.
	 */
	private void showStoragePathChangedMsg() {
		GlobalHelper.showMessageString(this,
						String.format(getString(R.string.bookshelf_storage_path_changed),
				mSelectedStorageIndex == 0 ? getString(R.string.bookshelf_device_storage) :
						getString(R.string.bookshelf_sd_storage)));
	}

	/**
	 * Looks up one product's details by ID and type and passes the first result to callback on the
	 * UI thread; with an OK result but no details the callback is never called.
	 */
	private void queryInAppSkuDetails(String szProductID, String productType,
			  final QueryProductCallback callback) {
        List<QueryProductDetailsParams.Product> arrayOfProducts = new ArrayList<>();

        arrayOfProducts.add(QueryProductDetailsParams.Product.newBuilder().
                setProductId(szProductID).setProductType(productType).build());

        QueryProductDetailsParams queryProductDetailsParams =
                             QueryProductDetailsParams.newBuilder().setProductList(arrayOfProducts).build();

        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                                new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult,
                                List<ProductDetails> productDetailsList) {
                int nResponseCode = billingResult.getResponseCode();
                final boolean bSucceeded = nResponseCode == BillingClient.BillingResponseCode.OK;

                if (bSucceeded) {
                    if (productDetailsList != null && productDetailsList.size() > 0) {
                        final ProductDetails oneProductDetails = productDetailsList.get(0);

                        if (callback != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onQuerySucceed(oneProductDetails);
                                }
                            });
                        }
                    }
                } else {
                    if (callback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onQueryFailure();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Loads the issue list for nYear, keyed by store ID plus the four-digit year. A cached copy is
     * used when fetched today or when offline; otherwise the server is asked. A list holding only
     * the built-in book drops its cache entry, so the next call fetches again.
     */
    private void obtainMagListAndRefreshBookshelf(int nYear) {
        String szMagYear = String.format(Locale.US, "%s%04d",
                               getString(R.string.store_id), nYear);

	    boolean bIsNetworkAvailable = GlobalHelper.isNetworkAvailable(this);
	    String szNowDate = GlobalHelper.getNowDate();
	    MagListRecord magListRecord = mMagListDAO.getMagListRecord(szMagYear);

	    if (magListRecord != null) {
            if (szNowDate.compareTo(magListRecord.obtainDate) != 0) {   // 不是今日下載的MagaList
                if (bIsNetworkAvailable) {      // 沒網路就只能繼續從內建資料來顯示
                    getMagListFromServer(szMagYear);
                    return;
                }
            }

            boolean bHasBooks = parseMagListResult(magListRecord.magList);

            if (bHasBooks) {
                if (mArrayOfBooks.size() <= 1)
                    mMagListDAO.removeMagList(szMagYear);

                // Rows needed, rounded up: 9 books in 2 columns give (9 + 1) / 2 = 5 rows.
                int nRows = (mArrayOfBooks.size() + mNumberOfColumns - 1) / mNumberOfColumns;

                if (mArrayOfBookLayouts.size() < nRows)
                    enlargeBookshelfRows(nRows);

                reloadBookshelfCells();
                showBookshelfTipOnce();
            } else
                clearBookshelfCells();

            return;
        }

        // Nothing cached: fetch when online, otherwise clear the shelf and tell the user.
        if (bIsNetworkAvailable)
            getMagListFromServer(szMagYear);
        else {
            clearBookshelfCells();
            GlobalHelper.showMessage(this, R.string.msg_no_network_connection);
        }
    }

    /**
     * Downloads the issue list for the given key and shows it. The result is cached with today's
     * date only when it holds more than the built-in book, and any failure clears the shelf.
     */
    private void getMagListFromServer(final String szMagYear) {
	    if (szMagYear == null)
            return;

        String szUrlLink = String.format(Locale.US, getString(R.string.url_get_book_list),
                         getString(R.string.renberio_domain_name), szMagYear, 0);

        GenericDownloadAsyncTask task = new GenericDownloadAsyncTask(this, new GenericDownloadAsyncTask.GenericDownloadListener() {
            @Override
            public void onGenericDownloadSuccessfully(String szDownloadedData) {
                boolean bHasBooks = parseMagListResult(szDownloadedData);

                if (bHasBooks) {
                    if (mArrayOfBooks.size() > 1)
                        mMagListDAO.updateMagList(szMagYear, GlobalHelper.getNowDate(),
                                szDownloadedData, false);

                    int nRows = (mArrayOfBooks.size() + mNumberOfColumns - 1) / mNumberOfColumns;

                    if (mArrayOfBookLayouts.size() < nRows)
                        enlargeBookshelfRows(nRows);

                    reloadBookshelfCells();
                    showBookshelfTipOnce();
                } else
                    clearBookshelfCells();
            }

            @Override
            public void onGenericDownloadConnectionFailure() {
                clearBookshelfCells();
            }
        }, getString(R.string.msg_please_wait));

        task.execute(new String[] { szUrlLink });
    }

	/**
	 * Shows the tap-a-cover tip once, then the PDF tip. Each flag is saved before its dialog
	 * shows, so a dialog is never shown twice, and the PDF tip is checked whether or not the first
	 * tip appeared now.
	 */
	private void showBookshelfTipOnce() {
	    SharedPreferences sharedPref = getSharedPreferences(TAG, Context.MODE_PRIVATE);
	    
	    boolean bTipShownOnce =
	      sharedPref.getBoolean(MainActivity.BOOKSHELF_TIP_SHOWN_ONCE, false);

	    if (bTipShownOnce == false) {
	        SharedPreferences.Editor editor = sharedPref.edit();
	        
	        editor.putBoolean(BOOKSHELF_TIP_SHOWN_ONCE, true);
	        editor.apply();
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        
			builder.setMessage(R.string.msg_click_bookcover_to_purchase_or_read);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.i_know,
					                  new DialogInterface.OnClickListener() {
	        	@Override
				public void onClick(DialogInterface dialog, int which) {
	 	            dialog.dismiss();
	 	            
	 	            showSupportPdfTipOnce();
				}
	        });
	        
	        builder.create().show();
	    } else
	        showSupportPdfTipOnce();
	}
	
    /**
     * Second one-time tip; its message format is filled with the app name.
     */
    private void showSupportPdfTipOnce() {
        SharedPreferences sharedPref = getSharedPreferences(TAG, Context.MODE_PRIVATE);

        boolean bTipShownOnce =
    	  sharedPref.getBoolean(MainActivity.SUPPORTING_PDF_TIP_SHOWN_ONCE, false);

        if (bTipShownOnce == false) {
            SharedPreferences.Editor editor = sharedPref.edit();
            
            editor.putBoolean(SUPPORTING_PDF_TIP_SHOWN_ONCE, true);
            editor.apply();

            String message = String.format(Locale.getDefault(),
                    getString(R.string.msg_tip_for_supporting_pdf), getString(R.string.app_name));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(message);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.i_know,
						new DialogInterface.OnClickListener() {
            	@Override
				public void onClick(DialogInterface dialog, int which) {
 	                dialog.dismiss();
				}
            });

	        builder.create().show();
	    }
	}

	// 關閉外部實體的解析；解析器不支援時維持預設行為
	private void disableExternalEntities(XMLReader reader) {
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds mArrayOfBooks and mLatestBookID from the issue-list XML. Trial entries are dropped,
	 * each real book's ID-to-SKU mapping is saved the first time it is seen, purchase state and
	 * downloaded content come from the records, and a book is kept only if owned or purchasable.
	 * The built-in book is appended after a successful parse and the list is sorted; an exception
	 * is logged and the method keeps what was added before it.
	 */
	private boolean parseMagListResult(String szMagListResult) {
        mArrayOfBooks.clear();
        mLatestBookID = null;

	    boolean bHasMagList = false;

	    if (szMagListResult == null || szMagListResult.length() == 0)
	    	return bHasMagList;
	    
        try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
		    SAXParser sp = spf.newSAXParser();
		    XMLReader reader = sp.getXMLReader();
		    MagListDataHandler magListDataHandler = new MagListDataHandler();

		    // Called before parse so the reader is configured when reading the downloaded list.
		    disableExternalEntities(reader);
		    
		    reader.setContentHandler(magListDataHandler);
		    
		    InputSource inputSource = 
		      new InputSource(new StringReader(szMagListResult));

		    reader.parse(inputSource);

		    mLatestBookID = magListDataHandler.getLatestBookID();
		    
		    ArrayList<BookItem> arrayOfBooks = magListDataHandler.getArrayOfBooks();
		    
		    if (arrayOfBooks != null && arrayOfBooks.size() > 0) {
	            for (BookItem bookItem : arrayOfBooks) {
	            	if (BookItem.isTrialBook(bookItem.bookID))
                        continue;

                    // The stored mapping is what removeTrialContent and removeEShopPurchasedItems
                    // later use to find trial and content SKUs by book ID.
                    if (mPurchasedDAO != null && mPurchasedDAO.isBook2SkuEntryAvailable(bookItem.bookID) == false) {
                        mPurchasedDAO.insertBook2SkuEntry(bookItem.bookID,
                                bookItem.bookDeliveryID, bookItem.bookTrialSkuID);
                    }

                    if (mPurchasedDAO != null) {
                        PurchasedItem purchased = mPurchasedDAO.getPurchasedItem(bookItem.bookID);

                        if (purchased != null) {
                            bookItem.setPurchased(purchased.isExplainingPurchased);

                            if (isPurchasedContentFileReady(bookItem))
                                bookItem.setContentReady(true);
                        }
                    }

                    if (bookItem.isBookPurchased() || bookItem.isBookPurchasable())
                        mArrayOfBooks.add(bookItem);
                }
		    }

            // The built-in book is always owned, and its readiness is whether its catalog exists
            // in the storage folder.
            BookItem bookItem = new BookItem();

            bookItem.bookID = getString(R.string.buildin_book_bid);
            bookItem.bookDeliveryID = getString(R.string.buildin_book_delivery_id);
            bookItem.bookTitleName = getString(R.string.buildin_book_title_name);
            bookItem.bookIconName = getString(R.string.buildin_book_icon);
            bookItem.isBookPurchasable = false;     // 內建書無法購買
            bookItem.isTrialOffered = false;
            bookItem.bookTrialSkuID = "";
            bookItem.setPurchased(true);

            boolean bContentReady = isPurchasedContentFileReady(bookItem);

            bookItem.setContentReady(bContentReady);

            mArrayOfBooks.add(bookItem);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	    // True whenever any book, including the built-in one, is in the list.
	    bHasMagList = mArrayOfBooks.size() > 0;

        if (bHasMagList) {
            // For IDs built as store ID plus yyyymm, like those restoreEShopOrder makes,
            // descending order puts the latest month first; the built-in book is sorted by its own
            // ID like any other.
            Collections.sort(mArrayOfBooks, new Comparator<BookItem>() {
                @Override
                public int compare(BookItem b1, BookItem b2) {
                    return (b2.bookID.compareToIgnoreCase(b1.bookID));
                }
            });
        }
        
	    return bHasMagList;
	}

	/**
	 * A purchased book counts as downloaded when <storage>/<deliveryID>/<deliveryID>-01-01.xml
	 * exists.
	 */
	private boolean isPurchasedContentFileReady(BookItem bookItem) {
		if (bookItem == null)
			return false;

		String szCatalogXML = String.format("%s/%s/%s-01-01.xml",
				StorageHelper.getAppStoragePath(this),
				bookItem.bookDeliveryID, bookItem.bookDeliveryID);

		return FileUtility.isFileExist(szCatalogXML);
	}

	/**
	 * Same test for the folder named by the trial SKU; a book without a trial SKU is never ready.
	 */
	private boolean isTrialContentFileReady(BookItem bookItem) {
		if (bookItem == null)
			return false;

		if (bookItem.bookTrialSkuID == null)
			return false;

		String szCatalogXML = String.format("%s/%s/%s-01-01.xml",
				StorageHelper.getAppStoragePath(this),
				bookItem.bookTrialSkuID, bookItem.bookTrialSkuID);

		return FileUtility.isFileExist(szCatalogXML);
	}

	/**
	 * Flipping the mode swaps the button image and redraws every cell, which shows or hides the
	 * per-book delete buttons.
	 */
	private void toggleBookshelfDeleteMode () {
        mIsInDeleteMode = !mIsInDeleteMode;

        if (mBtnBookshelfDelete != null) {
            mBtnBookshelfDelete.setBackgroundResource(mIsInDeleteMode ?
                    R.drawable.h_bt_deloff : R.drawable.h_bt_del);
        }

        reloadBookshelfCells();
    }

	/**
	 * Inflates rows until their summed layout heights reach the visible height or MAXIMAL_ROWS is
	 * hit; e.g. a 900 px view with 300 px rows gets 3 rows. Backgrounds cycle through four images
	 * by row index.
	 */
	private void createInitialBookshelfRows(int nVisibleHeight) {
		if (nVisibleHeight == 0)
			return;

		mLayoutBookshelfHolder = (LinearLayout)findViewById(R.id.ll_bookshelf_holder);

		if (mLayoutBookshelfHolder == null)
			return;

		// Starts from an empty row list, so row indexes match the order of inflation.
		mArrayOfBookLayouts.clear();

		LayoutInflater inflater = LayoutInflater.from(this);
		int nCurrTotalHeight = 0;

		for (int i = 0; i < MAXIMAL_ROWS && nCurrTotalHeight < nVisibleHeight; i++) {
			RelativeLayout layoutBookshelfRow = (RelativeLayout)inflater.inflate(
														R.layout.layout_bookshelf_row,
														mLayoutBookshelfHolder, false);

			if (layoutBookshelfRow == null)
				break;

			nCurrTotalHeight += layoutBookshelfRow.getLayoutParams().height;

			int nBackgroundColor = i % 4;

			if (nBackgroundColor == 0)
				layoutBookshelfRow.setBackgroundResource(R.drawable.h_bg01_1);
			else if (1 == nBackgroundColor)
				layoutBookshelfRow.setBackgroundResource(R.drawable.h_bg01_2);
			else if (2 == nBackgroundColor)
				layoutBookshelfRow.setBackgroundResource(R.drawable.h_bg01_3);
			else
				layoutBookshelfRow.setBackgroundResource(R.drawable.h_bg01_4);

			mLayoutBookshelfHolder.addView(layoutBookshelfRow);

			LinearLayout llBooksHolder = (LinearLayout)layoutBookshelfRow.findViewById(R.id.layout_books_holder);

			if (llBooksHolder != null)
				mArrayOfBookLayouts.add(llBooksHolder);
		}
	}

	/**
	 * Adds rows until nRows exist, continuing the four-background cycle from the current count. A
	 * request above MAXIMAL_ROWS adds none, and the following reload then draws only as many books
	 * as the existing rows hold.
	 */
	private void enlargeBookshelfRows(int nRows) {
        if (nRows > MAXIMAL_ROWS)
            return;

	    if (mLayoutBookshelfHolder == null)
	        return;

	    LayoutInflater inflater = LayoutInflater.from(this);

        for (int i = mArrayOfBookLayouts.size(); i < nRows; i++) {
            RelativeLayout layoutBookshelfRow =
                           (RelativeLayout) inflater.inflate(R.layout.layout_bookshelf_row,
                           mLayoutBookshelfHolder, false);

            if (layoutBookshelfRow == null)
                break;

            int nBackgroundColor = i % 4;

            if (nBackgroundColor == 0)
                layoutBookshelfRow.setBackgroundResource(R.drawable.h_bg01_1);
            else if (1 == nBackgroundColor)
                layoutBookshelfRow.setBackgroundResource(R.drawable.h_bg01_2);
            else if (2 == nBackgroundColor)
                layoutBookshelfRow.setBackgroundResource(R.drawable.h_bg01_3);
            else
                layoutBookshelfRow.setBackgroundResource(R.drawable.h_bg01_4);

            mLayoutBookshelfHolder.addView(layoutBookshelfRow);

            LinearLayout llBooksHolder = (LinearLayout) layoutBookshelfRow.findViewById(R.id.layout_books_holder);

	        if (llBooksHolder != null)
	    	    mArrayOfBookLayouts.add(llBooksHolder);
	    }
    }
	
	/**
	 * 	在下載書目、變更年度前把書櫃上的封面等清掉
	 */
	private void clearBookshelfCells() {
        // Resets every cell in every row, up to mNumberOfColumns per row: cover, trial wrapper,
        // indicator, delete button, title, download button and progress.
        for (int i = 0; i < mArrayOfBookLayouts.size(); i++) {
            LinearLayout linearLayoutRow = mArrayOfBookLayouts.get(i);

            if (linearLayoutRow != null) {
            	for (int j = 0; j < mNumberOfColumns; j++) {                // 零基數
            		ViewGroup bookCellLayout = null;
            				
            		if (j == 0)
            			bookCellLayout = linearLayoutRow.findViewById(R.id.layout_bookshelf_cell0);
            		else if (1 == j)
            			bookCellLayout = linearLayoutRow.findViewById(R.id.layout_bookshelf_cell1);
            		else if (2 == j)
            			bookCellLayout = linearLayoutRow.findViewById(R.id.layout_bookshelf_cell2);
            		else if (3 == j)
            			bookCellLayout = linearLayoutRow.findViewById(R.id.layout_bookshelf_cell3);
            		
            		if (bookCellLayout != null) {
                        ImageView imageButton = bookCellLayout.findViewById(R.id.btn_book_cover);
                        
                        if (imageButton != null)
                        	imageButton.setBackgroundResource(0);

                        ImageView imageView = bookCellLayout.findViewById(R.id.image_trial_wrapper);

                        if (imageView != null)
                            imageView.setVisibility(View.GONE);

                        imageView = bookCellLayout.findViewById(R.id.image_book_indicator);

                        if (imageView != null)
                            imageView.setBackgroundResource(0);

                        imageButton = bookCellLayout.findViewById(R.id.btn_delete_book);

                        if (imageButton != null)
                            imageButton.setVisibility(View.GONE);

                        TextView textView = bookCellLayout.findViewById(R.id.tv_date_title);

                        if (textView != null)
                            textView.setText("");

                        imageButton = bookCellLayout.findViewById(R.id.btn_download);

                        if (imageButton != null)
                            imageButton.setVisibility(View.INVISIBLE);

                        ProgressBar progress = bookCellLayout.findViewById(R.id.progress_downloading);

                        if (progress != null)
                            progress.setVisibility(View.INVISIBLE);
                    }
            	}
            }
        }
	}
	
	/**
	 * Redraws the whole shelf from mArrayOfBooks, one cell per book: cover, trial wrapper,
	 * indicator, delete and download buttons, date title and progress; then it scrolls to the top.
	 */
	private void reloadBookshelfCells() {
	    clearBookshelfCells();
	    
        for (int i = 0; i < mArrayOfBooks.size(); i++) {
            final BookItem bookItem = mArrayOfBooks.get(i);

            if (bookItem == null)
            	continue;
            
            int nRow = i / mNumberOfColumns;
            int nColumn = i % mNumberOfColumns;

            final LinearLayout linearLayout = nRow < mArrayOfBookLayouts.size() ? mArrayOfBookLayouts.get(nRow) : null;
            
            if (linearLayout == null)       // 未建妥的 Row 都是超過可視範圍者
            	break;

            ViewGroup bookCellLayout0 = null;

            if (nColumn == 0)
                bookCellLayout0 = (ViewGroup)linearLayout.
                		findViewById(R.id.layout_bookshelf_cell0);
            else if (1 == nColumn)
                bookCellLayout0 = (ViewGroup)linearLayout.
                findViewById(R.id.layout_bookshelf_cell1);
            else if (2 == nColumn)
                bookCellLayout0 = (ViewGroup)linearLayout.
                findViewById(R.id.layout_bookshelf_cell2);
            else if (3 == nColumn)
                bookCellLayout0 = (ViewGroup)linearLayout.
                findViewById(R.id.layout_bookshelf_cell3);
            
            if (bookCellLayout0 != null) {
            	final ViewGroup bookCellLayout = bookCellLayout0;
            	final boolean isBuildInBook = isBuildinBookItem(bookItem);

            	ImageButton imageButton = bookCellLayout.findViewById(R.id.btn_book_cover);
                
                if (imageButton != null) {
        			// Covers live in the external storage folder under bookIconName. A missing
        			// file shows the default cover while the icon downloads, and the button is
        			// updated if the file exists afterwards.
        			if (bookItem.bookIconName != null) {
            			String iconFile = String.format("%s/%s",
                      			                FileUtility.getExternalStoragePath(this),
                      			                bookItem.bookIconName);
            			
            			if (FileUtility.isFileExist(iconFile))
            				imageButton.setBackground(new BitmapDrawable(
                                          getResources(), iconFile));
            			else {
                            imageButton.setBackgroundResource(R.drawable.bookcover_default);
                            
				            String szUrlLink = String.format(Locale.getDefault(),
				            					getString(R.string.url_book_icon),
					                            bookItem.bookIconName);
				            final ImageButton btnBookCover = imageButton;

				            new DownloadIconAsyncTask(new DownloadIconAsyncTask.DownloadIconListener() {
				                @Override
								public void onDownloadIconComplete() {
				                	if (FileUtility.isFileExist(iconFile))
				                		btnBookCover.setBackground(new BitmapDrawable(getResources(), iconFile));
								}
				                @Override
								public void onDownloadIconFailure() {
				                }
				            }).execute(new String[] {szUrlLink, iconFile});
            			}
        			} else
        				imageButton.setBackgroundResource(0);
        			
                    imageButton.setOnClickListener(new View.OnClickListener() {      
    		            @Override
    		            public void onClick(View view) {
    		            	// Opening is refused while delete mode is on.
    		            	if (mIsInDeleteMode) {
				        		GlobalHelper.showMessage(MainActivity.this,
				        				                 R.string.msg_end_delete_mode_before_open);
				        		return;
				        	}

                            onPressBookCover(bookItem);
    		            }              	
                    });
                }

                ImageView imageView = bookCellLayout.findViewById(R.id.image_trial_wrapper);

                if (imageView != null) {
                    // The trial wrapper overlay stays only on books that are neither owned nor
                    // have a downloaded trial.
                    if (bookItem.isBookPurchased() || isTrialContentFileReady(bookItem))
                        imageView.setVisibility(View.GONE);
                    else
                        imageView.setVisibility(View.VISIBLE);
                }

                imageView = bookCellLayout.findViewById(R.id.image_book_indicator);

                // Indicator priority: built-in, then explaining owned, then reading owned, then
                // downloaded trial, otherwise none.
                if (imageView != null) {
                    if (isBuildInBook)
                        imageView.setBackgroundResource(R.drawable.label_book04);
                    else if (bookItem.isExplainingCoursePurchased())
                        imageView.setBackgroundResource(R.drawable.label_book02);
                    else if (bookItem.isBasicReadingPurchased())
                        imageView.setBackgroundResource(R.drawable.label_book03);
                    else if (bookItem.isTrialContentOffered() && isTrialContentFileReady(bookItem))
                        imageView.setBackgroundResource(R.drawable.label_book01);
                    else
                        imageView.setBackgroundResource(0);
                }

				imageButton = bookCellLayout.findViewById(R.id.btn_delete_book);

				if (imageButton != null) {
					// Delete is offered only in delete mode and only for something on disk:
					// downloaded content for owned books, the trial folder otherwise.
					boolean bReadable = bookItem.isBookPurchased() ? bookItem.isContentReady() :
							                       isTrialContentFileReady(bookItem);

					imageButton.setVisibility(mIsInDeleteMode && bReadable ?
							                  View.VISIBLE : View.GONE);

					imageButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							confirmToDeleteBook(bookItem);
						}
					});
				}

                TextView textView = bookCellLayout.findViewById(R.id.tv_date_title);

                if (textView != null) {
					// The built-in book is recognized here by its title. Other books show "Mon.
					// YYYY" from their month and year, e.g. month 3 of 2024 gives "Mar. 2024";
					// out-of-range values leave the title empty.
					boolean bIsBuildInBook = bookItem.bookTitleName.compareTo(getString(R.string.buildin_book_title_name)) == 0;

					if (bIsBuildInBook == false) {
						int nBookYear = bookItem.getBookYear();
						int nBookMonth = bookItem.getBookMonth();

						nBookMonth--;

						if (nBookYear > 0 && nBookMonth >= 0 && nBookMonth < MONTH_NAMES.length)
							textView.setText(String.format(Locale.getDefault(), "%s %d",
									MONTH_NAMES[nBookMonth], nBookYear));
					} else
						textView.setText(bookItem.bookTitleName);
				}

                // A live task for this book means a download is running, shown by the progress bar
                // and the active download image.
                DownloadContentFileAsyncTask task = getContentDownloadingTask(bookItem.bookID);
                boolean bIndicate = task != null && task.isCancelled() == false;
                ProgressBar progressBar = bookCellLayout.findViewById(R.id.progress_downloading);

                if (progressBar != null) {
                    if (bIndicate)
                        progressBar.setVisibility(View.VISIBLE);
                    else
                        progressBar.setVisibility(View.INVISIBLE);
                }
                
                imageButton = bookCellLayout.findViewById(R.id.btn_download);

                if (imageButton != null) {
                    // The download button appears only for owned books whose content is missing.
                    if (bookItem.isBookPurchased() && bookItem.isContentReady() == false)
                        imageButton.setVisibility(View.VISIBLE);
                    else
                        imageButton.setVisibility(View.INVISIBLE);

                    imageButton.setBackgroundResource(bIndicate ?
                            R.drawable.h_download_b : R.drawable.h_download_a);

                    imageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        	if (mIsInDeleteMode) {
				        		GlobalHelper.showMessage(MainActivity.this,
				        							   R.string.msg_end_delete_mode_before_download);
				        		return;
				        	}

                            // Built-in content is unpacked from assets; other books start or
                            // cancel their download, and the button image follows whether one is
                            // running afterwards.
                            if (isBuildInBook)
                                copyBuildInContentToStorage(bookItem);
                            else {
                                if (toggleDownloadTask(bookItem.bookID,
                                                       bookItem.bookDeliveryID,
                                                       bookCellLayout))
                                    ((ImageButton)view).setBackgroundResource(
                                            R.drawable.h_download_b);
                                else
                                    ((ImageButton)view).setBackgroundResource(
                                            R.drawable.h_download_a);
                            }
                        }
                    });
                }
            }
        }
        
        if (mScrollViewBookshelf != null)
        	mScrollViewBookshelf.scrollTo(0, 0);
    }

    /**
     * Deletes the book's folder after confirmation: the content folder named by delivery ID for
     * owned books, the trial folder otherwise. Owned books are marked not downloaded; trial
     * readiness is read from disk, so refreshing the cell is enough.
     */
    private void confirmToDeleteBook(final BookItem bookItem) {
		if (bookItem == null)
			return;

		final boolean isPurchasedBook = bookItem.isBookPurchased();
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setMessage(isPurchasedBook ? R.string.msg_confirm_to_delete_purchased_book :
												   R.string.msg_confirm_to_delete_trial_book);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				String bookSkuID = isPurchasedBook ? bookItem.bookDeliveryID : bookItem.bookTrialSkuID;
                String bookPath = String.format("%s/%s", StorageHelper.getAppStoragePath(MainActivity.this), bookSkuID);

                if (FileUtility.isDirectoryExist(bookPath)) {
                    FileUtility.deleteDirectory(bookPath);

                    int nBookItemIndex;

					if (isPurchasedBook) {
						nBookItemIndex = setContentReady(bookItem.bookID, false);

						if (nBookItemIndex >= 0)
							refreshBookItemCell(nBookItemIndex);
					} else {
						nBookItemIndex = getBookItemIndex(bookItem.bookID);

						if (nBookItemIndex >= 0)
							refreshBookItemCell(nBookItemIndex);
					}
                }
			}
		});
		dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		dialogBuilder.create().show();
	}

	/**
	 * Sets the readiness flag of the first book whose ID matches case-insensitively and returns
	 * its index, or -1 when none matches.
	 */
	private int setContentReady(String szBookID, boolean bContentReady) {
    	for (int i = 0; i < mArrayOfBooks.size(); i++) {
    		BookItem anBookItem = mArrayOfBooks.get(i);

    		if (anBookItem.bookID.compareToIgnoreCase(szBookID) == 0) {
				anBookItem.setContentReady(bContentReady);

				return i;
			}
		}

		return -1;
	}

	/**
	 * The built-in book is matched by exact ID from resources.
	 */
	private boolean isBuildinBookItem(BookItem bookItem) {
		if (bookItem == null)
			return false;

		return bookItem.bookID.compareTo(getString(R.string.buildin_book_bid)) == 0;
	}

	// 把內建書的 zip 從 assets 複製到儲存目錄並解壓縮
	private void copyBuildInContentToStorage(final BookItem bookItem) {
		if (bookItem == null)
			return;

		final WaitingDialog waitingDialog = new WaitingDialog(this);

		waitingDialog.startDialog();

		final String szStorageFolder = StorageHelper.getAppStoragePath(this);

		// Copying and unzipping run off the UI thread behind a waiting dialog, and the zip is
		// deleted once unpacked.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The asset is named after the delivery ID, e.g. delivery ID D gives "D.zip".
				String szZipFilename = String.format("%s.zip", bookItem.bookDeliveryID);
				String[] arrayOfFiles = { szZipFilename };

				copyAssetFilesToStorage(szStorageFolder, arrayOfFiles);

				String szDstPath = String.format("%s/%s", szStorageFolder, szZipFilename);

				if (FileUtility.isFileExist(szDstPath)) {
					unzipZippedFile(szDstPath);
					FileUtility.deleteFile(szDstPath);
				}

				// unzip 完成後回到 UI 執行緒更新書櫃
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						waitingDialog.dismissDialog();

						// The book is marked ready and only its own cell is refreshed.
						int nBookItemIndex = setContentReady(bookItem.bookID, true);

						if (nBookItemIndex >= 0)
							refreshBookItemCell(nBookItemIndex);
                    }
                });
            }
        }).start();
    }
	
	/**
	 * The built-in book opens when its catalog exists. Owned books open the PDF catalog when PDF
	 * support is on and a -01-71.xml catalog exists, otherwise the reading catalog; missing
	 * content is reported and any partial folder deleted. Books not owned open the trial dialog.
	 */
	private void onPressBookCover(BookItem bookItem) {
        if (bookItem == null)
        	return;

        if (isBuildinBookItem(bookItem)) {
			if (isPurchasedContentFileReady(bookItem))
				openBuildInContent(bookItem);
			else
				GlobalHelper.showMessage(this, R.string.msg_fail_to_open_buildin_content);
        } else if (bookItem.isBookPurchased()) {
			if (isPurchasedContentFileReady(bookItem)) {
				// Opening counts are kept only when access tracking is enabled.
				if (GlobalHelper.MAG_ACCESS_DATA_ENABLED && mMagAccessDAO != null)
					mMagAccessDAO.increaseOpeningCount(bookItem.bookID);
				
				String szCatalogXML = String.format("%s/%s/%s-01-71.xml",
						                            StorageHelper.getAppStoragePath(this),
						                            bookItem.bookDeliveryID, bookItem.bookDeliveryID);
				
                if ((GlobalBookHelper.PDF_ENABLED && FileUtility.isFileExist(szCatalogXML))) {
                	Intent intent = new Intent(MainActivity.this,
							PdfCatalogActivity.class);
                	
                	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                	
                    Bundle bundle = new Bundle();

                    bundle.putString("DeviceID", mDeviceID);

                    if (mIsEshopLoggedIn)
                    	bundle.putString("EShopAccount", mLoginAccount);

                    bundle.putString("BookID", bookItem.bookID);
                    bundle.putString("BookSkuID", bookItem.bookDeliveryID);
                    bundle.putBoolean("IsExplainingPurchased",
                    					bookItem.isExplainingCoursePurchased());

                    intent.putExtras(bundle);

                    startActivity(intent);
                } else {
                	Intent intent = new Intent(MainActivity.this,
                            ReadingCatalogActivity.class);

                	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    Bundle bundle = new Bundle();

                    bundle.putString("DeviceID", mDeviceID);

                    if (mIsEshopLoggedIn)
                    	bundle.putString("EShopAccount", mLoginAccount);

                    bundle.putString("BookID", bookItem.bookID);
                    bundle.putString("BookSkuID", bookItem.bookDeliveryID);
                    bundle.putBoolean("BookIsTrial",false);
                    bundle.putBoolean("IsExplainingPurchased",
                    				   bookItem.isExplainingCoursePurchased());

                    intent.putExtras(bundle);

                    startActivity(intent);
                }
			} else {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

				dialogBuilder.setMessage(R.string.msg_fail_to_open_purchased_content);
				dialogBuilder.setCancelable(false);
				dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// Removes the incomplete folder so the download button reappears for a
						// fresh download.
						String bookPath = String.format("%s/%s",
								              StorageHelper.getAppStoragePath(MainActivity.this),
				                              bookItem.bookDeliveryID);

						if (FileUtility.isDirectoryExist(bookPath)) {
							FileUtility.deleteDirectory(bookPath);

							int nBookItemIndex = setContentReady(bookItem.bookID, false);

							if (nBookItemIndex >= 0)
								refreshBookItemCell(nBookItemIndex);
						}
					}
				});

				dialogBuilder.create().show();
			}
        } else
            showTrialDialog(bookItem);
	}

	/**
	 * Unzips on a worker thread, then opens the content or reports failure on the UI thread; both
	 * branches close the waiting dialog first.
	 */
	private void unzipAndOpenBuildInContent(final String szZipFilename, final BookItem bookItem) {
		if (szZipFilename == null || bookItem == null)
			return;

		final WaitingDialog waitingDialog = new WaitingDialog(this);

		waitingDialog.startDialog();
        
        new Thread(new Runnable() {
			@Override
			public void run() {
				if (unzipZippedFile(szZipFilename)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							waitingDialog.dismissDialog();

							openBuildInContent(bookItem);
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							waitingDialog.dismissDialog();

							GlobalHelper.showMessage(MainActivity.this,
							                         R.string.msg_fail_to_unzip_buildin_content);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Built-in content always opens as full, non-trial reading with explaining enabled.
	 */
	private void openBuildInContent(BookItem bookItem) {
		Intent intent = new Intent(this, ReadingCatalogActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle = new Bundle();

        bundle.putString("DeviceID", mDeviceID);

        if (mIsEshopLoggedIn)
        	bundle.putString("EShopAccount", mLoginAccount);

        bundle.putString("BookID", bookItem.bookID);
        bundle.putString("BookSkuID", bookItem.bookDeliveryID);
        bundle.putBoolean("BookIsTrial",false);
        bundle.putBoolean("IsExplainingPurchased", true);

        intent.putExtras(bundle);

        startActivity(intent);
	}

    /**
     * Does nothing unless the trial catalog is on disk; then it opens the PDF trial catalog or the
     * reading catalog flagged as trial, both with the trial SKU as book SKU.
     */
    private void openTrialContent(BookItem bookItem) {
		String szCatalogXML;

		if (isTrialContentFileReady(bookItem)) {
			szCatalogXML = String.format("%s/%s/%s-01-71.xml",
					StorageHelper.getAppStoragePath(this),
					bookItem.bookTrialSkuID, bookItem.bookTrialSkuID);

			if ((GlobalBookHelper.PDF_ENABLED && FileUtility.isFileExist(szCatalogXML))) {
				Intent intent = new Intent(MainActivity.this,
						PdfTrialCatalogActivity.class);

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				Bundle bundle = new Bundle();

				bundle.putString("BookID", bookItem.bookID);
				bundle.putString("BookSkuID", bookItem.bookTrialSkuID);

				intent.putExtras(bundle);

				startActivity(intent);
	        } else {
				Intent intent = new Intent(MainActivity.this,
						ReadingCatalogActivity.class);
	            
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            
	            Bundle bundle = new Bundle();

	            bundle.putString("DeviceID", mDeviceID);

	            if (mIsEshopLoggedIn)
	            	bundle.putString("EShopAccount", mLoginAccount);

	            bundle.putString("BookID", bookItem.bookID);
	            bundle.putString("BookSkuID", bookItem.bookTrialSkuID);
	            bundle.putBoolean("BookIsTrial", true);
				bundle.putBoolean("IsExplainingPurchased", false);

	            intent.putExtras(bundle);

	            startActivity(intent);
	        }
		}
    }

    /**
     * Parses a trial book's XML file into track items; returns null for a missing file, a parse
     * error or an empty result.
     */
    private ArrayList<MetaXmlTrackItem> parseTrialBookXml(String szBookDeliveryXML) {
		if (szBookDeliveryXML == null || FileUtility.isFileExist(szBookDeliveryXML) == false)
			return null; 
		
        try {
        	SAXParserFactory spf = SAXParserFactory.newInstance();
        	spf.setNamespaceAware(true);
		    SAXParser sp = spf.newSAXParser();
		    XMLReader reader = sp.getXMLReader();
		    MetaXmlHandler metaXmlHandler = new MetaXmlHandler();

		    disableExternalEntities(reader);
		    
		    reader.setContentHandler(metaXmlHandler);
		    
		    FileInputStream fileInputStream = new FileInputStream(szBookDeliveryXML);
		    InputSource inputSource = new InputSource(fileInputStream);

		    reader.parse(inputSource);
		    
		    ArrayList<MetaXmlTrackItem> arrayOfTrackItems = 
		    		  metaXmlHandler.getArrayOfTrackItems();
		    
		    if (arrayOfTrackItems != null && arrayOfTrackItems.size() > 0)
		    	return arrayOfTrackItems;
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
        
        return null;
	}
	
    /**
     * Finds the book's cell, shows its progress bar and starts the trial download. The task key is
     * the book ID plus "_50", so it never equals the full-content key of the same book, and the
     * zip is named after the trial SKU.
     */
    private void downloadTrialContent(BookItem bookItem) {
    	if (bookItem == null)
    		return;

        int nBookItemIndex = getBookItemIndex(bookItem.bookID);

        if (nBookItemIndex < 0)
        	return;

        int nRow = nBookItemIndex / mNumberOfColumns;
        int nColumn = nBookItemIndex % mNumberOfColumns;

        LinearLayout linearLayout = nRow < mArrayOfBookLayouts.size() ? mArrayOfBookLayouts.get(nRow) : null;

        if (linearLayout == null)
        	return;

        ViewGroup bookCellLayout = null;

        if (nColumn == 0)
            bookCellLayout = (ViewGroup)linearLayout.findViewById(R.id.layout_bookshelf_cell0);
        else if (1 == nColumn)
            bookCellLayout = (ViewGroup)linearLayout.findViewById(R.id.layout_bookshelf_cell1);
        else if (2 == nColumn)
            bookCellLayout = (ViewGroup)linearLayout.findViewById(R.id.layout_bookshelf_cell2);
        else if (3 == nColumn)
            bookCellLayout = (ViewGroup)linearLayout.findViewById(R.id.layout_bookshelf_cell3);

        if (bookCellLayout == null)
        	return;

        ProgressBar progressBar = bookCellLayout.findViewById(R.id.progress_downloading);
        
        if (progressBar == null)
        	return;
        
        progressBar.setVisibility(View.VISIBLE);

		String szTrialBookID = String.format(Locale.getDefault(),
				"%s%s", bookItem.bookID, "_50");

        toggleDownloadTask(szTrialBookID,
	              bookItem.bookTrialSkuID, bookCellLayout);
    }

    /**
     * After a purchase, deletes the book's trial folder, found through the trial SKU stored for
     * the book ID.
     */
    private void removeTrialContent(String szBookID) {
    	if (szBookID == null || szBookID.length() == 0)
    		return;

    	if (mPurchasedDAO == null)
    		return;

    	String szTrialSkuID = mPurchasedDAO.getTrialSkuFromBookID(szBookID);

    	if (szTrialSkuID != null && szTrialSkuID.length() > 0) {
			String szBookPath = String.format("%s/%s",
					StorageHelper.getAppStoragePath(this), szTrialSkuID);

			if (FileUtility.isDirectoryExist(szBookPath))
				FileUtility.deleteDirectory(szBookPath);
		}
    }

    /**
     * Marks the first book with a matching ID as owned, with or without explaining, and refreshes
     * its cell; returns its index, or -1 when the book is not on the current shelf.
     */
    private int setBookshelfItemPurchased(String szBookID, boolean bExplainingPurchased) {
		if (szBookID == null || szBookID.length() == 0)
			return -1;

		BookItem bookItem;

		for (int i = 0; i < mArrayOfBooks.size(); i++) {
			bookItem = mArrayOfBooks.get(i);

			if (bookItem.bookID.compareToIgnoreCase(szBookID) == 0) {
				bookItem.setPurchased(bExplainingPurchased);

				refreshBookItemCell(i);

				return i;
			}
		}

		return -1;
	}

	/**
	 * Counterpart used on logout: clears ownership and refreshes the cell.
	 */
	private int setBookshelfItemNotPurchased(String szBookID) {
		if (szBookID == null || szBookID.length() == 0)
			return -1;

		BookItem bookItem;

		for (int i = 0; i < mArrayOfBooks.size(); i++) {
			bookItem = mArrayOfBooks.get(i);

			if (bookItem.bookID.compareToIgnoreCase(szBookID) == 0) {
				bookItem.setNotPurchased();

				refreshBookItemCell(i);

				return i;
			}
		}

		return -1;
	}

	/**
	 * Lighter than reloadBookshelfCells: updates only the trial wrapper, indicator, download and
	 * delete buttons of one cell, leaving cover and title. An index outside the list or a row that
	 * was not inflated does nothing.
	 */
	private void refreshBookItemCell(int nBookItemIndex) {
		if (nBookItemIndex < 0 || nBookItemIndex >= mArrayOfBooks.size())
			return;

		final BookItem bookItem = mArrayOfBooks.get(nBookItemIndex);

		if (bookItem == null)
			return;

		int nRow = nBookItemIndex / mNumberOfColumns;
		int nColumn = nBookItemIndex % mNumberOfColumns;
		LinearLayout layout = nRow < mArrayOfBookLayouts.size() ? mArrayOfBookLayouts.get(nRow) : null;

		if (layout == null)
			return;

		ViewGroup bookCellLayout = null;

		if (nColumn == 0)
			bookCellLayout = (ViewGroup)layout.findViewById(R.id.layout_bookshelf_cell0);
		else if (1 == nColumn)
			bookCellLayout = (ViewGroup)layout.findViewById(R.id.layout_bookshelf_cell1);
		else if (2 == nColumn)
			bookCellLayout = (ViewGroup)layout.findViewById(R.id.layout_bookshelf_cell2);
		else if (3 == nColumn)
			bookCellLayout = (ViewGroup)layout.findViewById(R.id.layout_bookshelf_cell3);

		if (bookCellLayout != null) {
			ImageView imageView = bookCellLayout.findViewById(R.id.image_trial_wrapper);

			if (imageView != null) {
				if (bookItem.isBookPurchased() || isTrialContentFileReady(bookItem))
					imageView.setVisibility(View.GONE);
				else
					imageView.setVisibility(View.VISIBLE);
			}

			imageView = bookCellLayout.findViewById(R.id.image_book_indicator);

			if (imageView != null) {
				if (isBuildinBookItem(bookItem))
					imageView.setBackgroundResource(R.drawable.label_book04);
				else if (bookItem.isExplainingCoursePurchased())
					imageView.setBackgroundResource(R.drawable.label_book02);
				else if (bookItem.isBasicReadingPurchased())
					imageView.setBackgroundResource(R.drawable.label_book03);
				else if (bookItem.isTrialContentOffered() && isTrialContentFileReady(bookItem))
					imageView.setBackgroundResource(R.drawable.label_book01);
				else
					imageView.setBackgroundResource(0);
			}

			ImageButton imageButton = bookCellLayout.findViewById(R.id.btn_download);

			if (imageButton != null) {
				// The download image is reset to idle, since this refresh does not look up running
				// tasks.
				if (bookItem.isBookPurchased() && bookItem.isContentReady() == false) {
					imageButton.setVisibility(View.VISIBLE);
					imageButton.setBackgroundResource(R.drawable.h_download_a);
				} else
					imageButton.setVisibility(View.INVISIBLE);
			}

			imageButton = bookCellLayout.findViewById(R.id.btn_delete_book);

			if (imageButton != null) {
				boolean bReadable = bookItem.isBookPurchased() ? bookItem.isContentReady() :
						isTrialContentFileReady(bookItem);

				imageButton.setVisibility(mIsInDeleteMode && bReadable ?
						View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Case-insensitive linear search; -1 for null, empty or absent IDs.
	 */
	private int getBookItemIndex(String szBookID) {
		if (szBookID == null || szBookID.length() == 0)
			return -1;

		for (int i = 0; i < mArrayOfBooks.size(); i++) {
			BookItem bookItem = mArrayOfBooks.get(i);

			if (bookItem.bookID.compareToIgnoreCase(szBookID) == 0)
				return i;
		}

		return -1;
	}

	/**
	 * Builds the purchase panel for a book not yet owned: description page, cover, trial button
	 * and three buy buttons. Each buy button queries its product details asynchronously and keeps
	 * them in its view tag, so a click before the answer arrives shows a message instead of a
	 * purchase.
	 */
	private void showTrialDialog(final BookItem bookItem) {
        if (bookItem == null)
        	return;

		if (bookItem.isBookPurchased())
			return;

        LayoutInflater inflater = getLayoutInflater();
        RelativeLayout layoutTrial =
                (RelativeLayout)inflater.inflate(R.layout.layout_trial_panel, null);

        if (layoutTrial == null)
        	return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(layoutTrial);
        builder.setCancelable(true);

        final AlertDialog dialogBox = builder.create();

        dialogBox.show();

		Window window = dialogBox.getWindow();

		if (window != null)
			window.setBackgroundDrawableResource(android.R.color.transparent);

		WebView webView = layoutTrial.findViewById(R.id.webview_description);

        if (webView != null) {
        	// Offline, an empty page is loaded so the description area stays blank.
        	if (GlobalHelper.isNetworkAvailable(this)) {
            	String szUrlLink = String.format(Locale.getDefault(),
                		 getString(R.string.url_book_description),
                         getString(R.string.renberio_domain_name),
                         bookItem.bookID);

                webView.loadUrl(szUrlLink);
			} else
				webView.loadDataWithBaseURL("file:///android_asset/", "", "text/html", "utf-8", "");

            webView.setBackgroundColor(0);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
        
        ImageButton imageButton = (ImageButton)layoutTrial.findViewById(R.id.btn_close);

        if (imageButton != null) {
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogBox.dismiss();
                }
            });
        }
        
        ImageView imageView = (ImageView)layoutTrial.findViewById(R.id.image_book_cover);
        
        if (imageView != null) {
            String iconFile = String.format("%s/%s",
            		FileUtility.getExternalStoragePath(this), bookItem.bookIconName);

            if (FileUtility.isFileExist(iconFile))
            	imageView.setBackground(new BitmapDrawable(getResources(), iconFile));
        }
        
        Button button = layoutTrial.findViewById(R.id.btn_trial);

        if (button != null) {
        	final boolean isTrialContentReady = isTrialContentFileReady(bookItem);

            // Enabled when a trial is on disk, to open it, or offered, to download it; otherwise
            // disabled with the no-trial label.
            if (isTrialContentReady || bookItem.isTrialContentOffered()) {
				button.setEnabled(true);

				if (isTrialContentReady) {
					button.setText(getString(R.string.open_trial));
					button.setTextColor(OPEN_TRIAL_TEXT_COLOR);
				} else {
					button.setText(getString(R.string.download_trial));
					button.setTextColor(DOWNLOAD_TRIAL_TEXT_COLOR);
				}

				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialogBox.dismiss();

						if (isTrialContentReady) {
							if (GlobalHelper.MAG_ACCESS_DATA_ENABLED && mMagAccessDAO != null) {
								// Trial openings are counted under the book ID plus "_50", apart
								// from full openings.
								String trialBookID = String.format(Locale.getDefault(), "%s%s",
										bookItem.bookID, "_50");

								mMagAccessDAO.increaseOpeningCount(trialBookID);
							}

							openTrialContent(bookItem);
						} else
							downloadTrialContent(bookItem);
					}
				});
			} else {
				button.setEnabled(false);
				button.setText(getString(R.string.offer_no_trial));
				button.setTextColor(OFFER_NO_TRIAL_TEXT_COLOR);
			}
		}

		final Button btnSubscribe = layoutTrial.findViewById(R.id.btn_subscribe);

		if (btnSubscribe != null) {
			queryInAppSkuDetails(getString(R.string.subscription_product_id_1_year),
								 BillingClient.ProductType.SUBS,
					new QueryProductCallback() {
				@Override
				public void onQuerySucceed(ProductDetails productDetails) {
					if (productDetails == null)
						return;

					btnSubscribe.setTag(productDetails);
				}

				@Override
				public void onQueryFailure() {
				}
			});
            btnSubscribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogBox.dismiss();

                    // Without a device ID the subscription could not be verified later, so it is
                    // refused up front.
                    if (mDeviceID == null || mDeviceID.length() == 0) {
                    	GlobalHelper.showMessage(MainActivity.this, R.string.msg_fail_to_subcribe_because_no_device_id);
						return;
					}

					ProductDetails productDetails = (ProductDetails)view.getTag();

					if (productDetails != null)
						launchSubscribePanel(productDetails);
					else {
						GlobalHelper.showMessage(MainActivity.this,
								R.string.msg_cannot_query_subscription_sku_details);
					}
                }
            });
        }

		final Button btnPurchaseAll = (Button)layoutTrial.findViewById(R.id.btn_purchase_reading_explaining);

        if (btnPurchaseAll != null) {
			if (bookItem.bookID != null && bookItem.bookID.length() > 0) {
				// The reading-plus-explaining SKU is the lower-cased book ID plus "_1", e.g.
				// "S202403" gives "s202403_1".
				String szSKU = String.format("%s%s",
						bookItem.bookID.toLowerCase(), IN_APP_READING_EXPLAINING_POSTFIX);

				queryInAppSkuDetails(szSKU, BillingClient.ProductType.INAPP,
						new QueryProductCallback() {
					@Override
					public void onQuerySucceed(ProductDetails productDetails) {
						if (productDetails == null)
							return;

						btnPurchaseAll.setTag(productDetails);

						ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();

						if (offerDetails != null) {
							String szPriceDisplay = offerDetails.getFormattedPrice();

							// Drops a trailing ".00" from the store price, e.g. "$3.00" shows as
							// "$3".
							if (szPriceDisplay.substring(szPriceDisplay.length() - 3).
									equalsIgnoreCase(".00"))
								szPriceDisplay = szPriceDisplay.substring(0, szPriceDisplay.length() - 3);

							String szButtonText = String.format(Locale.getDefault(), "%s\n%s",
									getString(R.string.reading_explaining_price_label),
									szPriceDisplay);

							btnPurchaseAll.setText(szButtonText);
						}
					}

					@Override
					public void onQueryFailure() {
					}
				});
			}

			btnPurchaseAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogBox.dismiss();

					ProductDetails productDetails = (ProductDetails)view.getTag();

					if (productDetails != null)
						onPressPurchaseButton(productDetails);
					else {
						// The message tells apart no network from a failed or unfinished query.
						if (GlobalHelper.isNetworkAvailable(MainActivity.this) == false) {
							GlobalHelper.showMessage(MainActivity.this,
									R.string.msg_no_network_connection_to_query_price);
						} else {
							GlobalHelper.showMessage(MainActivity.this,
									R.string.msg_cannot_query_inapp_sku_details);
						}
					}
                }
            });
        }

		final Button btnPurchaseReading = (Button)layoutTrial.findViewById(R.id.btn_purchase_reading_only);

		if (btnPurchaseReading != null) {
			if (bookItem.bookID != null && bookItem.bookID.length() > 0) {
				// The reading-only SKU is the lower-cased book ID with no suffix.
				String szSKU = bookItem.bookID.toLowerCase();

				queryInAppSkuDetails(szSKU, BillingClient.ProductType.INAPP,
						new QueryProductCallback() {
					@Override
					public void onQuerySucceed(ProductDetails productDetails) {
						if (productDetails == null)
							return;

						btnPurchaseReading.setTag(productDetails);

						ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();

						if (offerDetails != null) {
							String szPriceDisplay = offerDetails.getFormattedPrice();

							if (szPriceDisplay.substring(szPriceDisplay.length() - 3).
									equalsIgnoreCase(".00"))
								szPriceDisplay = szPriceDisplay.substring(0, szPriceDisplay.length() - 3);

							String szButtonText = String.format(Locale.getDefault(), "%s\n%s",
									getString(R.string.reading_price_label),
									szPriceDisplay);

							btnPurchaseReading.setText(szButtonText);
						}
					}

					@Override
					public void onQueryFailure() {
					}
				});
			}

			btnPurchaseReading.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialogBox.dismiss();

					ProductDetails productDetails = (ProductDetails)view.getTag();

					if (productDetails != null)
						onPressPurchaseButton(productDetails);
					else {
						if (GlobalHelper.isNetworkAvailable(MainActivity.this) == false) {
							GlobalHelper.showMessage(MainActivity.this,
									R.string.msg_no_network_connection_to_query_price);
						} else {
							GlobalHelper.showMessage(MainActivity.this,
									R.string.msg_cannot_query_inapp_sku_details);
						}
					}
				}
			});
		}
    }

    /**
     * Starts the Play purchase flow for one product. The purchase result arrives in
     * _purchaseUpdateListener, while an immediate already-owned or unavailable code is shown here.
     */
    private void onPressPurchaseButton(ProductDetails productDetails) {
		if (productDetails != null) {
			BillingFlowParams.ProductDetailsParams productDetailsParams =
					BillingFlowParams.ProductDetailsParams.newBuilder().
							setProductDetails(productDetails).build();

			List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

			productDetailsParamsList.add(productDetailsParams);

			BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().
					setProductDetailsParamsList(productDetailsParamsList).build();

			BillingResult billingResult = mBillingClient.launchBillingFlow(this, billingFlowParams);
			int nResponseCode = billingResult.getResponseCode();

			if (BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED == nResponseCode)
				GlobalHelper.showMessage(this, R.string.msg_purchase_already_owned_item);
			else if (BillingClient.BillingResponseCode.ITEM_UNAVAILABLE == nResponseCode)
				GlobalHelper.showMessage(this, R.string.msg_purchase_unavailable_item);
		}
	}

    /**
     * Needs network; shows a waiting dialog while the yearly subscription's details are fetched,
     * then opens the subscribe panel.
     */
    private void queryThenLaunchSubscribePanel() {
		if (GlobalHelper.isNetworkAvailable(this) == false) {
			GlobalHelper.showMessage(this, R.string.msg_no_network_connection_to_subscribe);
			return;
		}

		final WaitingDialog waitingDialog = new WaitingDialog(this,
						getString(R.string.msg_wait_for_query_subscription));

		waitingDialog.startDialog();

		queryInAppSkuDetails(getString(R.string.subscription_product_id_1_year),
							 BillingClient.ProductType.SUBS,
							 new QueryProductCallback() {
			@Override
			public void onQuerySucceed(ProductDetails productDetails) {
				waitingDialog.dismissDialog();

				if (productDetails != null)
					launchSubscribePanel(productDetails);
			}

			@Override
			public void onQueryFailure() {
				waitingDialog.dismissDialog();

				GlobalHelper.showMessage(MainActivity.this,
						R.string.msg_cannot_query_subscription_sku_details);
			}
		});
	}

	/**
	 * Shows the first pricing phase of the first offer as the price, trimmed like the book prices,
	 * and tells the panel whether purchased issues beyond the latest one exist. The panel replies
	 * through onPressSubscribeButton.
	 */
	private void launchSubscribePanel(ProductDetails productDetails) {
		if (productDetails == null)
			return;

		List<ProductDetails.SubscriptionOfferDetails> arrayOfOffers =
				productDetails.getSubscriptionOfferDetails();

		if (arrayOfOffers == null || arrayOfOffers.size() == 0)
			return;

		ProductDetails.SubscriptionOfferDetails offerDetails = arrayOfOffers.get(0);

		if (offerDetails == null)
			return;

		List<ProductDetails.PricingPhase> arrayOfPricingPhases =
				offerDetails.getPricingPhases().getPricingPhaseList();

		ProductDetails.PricingPhase pricingPhase = arrayOfPricingPhases.get(0);
		String szPriceDisplay = pricingPhase.getFormattedPrice();

		if (szPriceDisplay.substring(szPriceDisplay.length() - 3).
				equalsIgnoreCase(".00"))
			szPriceDisplay = szPriceDisplay.substring(0, szPriceDisplay.length() - 3);

		boolean isAnyUnpublishedItemAvailable = isAnyUnpublishedItemAvailable();
		SubscribeDialog dialog = SubscribeDialog.newInstance(szPriceDisplay,
						                                     isAnyUnpublishedItemAvailable);

		dialog.setDelegate(this);
		dialog.setSubscribeProductDetails(productDetails);
		dialog.show(getSupportFragmentManager(),"Subscription Dialog");
	}

	/**
	 * Subscription purchases carry an offer token in the billing flow; the first offer's token is
	 * used when present. An already-owned code means a subscription is running.
	 */
	@Override
	public void onPressSubscribeButton(ProductDetails productDetails) {
		if (productDetails == null) {
			GlobalHelper.showMessage(this, R.string.msg_subscribe_unavailable_item);
			return;
		}

		String szOfferToken = null;

		List<ProductDetails.SubscriptionOfferDetails> arrayOfOffers =
				productDetails.getSubscriptionOfferDetails();

		if (arrayOfOffers != null && arrayOfOffers.size() > 0) {
			ProductDetails.SubscriptionOfferDetails offerDetails = arrayOfOffers.get(0);

			szOfferToken = offerDetails.getOfferToken();
		}

		BillingFlowParams.ProductDetailsParams.Builder productParamsBuilder =
				BillingFlowParams.ProductDetailsParams.newBuilder();

		productParamsBuilder.setProductDetails(productDetails);

		if (szOfferToken != null)
			productParamsBuilder.setOfferToken(szOfferToken);

		BillingFlowParams.ProductDetailsParams productDetailsParams = productParamsBuilder.build();

		List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

		productDetailsParamsList.add(productDetailsParams);

		BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().
				setProductDetailsParamsList(productDetailsParamsList).build();

		BillingResult billingResult = mBillingClient.launchBillingFlow(this, billingFlowParams);
		int nResponseCode = billingResult.getResponseCode();

		if (BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED == nResponseCode)
			GlobalHelper.showMessage(this, R.string.during_subscription);
		else if (BillingClient.BillingResponseCode.ITEM_UNAVAILABLE == nResponseCode)
			GlobalHelper.showMessage(this, R.string.msg_subscribe_unavailable_item);
	}

	/**
	 * Starts or cancels the download of one book and wires its cell views to the result. Returns
	 * true when a download was started and false when one was cancelled or inputs were missing.
	 */
	private boolean toggleDownloadTask(final String szBookID, String szContentID, ViewGroup bookCellLayout) {
        if (szBookID == null)
            return false;

		if (bookCellLayout == null)
			return false;

		// These views are captured now, so the listener updates this cell even if the shelf is not
		// redrawn.
		final ProgressBar progressBar = (ProgressBar)bookCellLayout.findViewById(R.id.progress_downloading);
		final ImageButton imageButton = (ImageButton)bookCellLayout.findViewById(R.id.btn_download);
		final ImageView imageTrialWrapper = (ImageView)bookCellLayout.findViewById(R.id.image_trial_wrapper);
		final ImageView imageBookIndicator = (ImageView)bookCellLayout.findViewById(R.id.image_book_indicator);

		return downloadContentFile(szBookID, szContentID, progressBar,
				new DownloadContentFileAsyncTask.DownloadContentFileListener() {
            @Override
            public void onDownloadContentFileCompleted(DownloadContentFileAsyncTask task) {
                // Finished tasks leave the list so a later tap starts a fresh download.
                mDownloadContentTasks.remove(task);

				// A trial completion reveals the trial label; a full completion marks the book
				// downloaded and hides the download button.
				if (BookItem.isTrialBook(szBookID)) {
					if (progressBar != null)
						progressBar.setVisibility(View.INVISIBLE);

					if (imageTrialWrapper != null)
						imageTrialWrapper.setVisibility(View.GONE);

					if (imageBookIndicator != null)
						imageBookIndicator.setBackgroundResource(R.drawable.label_book01);
				} else {
					setContentReady(szBookID, true);

					if (progressBar != null)
						progressBar.setVisibility(View.INVISIBLE);

					if (imageButton != null) {
						imageButton.setVisibility(View.INVISIBLE);
						imageButton.setBackgroundResource(R.drawable.h_download_a);
					}
				}

                // Download time is kept per task key, so trials are tracked under the "_50" ID.
                if (GlobalHelper.MAG_ACCESS_DATA_ENABLED && mMagAccessDAO != null)
                    mMagAccessDAO.updateDownloadTime(szBookID);
            }

            @Override
            public void onDownloadContentFileFailure(DownloadContentFileAsyncTask task, String alertMsg) {
                mDownloadContentTasks.remove(task);

				if (progressBar != null)
					progressBar.setVisibility(View.INVISIBLE);

				if (imageButton != null)
					imageButton.setBackgroundResource(R.drawable.h_download_a);

                new AlertDialog.Builder(MainActivity.this).
                setTitle(getString(R.string.app_name)).
                setMessage(alertMsg).
                setCancelable(false).
                setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }

            // Cancelled tasks are removed from the list by the code that cancels them, so only the
            // views are reset here.
            @Override
            public void onDownloadContentFileCancelled(DownloadContentFileAsyncTask task) {
				if (progressBar != null)
					progressBar.setVisibility(View.INVISIBLE);

				if (imageButton != null)
					imageButton.setBackgroundResource(R.drawable.h_download_a);
            }
        });
    }
    
	/**
	 * A second call for the same book cancels the running task and returns false. Otherwise a new
	 * task writes <storage>/<contentID>.zip, is registered in mDownloadContentTasks and true is
	 * returned.
	 */
	private boolean downloadContentFile(final String szBookID, String szContentID, ProgressBar progressBar,
									 DownloadContentFileAsyncTask.DownloadContentFileListener listener) {
        if (szBookID == null)
            return false;

        DownloadContentFileAsyncTask task = getContentDownloadingTask(szBookID);

        if (task != null) {
            task.cancel(true);
            mDownloadContentTasks.remove(task);
            return false;
        }

		String szBookCode;
		// Example for the installer check: book ID "S202403" is requested as "S202403" when
		// installed from Play and as "S202403X" otherwise.
		String szPackageName = GlobalHelper.getAppInstallerPackageName(this);

		if (szPackageName != null && szPackageName.compareToIgnoreCase(
				getString(R.string.google_play_package_name)) == 0)
			szBookCode = szBookID;
		else			// 非 Google Play Store 安裝者，書號後加 X
			szBookCode = String.format("%sX", szBookID);

        String szUrlLink = String.format(Locale.getDefault(),
                	         getString(R.string.url_download_content_file),
                         getString(R.string.renberio_domain_name),
                         szBookCode);
        String szContentZipFile = String.format(Locale.getDefault(), "%s/%s.zip",
        		         StorageHelper.getAppStoragePath(this), szContentID);

		task = new DownloadContentFileAsyncTask(this, szBookID, progressBar, listener);
		// The thread-pool executor lets several books download at once instead of one after
		// another.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { szUrlLink, szContentZipFile });

        mDownloadContentTasks.add(task);

		return true;
	}

	/**
	 * First task whose book ID matches case-insensitively, or null.
	 */
	private DownloadContentFileAsyncTask getContentDownloadingTask(String szBookID) {
		for (DownloadContentFileAsyncTask task : mDownloadContentTasks) {
			if (task.getBookID().equalsIgnoreCase(szBookID))
				return task;
		}

		return null;
	}

	/**
	 * Cancels every running download and empties the list; returns whether any were listed.
	 */
	private boolean cancelAllDownloadingTasks() {
        boolean bCleared = mDownloadContentTasks.size() > 0;

        for (DownloadContentFileAsyncTask task : mDownloadContentTasks)
            task.cancel(true);

        mDownloadContentTasks.clear();

        return bCleared;
    }

    /**
     * Saves the account and nickname, switches the member button to its logged-in look, then
     * requests the account's orders to restore shop purchases. The login message is shown whether
     * or not the order request succeeds.
     */
    @Override
    public void onLoginSuccessfully(String szMember, String szNickname, String szToken) {
		mLoginAccount = szMember;
        mNickname = szNickname;
		mIsEshopLoggedIn = true;

		SharedPreferences sharedPref = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(MEMBER_ACCOUNT, mLoginAccount);
        editor.putString(MEMBER_NICKNAME, mNickname);
        editor.putBoolean(IS_LOGGED_IN_KEY, mIsEshopLoggedIn);
        editor.apply();

        if (mBtnEshopMember != null)
            mBtnEshopMember.setBackgroundResource(R.drawable.memberout);

        if (mTextViewMemberName != null) {
            String szNickname2 = mNickname == null ? "" : mNickname;

            mTextViewMemberName.setText(szNickname2);
            mTextViewMemberName.setTextColor(ContextCompat.getColor(this,R.color.logged_in_member_name));
        }

		int nAppType = getAppBookType();
		String szUrlLink = getString(R.string.url_sc_get_order_list);
		String szPostDataFormat = getString(R.string.sc_get_order_post_format);
		String szPostData = String.format(Locale.US, szPostDataFormat, Uri.encode(szMember), nAppType,
                                          mDeviceID, szToken);

		GenericPostRequestAsyncTask task =
			 new GenericPostRequestAsyncTask(this, new GenericPostRequestAsyncTask.GenericPostRequestListener() {
	        @Override
			public void onGenericPostRequestSuccessfully(String orderListResult) {
	            onObtainedEShopOrders(orderListResult);
                GlobalHelper.showMessage(MainActivity.this, R.string.msg_login_successfully);
	        }

	        @Override
			public void onGenericPostRequestConnectionFailure() {
                GlobalHelper.showMessage(MainActivity.this, R.string.msg_login_successfully);
	        }
	    }, getString(R.string.msg_wait_for_get_order_list));
		
		task.execute(new String[] { szUrlLink, szPostData });
    }

    /**
     * Maps the store ID resource to the number compared with each order's BOOKID_TYPE: "LT" is 1,
     * "SC" is 2, "AD" is 3, anything else 0.
     */
    private int getAppBookType() {
        String szBookID = getString(R.string.store_id);
        int nAppType = 0;

        if (szBookID.compareTo("LT") == 0)
            nAppType = 1;
        else if (szBookID.compareTo("SC") == 0)
            nAppType = 2;
        else if (szBookID.compareTo("AD") == 0)
            nAppType = 3;

        return nAppType;
    }

    /**
     * Parses the shop's JSON reply, read as {"DATA":[{"ERROR":0,"ORDERS":[...]}]}. Returns true
     * only when ERROR is 0 and every order was read. Cancelled orders and orders of another book
     * type are skipped; each remaining order is restored from its start month and number of
     * issues.
     */
    private boolean onObtainedEShopOrders(String szOrderListResult) {
		if (szOrderListResult == null || szOrderListResult.length() <= 0)
			return false;

		JSONObject rootObject = null;
		boolean bResult = false;

		try {
			rootObject = new JSONObject(szOrderListResult);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (rootObject == null)
			return bResult;

        try {
            JSONArray jsonArray = rootObject.getJSONArray("DATA");
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            int nError = jsonObject.getInt("ERROR");

            if (nError == 0) {
                JSONArray orderArray = jsonObject.getJSONArray("ORDERS");
                JSONObject orderObject;
                int i, nOrderType, nAppType, nCancelOrderFlag, nAppPeriods;
                String szOrderDate;
				int nAppType2 = getAppBookType();

                // nAppType is reused here as the order count, while nAppType2 holds the type.
                for (i = 0, nAppType = orderArray.length(); i < nAppType; i++) {
                    orderObject = orderArray.getJSONObject(i);
                    nCancelOrderFlag = orderObject.getInt("CANCEL_ORDER_FLAG");

                    if (nCancelOrderFlag != 0)            // 已取消的訂單
                        continue;

                    nOrderType = orderObject.getInt("BOOKID_TYPE");

                    if (nAppType2 != nOrderType)         // 雜誌種類不對
                        continue;

                    szOrderDate = orderObject.getString("APP_BEGIN_YEAR_MONTH");
                    nAppPeriods = orderObject.getInt("APP_NUMBER_OF_PERIODS");

                    restoreEShopOrder(szOrderDate, nAppPeriods);
                }

                bResult = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

		return bResult;
	}

	/**
	 * Reads szYearMonth as yyyymm and records that many consecutive issues as fully owned with
	 * source 2. E.g. "202311" with 3 gives the store ID plus 202311, 202312 and 202401.
	 */
	private void restoreEShopOrder(String szYearMonth, int nQtyOfOrders) {
	    if (mPurchasedDAO == null)
	    	return;

		if (szYearMonth == null || szYearMonth.length() != 6)
			return;

		int nYear = 0, nMonth = 0;

		try {
			nYear = Integer.valueOf(szYearMonth.substring(0, 4));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		try {
			nMonth = Integer.valueOf(szYearMonth.substring(4, 6));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

        // An unparsable year or month leaves 0 and stops here.
        if (nYear <= 0 || nMonth <= 0)
        	return;

        for (int i = 0; i < nQtyOfOrders; i++) {
            String szBookID = String.format(Locale.US, "%s%04d%02d",
                    getString(R.string.store_id), nYear, nMonth);

            mPurchasedDAO.addPurchasedItem(szBookID, true, 2);

			removeTrialContent(szBookID);
            setBookshelfItemPurchased(szBookID, true);

            nMonth++;

            // Month 13 wraps to January of the next year.
            if (13 == nMonth) {
            	nMonth = 1;
            	nYear++;
			}
        }
	}

	/**
	 * Undoes shop-sourced ownership on logout. A record whose only source is bit 2 is removed
	 * together with its content folder and shelf state; a record with other sources keeps them and
	 * only loses bit 2.
	 */
	private void removeEShopPurchasedItems() {
	    if (mPurchasedDAO == null)
	    	return;

        ArrayList<PurchasedItem> arrayOfAscendingPurchasedItems =
                mPurchasedDAO.getArrayOfAscendingPurchasedItems();

        if (arrayOfAscendingPurchasedItems != null &&
        	arrayOfAscendingPurchasedItems.size() > 0) {
            for (PurchasedItem purchasedItem : arrayOfAscendingPurchasedItems) {
            	if ((purchasedItem.sourceFlags & 2) == 0)
            		continue;

            	if (2 == purchasedItem.sourceFlags) {
                    mPurchasedDAO.removePurchasedItem(purchasedItem.bookID);
                    setBookshelfItemNotPurchased(purchasedItem.bookID);

                    String szBookSkuID = mPurchasedDAO.getSkuFromBookID(purchasedItem.bookID);

                    if (szBookSkuID != null) {
                        String szBookPath = String.format("%s/%s",
                                StorageHelper.getAppStoragePath(this), szBookSkuID);

                        if (FileUtility.isDirectoryExist(szBookPath))
                            FileUtility.deleteDirectory(szBookPath);
                    }
                } else {
                	purchasedItem.sourceFlags &= ~2;
                	mPurchasedDAO.updatePurchasedItem(purchasedItem);
                	setBookshelfItemPurchased(purchasedItem.bookID,
                					purchasedItem.isExplainingPurchased);
                }
            }
        }
    }

    /**
     * Clears account state and preferences, restores the sign-in look, then removes purchases that
     * came only from the shop.
     */
    private void doLogout() {
		mLoginAccount = null;
		mNickname = null;
        mIsEshopLoggedIn = false;

        SharedPreferences sharedPref = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(MEMBER_ACCOUNT, null);
        editor.putString(MEMBER_NICKNAME, null);
        editor.putBoolean(IS_LOGGED_IN_KEY, false);
        editor.apply();

        if (mBtnEshopMember != null)
        	mBtnEshopMember.setBackgroundResource(R.drawable.memberin);

		if (mTextViewMemberName != null) {
			mTextViewMemberName.setText(R.string.sign_in);
			mTextViewMemberName.setTextColor(Color.BLACK);
		}

        removeEShopPurchasedItems();

        GlobalHelper.showMessage(this, R.string.msg_logout_successfully);
    }

    private void confirmToLogout() {
		// Downloads are cancelled before asking, since logout may delete content folders.
		cancelAllDownloadingTasks();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.msg_confirm_to_logout);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				doLogout();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Status 1 opens the survey page built from a format with member and token; status 2 opens
	 * code entry; other values do nothing.
	 */
	@Override
	public void onCheckMemberSucceeded(int nStatus, String szMember, String szToken) {
		if (1 == nStatus) {
			String szSurveyingLink = getString(R.string.url_sc_product_survey);
			String szUrlAddress = String.format(Locale.getDefault(),
                    szSurveyingLink, szMember, szToken);

			Intent intent = new Intent(this, GenericWebActivity.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			Bundle bundle = new Bundle();

			bundle.putString("UrlAddress", szUrlAddress);
			intent.putExtras(bundle);

			startActivity(intent);
		} else if (2 == nStatus) {
			InputPCodeDialog dialog = InputPCodeDialog.newInstance(mDeviceID, szMember);

			dialog.setListener(MainActivity.this);
			dialog.show(getSupportFragmentManager(),"PCode Dialog");
		}
	}

	/**
	 * Records each non-empty ID from the comma list with source 4; only IDs for which
	 * addPurchasedItem returns true drop their trial and update their cell. The success message is
	 * shown in any case.
	 */
	@Override
	public void onRegisterPCodeSuccessfully(String szPCodeBookIDs) {
		if (szPCodeBookIDs == null || szPCodeBookIDs.length() == 0)
			return;

		if (mPurchasedDAO == null)
			return;

		String[] arrayOfBookIDs = szPCodeBookIDs.split(",");

		for (String szBookID : arrayOfBookIDs) {
			if (szBookID == null || szBookID.length() <= 0)
				continue;

			if (mPurchasedDAO.addPurchasedItem(szBookID, true, 4)) {
				removeTrialContent(szBookID);
				setBookshelfItemPurchased(szBookID, true);
			}
		}

		GlobalHelper.showMessage(this, R.string.msg_register_pcode_successfully);
	}

	@Override
	public void onRegisterPCodeFailed(String szAlertMsg) {
		// A null message or "0" is treated as needing no alert.
		if (szAlertMsg == null || szAlertMsg.compareTo("0") == 0)
			return;

		GlobalHelper.showMessageString(this, szAlertMsg);
	}

	/**
	 * Deletes regular files ending in .zip directly inside the folder; subfolders are not entered.
	 */
	private void removePreviousZipFiles(String szStorageFolder) {
		File dir = new File(szStorageFolder);

		if (dir.isDirectory() == false)
			return;

		String [] children = dir.list();

		if (children == null)
			return;

		for (String filename : children) {
			File file = new File(dir, filename);

			if (file.isFile() == false)
				continue;

			if (filename.endsWith(".zip"))
				file.delete();
		}
	}

	/**
	 * Copies each named asset into the folder, creating the folder when missing (one level only).
	 * A failing file is logged and the remaining files are still copied.
	 */
	private void copyAssetFilesToStorage(String szParentFolder, String[] arrayOfAssetsFiles) {
        AssetManager assetManager = getAssets();
        String szDstFolder = String.format("%s", szParentFolder);

        if (FileUtility.isDirectoryExist(szDstFolder) == false)
            new File(szDstFolder).mkdir();

        for (String filename : arrayOfAssetsFiles) {
            InputStream inputStream = null;

            try {
                inputStream = assetManager.open(filename);

                File outputFile = new File(szDstFolder, filename);
                OutputStream outputStream = new FileOutputStream(outputFile);

                try {
                    copyFile(inputStream, outputStream);
                    outputStream.flush();
                } finally {
                    inputStream.close();
                    inputStream = null;
                    outputStream.close();
                    outputStream = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies in 1 KB chunks until end of stream; closing both streams is left to the caller.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        final int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;

        while((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }

    /**
     * Unpacks into a folder next to the zip named by FileUtility.getPureFilename. The trailing
     * slash matters because the two-argument form appends entry names to the path directly.
     */
    public boolean unzipZippedFile(String szZippedFile) {
        return unzipZippedFile(szZippedFile, String.format("%s/%s/", FileUtility.getPath(szZippedFile),
                          FileUtility.getPureFilename(szZippedFile)));
    }

    /** Unzips into the given folder (ending with a separator), skipping entries that would land outside it. */
    public static boolean unzipZippedFile(String szZippedFile, String szTargetPath) {
        if (FileUtility.isFileExist(szZippedFile) == false)
            return false;

        final int BUFFER_SIZE = 4096;
        boolean bResult = false;
        ZipInputStream zipInputStream = null;

        // Creates the target folder and its parents; if that fails, false is returned without
        // opening the zip.
        if (FileUtility.isDirectoryExist(szTargetPath) == false)
            if (new File(szTargetPath).mkdirs() == false)
                return bResult;

        try {
            zipInputStream = new ZipInputStream(new BufferedInputStream(
                                                new FileInputStream(szZippedFile)));
            ZipEntry zipEntry;

            // Directory entries are skipped and only the target folder itself is created, so an
            // entry in a subfolder whose folder does not exist yet fails to open and the method
            // returns false.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (zipEntry.isDirectory())
                     continue;

                String szEntryName = zipEntry.getName();
                String szOutFileName = szTargetPath + szEntryName;
                File outputFile = new File(szTargetPath, szEntryName);
                // getCanonicalPath resolves "..": with target ".../book/" an entry "../x" resolves
                // beside the book folder and lacks the target prefix.
                String szCanonicalPath = outputFile.getCanonicalPath();

                // 略過會寫到目標資料夾之外的項目
                if (szCanonicalPath.startsWith(new File(szTargetPath).getCanonicalPath() + File.separator) == false)
                    continue;

                byte[] buff = new byte[BUFFER_SIZE];
                int count;
                BufferedOutputStream bufferOutStream = new BufferedOutputStream(
                                                       new FileOutputStream(szOutFileName), BUFFER_SIZE);

                try {
                    while ((count = zipInputStream.read(buff, 0, BUFFER_SIZE)) != -1)
                        bufferOutStream.write(buff, 0, count);

                    bufferOutStream.flush();
                } finally {
                    bufferOutStream.close();
                }
            }

            // True only when every entry was read without an I/O error; skipped entries do not
            // count as errors.
            bResult = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The zip stream is closed on every path, including after an error.
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bResult;
    }
}
