package tw.com.renberio.scmagazine;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each subclass instance opens the four progress and flag databases for its own lifetime. It can
 * also build and upload two usage reports: MagAccess items and function-usage items.
 */
public abstract class BaseCatalogActivity extends AppCompatActivity {

    // Shared Preferences keys
    public static final String ESHOP_ACCOUNT_KEY = "EShopAccount";
    public static final String DEVICE_ID_KEY = "DeviceID";

    protected String mEShopAccount = null;
    protected String mDeviceID;

    // Databases accessing objects
    protected ReadingFlagsDAO mReadingFlagsDAO = null;
    protected ReadingProgressDAO mReadingProgressDAO = null;
    protected PdfProgressDAO mPdfProgressDAO = null;
    protected TeachingProgressDAO mTeachingDAO = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The DAOs are opened here and closed in onDestroy, so they are usable only between the
        // two. The null checks in onDestroy cover an onCreate that did not get this far.
        mReadingFlagsDAO = new ReadingFlagsDAO(this, getString(R.string.reading_flags_db));
        mReadingFlagsDAO.open();

        mReadingProgressDAO = new ReadingProgressDAO(this, getString(R.string.reading_progress_db));
        mReadingProgressDAO.open();

        mPdfProgressDAO = new PdfProgressDAO(this, getString(R.string.pdf_progress_db));
        mPdfProgressDAO.open();

        mTeachingDAO = new TeachingProgressDAO(this, getString(R.string.teaching_progress_db));
        mTeachingDAO.open();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Close reading flags db
        if (mReadingFlagsDAO != null) mReadingFlagsDAO.close();

        // Close reading progress db
        if (mReadingProgressDAO != null) mReadingProgressDAO.close();

        // Close PDF progress db
        if (mPdfProgressDAO != null) mPdfProgressDAO.close();

