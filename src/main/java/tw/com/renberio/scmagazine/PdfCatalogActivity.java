/*
 * Presents the catalog of one downloaded PDF magazine issue and routes taps on it into articles.
 * onCreate reads the book and SKU ids from the intent and briefly shows the cover. It parses the
 * issue's meta XML into track items and its PDF XML into article tracks plus contents pages, then
 * joins the contents pages into one wide image whose tap areas are shifted into that image's
 * coordinates. A tap becomes a 1-based article number through hitWhichArticle, is saved as the
 * latest track and opens ReadingContentActivity; the latest-PDF and latest-interaction buttons
 * reopen that saved track. If the meta XML yields no tracks, or the PDF XML file is absent, a
 * dialog closes the activity.
 */
package tw.com.renberio.scmagazine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.ralvotra.utility.FileUtility;
import tw.com.ralvotra.utility.SystemUtility;

/**
 * 
 * 處理當期 PDF 電子書的瀏覽
 *
 */
public class PdfCatalogActivity extends BaseCatalogActivity implements ScaleHeightImageView.OnClickImageListener {
	/**
	 * Intent extra keys for the book id, SKU id and explaining-purchase flag;
	 * launchContentActivity forwards the flag under the same key.
	 */
	static public final String BOOK_ID_KEY = "BookID";
	static public final String BOOK_SKU_ID_KEY = "BookSkuID";
	static public final String BOOK_IS_EXPLAINING_PURCHASED = "IsExplainingPurchased";
	
	private static final String TAG = "PdfCatalogActivity";
	/**
	 * Key of the resume counter, kept modulo 5 in the SharedPreferences file named by TAG.
	 */
	private static final String ON_RESUME_COUNT = "OnResumeCount";
	
