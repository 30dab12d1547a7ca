/*
 * Reverses book content scrambling in place: types 1 and 3 flip the top bit of every byte, types 2
 * and 4 XOR each byte with a repeating key, and other types leave data unchanged.
 */
package tw.com.ralvotra.renberio;

public class SyDecrypt {

	private SyDecrypt() {}

	/**
	 * Decrypt book content
	 */
	public static void decrypt(int type, byte[] data) {

		if((1==type) || (3==type) ) {
			int length = data.length;

			for(int i=0; i<length; i++) {
				data[i] ^= 0x80;
			}
		} else if( (2==type) || (4==type)) {
			String key = "CONTENT_DECRYPT_KEY_PLACEHOLDER";
			int index = 0;
			int length = data.length;

			for(int i=0; i<length; i++) {
				index = i % key.length();
				data[i] ^= key.charAt(index);
			}
		}
	}
}
