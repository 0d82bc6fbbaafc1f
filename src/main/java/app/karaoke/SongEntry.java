/*
 * Holds one song's fields, parsed from a ';'-separated line whose parts are trimmed. toString
 * joins the five fields with ';' in the same order the parsing constructor reads them.
 */
package app.karaoke;

public class SongEntry {
	
	/** Fields */
	public String itemId, title, singer, thumbUrl;
	public int songId;

	public SongEntry() {
		super();
	}
	
	/**
	 * Needs at least five ';'-separated fields with an integer song id. Fewer fields throw
	 * ArrayIndexOutOfBoundsException, and a bad song id throws NumberFormatException.
	 */
	public SongEntry(String itemLine) {
		String[] splitStrings = KaraokeUtils.splitTrimmed(itemLine, ';');
		itemId = splitStrings[0];
		title = splitStrings[1];
		singer = splitStrings[2];
		thumbUrl= splitStrings[3];
		songId = Integer.parseInt(splitStrings[4]);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Fields left unset by the no-argument constructor are written as the text "null", because
		// StringBuilder appends a null String that way. Parts past the fifth are ignored when
		// parsing, so they never come back out here.
		sb.append(itemId).append(";");
		sb.append(title).append(";");
		sb.append(singer).append(";");
		sb.append(thumbUrl).append(";");
		sb.append(String.valueOf(songId));
		return sb.toString();
	}
}
