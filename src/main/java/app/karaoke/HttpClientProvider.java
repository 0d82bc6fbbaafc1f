/*
 * Lazily creates one shared instance on the first getInstance call. That instance hands out two
 * prebuilt OkHttp clients that differ only in their connect and read timeouts.
 */
package app.karaoke;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * One pair of HTTP clients for the whole app: a short timeout for thumbnails, a long one for the
 * suggestion file. Both share one connection pool.
 */
public class HttpClientProvider {

	private static HttpClientProvider instance;

	private final OkHttpClient shortTimeoutClient;
	private final OkHttpClient longTimeoutClient;

	private HttpClientProvider() {
		shortTimeoutClient = new OkHttpClient.Builder()
				.connectTimeout(5, TimeUnit.SECONDS)
				.readTimeout(10, TimeUnit.SECONDS)
				.build();
		// newBuilder keeps every other setting and shared resource of the short client and
		// overrides only the timeouts, giving 15 s connect and 60 s read instead of 5 s and 10 s.
		longTimeoutClient = shortTimeoutClient.newBuilder()
				.connectTimeout(15, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.build();
	}

	/**
	 * Synchronized, because the image loader's download threads ask for it at once.
	 */
	public static synchronized HttpClientProvider getInstance() {
		if (instance == null) { instance = new HttpClientProvider(); }
		return instance;
	}

	public OkHttpClient getShortTimeoutClient() {
		return shortTimeoutClient;
	}

	public OkHttpClient getLongTimeoutClient() {
		return longTimeoutClient;
	}
}
