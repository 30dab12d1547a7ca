/*
 * Shows a book's trial catalog. It reads the book and SKU IDs from the launching intent and puts a
 * locally stored cover image on a button. It parses the book's track XML, and the PDF track XML
 * when that is enabled, and hands both lists to the shared GlobalBookHelper. It then opens the
 * first track in ReadingContentActivity in trial PDF mode, either once an interstitial ad has
 * loaded or after a short delay when the ad fails or there is no network. When the reader returns,
 * a loaded ad is shown before the activity finishes; with no ad it finishes at once.
 */
package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.FileInputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.ralvotra.utility.FileUtility;
import tw.com.ralvotra.utility.SystemUtility;

public class PdfTrialCatalogActivity extends BaseCatalogActivity {
    /**
     * Keys read from the extras in onCreate; launchTrialArticle writes the same two strings as
     * literals for the reading screen.
     */
    public static final String BOOK_ID_KEY = "BookID";
    public static final String BOOK_SKU_ID_KEY = "BookSkuID";
    /**
     * Registered near the end of onCreate; its callback decides, when the reading screen returns,
     * whether to show the ad or finish.
     */
    ActivityResultLauncher<Intent> mContentActivityResultLauncher;
    /**
     * mBookContentID is built from mBookRetailID plus a fixed suffix and is only passed on to
     * GlobalBookHelper.
     */
    private String mBookRetailID,mBookContentID;
    private String mSkuID;
    /**
     * Starts as an empty list so launchTrialArticle can test its size even when parsing never ran
     * or failed; replaced by the parsed list on success.
     */
    private ArrayList<MetaXmlTrackItem> mArrayOfTrackItems =new ArrayList<>();
    /**
     * Passed to GlobalBookHelper as is when the PDF XML is not read; parsePdfXml replaces the
     * reference.
     */
    private ArrayList<PdfXmlTrackItem> mArrayOfPdfTrackItems=new ArrayList<>();
    private ImageButton mBtnBookCover;
    /**
     * Holds the loaded ad only between loading and display; null means there is nothing to show
     * when the reader comes back.
     */
    private InterstitialAd mInterstitialAd =null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_trial_catalog);
        Intent intent=getIntent();
        Bundle bookInfo=intent.getExtras();
        // Without extras all three IDs stay null, so nothing below is loaded and only the empty
        // layout shows.
        if (bookInfo != null){
            mBookRetailID= bookInfo.getString(BOOK_ID_KEY, null);
            mSkuID=bookInfo.getString(BOOK_SKU_ID_KEY, null);
            mBookContentID = mBookRetailID +"_50";
        }
        mBtnBookCover =findViewById(R.id.image_book_cover);
        //載入文章清單
        if(mSkuID !=null) {
            //顯示第一篇試讀文章頁面
            if(mBtnBookCover != null) {
                // Path pattern is <storage>/<sku>/<sku>-01-02.jpg, so SKU "A1" gives
                // ".../A1/A1-01-02.jpg"; a missing file or a failed decode leaves the button's
                // layout image.
                String imageFilename =String.format("%s/%s/%s-%s.jpg", StorageHelper.getAppStoragePath(this),mSkuID,mSkuID,"01-02");
                if(FileUtility.isFileExist(imageFilename)) {
                    Bitmap bitmap = SystemUtility.loadBitmap(imageFilename);
                    if (bitmap != null) {
                        mBtnBookCover.setImageBitmap(bitmap);
                    }
                }

                // Without network no ad is requested and mInterstitialAd stays null, so the
                // reader's return finishes the activity straight away.
                if (GlobalHelper.isNetworkAvailable(this)) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    InterstitialAd.load(this,getString(R.string.ad_interstitial_id), adRequest,
                            new InterstitialAdLoadCallback() {
                                @Override
                                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                    // The ad is kept, not shown here; the result callback
                                    // registered below shows it after the reader returns.
                                    mInterstitialAd = interstitialAd;
                                    //Load Ad Successful
                                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                        @Override
                                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                                            // Called when fullscreen content failed to show: leave
                                            // as when there is no ad to show.
                                            exitMe();
                                        }

                                        @Override
                                        public void onAdShowedFullScreenContent() {
                                            // Called when fullscreen content is shown.
                                            // Make sure to set your reference to null so you don't
                                            // show it a second time.
                                            mInterstitialAd = null;
                                        }

                                        // The notice dialog is posted to the cover button's queue
                                        // instead of being shown inside the ad callback; its
                                        // button finishes the activity.
                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            // Called when fullscreen content is dismissed.
                                            mBtnBookCover.post(new Runnable() {
                                                @Override
                                                public void run()
                                                {
                                                    showNoAdMessage();
                                                }
                                            });
                                        }
                                    });
                                    // The load callback runs after onCreate has returned, so the
                                    // track list and the launcher are already set when this
                                    // launches.
                                    launchTrialArticle();
                                }

                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                    //Load Ad Failed
                                    mInterstitialAd = null;
                                    // Even without an ad the reader still opens, deferred by 100
                                    // ms; on return the activity finishes because mInterstitialAd
                                    // is null.
                                    mBtnBookCover.postDelayed(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            launchTrialArticle();
                                        }
                                    },100);
                                }
                            });
                } else {
                    //Don't wait ad if network is unavailable
                    mBtnBookCover.postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            // The post defers this until onCreate has parsed the tracks and
                            // registered the launcher; called directly from onCreate it would find
                            // the list empty and return.
                            launchTrialArticle();
                        }
                    },100);
                }

                // Each tap reopens the first trial track; the activity stays until a reading
                // screen returns a result.
                mBtnBookCover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //點擊封面時重新開啟試讀文章
                        mBtnBookCover.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                launchTrialArticle();
                            }
                        });
                    }
                });
            }

            // Track list path is <storage>/<sku>/<sku>-01-01.xml; a missing file, a parse error or
            // a result with no tracks gives null.
            String filename =String.format("%s/%s/%s-%s.xml", StorageHelper.getAppStoragePath(this),mSkuID,mSkuID,"01-01");
            ArrayList<MetaXmlTrackItem> outTrackList = parseBookXml(filename);
            if(outTrackList != null) {
                mArrayOfTrackItems = outTrackList;
                GlobalBookHelper globalBookHelper=GlobalBookHelper.getSharedInstance();
                if(globalBookHelper != null) {
                    // The PDF XML is read only when the static flag is on and its file exists;
                    // otherwise the initial empty list is handed over.
                    if(GlobalBookHelper.PDF_ENABLED) {
                        String pdfXmlFilename =String.format("%s/%s/%s-%s.xml", StorageHelper.getAppStoragePath(this),mSkuID,mSkuID,"01-71");
                        if (FileUtility.isFileExist(pdfXmlFilename)) {
                            parsePdfXml(pdfXmlFilename);
                        }
                    }
                    // Must come after parsePdfXml, which swaps the mArrayOfPdfTrackItems
                    // reference; earlier, the old empty list would be passed. Skipped when
                    // getSharedInstance returns null.
                    globalBookHelper.setBookInfo(mBookRetailID,mBookContentID,mSkuID,mArrayOfTrackItems,mArrayOfPdfTrackItems);
                }
            } else {
                //文章xml檔案不存在或者解析錯誤時，顯示訊息後離開
                String msg=getString(R.string.msg_content_xml_not_found_please_redownload);
                // The launches posted above still run but return early, since the track list is
                // empty; leaving happens only through this dialog's button.
                showExitMessage(msg);
            }
        }

        // Registering here in onCreate meets the Activity Result API rule of registering before
        // the activity starts; every result code, cancel included, leads to the same choice.
        mContentActivityResultLauncher=registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (mInterstitialAd != null) {
                    // Showing the ad triggers the full-screen callbacks set at load time, which
                    // end in showNoAdMessage or exitMe.
                    mInterstitialAd.show(PdfTrialCatalogActivity.this);
                } else {
                    //沒有可顯示的廣告時直接離開
                    exitMe();
                }
            }
        });
    }

    private void exitMe() {
        finish();
    }

    /**
     * Cannot be cancelled by back or outside taps, so its single button, which finishes the
     * activity, is the only way out.
     */
    private void showExitMessage(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                exitMe();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showNoAdMessage() {
        // Reached through a posted Runnable after the ad closes, when the activity may already be
        // closing; building a dialog then is skipped.
        if(isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.msg_ad_finished);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
                exitMe();
            }
        });
        AlertDialog ad = builder.create();
        ad.show();
    }

    private void launchTrialArticle() {
        // The list is empty when parsing failed or never ran, and a launch attempt then does
        // nothing.
        if(mArrayOfTrackItems.size()==0) {
            return;
        }

        // The trial always opens the first parsed track; that item's own mTrackIndex, not 0, is
        // what the reader receives.
        MetaXmlTrackItem selectedTrackItem=mArrayOfTrackItems.get(0);//先試試第一篇
        if(selectedTrackItem==null) {
            return;
        }

        Intent intent = new Intent(this, ReadingContentActivity.class);
        // With CLEAR_TOP, an existing ReadingContentActivity in the task has the activities above
        // it closed instead of getting another copy stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle=new Bundle();
        bundle.putString("BookID", mBookRetailID);
        bundle.putString("BookSkuID", mSkuID);
        // Marks a trial in PDF mode with nothing purchased; TrackCount is the full list size, so
        // 12 parsed tracks send 12 although only the first opens.
        bundle.putBoolean("BookIsPdfMode", true);
        bundle.putBoolean("BookIsTrial", true);
        bundle.putBoolean("IsExplainingPurchased", false);
        bundle.putInt("TrackIndex", selectedTrackItem.mTrackIndex);
        bundle.putInt("TrackCount", mArrayOfTrackItems.size());
        bundle.putString("TrackDays", selectedTrackItem.mDays);
        intent.putExtras(bundle);
        // The field is null only before its registration in onCreate; every launch path is
        // deferred past that point.
        if(mContentActivityResultLauncher!=null) {
            mContentActivityResultLauncher.launch(intent);
        }
    }

    /**
     * Returns a list only when it holds at least one item, and null for a null name, a missing
     * file, any parse or I/O exception, or a null or empty handler result.
     */
    private ArrayList<MetaXmlTrackItem> parseBookXml(String filename) {
        ArrayList<MetaXmlTrackItem> outArrayOfTrackItems=null;

        if(filename==null) {
            return outArrayOfTrackItems;
        }

        if(FileUtility.isFileExist(filename)==true) {
            try {
                /* create a SAXParser */
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // Namespace awareness makes the reader report each element's local name separately
                // from any prefix, which the handlers match on.
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();

                /* create an XML reader */
                XMLReader xr = sp.getXMLReader();

                /* create a Handler */
                MetaXmlHandler pHandler = new MetaXmlHandler();

                /* connect the Handler to the XML reader */
                xr.setContentHandler(pHandler);

                /* connect the input data to the XML reader */
                FileInputStream fis=new FileInputStream(filename);
                InputSource is=new InputSource(fis);
                // The finally closes the stream even when parsing throws; the exception then
                // reaches the outer catch and the method returns null.
                try {
                    xr.parse(is);
                } finally {
                    fis.close();
                }

                /* retrieve the parsed data */
                outArrayOfTrackItems=pHandler.getArrayOfTrackItems();
                if(outArrayOfTrackItems!=null) {
                    if(outArrayOfTrackItems.size()>0) {
                        return outArrayOfTrackItems;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Clears mArrayOfPdfTrackItems and then points it at the handler's own list object; after a
     * parse exception the field stays cleared, and a null name or missing file leaves it
     * untouched.
     */
    private boolean parsePdfXml(String filename) {
        if(filename==null) {
            return false;
        }

        if(FileUtility.isFileExist(filename)==true) {
            mArrayOfPdfTrackItems.clear();
            try {
                /* create a SAXParser */
                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();

                /* create an XML reader */
                XMLReader xr = sp.getXMLReader();

                /* create a Handler */
                PdfXmlHandler contentHandler = new PdfXmlHandler();

                /* connect the Handler to the XML reader */
                xr.setContentHandler(contentHandler);

                /* connect the input data to the XML reader */
                FileInputStream fis=new FileInputStream(filename);
                InputSource is=new InputSource(fis);
                try {
                    xr.parse(is);
                } finally {
                    fis.close();
                }

                /* retrieve the parsed data */
                mArrayOfPdfTrackItems=contentHandler.getArrayOfTrackItems();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
