/*
 * Opens after a login with the oauth_token, nickname and username extras. It shows the nickname
 * and loads a device-check page into a WebView whose URL carries the token, the encoded username
 * and a numeric book type. The back button returns RESULT_OK with an empty intent. The class also
 * holds login and serial-number helpers that hand network work to worker threads; those threads
 * report back through mHandler with WM_REQUEST_OK or WM_REGSN_OK. It also has an MD5 helper and a
 * GET helper that shows a closing dialog when the download fails.
 */
package tw.com.ralvotra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralvotra.utility.AndroidLibrary;
import tw.com.ralvotra.utility.R;

public class EShopLoginActivity extends Activity {
	private static final String TAG = EShopLoginActivity.class.getName();
	private static final boolean D = false;
	private ImageButton btn_back, btn_lt, btn_sc, btn_ad, btn_survey;
	private TextView tv_nickname,tv_aboutversion;
	private String oauth_token ,
				   nickname,
				   username;
	WebView mWebView;
	private WebView wv;
	/**
	 * Message codes the worker runnables put in Message.what: login results use WM_REQUEST_OK and
	 * serial registration results use WM_REGSN_OK.
	 */
	private static final int WM_REQUEST_OK = 100;
	private static final int WM_REGSN_OK = 101;
		
	private View.OnClickListener _OnBtnBackClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent in = new Intent();
            setResult(RESULT_OK, in);
            finish();

        }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eshop_login);
		Bundle extras 	= getIntent().getExtras();
		oauth_token = extras.getString("oauth_token");
		nickname	= extras.getString("nickname");
		username    = extras.getString("username");
		// initControl must come first, because initData writes to tv_nickname and mWebView, which
		// it looks up.
		initControl();
		initData();
		initListener();
	} // onCreate
	
	private void initData() {
		tv_nickname.setText(nickname);
		// The type resource "LT", "SC" or "AD" maps to "1", "2" or "3"; any other value is sent
		// unchanged.
		String bookIdType = getResources().getString(R.string.cht_booktype);
		if(bookIdType.equals("LT"))	bookIdType="1";
		if(bookIdType.equals("SC"))	bookIdType="2";
		if(bookIdType.equals("AD"))	bookIdType="3";
		
		// Only the username goes through Uri.encode; the token is appended as it arrived in the
		// extras.
		String url = getResources().getString(R.string.eshop_checkdevice)+oauth_token+"&username="+Uri.encode(username)+"&bookid_type="+bookIdType;
		//WebView preference setting
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(url);
		
	}

	private void initListener() {		
		btn_back.setOnClickListener(_OnBtnBackClick);
	}

	private void initControl() {
		btn_back  = (ImageButton)findViewById(R.id.eshop_login_quit);
		tv_nickname  = (TextView)findViewById(R.id.eshop_login_name);
		
        mWebView = (WebView)findViewById(R.id.webview);
        if (null != mWebView) {
    		WebSettings webSettings = mWebView.getSettings();
            if(null != webSettings) {
            	// Turns off file access before initData loads the remote page.
            	webSettings.setAllowFileAccess(false);
            }            
        }		
	}
	/**
	 * 按下register按鈕時，會執行此method，序號正確，會在背景讀取書本訊息
	 */
	private String mRegSNResult(String sn) {
		String mResult;
		// Serials of two characters or fewer are rejected. Otherwise the first two characters must
		// equal ChtBookCaseActivity.bookType, so with bookType "LT" the serial "LT1234" starts a
		// worker. The wait text returns at once and the real result arrives later as WM_REGSN_OK.
		if (sn.length() <= 2) {
			mResult = getString(R.string.input_reg_err_text);
		} else if (sn.substring(0, 2).equals(ChtBookCaseActivity.bookType)) {
			Thread thread = new Thread(new regSNRunnable(sn));
			thread.start();
			mResult = getString(R.string.cht_pleasewait);
		} else {
			mResult = getString(R.string.input_reg_err_text);
		}
		return mResult;
	}

	// Get MD5 of a String
	private String getMD5Str(String str) {
		MessageDigest messageDigest = null;

		try {
			messageDigest = MessageDigest.getInstance("MD5");

			messageDigest.reset();

			messageDigest.update(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException caught!");
			// Without MD5 support the process exits. If UTF-8 encoding fails, update is skipped
			// and the digest covers no input.
			System.exit(-1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		byte[] byteArray = messageDigest.digest();

		StringBuffer md5StrBuff = new StringBuffer();

		for (int i = 0; i < byteArray.length; i++) {
			// Each byte is masked to 0 to 255 and written as two hex digits; for example 0x0A
			// gives "a", which is padded to "0a".
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
				md5StrBuff.append("0").append(
						Integer.toHexString(0xFF & byteArray[i]));
			else
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		}
		// The 16-byte digest gives 32 hex characters; characters 8 to 23 are kept, giving 16
		// upper-case characters.
		return md5StrBuff.substring(8, 24).toUpperCase();
	}

	private String mLoginResult(String loginID, String loginPW) {
		String mResult;
		// Empty credentials return the login message without touching the network; otherwise the
		// worker posts WM_REQUEST_OK later.
		if (loginID.length() == 0 || loginPW.length() == 0) {
			mResult = getString(R.string.survey_login_result);
		} else {
			Thread thread = new Thread(new sendPostLoginRunnable(loginID,
					loginPW));
			thread.start();
			mResult = getString(R.string.cht_pleasewait);
		}
		return mResult;
	}

	private String mHttpRequestLogin(Context context, String loginID,
			String loginPW) {
		// Sends id and pw as a UTF-8 form POST on the calling thread, so it must run off the main
		// thread, as sendPostLoginRunnable does. Any non-200 status or exception returns "ERROR".
		String link = context.getResources().getString(R.string.survey_link_login);
		HttpPost httpPost = new HttpPost(link);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("id", loginID));
		pairs.add(new BasicNameValuePair("pw", loginPW));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 剖析php回應
				HttpEntity entity = httpResponse.getEntity();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(entity.getContent()));
				String body = "";
				String bodyBuffer = "";
				while ((bodyBuffer = reader.readLine()) != null) {
					// readLine strips line breaks, so the body is the response lines joined with
					// nothing between them.
					body += bodyBuffer;
				}
				
				return body;
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "ERROR";
	}

	/**
	 * Expects a JSON reply whose "data" field is itself JSON text holding error, member and auth.
	 * Status "200" with error other than "1" gives: member "1" gives "OK=id,auth", "2" gives
	 * "GotoRegSN", anything else gives "LOGINERROR". Every other case, including the "ERROR" body
	 * that fails parsing, stays "ERROR".
	 */
	class sendPostLoginRunnable implements Runnable {

		String ID = null;

		String PW = null;

		public sendPostLoginRunnable(String id, String pw) {
			ID = id;
			PW = pw;
		}

		@Override
		public void run() {
			String mResult = "ERROR";
			String data = mHttpRequestLogin(EShopLoginActivity.this, ID, PW);
			String status = "";
			String error = "";
			String member = "";
			String auth = "";
			try {
				JSONObject object_s = new JSONObject(data);
				status = object_s.getString("status");
				// data now holds the inner JSON text, which is parsed again only when status is
				// "200".
				data = object_s.getString("data"); 
				if (status.equals("200")) {				
					JSONObject object_d = new JSONObject(data);
					error = object_d.getString("error");
					member = object_d.getString("member");
					auth = object_d.getString("auth");
					if (!error.equals("1")) {
						mResult = "OK";
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (mResult.equals("OK")) {
				if ( member.equals("1") ) {
					mResult = "OK=" + ID + "," + auth;
				} else if ( member.equals("2")){
					mResult = "GotoRegSN";
				} else {
					mResult = "LOGINERROR"; 
				}
			}
			Message msg = new Message();
			msg.what = WM_REQUEST_OK;
			msg.obj = String.valueOf(mResult);
			// Results cross back to the thread that owns mHandler instead of touching views from
			// this worker.
			mHandler.sendMessage(msg);
		}
	}

	class regSNRunnable implements Runnable {

		String SN = null;

		public regSNRunnable(String sn) {
			SN = sn;
		}

		@Override
		public void run() {
			// Registers the serial through ChtBookCaseActivity, then saves its serial book list to
			// "csn.bin" before reporting the result.
			String mResult = ChtBookCaseActivity.mSetSNInfo(EShopLoginActivity.this, SN);
			ChtBookCaseActivity.saveBookItems("csn.bin", ChtBookCaseActivity.mBookList_case_sn);
			Message msg = new Message();
			msg.what = WM_REGSN_OK;
			msg.obj = String.valueOf(mResult);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Built while the activity is constructed, so it is bound to the main thread's looper and the
	 * worker messages are handled there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WM_REQUEST_OK: {
				
			} // case WM_REQUEST_OK
				break;

			default:
				break;
			}
		}
	};

	// 網站內建連結
	WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load the clicked URL itself.
			return false;
		}
	};

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {

		super.onResume();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private String getStroeAddress(int resource) {
		HttpParams httpParameters = new BasicHttpParams();
		// Connect and read timeouts are each 15000 ms.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
		HttpConnectionParams.setSoTimeout(httpParameters, 15000);

		DefaultHttpClient http = new DefaultHttpClient(httpParameters);
		String cbtstoreURL = EShopLoginActivity.this.getResources().getString(resource);

		HttpGet request = new HttpGet(cbtstoreURL);
		InputStream in = null;
		// Stays true only if no exception was caught. A null stream then gets the address-error
		// dialog, while any caught exception gets the connection dialog. In both cases OK closes
		// the activity and null is returned.
		boolean data_error = true;
		try {
			HttpResponse response = http.execute(request);
			HttpEntity entity = response.getEntity();
			in = entity.getContent();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			data_error = false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			data_error = false;
		} catch (IOException e) {
			e.printStackTrace();
			data_error = false;
		}
		if (in == null) {
			if (data_error) {
				new AlertDialog.Builder(this).setTitle(R.string.app_name)
						.setMessage(R.string.cht_network_download_address_error)
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								EShopLoginActivity.this.finish();
							}
						}).show();
			} else {
				new AlertDialog.Builder(this).setTitle(R.string.app_name)
						.setMessage(R.string.cht_network_connect)
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								EShopLoginActivity.this.finish();
							}
						}).show();
			}
			return null;
		} else {
			// Converts the response stream to a string using AndroidLibrary.
			return AndroidLibrary.convertStreamToString(in);
		}
	}
}
