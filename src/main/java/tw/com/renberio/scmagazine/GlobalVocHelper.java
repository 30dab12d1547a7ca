/*
 * Turns text containing word-type markers such as #n# or #adj# into HTML, replacing each
 * recognised marker with a grey-highlighted span holding the matching label from the Android
 * string resources. The single method walks the text from one '#' to the next, copying the plain
 * text between markers, and leaves unknown markers and stray '#' characters in the output as
 * written. The Context is used only to look up the label strings.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;

public class GlobalVocHelper {
	/**
	 * Returns null, not the input, for null or empty text, unlike an input that simply has no
	 * markers, which comes back as a copy.
	 */
	static public String replaceWordTypeWithFormatText(final Context context, String text) {
		if (null == text || 0 == text.length()) {
			return null;
		}
		// start marks the first character not yet copied to sb; every branch below moves it past
		// what it consumed, which is what lets the loop finish.
		final StringBuilder sb = new StringBuilder("");
		int start = 0;
		int sp;
		int found;
		// Hex background colour, placed after the '#' in the CSS of each span.
		final String color = "e0e0e0";
		// Runs until no '#' remains at or after start; the tail is appended after the loop.
		while (true) {
			found = text.indexOf("#", start);
			if (found < 0) {
				break;
			}
			// Copies the plain text before this '#', skipping the call when the marker begins
			// exactly at start.
			if (found > start) {
				sb.append(text.subSequence(start, found));
			}
			sp = found;
			// Each marker ends in '#', so none is a prefix of another: #conj# cannot match the
			// start of #conjugation#, and because matching is case-sensitive #C# differs from
			// #cap#. The order of the branches therefore does not change the result.
			if (text.startsWith("#n#", sp)) {
				start = sp + 3;
				// Builds a span like background-color:#e0e0e0 around the localized label and
				// appends one space after it; every recognised branch uses this same pattern.
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_noun)));
			} else if (text.startsWith("#v#", sp)) {
				start = sp + 3;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_verb)));
			} else if (text.startsWith("#pt#", sp)) {
				start = sp + 4;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_verb_pt)));
			} else if (text.startsWith("#pp#", sp)) {
				start = sp + 4;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_verb_pp)));
			} else if (text.startsWith("#Ving#", sp)) {
				start = sp + 6;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_verbing)));
			} else if (text.startsWith("#3rdPersonV#", sp)) {
				// start advances by the marker's full length, here 12 for #3rdPersonV#; a wrong
				// count would leave marker characters in the output or cut into the following
				// text.
				start = sp + 12;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_verb_3rdpersion)));
			} else if (text.startsWith("#adj#", sp)) {
				start = sp + 5;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_adj)));
			} else if (text.startsWith("#adv#", sp)) {
				start = sp + 5;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_adv)));
			} else if (text.startsWith("#pron#", sp)) {
				start = sp + 6;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_pron)));
			} else if (text.startsWith("#prep#", sp)) {
				start = sp + 6;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_prep)));
			} else if (text.startsWith("#conj#", sp)) {
				start = sp + 6;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_conj)));
			} else if (text.startsWith("#interj#", sp)) {
				start = sp + 8;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_interj)));
			} else if (text.startsWith("#C#", sp)) {
				start = sp + 3;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_countable)));
			} else if (text.startsWith("#U#", sp)) {
				start = sp + 3;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_uncountable)));
			} else if (text.startsWith("#I#", sp)) {
				start = sp + 3;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_intransitive)));
			} else if (text.startsWith("#T#", sp)) {
				start = sp + 3;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_transitive)));
			} else if (text.startsWith("#P#", sp)) {
				start = sp + 3;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_plural)));
			} else if (text.startsWith("#S#", sp)) {
				start = sp + 3;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_singular)));
			} else if (text.startsWith("#A#", sp)) {
				start = sp + 3;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_attribute)));
			} else if (text.startsWith("#F#", sp)) {
				start = sp + 3;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_predicate)));
			} else if (text.startsWith("#abbrev#", sp)) {
				start = sp + 8;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_abbreviate)));
			} else if (text.startsWith("#AmE#", sp)) {
				start = sp + 5;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_america_english)));
			} else if (text.startsWith("#BrE#", sp)) {
				start = sp + 5;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_british_english)));
			} else if (text.startsWith("#bibl#", sp)) {
				start = sp + 6;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_bible)));
			} else if (text.startsWith("#cap#", sp)) {
				start = sp + 5;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_cap)));
			} else if (text.startsWith("#comb#", sp)) {
				start = sp + 6;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_combo)));
			} else if (text.startsWith("#comparative#", sp)) {
				// #comparative#, #superlative# and #conjugation# are each 13 characters long,
				// hence the equal offsets.
				start = sp + 13;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_comparative)));
			} else if (text.startsWith("#formal#", sp)) {
				start = sp + 8;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_formal)));
			} else if (text.startsWith("#informal#", sp)) {
				start = sp + 10;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_informal)));
			} else if (text.startsWith("#num#", sp)) {
				start = sp + 5;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_number)));
			} else if (text.startsWith("#determiner#", sp)) {
				start = sp + 12;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_determiner)));
			} else if (text.startsWith("#art#", sp)) {
				start = sp + 5;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_article)));
			} else if (text.startsWith("#aux#", sp)) {
				start = sp + 5;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_aux_verb)));
			} else if (text.startsWith("#VR#", sp)) {
				start = sp + 4;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_org_verb)));
			} else if (text.startsWith("#superlative#", sp)) {
				start = sp + 13;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_superlative)));
			} else if (text.startsWith("#conjugation#", sp)) {
				start = sp + 13;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_conjugation)));
			} else if (text.startsWith("#phr#", sp)) {
				start = sp + 5;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_phrase)));
			} else if (text.startsWith("#slang#", sp)) {
				start = sp + 7;
				sb.append(String.format("<span style=\"background-color:#%s;\">%s</span> ", color,
						context.getString(R.string.wordtype_slang)));
			} else {
				start = sp + 1;
				sp = text.indexOf("#", start);
				// sp is always greater than found here, so this test only tells whether a second
				// '#' exists.
				if (sp > 0) {
					start = sp + 1;
					sb.append(text.subSequence(found, start));
				} else {
					// A lone '#' is kept as text.
					sb.append('#');
				}
			}
		} // end of while(true)
		// Appends whatever follows the last consumed marker; for text with no '#' at all this
		// copies the whole input.
		if (start < text.length()) {
			sb.append(text.substring(start));
		}
		return sb.toString();
	}

}
