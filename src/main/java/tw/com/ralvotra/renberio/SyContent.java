/*
 * Collects parsed chapters, timed sentences, postscript data and an end-of-stream time. Sentences
 * are added one at a time and handed out through getSentenceArr, which empties the store.
 */
package tw.com.ralvotra.renberio;

import java.util.ArrayList;

/*
 * Represent a RenbeRio's book content.
 */
public class SyContent {
	public ArrayList<SyChapter> mChapter = new ArrayList<SyChapter>();
	private ArrayList<SySentence> mArticle = null;
	public SyPostscript mPostscript = new SyPostscript();
	public SyTime<Integer> mEosTime = new SyTime<Integer>(0);

	public final void addSentence(SySentence sentence) {
		if(null == mArticle) {
			mArticle = new ArrayList<SySentence>();
		}
		mArticle.add(sentence);
	}

	/**
	 * Returns -1 while no sentence has been added, and creates the empty list, so the parser's
	 * first chapter gets sentence index 0.
	 */
	public final int getTotalSentence() {
		if(null == mArticle) {
			mArticle = new ArrayList<SySentence>();
			return -1;
		}
		return mArticle.size();
	}

	public final void getSentenceArr(SySentence[] sentArr) {
		mArticle.toArray(sentArr);
		mArticle.clear();
		mArticle=null;
	}

	public final int getEosTime() {
		return mEosTime.getValue();
	}
}
