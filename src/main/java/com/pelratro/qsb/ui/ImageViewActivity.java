/*
 * Shows a swipeable, full-screen gallery of image URLs passed in the starting intent. A ViewPager
 * with ImageViewerPagerAdapter renders each image, a page-change listener keeps the "current /
 * total" counter in step, and the back key closes the screen with a zoom-out animation.
 */
package com.pelratro.qsb.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.ImageViewerPagerAdapter;
import com.pelratro.qsb.concurrency.ImageDownloader;
import com.pelratro.qsb.tools.ZoomOutPageTransformer;

import java.util.ArrayList;

/**
 * 查看大图
 */
public class ImageViewActivity extends BaseActivity {
	private ViewPager pager;
	private ImageViewerPagerAdapter mPagerAdapter;
	private ArrayList<String> urls = new ArrayList<String>();
	private ImageDownloader.ImageType mType;
	private TextView position;
	private LinearLayout position_layout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imageviewer);
		position = (TextView) findViewById(R.id.position);
		position_layout = (LinearLayout) findViewById(R.id.position_layout);
		TextView sum = (TextView) findViewById(R.id.sum);
		urls = getIntent().getStringArrayListExtra("urls");
		mType = (ImageDownloader.ImageType) getIntent().getSerializableExtra("imagetype");
		mType = ImageDownloader.ImageType.PICTURE_MEDIUM;
		if (null != urls) {
			sum.setText(String.valueOf(urls.size()));
			// With only one image the position counter carries no information, so its whole layout
			// is hidden.
			if (urls.size()==1) {
				position_layout.setVisibility(View.GONE);
			}
			mPagerAdapter = new ImageViewerPagerAdapter(mType, urls,
					ImageViewActivity.this);
			pager = (ViewPager) findViewById(R.id.pager);
			pager.setAdapter(mPagerAdapter);
			pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					super.onPageSelected(position);
					// ViewPager positions are zero-based, so page 0 is shown as "1"; with three
					// URLs the counter reads 1/3 to 3/3.
					ImageViewActivity.this.position.setText(String
							.valueOf(position + 1));
				}
			});
			// Opens at the index given by the "position" extra, or the first image if the extra is
			// absent.
			pager.setCurrentItem(getIntent().getIntExtra("position", 0));
			// Keeps one neighbouring page on each side alive, so swiping reuses already decoded
			// images.
			pager.setOffscreenPageLimit(1);
			pager.setPageTransformer(true, new ZoomOutPageTransformer());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean fe = false;
		// Back is consumed here (returns true) so the zoom_exit animation replaces the default
		// finish transition.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			defaultFinish();
			overridePendingTransition(0, R.anim.zoom_exit);
			fe = true;
		} else {
			fe = super.onKeyDown(keyCode, event);
		}
		return fe;
	}
}
