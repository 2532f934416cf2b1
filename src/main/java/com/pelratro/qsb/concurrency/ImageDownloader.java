package com.pelratro.qsb.concurrency;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.ui.view.TimelinePicImageView;

/**
 * Shows the pictures of orders and shouts. A picture is read from its URL's stream (file:// or
 * http) on a worker thread, scaled down to its ImageType's size, kept in CustomApplication's bitmap
 * cache and as a file under its SD cache folder, and set on the UI thread, unless the view has
 * been given another URL meanwhile (list rows are recycled). While the list flings, reads wait a
 * little so that rows flying past read nothing, and setPauseImageReadTask holds all reads.
 */
public class ImageDownloader {

	public enum ImageType {
		PICTURE_MEDIUM(800);

		/** Longest side in pixels that a picture of this type is decoded to. */
		final int maxSide;

		ImageType(int maxSide) {
			this.maxSide = maxSide;
		}
	}

	private static final long FLING_DELAY = 300;
	private static final ExecutorService READERS = Executors.newFixedThreadPool(2);
	/** The URL each view is to show now. */
	private static final Map<ImageView, String> TARGETS = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private static final Md5FileNameGenerator FILE_NAMES = new Md5FileNameGenerator();
	private static final Object PAUSE_LOCK = new Object();
	private static boolean paused;

	public static void downloadImage(ImageView view, String url, boolean isListFling, ImageType type) {
		load(view, url, isListFling, type, false);
	}

	/** As downloadImage; the loading colour behind the picture goes once it is shown. */
	public static void downloadTimelinePicture(TimelinePicImageView view, String url, boolean isListFling,
			ImageType type) {
		load(view, url, isListFling, type, true);
	}

	public static void setPauseImageReadTask(boolean pause) {
		synchronized (PAUSE_LOCK) {
			paused = pause;
			PAUSE_LOCK.notifyAll();
		}
	}

	private static void load(final ImageView view, final String url, boolean isListFling, final ImageType type,
			final boolean clearBackground) {
		TARGETS.put(view, url);
		final String key = type.name() + url;
		Bitmap cached = CustomApplication.getBitmapCache().get(key);
		if (cached != null) {
			show(view, cached, clearBackground);
			return;
		}
		view.setImageDrawable(null);
		final Runnable read = new Runnable() {
			@Override
			public void run() {
				synchronized (PAUSE_LOCK) {
					while (paused) {
						try {
							PAUSE_LOCK.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				if (!url.equals(TARGETS.get(view))) {
					return;
				}
				final Bitmap bitmap = read(url, type);
				if (bitmap == null) {
					return;
				}
				CustomApplication.getBitmapCache().put(key, bitmap);
				CustomApplication.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (url.equals(TARGETS.get(view))) {
							show(view, bitmap, clearBackground);
						}
					}
				});
			}
		};
		if (isListFling) {
			CustomApplication.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (url.equals(TARGETS.get(view))) {
						READERS.execute(read);
					}
				}
			}, FLING_DELAY);
		} else {
			READERS.execute(read);
		}
	}

	private static void show(ImageView view, Bitmap bitmap, boolean clearBackground) {
		view.setImageBitmap(bitmap);
		if (clearBackground) {
			view.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/** The picture from the cache file, else from the URL (then saved to the cache file). */
	private static Bitmap read(String url, ImageType type) {
		File file = new File(CustomApplication.getSDCacheDir(), "images/" + FILE_NAMES.generate(url));
		try {
			byte[] data;
			if (file.exists()) {
				data = readAll(new FileInputStream(file));
			} else {
				data = readAll(new URL(url).openStream());
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(data);
				} finally {
					out.close();
				}
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int side = Math.max(options.outWidth, options.outHeight);
			options.inSampleSize = 1;
			while (side / options.inSampleSize > type.maxSide) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}
}
