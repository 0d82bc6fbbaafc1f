/*
 * Decodes a DecodeHost's bytes into a bitmap on the current thread at background priority. It
 * checks for interruption before and after the decode, so a cancelled job calls neither setBitmap
 * nor setDecodeState. The host supplies the bytes and receives the thread reference, the bitmap
 * and the state, and the finally block always clears the thread reference.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Process;

/**
 * Decodes the host's bytes into a bitmap, then reports the outcome through setDecodeState: 1 for a
 * bitmap, -1 when the bytes are not an image.
 */
class DecodeTask implements Runnable {
    interface DecodeHost {
        void setDecodeThread(Thread thread);

        byte[] getData();

        void setBitmap(Bitmap bitmap);

        void setDecodeState(int state);
    }

    final DecodeHost host;

    DecodeTask(DecodeHost host) {
        this.host = host;
    }

    public void run() {
        // Published so ImageLoader.cancel can interrupt this thread, as DownloadTask does.
        this.host.setDecodeThread(Thread.currentThread());
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        byte[] data = this.host.getData();
        Bitmap bitmap = null;

        try {
            if (Thread.interrupted()) {
                return;
            }

            // Null data skips decoding, so bitmap stays null and the state reported below is -1.
            if (data != null) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }

            // An interrupt that arrives during decoding discards the finished bitmap, so the host
            // never sees a result it has already given up on.
            if (Thread.interrupted()) {
                return;
            }

            this.host.setBitmap(bitmap);
            this.host.setDecodeState(bitmap != null ? 1 : -1);
        } finally {
            this.host.setDecodeThread(null);
            // Clears any interrupt status left over, so a cancel that arrived after the last check
            // does not carry into whatever this thread runs next.
            Thread.interrupted();
        }
    }
}
