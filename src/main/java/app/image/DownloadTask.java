/*
 * Runs on a fetch pool thread to get the image bytes for its host, reporting progress through the
 * host's integer states. It publishes its thread so a cancel can interrupt it. If the host already
 * holds data it skips the network; otherwise it treats the host key as a URL and downloads it with
 * OkHttp. It checks for interruption before the request, after the response and after the body is
 * read. Its finally block reports failure whenever no data was obtained, then clears the thread
 * and the interrupt flag.
 */
package app.image;

import android.os.Process;

import app.karaoke.HttpClientProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds no state besides its host, so the same instance can be run again whenever the host's fetch
 * task is queued.
 */
class DownloadTask implements Runnable {
    interface DownloadHost {
        void setDownloadThread(Thread thread);

        String getKey();

        void setData(byte[] data);

        byte[] getData();

        void setState(int state);
    }

    final DownloadHost host;

    DownloadTask(DownloadHost host) {
        this.host = host;
    }

    public void run() {
        // Published first so a concurrent cancel can interrupt this thread during the blocking
        // network call.
        this.host.setDownloadThread(Thread.currentThread());
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        String url = this.host.getKey();
        byte[] data = this.host.getData();

        try {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            // When the host already holds data, the download is skipped and control goes straight
            // to the success state.
            if (data == null) {
                // State 0 marks the download as started; ImageRequest turns it into loader state
                // 1.
                this.host.setState(0);
                Response response = null;
                InputStream input = null;

                try {
                    response = HttpClientProvider.getInstance().getShortTimeoutClient().newCall(new Request.Builder().url(url).build()).execute();

                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    // A non-success status reads no body, so data stays null.
                    if (response.isSuccessful()) {
                        input = response.body().byteStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];

                        int size;
                        try {
                            while ((size = input.read(buffer)) != -1) {
                                baos.write(buffer, 0, size);
                            }
                            baos.close();
                        } catch (IOException e) {
                            // a body cut short is a failed download, not a complete one
                            throw e;
                        }

                        data = baos.toByteArray();
                    }

                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                } catch (IOException e) {
                    // Connection or read errors return early; the outer finally still runs and
                    // posts state -1 because data is null.
                    e.printStackTrace();
                    return;
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (Exception ignored) {
                        }
                    }

                    if (response != null && response.body() != null) {
                        response.body().close();
                    }
                }
            }

            this.host.setData(data);
            // State 1 is the success signal, which ImageRequest maps to loader state 2 so the
            // bytes are queued for decoding.
            this.host.setState(1);
        } catch (InterruptedException e) {
            return;
        } finally {
            // no data at the end counts as a failed download
            if (data == null) {
                this.host.setState(-1);
            }

            this.host.setDownloadThread(null);
            // Clears any interrupt that arrived after the last check, so the pooled thread does
            // not carry it into its next task.
            Thread.interrupted();
        }

    }
}
