/*
 * Edits a phone number and returns it under the PHONE result code when it differs from the "phone"
 * extra the screen opened with. The sure button, the header back button and the back key all call
 * returnData, which finishes the screen whether or not a result was set. A TextWatcher shows a
 * live "n/11" counter and cuts the character before the cursor once the text exceeds 11
 * characters.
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
import com.pelratro.qsb.ui.view.HeaderLayout;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class SetPhoneActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.btn_sure)
	private BrandButtonText btn_sure;

	@ViewInject(id = R.id.et_phone)
	private BrandEditText etPhone;

	@ViewInject(id = R.id.show_num)
	private BrandTextView show_num;

	/**
	 * Starting number from the caller. It is null when none was passed, and then the field only
	 * gets a hint.
	 */
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_phone);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}

		phone = getIntent().getStringExtra("phone");
		btn_sure.setOnClickListener(this);
		initView();
	}

	@Override
	public void onBackPressed() {
		returnData();
		super.onBackPressed();
	}

	private void initView() {
		initTopBarForLeft(
				"绑定手机号",
				getIntent().getStringExtra("title"),
				true);

		if (phone != null) {
			etPhone.setText(phone);
			etPhone.setSelection(phone.length());
		} else {
			etPhone.setHint("输入手机号");
		}

		editChange();
	}

	// 重写 initTopBarForLeft方法
	public void initTopBarForLeft(String titleName) {
		mHeaderLayout = (HeaderLayout) findViewById(R.id.common_actionbar);

		mHeaderLayout.init(HeaderLayout.HeaderStyle.TITLE_DOUBLE_IMAGEBUTTON);
		mHeaderLayout.setTitleAndLeftImageButton(titleName,
				R.drawable.base_action_bar_back_bg_selector,
				new HeaderLayout.onLeftImageButtonClickListener() {

					@Override
					public void onClick() {
						returnData();
					}
				});

	}

	private void returnData() {
		String phone = etPhone.getText().toString();
		System.out.println(phone);
		Intent intent = new Intent();
		// Only the raw text is compared. With no starting number, even an empty field differs and
		// returns "" as data. With a starting number, clearing the field also returns "".
		if (phone != null && !phone.equals(this.phone)) {
			intent.putExtra("data", phone);
			setResult(BmobConstants.PHONE, intent);
		}

		finish();
	}

	private void editChange() {

		etPhone.addTextChangedListener(new TextWatcher() {

			private CharSequence temp;// 监听前的文本
			private int selectionStart;
			private int selectionEnd;
			private static final int MAX_OPINION = 11;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				temp = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
				int number = MAX_OPINION - s.length();
				// Shows the current length over the limit, e.g. 7 digits give "7/11".
				show_num.setText(MAX_OPINION - number + "/" + MAX_OPINION);
				selectionStart = etPhone.getSelectionStart();
				selectionEnd = etPhone.getSelectionEnd();
				if (temp.length() > MAX_OPINION) {

					showToast(activity, "你输入的字数已经超过了限制！");
					s.delete(selectionStart - 1, selectionEnd);
					etPhone.setText(s);
					// After cutting, the text is reset and the cursor is moved to its end, e.g. to
					// 11 after a 12th digit is removed.
					etPhone.setSelection(s.length());
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sure:
			returnData();
			break;

		default:
			break;
		}
	}
}
