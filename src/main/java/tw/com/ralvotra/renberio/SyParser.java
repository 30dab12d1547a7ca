/*
 * Turns tokenized book text into a SyContent. getContent walks the tokens in order, and a time
 * token closes the open sentence and starts a new one. The other tokens fill fields of that open
 * sentence, add chapters or postscript data, or set the end-of-stream time, which closes the last
 * sentence. Time strings become milliseconds, with frames counted in tenths of a second.
 */
package tw.com.ralvotra.renberio;

import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.Comparator;

/*
 * Parse RenbeRio book format
 */
public class SyParser {
	private static final String TAG="SyParser";
	private static final boolean DEBUG=false;

	/**
	 * Orders strings by ascending length, so shorter highlight entries sort first.
	 */
	private Comparator<String> comparator = new Comparator<String>() {
		public int compare(String str1, String str2) {
			return (str1.length() - str2.length());
		}
	};

	/**
	 * Orders vocabulary entries by mVoc in descending string order, since the second entry is
	 * compared to the first.
	 */
	private Comparator<SyVocInfo> comparatorVoc = new Comparator<SyVocInfo>() {
		public int compare(SyVocInfo syVoc1, SyVocInfo syVoc2) {
			return (syVoc2.mVoc.compareTo(syVoc1.mVoc));
		}
	};

	/**
	 * Rejects empty input, then fills a fresh SyContent from the token stream.
	 */
	public final SyContent getContent(String input) throws RenberioException {

		if(input.length() <= 0) {
			throw new RenberioException();
		}

		RenberioToken token = new RenberioToken(input);
		SyContent emtContent = new SyContent();

		getContent(token, emtContent);

		return emtContent;
	}


	void getContent(RenberioToken token, SyContent emtContent) throws RenberioException {
		SySentence emtSentence = null;

		// emtSentence stays null until the first time token, so tokens that write into it depend
		// on a time token coming first.
		while( token.next() ) {
			String data = token.getData();
			int id = token.getID();

			switch(id) {
			case 0:
				emtSentence = timeProc(data, emtSentence, emtContent);
				break;
			case 3:
				chpProc(data, emtContent);
				break;
			case 4:
				mrkProc(data, emtSentence);
				break;
			case 5: {
				// Splits the comma-separated highlight list and sorts it by length.
				String[] hlt = TextUtils.split(data, "[,]");
				Arrays.sort(hlt, comparator);
				emtSentence.mHlt = hlt;
				break;
			}
			case 7:
				vocProc(data, emtSentence);
				break;
			case 6:
				// Drops the first four characters before storing, as mrkProc and the chapter
				// helpers do.
				emtSentence.setData(id, data.substring(4));
				break;
			case 1:
			case 2:
			case 8:
			case 9:
			case 10:
				emtSentence.setData(id, data);
				break;
			case 11:
				vo2Proc(data, emtSentence);
				break;
			case 12:
				postscriptProc(data, emtContent);
				break;
			case 13:
				emtContent.mEosTime = getTime(data);	//Same as TIME
				break;
			default:
				Log.e(TAG, "**Unknow token:"+data);
			}
		}

		// A trailing sentence is kept only when it has no end time yet and id 1 was set. It then
		// ends at the end-of-stream time, which stays 0 if no id-13 token appeared.
		if(null != emtSentence) {
			if( null == emtSentence.mEndTime && emtSentence.isDataValid(1)) {
				sortVoc(emtSentence);
				emtSentence.mEndTime = emtContent.mEosTime;
				emtContent.addSentence(emtSentence);
			}
		}
	}

	/**
	 * Refills mVocInfo with the same entries sorted by comparatorVoc, and leaves an empty list
	 * alone.
	 */
	private void sortVoc(SySentence emtSentence) {
		if(emtSentence.mVocInfo.size() > 0) {
			int size = emtSentence.mVocInfo.size();
			SyVocInfo[] emtVocInfo = new SyVocInfo[size];
			emtSentence.mVocInfo.toArray(emtVocInfo);
			Arrays.sort(emtVocInfo, comparatorVoc);

			emtSentence.mVocInfo.clear();
			for(int i=0; i < size; i++) {
				emtSentence.mVocInfo.add(emtVocInfo[i]);
			}
		}
	}

