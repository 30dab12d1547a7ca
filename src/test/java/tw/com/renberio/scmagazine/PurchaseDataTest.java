/*
 * Checks PurchasedDAO on a database opened under the same file name the app uses. Adding a book
 * merges source flags and keeps the explaining flag set. Lists sort by book id without regard to
 * case. The book-to-SKU table matches ids without case and refuses a second entry for a book.
 * Empty ids and a closed database give false, null or -1 rather than throwing.
 */
package tw.com.renberio.scmagazine;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Purchase rows, their source flags and the book-to-SKU map (PurchasedDAO). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseDataTest {
    private PurchasedDAO dao;

    @Before
    public void setUp() {
        // Robolectric gives each test fresh app storage, so every test starts with an empty
        // database.
        dao = new PurchasedDAO(RuntimeEnvironment.getApplication(), "purchased.sqlite");
        dao.open();
    }

    @Test
    public void sourceFlagsMergeAcrossSources() {
        // Each add returns true, and adds of the same id in any case merge into one row.
        assertTrue(dao.addPurchasedItem("SC202403", false, 1));       // Google Play, reading only
        assertTrue(dao.addPurchasedItem("sc202403", true, 2));        // eShop, same book in other case
        assertTrue(dao.addPurchasedItem("SC202403", false, 4));       // PCode
        PurchasedItem item = dao.getPurchasedItem("SC202403");
        // The flags are OR-ed together: 1 | 2 | 4 = 7.
        assertEquals(7, item.sourceFlags);
        assertTrue(item.isExplainingPurchased);                       // never cleared by a later add
    }

    @Test
    public void purchasesListAscendingIgnoringCase() {
        dao.addPurchasedItem("SC202405", false, 1);
        dao.addPurchasedItem("sc202401", true, 4);
        dao.addPurchasedItem("SC202403", false, 1);
        // sc202401 sorts first although it is lowercase, so the order ignores case while each id
        // keeps the case it was added in.
        ArrayList<PurchasedItem> items = dao.getArrayOfAscendingPurchasedItems();
        assertEquals(3, items.size());
        assertEquals("sc202401", items.get(0).bookID);
        assertEquals("SC202403", items.get(1).bookID);
        assertEquals("SC202405", items.get(2).bookID);
    }

    @Test
    public void book2SkuLookupIgnoresCaseAndKeepsFirstEntry() {
        // MainActivity stores the lowercase bid of a Google SKU and looks up the uppercase bid of the list
        assertTrue(dao.insertBook2SkuEntry("sc202403", "sc20240301", "sc20240301_50") > 0);
        assertTrue(dao.isBook2SkuEntryAvailable("SC202403"));
        assertEquals("sc20240301", dao.getSkuFromBookID("SC202403"));
        assertEquals("sc20240301_50", dao.getTrialSkuFromBookID("Sc202403"));
        // A second entry for the same book in another case returns -1, and the first SKU stays in
        // place.
        assertEquals(-1, dao.insertBook2SkuEntry("SC202403", "other", null));
        assertEquals("sc20240301", dao.getSkuFromBookID("sc202403"));
        assertFalse(dao.isBook2SkuEntryAvailable("SC202404"));
        // An unknown id gives null.
        assertNull(dao.getSkuFromBookID("SC202404"));
    }

    @Test
    public void emptyIdAndClosedDatabaseReportNotFound() {
        dao.addPurchasedItem("SC202403", true, 1);
        // An empty id is refused.
        assertFalse(dao.addPurchasedItem("", true, 1));
        assertNull(dao.getPurchasedItem(null));
        dao.close();
        // After close, every call reports not found or failure instead of throwing.
        assertNull(dao.getPurchasedItem("SC202403"));
        assertFalse(dao.addPurchasedItem("SC202404", true, 1));
        assertFalse(dao.removePurchasedItem("SC202403"));
        assertNull(dao.getArrayOfAscendingPurchasedItems());
        assertFalse(dao.isBook2SkuEntryAvailable("SC202403"));
        assertEquals(-1, dao.insertBook2SkuEntry("SC202403", "sc20240301", null));
        dao.close();                                                  // a second close does nothing
    }
}
