package com.pelratro.qsb.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelratro.qsb.R;

/**
 * 确认框（R.layout.nifty_dialog）。The confirm button runs the given listener and leaves the
 * dialog open, so the caller dismisses it when its work is done; cancel only dismisses.
 */
public class NiftyDialogBuilder extends Dialog {

	private TextView title;
	private TextView message;
	private View confirm;

	public NiftyDialogBuilder(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nifty_dialog);
		title = (TextView) findViewById(R.id.nifty_dialog_title);
		message = (TextView) findViewById(R.id.nifty_dialog_message);
		confirm = findViewById(R.id.nifty_dialog_confirm);
		findViewById(R.id.nifty_dialog_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * A new dialog for the context.
	 */
	public static NiftyDialogBuilder getInstance(Context context) {
		return new NiftyDialogBuilder(context);
	}

	public void show(String titleText, String messageText, View.OnClickListener onConfirm) {
		title.setText(titleText);
		message.setText(messageText);
		confirm.setOnClickListener(onConfirm);
		show();
	}
}
