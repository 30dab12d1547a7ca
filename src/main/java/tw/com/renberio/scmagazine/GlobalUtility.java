/*
 * Provides two independent text helpers: hideCertainWords replaces a share of the longer words in
 * a text with runs of underscores, and getOriginalFormOfWord strips one chosen English suffix to
 * give a candidate base form. hideCertainWords scans the text twice with the same word-splitting
 * rules, first to count words and then to mask them. The private character tests isAlphabet and
 * isVowel back both methods.
 */
package tw.com.renberio.scmagazine;

import java.util.Arrays;
import java.util.Random;

public class GlobalUtility {
	/**
	 * Returns text unchanged when it is null or empty, or when percent is outside 0 to 100;
	 * otherwise the result has the input's length, because each hidden word becomes exactly as
	 * many underscores.
	 */
	public static String hideCertainWords(String text, final int percent, final int lengthBound) {
		if (null == text || 0 == text.length()) {
			return text;
		}
		if (0 > percent || percent > 100) {
			return text;
		}
		final Random random = new Random();
		final StringBuilder sb = new StringBuilder(text);
		char ch;
		final int len = text.length();

		int fullCount = 0;
		int total = 0;
		for (int i = 0; i < len; ++i) {
			ch = text.charAt(i);
			// Skips characters that cannot start a word; a '[' or '<' jumps past the matching ']'
			// or '>', so letters inside brackets are never counted or hidden.
			while (!isAlphabet(ch)) {
				if ('[' == ch) {
					if (++i >= len) {
						break;
					}
					do {
						ch = text.charAt(i);
					} while (ch != ']' && ++i != len);
					if (']' == ch && i < len - 1) {
						ch = text.charAt(++i);
						continue;
					}
				}
				if ('<' == ch) {
					if (++i >= len) {
						break;
					}
					do {
						ch = text.charAt(i);
					} while (ch != '>' && ++i != len);
					if ('>' == ch && i < len - 1) {
						ch = text.charAt(++i);
						continue;
					}
				}
				if (++i >= len) {
					break;
				}
				ch = text.charAt(i);
			}
			final int sp = i;
			for (; i < len && isAlphabet(ch); ch = text.charAt(i)) {
				if (++i == len) {
					break;
				}
			}
			final int wordLen = i - sp;
			// Steps back so the outer ++i revisits the non-letter that ended the word instead of
			// skipping it.
			if (!isAlphabet(ch)) {
				--i;
			}
			if (wordLen > 0) {
				if (wordLen >= lengthBound) {
					++fullCount;
				}
				++total;
			}
		}

		// Rounds total*percent/100 to the nearest whole number: 10 words at 25 percent gives
		// (250+50)/100 = 3, which is then capped by the number of long words.
		int count = (total * percent + 50) / 100;
		if (count > fullCount) {
			count = fullCount;
		}
		int nowCount = 0;
		int hiddenCount = 0;
		int remainFullCount = fullCount;
		for (int i = 0; i < len; ++i) {
			ch = text.charAt(i);
			while (!isAlphabet(ch)) {
				if ('[' == ch) {
					if (++i >= len) {
						break;
					}
					do {
						ch = text.charAt(i);
					} while (ch != ']' && ++i != len);
					if (']' == ch && i < len - 1) {
						ch = text.charAt(++i);
						continue;
					}
				}
				if ('<' == ch) {
					if (++i >= len) {
						break;
					}
					do {
						ch = text.charAt(i);
					} while (ch != '>' && ++i != len);
					if ('>' == ch && i < len - 1) {
						ch = text.charAt(++i);
						continue;
					}
				}
				if (++i >= len) {
					break;
				}
				ch = text.charAt(i);
			}
			final int sp = i;
			for (; i < len && isAlphabet(ch); ch = text.charAt(i)) {
				if (++i == len) {
					break;
				}
			}
			final boolean finalEnd = !isAlphabet(ch);
			final int wordLen = i - sp;
			if (wordLen >= lengthBound) {
				++nowCount;
				// the first long word is never hidden
				if (fullCount > 0 && nowCount != 1) {
					// Hides while quota remains, either when the long words left (this one
					// included) are no more than the quota still owed, or on a random draw: count
					// 2 of fullCount 5 gives a 2 in 5 chance.
					if (hiddenCount < count && (remainFullCount <= count - hiddenCount
							|| random.nextInt(fullCount) < count)) {
						final char[] underline = new char[wordLen];
						Arrays.fill(underline, '_');
						// i is one past the word, so i - wordLen is its start; the same-length
						// replacement keeps text indices valid in sb.
						sb.replace(i - wordLen, i, new String(underline));
						++hiddenCount;
					}
				}
				--remainFullCount;
			}
			if (finalEnd) {
				--i;
			}
		}
		return sb.toString();
	}

