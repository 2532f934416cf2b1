/*
 * Full-screen viewer for a single avatar. onCreate loads the "avatar" URL from the intent through
 * the universal image loader; when that URL is empty, it shows one of the application's built-in
 * icons, chosen by the "position" extra. Any touch or the back key closes the viewer, and the back
 * key adds a zoom exit animation.
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.tools.ImageLoadOptions;
import com.pelratro.qsb.tools.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ImageShowerActivity extends BaseActivity{
	
	@ViewInject(id = R.id.iv_show_head)
	private ImageView iv_show_head;
	
	private String avatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_shower);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		Intent intent = getIntent();
		avatar = intent.getStringExtra("avatar");
		int position = intent.getIntExtra("position", 0);
		if (!StringUtils.isEmpty(avatar)) {
			ImageLoader.getInstance().displayImage(avatar, iv_show_head, ImageLoadOptions.getOptions());
		} else {
			// The position is reduced modulo 10 to pick the icon, so position 23 shows icon index
			// 3; a missing extra gives position 0.
			iv_show_head.setImageResource(CustomApplication.getInstance().getIcons()[position % 10]);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bool = false;
		// Key code 4 is Android's KEYCODE_BACK. It is consumed here to finish with the zoom exit
		// animation, and every other key goes to the default handling.
		if (keyCode == 4) {
			defaultFinish();
			overridePendingTransition(0, R.anim.zoom_exit);
			bool = true;
		} else {
			bool = super.onKeyDown(keyCode, event);
		}
		return bool;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity closes it, without the back-key animation.
		finish();
		return true;
	}
	
	/**
	 * Downloads and decodes an image synchronously over HttpURLConnection on the calling thread.
	 * It returns null for a malformed URL, and also null when the connection fails or the stream
	 * cannot be decoded.
	 */
	public Bitmap returnBitMap(String url) {
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
