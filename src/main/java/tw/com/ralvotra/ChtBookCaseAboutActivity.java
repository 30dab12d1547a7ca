/*
 * Runs an about screen that shows the app version with a store label picked from the package name,
 * an HTML page from assets chosen by the book type string, and a survey flow. The survey button
 * builds three dialogs in turn: a readme page, a login form and a serial-number form. Login and
 * serial registration run on worker threads (sendPostLoginRunnable, regSNRunnable), which post
 * their string result to mHandler as WM_REQUEST_OK or WM_REGSN_OK. On the main thread the handler
 * then updates the dialog text, opens the browser, switches dialogs or finishes with RESULT_OK.
 * The dialog fields and the two message TextViews are shared between the click listeners and the
 * handler.
 */
package tw.com.ralvotra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralvotra.utility.R;

public class ChtBookCaseAboutActivity extends Activity {
	private final static String TAG = ChtBookCaseAboutActivity.class.getName();
	private final static boolean D = false;
	private ImageButton btn_sc;
	private ImageButton btn_lt;
	private ImageButton btn_ad;
	private ImageButton btn_survey;
	private TextView tv_aboutversion;
	private WebView wv;
	/**
	 * Both are assigned only inside the login and serial click listeners, before their worker
	 * thread starts, so mHandler finds them set when a result arrives.
	 */
	private TextView tv_survey_msg,tv_sn_msg;
	
