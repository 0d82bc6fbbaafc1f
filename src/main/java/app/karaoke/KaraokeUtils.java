/*
 * Static helpers for the karaoke screens. They cover search-text normalization (accent folding,
 * Khmer sign removal, split-and-trim), MD5 hex hashing, duration formatting, file download over
 * OkHttp, IPv4 address lookup and a TCP reachability probe. They also give typed get and set
 * access to one private SharedPreferences file. Every preference helper opens that same file, so a
 * value stored by a setter is read back by the getter of the same type and key.
 */
package app.karaoke;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class KaraokeUtils {
	
	/** Accent Patterns */
	public final static String[] accentPatterns = new String[] {
	    " +",
	    "[a\u0103\u00E2\u00E1\u00E0\u1EA3\u00E3\u1EA1\u1EAF\u1EB1\u1EB3\u1EB5\u1EB7\u1EA5\u1EA7\u1EA9\u1EAB\u1EAD]",
	    "[e\u00EA\u00E9\u00E8\u1EBB\u1EBD\u1EB9\u1EBF\u1EC1\u1EC3\u1EC5\u1EC7]",
	    "[i\u00ED\u00EC\u1EC9\u0129\u1ECB]",
	    "[o\u00F4\u00F3\u00F2\u1ECF\u00F5\u1ECD\u1ED1\u1ED3\u1ED5\u1ED7\u1ED9\u01A1\u1EDB\u1EDD\u1EDF\u1EE1\u1EE3]",
	    "[u\u01B0\u00FA\u00F9\u1EE7\u0169\u1EE5\u1EE9\u1EEB\u1EED\u1EEF\u1EF1]",
	    "[y\u00FD\u1EF3\u1EF7\u1EF9\u1EF5]",
	    "[\u0111]",
	};

	/** Accent Replacements */
	public final static String[] accentReplacements = new String[] {
	    " ",
	    "a",
	    "e",
	    "i",
	    "o",
	    "u",
	    "y",
	    "d",
	};
	
	/**
	 * To Hex
	 * @param bytes
	 * @return
	 */
	private static String toHex(byte[] bytes) {
		// Each byte is masked with 0xFF so negative bytes print as 80 to ff, and one-digit values
		// get a leading zero. For example, bytes {10, -1} give "0aff", so the result always has
		// two characters per byte.
		StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < bytes.length; i++) {
            String b = Integer.toHexString(bytes[i] & 0xFF);
            if (b.length() == 1) { buffer.append('0'); }
            buffer.append(b);
        }

        return buffer.toString();
	}

	/**
	 * Remove Accents
	 * @param word
	 * @return
	 */
	public static String removeAccents(String word) {
		// Lowercasing comes first because the classes hold lowercase forms only. Spaces are
		// removed rather than collapsed, so "  Karaoke Song " becomes "karaokesong"; entry 0 of
		// the tables is not applied here.
		String newWord = word.toLowerCase().trim().replace(" ", "");
		newWord = newWord.replaceAll(accentPatterns[1], accentReplacements[1]);
		newWord = newWord.replaceAll(accentPatterns[2], accentReplacements[2]);
		newWord = newWord.replaceAll(accentPatterns[3], accentReplacements[3]);
		newWord = newWord.replaceAll(accentPatterns[4], accentReplacements[4]);
		newWord = newWord.replaceAll(accentPatterns[5], accentReplacements[5]);
		newWord = newWord.replaceAll(accentPatterns[6], accentReplacements[6]);
		newWord = newWord.replaceAll(accentPatterns[7], accentReplacements[7]);
		return newWord;
	}
	
	/**
	 * Download File
	 * @param url
	 * @param filePath
	 * @param httpClient
	 */
	public static void downloadFile(String url, String filePath, OkHttpClient httpClient) throws IOException {
		OutputStream fos = null;
		BufferedInputStream bis = null;
		Response response = null;
		
		try {
			// The target is created or truncated before the request. A failed or unsuccessful
			// response removes it and throws, so no empty or partial file is left behind.
			fos = new BufferedOutputStream(new FileOutputStream(filePath));
			
			// execute() blocks the calling thread until the response arrives.
			response = httpClient.newCall(new Request.Builder().url(url).build()).execute();
			if (response.isSuccessful()) {
				InputStream inputStream = response.body().byteStream();
				
				bis = new BufferedInputStream(inputStream);
				
				// Copies in 8 KB chunks; read returns -1 only at the end of the body.
				byte[] data = new byte[8192];

				int count;
				while ((count = bis.read(data)) != -1) {
					fos.write(data, 0, count);
				}
				
				fos.flush();
				fos.close();
			} else {
				throw new IOException("HTTP " + response.code());
			}
		} catch(IOException e){
			new File(filePath).delete();
			throw e;
		} finally {
			// On success fos was already closed above; closing it a second time has no further
			// effect.
			if (fos != null) {
    			try { fos.close(); } catch (Exception e) { e.printStackTrace(); }
    		}
			if (bis != null) { 
        		try { bis.close(); } catch (IOException e) {e.printStackTrace(); }
        	}
			// The body is closed on both the success and the error path, which releases the
			// connection held by OkHttp.
			if (response != null && response.body() != null) {
				response.body().close();
			}
		} 
	}
	
	/**
	 * list.contains ignore case
	 * @param list
	 * @param str
	 * @return
	 */
	public static boolean containsIgnoreCase(List<String> list, String str) {
		// A null or empty list gives false. A null str never matches, because
		// equalsIgnoreCase(null) returns false.
		if (list != null && list.size() > 0) {
		    for (String string : list) {
		        if (string.equalsIgnoreCase(str)) {
		            return true;
		        }
		    }
		}
		return false;
	}
	
	/**
	 * Get Boolean Pref
	 * @param context
	 * @param key
	 * @return
	 */
	public static boolean getBooleanPref(Context context, String key) {
		 // A key that is not stored reads as false.
		 SharedPreferences sp = context.getSharedPreferences("smart_karaoke_remote", Context.MODE_PRIVATE);
         return sp.getBoolean(key, false);
	}
	
	/**
	 * Format Duration
	 * @param duration
	 * @return
	 */
	public static String formatDuration(int duration) {
    	// duration is in milliseconds. For 3725000: second = 3725 % 60 = 5, minute = 62 % 60 = 2,
    	// hour = 1, giving "01:02:05". 65000 gives "01:05". Hours wrap at 24, so whole days are
    	// dropped.
    	int second = duration / 1000 % 60;
    	int minute = duration / (1000 * 60) % 60;
    	int hour = duration / (1000 * 60 * 60) % 24;

    	return hour > 0 ? String.format("%02d:%02d:%02d", hour, minute, second) : String.format("%02d:%02d", minute, second);
    }
	
	/**
	 * Get Storage Dir
	 * @param context
	 * @return
	 */
	public static File getStorageDir(Context context) {
		// From API 30 the first app-specific external files directory is used. Older versions, or
		// an empty array, fall back to the shared external storage root.
		if(Build.VERSION.SDK_INT >= 30) {
		    File[] files = ContextCompat.getExternalFilesDirs(context, null);
		    if (files.length > 0) {
		        return files[0];
		    }
		}
		
		return Environment.getExternalStorageDirectory();
	}
	
	/**
	 * Get Hotspot IP
	 * @return
	 */
	public static String getHotspotIp() {
		try {
			List<String> ipList = new ArrayList<String>();
			// Collects every non-loopback IPv4 address of every interface. Other address types
			// leave ipAddress null and are skipped.
			for (Iterator<NetworkInterface> en = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator(); en.hasNext();) {
				NetworkInterface intf = en.next();
				for (Iterator<InetAddress> enumIpAddr = Collections.list(intf.getInetAddresses()).iterator(); enumIpAddr.hasNext();) {
					InetAddress inetAddress = enumIpAddr.next();
					if (!inetAddress.isLoopbackAddress()) {
						String ipAddress = null;
						if (inetAddress instanceof Inet4Address) {
							ipAddress = inetAddress.getHostAddress().toUpperCase();
						}
						if (ipAddress != null) {
							ipList.add(ipAddress);
						}
					}
				}
			}
			
			if (ipList.size() > 0) {
				for (String ip : ipList) {
					// Only an address with this exact prefix is returned. If none has it, or the
					// enumeration throws, the result is the empty string.
					if (ip.startsWith("192.168.43.")) {
						return ip;
					}
				}
			}
		} catch (Exception ex) { 
			ex.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Get Local IP
	 * @return
	 */
	public static String getLocalIp() {
		try {
			List<String> ipList = new ArrayList<String>();
			for (Iterator<NetworkInterface> en = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator(); en.hasNext();) {
				NetworkInterface intf = en.next();
				for (Iterator<InetAddress> enumIpAddr = Collections.list(intf.getInetAddresses()).iterator(); enumIpAddr.hasNext();) {
					InetAddress inetAddress = enumIpAddr.next();
					if (!inetAddress.isLoopbackAddress()) {
						String ipAddress = null;
						if (inetAddress instanceof Inet4Address) {
							ipAddress = inetAddress.getHostAddress().toUpperCase();
						}
						if (ipAddress != null) {
							ipList.add(ipAddress);
						}
					}
				}
			}
			
			if (ipList.size() > 0) {
				if (ipList.size() == 1) {
					return ipList.get(0);
				} else {
					for (String ip : ipList) {
						if (ip.startsWith("192")) {
							return ip;
						}
					}
					
					return ipList.get(0);
				}
			}
		} catch (Exception ex) { 
			ex.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Get Int Pref
	 * @param context
	 * @param key
	 * @return
	 */
	public static int getIntPref(Context context, String key) {
		 SharedPreferences sp = context.getSharedPreferences("smart_karaoke_remote", Context.MODE_PRIVATE);
         // A key that is not stored reads as 0.
         return sp.getInt(key, 0);
	}

	/**
	 * Get String Pref
	 * @param context
	 * @param key
	 * @return
	 */
	public static String getStringPref(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences("smart_karaoke_remote", Context.MODE_PRIVATE);
        // A key that is not stored reads as "", which isEmpty reports as empty.
        return sp.getString(key, "");
	}
	
	/**
	 * Network Available
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as available; no active network gives false.
        return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	/**
	 * Md5 Hash
	 * @param s
	 * @return
	 */
	public static String md5(String s) {
		String hashString;
		try {
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	        // MD5 yields 16 bytes, so toHex returns 32 lowercase hex characters.
	        hashString = toHex(messageDigest);
	    } catch (NoSuchAlgorithmException exception) {
	        // If MD5 is unavailable, the result is the decimal String.hashCode, which differs in
	        // format and length from the hex digest.
	        hashString = String.valueOf(s.hashCode());
	    }
		return hashString;
	}
	
	/**
	 * Is Empty
	 * @param str
	 * @return
	 */
	public static boolean isEmpty(String str) {
		// A string of only spaces counts as not empty.
		return str == null || str.length() == 0;
	}
	
	/**
	 * Ping Host
	 * @param host
	 * @param port
	 * @param timeOut
	 * @return
	 */
	public static boolean pingHost(String host, int port, int timeOut) {
		Socket socket = null;
		OutputStream fos = null;
		try {
			socket = new Socket();
			// timeOut is in milliseconds, and 0 waits without limit. A refused connection, a
			// timeout or an unknown host all end in a catch block and return false.
			socket.connect(new InetSocketAddress(host, port), timeOut);
			fos = socket.getOutputStream();
			// Success means the connect and this one-byte write completed; no reply from the peer
			// is read.
			fos.write(15);
			fos.flush();
			fos.close();
			socket.close();
			return true;
		} catch (ConnectException ce) {
			ce.printStackTrace();
			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			// socket is created before anything can throw, so it is never null here, and closing
			// an already closed socket has no effect.
			try { socket.close(); } catch (Exception e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * Set Boolean Pref
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void setBooleanPref(Context context, String key, boolean value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("smart_karaoke_remote", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		// commit writes synchronously and its boolean result is ignored. The int and string
		// setters below do the same.
		editor.commit();
	}
	
	/**
	 * Set Int Pref
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void setIntPref(Context context, String key, int value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("smart_karaoke_remote", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * Set String Pref
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void setStringPref(Context context, String key, String value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("smart_karaoke_remote", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * Split and trim
	 * @param str
	 * @param delimiter
	 * @return
	 */
    public static String[] splitTrimmed(String str, char delimiter) {
        // The field count is the delimiter count plus one. An empty string yields one empty field,
        // and a trailing delimiter yields a trailing empty field.
        int count = 1;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == delimiter) {
                count++;
            }
        }
        String[] out = new String[count];
        // j carries the previous delimiter's index from one field to the next; starting it at -1
        // makes the first field begin at index 0.
        for (int i = 0, j = -1; i < count; i++) {
            int start = j + 1, end;
            for (j = start; j < str.length(); j++) {
                if (str.charAt(j) == delimiter) {
                    break;
                }
            }
            end = j - 1;
            // start == j means the field has no characters, as between two adjacent delimiters, so
            // it becomes "".
            if (start == j) {
                out[i] = "";
            } else {
                // trim end
                while (end >= start) {
                    // Only ' ' is trimmed; tabs stay. Splitting "a , b,,c " on ',' gives "a", "b",
                    // "", "c".
                    if (str.charAt(end) == ' ') {
                        end--;
                    } else {
                        break;
                    }
                }
                // trim start
                if (end > start) {
                    while (start < end) {
                        if (str.charAt(start) == ' ') {
                            start++;
                        } else {
                            break;
                        }
                    }
                }
                // A field made only of spaces leaves end below start and becomes "".
                if (end < start) {
                    out[i] = "";
                } else {
                    out[i] = str.substring(start, end + 1);
                }
            }
        }
        return out;
    }
	
    /**
     * Remove Khmer vowel signs and diacritics (U+17B6..U+17DF)
     * @param str
     * @return
     */
    public static String removeKhmerChars(String str) {
    	if (str == null) {
    		return "";
    	}
    	
    	int len = str.length();
    	if (len == 0) {
    		return "";
    	}
    	
    	// The buffer is sized to the input. Characters from U+17B6 to U+17DF inclusive are
    	// skipped, the others keep their order, and newLen counts those kept.
    	char[] newChars = new char[len];
    	int newLen = 0;
        for (int i = 0; i < len; i++) {
        	if (!(str.charAt(i) >= 0x17B6 && str.charAt(i) <= 0x17DF)) {
        		newChars[newLen++] = str.charAt(i);
			}
        }
        return new String(newChars, 0, newLen);
    }
}
