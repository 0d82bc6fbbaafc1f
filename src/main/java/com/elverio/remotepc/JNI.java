/*
 * Wraps the native library skremote behind one lazily created object: the first getInstance call
 * runs the private constructor, which loads the library, and later calls return that same object.
 * Every other member is a native method, so its behaviour is set by the loaded library and not by
 * Java code. These methods take song ids, list positions, file paths and byte counts, and return
 * strings, ints or flags.
 */
package com.elverio.remotepc;

public class JNI {
	private static JNI instance;
	
	private JNI() {
		// Runs at most once per stored instance, since only getInstance calls this constructor and
		// only while instance is null.
		System.loadLibrary("skremote");
	}
	
	public static JNI getInstance() {
		if (instance == null) {
			instance = new JNI();
		}
		return instance;
	}
	
	public native void ping(Object connection);
	
	public native boolean checkConnect(Object connection);
	
	public native void f12(String str);
	
	public native void addSongToFavorite(int file_id);
	
	public native void removeSongFromFavorite(int file_id);
	
	public native boolean isFavoriteById(int posid);
	
	public native String f11();
	
	public native int f14();
	
	public native void f15(String str);
	
	public native String f16(int index);
	
	public native String str1();
	
	public native String str2();
	
	public native String str3();
	
	public native String f10();
	
	public native int getCount();
	
	public native String getTitleById(int posid);
	
	public native String getSingerById(int posid);
	
	public native String getTitleSearchNoSpaceById(int posid);
	
	public native boolean isFavoriteByPosition(int position);
	
	public native int getSongIdByPosition(int position);
	
	public native String getSingerSearchNoSpaceById(int posid);
	
	public native int getIdBySongId(int songid);
	
	public native boolean isAudioById(int posid);
	
	public native void releaseData();
	
	public native String getSingerByPosition(int posid);
	
	public native String getTitleByPosition(int posid);
	
	public native void toneAndPicture(int pitchShift, int time);
	
	public native void initData(int version, String indexPath, int indexBytes, String lyricsPath, int lyricsBytes, String favoritesPath);
	
	public native void filter(String keyword, String category);
	
}
