/*
 * Carries one image load through download and decode. It acts as host for both tasks and turns
 * their states into the loader's state codes. Its two tasks are built once and reused whenever the
 * loader pools the request; init rebinds it to a new target. The static loader reference is shared
 * by all requests and serves as the lock for the worker thread field that cancel reads.
 */
package app.image;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

public class ImageRequest implements DownloadTask.DownloadHost, DecodeTask.DecodeHost {
    private static ImageLoader manager;
    private Runnable fetchTask;
    private Runnable decodeTask;
    /**
     * Weak, so a pending request does not keep a view alive; getTarget returns null once the view
     * is collected.
     */
    private WeakReference<ImageTarget> target;
    private boolean cacheInMemory;
    private boolean cacheOnDisk;
    byte[] data;
    private String key;
    private Thread thread;
    private Bitmap bitmap;

    ImageRequest() {
        this.fetchTask = new DownloadTask(this);
        this.decodeTask = new DecodeTask(this);
        manager = ImageLoader.getInstance();
    }

    public byte[] getData() {
        return this.data;
    }

    public void setState(int state) {
        // Maps download states to loader states: 1 becomes 2, -1 stays -1, and anything else
        // becomes 1. For example, DownloadTask's setState(0) posts 1.
        this.postState(state != -1 ? (state == 1 ? 2 : 1) : -1);
    }

    public void setDownloadThread(Thread thread) {
        this.setThread(thread);
    }

    public void setDecodeThread(Thread thread) {
        this.setThread(thread);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getKey() {
        return this.key;
    }

    public void setDecodeState(int state) {
        // Maps decode states: 1 becomes 4, which caches and shows the bitmap; -1 stays -1;
        // anything else becomes 3.
        this.postState(state != -1 ? (state == 1 ? 4 : 3) : -1);
    }

    public Thread getThread() {
        synchronized (manager) {
            return this.thread;
        }
    }

    Runnable getFetchTask() {
        return this.fetchTask;
    }

    Bitmap getBitmap() {
        return this.bitmap;
    }

    Runnable getDecodeTask() {
        return this.decodeTask;
    }

    public ImageTarget getTarget() {
        return this.target != null ? this.target.get() : null;
    }

    void postState(int state) {
        manager.deliver(this, state);
    }

    void init(ImageLoader manager, ImageTarget target, boolean cacheInMemory, boolean cacheOnDisk) {
        ImageRequest.manager = manager;
        // The key is the target's location at init time; the handler compares the two later to
        // detect a reused target.
        this.key = target.getLocation();
        this.target = new WeakReference<>(target);
        this.cacheInMemory = cacheInMemory;
        this.cacheOnDisk = cacheOnDisk;
    }

    boolean isCacheOnDisk() {
        return this.cacheOnDisk;
    }

    boolean isCacheInMemory() {
        return this.cacheInMemory;
    }

    /**
     * Key, cache flags and thread are left as they are; init overwrites the key and flags on
     * reuse.
     */
    void reset() {
        if (this.target != null) {
            this.target.clear();
            this.target = null;
        }

        this.data = null;
        this.bitmap = null;
    }

    public void setThread(Thread thread) {
        synchronized (manager) {
            this.thread = thread;
        }
    }
}
