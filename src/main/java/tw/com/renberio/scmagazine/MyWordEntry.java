package tw.com.renberio.scmagazine;

/**
 * One word of the word bank (wordbank.sqlite). Words looked up in the dictionary carry the book
 * ID "mebookword".
 */
public class MyWordEntry {
    public String vocabulary;
    public String bookID;
    public int trackIndex;
    public String explanation;
}