	private static boolean isAlphabet(char ch) {
		return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || ch == '-' || ch == '\'';
	}

	/**
	 * Returns null when the word is null, has three or fewer characters, lacks the
	 * case-insensitive suffix that type selects, or type is not 1 to 12.
	 */
	public static String getOriginalFormOfWord(final String word, final int type) {
		if (null == word) {
			return null;
		}
		int len = word.length();
		if (len <= 3) {
			return null;
		}
		switch (type) {
		case 1:
			len -= 2;
			if (word.substring(len).compareToIgnoreCase("'s") == 0) {
				return word.substring(0, len);
			}
			break;
		case 2:
			len -= 2;
			if (word.substring(len).compareToIgnoreCase("s'") == 0) {
				return word.substring(0, len);
			}
			break;
		case 3:
			--len;
			if (word.substring(len).compareToIgnoreCase("s") == 0) {
				return word.substring(0, len);
			}
			break;
		case 4: {
			len -= 2;
			if (word.substring(len).compareToIgnoreCase("es") == 0) {
				return word.substring(0, len);
			}
			break;
		}
		case 5: {
			len -= 3;
			if (word.substring(len).compareToIgnoreCase("ies") == 0) {
				return word.substring(0, len) + "y";
			}
			break;
		}
		case 6: {
			len -= 3;
			if (word.substring(len).compareToIgnoreCase("ing") == 0) {
				return word.substring(0, len);
			}
			break;
		}
		// Drops a doubled consonant plus ing: for running, len 7, chars 3 and 2 are both 'n',
		// giving run; len > 5 keeps charAt(len - 5) in range.
		case 7: {
			if (word.substring(len - 3).compareToIgnoreCase("ing") == 0) {
				if (len > 5) {
					final char ch = word.charAt(len - 4);
					if (ch == word.charAt(len - 5)) {
						if (!isVowel(ch)) {
							return word.substring(0, len - 4);
						}
					}
				}
			}
			break;
		}
		case 8: {
			len -= 3;
			if (word.substring(len).compareToIgnoreCase("ing") == 0) {
				return word.substring(0, len) + "e";
			}
			break;
		}
		case 9: {
			len -= 2;
			if (word.substring(len).compareToIgnoreCase("ed") == 0) {
				return word.substring(0, len) + "e";
			}
			break;
		}
		case 10: {
			len -= 2;
			if (word.substring(len).compareToIgnoreCase("ed") == 0) {
				return word.substring(0, len);
			}
			break;
		}
		case 11: {
			if (word.substring(len - 2).compareToIgnoreCase("ed") == 0) {
				if (len > 4) {
					final char ch = word.charAt(len - 3);
					if (ch == word.charAt(len - 4)) {
						if (!isVowel(ch)) {
							return word.substring(0, len - 3);
						}
					}
				}
			}
			break;
		}
		case 12: {
			len -= 3;
			if (word.substring(len).compareToIgnoreCase("ied") == 0) {
				return word.substring(0, len) + "y";
			}
			break;
		}
		default:
			break;
		}
		return null;
	}

	/**
	 * Only lowercase letters match, so an uppercase doubled vowel counts as a consonant in types 7
	 * and 11.
	 */
	private static boolean isVowel(final char ch) {
		return ('a' == ch || 'e' == ch || 'i' == ch || 'o' == ch || 'u' == ch);
	}

}
