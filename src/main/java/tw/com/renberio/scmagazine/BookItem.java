/*
 * Holds one catalog entry: its ID, display names, trial and delivery data, whether its content is
 * ready, and a purchase state kept as bit flags. Static isTrialBook and the year and month getters
 * read fixed positions of the ID string. The purchase setters and getters share bookPurchaseState,
 * where reading is bit value 1 and the explaining course is bit value 2.
 */
package tw.com.renberio.scmagazine;

public class BookItem {

    // Book purchase status
    public static final int PURCHASE_NONE = 0;
    /**
     * These bit values combine in bookPurchaseState, so setPurchased(true) gives 1|2 = 3.
     */
    public static final int PURCHASE_READING = 1;
    public static final int PURCHASE_EXPLAINING = 2;

    // Trial book mark
    public static final String TRIAL_BOOK_MARK = "_50";

    String bookID;
    String bookIconName;
    String bookTitleName;
    boolean isTrialOffered;
    String bookTrialSkuID;
    boolean isBookPurchasable;
    String bookDeliveryID;

    private int bookPurchaseState = PURCHASE_NONE;
    private boolean isContentReady;

    public static boolean isTrialBook(String bookID) {
        if (bookID == null) return false;
        // An ID no longer than the mark is rejected, so "_50" alone is not a trial, while
        // "AB202301_50" ends in the mark and is one.
        if (bookID.length() <= TRIAL_BOOK_MARK.length()) return false;
        return bookID.substring(bookID.length() - TRIAL_BOOK_MARK.length()).compareTo(TRIAL_BOOK_MARK) == 0;
    }

    public int getBookYear() {
        if (bookID == null) return -1;
        // Characters 2-5 hold the year, so "AB202305" gives "2023"; non-numeric text yields 0, and
        // a null ID yields -1.
        String bookYearText = bookID.substring(2,6);
        int bookYear = 0;
        try {
            bookYear = Integer.valueOf(bookYearText);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return bookYear;
    }

    public int getBookMonth() {
        if (bookID == null) return -1;
        // Characters 6-7 hold the month, so "05" parses to 5; non-numeric text yields 0.
        String bookMonthText = bookID.substring(6,8);
        int bookMonth = 0;
        try {
            bookMonth = Integer.valueOf(bookMonthText);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return bookMonth;
    }

    public boolean isTrialContentOffered() {
        // Needs both the trial flag and a non-empty trial SKU.
        return isTrialOffered && bookTrialSkuID != null && bookTrialSkuID.length() > 0;
    }

    public boolean isBookPurchasable() {
        return isBookPurchasable;
    }

    public boolean isBookPurchased() {
        // Uses the same bit test as isBasicReadingPurchased.
        return (bookPurchaseState&PURCHASE_READING) != 0;
    }

    public boolean isBasicReadingPurchased() {
        return (bookPurchaseState&PURCHASE_READING) != 0;
    }

    public boolean isExplainingCoursePurchased() {
        return (bookPurchaseState&PURCHASE_EXPLAINING) != 0;
    }

    public void setPurchased(boolean isExplainingCoursePurchased) {
        // Overwrites any earlier state with the reading bit alone, then adds the explaining bit if
        // requested.
        bookPurchaseState = PURCHASE_READING;
        if (isExplainingCoursePurchased) bookPurchaseState |= PURCHASE_EXPLAINING;
    }

    public void setNotPurchased() {
        bookPurchaseState = PURCHASE_NONE;
    }

    public void setContentReady(boolean contentReady) {
        isContentReady = contentReady;
    }

    public boolean isContentReady() {
        return isContentReady;
    }
}
