package com.pelratro.qsb.tools;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelratro.qsb.CustomApplication;

/**
 * Universal Image Loader behind one call. The loader is set up once, with CustomApplication's
 * configuration (MD5 file names, newest request first); the application's own initImageLoader
 * right after finds it set up, and the loader keeps that same configuration.
 */
public class ImageLoaderUtil {

	public static void init(Context context) {
		if (!ImageLoader.getInstance().isInited()) {
			CustomApplication.initImageLoader(context.getApplicationContext());
		}
	}

	public static void displayImage(String url, ImageView imageView) {
		ImageLoader.getInstance().displayImage(url, imageView, ImageLoadOptions.getOptions());
	}
}
