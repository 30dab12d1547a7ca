/*
 * Shows one book's purchase page and runs its purchase. onCreate reads the bid and CHTBookName
 * extras. _initControls then sets the title and fills the buy button from the price and state
 * stored in shared preferences under bid-derived keys, and loads an explanation page whose query
 * is built from bid. The buy button calls _startPurchase while the stored state lacks the
 * purchased marker, and otherwise closes the screen. Bids containing "_50" are marked purchased
 * locally without billing. Other bids go through ChtBookCaseActivity's shared IabHelper, and bids
 * containing "SB" start the subscription flow straight from onCreate. mPurchaseFinishedListener
 * writes the outcome back to preferences or the subscription list, then finishes.
 */
package tw.com.ralvotra;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Purchase;

import java.util.Locale;

import tw.com.ralvotra.utility.R;

public class ChtBookWebDetailActivity extends Activity {
	private static final String TAG = "ChtBookWebDetail";
	private static final boolean D = false;
	private static final boolean D_Toast = false;
	private ImageButton button;
	private ImageButton button_back;
	private Button button_buy;
	private TextView tviewTitle;
	private TextView tviewbottombar;
    private SharedPreferences expPreferences;
	private String bid;
    private String state;
    private String price;
    private String CHTBookName;
    private String mPackageName = "";
    private String sTransaction = "";
    /**
     * Request codes passed to launchPurchaseFlow are parsed from digits of bid, so
     * onActivityResult forwards every request code except this one to the helper.
     */
    private static final int PURCHASE_REQUEST = 10001;
	private WebView wv;
	/**
	 * Static, so all instances share it; a Handler built this way posts to the looper of the
	 * thread that initialised the class.
	 */
	private static Handler mHandler = new Handler();

	private View.OnClickListener OnClickListener_buy = new View.OnClickListener() {
		public void onClick(View v) {
			// state is the string _initControls read from preferences; indexOf returning -1 means
			// the purchased marker written by the purchase paths is absent.
			if ( -1 == state.indexOf("已購買") ) {
				_startPurchase();
			} else {

				finish();
			}
        };
	};
	