	private ScaleHeightImageView mImagePdfContents;
	private ImageButton mBtnBookCover;
	private Handler mHandler = null;
	private String mBookRetailID; 
	private String mBookContentID;
	private String mSkuID;
	private boolean mIsExplainingPurchased;
	/**
	 * Tracks from the meta XML; the list goes to GlobalBookHelper and its size goes to the reader
	 * as TrackCount.
	 */
	private ArrayList<MetaXmlTrackItem> mArrayOfTrackItems = new ArrayList<MetaXmlTrackItem>();
	/**
	 * Article tracks from the PDF XML, indexed by the 1-based article number minus one.
	 */
	private ArrayList<PdfXmlTrackItem> mArrayOfPdfTrackItems = new ArrayList<PdfXmlTrackItem>();
	/**
	 * One item per contents page, with its image filename and a map from article number to tap
	 * area; onCreate shifts those areas in place into the joined image's coordinates.
	 */
	private ArrayList<PdfXmlContentsItem> mArrayOfContentsItems = new ArrayList<PdfXmlContentsItem>();
	/**
	 * Extra XML from the meta file, set only when that file yields tracks, and forwarded to the
	 * reader as TeachingXml.
	 */
	private String mTeachingXml = null;
	ActivityResultLauncher<Intent> mContentActivityResultLauncher;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf_catalog);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Without extras every id stays null, so the cover, the XML parsing and the
			// missing-file dialogs below are all skipped.
			mDeviceID = bundle.getString("DeviceID", "");
			mEShopAccount = bundle.getString("EShopAccount", null);
			mBookRetailID = bundle.getString(BOOK_ID_KEY, null);
			mSkuID = bundle.getString(BOOK_SKU_ID_KEY, null);
			// The content id equals the retail id; it keys reading progress and supplies the year
			// and issue when sharing.
			mBookContentID = mBookRetailID; 
			mIsExplainingPurchased = bundle.getBoolean(BOOK_IS_EXPLAINING_PURCHASED, false); 
		}

		mHandler = new Handler();
		
		// 設定目錄影像檢視器用於觸碰事件
		mImagePdfContents = (ScaleHeightImageView)findViewById(R.id.imagePdfContents);
		if (mImagePdfContents != null) {
			mImagePdfContents.setOnClickImageListener(this);
		}
		
		mBtnBookCover = (ImageButton)findViewById(R.id.image_book_cover);
		
		if (mSkuID != null) {
			// 書封
			if (mBtnBookCover != null) {
				// The cover is <sku>-01-02.jpg in the SKU folder; it shows for 1.5 seconds and is
				// then hidden.
				String bookCoverPath = String.format("%s/%s/%s-01-02.jpg", StorageHelper.getAppStoragePath(this), mSkuID, mSkuID);
				
				if (FileUtility.isFileExist(bookCoverPath)) {
					Bitmap bitmap = SystemUtility.loadBitmap(bookCoverPath);
					
					if (bitmap != null) {
						mBtnBookCover.setImageBitmap(bitmap);
						mBtnBookCover.setVisibility(View.VISIBLE);
						mBtnBookCover.postDelayed(new Runnable() {
							@Override
							public void run() {
								mBtnBookCover.setVisibility(View.INVISIBLE);
							}}, 1500);
					}
				}
			}
			
			// The meta XML is <sku>-01-01.xml; a null result means the file is missing, fails to
			// parse or has no tracks, and the dialog then closes the activity.
			String metaXmlFilePath = String.format("%s/%s/%s-01-01.xml", StorageHelper.getAppStoragePath(this), mSkuID, mSkuID);
			ArrayList<MetaXmlTrackItem> listOfTracks = parseBookXml(metaXmlFilePath);
			if (listOfTracks != null) {
				mArrayOfTrackItems = listOfTracks;
				
				GlobalBookHelper globalHelper = GlobalBookHelper.getSharedInstance();
				if (globalHelper != null) {
					// The PDF XML is <sku>-01-71.xml; setBookInfo runs whenever this file exists,
					// even if parsing fails or the image view is absent, so the global helper
					// receives whatever lists are current.
					String pdfXmlFilePath = String.format("%s/%s/%s-01-71.xml", StorageHelper.getAppStoragePath(this), mSkuID, mSkuID);
					if (FileUtility.isFileExist(pdfXmlFilePath)) {
						if (mImagePdfContents != null) {
							if (parsePdfXml(pdfXmlFilePath)) {
								int totalPages = mArrayOfContentsItems.size();
								PdfXmlContentsItem pageItem = mArrayOfContentsItems.isEmpty() ? null : mArrayOfContentsItems.get(0);
								Bitmap bitmapContents = null;
								int pageWidth = 0;
								
								if (pageItem != null) { 
									String firstContentsPath = String.format(Locale.getDefault(), "%s/%s/%s.jpg",
											StorageHelper.getAppStoragePath(this), mSkuID, pageItem.contentsPageFilename);

									if (FileUtility.isFileExist(firstContentsPath)) {
										// 先取得第一張目錄圖檔大小, 以決定 Bitmap 的寬度
										BitmapFactory.Options options = new BitmapFactory.Options();
										// inJustDecodeBounds reads only the size, so no pixels of
										// the first page are allocated here.
										options.inJustDecodeBounds = true;
										BitmapFactory.decodeFile(firstContentsPath, options);
										pageWidth = options.outWidth;
										int pageHeight = options.outHeight;
										
										// All contents pages sit side by side in one bitmap sized
										// from the first page. For example, 3 pages of 800x1100
										// give a 2400x1100 bitmap.
										// A first page that cannot be decoded has no size, and no
										// strip is built.
										if (pageWidth > 0 && pageHeight > 0) {
											bitmapContents = Bitmap.createBitmap(pageWidth * totalPages,
													pageHeight, Bitmap.Config.ARGB_8888);
										}
									}
								}
								
								if (bitmapContents != null) {
									Canvas canvas = new Canvas(bitmapContents);
									
									for (int i = 0; i < totalPages; ++i) {
										PdfXmlContentsItem itemPage = mArrayOfContentsItems.get(i);
										if (itemPage != null) {
											String pagePath = String.format(Locale.getDefault(), "%s/%s/%s.jpg",
													StorageHelper.getAppStoragePath(this), mSkuID, itemPage.contentsPageFilename);
											
											// A missing or undecodable page leaves its slot blank,
											// but its tap areas are still shifted below.
											Bitmap pageBitmap = FileUtility.isFileExist(pagePath) ? SystemUtility.loadBitmap(pagePath) : null;
											if (pageBitmap != null) {
												canvas.drawBitmap(pageBitmap, i * pageWidth, 0, null);
											}
											
											// contents 文章區塊要另外算的. 除了第一頁外, 其餘頁都要加上對應的 offset
											if (i > 0) {
												for (Map.Entry<Integer, Rect> entry : itemPage.mapOfCoordinates.entrySet()) {
													// Rect.offset moves the stored rects themselves, so
													// this must run once per parse; with pageWidth 800,
													// a rect at x 100 on the third page (i = 2) moves to
													// x 1700.
													entry.getValue().offset(i * pageWidth, 0);
												}
											}
										}
									}
									
									mImagePdfContents.setImageBitmap(bitmapContents);
								}
							}
						}

						globalHelper.setBookInfo(mBookRetailID, mBookContentID, mSkuID, mArrayOfTrackItems, mArrayOfPdfTrackItems);
					} else {
						showExitMessage(getString(R.string.msg_pdf_xml_not_found_please_redownload));
					}
				}
			} else {
				showExitMessage(getString(R.string.msg_content_xml_not_found_please_redownload));
			}
		}

		// Registered in onCreate, as the Activity Result API requires before the activity starts;
		// a reader result of RESULT_FIRST_USER + 1 closes this catalog as well.
		mContentActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
						@Override
						public void onActivityResult(ActivityResult result) {
							if (Activity.RESULT_FIRST_USER + 1 == result.getResultCode()) {
								exitMe();
							}
						}});
		
		ImageButton button = (ImageButton)findViewById(R.id.btn_latest_pdf);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchLatestPdfContent();
				}});
		}
		
		button = (ImageButton)findViewById(R.id.btn_latest_interaction);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchLatestInteractionContent();
				}});
		}
		
		button = (ImageButton)findViewById(R.id.btn_appendix);
		if (button != null) {
			// Enabled only if the appendix PDF exists at creation time; showAppendixContent checks
			// the file again before launching.
			boolean isAppendixAccessible = isAppendixPdfFileAvailable();
			button.setEnabled(isAppendixAccessible);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAppendixContent();
				}});
		}
		
		button = (ImageButton)findViewById(R.id.btn_help);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		    		Intent i = new Intent(PdfCatalogActivity.this, HelpActivity.class);
		    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					Bundle moreLaunchBundle = new Bundle();
					moreLaunchBundle.putBoolean("ShowPdfOnly", true);
					i.putExtras(moreLaunchBundle);
					
		    		startActivity(i);
				}});
		}
		
		button = (ImageButton)findViewById(R.id.btn_share);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareCurrentIssue();
				}});
		}
		
		button = (ImageButton)findViewById(R.id.btn_back);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					exitMe();
				}});
		}
}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (GlobalHelper.MAG_ACCESS_DATA_ENABLED) {
			SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
			// The count is stored modulo 5: a stored 3 becomes 4 and sends function usage, while a
			// stored 4 becomes 0, so one resume in five sends function usage and the rest send
			// magazine access data. The count advances even without network, and each upload is
			// posted 100 ms later on the handler created in onCreate.
			int count = prefs.getInt(ON_RESUME_COUNT, 0);
			
			count++;
			int usageCountByFives = count % 5;
			
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putInt(ON_RESUME_COUNT, usageCountByFives);
			prefEditor.apply();
			
			if (mHandler != null && GlobalHelper.isNetworkAvailable(this)) {
				if (4 == usageCountByFives) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							String dataString = prepareFuncUsageData();
							
							if (dataString != null && dataString.length() > 0) {
								uploadFuncUsageData(dataString);
							}
						}}, 100);
				} else {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							String dataString = prepareMagAccessData();
							
							if (dataString != null && dataString.length() > 0) {
								uploadMagAccessData(dataString);
							}
						}}, 100);
				}
			}
		}
	}
	
	private void exitMe() {
		finish();
	}
	
	private void showExitMessage(String msg) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(msg);
		// 不能透過物理鍵取消本對談窗
		dialogBuilder.setCancelable(false);
		// The dialog cannot be cancelled, so this button is the only way out, and it finishes the
		// activity along with the dialog.
		dialogBuilder.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				exitMe();
			}});

		AlertDialog viewDialog = dialogBuilder.create();
		viewDialog.show();
	}
	
	private void shareCurrentIssue() {
		if (mBookContentID == null) {
			return;
		}

		// Year 0 and issue 1 stand when the digits do not parse.
		int yearNumber = 0;
		int issueNumber = 1;
		
		try {
			// Characters 2 to 5 of the content id give the year and 6 to 7 the issue; an id
			// reading 2018 and 03 there shares year 2018, issue 3.
			yearNumber = Integer.valueOf(mBookContentID.substring(2, 6));
		} catch (NumberFormatException e) {
			yearNumber = 0;
			e.printStackTrace();
		}

		try {
			issueNumber = Integer.valueOf(mBookContentID.substring(6, 8));
		} catch (NumberFormatException e) {
			issueNumber = 1;
			e.printStackTrace();
		}
		
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		// The message format receives the app name, year, issue, the app name again and the
		// package name, in that order.
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT
				, String.format(Locale.getDefault(), getString(R.string.share_issue_message), getString(R.string.app_name), yearNumber, issueNumber, getString(R.string.app_name), GlobalHelper.getAppPackageName(this)));
		startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
	}
	
	private void showAppendixContent() {
		String pdfFilePath = getAppendixPdfFilename();
		if (FileUtility.isFileExist(pdfFilePath)) {
			Intent intent = new Intent(this, PdfAppendixActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			Bundle bundle = new Bundle();
			bundle.putString("AppendixFilename", pdfFilePath);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	
	private String getAppendixPdfFilename() {
		String contentFileBase = String.format("%s/%s/%s-01", StorageHelper.getAppStoragePath(this), mSkuID, mSkuID);
		// Gives <storage>/<sku>/<sku>-01-998.pdf, which is passed to PdfAppendixActivity as
		// AppendixFilename.
		return String.format("%s-%d.pdf", contentFileBase, 998);
	}
	
	private boolean isAppendixPdfFileAvailable() {
		return FileUtility.isFileExist(getAppendixPdfFilename());
	}
	
	/**
	 * Parses with a namespace-aware SAX reader and MetaXmlHandler, closing the stream even when
	 * parsing throws. Returns null for a null or missing path, any exception, or an empty track
	 * list.
	 */
	private ArrayList<MetaXmlTrackItem> parseBookXml(String metaXmlFilePath) {
		ArrayList<MetaXmlTrackItem> listOfTracks = null;
		
		if (metaXmlFilePath != null && FileUtility.isFileExist(metaXmlFilePath)) {
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				SAXParser parser = factory.newSAXParser();
				XMLReader xmlReader = parser.getXMLReader();
				MetaXmlHandler handler = new MetaXmlHandler(); 
				xmlReader.setContentHandler(handler);
				
				FileInputStream fis = new FileInputStream(metaXmlFilePath);
				InputSource is = new InputSource(fis);
				try {
					xmlReader.parse(is);
				} finally {
					fis.close();
				}
				
				listOfTracks = handler.getArrayOfTrackItems();
				if (listOfTracks != null && listOfTracks.size() > 0) {
					mTeachingXml = handler.getExtraXml();
				} else {
					listOfTracks = null;
				}
			} catch (Exception e) {
				listOfTracks = null;
				
            	e.printStackTrace();
			}
		}
		
		return listOfTracks;
	}
	
	/**
	 * Clears both PDF lists before parsing, then replaces them with the handler's lists; returns
	 * true only when the handler supplies a track list. After a parse exception the lists stay
	 * cleared and false is returned.
	 */
	private boolean parsePdfXml(String pdfXmlFilePath) {
		boolean retValue = false;
		
		if (pdfXmlFilePath != null && FileUtility.isFileExist(pdfXmlFilePath)) {
			mArrayOfPdfTrackItems.clear();
			mArrayOfContentsItems.clear();
			
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				SAXParser parser = factory.newSAXParser();
				XMLReader xmlReader = parser.getXMLReader();
				PdfXmlHandler handler = new PdfXmlHandler(); 
				xmlReader.setContentHandler(handler);
				
				FileInputStream fis = new FileInputStream(pdfXmlFilePath);
				InputSource is = new InputSource(fis);
				try {
					xmlReader.parse(is);
				} finally {
					fis.close();
				}
				
				mArrayOfPdfTrackItems = handler.getArrayOfTrackItems();
				if (mArrayOfPdfTrackItems != null) {
					mArrayOfContentsItems = handler.getArrayOfContentsItems();
					retValue = true;
				}
			} catch (Exception e) {
            	e.printStackTrace();					
			}
		}
		
		return retValue;
	}
	
    @Override
    public Rect hitTest(int x, int y) {
    	Rect areaContainsPoint = null;

    	for (PdfXmlContentsItem item : mArrayOfContentsItems) {
        	if (item.mapOfCoordinates != null) {
	        	for (Map.Entry<Integer, Rect> entry : item.mapOfCoordinates.entrySet()) {
	    			if (entry.getValue().contains(x, y)) {
	    				areaContainsPoint = entry.getValue();
	    				break;
	    			}
	    		}
	    	}
    		
    		if (areaContainsPoint != null) {
    			break;
    		}
    	}
    	
    	return areaContainsPoint;
    }
    
    // 點選目錄頁, 進入 pdf 檢視模式
    @Override
    public void onSingleClickImageCoordinate(int x, int y) {

    	// Article numbers start at 1 and 0 means no hit, so a non-positive result does nothing.
    	int whichArticle = hitWhichArticle(x, y);
    	if (whichArticle <= 0) {
    		return;
    	}
    	
		--whichArticle;		// 從 whichArticle 啟始值為 1 開始
    	// A number past the end of the track list is ignored.
    	if (whichArticle < mArrayOfPdfTrackItems.size()) {
			PdfXmlTrackItem item = mArrayOfPdfTrackItems.get(whichArticle);
			if (item != null) {
				// 更新最後的 track 進度
				if (mReadingProgressDAO != null) {
					// The saved track index is read back by the latest buttons as a 1-based
					// position in mArrayOfPdfTrackItems.
					mReadingProgressDAO.updateLatestTrack(mBookContentID, item.mTrackIndex);
				}
				
				launchContentActivity(item, true);
			}
    	}
    }
    
    // 判斷點擊中了哪一篇文章連結
    // 傳回 0: 找不到
    //    >0: 對應的文章序号
    private int hitWhichArticle(int x, int y) {
    	// Scans pages in order and returns the key of the first containing area, so where areas
    	// overlap, the earlier page or map entry wins.
    	for (PdfXmlContentsItem item : mArrayOfContentsItems) {
        	if (item.mapOfCoordinates != null) {
	        	for (Map.Entry<Integer, Rect> entry : item.mapOfCoordinates.entrySet()) {
	    			if (entry.getValue().contains(x, y)) {
	    				return entry.getKey();
	    			}
	    		}
	    	}
    	}
    	
    	return 0;
    }
    
	private void launchContentActivity(PdfXmlTrackItem pdfTrack, boolean isPdfMode) {
		if (pdfTrack == null) {
			return;
		}
		
		// 呼叫 viewer activity 時, 各項參數都要帶過去
		Intent intent = new Intent(this, ReadingContentActivity.class);
		// The reader is opened through the result launcher, so its result code decides in the
		// callback registered in onCreate whether this catalog closes too. BookIsTrial is always
		// false from here.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		Bundle bundle = new Bundle();
		bundle.putString("BookID", mBookRetailID);
		bundle.putString("BookSkuID", mSkuID);
		bundle.putBoolean("BookIsPdfMode", isPdfMode);
		bundle.putBoolean("BookIsTrial", false);
		bundle.putBoolean(PdfCatalogActivity.BOOK_IS_EXPLAINING_PURCHASED, mIsExplainingPurchased);
		bundle.putString("TeachingXml", mTeachingXml);
		bundle.putInt("TrackIndex", pdfTrack.mTrackIndex);
		bundle.putInt("TrackCount", mArrayOfTrackItems.size());
		bundle.putString("TrackDays", pdfTrack.mDays);
		intent.putExtras(bundle);

		if (mContentActivityResultLauncher != null) {
			mContentActivityResultLauncher.launch(intent);
		}
	}
	
	private void launchLatestPdfContent() {
		if (mReadingProgressDAO != null) {
			// 若有最進一次看的 track, 點此鈕後, 以 pdf 模式進入
			int trackLatest = mReadingProgressDAO.getLatestTrack(mBookContentID);
			
			// 若未曾記錄過, 直接取第一個
			if (trackLatest <= 0 || trackLatest > mArrayOfPdfTrackItems.size()) {
				trackLatest = 1;
			}
			
			PdfXmlTrackItem item = mArrayOfPdfTrackItems.isEmpty() ? null : mArrayOfPdfTrackItems.get(trackLatest - 1);
			if (item != null) {
				launchContentActivity(item, true);
			}
		}
	}
	
	private void launchLatestInteractionContent() {
		if (mReadingProgressDAO != null) {
			// 若有最進一次看的 track, 點此鈕後, 以 interaction 模式進入
			int trackLatest = mReadingProgressDAO.getLatestTrack(mBookContentID);
			
			// 若未曾記錄過, 直接取第一個
			if (trackLatest <= 0 || trackLatest > mArrayOfPdfTrackItems.size()) {
				// The same fallback as launchLatestPdfContent, but the reader opens with isPdfMode
				// false.
				trackLatest = 1;
			}
			
			PdfXmlTrackItem item = mArrayOfPdfTrackItems.isEmpty() ? null : mArrayOfPdfTrackItems.get(trackLatest - 1);
			if (item != null) {
				launchContentActivity(item, false);
			}
		}
	}

}
