package com.pelratro.qsb.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelratro.qsb.R;

/**
 * 页面顶部的标题栏（R.layout.header_bar）：左边返回按钮，中间标题，右边按钮
 */
public class HeaderLayout extends LinearLayout {

	public enum HeaderStyle {
		// 只有标题
		DEFAULT_TITLE,
		// 标题加右边按钮
		TITLE_RIGHT_IMAGEBUTTON,
		// 标题加左右按钮
		TITLE_DOUBLE_IMAGEBUTTON
	}

	public interface onLeftImageButtonClickListener {
		void onClick();
	}

	public interface onRightImageButtonClickListener {
		void onClick();
	}

	private TextView left;
	private TextView title;
	private TextView right;

	public HeaderLayout(Context context) {
		this(context, null);
	}

	public HeaderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
				getResources().getDisplayMetrics()));
		if (getBackground() == null) {
			setBackgroundColor(Color.rgb(0x2B, 0x8C, 0xD8));
		}
		LayoutInflater.from(context).inflate(R.layout.header_bar, this, true);
		left = (TextView) findViewById(R.id.header_left);
		title = (TextView) findViewById(R.id.header_title);
		right = (TextView) findViewById(R.id.header_right);
	}

	/**
	 * Shows the buttons of the style. A hidden button keeps its room, so the title stays centred.
	 */
	public void init(HeaderStyle style) {
		left.setVisibility(style == HeaderStyle.TITLE_DOUBLE_IMAGEBUTTON ? VISIBLE : INVISIBLE);
		right.setVisibility(style == HeaderStyle.DEFAULT_TITLE ? INVISIBLE : VISIBLE);
	}

	public void setDefaultTitle(String text) {
		title.setText(text);
	}

	public void setTitleAndLeftImageButton(String text, int drawable,
			final onLeftImageButtonClickListener listener) {
		title.setText(text);
		left.setText(null);
		left.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
		left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onClick();
			}
		});
	}

	/**
	 * 返回按钮旁的文字（上一页的标题）
	 */
	public void setLeftText(String text) {
		left.setText(text);
	}

	/**
	 * @param drawable 0 for none
	 */
	public void setRightImageButton(int drawable, String text, final onRightImageButtonClickListener listener) {
		right.setText(text);
		right.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
		right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onClick();
			}
		});
	}
}
