package tw.com.ralvotra;

import java.io.Serializable;

/**
 * One book the bookcase owns, kept in the ca.bin, cs.bin, csg.bin, csn.bin and st.bin lists.
 */
public class BookItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String mBookID;
    public String mBookTitle;
    public String mBookPrice;
    public boolean mHasPurchase;
}
