/*
 * Collects track records and an optional extra text from an XML album document as a SAX parser
 * streams it through this handler. startElement tracks whether parsing is inside the album root
 * and inside a track, and clears the text buffer where a value will be read. characters appends
 * text to that buffer. endElement copies the buffer into the current track item, or into the extra
 * text, and appends each finished track to a list that callers read through the getters after
 * parsing.
 */
package tw.com.renberio.scmagazine;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Element names are compared case-insensitively against localName, which SAX fills only when the
 * parser is namespace-aware; otherwise it can be empty and no element matches.
 */
public class MetaXmlHandler extends DefaultHandler {
    private final boolean DEBUG = false;
    private String TAG = MetaXmlHandler.class.getSimpleName();

    private static final String kRootEntry       = "album";
    private static final String kAttrExtra       = "extra";
    private static final String kTrackEntry      = "track";
    private static final String kTrackIndex      = "index";
    private static final String kTrackTitle      = "title";
    private static final String kTrackSubtitle   = "subtitle";
    private static final String kTrackDays       = "day";
    private static final String kTrackLevel      = "level";

    /**
     * True between the opening and closing album tags; every other element is ignored while it is
     * false.
     */
    private boolean mIsInRootEntry = false;
    private boolean mIsInTrackEntry = false;
    private String mExtraXml = null;

    private ArrayList<MetaXmlTrackItem> mArrayOfTrackItems = new ArrayList<MetaXmlTrackItem>();
    /**
     * Item being filled for the open track; created at the track start tag and handed to the list
     * at the track end tag.
     */
    private MetaXmlTrackItem mCrrTrackItem = null;

    /**
     * Returns the handler's own list, not a copy, in document order with one item per closed
     * track. Nothing clears it, so parsing again with the same handler appends to the same list.
     */
    public ArrayList<MetaXmlTrackItem> getArrayOfTrackItems() {
        return mArrayOfTrackItems;
    }

    /**
     * Null until an extra element outside any track closes; if there are several, the last one
     * wins.
     */
    public String getExtraXml() {
        return mExtraXml;
    }

    /**
     * Text buffer shared by the three callbacks; each start of a value element resets it so
     * earlier text is dropped.
     */
    private String dataString;

    @Override
    public void startElement(String nsURI, String localName, String qName,
                             Attributes attributes) throws SAXException {

        if (localName.equalsIgnoreCase(kRootEntry)) {
            mIsInRootEntry = true;
            return;
        }

        if (!mIsInRootEntry) {
            return;
        }

        if (localName.equalsIgnoreCase(kTrackEntry)) {
            mIsInTrackEntry = true;
            mCrrTrackItem = new MetaXmlTrackItem();
        }
        else {
            if (mIsInTrackEntry) {
                // Inside a track, only the five known child names reset the buffer, so text of any
                // other child simply accumulates until the next reset.
                if (localName.equalsIgnoreCase(kTrackIndex)) {
                    dataString = "";
                }
                else if (localName.equalsIgnoreCase(kTrackTitle)) {
                    dataString = "";
                }
                else if (localName.equalsIgnoreCase(kTrackSubtitle)) {
                    dataString = "";
                }
                else if (localName.equalsIgnoreCase(kTrackDays)) {
                    dataString = "";
                }
                else if (localName.equalsIgnoreCase(kTrackLevel)) {
                    dataString = "";
                }
            }
            else {
                // Outside a track, every element resets the buffer, which is how the text of the
                // extra element is isolated.
                dataString = "";
            }
        }
    }

    @Override
    public void endElement(String nsURI, String localName, String qName)
            throws SAXException {

        if (localName.equalsIgnoreCase(kRootEntry)) {
            mIsInRootEntry = false;
        }
        else if (!mIsInRootEntry) {
            return;
        }
        else if (localName.equalsIgnoreCase(kTrackEntry)) {
            mIsInTrackEntry = false;
            if (mCrrTrackItem != null) {
                mArrayOfTrackItems.add(mCrrTrackItem);
                mCrrTrackItem = null;
            }
        }
        else {
            if (mIsInTrackEntry) {
                if (localName.equalsIgnoreCase(kTrackIndex)) {
                    // parseInt does not trim, so "3" gives 3 but " 3 " or an empty value throws;
                    // the catch only prints it and leaves mTrackIndex at its previous value.
                    try {
                        mCrrTrackItem.mTrackIndex = Integer.parseInt(dataString);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                else if (localName.equalsIgnoreCase(kTrackTitle)) {
                    mCrrTrackItem.mTitleName = dataString;
                }
                else if (localName.equalsIgnoreCase(kTrackSubtitle)) {
                    mCrrTrackItem.mSubTitleName = dataString;
                }
                else if (localName.equalsIgnoreCase(kTrackDays)) {
                    mCrrTrackItem.mDays = dataString;
                }
                else if (localName.equalsIgnoreCase(kTrackLevel)) {
                    try {
                        mCrrTrackItem.mContentLevel = Integer.parseInt(dataString);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                // Only the extra element is stored here; other non-track elements inside the album
                // are read into the buffer and then discarded.
                if (localName.equalsIgnoreCase(kAttrExtra)) {
                    mExtraXml = dataString;
                }
            }
        }
    }

    /**
     * SAX may deliver one element's text in several calls, for example "Hello" as "Hel" then "lo",
     * so the pieces are appended rather than assigned.
     */
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if (null == ch) {
            dataString = "" + dataString;
        }
        else {
            dataString = dataString + (new String(ch, start, length));
        }
    }

    @Override
    public void startDocument() throws SAXException {

    }

    @Override
    public void endDocument() throws SAXException {

    }
}
