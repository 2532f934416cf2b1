package com.pelratro.qsb.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 提示框：标题、内容、确定按钮，可选取消按钮
 */
public class DialogTips extends AlertDialog {

	private String buttonText;

	/**
	 * @param hasNegative 是否显示取消按钮
	 * @param cancelable 返回键能否关闭
	 */
	public DialogTips(Context context, String title, String message, String buttonText, boolean hasNegative,
			boolean cancelable) {
		super(context);
		this.buttonText = buttonText;
		setTitle(title);
		setMessage(message);
		setCancelable(cancelable);
		setButton(BUTTON_POSITIVE, buttonText, (DialogInterface.OnClickListener) null);
		if (hasNegative) {
			setButton(BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
		}
	}

	/**
	 * 点击确定时执行
	 */
	public void SetOnSuccessListener(DialogInterface.OnClickListener listener) {
		setButton(BUTTON_POSITIVE, buttonText, listener);
	}
}
