package tw.com.renberio.scmagazine;

import android.graphics.Rect;

import java.util.Map;
import java.util.TreeMap;

/**
 * One contents page of a book's PDF XML: its page image and the area of each article on it,
 * keyed by the 1-based article number.
 */
public class PdfXmlContentsItem {
    String contentsPageFilename;
    Map<Integer, Rect> mapOfCoordinates = new TreeMap<Integer, Rect>();
}
