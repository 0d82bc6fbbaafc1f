/*
 * Stores byte arrays as one file per key in a named folder under the context's cache directory.
 * Every public method is synchronized on the instance, so reads, writes and trimming never
 * interleave. Each successful put is followed by a size pass that deletes files by last-modified
 * time until the total is at or under the limit.
 */
package app.image;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Keeps byte arrays as files, one per key, in a folder of the app's cache directory. When the
 * files pass maxBytes, the least recently written ones are removed.
 */
public class DiskCache {
    private final File folder;
    private final long maxBytes;

    public DiskCache(Context context, String name, int maxBytes) {
        this.folder = new File(context.getCacheDir(), name);
        this.maxBytes = maxBytes;
        this.folder.mkdirs();
    }

    public synchronized boolean contains(String key) {
        return new File(folder, key).isFile();
    }

    /**
     * Null when the key is not cached or cannot be read.
     */
    public synchronized byte[] get(String key) {
        try {
            return Files.readAllBytes(new File(folder, key).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized void put(String key, byte[] data) {
        // Recreates the folder in case it is gone since construction, so the FileOutputStream
        // below can open its file.
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, key))) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write returns before trimming.
            return;
        }
        trim();
    }

    public synchronized void clear() {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private void trim() {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        // Oldest first. Example with maxBytes 100 and files of 60, 50 and 30 bytes from oldest to
        // newest: the total of 140 drops to 80 after the first delete, and the loop stops there.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && total > maxBytes; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
