/*
 * Builds track and contents items from a SAX event stream. startElement sets flags for the element
 * being entered and resets dataString where text is wanted, characters appends text, and
 * endElement stores that text into the item under construction. Nothing is recorded until an
 * <album> opens, and a track or contents item joins its list only at its closing tag. Element
 * names are matched on the local name ignoring case, so the parser must report local names.
 * Results are read through the three getters once parsing has finished.
 */
package tw.com.renberio.scmagazine;

import android.graphics.Rect;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PdfXmlHandler extends DefaultHandler {
    final private boolean DEBUG=false;
    private String TAG="PdfXmlHandler";
    /**
     * "index" names both a track's index and a contents lecture's index; which applies depends on
     * the entry flag set at the time.
     */
    private static final String kRootEntry="album";//<album>
    //constants for track entry
    private static final String kTrackEntry="track";//<track>
    private static final String kTrackIndex="index";//<index>
    private static final String kTrackTitle="title";//<title>
    private static final String kTrackSubtitle="subtitle";//<subtitle>
    private static final String kTrackDays="day";//<day>
    private static final String kTrackLevel="level";//<level>
    private static final String kLectureEntry="lecture";//<lecture>
    private static final String kMediaID="mediaid";//<mediaid>
    //constants for contents entry
    private static final String kContentsEntry="contents";//<contents>
    private static final String kLectureIndex="index";//<index>
    private static final String kLectureCoordinate="coordinate";//<coordinate>

    //variables for helping parse XML
    private String dataString;
    /**
     * Nesting flags, each set at its opening tag and cleared at its closing tag; both callbacks
     * test them in the same order, so the same element resolves to the same branch.
     */
    private boolean mIsInRootEntry=false;
    private boolean mIsInTrackEntry=false;
    private boolean mIsInTrackLectureEntry=false;
    private boolean mIsInContentsEntry=false;
    private boolean mIsInContentsLectureEntry=false;
    /**
     * Matched as an element name, found directly under the root outside any track or contents.
     */
    private static final String kAttrExtra="extra";//<extra>
    private String mExtraXml=null;
    //track清單
    private ArrayList<PdfXmlTrackItem> mArrayOfTrackItems=new ArrayList<>();
    private PdfXmlTrackItem mCrrTrackItem=null;
    //PDF文章的目錄清單
    private ArrayList<PdfXmlContentsItem> mArrayOfContentsItems=new ArrayList<>();
    private PdfXmlContentsItem mCrrContentsItem=null;
    /**
     * Lecture index last read inside <contents>, used as the key for the next coordinate
     * rectangle.
     */
    private int mCrrLectureIndex=0;

    public PdfXmlHandler() {
        super();
    }

    public ArrayList<PdfXmlTrackItem> getArrayOfTrackItems() {
        return mArrayOfTrackItems;
    }

    public String getExtraXml() {
        return mExtraXml;
    }

    public ArrayList<PdfXmlContentsItem> getArrayOfContentsItems() {
        return mArrayOfContentsItems;
    }

    /* Called for each opening tag; resets dataString for the elements whose
     * text content is collected. */
    public void startElement(String namespaceUri, String localName, String qName, Attributes atts) throws SAXException {
        // The root test comes first so <album> is recognized while still outside it; every other
        // element before it is ignored.
        if (localName.equalsIgnoreCase(kRootEntry)) {
            mIsInRootEntry=true;
        } else if(mIsInRootEntry==false) {
            //啥都不用作...
        } else if (localName.equalsIgnoreCase(kTrackEntry)) {
            mIsInTrackEntry=true;
            // One new item per <track>; fields the XML lacks keep PdfXmlTrackItem's defaults.
            mCrrTrackItem=new PdfXmlTrackItem();
        } else if(localName.equalsIgnoreCase(kContentsEntry)) {
            mIsInContentsEntry=true;
            mCrrContentsItem=new PdfXmlContentsItem();
        } else if(mIsInTrackEntry) {
            // These tests precede the lecture branch, so an <index> or <title> nested in a track's
            // <lecture> is still taken as the track's own value.
            if (localName.equalsIgnoreCase(kTrackIndex)) {
                dataString="";//初始化一個字串來接收節點值
            } else if (localName.equalsIgnoreCase(kTrackTitle)) {
                dataString="";//初始化一個字串來接收節點值
            } else if (localName.equalsIgnoreCase(kTrackSubtitle)) {
                dataString="";//初始化一個字串來接收節點值
            } else if (localName.equalsIgnoreCase(kTrackDays)) {
                dataString="";//初始化一個字串來接收節點值
            } else if (localName.equalsIgnoreCase(kTrackLevel)) {
                dataString="";//初始化一個字串來接收節點值
            } else if (localName.equalsIgnoreCase(kLectureEntry)) {
                mIsInTrackLectureEntry=true;
            } else if(mIsInTrackLectureEntry) {
                if (localName.equalsIgnoreCase(kMediaID)) {
                    dataString="";//初始化一個字串來接收節點值
                }
            }
        }  else if(mIsInContentsEntry) {
            // <mediaid> is tested before the lecture flag, so it is collected anywhere inside
            // <contents>, within a lecture or not.
            if (localName.equalsIgnoreCase(kMediaID)) {
                dataString="";//初始化一個字串來接收節點值
            } else if(localName.equalsIgnoreCase(kLectureEntry)) {
                mIsInContentsLectureEntry=true;
            } else if(mIsInContentsLectureEntry) {
                if (localName.equalsIgnoreCase(kLectureIndex)) {
                    dataString="";//初始化一個字串來接收節點值
                } else if (localName.equalsIgnoreCase(kLectureCoordinate)) {
                    dataString="";//初始化一個字串來接收節點值
                }
            }
        } else {
            // Any other element directly under the root starts a fresh buffer; endElement keeps
            // the text only for <extra>.
            dataString="";//初始化一個字串來接收節點值
        }
    }

    /* Called for each closing tag; stores the collected text into the current item. */
    public void endElement(String namespaceUri, String localName, String qName) throws SAXException {
        if (localName.equalsIgnoreCase(kRootEntry)) {
            mIsInRootEntry=false;
        } else if(mIsInRootEntry==false) {
            //啥都不用作...
        } else if(localName.equalsIgnoreCase(kTrackEntry)) {
            mIsInTrackEntry=false;
            if(mCrrTrackItem!=null) {
                // Items are appended in document order, so a list position need not match the
                // item's <index> value.
                mArrayOfTrackItems.add(mCrrTrackItem);
                mCrrTrackItem=null;
            }
        } else if(localName.equalsIgnoreCase(kContentsEntry)) {
            mIsInContentsEntry=false;
            if(mCrrContentsItem!=null) {
                mArrayOfContentsItems.add(mCrrContentsItem);
                mCrrContentsItem=null;
            }
        } else if(mIsInTrackEntry) {
            if (localName.equalsIgnoreCase(kTrackIndex)) {
                try{
                    // parseInt does not trim, so text such as " 3" or "3\n" is logged and the
                    // index keeps its previous value.
                    mCrrTrackItem.mTrackIndex =Integer.parseInt(dataString);
                }catch(NumberFormatException e){
                    e.printStackTrace();
                }
            } else if (localName.equalsIgnoreCase(kTrackTitle)) {
                mCrrTrackItem.mTitleName =dataString;
            } else if (localName.equalsIgnoreCase(kTrackSubtitle)) {
                mCrrTrackItem.mSubTitleName =dataString;
            } else if (localName.equalsIgnoreCase(kTrackDays)) {
                mCrrTrackItem.mDays =dataString;
            } else if (localName.equalsIgnoreCase(kTrackLevel)) {
                try{
                    mCrrTrackItem.mContentLevel =Integer.parseInt(dataString);
                }catch(NumberFormatException e){
                    e.printStackTrace();
                }
            } else if (localName.equalsIgnoreCase(kLectureEntry)) {
                mIsInTrackLectureEntry=false;
            } else if(mIsInTrackLectureEntry) {
                if (localName.equalsIgnoreCase(kMediaID)) {
                    mCrrTrackItem.mPdfName=dataString;
                }
            }
        } else if(mIsInContentsEntry) {
            if (localName.equalsIgnoreCase(kMediaID)) {
                mCrrContentsItem.contentsPageFilename=dataString;
            } else if(localName.equalsIgnoreCase(kLectureEntry)) {
                mIsInContentsLectureEntry=false;
            } else if(mIsInContentsLectureEntry) {
                if (localName.equalsIgnoreCase(kLectureIndex)) {
                    // Reset first so an index that fails to parse keys the next rectangle as 0
                    // instead of reusing the previous lecture's index.
                    mCrrLectureIndex=0;
                    try{
                        mCrrLectureIndex =Integer.parseInt(dataString);
                    }catch(NumberFormatException e){
                        e.printStackTrace();
                    }
                } else if (localName.equalsIgnoreCase(kLectureCoordinate)) {
                    // Expects "left,top,right,bottom": "10,20,110,60" stores Rect(10,20,110,60)
                    // under the current lecture index. Any other number of parts stores nothing; a
                    // non-number leaves that field and the later ones at 0, but the rect is still
                    // stored.
                    String[] coordinates=dataString.split(",");
                    if(4==coordinates.length) {
                        Rect rect=new Rect();
                        try {
                            rect.left =Integer.parseInt(coordinates[0]);
                            rect.top =Integer.parseInt(coordinates[1]);
                            rect.right =Integer.parseInt(coordinates[2]);
                            rect.bottom =Integer.parseInt(coordinates[3]);
                        } catch(NumberFormatException e){
                            e.printStackTrace();
                        }
                        mCrrContentsItem.mapOfCoordinates.put(mCrrLectureIndex,rect);
                    }
                }
            }
        } else {
            if(localName.equalsIgnoreCase(kAttrExtra)) {
                // The raw text of <extra> is kept as is; with several <extra> elements the last
                // one wins.
                mExtraXml=dataString;
            }
        }
    }

    /* Appends the element's text content to dataString. */
    public void characters(char[] ch, int start, int length) {
        // SAX may split one text node into several chunks, so each chunk is appended; text for
        // elements that are not stored also gathers here and is dropped at the next reset.
        if(ch==null) {
            dataString=""+dataString;
        } else {
            dataString=dataString+(new String(ch, start, length));
        }
    }

    public void endDocument() throws SAXException {
        //do nothing
    }

    public void startDocument() throws SAXException {
        //do nothing
    }
}
