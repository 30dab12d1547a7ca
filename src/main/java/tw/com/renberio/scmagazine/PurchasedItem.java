/*
 * Plain record of one purchased-book row, with bit flags marking which channels the purchase came
 * from.
 */
package tw.com.renberio.scmagazine;

public class PurchasedItem {
    public static final int PURCHASE_FROM_GOOGLE_PLAY = (1<<0);
    public static final int PURCHASE_FROM_ESHOP =       (1<<1);
    public static final int PURCHASE_FROM_PCODE =       (1<<2);
    
    String bookID;
    boolean isExplainingPurchased;
    int sourceFlags;
    long rowID;
}
