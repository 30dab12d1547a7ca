package tw.com.renberio.scmagazine;

/**
 * The cached book list of one magazine year (MagListDAO).
 */
public class MagListRecord {
    String magYear;
    String magList;
    String obtainDate;
    boolean isFinished;
}