	private void vocProc(String data, SySentence emtSentence) throws RenberioException {
		SyVocInfo emtVocInfo = voxParser(data);
		emtSentence.mVocInfo.add(emtVocInfo);
	}

	private void vo2Proc(String data, SySentence emtSentence) throws RenberioException {
		SyVocInfo emtVo2Info = voxParser(data);
		emtSentence.mVo2Info.add(emtVo2Info);
	}

	/**
	 * Parses an optional 18-character time pair, then a word, then a bracketed part that may nest
	 * brackets, then trailing text. Inside the brackets, '#' separates fields. A single field is
	 * the phonetic. With three or more fields, field 1 holds an optional time and comma-separated
	 * highlights, and field 2 is the phonetic.
	 */
	private SyVocInfo voxParser(String data) throws RenberioException {
		SyVocInfo emtVoxInfo = new SyVocInfo();
		int index = -1;
		int i = 0;

		data = getVocTime(data, emtVoxInfo);

		index = data.indexOf('[');
		if(-1 == index) {
			throw new RenberioException("voc miss [ tag");
		}

		emtVoxInfo.mVoc = data.substring(0, index).trim();
		data = data.substring(index+1);

		int length = data.length();
		char[] voc = new char[length];
		data.getChars(0, length, voc, 0);

		//Find ] tag
		for(i = 0, index = 0; i < length; i++) {
			if(']' == voc[i]) {
				if(0 == index) {
					break;		//Found
				} else {
					index--;
				}
			} else if('[' == voc[i]) {
				index++;
			}
		}

		// i equals length only when the scan ran off the end without a closing bracket.
		if(length == i) {
			throw new RenberioException("voc miss ] tag");
		}

		emtVoxInfo.mOthers = data.substring(i+1).trim();
		data = data.substring(0, i);

		String parts[] = TextUtils.split(data, "[#]");	//Split phonetic and hlt parts
		if(1 == parts.length) {
			emtVoxInfo.mPhonetic = parts[0].trim();
		} else if(parts.length > 2) {
			String hlt = parts[1];

			emtVoxInfo.mPhonetic = parts[2].trim();
			if(hlt.length() > 0) {
				if('<' == hlt.charAt(0)) {
					// A leading '<' marks a 9-character time in front of the highlight list.
					emtVoxInfo.mMiddleTime = getVocTime(hlt.substring(0, 9));
					hlt=hlt.substring(9);
				}

				String hltStr[] = TextUtils.split(hlt, "[,]");

				if(hltStr.length > 0) {
					Arrays.sort(hltStr, comparator);			//Sort hlt string array
					emtVoxInfo.mHlt = hltStr;
				}
			}
		}

		return emtVoxInfo;
	}

	/**
	 * Splits on '<', ':', '.' and '>'. The empty text before '<' is part 0, so parts 1 to 3 are
	 * minutes, seconds and tenths. For "<01:02.3>" the sum is (600 + 20 + 3) * 100 = 62300 ms.
	 */
	private final SyTime<Integer> getVocTime(String input) throws RenberioException {
		String[] parts = TextUtils.split(input, "[<:.>]");
		int size = parts.length;
		int hour = 0, min = 0, sec = 0, frame = 0;

		if(size < 4) {
			throw new RenberioException();
		}

		min = Integer.parseInt(parts[1]) * 60 * 10;

		sec	= Integer.parseInt(parts[2]) * 10;

		frame = Integer.parseInt(parts[3]);
		int sum = ( hour + min + sec + frame ) * 10 * 10;	//Mili-second
		return new SyTime<Integer>(sum);
	}

	/**
	 * If the text starts with '<', its first 18 characters are two 9-character times used as begin
	 * and end, and the remainder is returned. Otherwise the input comes back unchanged.
	 */
	private String getVocTime(String input, SyVocInfo emtVoxInfo) throws RenberioException {
		String data = input;

		if('<' == data.charAt(0)) {
			String time = data.substring(0, 18);
			emtVoxInfo.mBeginTime = getVocTime(time.substring(0, 9));
			emtVoxInfo.mEndTime = getVocTime(time.substring(9));
			data = data.substring(18);
		}

		return data;
	}

