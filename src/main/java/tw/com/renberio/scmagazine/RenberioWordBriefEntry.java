package tw.com.renberio.scmagazine;

/**
 * A word of the dictionary with its full and short explanations.
 */
public class RenberioWordBriefEntry {
    String entryWord;
    String fExplain;
    String sExplain;
    int testMode;
}
