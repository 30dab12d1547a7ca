package tw.com.renberio.scmagazine;

/**
 * One word in MyWordsFragment's play-all queue, with its row in the expandable list.
 */
public class SpeakVoc {
    public String vocabulary;
    public String vocBookID;
    public String vocExplanation;
    public int groupPos;
    public int childPos;

    public SpeakVoc(String vocabulary, String vocBookID, String vocExplanation, int groupPos, int childPos) {
        this.vocabulary = vocabulary;
        this.vocBookID = vocBookID;
        this.vocExplanation = vocExplanation;
        this.groupPos = groupPos;
        this.childPos = childPos;
    }
}
