package tw.com.renberio.scmagazine;

// TEMP skeleton for data: only the members RenberioWordDatabaseHelper sets.
public class RenberioWordBriefEntry {
    public String entryWord;
    public String fExplain;
    public String sExplain;
    public int testMode;
}
