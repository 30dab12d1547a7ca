/*
 * Parses the fixed-layout book header that begins with "SY" at a given file position, reading text
 * as Big5, and stores its fields. Both load variants read the same layout. Each returns the
 * header's length, mDataPosition minus pos, or 0 after an IOException. The file-name variant opens
 * and closes its own stream.
 */
package tw.com.ralvotra.renberio;

import java.io.FileNotFoundException;
import java.io.IOException;

public class RenberioHeader
{
	static final String SY_TAG = "SY";
	static final int SIZE = 200;
	static final int SUBID_LENGTH = 8;
	static final int BOOKID_LENGTH = 12;
	static final int TITLENAME_LENGTH = 48;
	static final int CONTENTID_LENGTH = 10;
	static final int SDSERIALNO_LENGTH = 8;
	/**
	 * Bytes per chapter entry: 4 * 8 + 8 = 40.
	 */
	static final int CHAPTER_INFO_SIZE = (4 * 8 + 8);
	
    public int mMajorVersion;
    public int mMinorVersion;
    public int mUIMode;
    public int mEncodeMode;
    public int mTrialDays;
    public int mChapterCount;
    public String mTitleName;
    public String mBookID;
    public String mContentID;
    public String mSubID;
    public long mDataPosition;
    
      public long load(SyInputStream is,long pos) throws RenberioException
        {
        	try 
        	{
				is.setCharsetName("big5");
				is.seek(pos);        		
				// A mismatch closes the caller's stream before throwing.
				if(is.readFixedString(2).compareTo(SY_TAG) != 0 )
				{
					is.close();
					throw new RenberioException("Not a Renberio");
				}
				// The fields after "SY" take 2 + 10 + 5 * 2 + 4 reserved + 4 + 48 + 12 + 8 = 98
				// bytes from pos. They are read back to back in this order, with only the 4
				// reserved bytes skipped.
				mContentID = is.readFixedString(CONTENTID_LENGTH);
				mMajorVersion = is.readDigit(2);
				mMinorVersion = is.readDigit(2);
				mUIMode = is.readDigit(2);
				mEncodeMode = is.readDigit(2);
				mTrialDays = is.readDigit(2);
				is.seek(is.getFilePointer() + 4);// reserve
				mChapterCount = is.readDigit(4);
				mTitleName = is.readFixedString2(TITLENAME_LENGTH);
				mBookID = is.readFixedString(BOOKID_LENGTH);
				mSubID = is.readFixedString(SUBID_LENGTH);
				// A zero chapter count still reserves one entry. With 3 chapters the data starts
				// at pos + 98 + 62 + 120 = pos + 280, and 280 is returned. With 0 chapters it
				// starts at pos + 200, matching SIZE.
				int chapterCount = mChapterCount == 0 ? 1 : mChapterCount;
				mDataPosition =  is.getFilePointer() + 62 + CHAPTER_INFO_SIZE * chapterCount;
				return mDataPosition - pos;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
        	 return 0L;
        }
      /**
       * Same layout as the stream variant, read from a stream opened here and closed again.
       */
      public long load(String fileName,long pos) throws RenberioException
      {
      	try 
      	{
			SyInputStream is = new SyInputStream(fileName);
			try {
			is.setCharsetName("big5");
			is.seek(pos);
			if(is.readFixedString(2).compareTo(SY_TAG) != 0 )
			{
				is.close();
				throw new RenberioException("Not a Renberio");
			}
			mContentID = is.readFixedString(CONTENTID_LENGTH);
			mMajorVersion = is.readDigit(2);
			mMinorVersion = is.readDigit(2);
			mUIMode = is.readDigit(2);
			mEncodeMode = is.readDigit(2);
			mTrialDays = is.readDigit(2);
			is.seek(is.getFilePointer() + 4);// reserve
			mChapterCount = is.readDigit(4);
			mTitleName = is.readFixedString2(TITLENAME_LENGTH);
			mBookID = is.readFixedString(BOOKID_LENGTH);
			mSubID = is.readFixedString(SUBID_LENGTH);
			int chapterCount = mChapterCount == 0 ? 1 : mChapterCount;
			mDataPosition =  is.getFilePointer() + 62 + CHAPTER_INFO_SIZE * chapterCount;
			is.close();
			return mDataPosition-pos;
			} catch (IOException e) {
				// Closes the stream on a read error and rethrows, so the outer handlers print the
				// error and return 0.
				is.close();
				throw e;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
      	 return 0;
      }
    }
