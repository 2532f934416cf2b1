/*
 * Draws the overlay for an image-crop screen: a translucent dark mask over the whole view except a
 * centered square, and a white outline around that square. The square's side is the view width
 * less BORDERDISTANCE on each side, and it sits centered vertically. The mask is built from four
 * rectangles around the square, then the outline from four lines along its edges.
 */
package com.pelratro.qsb.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 裁剪图片显示效果
 * 
 */
public class ClipView extends View {
	// 边框到屏幕的距离
	public static final int BORDERDISTANCE = 50;

	private Paint mPaint;

	public ClipView(Context context) {
		this(context, null);
	}

	public ClipView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ClipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint = new Paint();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		// For a 1080 by 1920 view the side is 980, so the top band covers y 0 to 470, the bottom
		// band 1450 to 1920, and the side bands x 0 to 50 and 1030 to 1080.
		int borderLength = width - 2 * BORDERDISTANCE;

		// Alpha 0xAA of 0xFF lets the image show through the dark mask.
		mPaint.setColor(Color.parseColor("#aa000000"));
		// 画上边黑色矩形
		canvas.drawRect(0, 0, width, (height - borderLength) / 2,
				mPaint);
		// 画下边黑色矩形
		canvas.drawRect(0, (height + borderLength) / 2,
				width, height, mPaint);
		// 画左边黑色矩形
		canvas.drawRect(0, (height - borderLength) / 2,
				BORDERDISTANCE, (height + borderLength) / 2, mPaint);
		// 画右边黑色矩形
		canvas.drawRect(BORDERDISTANCE + borderLength,
				(height - borderLength) / 2, width, (height + borderLength) / 2,
				mPaint);
		// The one paint is reused, so its colour and stroke width are switched before the four
		// outline lines are drawn.
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(2.0f);
		// 画边框
		canvas.drawLine(BORDERDISTANCE, (height - borderLength) / 2, width
				- BORDERDISTANCE, (height - borderLength) / 2, mPaint);
		canvas.drawLine(BORDERDISTANCE, (height + borderLength) / 2, width
				- BORDERDISTANCE, (height + borderLength) / 2, mPaint);
		canvas.drawLine(BORDERDISTANCE, (height - borderLength) / 2,
				BORDERDISTANCE, (height + borderLength) / 2, mPaint);
		canvas.drawLine(width - BORDERDISTANCE, (height - borderLength) / 2,
				width - BORDERDISTANCE, (height + borderLength) / 2, mPaint);
	}
}
