/*
 * Detects whether a file or stream holds a Renberio book, finds where its parts are, and loads it
 * through RenberioDataFactory. checkBookType first looks for "SY" at offset 0. Otherwise it walks
 * tagged blocks backwards from the end of the file and records each block's header position and
 * data size in a RenberioInfo. isRenberio adds the book ID, content ID and title read from the
 * first recorded header. An instance keeps the type and the loaded header and data. load clears
 * them with unload, then hands the info's positions and sizes to RenberioDataFactory together with
 * this instance.
 */
package tw.com.ralvotra.renberio;

import java.io.IOException;

public class Renberio {

	public static final int TYPE_UNKNOW = 0;
	public static final int SY_PLAN_BOOK = 1;
	public static final int IMG_BOOK = 2;
	public static final int SY_BOOK = 3;
	static final boolean SUPPORT_SYD = true;
	
	/**
	 * Lengths of the begin tags "LYRICSBEGIN" and "SYBOOKBEGIN" (11 characters) and of the end
	 * tags "LYRICS200" and "SYBOOK100" (9 characters).
	 */
	static final int BEGIN_TAG_LEN = 11;
	static final int END_TAG_LEN = 9;
	static final int TAG_DIGIT_BOOK_SIZE = 12;
	static final int TAG_DIGIT_IDS3_SIZE = 128;
	static final int TAG_DIGIT_LYRICS_SIZE = 14;
	static final int TAG_DIGIT_BASIC_SIZE = 5;
	static final int TAG_DIGIT_BOOK_OFFSET = 12;
	static final int TAG_DIGIT_BASIC_OFFSET = 6;
	static final String _szLyricsBeginTag = "LYRICSBEGIN";
	static final String _szLyricsEndTag = "LYRICS200";
	static final String _szBookBeginTag = "SYBOOKBEGIN";
	static final String _szBookEndTag = "SYBOOK100";
	
	/**
	 * Indexed by tag kind: 1 is the lyrics block, 2 is the book block, and 0 holds an empty string
	 * for an unknown tag. getEndTagIndex returns these indexes, and the switches in checkBookType
	 * branch on them.
	 */
	final static String [] beginTag = {"",_szLyricsBeginTag,_szBookBeginTag};
	final static String [] endTag = {"",_szLyricsEndTag,_szBookEndTag};

	/**
	 * Scans from index 1, so the empty entry never matches. Returns 0 when no end tag equals the
	 * input; for example "SYBOOK100" gives 2 and "ID3" gives 0.
	 */
	static  final int getEndTagIndex(String tag)
	{
		int count = endTag.length;
		int index = TYPE_UNKNOW;
		for(int i = 1; i < count; i++)
		{
			if(endTag[i].compareTo(tag) == 0)
				index = i;
		}
		return index;
	}
	
	/**
	 * Reads a fixed number of bytes at pos as a string. trim drops surrounding spaces and control
	 * bytes such as zero padding.
	 */
	static  final String getBeginTag(SyInputStream is,long pos) throws IOException
	{
		is.seek(pos);
		byte []buf = new byte[BEGIN_TAG_LEN];
		is.read(buf);
		return new String(buf).trim();
	}
	
	static final String getEndTag(SyInputStream is,long pos) throws IOException
	{
		is.seek(pos);
		byte []buf = new byte[END_TAG_LEN];
		is.read(buf);
		return new String(buf).trim();
	}
	
	 /**
	  * The digit field is decoded with Long.valueOf, so the bytes must be plain ASCII decimal
	  * digits. Anything else throws NumberFormatException, which is not an IOException.
	  */
	 final static long getOffset(SyInputStream is,long pos,int digitSize) throws IOException
	{
			is.seek(pos);
			byte []buf = new byte[digitSize];
			is.read(buf);
			return Long.valueOf(new String(buf));
	}
	
	 final static long getDataSize(SyInputStream is,long pos,int digitSize) throws IOException
	{
		is.seek(pos);
		byte []buf = new byte[digitSize];
		is.read(buf);
		return Long.valueOf(new String(buf));
	}
	