	/**
	 * Stores the text after the four-character prefix under id 4, or "0" when nothing follows the
	 * prefix.
	 */
	private final void mrkProc(String str, SySentence emtSentence) {
		Integer id = 4;
		String mrk = str.substring(4);

		if(mrk.length() > 0) {
			emtSentence.setData(id, mrk);
		} else {
			emtSentence.setData(id, "0");
		}
	}

	/**
	 * POST:=#par,body,#par,body,...#par,body
	 * @throws RenberioException 
	 */
	private final void postscriptProc(String str,
			SyContent emtContent) throws RenberioException {
		// Each body runs from its own tag's data start to the data end reported after the token
		// advances, or to the end of the string for the last tag. The token is advanced before
		// slicing so that this end is known.
		PostscriptToken token = new PostscriptToken(str);
		Integer par = 0;
		boolean hasNext=token.next();

		while(true==hasNext) {
			String body=null;

			par=token.getPar();
			int index=token.getDataBegin();
			hasNext=token.next();

			if(hasNext)
				body=str.substring(index, token.getDataEnd());
			else
				body=str.substring(index);

			emtContent.mPostscript.setData(par, body);
		}
	}

	/**
	 * Splits on '=', ':' and '.', where part 0 is the text before '=' and the frame part is
	 * optional. For "x=01:02.5" the result is (600 + 20 + 5) * 100 = 62500 ms, and fewer than
	 * three parts throws.
	 */
	private final SyTime<Integer> getTime(String str) throws RenberioException {
		String[] disStr = TextUtils.split(str, "[=:.]");
		int min = 0, sec = 0, frame = 0;
		int size = disStr.length;

		if(size < 3) {
			throw new RenberioException();
		}

		min = Integer.parseInt(disStr[1]) * 60 * 10;
		sec	= Integer.parseInt(disStr[2]) * 10;

		if(size >= 4)
			frame = Integer.parseInt(disStr[3]);

		int sum = ( min + sec + frame ) * 10 * 10;	//Mili-second
		return new SyTime<Integer>(sum);
	}

	/**
	 * Closes the open sentence, if any, by ending it at this time, sorting its vocabulary and
	 * adding it to the content. It then opens a new sentence that starts at the same time and
	 * belongs to the most recently added chapter, or to chapter 0 before any chapter exists.
	 */
	private SySentence timeProc(String str, SySentence emtSentence, SyContent emtContent) throws RenberioException {
		SyTime<Integer> emtTime = getTime(str);

		if (null != emtSentence) {
			emtSentence.mEndTime = emtTime;
			sortVoc(emtSentence);
			emtContent.addSentence(emtSentence);
		}

		emtSentence = new SySentence();

		emtSentence.mBeginTime = emtTime;
		emtSentence.mChapterIndex = emtContent.mChapter.size();
		if(emtSentence.mChapterIndex > 0) {
			emtSentence.mChapterIndex--;
		}

		return emtSentence;
	}

	/**
	 * Parses the number between the four-character prefix and the first comma. It returns 0 when
	 * there is no comma and throws NumberFormatException on non-numeric text.
	 */
	final int getChpNo(String chp) {
		int start=4;	//Skip the 4-character tag prefix
		int end=chp.indexOf(",", start);

		if(-1!=end)
			return Integer.valueOf(chp.substring(start, end)).intValue();

		return 0;
	}
	/**
	 * Returns everything after the first comma past the prefix, or an empty string when there is
	 * no comma.
	 */
	final String getChpName(String chp) {
		int start=4;	//Skip the 4-character tag prefix
		int end=chp.indexOf(",", start);

		if(-1!=end)
			return chp.substring(end+1);

		return "";
	}
	/**
	 * mSentenceIndex is the number of added sentences plus one, or 0 while none has been added;
	 * for example, three added sentences give 4.
	 */
	void chpProc(String chp, SyContent emtContent) {
		SyChapter emtChp = new SyChapter();
		emtChp.mNo = getChpNo(chp);
		emtChp.mName = getChpName(chp);
		emtChp.mSentenceIndex = emtContent.getTotalSentence() + 1;
		emtContent.mChapter.add(emtChp);
	}
}
