/*
 * SAX handler that builds a list of track items from XML whose root is "all". Each "lecture"
 * inside it holds a "day" and pairs of "title" then "time". Two flags record whether parsing is
 * inside the root and inside a lecture. dataString collects element text between start and end
 * events. A title creates a pending unit, and the time that follows completes it and adds it to
 * the current lecture. A lecture's item is added to the result list when its end tag closes. Read
 * getArrayOfTrackItems after the parse finishes; element names are matched without regard to case.
 */
package tw.com.renberio.scmagazine;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TeachingXmlHandler extends DefaultHandler {

    private final boolean DEBUG = false;
    private String TAG = "TeachingXmlHandler";
    
    // XML Def
    private static final String kRootEntry = "all";
    // Track children
    private static final String kTrackEntry = "lecture";
    private static final String kTrackDay = "day";
    private boolean mIsInRootEntry = false;
    private boolean mIsInTrackEntry = false;
    // Unit children
    private static final String kTeachingTitle = "title";
    private static final String kTeachingTime = "time";

    /**
     * Filled across the whole parse by one handler instance; the getter returns this list itself.
     */
    private ArrayList<TeachingTrackItem> mArrayOfTrackItems = new ArrayList<TeachingTrackItem>();
    private TeachingTrackItem mCrrTrackItem = null;
    private TeachingUnit mCrrUnit = null;
    /**
     * Text buffer, reset to "" when a relevant element starts. characters() appends to it because
     * SAX may deliver one element's text in several chunks.
     */
    private String dataString;

    public ArrayList<TeachingTrackItem> getArrayOfTrackItems() {
        
        return mArrayOfTrackItems;
        
    }

    
    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        
        // The root sets its flag and returns; any element outside the root is ignored by both
        // start and end handling.
        if (localName.equalsIgnoreCase(kRootEntry)) {
            
            mIsInRootEntry = true;
            return;
            
        }
        
        if (!mIsInRootEntry) {
            
            return;
            
        }
        
        if (localName.equalsIgnoreCase(kTrackEntry)) {
            
            mIsInTrackEntry = true;
            // Each lecture gets a fresh item with an empty unit list, so units from earlier
            // lectures are never mixed in.
            mCrrTrackItem = new TeachingTrackItem();
            mCrrTrackItem.mArrayOfUnits = new ArrayList<TeachingUnit>();
            return;
            
        } else if (mIsInTrackEntry) {
            
            // Inside a lecture, only day, title and time reset the buffer, so text of any other
            // nested element keeps accumulating until the next reset.
            if (localName.equalsIgnoreCase(kTrackDay) || localName.equalsIgnoreCase(kTeachingTitle) ||
                localName.equalsIgnoreCase(kTeachingTime)) {
                
                dataString = "";
                
            }
            
        } else {
            
            // Inside the root but outside any lecture, every element start resets the buffer.
            dataString = "";
            
        }
        
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        
        if (localName.equalsIgnoreCase(kRootEntry)) {
            
            mIsInRootEntry = false;
            return;
            
        }
        
        if (!mIsInRootEntry) {
            
            return;
            
        }
        
        if (localName.equalsIgnoreCase(kTrackEntry)) {
            
            mIsInTrackEntry = false;
            // The item is handed to the list on close and the reference is cleared, so the next
            // lecture starts fresh.
            if (mCrrTrackItem != null) {
                
                mArrayOfTrackItems.add(mCrrTrackItem);
                mCrrTrackItem = null;
                
            }
            
            return;
            
        } else if (mIsInTrackEntry) {
            
            if (localName.equalsIgnoreCase(kTrackDay)) {
                
                try {
                    
                    // Trimmed text such as " 3 " gives day 3. Non-numeric text is logged and
                    // leaves mTrackDay at its previous value.
                    mCrrTrackItem.mTrackDay = Integer.parseInt(dataString.trim());
                    
                } catch (NumberFormatException e) {
                    
                    e.printStackTrace();
                    
                }
                
            } else if (localName.equalsIgnoreCase(kTeachingTitle)) {
                
                // Starts a pending unit and replaces any earlier one whose time never arrived.
                mCrrUnit = new TeachingUnit();
                mCrrUnit.unitTitle = dataString;
                
            } else if (localName.equalsIgnoreCase(kTeachingTime)) {
                
                // A time without a preceding title is ignored
                if (mCrrUnit != null && mCrrUnit.unitTitle != null) {
                    
                    // Completes the pending unit and moves it into the current lecture; clearing
                    // it means a second time with no new title is skipped.
                    mCrrUnit.unitTime = parseTeachingUnitTime(dataString);
                    mCrrTrackItem.mArrayOfUnits.add(mCrrUnit);
                    mCrrUnit = null;
                    
                }
                
            }
            
        }
        
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        
        // A null chunk leaves the buffer unchanged.
        if (ch == null) {
            
            dataString = "" + dataString;
            
        } else {
            
            dataString = dataString + new String(ch, start, length);
            
        }
        
    }

    // Parses "mm:ss" into milliseconds, -1 if invalid
    private int parseTeachingUnitTime(String timeString) {
        
        // Example: " 02:30 " trims to "02:30". The colon is at index 2, giving minutes 2 and
        // seconds 30, so the result is (2*60+30)*1000 = 150000 ms. No colon, or a colon at index
        // 0, returns -1, and so does a non-numeric part. Seconds are not range-checked, so "1:75"
        // gives 135000.
        int unitTime = -1;
        
        if (timeString == null || timeString.length() == 0) {
            
            return unitTime;
            
        }
        
        String srcStr = timeString.trim();
        int posColon = srcStr.indexOf(":", 0);
        String dataStr = null;
        int minutes = -1;
        int seconds = -1;
        
        if (posColon > 0) {
            
            dataStr = srcStr.substring(0, posColon).trim();
            
            try {
                
                minutes = Integer.valueOf(dataStr);
                
            } catch (NumberFormatException e) {
                
                e.printStackTrace();
                return -1;
                
            }
            
            dataStr = srcStr.substring(posColon + 1).trim();
            
            try {
                
                seconds = Integer.valueOf(dataStr);
                
            } catch (NumberFormatException e) {
                
                e.printStackTrace();
                return -1;
                
            }
            
            unitTime = (minutes * 60 + seconds) * 1000;
            
        }
        
        return unitTime;
        
    }
    
}
