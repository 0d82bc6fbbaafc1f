package app.karaoke;

public class SongEntry {
	
	/** Fields */
	public String songId, singer, source, url;
	public int duration;

	public SongEntry() {
		super();
	}
	
	/**
	 * Needs at least five ';'-separated fields with an integer duration. Fewer fields throw
	 * ArrayIndexOutOfBoundsException, and a bad duration throws NumberFormatException.
	 */
	public SongEntry(String itemLine) {
		String[] splitStrings = KaraokeUtils.splitTrimmed(itemLine, ';');
		songId = splitStrings[0];
		singer = splitStrings[1];
		source = splitStrings[2];
		url= splitStrings[3];
		duration = Integer.parseInt(splitStrings[4]);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(songId).append(";");
		sb.append(singer).append(";");
		sb.append(source).append(";");
		sb.append(url).append(";");
		sb.append(String.valueOf(duration));
		return sb.toString();
	}
}