	/**
	 * Readme, login and serial dialogs in that order; all three are rebuilt on every survey click,
	 * and mHandler acts on whichever ones are current.
	 */
	protected AlertDialog dialog;
	protected Dialog dialog_confirm;
	protected Dialog dialog_sn;
	/**
	 * Message codes for mHandler: 100 carries a login result string, 101 a serial registration
	 * result string.
	 */
	private static final int WM_REQUEST_OK = 100, WM_REGSN_OK = 101;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initControl must run first because initData and initListener use the view fields it
		// fills.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chtbookcaseabout);
		initControl();
		initData();
		initListener();
	}

	private void initData() {
		try {
			PackageManager pm = getPackageManager();  
			String pkName = getPackageName();  
			// If the package cannot be found, the catch below only logs and the version label
			// keeps its layout text.
			PackageInfo info = pm.getPackageInfo(pkName, 0);
			String version = info.versionName;
			String str = "";
			// A package name containing "google" with versionName "1.2" gives the label "Version
			// 1.2 Google Play"; any other package gets the other suffix.
			if(pkName.contains("google"))
				str = " Google Play";
			else
				str = " Hami";
			
			tv_aboutversion.setText("Version " + version + str);			
			
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		String s = getResources().getString(R.string.cht_booktype);
		String bType = s.toLowerCase();
		wv.loadUrl("file:///android_asset/" + bType + "_about.html");
		wv.setBackgroundColor(Color.TRANSPARENT);
		// setLayerType exists only from API 11, so the check keeps older devices from calling it;
		// the software layer lets the transparent background show.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
			webViewBgTransFix(wv);
        }

	}
    private void webViewBgTransFix(WebView webView) {
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

	private void initListener() {
		btn_sc.setOnClickListener(_OnBtnSCClick);
		btn_lt.setOnClickListener(_OnBtnLTClick);
		btn_ad.setOnClickListener(_OnBtnADClick);
		btn_survey.setOnClickListener(_OnBtnSurveyClick);		
	}

	/**
	 * The three store buttons are hidden here yet still get listeners in initListener; the null
	 * checks let a layout omit any of them.
	 */
	private void initControl() {
		btn_sc = (ImageButton) findViewById(R.id.btn_sc);
		btn_lt = (ImageButton) findViewById(R.id.btn_lt);
		btn_ad = (ImageButton) findViewById(R.id.btn_ad);
		btn_survey = (ImageButton) findViewById(R.id.survey);
		if(btn_sc!=null)
			btn_sc.setVisibility(View.INVISIBLE);
		if(btn_lt!=null)
			btn_lt.setVisibility(View.INVISIBLE);
		if(btn_ad!=null)
			btn_ad.setVisibility(View.INVISIBLE);
		
		tv_aboutversion = (TextView) findViewById(R.id.tv_aboutversion);
		wv = (WebView) findViewById(R.id.webView_about);	
		if(wv!=null){
			WebSettings settings = wv.getSettings();
			if(settings!=null)
				settings.setAllowFileAccess(false);
		}
	}
	private OnClickListener _OnBtnSCClick = new OnClickListener() {
		public void onClick(View v) {
			// The market: link opens an installed store app; if no activity handles it, the catch
			// falls back to the same page over http in a browser.
			final Uri uri = Uri.parse("market://details?id=" + "tw.com.renberio.googlesc_retail");
			final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(rateAppIntent);
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "tw.com.renberio.googlesc_retail")));
			}

		}
	};

	private OnClickListener _OnBtnLTClick = new OnClickListener() {
		public void onClick(View v) {
			final Uri uri = Uri.parse("market://details?id=" + "tw.com.renberio.googlelt_retail");
			final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(rateAppIntent);
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "tw.com.renberio.googlelt_retail")));
			}

		}
	};

	private OnClickListener _OnBtnADClick = new OnClickListener() {
		public void onClick(View v) {
			final Uri uri = Uri.parse("market://details?id=" + "tw.com.renberio.googlead_retail");
			final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(rateAppIntent);
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "tw.com.renberio.googlead_retail")));
			}

		}
	};
	private OnClickListener _OnBtnSurveyClick = new OnClickListener() 
	{
		public void onClick(View v) {
			// The static network flag from ChtBookCaseActivity gates the whole flow: with no
			// network the user only sees a toast and no dialog is built.
			if(!ChtBookCaseActivity.bNetwork){
				Toast.makeText(ChtBookCaseAboutActivity.this, 
						getResources().getString(R.string.cht_network_connect), Toast.LENGTH_LONG).show();		
				return;
			}
			
			LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// All three dialog views are inflated anew on each click, so text typed in an earlier
			// attempt is not kept.
			final View dialogView_ReadMe = factory.inflate(R.layout.survey_readme, null);
			final View dialogView_File = factory.inflate(R.layout.survey_login, null);
			final View dialogView_SN = factory.inflate(R.layout.order, null);
			final WebView wv_readme = (WebView)dialogView_ReadMe.findViewById(R.id.webview);
			if(wv_readme!=null){
				WebSettings settings = wv_readme.getSettings();
				if(settings!=null)
					settings.setAllowFileAccess(false);
			}
			
			final Button joinButton = (Button) dialogView_ReadMe.findViewById(R.id.btn_survey_join);
			Button cancelButton = (Button) dialogView_ReadMe.findViewById(R.id.btn_check_cancel);
			final Button mLoginButton = (Button) dialogView_File.findViewById(R.id.btn_survey_login);
			final Button mForgetButton = (Button) dialogView_File.findViewById(R.id.btn_survey_forget);	
			final Button mJoinButton = (Button) dialogView_File.findViewById(R.id.btn_survey_joinmember);
			Button regSN = (Button) dialogView_SN.findViewById(R.id.btn_regbook);

			// One builder serves all three dialogs: setView is swapped before each create(), so
			// each dialog gets its own view, and only the readme is shown now.
			AlertDialog.Builder builder = new AlertDialog.Builder(ChtBookCaseAboutActivity.this);    					
			builder.setView(dialogView_ReadMe);
			dialog = builder.create();
			// Clearing FLAG_DIM_BEHIND stops the dialog from darkening the about screen behind it.
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			dialog.show();
			
			builder.setView(dialogView_File);    			
			dialog_confirm = new Dialog(ChtBookCaseAboutActivity.this);
    		dialog_confirm = builder.create();
    		dialog_confirm.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    		    		
    		builder.setView(dialogView_SN); 
    		dialog_sn = new Dialog(ChtBookCaseAboutActivity.this);
    		dialog_sn = builder.create();
    		dialog_sn.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			if(wv_readme!=null){
				String sURL = getResources().getString(R.string.survey_link_intro);
				// The client keeps link clicks inside the readme WebView instead of handing them
				// to a browser.
				wv_readme.setWebViewClient(mWebViewClient);
				wv_readme.loadUrl(sURL);
			}
			
			// Join moves the user from the readme to the login dialog.
			joinButton.setOnClickListener(new OnClickListener() {	
				public void onClick(View v) { 
					dialog.dismiss();
					
					dialog_confirm.show();

					
    			}
	     	});		
			
			cancelButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			// The text set here is only the immediate validation or please-wait message; the real
			// login outcome replaces it later through mHandler.
			mLoginButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					EditText ID = (EditText) dialogView_File.findViewById(R.id.editText_survey_id);		
					EditText PW = (EditText) dialogView_File.findViewById(R.id.editText_survey_pw);	
					tv_survey_msg = (TextView) dialogView_File.findViewById(R.id.textView_survey_msg);
					String s_ID = ID.getText().toString();
					String s_PW = PW.getText().toString();
					s_ID = mLoginResult(s_ID, s_PW);
					tv_survey_msg.setText(s_ID);

				}
			});
	
			// Opens the configured forgotten-password page in a browser and closes the login
			// dialog.
			mForgetButton.setOnClickListener(new OnClickListener() {	
					public void onClick(View v) { 
					String sURL = getResources().getString(R.string.survey_link_forget);
					Intent browserIntent = new Intent(Intent.ACTION_VIEW); 
					browserIntent.setData(Uri.parse(sURL));    
					startActivity(browserIntent);
					dialog_confirm.dismiss();
	    		
	    		}
			});
			
			// Opens the configured registration page in a browser and closes the login dialog.
			mJoinButton.setOnClickListener(new OnClickListener() {	
				public void onClick(View v) { 
					String sURL = getResources().getString(R.string.survey_link_regist);
					Intent browserIntent = new Intent(Intent.ACTION_VIEW); 
					browserIntent.setData(Uri.parse(sURL));    
					startActivity(browserIntent);
					dialog_confirm.dismiss();
					
				}
			});
		
			regSN.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					EditText sn = (EditText) dialogView_SN.findViewById(R.id.edt_id);	
					tv_sn_msg = (TextView) dialogView_SN.findViewById(R.id.tv_id);	
					String s_sn = sn.getText().toString();
					// An empty serial is ignored silently and leaves the message line untouched.
					if(s_sn.equals(""))
						return;
					s_sn = mRegSNResult(s_sn);
					tv_sn_msg.setText(s_sn);

				}
			});
					    				
		}
	};
	
	/**
	 * Returning false makes the WebView load every URL itself.
	 */
	WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false;
		}
	};
	
	/**
	 * Checks the serial locally before any network work: it needs more than two characters, and
	 * its first two must equal ChtBookCaseActivity.bookType. With bookType "AB", "AB1234" starts a
	 * worker and returns the please-wait text, while "AB" (length 2) or "XY123" returns the error
	 * text at once.
	 */
	private String mRegSNResult(String sn) {
		String msg = "";
		if(sn.length()<=2){
			msg = getString(R.string.input_reg_err_text);
		}
		else{
			String bisn = sn.substring(0, 2);
			if(bisn.equals(ChtBookCaseActivity.bookType)){
				new Thread(new regSNRunnable(sn)).start(); 	
				msg = getString(R.string.cht_pleasewait);
			}
			else
				msg = getString(R.string.input_reg_err_text);
		}
		return msg; 
	}

	// Returns the middle 16 hex digits of the MD5 digest, upper case
	private String getMD5Str(String str) {
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException caught!");
			System.exit(-1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] byteArray = messageDigest.digest();
		StringBuffer md5StrBuff = new StringBuffer();
		for (int i = 0; i < byteArray.length; i++) {
			// Masking with 0xFF stops negative bytes from sign-extending; a byte 0x0A becomes "a"
			// and is padded to "0a", so every byte yields exactly two characters.
			String hex = Integer.toHexString(0xFF & byteArray[i]);
			if (hex.length() == 1)
				md5StrBuff.append("0").append(hex);
			else
				md5StrBuff.append(hex);
		}
		// A 16-byte digest gives 32 hex characters; indexes 8 to 23 keep 16 of them, which are
		// bytes 4 through 11.
		return md5StrBuff.substring(8, 24).toUpperCase();
	}
	
    /**
     * Runs the serial registration off the main thread: it calls mSetSNInfo with this activity,
     * saves mBookList_case_sn to "csn.bin" whatever the result, then posts the result as
     * WM_REGSN_OK.
     */
    class regSNRunnable implements Runnable 
    { 
    	String SN = null;
    	public regSNRunnable(String sn_txt) {
    		SN = sn_txt;
    	}
        public void run()
        { 
            String result;

            result = ChtBookCaseActivity.mSetSNInfo(ChtBookCaseAboutActivity.this, SN);
            ChtBookCaseActivity.saveBookItems("csn.bin", ChtBookCaseActivity.mBookList_case_sn);
            Message m = new Message();
            m.what = WM_REGSN_OK;
            // String.valueOf turns a null result into "null", so mHandler's contains() call never
            // meets a null.
            m.obj = String.valueOf(result);
            mHandler.sendMessage(m);
        } 
    } 
	
	/**
	 * Blocking form POST of id and pw (UTF-8) to the login URL, so it is only called from a worker
	 * thread. On status 200 it returns the body lines joined without line breaks; on any other
	 * status or any exception it returns "ERROR".
	 */
	private String mHttpRequestLogin(Context context, String sid, String spw) {

		String url = context.getResources().getString(R.string.survey_link_login);
		HttpPost httpRequest = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String result = "";

		params.add(new BasicNameValuePair("id", sid));
		params.add(new BasicNameValuePair("pw", spw));

		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			org.apache.http.client.HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			int responseCode = httpResponse.getStatusLine().getStatusCode();
			if (responseCode == 200) {
				HttpEntity entity = httpResponse.getEntity();
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()))) {
					for (String s = reader.readLine(); s != null; s = reader.readLine()) {
						result += s;
					}
				}
			} else {
				result = "ERROR";
			}
			httpClient.getConnectionManager().shutdown();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			result = "ERROR";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		} catch (Exception e) {
			e.printStackTrace();
			result = "ERROR";
		}
		return result;

	}
	
    /**
     * Turns the login response into one of four strings for mHandler: "OK=id,token", "GotoRegSN",
     * "LOGINERROR", or the default "ERROR".
     */
    class sendPostLoginRunnable implements Runnable 
    { 
    	String ID = null;
    	String PW = null;
    	public sendPostLoginRunnable(String id_text,String pw_text) {
    		ID = id_text;
    		PW = pw_text;
    	}
        public void run()
        { 
            String result = "ERROR";
            String error, usertype, token;
    		try {
    			// A body of "ERROR" is not JSON, so it throws JSONException here and the default
    			// "ERROR" result is posted.
    			JSONObject jsonObject = new JSONObject(mHttpRequestLogin(ChtBookCaseAboutActivity.this, ID, PW));
    			String status = jsonObject.getString("status");
    			String data = jsonObject.getString("data");
    			// "data" is read as a string and parsed again, e.g.
    			// {"status":"200","data":{"error":"0","member":"1","auth":"t"}} yields "OK=" + ID
    			// + ",t".
    			if(status.equals("200")){
    				jsonObject = new JSONObject(data);
    				error = jsonObject.getString("error");
    				usertype = jsonObject.getString("member");
    				token = jsonObject.getString("auth");			
    				
    				// Any error value other than "1" counts as success; the member value then
    				// chooses the outcome: "1" gives the token string, "2" asks for a serial, and
    				// anything else gives LOGINERROR.
    				if(!error.equals("1")){
    					result = "OK";
    				}
    				        				
    				if (result.equals("OK")) {
    					if(usertype.equals("1"))
    						result = "OK="+ID + "," + token ;
    					else if(usertype.equals("2"))
    						result = "GotoRegSN";
    					else
    						result = "LOGINERROR";
    				}
    						
    			}    					
            } catch (JSONException e) {
            	e.printStackTrace();
            } 

            Message m = new Message();
            m.what = WM_REQUEST_OK;
            m.obj = String.valueOf(result);
            mHandler.sendMessage(m);
        } 
    } 
    
	/**
	 * Starts the login worker only when both fields are non-empty; otherwise it returns the
	 * login-result message and sends nothing.
	 */
	private String mLoginResult(String id, String pw){
		String msg = "";
		if(id.length() == 0 || pw.length() == 0)
			msg = getString(R.string.survey_login_result);
		else{
			new Thread(new sendPostLoginRunnable(id, pw)).start(); 	
			msg = getString(R.string.cht_pleasewait);
		}
		return msg;
	}
	
	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there and may touch views and dialogs.
	 */
	private Handler mHandler = new Handler() 
	{ 
	    public void handleMessage(Message m) 
	    {     	
	        switch (m.what) 
	        { 
	        	case WM_REGSN_OK:
	            	String strDialog_sn = (String)m.obj;
	            	// Registration counts as successful when the returned text contains the book
	            	// type; the activity then returns RESULT_OK and closes, otherwise the text is
	            	// shown under the serial field.
	            	if( strDialog_sn.contains(ChtBookCaseActivity.bookType)){
	            		dialog_sn.dismiss();    
	            		Toast.makeText(ChtBookCaseAboutActivity.this, getResources().getString(R.string.input_reg_ok_text), Toast.LENGTH_LONG).show();
	            		Intent intent = new Intent();
	            		ChtBookCaseAboutActivity.this.setResult(RESULT_OK, intent);			
	            		ChtBookCaseAboutActivity.this.finish();
	            	}
	            	else
	            		tv_sn_msg.setText(strDialog_sn);
	            	break;
	            case WM_REQUEST_OK:
	            		String strDialog = (String)m.obj;
	            		
	            		if (strDialog.equals("neither")){
            				tv_survey_msg.setText(getString(R.string.survey_login_result));
	            		}
	            		else if (strDialog.contains("OK")){	// OK=ID,Token
	            			// The regex splits only at the last comma, so an ID that has commas
	            			// stays whole: "OK=a,b,tok" becomes ["a,b", "tok"].
	            			String[] s = strDialog.replace("OK=", "").split("\\,(?=[^,]*$)", -1);
	    					// The ID and token are appended to the questionnaire URL as they are,
	    					// after the fixed rid=1.
	    					String sURL = getResources().getString(R.string.survey_link_questionnaire)+ "?rid=1&id="+s[0]+"&auth="+s[1];
	    					Intent browserIntent = new Intent(Intent.ACTION_VIEW); 
	    					browserIntent.setData(Uri.parse(sURL));    
	    					startActivity(browserIntent);
	    					dialog_confirm.dismiss();
	            		}
	            		else if(strDialog.equals("GotoRegSN")){
	            			//會員可以登入, 但是沒有註冊貼
	            			dialog_confirm.dismiss(); 
	            			// The member can log in but has no serial yet, so the login dialog is
	            			// swapped for the serial dialog.
	            			dialog_sn.show(); 	            			
	            		}
	            		else if(strDialog.equals("LOGINERROR")){
	            			//登入有問題
	            			tv_survey_msg.setText(getString(R.string.survey_login_result));
	            		}
	            		else{	
	            			// Every other string, including "ERROR", shows the network message.
	            			tv_survey_msg.setText(getString(R.string.cht_network_connect));
	            		}
	                 break; 
	        } 
	    } 
	};

	/**
	 * The lifecycle overrides below only call through to the superclass.
	 */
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
}
