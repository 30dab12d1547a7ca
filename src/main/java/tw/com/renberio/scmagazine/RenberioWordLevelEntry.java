package tw.com.renberio.scmagazine;

/**
 * The GEPT, CEEC and TOEIC levels of a word of the dictionary.
 */
public class RenberioWordLevelEntry {
    int gept;
    int ceec;
    int toeic;
}
