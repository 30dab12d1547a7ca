/*
 * Holds one timed sentence: begin and end times, chapter index, highlights, vocabulary lists and
 * tagged text stored by numeric id. setData stores the text in mData and marks the id in mFlag, so
 * isDataValid reports which ids were ever set. isValidExtInfo and isValidPic combine these flags
 * with the vocabulary lists.
 */
package tw.com.ralvotra.renberio;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

/**
 * A sentence within book content part which sentence has time information.
 */
public class SySentence {

	public SyTime<Integer> mBeginTime;
	public SyTime<Integer> mEndTime;
	public int mChapterIndex;

	// Sentence information
	public String[] mHlt;

	/**
	 * Set sub-tag data
	 *
	 * @param id
	 *            input field constant
	 * @param data
	 *            sub-tag data
	 */
	public final void setData(Integer id, String data) {
		// Setting the same id again replaces its text, and its flag stays set.
		mData.put(id, data);
		mFlag.set(id);
	}

	public final boolean isDataValid(Integer id) {
		return mFlag.get(id);
	}

	public final int getBeginTime() {
		return mBeginTime.getValue();
	}

	public final int getEndTime() {
		return mEndTime.getValue();
	}

	public HashMap<Integer, String> mData = new HashMap<Integer, String>();
	public BitSet mFlag = new BitSet();

	public ArrayList<SyVocInfo> mVocInfo = new ArrayList<SyVocInfo>();
	public ArrayList<SyVocInfo> mVo2Info = new ArrayList<SyVocInfo>();

	public final boolean isValidExtInfo() {
		if( ( ( null != mVocInfo ) && (mVocInfo.size() > 0) ) 
				|| ( ( null != mVo2Info ) && ( mVo2Info.size() > 0 ) ) 
				|| isDataValid( 8 ) 
				|| isDataValid( 9 )
				|| isDataValid( 10 ))
			return true;
		else
			return false;
	}

	public final boolean isValidPic() {
		boolean ret=false;

		if(true==isDataValid(6))
			ret=true;

		return ret;
	}
}
