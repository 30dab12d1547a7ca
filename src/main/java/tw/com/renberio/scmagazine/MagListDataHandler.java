/*
 * Builds a list of book entries from an XML feed during SAX parsing. Only elements inside the root
 * element "mebooks" count: each "eBook" element starts a new BookItem, its child elements fill
 * that item's fields, and the item is added to the list when "eBook" closes. Text arrives through
 * characters() into dataString, which is cleared when each element inside the root starts and read
 * when that element ends. A "appstorelatestbid" element inside the root but outside any book sets
 * the latest book ID. Tags are matched on localName, ignoring case, and the results are read
 * through the getters after parsing ends.
 */
package tw.com.renberio.scmagazine;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MagListDataHandler extends DefaultHandler
{
    private final boolean DEBUG     = false;
    private String TAG              = "MagListDataHandler";

    private static final String kRootEntry          = "mebooks";
    private static final String kBookEntry          = "eBook";
    private static final String kLatestBookID       = "appstorelatestbid";

    private static final String kBookID             = "bid";
    private static final String kBookSale           = "sale";
    private static final String kBookDeliveryID     = "Delivery-ID";
    private static final String kBookTitleName      = "bookName";

    private static final String kBookIconName       = "icon";
    private static final String kBookHasTrial       = "hasTrial";
    private static final String kBookTrialSkuID     = "trialSku";

    // flags
    private boolean mIsInRootEntry  = false;
    /**
     * True between an eBook start and end tag; child tags are mapped to fields only while it is
     * set.
     */
    private boolean mIsInBookEntry  = false;

    // array of books
    private ArrayList<BookItem> mArrayOfBooks = new ArrayList<>();
    /**
     * The item being filled, or null between book entries.
     */
    private BookItem mCrrBookItem       = null;
    private String mLatestBookID        = null;

    public MagListDataHandler()
    {
    }

    public ArrayList<BookItem> getArrayOfBooks()
    {
        // Returns the handler's own list, so parsing again with the same handler appends to it.
        return mArrayOfBooks;
    }

    public String getLatestBookID()
    {
        // Stays null if the feed has no latest-ID element inside the root.
        return mLatestBookID;
    }

    public void startDocument() throws SAXException
    {
    }

    public void endDocument() throws SAXException
    {
    }

    /*<root att1="a1" att2="a2"></root> */
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException
    {
        // Now Element is begin
        // namespaceURI 為命名空間，localName 為要進行解析的 tag
        // qName 是为 xml 中某 tag 前面有命名空間時的名稱

        if (localName.equalsIgnoreCase(kRootEntry)) {
            // Returns before clearing dataString, so the root tag itself does not reset the text
            // buffer.
            mIsInRootEntry = true;
            return;
        }

        // Tags outside the root are ignored and do not clear the buffer.
        if (mIsInRootEntry == false)
            return;

        // Now inside 'mebooks'
        if (localName.equalsIgnoreCase(kBookEntry)) {
            mIsInBookEntry = true;
            // A fresh item for each eBook start; child values written before this point would have
            // no target.
            mCrrBookItem = new BookItem();

        } else if (mIsInBookEntry) {
            // Clearing here drops leftover text, such as whitespace between tags, before the
            // child's own text accumulates.
            dataString = "";

        } else {
            // Same reset for tags inside the root but outside a book, such as the latest-ID
            // element.
            dataString = "";
        }
    }

    /*<root att1="a1" att2="a2"></root> */
    public void endElement(String namespaceURI, String localName,
                           String qName) throws SAXException
    {
        // Now Element is end
        if (localName.equalsIgnoreCase(kRootEntry)) {
            mIsInRootEntry = false;
            return;
        }

        if (mIsInRootEntry == false)
            return;

        // Now inside 'mebooks'
        if (localName.equalsIgnoreCase(kBookEntry)) {
            mIsInBookEntry = false;
            if (mCrrBookItem != null) {
                // The item is added only when the eBook closes, and the field is cleared so no
                // later child writes into it.
                mArrayOfBooks.add(mCrrBookItem);
                mCrrBookItem = null;
            }

        } else if (mIsInBookEntry) {
            // Each known child tag copies the accumulated text into one field; unknown tags are
            // skipped.
            if (localName.equalsIgnoreCase(kBookID)) {
                if (mCrrBookItem != null) {
                    mCrrBookItem.bookID = dataString;
                }

            } else if (localName.equalsIgnoreCase(kBookSale)) {
                // onSale
                boolean onSale = false;
                try {
                    // Text "1" gives true and "0" gives false; empty or non-numeric text,
                    // including text with surrounding spaces such as " 1", throws and leaves
                    // false.
                    onSale =
                        (Integer.parseInt(dataString) > 0) ?
                        true : false;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                if (mCrrBookItem != null) {
                    mCrrBookItem.isBookPurchasable = onSale;
                }

            } else if (localName.equalsIgnoreCase(kBookDeliveryID)) {
                // delivery ID
                if (mCrrBookItem != null) {
                    mCrrBookItem.bookDeliveryID = dataString;
                }

            } else if (localName.equalsIgnoreCase(kBookTitleName)) {
                // book title
                if (mCrrBookItem != null) {
                    mCrrBookItem.bookTitleName = dataString;
                }

            } else if (localName.equalsIgnoreCase(kBookIconName)) {
                // book icon
                if (mCrrBookItem != null) {
                    mCrrBookItem.bookIconName = dataString;
                }

            } else if (localName.equalsIgnoreCase(kBookHasTrial)) {
                // hasTrial
                boolean hasTrial = false;
                try {
                    // Same rule as the sale flag: only a positive integer value marks a trial as
                    // offered.
                    hasTrial =
                        (Integer.parseInt(dataString) > 0) ?
                        true : false;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                if (mCrrBookItem != null) {
                    mCrrBookItem.isTrialOffered = hasTrial;
                }

            } else if (localName.equalsIgnoreCase(kBookTrialSkuID)) {
                // trial SKU ID
                if (mCrrBookItem != null) {
                    mCrrBookItem.bookTrialSkuID = dataString;
                }
            }

        } else if (localName.equalsIgnoreCase(kLatestBookID)) {
            // Reached only for this tag inside the root and outside any eBook.
            mLatestBookID = dataString;
        }
    }

    /**
     * Text buffer shared between characters() and endElement(); it is reset only in
     * startElement().
     */
    private String dataString = "";

    public void characters(final char chars[], final int start,
                           final int length) {
        // 取到目前所在的字元內容
        if (chars == null) {
            dataString += "";
        } else {
            // Appends instead of replacing, because SAX may deliver one text node across several
            // calls.
            dataString += new String(chars, start, length);
        }
    }
}   // class MagListDataHandler
