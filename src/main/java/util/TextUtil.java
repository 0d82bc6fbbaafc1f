/*
 * Capitalises each whitespace-separated word in a single pass, keeping every character's position
 * and count.
 */
package util;

public class TextUtil {

	/**
	 * Each word's first letter upper case and the rest lower case; words are split at white
	 * space, so "(full hd)" gives "(Full Hd)".
	 */
	public static String capitalize(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		boolean wordStart = true;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				wordStart = true;
				sb.append(c);
			} else if (wordStart && Character.isLetter(c)) {
				wordStart = false;
				sb.append(Character.toUpperCase(c));
			} else {
				// Letters after the first are lowered. Non-letters pass through toLowerCase
				// unchanged.
				sb.append(Character.toLowerCase(c));
			}
		}
		return sb.toString();
	}
}
