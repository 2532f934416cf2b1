package com.pelratro.qsb.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.pelratro.qsb.R;

/**
 * 加载中的提示框（R.layout.loading_dialog）；setTitle 设置提示文字
 */
public class LoadingDialog extends Dialog {

	private TextView text;

	public LoadingDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading_dialog);
		text = (TextView) findViewById(R.id.loading_dialog_text);
	}

	@Override
	public void setTitle(CharSequence title) {
		text.setText(title);
	}
}
