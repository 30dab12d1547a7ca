/*
 * Collects book entries and an error message from XML as a SAX parser streams it through
 * startElement, characters and endElement. Only elements inside the root mebooks element count.
 * Each eBook element becomes one BookItem holding its bid and bookName text, and the text of an
 * error element becomes the error message. Results are read through the getters once parsing ends.
 */
package tw.com.renberio.scmagazine;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PCodeXmlHandler extends DefaultHandler {


    private final boolean DEBUG = false;
    private String TAG = "PCodeXmlHandler";

    // XML entry names
    private static final String kRootEntry = "mebooks";
    private static final String kBookEntry = "eBook";
    private static final String kErrorEntry = "error";
    private static final String kBookID = "bid";
    private static final String kBookTitleName = "bookName";

    /**
     * Reset to "" when an element inside the root starts, then grown by characters, which may
     * deliver one element's text in several pieces.
     */
    private String dataString;  // Text value of the current XML entry


    // XML data
    private String mErrorMessage = null;

    // State
    private boolean mIsInRootEntry = false;
    private boolean mIsInBookEntry = false;

    // XML data
    private ArrayList<BookItem> mArrayOfBooks = new ArrayList<BookItem>();

    // Temp data
    private BookItem mCrrBookItem = null;


    /**
     * Returns the live list, not a copy; it keeps growing if the same handler parses another
     * document.
     */
    public ArrayList<BookItem> getArrayOfBooks(){
        return mArrayOfBooks;
    }

    public String getErrorMessage(){
        return mErrorMessage;
    }

    @Override
    public void startDocument() throws SAXException {
        // Do nothing
    }

    @Override
    public void endDocument() throws SAXException {
        // Do nothing
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        // Tags are compared by localName ignoring case, so the parser must supply local names,
        // which SAX does only with namespace processing on.
        if (localName.equalsIgnoreCase(kRootEntry)){
            mIsInRootEntry = true;
            return;
        }

        if (!mIsInRootEntry){
            return;
        }

        // An eBook start does not reset dataString; only the elements inside it do.
        if (localName.equalsIgnoreCase(kBookEntry)){
            mIsInBookEntry = true;
            mCrrBookItem = new BookItem();
        }
        else if (localName.equalsIgnoreCase(kErrorEntry)){
            this.dataString = "";
        }
        else if (mIsInBookEntry){
            this.dataString = "";
        }
        else{
            this.dataString = "";
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // Closing the root ends collection; later elements are ignored until another mebooks
        // starts.
        if (localName.equalsIgnoreCase(kRootEntry)){
            mIsInRootEntry = false;
            return;
        }

        if (!mIsInRootEntry){
            return;
        }

        // For <mebooks><eBook><bid>7</bid><bookName>A</bookName></eBook></mebooks>, one BookItem
        // with bookID "7" and bookTitleName "A" is added here.
        if (localName.equalsIgnoreCase(kBookEntry)){
            mIsInBookEntry = false;
            if (null != mCrrBookItem) {
                mArrayOfBooks.add(mCrrBookItem);
                mCrrBookItem = null;    // release
            }
        }
        else if (localName.equalsIgnoreCase(kErrorEntry)){
            mErrorMessage = dataString;
        }
        else if (mIsInBookEntry) {
            if (localName.equalsIgnoreCase(kBookID)) {
                if (null != mCrrBookItem){
                    mCrrBookItem.bookID = dataString;
                }
            }
            else if (localName.equalsIgnoreCase(kBookTitleName)) {
                if (null != mCrrBookItem){
                    mCrrBookItem.bookTitleName = dataString;
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (null == ch) {
            // A null array adds nothing, leaving the collected text as it was.
            this.dataString += "";
        }
        else {
            this.dataString += new String(ch, start, length);
        }
    }
}
