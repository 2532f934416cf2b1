/*
 * Edits a phone number, prefilled from the "phone" extra, and returns the edited text with result
 * code 6 when it differs from that value. A text watcher limits input to 11 characters and shows
 * the count. Back, the header's back button and the confirm button all end in returnData, which
 * sets the result if needed and finishes the screen.
 */
package com.pelratro.qsb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.view.HeaderLayout;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class SetPhoneActivity extends BaseActivity implements View.OnClickListener {
	@ViewInject(id = R.id.btn_sure)
	private Button btn_sure;
	@ViewInject(id = R.id.et_phone)
	private EditText etPhone;
	@ViewInject(id = R.id.show_num)
	private TextView show_num; // 显示编辑框内的字数

	/**
	 * Original value from the caller; with no extra it stays null, so any text, even empty, counts
	 * as a change.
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
		initTopBarForLeft("绑定手机号");

		if (phone != null) {
			etPhone.setText(phone);
			etPhone.setSelection(phone.length());
		} else {
			etPhone.setHint("输入手机号");
		}

		editChange();
	}

	@Override
	public void initTopBarForLeft(String titleName) {
		// Routes the header's back button through returnData so an edited number is returned.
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
		// The local shadows the field; this.phone still holds the original value.
		String phone = etPhone.getText().toString();
		System.out.println(phone);
		Intent intent = new Intent();

		// Editable text converts to a non-null string, so only the equality test decides whether a
		// result is set.
		if (phone != null && !phone.equals(this.phone)) {

			intent.putExtra("data", phone);
			setResult(6, intent);
		}
		finish();
	}

	private void editChange() {
		etPhone.addTextChangedListener(new TextWatcher() {
			private int selectionStart;
			private int selectionEnd;
			private CharSequence temp;
			private static final int MAX_OPINION = 11;// 最多能输入的字数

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
				// With 8 digits typed, number is 3 and the label reads "8/11".
				int number = MAX_OPINION - s.length();
				show_num.setText(MAX_OPINION - number + "/" + MAX_OPINION);
				selectionStart = etPhone.getSelectionStart();
				selectionEnd = etPhone.getSelectionEnd();
				if (temp.length() > MAX_OPINION) {
					showToast(activity, "你输入的字数已经超过了限制！");
					// Over the limit, the character before the cursor is dropped, the text is
					// reset, and the cursor moves to the end.
					s.delete(selectionStart - 1, selectionEnd);
					etPhone.setText(s);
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
		}
	}
}
