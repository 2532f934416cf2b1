package com.pelratro.qsb.tools;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pelratro.qsb.R;

/**
 * How Universal Image Loader shows avatars and pictures: kept in memory and on disk, with the
 * load-failure image where there is no URL or it can't be read.
 */
public class ImageLoadOptions {

	private static DisplayImageOptions options;

	public static synchronized DisplayImageOptions getOptions() {
		if (options == null) {
			options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
					.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
					.showImageForEmptyUri(R.drawable.yt_loadfail).showImageOnFail(R.drawable.yt_loadfail)
					.build();
		}
		return options;
	}
}
