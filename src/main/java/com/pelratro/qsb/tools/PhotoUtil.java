package com.pelratro.qsb.tools;

import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

/**
 * Reads a picture that another app (camera, gallery, crop) hands back.
 */
public class PhotoUtil {

	/** The bitmap at uri decoded with options, or null when it can't be read. */
	public static Bitmap decodeUriAsBitmap(Uri uri, Rect outPadding, BitmapFactory.Options options, Context context) {
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(in, outPadding, options);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
