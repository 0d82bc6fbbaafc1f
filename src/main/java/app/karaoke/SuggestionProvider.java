/*
 * A single shared instance keeps a suggestions file in external storage current, hands its path to
 * JNI, and answers keyword queries from native results. The loaded flag ties the two methods
 * together: each load clears it first and sets it only on success. Until then suggest returns an
 * empty list.
 */
package app.karaoke;

import com.elverio.remotepc.JNI;
import com.elverio.remotepc.ThisApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SuggestionProvider {
	
	/** Suggestion Provider */
	private static SuggestionProvider instance;
    
    /** Fields */
    private boolean loaded;

	private SuggestionProvider() {
	}

	/**
	 * Created on the first call and reused afterwards.
	 */
	public static SuggestionProvider getInstance() {
		if (instance == null) { instance = new SuggestionProvider(); }
		return instance;
	}
	
	/**
	 * Suggestions
	 * @param url
	 */
	public void loadSuggestions(String url, int version) {
		loaded = false;

		try {
			String downloadDirectory = KaraokeUtils.getStorageDir(ThisApplication.getAppContext()).getAbsolutePath();
			String filePath = downloadDirectory + "/com.elverio/suggestions.txt";
			File suggestionsFile = new File(filePath);
			// The stored version reads as 0 when absent. The file is fetched when it is missing or
			// when the given version is higher than the stored one.
			int localVersion = KaraokeUtils.getIntPref(ThisApplication.getAppContext(), "key_youtube_suggestions_version");
			
			if (!suggestionsFile.exists() || version > localVersion) {
				KaraokeUtils.downloadFile(url, filePath, HttpClientProvider.getInstance().getLongTimeoutClient());
				KaraokeUtils.setIntPref(ThisApplication.getAppContext(), "key_youtube_suggestions_version", version);
			}
			
			// A failed download throws before the version is stored, so the next call tries again.
			// An empty file is skipped here.
			if (suggestionsFile.exists() && suggestionsFile.length() > 0) { JNI.getInstance().f12(filePath); }
			// loaded becomes true even when the file is empty, but stays false after any
			// exception.
			loaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Suggest
	 * @param keyWord
	 * @return
	 */
	public List<String> suggest(String keyWord) {
		List<String> suggestions = new ArrayList<String>();
		
		try {
			// Calls before a successful load, empty keywords and keywords of 20 or more characters
			// all get an empty list.
			if (loaded && !KaraokeUtils.isEmpty(keyWord) && keyWord.length() < 20) {
				// "Karaoke Hello" becomes "karaokehello" and then "hello".
				String plainKeyword = KaraokeUtils.removeAccents(keyWord).replace("karaoke", "");
				JNI.getInstance().f15(plainKeyword);
				int length = JNI.getInstance().f14();
				if (length > 0) {
					for (int i = 0; i < length; i++) {
						suggestions.add(JNI.getInstance().f16(i));
					}
					
					// Case-insensitive duplicates are dropped, keeping the first spelling and
					// order: ["Abc", "abc", "Def"] becomes ["Abc", "Def"].
					List<String> newList = new ArrayList<String>();
					for (String s : suggestions) {
					     if (!KaraokeUtils.containsIgnoreCase(newList, s)) {
					    	 newList.add(s);
					     }
					}
					
					return newList;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If an exception occurs while collecting results, the entries gathered so far are
		// returned without deduplication.
		return suggestions;
	}
}
