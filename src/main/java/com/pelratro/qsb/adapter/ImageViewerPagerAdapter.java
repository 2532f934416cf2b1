/*
 * Full-screen image pager: each page is a new ImageView added at full size, whose picture
 * ImageDownloader fills in afterwards; a page leaving the pager is removed from the container.
 */
package com.pelratro.qsb.adapter;

import java.util.ArrayList;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelratro.qsb.concurrency.ImageDownloader;

/**
 * The pages of the full-screen image viewer: one picture a page, read through ImageDownloader.
 */
public class ImageViewerPagerAdapter extends PagerAdapter {

	private final ImageDownloader.ImageType type;
	private final ArrayList<String> urls;
	private final Context context;

	public ImageViewerPagerAdapter(ImageDownloader.ImageType type, ArrayList<String> urls, Context context) {
		this.type = type;
		this.urls = urls;
		this.context = context;
	}

	@Override
	public int getCount() {
		// One page per URL.
		return urls.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView page = new ImageView(context);
		page.setScaleType(ImageView.ScaleType.FIT_CENTER);
		container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// false means the pager is not flinging, so the read starts at once rather than after the
		// fling delay.
		ImageDownloader.downloadImage(page, urls.get(position), false, type);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object is the view itself, so identity is enough.
		return view == object;
	}
}
