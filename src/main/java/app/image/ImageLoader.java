/*
 * Loads images for targets in stages: a memory cache lookup, then a disk lookup, then a download
 * on an eight-thread pool when nothing is cached and the network is up, then a decode on a pool
 * sized to the CPU count. Requests report progress by calling deliver with an integer state. State
 * 2 queues the decode, and state 4 stores the bytes in the caches the request allows. Every state
 * is then posted to a main-thread handler, which shows the bitmap (4) or a placeholder (-1) and
 * returns the request to a reuse pool. A single instance is built in the static block and replaced
 * by reset.
 */
package app.image;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.elverio.remotepc.JNI;
import com.elverio.remotepc.ThisApplication;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.karaoke.KaraokeUtils;
import androidx.collection.LruCache;

public class ImageLoader {
    private static int cpuCount = Runtime.getRuntime().availableProcessors();
    private static ImageLoader instance = null;
    /**
     * Assigned in the static block before the instance is built, because the constructor reads it.
     */
    private static final TimeUnit keepAliveUnit;
    private final BlockingQueue<Runnable> fetchQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<Runnable> decodeQueue = new LinkedBlockingQueue<>();
    /**
     * Requests that have been recycled wait here and are reused by load, so a new request is not
     * allocated for every image.
     */
    private final Queue<ImageRequest> requestPool = new LinkedBlockingQueue<>();
    private final ThreadPoolExecutor fetchExecutor;
    private final ThreadPoolExecutor decodeExecutor;
    public final LruCache<String, byte[]> memoryCache;
    public final DiskCache diskCache;
    private Handler handler;

