/*
 * Edits the user's nickname and returns the trimmed text under the NICKNAME result code. It does
 * so only when the text is non-empty and differs from the "nick" extra the screen started with.
 * The sure button, the header back button and the back key all end in returnData, which finishes
 * the screen either way. A TextWatcher keeps a live "n/24" counter and removes the last typed
 * character when the text goes past 24.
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
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.ui.view.BrandButtonText;
import com.pelratro.qsb.ui.view.BrandEditText;
import com.pelratro.qsb.ui.view.BrandTextView;
import com.pelratro.qsb.ui.view.HeaderLayout;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class SetNicknameActivity extends BaseActivity implements
		View.OnClickListener {

	@ViewInject(id = R.id.btn_sure)
	private BrandButtonText btn_sure;
	@ViewInject(id = R.id.et_nickname)
	private BrandEditText etNickname;
	@ViewInject(id = R.id.show_num)
	private BrandTextView showNum;

	/**
	 * Nickname passed in by the caller. The field is filled with its trimmed form, and the cursor
	 * is placed at its end.
	 */
	private String str;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_nickname);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		btn_sure.setOnClickListener(this);
		str = getIntent().getStringExtra("nick");
		initView();
		if (str != null) {
			etNickname.setText(str.trim());
			etNickname.setSelection(str.trim().length());
		}
	}

	@Override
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

	@Override
	public void onBackPressed() {
		returnData();
		super.onBackPressed();
	}

	private void initView() {
		initTopBarForLeft(
				"更改昵称",
				getIntent().getStringExtra("title"),
				true);

		editChange();
	}

	/**
	 * The untrimmed field text is compared against the untrimmed extra, while the returned value
	 * is trimmed. When no result is set, the caller receives the default canceled result.
	 */
	private void returnData() {
		String nickname = etNickname.getText().toString();
		Intent intent = new Intent();

		if (!StringUtils.isEmpty(nickname) & !nickname.equals(str)) {
			intent.putExtra("data", nickname.trim());
			setResult(BmobConstants.NICKNAME, intent);
		}

		finish();

	}

	private void editChange() {

		etNickname.addTextChangedListener(new TextWatcher() {

			private CharSequence temp;// 监听前的文本
			private int selectionStart;
			private int selectionEnd;
			private static final int MAX_OPINION = 24;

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
				// MAX_OPINION - number is just the current length, so 5 characters show "5/24".
				showNum.setText(MAX_OPINION - number + "/" + MAX_OPINION);
				selectionStart = etNickname.getSelectionStart();
				selectionEnd = etNickname.getSelectionEnd();
				if (temp.length() > MAX_OPINION) {

					showToast(activity, "你输入的字数已经超过了限制！");
					// Drops the character just before the cursor, e.g. typing a 25th letter at the
					// end removes index 24. It then puts the shortened text back into the field
					// and repositions the cursor.
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionEnd;
					etNickname.setText(s);
					etNickname.setSelection(tempSelection);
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
