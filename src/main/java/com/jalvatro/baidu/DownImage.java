package com.jalvatro.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a set of images on a background thread and hands them back on the UI thread.
 */
public class DownImage {

	public interface FreedomCallback {
		/**
		 * @param images one bitmap per URL, at the URL's index, null where that download failed
		 * @param tag "ready" when at least one image came, "fail" when none did
		 */
		void imageLoaded(Bitmap[] images, String tag);
	}

	private final int timeoutMs;
	private FreedomCallback callback;

	/**
	 * @param timeoutMs connect and read timeout of each download; -1 for none
	 */
	public DownImage(int timeoutMs) {
		this.timeoutMs = timeoutMs;
	}

	public void FreedomLoadTask(FreedomCallback callback) {
		this.callback = callback;
	}

	public void execute(final String... urls) {
		final Handler ui = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap[] images = new Bitmap[urls.length];
				boolean any = false;
				for (int i = 0; i < urls.length; i++) {
					images[i] = download(urls[i]);
					any |= images[i] != null;
				}
				final String tag = any ? "ready" : "fail";
				ui.post(new Runnable() {
					@Override
					public void run() {
						callback.imageLoaded(images, tag);
					}
				});
			}
		}).start();
	}

	private Bitmap download(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (timeoutMs >= 0) {
				connection.setConnectTimeout(timeoutMs);
				connection.setReadTimeout(timeoutMs);
			}
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
