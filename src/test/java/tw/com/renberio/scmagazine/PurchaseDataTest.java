package tw.com.renberio.scmagazine;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Purchase rows, their source flags and the book-to-SKU map (PurchasedDAO), and BookItem's rules. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseDataTest {
    private PurchasedDAO dao;

    @Before
    public void setUp() {
        dao = new PurchasedDAO(RuntimeEnvironment.getApplication(), "purchased.sqlite");
        dao.open();
    }

    @Test
    public void sourceFlagsMergeAndEShopLogoutClearsBit2() {
        assertTrue(dao.addPurchasedItem("SC202403", false, 1));       // Google Play, reading only
        assertTrue(dao.addPurchasedItem("sc202403", true, 2));        // eShop, same book in other case
        assertTrue(dao.addPurchasedItem("SC202403", false, 4));       // PCode
        assertTrue(dao.addPurchasedItem("SC202404", true, 2));        // eShop only
        PurchasedItem item = dao.getPurchasedItem("SC202403");
        assertEquals(7, item.sourceFlags);
        assertTrue(item.isExplainingPurchased);                       // never cleared by a later add
        assertSame(dao, PurchasedDAO.getSharedInstance());

        // eShop logout, as MainActivity.removeEShopPurchasedItems does it
        for (PurchasedItem p : PurchasedDAO.getSharedInstance().getArrayOfAscendingPurchasedItems()) {
            if ((p.sourceFlags & 2) == 0) continue;
            if (p.sourceFlags == 2) {
                assertTrue(dao.removePurchasedItem(p.bookID));
            } else {
                p.sourceFlags &= ~2;
                assertTrue(dao.updatePurchasedItem(p));
            }
        }
        assertNull(dao.getPurchasedItem("SC202404"));
        item = dao.getPurchasedItem("SC202403");
        assertEquals(5, item.sourceFlags);
        assertTrue(item.isExplainingPurchased);
    }

    @Test
    public void purchasesListAscendingIgnoringCase() {
        dao.addPurchasedItem("SC202405", false, 1);
        dao.addPurchasedItem("sc202401", true, 4);
        dao.addPurchasedItem("SC202403", false, 1);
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
        assertEquals(-1, dao.insertBook2SkuEntry("SC202403", "other", null));
        assertEquals("sc20240301", dao.getSkuFromBookID("sc202403"));
        assertFalse(dao.isBook2SkuEntryAvailable("SC202404"));
        assertNull(dao.getSkuFromBookID("SC202404"));
    }

    @Test
    public void emptyIdAndClosedDatabaseReportNotFound() {
        dao.addPurchasedItem("SC202403", true, 1);
        assertFalse(dao.addPurchasedItem("", true, 1));
        assertNull(dao.getPurchasedItem(null));
        dao.close();
        assertNull(dao.getPurchasedItem("SC202403"));
        assertFalse(dao.addPurchasedItem("SC202404", true, 1));
        assertFalse(dao.removePurchasedItem("SC202403"));
        assertNull(dao.getArrayOfAscendingPurchasedItems());
        assertFalse(dao.isBook2SkuEntryAvailable("SC202403"));
        assertEquals(-1, dao.insertBook2SkuEntry("SC202403", "sc20240301", null));
        dao.close();                                                  // a second close does nothing
    }

    @Test
    public void bookItemTrialIdAndPurchaseRules() {
        assertTrue(BookItem.isTrialBook("SC202403_50"));
        assertTrue(BookItem.isTrialBook("X_50"));
        assertFalse(BookItem.isTrialBook("_50"));
        assertFalse(BookItem.isTrialBook("SC202403"));
        assertFalse(BookItem.isTrialBook(null));

        BookItem book = new BookItem();
        book.bookID = "SC202411";
        assertEquals(2024, book.getBookYear());
        assertEquals(11, book.getBookMonth());
        book.setPurchased(false);
        assertTrue(book.isBookPurchased());
        assertFalse(book.isExplainingCoursePurchased());
        book.setPurchased(true);
        assertTrue(book.isExplainingCoursePurchased());
        book.setNotPurchased();
        assertFalse(book.isBasicReadingPurchased());

        book.isTrialOffered = true;
        assertFalse(book.isTrialContentOffered());                    // offered, but no trial SKU
        book.bookTrialSkuID = "sc20241101_50";
        assertTrue(book.isTrialContentOffered());
    }
}