	static final RenberioInfo checkBookType(SyInputStream is)
	{
        int endTagIndex;
        long pos;
        long offset;

		if (is == null)
			return null;

		// A file whose first two bytes are "SY" is a plain book: its header starts at 0 and the
		// whole length counts as its data. An IOException here falls through to the trailer scan.
		if (SUPPORT_SYD)
		{
			try {
				is.seek(0);
				 byte [] sybook = new byte [2];
				 is.read(sybook);
				if(new String(sybook).compareTo("SY") == 0)
				{
			        RenberioInfo info = new RenberioInfo();
			        long size = is.length();
			       info.mDataSize.add(size);
			       info.mHeaderPosition.add(0L);
			       info.mType = SY_BOOK;
			       return info;
				}
			}catch(IOException e)
			{
			}
		}
		
		RenberioInfo info = null;
		try {
			long fileSize = is.length();
			info = new RenberioInfo();
			boolean continueFind = false;
			int book = 0;
			int lyrics = 0;
			do {
				// On the first pass the end tag sits just before a 128-byte trailing tag, so for a
				// 1000-byte file it is read at 1000 - (9 + 128) = 863; later it ends at fileSize.
				pos = fileSize - (END_TAG_LEN + (continueFind ? 0 : TAG_DIGIT_IDS3_SIZE/* 128 IDS3 Tag */));

				// Stops the scan when the file is too short to hold an end tag at the computed
				// place.
				if(pos <= 0)
					break;
				endTagIndex = getEndTagIndex(getEndTag(is,pos));
				if(endTagIndex > TYPE_UNKNOW)
				{
					switch(endTagIndex)
					{
						case 2: // SYBOOK tag
							pos -= TAG_DIGIT_BOOK_OFFSET;
							offset = getOffset(is,pos,TAG_DIGIT_BOOK_SIZE);
							break;
						case SY_PLAN_BOOK: // LYRICS tag
							pos -= TAG_DIGIT_BASIC_OFFSET;
							offset = getOffset(is,pos,TAG_DIGIT_BASIC_OFFSET);
							break;
						default:
							offset = 0;
							break;
					}
					// fileSize now marks the start of the begin tag. If a lyrics block is
					// accepted, the next pass looks for another end tag ending exactly here, with
					// no 128-byte skip.
					fileSize = pos - offset;
					if(beginTag[endTagIndex].compareTo(getBeginTag(is,fileSize)) == 0)
					{
						// Past the begin tag and a 14-byte field come the data size digits (5 for
						// lyrics, 12 for a book) and then the header. Continuing the example, the
						// size digits are at 351 + 25 = 376 and the header is at 388.
						pos = fileSize + BEGIN_TAG_LEN+ TAG_DIGIT_LYRICS_SIZE/* 14 Lyrice Meta size Tag */;
						switch (endTagIndex)
						{
						case SY_PLAN_BOOK:
							offset = getDataSize(is,pos,TAG_DIGIT_BASIC_SIZE);
							info.mDataSize.add(offset);
							info.mHeaderPosition.add(pos+TAG_DIGIT_BASIC_SIZE);
							lyrics = SY_PLAN_BOOK;
							continueFind = true;
							break;
						case 2:
							offset = getDataSize(is,pos,TAG_DIGIT_BOOK_SIZE);
							info.mDataSize.add(offset);
							info.mHeaderPosition.add(pos+TAG_DIGIT_BOOK_SIZE);
							book = 1;
							continueFind = false;
							break;
						default:
							continueFind = false;
							break;
						}
					}
					else
						continueFind = false;
				}
				else
					continueFind = false;

			} while(continueFind);
			// Seeing both tags gives IMG_BOOK. A flag is set only once the block's begin tag
			// matches too, so each flag has its header position.
			int type = TYPE_UNKNOW;
			if(1 == lyrics && 1 == book)
				type = IMG_BOOK;
			else if(1 == book)
				type = SY_BOOK;
			else if(1 == lyrics)
				type = SY_PLAN_BOOK;
			// info is discarded and null is returned when no block had both its end tag and begin
			// tag matched.
			if(type != TYPE_UNKNOW)
			{
				info.mType = type;
				return info;
			}
			return null;			
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException.
		return null;
	}

	/**
	 * If the header at the first recorded position does not start with "SY", the exception is
	 * printed and info is still returned, but without book ID, content ID or title.
	 */
	public static RenberioInfo isRenberio(SyInputStream is)
	{
		RenberioInfo info = null;
		try {
			info = checkBookType(is);
			if(info != null)
			{
			   	RenberioHeader header = new RenberioHeader();
			   	header.load(is,info.mHeaderPosition.get(0));
			   	info.mBookID = header.mBookID;
			   	info.mID = header.mContentID;
			   	info.mTitle = header.mTitleName;
			}
		} catch (RenberioException e) {
			e.printStackTrace();
		}
		return info;
	}

	public static RenberioInfo isRenberio(String filename)
	{
		RenberioInfo info = null;
		try {
			SyInputStream is = new SyInputStream(filename);
			info = checkBookType(is);
			// The stream is closed before the header is read; RenberioHeader.load opens the file
			// again by name.
			is.close();
			if(info != null)
			{
				info.mFileName = filename;
			   	RenberioHeader header = new RenberioHeader();
			   	header.load(filename,info.mHeaderPosition.get(0));
			   	info.mBookID = header.mBookID;
			   	info.mID = header.mContentID;
			   	info.mTitle = header.mTitleName;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RenberioException e) {
			e.printStackTrace();
		}
		return info;
	}
	
	int mType;
	RenberioHeader mHeader;
	RenberioData mBookData;

    /**
     * Clears the previous header and data first, so a failed factory call leaves them null while
     * mType already holds the new type. A RenberioException is dropped here without being printed.
     */
    public void load(RenberioInfo info,SyInputStream is)
    {
    	unload();
       

        mType = info.mType;
        
         
        try {
			new RenberioDataFactory().loadData(mType,is,info.mHeaderPosition,info.mDataSize,this);
		} catch (RenberioException e) {
		}
    }
    public void load(RenberioInfo info)
	{	
    	unload();
        mType = info.mType;
         
        try {
			new RenberioDataFactory().loadData(mType,info.mFileName,info.mHeaderPosition,info.mDataSize,this);
		} catch (RenberioException e) {
			e.printStackTrace();
		}
	}

	public void unload() {
		mHeader = null;
		mBookData = null;
	}

	final public int getType() {
		return mType;
	}
	final public RenberioData getData() {
		return mBookData;
	}
	final public RenberioHeader getHeader() {
		return mHeader;
	}
	
}
