/*
 * SAX handler that gathers each eBook element's listed children into a map and reads picurl,
 * error, updated_at and total_entries outside eBook into single fields. Text from characters
 * callbacks builds up in mText, which is cleared at every element start and end, so endElement
 * sees only the text since the last tag. The getters are meant to be read after parsing ends;
 * startDocument resets only the book list and the current book, so a reused handler keeps earlier
 * top-level values unless the new document sets them.
 */
package tw.com.ralvotra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the bookcase's book list:
 * &lt;mebooks&gt;&lt;error/&gt;&lt;updated_at/&gt;&lt;total_entries/&gt;&lt;eBook&gt;&lt;bid/&gt;&lt;icon/&gt;&lt;Delivery-ID/&gt;
 * &lt;CHTBookName/&gt;&lt;CHTBookUrl/&gt;&lt;/eBook&gt;...&lt;picurl/&gt;&lt;/mebooks&gt;.
 * The bookcase's parser is not namespace-aware, so element names come in qName.
 */
public class XmlParseHandler extends DefaultHandler {

    /**
     * Only these eBook children are kept; any other child element is ignored.
     */
    private static final String[] BOOK_KEYS = {"bid", "icon", "Delivery-ID", "CHTBookName", "CHTBookUrl"};

    private ArrayList<Map<String, String>> mResult = new ArrayList<Map<String, String>>();
    private Map<String, String> mBook;
    private final StringBuilder mText = new StringBuilder();
    private String mPicUrl = "";
    private String mError = "";
    private String mUpdateAt = "";
    private String mCount = "";

    public XmlParseHandler(String index) {
    }

    @Override
    public void startDocument() {
        mResult = new ArrayList<Map<String, String>>();
        mBook = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Clearing here drops the whitespace between a parent's tags before a child's text starts.
        mText.setLength(0);
        if (qName.equals("eBook"))
            mBook = new HashMap<String, String>();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may split one element's text over several calls, so it is appended, not assigned.
        mText.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String text = mText.toString().trim();
        mText.setLength(0);
        // A book without a bid child is dropped.
        if (qName.equals("eBook")) {
            if (mBook.get("bid") != null)
                mResult.add(mBook);
            mBook = null;
        } else if (mBook != null) {
            for (String key : BOOK_KEYS)
                if (qName.equals(key))
                    mBook.put(key, text);
        } else if (qName.equals("picurl")) {
            mPicUrl = text;
        } else if (qName.equals("error")) {
            mError = text;
        } else if (qName.equals("updated_at")) {
            mUpdateAt = text;
        } else if (qName.equals("total_entries")) {
            mCount = text;
        }
    }

    public ArrayList<Map<String, String>> getResult() {
        return mResult;
    }

    public String getPicUrl() {
        return mPicUrl;
    }

    public String getError() {
        return mError;
    }

    public String getUpdateAt() {
        return mUpdateAt;
    }

    public String getRenberioCount() {
        return mCount;
    }
}
