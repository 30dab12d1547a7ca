package tw.com.renberio.scmagazine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Groups the words of the word bank by the first A-Z letter of the upper-cased word, so
 * "3D printer" goes to "D". A word without any such letter goes to "#". Words keep the order of
 * the given list.
 */
public class ExpandableWordListData {

    private static final String OTHER_GROUP = "#";

    private ArrayList<MyWordEntry> mArrayOfWords;

    public ExpandableWordListData(ArrayList<MyWordEntry> arrayOfWords) {
        mArrayOfWords = arrayOfWords;
    }

    public HashMap<String, List<MyWordEntry>> getData() {
        HashMap<String, List<MyWordEntry>> map = new HashMap<String, List<MyWordEntry>>();
        for (MyWordEntry entry : mArrayOfWords) {
            String key = OTHER_GROUP;
            String voc = entry.vocabulary.toUpperCase();
            for (int i = 0; i < voc.length(); i++) {
                char c = voc.charAt(i);
                if ((c >= 'A') && (c <= 'Z')) {
                    key = String.format("%c", c);
                    break;
                }
            }
            List<MyWordEntry> list = map.get(key);
            if (list == null) {
                list = new ArrayList<MyWordEntry>();
                map.put(key, list);
            }
            list.add(entry);
        }
        return map;
    }
}