    private ImageLoader() {
        // Core and maximum sizes are both eight, so tasks beyond eight wait in the unbounded fetch
        // queue.
        this.fetchExecutor = new ThreadPoolExecutor(8, 8, 1L, keepAliveUnit, this.fetchQueue);
        // Decode threads number one per available processor, with the same unbounded queueing.
        this.decodeExecutor = new ThreadPoolExecutor(cpuCount, cpuCount, 1L, keepAliveUnit, this.decodeQueue);
        // Entries are weighed by their byte length.
        this.memoryCache = new LruCache<String, byte[]>(4 * 1024 * 1024) {
            protected int sizeOf(String key, byte[] value) {
                return value.length;
            }
        };
        this.diskCache = new DiskCache(ThisApplication.getAppContext(), "smart_karaoke_remote_pro", 32 * 1024 * 1024);
        // Runs on the main thread, so views are touched only there; msg.what is the delivered
        // state and msg.obj is the request.
        this.handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                ImageRequest request = (ImageRequest) msg.obj;
                ImageTarget target = request.getTarget();
                if (target != null) {
                    String loc = target.getLocation();
                    // Drops the result when the target now points at another location, so a reused
                    // view never shows a stale image; such requests are not put back in the pool.
                    if (request.getKey().equals(loc)) {
                        ImageView imageView;
                        Bitmap bitmap;
                        switch (msg.what) {
                            // Failure or offline: the view's tag picks the placeholder. No tag
                            // gives the no-song image, a tag id from 0 to 999999 gives the audio
                            // or video image depending on the JNI lookup, and any other id, such
                            // as 1000000, gives the video image.
                            case -1:
                                // Targets that reach states -1 and 4 must be ImageViews, or this
                                // cast throws ClassCastException.
                                imageView = (ImageView) target;
                                Integer tagId = (Integer) imageView.getTag();
                                if (tagId == null) {
                                    bitmap = BitmapFactory.decodeByteArray(ThisApplication.noSongBytes, 0, ThisApplication.noSongBytes.length);
                                } else {
                                    int id = tagId;
                                    if (id >= 0 && id < 1000000) {
                                        if (JNI.getInstance().isAudioById(id)) {
                                            bitmap = BitmapFactory.decodeByteArray(ThisApplication.audioSongBytes, 0, ThisApplication.audioSongBytes.length);
                                        } else {
                                            bitmap = BitmapFactory.decodeByteArray(ThisApplication.videoSongBytes, 0, ThisApplication.videoSongBytes.length);
                                        }
                                    } else {
                                        bitmap = BitmapFactory.decodeByteArray(ThisApplication.videoSongBytes, 0, ThisApplication.videoSongBytes.length);
                                    }
                                }

                                imageView.setImageBitmap(bitmap);
                                ImageLoader.this.recycle(request);
                                break;
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            default:
                                // States 0 through 3 need no UI work here.
                                super.handleMessage(msg);
                                break;
                            case 4:
                                imageView = (ImageView) target;
                                bitmap = request.getBitmap();
                                imageView.setImageBitmap(bitmap);
                                ImageLoader.this.recycle(request);
                        }

                    }
                }
            }
        };
    }

    public static ImageLoader getInstance() {
        return instance;
    }

    public static void cancel(ImageRequest request, String key) {
        // Cancels only when the request still belongs to the given key, so a pooled request
        // already reused for another URL is left alone.
        if (request != null && request.getKey().equals(key)) {
            // This is the same monitor that guards ImageRequest's thread field, so the thread
            // cannot be swapped between the read and the interrupt.
            synchronized (instance) {
                Thread thread = request.getThread();
                if (thread != null) {
                    thread.interrupt();
                }
            }

            // Also drops the fetch task if it is still waiting in the queue; a task that is
            // already running is stopped only through the interrupt.
            instance.fetchExecutor.remove(request.getFetchTask());
        }

    }

    public static ImageRequest load(ImageTarget target, boolean allowCacheInMemory, boolean allowCacheOnDisk) {
        // Reuses a pooled request when one is free.
        ImageRequest request = instance.requestPool.poll();
        if (request == null) {
            request = new ImageRequest();
        }

        request.init(instance, target, allowCacheInMemory, allowCacheOnDisk);
        String url = request.getKey();
        String key;
        if (url.contains(":6768")) {
            // the last path segment is a song id; the cache key is built from title and singer
            key = url.substring(url.lastIndexOf("/") + 1);
            // A last path segment that is not a number makes parseInt throw out of load.
            int id = Integer.parseInt(key);
            id = JNI.getInstance().getIdBySongId(id);
            key = JNI.getInstance().getTitleSearchNoSpaceById(id) + "-" + JNI.getInstance().getSingerSearchNoSpaceById(id);
            // Spaces, newlines and carriage returns are stripped before hashing, and audio entries
            // get a leading underscore, so the audio and video entries of the same song map to
            // different keys.
            key = key.replace(" ", "");
            key = key.replace("\n", "");
            key = key.replace("\r", "");
            if (JNI.getInstance().isAudioById(id)) {
                key = "_" + key;
            }
            key = KaraokeUtils.md5(key);
        } else {
            key = KaraokeUtils.md5(url);
        }

        // Memory is checked first; disk is read only on a memory miss, and only when the caller
        // allows it.
        byte[] data = null;
        if (allowCacheInMemory) {
            data = instance.memoryCache.get(key);
        }

        if (data == null && allowCacheOnDisk) {
            if (instance.diskCache.contains(key)) {
                data = instance.diskCache.get(key);
            }
        }

        request.setData(data);
        if (request.getData() != null) {
            // Cached bytes skip the download and go straight to decoding.
            instance.deliver(request, 2);
            return request;
        } else {
            if (KaraokeUtils.isNetworkAvailable(ThisApplication.getAppContext())) {
                instance.fetchExecutor.execute(request.getFetchTask());
            } else {
                // Offline with no cached copy, this posts -1 so the handler shows a placeholder.
                instance.deliver(request, -1);
            }

            return request;
        }
    }

    public void reset() {
        // the new loader has executors of its own; these let their idle threads end
        this.fetchExecutor.allowCoreThreadTimeOut(true);
        this.decodeExecutor.allowCoreThreadTimeOut(true);
        // Both caches are emptied before the replacement instance is built, so later loads miss
        // and fetch again.
        this.memoryCache.evictAll();
        this.diskCache.clear();
        instance = new ImageLoader();
    }

    /**
     * Returns the cached bytes for a URL from memory, or else from disk, without starting a
     * download. It derives the song key the same way deliver does.
     */
    public byte[] readCache(String url) {
        String key = null;

        try {
            if (url.contains(":6768")) {
                int id = Integer.parseInt(url.substring(url.lastIndexOf("/") + 1));
                id = JNI.getInstance().getIdBySongId(id);
                String songName = JNI.getInstance().getTitleSearchNoSpaceById(id) + "-" + JNI.getInstance().getSingerSearchNoSpaceById(id);
                key = JNI.getInstance().isAudioById(id) ? "_" + songName : songName;
            } else {
                key = url;
            }

            key = KaraokeUtils.md5(key);
            if (!KaraokeUtils.isEmpty(key)) {
                byte[] data = this.memoryCache.get(key);
                if (data == null) {
                    data = this.diskCache.get(key);
                }

                return data;
            }
        } catch (Exception e) {
            // Any failure, such as a song id that is not a number, makes this return null.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Entry point for every state change, called both from load and from worker threads through
     * ImageRequest.postState, on whichever thread calls it.
     */
    @SuppressLint({"HandlerLeak"})
    public void deliver(ImageRequest request, int state) {
        switch (state) {
            case 2:
                // State 2: the bytes are ready, so the decode task is queued.
                this.decodeExecutor.execute(request.getDecodeTask());
                break;
            // State 4: decoding succeeded, so the bytes are written to each cache the request
            // allows.
            case 4:
                String url = request.getKey();
                String key = "";

                try {
                    if (url.contains(":6768")) {
                        int id = Integer.parseInt(url.substring(url.lastIndexOf("/") + 1));
                        id = JNI.getInstance().getIdBySongId(id);
                        key = JNI.getInstance().getTitleSearchNoSpaceById(id) + "-" + JNI.getInstance().getSingerSearchNoSpaceById(id);
                        key = JNI.getInstance().isAudioById(id) ? "_" + key : key;
                        key = KaraokeUtils.md5(key);
                    } else {
                        key = KaraokeUtils.md5(url);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // If key derivation threw, the key stays empty and caching is skipped, but the
                // message below still shows the bitmap.
                if (!KaraokeUtils.isEmpty(key)) {
                    byte[] data = request.getData();
                    if (request.isCacheInMemory()) {
                        this.memoryCache.put(key, data);
                    }

                    if (request.isCacheOnDisk()) {
                        this.diskCache.put(key, data);
                    }
                }
        }

        // Every state, including 2 and 4, is also forwarded to the main-thread handler.
        this.handler.obtainMessage(state, request).sendToTarget();
    }

    /**
     * Clears the request's target and buffers before pooling it, so a pooled request holds no view
     * or image.
     */
    void recycle(ImageRequest request) {
        request.reset();
        this.requestPool.offer(request);
    }

    static {
        // Must come before construction: static fields are set in textual order, and the
        // constructor reads keepAliveUnit.
        keepAliveUnit = TimeUnit.SECONDS;
        instance = new ImageLoader();
    }
}
