/*
 * Edits the user's self-description, capped at 30 characters, and returns it to the calling
 * screen. The caller's "signature" extra fills the box with the cursor at the end. A text watcher
 * keeps an "n/30" counter up to date and trims input past the cap. Both the confirm button and the
 * back key go through returnData. It sets result code BmobConstants.SIGNATURE with a "data" extra
 * only when the text differs from the original, then finishes.
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.BmobConstants;
import com.pelratro.qsb.R;
import com.pelratro.qsb.ui.view.BrandButtonText;
import com.pelratro.qsb.ui.view.BrandEditText;
import com.pelratro.qsb.ui.view.BrandTextView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class SetSignatureActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.et_signature)
	private BrandEditText etSignature;
	@ViewInject(id = R.id.show_num)
	private BrandTextView show_num;
	@ViewInject(id = R.id.btn_sure)
	private BrandButtonText btn_sure;
	private String str;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_siguature);
		// 初始化注入(View,事件)
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		// The original text is kept in str so returnData can tell whether anything changed.
		this.str = this.getIntent().getStringExtra("signature");
		initView();
		btn_sure.setOnClickListener(this);
		// The caller may omit the extra; the box then starts empty.
		if (null != str) {
			etSignature.setText(str);
			etSignature.setSelection(str.length());
		}
	}

	@Override
	public void onBackPressed() {
		// 结果须在 finish 之前设置
		returnData();
		super.onBackPressed();
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		initTopBarForLeft("填写自我描述", getIntent().getStringExtra("title"), true);
		editChange();
	}

	/**
	 * 保存签名或修改签名
	 * 
	 */
	private void returnData() {
		String signature = etSignature.getText().toString();
		Intent intent = new Intent();
		// An unchanged text sets no result, so the caller gets the default. Example: original "hi"
		// left as "hi" returns nothing, while "hi!" returns "hi!". When str is null, equals is
		// false, so any text, even empty, is returned.
		if (null != signature & !signature.equals(str)) {
			intent.putExtra("data", signature);
			setResult(BmobConstants.SIGNATURE, intent);
		}
		finish();
	}

	/**
	 * 对编辑框监听
	 * 
	 */
	private void editChange() {
		etSignature.addTextChangedListener(new TextWatcher() {

			// Character cap shared by the counter and the overflow check.
			private static final int MAX_OPINION = 30; // 最多评论字数
			private CharSequence temp;
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// The sequence is kept here so afterTextChanged can test its length against the
				// cap.
				temp = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
				// number is the remaining room, and MAX_OPINION - number gives back the current
				// length. Example: 12 characters gives number 18 and shows "12/30".
				int number = MAX_OPINION - s.length();
				show_num.setText(MAX_OPINION - number + "/" + MAX_OPINION);
				selectionStart = etSignature.getSelectionStart();
				selectionEnd = etSignature.getSelectionEnd();
				if (temp.length() > MAX_OPINION) {
					showToast(activity, "你输入的字数已经超过了限制！");
					// Removes from one before the selection start to the selection end, i.e. the
					// character just typed when the cursor sits after it. Example: a 31st
					// character typed at the end has cursor 31, so delete(30, 31) removes it. The
					// text is then reset and the cursor moved to the end.
					s.delete(selectionStart - 1, selectionEnd);
					etSignature.setText(s);
					etSignature.setSelection(s.length());
				}
			}
		});

	}

	/**
	 * 点击事件监听器
	 * 
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sure:
			returnData();
			break;
		}
	}
}
