package tw.com.renberio.scmagazine;

// TEMP skeleton for data: only the members RenberioWordDatabaseHelper sets.
public class RenberioWordLevelEntry {
    public int gept;
    public int ceec;
    public int toeic;
}
