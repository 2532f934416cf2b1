package com.pelratro.qsb.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 吆喊列表中单张图片的显示控件
 */
public class TimelinePicImageView extends ImageView {

	public TimelinePicImageView(Context context) {
		super(context);
	}

	public TimelinePicImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimelinePicImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
