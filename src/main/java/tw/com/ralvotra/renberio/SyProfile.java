/*
 * Loads a binary profile file and looks up machine serial numbers and content IDs in it. load
 * reads the header through SyProfileHeader, copies the file into mData and computes three offsets.
 * Serial numbers start at HEADER_SIZE, a validity table with one byte per entry follows them, and
 * 10-byte content IDs follow that table. The check methods decode fixed-length records with
 * decodeID and compare them to a given ID, so load must succeed before they are called.
 */
package tw.com.ralvotra.renberio;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SyProfile {
	private static final String TAG = "SyProfile";
	private static boolean DEBUG = false;
	public static final String SY_PRO_TAG = "VRPF";
	public static final int TAG_SIZE = 4;

	static final int SERIALNO_LENGTH	= 11;
	static final int CONTENTID_LENGTH	= 10;
	static final int HEADER_SIZE 		= 40;

	public static final int OK					= 0;
	public static final int INVALID_PROFILE		= 1;
	public static final int INVALID_SERIAL_NO	= 2;
	public static final int INVALID_CONTENT_ID	= 3;

	public SyProfileHeader mHeader = new SyProfileHeader();
	public byte[] mData;
	public int mValiadTableBegin;
	public int mSerIDBegin;
	public int mContentIDBegin;

	/**
	 *
	 * @param contentId
	 * @return contentID information in binary after decoding
	 */
	static final String decodeID(byte[] contentId) {
		// XORs each byte with a key character that repeats along the input. Because & binds
		// tighter than ^, the 0xff mask applies only to the key character. The bytes are read back
		// as a string in the platform charset.
		char[] key = "PROFILE_ID_KEY_PLACEHOLDER".toCharArray();
		int keySize = key.length;
		int idSize = contentId.length;
		byte[] decodeId = new byte[idSize];

		for (int i = 0; i < idSize; i++) {
			decodeId[i] = (byte) (contentId[i] ^ key[i % keySize] & 0xff);
		}

		return new String(decodeId);
	}

	/**
	 *
	 * @param id content ID
	 * @return SyProfile.OK, SyProfile.INVALID_CONTENT_ID, SyProfile.INVALID_PROFILE
	 */
	public int checkContentIDWithinProfile(String id) {
		int ret = SyProfile.OK;

		if (null == mData) {
			ret = SyProfile.INVALID_PROFILE;
		} else {
			SyProfileHeader header = mHeader;
			int cmp = header.mValidValue;
			int begin = mContentIDBegin;
			byte[] contentID = new byte[SyProfile.CONTENTID_LENGTH];
			int totData = header.mTotalEntryNo;
			int validTableBegin = mValiadTableBegin;

			// Entry i owns validity byte i and the content ID at mContentIDBegin + i *
			// CONTENTID_LENGTH. begin advances on every entry, so entries whose byte differs from
			// mValidValue are skipped without shifting later ones.
			for (int i = 0; i < totData; i++) {
				if (cmp == mData[validTableBegin + i]) {
					System.arraycopy(mData, begin, contentID, 0,
							SyProfile.CONTENTID_LENGTH);
					if (DEBUG)
						Log.d(TAG, "contentIdIndex:" + begin);

					String contentId = decodeID(contentID);
					if (0 == contentId.compareTo(id)) {
						// Found it
						ret = SyProfile.OK;
						break;
					}
				}
				begin += SyProfile.CONTENTID_LENGTH;
			}

			if (SyProfile.OK != ret) {
				ret = SyProfile.INVALID_CONTENT_ID; // Not found
			}
		}

		return ret;
	}

	/**
	 *
	 * @param id machine ID
	 * @return SyProfile.OK, SyProfile.INVALID_SERIAL_NO, SyProfile.INVALID_PROFILE
	 */
	public int checkMachineIDWithinProfile(String id) {
		int offset = 0;
		int ret = SyProfile.INVALID_SERIAL_NO;

		if (null == mData) {
			ret = SyProfile.INVALID_PROFILE;
		} else {
			int begin = mSerIDBegin;
			byte[] eId = new byte[SERIALNO_LENGTH];
			// The last character of the given ID is dropped before it is compared with the 11-byte
			// serial numbers.
			String machineId = id.substring(0, id.length() - 1);
			int totData = mHeader.mTotalSerialNo;

			while (offset < totData) {
				System.arraycopy(mData, begin, eId, 0, SERIALNO_LENGTH);
				String serialNo = decodeID(eId);

				if (0 == serialNo.compareTo(machineId)) {
					// Found it.
					break;
				}

				offset++;
				begin += SERIALNO_LENGTH;
			}

			// offset stays below totData only when a match broke the loop.
			if (offset < totData) {
				ret = SyProfile.OK;
			}
		}

		return ret;
	}

	/**
	 * Compares the first four bytes with SY_PRO_TAG. A failure to open or read the file is printed
	 * and reported as false.
	 */
	public static boolean isSyProfile(String path) {
		boolean isRight=false;

		try {
			FileInputStream syFile = new FileInputStream(path);
			byte[] tagArr = new byte[TAG_SIZE];
			syFile.read(tagArr);
			syFile.close();

			String tag = new String(tagArr);
			if( 0 == tag.compareTo(SY_PRO_TAG))
				isRight = true;

		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		return isRight;
	}

	public boolean load(String path) {
		boolean success = false;

		try {
			// A profile that is already loaded is left as is, and the call returns false.
			if (null != mData) {
				return success;
			}
			FileInputStream syFile = new FileInputStream(path);
			SyProfileHeader header = mHeader;

			// Read header first
			header.load(syFile);

			// Allocate memory to save profile binary
			File fSy = new File(path);
			mData = new byte[(int) fSy.length()];
			byte[] data = mData;

			syFile.read(data, 14, mData.length - 14);

			syFile.close();

			// Offsets index into mData. With 2 serial numbers and 5 entries, serials start at 40,
			// the validity table at 62 and content IDs at 67.
			mSerIDBegin = HEADER_SIZE;
			mValiadTableBegin = mSerIDBegin + header.mTotalSerialNo
					* SERIALNO_LENGTH;
			mContentIDBegin = mValiadTableBegin + header.mTotalEntryNo;

			success = true;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (RenberioException me) {
			me.printStackTrace();
		}

		return success;
	}
}