        // Close teaching progress db
        if (mTeachingDAO != null) mTeachingDAO.close();
    }

    /**
     * Prepare MagAccess data of updated items
     * @return MagAccess Data, return null if magazine access feature is not needed or there is no data to update
     */
    protected String prepareMagAccessData() {
        // Config off, return null
        if (!GlobalHelper.MAG_ACCESS_DATA_ENABLED) return null;

        // Get purchased dao object
        PurchasedDAO purchasedDAO = PurchasedDAO.getSharedInstance();
        // Both prepare methods return null, meaning nothing to send, when the feature flag is off,
        // a shared DAO is missing or there are no items. The upload methods ignore null or empty
        // input.
        if (purchasedDAO == null) return null;

        // Get MagAccess dao object
        MagAccessDAO magAccessDAO = MagAccessDAO.getSharedInstance();
        if (magAccessDAO == null) return null;

        // Get updated items array and check preconditions
        ArrayList<MagAccessItem> magAccessItemArrayList = magAccessDAO.getArrayOfUpdateAccessItems();
        if (magAccessItemArrayList == null || magAccessItemArrayList.size() == 0) return null;

        // Get app info - Version
        String str_app_ver = String.format(Locale.getDefault(), "%s (Build %d)", GlobalHelper.getAppVersion(this), GlobalHelper.getAppVersionCode(this));

        PurchasedItem purchasedItem;
        String eshopAccount;
        int userType;

        // Construct POST data JSONArray data field
        JSONArray data_jarray = new JSONArray();
        for (MagAccessItem magAccessItem : magAccessItemArrayList) {

            // Retrieve user ID and user type
            purchasedItem = purchasedDAO.getPurchasedItem(magAccessItem.bookID);
            eshopAccount = null;
            userType = 2;
            if (purchasedItem != null) {
                // Bit 2 of sourceFlags is checked before bit 4, so a book with both bits is
                // reported as user type 4. With no purchase record, or neither bit set, the type
                // stays 2.
                if ((purchasedItem.sourceFlags & 2) != 0) {
                    eshopAccount = mEShopAccount;
                    userType = 4;
                } else if ((purchasedItem.sourceFlags & 4) != 0) {
                    eshopAccount = null;
                    userType = 6;
                }
            }
            // Types 2 and 6 always use the device ID as uid, and so does type 4 when mEShopAccount
            // is null. The uid key is omitted only when mDeviceID is null as well.
            if (eshopAccount == null) eshopAccount = mDeviceID;

            // Construct JSONObject item data
            JSONObject item_jobject = new JSONObject();
            try {
                item_jobject.put("user_type", userType);
                if (eshopAccount != null) item_jobject.put("uid", eshopAccount);
                item_jobject.put("book_id", magAccessItem.bookID);
                // Trial book IDs (ending "_50") get order type 1 whatever the user type. Otherwise
                // it is 2 for user types 4 and 6, and 3 for type 2.
                item_jobject.put("order_type", BookItem.isTrialBook(magAccessItem.bookID) ? 1 : (4 == userType || 6 == userType ? 2 : 3));
                item_jobject.put("bookid_type", getAppBookType());
                // Characters 2-5 of the book ID are the year and 6-7 the month, so "xx202103"
                // gives 2021 and 3. An ID shorter than 8 characters, or non-digits there, throws
                // an unchecked exception. The JSONException catch does not handle it, so it leaves
                // this method.
                item_jobject.put("bookid_year", Integer.valueOf(magAccessItem.bookID.substring(2, 6)));
                item_jobject.put("bookid_month", Integer.valueOf(magAccessItem.bookID.substring(6, 8)));
                item_jobject.put("device_platform", 3);
                item_jobject.put("device_platform_string", String.format("%s%s", Build.MANUFACTURER, Build.MODEL));
                item_jobject.put("device_version", Build.VERSION.RELEASE);
                item_jobject.put("debug", 0);
                item_jobject.put("program_version", str_app_ver);
                item_jobject.put("device_id", mDeviceID);

                item_jobject.put("bookid_download", 1);
                // Timestamps are read as 14 digits and sent as "yyyy-MM-dd HH:mm:ss", so
                // "20210315093005" becomes "2021-03-15 09:30:05". A null or shorter value drops
                // the key, and characters past the 14th are ignored.
                if (magAccessItem.downloadedTime != null && magAccessItem.downloadedTime.length() >= 14) item_jobject.put("app_download_time", String.format("%s-%s-%s %s:%s:%s", magAccessItem.downloadedTime.substring(0, 4), magAccessItem.downloadedTime.substring(4, 6), magAccessItem.downloadedTime.substring(6, 8), magAccessItem.downloadedTime.substring(8, 10), magAccessItem.downloadedTime.substring(10, 12), magAccessItem.downloadedTime.substring(12, 14)));
                item_jobject.put("bookid_open", magAccessItem.openCount);
                if (magAccessItem.latestOpenTime != null && magAccessItem.latestOpenTime.length() >= 14) item_jobject.put("app_open_time", String.format("%s-%s-%s %s:%s:%s", magAccessItem.latestOpenTime.substring(0, 4), magAccessItem.latestOpenTime.substring(4, 6), magAccessItem.latestOpenTime.substring(6, 8), magAccessItem.latestOpenTime.substring(8, 10), magAccessItem.latestOpenTime.substring(10, 12), magAccessItem.latestOpenTime.substring(12, 14)));

                // Add to JSONArray data field
                data_jarray.put(item_jobject);
            } catch (JSONException e) {
                // An item whose put fails is left out of the array, and the remaining items are
                // still sent.
                e.printStackTrace();
            }
        }

        // Construct POST data JSONObject
        JSONObject postDataJobject = new JSONObject();
        String jsonText = null;
        try {
            postDataJobject.put("data", data_jarray);
            // The payload has the form {"data":[...]}, with one object per item.
            jsonText = postDataJobject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonText;
    }

    /**
     * Upload MagAccess JSON data to Remote server
     * @param updatedAccessData Prepared updated access items JSON data
     */
    protected void uploadMagAccessData(final String updatedAccessData) {
        // Precondition check
        if (updatedAccessData == null || updatedAccessData.length() == 0) return;

        // Retrieve POST data for authentication
        String postData = getString(R.string.sc_get_token_post_data);

        // Obtain token URL
        String tokenURL = getString(R.string.url_sc_get_token);

        // Obtain authentication token
        ObtainTokenAsyncTask obtainTokenAsyncTask = new ObtainTokenAsyncTask(BaseCatalogActivity.this, new ObtainTokenAsyncTask.ObtainTokenResultListener() {
            // When no token is obtained, onObtainTokenFailed does nothing. The update flags then
            // stay set, and the same items are prepared again for the next upload.
            @Override
            public void onObtainTokenSuccessfully(String token) {
                // Preconditions check
                if (token == null || token.length() <= 0) return;

                // Oauth token encoding
                String oauthToken = "";
                try {
                    // The token is URL-encoded because it is sent as a form field value. An
                    // encoding failure leaves it empty, and the upload is dropped.
                    oauthToken = URLEncoder.encode(token, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Check if token is valid
                if (oauthToken == null || oauthToken.length() <= 0) return;

                // Upload access data
                doUploadAccessData(oauthToken, updatedAccessData, new UploadDataResultListener() {
                    @Override
                    public void uploadDataResult(boolean success) {

                        // If uploading is successful, reset the update flags of MagAccess items
                        if (!success) return;

                        // Get MagAccess data object
                        MagAccessDAO magAccessDAO = MagAccessDAO.getSharedInstance();
                        // Flags are reset only after the server reports SUCCESS 1. Any other
                        // response keeps them for the next attempt.
                        if (magAccessDAO == null) return;

                        // Reset all updated flags of all updated MagAccess items
                        magAccessDAO.resetAllUpdateFlag();
                    }
                });
            }

            @Override
            public void onObtainTokenFailed(String err) {
            }
        });
        obtainTokenAsyncTask.execute(tokenURL, postData);
    }

    /**
     * Do the actual magazine access data uploading
     * @param oauthToken OAuth token string
     * @param postData POST data
     * @param resultListener POST result listener
     * @return Whether the uploading request was issued
     */
    protected boolean doUploadAccessData(final String oauthToken, final String postData, final UploadDataResultListener resultListener) {
        // Check if prerequisites and parameters are available
        if (oauthToken == null || oauthToken.length() == 0) return false;
        if (postData == null || postData.length() == 0) return false;
        if (resultListener == null) return false;

        // Construct POST data
        String str_post = String.format("post_data=%s&oauth_token=%s", Uri.encode(postData), oauthToken);

        // Construct URL
        String url_upload_data = getString(R.string.url_sc_upload_downloading_opening_data);

        // HTTP POST request
        GenericPostDataAsyncTask genericPostDataAsyncTask = new GenericPostDataAsyncTask(this, new GenericPostDataAsyncTask.GenericPostDataListener() {
            @Override
            public void onGenericPostDataSuccessfully(String result) {

                JSONObject jobject = null;
                try {
                    jobject = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Analyze result from remote server and call success callback
                int successFlag = 0;
                if (jobject != null) {
                    try {
                        // Success needs a body like {"DATA":[{"SUCCESS":1}]}. Unparsable JSON, a
                        // missing key or any other value counts as failure.
                        successFlag = jobject.getJSONArray("DATA").getJSONObject(0).getInt("SUCCESS");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                resultListener.uploadDataResult(1 == successFlag);
            }

            @Override
            public void onGenericPostDataConnectionFailure() {
                // Call failure callback
                resultListener.uploadDataResult(false);
            }
        });
        genericPostDataAsyncTask.execute(url_upload_data, str_post);

        // true only means the request was issued; the outcome arrives later through
        // resultListener.
        return true;
    }

    // Magazine access data uploading result callback interface
    protected interface UploadDataResultListener {
        void uploadDataResult(boolean isSuccess);
    }

    /**
     * Prepare function usage data of updated items
     * @return Updated items JSON data
     */
    protected String prepareFuncUsageData() {
        // Config off, return null
        if (!GlobalHelper.MAG_ACCESS_DATA_ENABLED) return null;

        // Get purchased dao object
        PurchasedDAO purchasedDAO = PurchasedDAO.getSharedInstance();
        if (purchasedDAO == null) return null;

        // Get MagFuncUsage dao object
        MagFuncUsageDAO magFuncUsageDAO = MagFuncUsageDAO.getSharedInstance();
        if (magFuncUsageDAO == null) return null;

        // Get updated items array and check preconditions
        ArrayList<MagFuncUsageItem> magFuncUsageItemArrayList = magFuncUsageDAO.getArrayOfUsageItems();
        // Unlike the MagAccess report, every stored usage item is sent, and on success all of them
        // are deleted rather than flagged.
        if (magFuncUsageItemArrayList == null || magFuncUsageItemArrayList.size() == 0) return null;

        // Get app info - Version
        String str_app_ver = String.format(Locale.getDefault(), "%s (Build %d)", GlobalHelper.getAppVersion(this), GlobalHelper.getAppVersionCode(this));

        PurchasedItem purchasedItem;
        String eshopAccount;
        int userType;

        // Construct POST data JSONArray data field
        JSONArray data_jarray = new JSONArray();
        for (MagFuncUsageItem magFuncUsageItem : magFuncUsageItemArrayList) {

            // Retrieve user ID and user type
            purchasedItem = purchasedDAO.getPurchasedItem(magFuncUsageItem.bookID);
            eshopAccount = null;
            userType = 2;
            if (purchasedItem != null) {
                if ((purchasedItem.sourceFlags & 2) != 0) {
                    eshopAccount = mEShopAccount;
                    userType = 4;
                } else if ((purchasedItem.sourceFlags & 4) != 0) {
                    eshopAccount = null;
                    userType = 6;
                }
            }
            if (eshopAccount == null) eshopAccount = mDeviceID;

            // Construct JSONObject item data
            JSONObject item_jobject = new JSONObject();
            try {
                item_jobject.put("user_type", userType);
                if (eshopAccount != null) item_jobject.put("uid", eshopAccount);
                item_jobject.put("book_id", magFuncUsageItem.bookID);
                item_jobject.put("mode", magFuncUsageItem.magMode);
                item_jobject.put("lesson", magFuncUsageItem.magLesson);
                // Here order_type is taken as stored on the item instead of being derived from
                // user type and trial status.
                item_jobject.put("order_type", magFuncUsageItem.magOrderType);

                item_jobject.put("bookid_type", getAppBookType());
                item_jobject.put("bookid_year", Integer.valueOf(magFuncUsageItem.bookID.substring(2, 6)));
                item_jobject.put("bookid_month", Integer.valueOf(magFuncUsageItem.bookID.substring(6, 8)));
                item_jobject.put("device_platform", 3);
                item_jobject.put("device_platform_string", String.format("%s%s", Build.MANUFACTURER, Build.MODEL));
                item_jobject.put("device_version", Build.VERSION.RELEASE);
                item_jobject.put("debug", 0);
                item_jobject.put("program_version", str_app_ver);
                item_jobject.put("device_id", mDeviceID);
                item_jobject.put("begin_time", magFuncUsageItem.beginTimeText);
                item_jobject.put("entry_time", magFuncUsageItem.entryTimeText);
                item_jobject.put("total_read_time", magFuncUsageItem.readingSeconds);
                item_jobject.put("total_play_time", magFuncUsageItem.playingSeconds);

                // Add to JSONArray data field
                data_jarray.put(item_jobject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Construct POST data JSONObject
        JSONObject postDataJobject = new JSONObject();
        String json_text = null;
        try {
            postDataJobject.put("data", data_jarray);
            json_text = postDataJobject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json_text;
    }

    /**
     * Upload function usage JSON data to Remote server
     * @param updatedUsageData Prepared updated usage items JSON data
     */
    protected void uploadFuncUsageData(final String updatedUsageData) {
        // Precondition check
        if (updatedUsageData == null || updatedUsageData.length() == 0) return;

        // Retrieve POST data for authentication
        String postData = getString(R.string.sc_get_token_post_data);

        // Obtain token URL
        String tokenURL = getString(R.string.url_sc_get_token);

        // Obtain authentication token
        ObtainTokenAsyncTask obtainTokenAsyncTask = new ObtainTokenAsyncTask(BaseCatalogActivity.this, new ObtainTokenAsyncTask.ObtainTokenResultListener() {
            @Override
            public void onObtainTokenSuccessfully(String token) {
                // Preconditions check
                if (token == null || token.length() <= 0) return;

                // Oauth token encoding
                String oauthToken = "";
                try {
                    oauthToken = URLEncoder.encode(token, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (oauthToken == null || oauthToken.length() <= 0) return;

                // Upload function usage data
                doUploadFuncUsageData(oauthToken, updatedUsageData, new UploadDataResultListener() {
                    @Override
                    public void uploadDataResult(boolean success) {

                        // If uploading is successful, remove all updated usage items
                        if (!success) return;

                        // Get MagFuncUsage data object
                        MagFuncUsageDAO magFuncUsageDAO = MagFuncUsageDAO.getSharedInstance();
                        // removeAllUsageItems runs only after a server SUCCESS of 1; any failure
                        // keeps the items for the next upload.
                        if (magFuncUsageDAO == null) return;

                        // Remove all usage items
                        magFuncUsageDAO.removeAllUsageItems();
                    }
                });
            }

            @Override
            public void onObtainTokenFailed(String err) {
            }
        });
        obtainTokenAsyncTask.execute(tokenURL, postData);
    }

    /**
     * Do the actual magazine function usage data uploading
     * @param oauthToken OAuth token string
     * @param postData POST data
     * @param resultListener POST result listener
     * @return Whether the uploading request was issued
     */
    protected boolean doUploadFuncUsageData(final String oauthToken, final String postData, final UploadDataResultListener resultListener) {
        // Check if prerequisites and parameters are available
        if (oauthToken == null || oauthToken.length() == 0) return false;
        if (postData == null || postData.length() == 0) return false;
        if (resultListener == null) return false;

        // Construct POST data
        String str_post = String.format("post_data=%s&oauth_token=%s", Uri.encode(postData), oauthToken);

        // Construct URL
        String url_upload_data = getString(R.string.usr_sc_upload_func_usage_data);

        // HTTP POST request
        GenericPostDataAsyncTask genericPostDataAsyncTask = new GenericPostDataAsyncTask(this, new GenericPostDataAsyncTask.GenericPostDataListener() {
            @Override
            public void onGenericPostDataSuccessfully(String result) {

                JSONObject jobject = null;
                try {
                    jobject = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Analyze result from remote server and call success callback
                int successFlag = 0;
                if (jobject != null) {
                    try {
                        successFlag = jobject.getJSONArray("DATA").getJSONObject(0).getInt("SUCCESS");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                resultListener.uploadDataResult(1 == successFlag);
            }

            @Override
            public void onGenericPostDataConnectionFailure() {
                // Call failure callback
                resultListener.uploadDataResult(false);
            }
        });
        genericPostDataAsyncTask.execute(url_upload_data, str_post);

        return true;
    }

    /**
     * Get appropriate magazine business model
     * @return Magazine business model
     */
    protected int getAppBookType() {
        // Any store_id other than LT, SC or AD gives 0.
        int bookType = 0;
        String storeID = this.getString(R.string.store_id);
        if (storeID.compareTo("LT") == 0) {
            // 0:Unknown、1：理科、2：社會、3：廣告
            bookType = 1;
        } else if (storeID.compareTo("SC") == 0) {
            bookType = 2;
        } else if (storeID.compareTo("AD") == 0) {
            bookType = 3;
        }
        return bookType;
    }
}