	private View.OnClickListener OnClickListener_back = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
        };
	};
		
    /**
     * Posted through mHandler by _UpdateView so the button switches to the purchased background on
     * the handler's thread.
     */
    final Runnable mUpdateResults = new Runnable() {
        @Override
        public void run() {
        	button_buy.setBackgroundResource(R.drawable.store_btn03c);
        }
    };
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chtbookwebdetail);
        // Extras must be present with both keys; bid must also have at least 8 characters because
        // the page URL and the purchase request codes cut fixed ranges from it.
        Bundle extras = this.getIntent().getExtras();
        bid = extras.getString("bid");
        CHTBookName = extras.getString("CHTBookName");
        mPackageName = this.getPackageName();
        
		// _initControls must run first, since the listeners and _startPurchase use button_buy and
		// state, which it sets.
		_initControls();
        _initListeners();
        if (-1 != bid.indexOf("SB")) {// 訂閱產品 直接叫google for android進行訂購
    		_startPurchase();
        }
	}

	private void _initControls() {
		button_back = (ImageButton) findViewById(R.id.cht_bookwebdetail_back);		
		button_buy = (Button) findViewById(R.id.cht_bookwebdetail_ButtonBuy);
		// For example "X試閱版 課文" becomes "X\n(試閱版) 課文" after the first replace and "X\n(試閱版)" after
		// the second, splitting the title over two lines.
		if (CHTBookName.contains("試閱版")){
			CHTBookName = CHTBookName.replace("試閱版", "\n(試閱版)");
			CHTBookName = CHTBookName.replace(" 課文", "");	
		}
		tviewTitle = (TextView) findViewById(R.id.cht_bookwebdetail_titlebar_txt);
		tviewTitle.setText(CHTBookName);
		// Both lookups default to "購買" when nothing is stored. A price without that text is a bare
		// number, so "120" becomes "NT$120"; the default is shown unchanged.
		price = ChtBookCaseActivity.SpGetStiring(this, bid+"_PRICE", "購買");
		state = ChtBookCaseActivity.SpGetStiring(this, bid+"_STATE", "購買");
		if ( -1 == state.indexOf("已購買") ) {// 未購買
			if ( -1 == price.indexOf("購買") ) {// 有標價
				price = String.format("NT$%s", price);
			}
    		button_buy.setBackgroundResource(R.drawable.store_btn03);
			button_buy.setText(price);
		} else {
			button_buy.setBackgroundResource(R.drawable.store_btn03c);
		}
		// Runs after the price is set, so for "_50" bids the free label replaces any price text.
		if ( bid.contains("_50") ) {
			button_buy.setText(this.getResources().getString(R.string.cht_bookbuy_free));	
		}

        wv = (WebView) findViewById(R.id.cht_bookwebdetail_webview);
        if (null != wv) {
    		WebSettings webSettings = wv.getSettings();
            if(null != webSettings) {
            	webSettings.setAllowFileAccess(false);
            }        	
        	wv.getSettings().setLoadsImagesAutomatically(true);
	    	String statusFlg = "";
	        String ID = "";
	        // "_1" is checked after "_2", so a bid containing both gets statusFlg "2"; a bid with
	        // neither sends an empty statusFlg.
	        if (bid.indexOf("_2") != -1) {
	    		statusFlg = "3";
	    	}
	    	if (bid.indexOf("_1") != -1) {
	    		statusFlg = "2";
	    	}
	    	if (bid.indexOf("_50") != -1) {
	    		ID = "_50"; 
	    	}
	    	// The page URL resource is filled with the domain resource, then the first 8
	    	// characters of bid are sent as ID, with "_50" appended for free bids.
	    	String loadContent = String.format(Locale.getDefault(), getString(R.string.cht_bookbuyexplain_pageviewurl), getString(R.string.mobile_renberio_domain_name))+"?statusFlg="+statusFlg+"&ID="+bid.substring(0, 8)+ID;
	    	wv.loadUrl(loadContent);
        }
	}

	private void _initListeners() {
		button_back.setOnClickListener(OnClickListener_back);
        button_buy.setOnClickListener(OnClickListener_buy);
    }

	private void _UpdateView() {
        mHandler.post(mUpdateResults);
	}

	private void _startPurchase() {
		// Free bids skip billing: the upper-cased bid is stored as purchased under both bid_STATE
		// and the bare bid key, then a toast shows and the screen closes.
		if ( bid.contains("_50") ) {
			String upperBid = bid.toUpperCase();
	        ChtBookCaseActivity.SpSetStirng(this, upperBid+"_STATE", "已購買");
	        ChtBookCaseActivity.SpSetStirng(this, upperBid, "已購買");
    		Toast.makeText(this, this.getResources().getString(R.string.cht_bookbuy_return), Toast.LENGTH_LONG).show();
			finish();
		} else {
	        // When the package name lacks "google", no branch runs and the activity stays open.
	        if (this.getPackageName().contains("google")) {			
	        	// Both the shared helper and its setup flag come from ChtBookCaseActivity; without
	        	// them the user gets a no-account toast and the screen closes.
	        	if ( (null != ChtBookCaseActivity.mHelper) && ChtBookCaseActivity.googleSetupfinished ) {	    		
        			String tid = "";
	        		if ( -1 != bid.indexOf("SB") ) { // 看是否有訂閱產品
        				try {
	        				try {
	        					// Characters 4 to 7 of bid become the request code; for example
	        					// "0042" gives 42. The SKU is the lower-cased bid and the original
	        					// bid is passed as the extra data.
	        					tid = bid.substring(4, 8);
	        					ChtBookCaseActivity.mHelper.launchPurchaseFlow(this, bid.toLowerCase(),
	        						"subs",
	        						null, Integer.valueOf(tid).intValue(), mPurchaseFinishedListener, bid);	
	        				} catch (NumberFormatException e) {
	        					e.printStackTrace();
	        				} 
						} catch (IabHelper.IabAsyncInProgressException e) {
							e.printStackTrace();
						} 
	        		} else { // 單本書
	        			try {
		        			try {
		        				// Single books take six digits from characters 2 to 7 as the
		        				// request code, with the same SKU and extra-data rules as
		        				// subscriptions.
		        				tid = bid.substring(2, 8);
		        				ChtBookCaseActivity.mHelper.launchPurchaseFlow(this, bid.toLowerCase(),
		        						Integer.valueOf(tid).intValue(), mPurchaseFinishedListener, bid);	
		        			} catch (NumberFormatException e) {
		        				e.printStackTrace();
		        			} 
	        			} catch (IabHelper.IabAsyncInProgressException e) {
							e.printStackTrace();
						}        		
	        		}
        			
	        	} else {
	        		Toast.makeText(this, this.getResources().getString(R.string.cht_network_nogoogleaccount), Toast.LENGTH_LONG).show();
	        		finish();
	        	}		
			}		
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (requestCode != PURCHASE_REQUEST) {
			Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
            // handleActivityResult returning false means the helper did not consume the result, so
            // the default Activity handling runs.
            if (!ChtBookCaseActivity.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            	super.onActivityResult(requestCode, resultCode, data);
            }
            else {
            	Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
		}
	}


    /**
     * A failed result shows an error toast and closes. On success the SKU is upper-cased so its
     * keys match those written for free bids. Subscriptions convert the purchase time into a
     * subscription date, record it through mSetSubcriptInfo_google and save that list to
     * "csg.bin". Single books are stored as purchased under SKU_STATE and SKU. Both success paths
     * then finish.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
        		Toast.makeText(ChtBookWebDetailActivity.this, ChtBookWebDetailActivity.this.getResources().getString(R.string.error_purchasing), Toast.LENGTH_LONG).show();
    			finish();
            	return;
            }

            Log.d(TAG, "Purchase successful.");

	            String strbid = purchase.getSku().toUpperCase();	            
        		if ( -1 != strbid.indexOf("SB") ) {
        			String subsDate = ChtBookCaseActivity.transSubsFromDate(ChtBookCaseActivity.epochConvertToDate(purchase.getPurchaseTime()));
        			Log.d(TAG, "subs="+subsDate);
        			ChtBookCaseActivity.mSetSubcriptInfo_google(ChtBookWebDetailActivity.this, subsDate);
        			ChtBookCaseActivity.saveBookItems("csg.bin", ChtBookCaseActivity.mBookList_case_subs_google);
		    		Toast.makeText(ChtBookWebDetailActivity.this, ChtBookWebDetailActivity.this.getResources().getString(R.string.cht_bookbuy_return), Toast.LENGTH_LONG).show();
        		} else {
        	        ChtBookCaseActivity.SpSetStirng(ChtBookWebDetailActivity.this, strbid+"_STATE", "已購買"); 
        	        ChtBookCaseActivity.SpSetStirng(ChtBookWebDetailActivity.this, strbid, "已購買"); 
        			// Updates the button through the handler before the finish call below closes
        			// the activity.
        			_UpdateView();	    				    		
        		}
            	finish();
            
        }
    };
    
}
