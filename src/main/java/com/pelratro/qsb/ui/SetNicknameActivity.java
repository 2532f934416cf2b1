/*
 * Edits the user's nickname, prefilled from the "nick" extra, and returns the new value with
 * result code 5. A text watcher caps typing at 24 characters and keeps a count label current.
 * Back, the header's back button and the confirm button all go through returnData, which sets a
 * result only when the text is non-empty and differs from the original, then finishes.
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
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.view.HeaderLayout;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 设置昵称界面
 */
public class SetNicknameActivity extends BaseActivity implements
		View.OnClickListener {
	@ViewInject(id = R.id.btn_sure)
	private Button btn_sure;
	@ViewInject(id = R.id.et_nickname)
	private EditText etNickname;
	@ViewInject(id = R.id.show_num)
	private TextView showNum; // 显示编辑框内的字数
	/**
	 * Null when the caller sent no "nick" extra; then any non-empty entry counts as a change.
	 */
	private String originalNickname;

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
		originalNickname = getIntent().getStringExtra("nick");
		initView();
		// Runs after initView, so the watcher is already attached and the count label reflects the
		// trimmed prefilled text.
		if (originalNickname != null) {
			etNickname.setText(originalNickname.trim());
			etNickname.setSelection(etNickname.getText().length());
		}
	}

	/**
	 * Routes the header's back button through returnData so an edited nickname is returned.
	 */
	@Override
	public void initTopBarForLeft(String titleName) {
		mHeaderLayout = (HeaderLayout) findViewById(R.id.common_actionbar);
		mHeaderLayout
				.init(HeaderLayout.HeaderStyle.TITLE_DOUBLE_IMAGEBUTTON);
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
		// The result is set by returnData before the default back handling runs.
		returnData();
		super.onBackPressed();
	}

	private void initView() {
		initTopBarForLeft("更改昵称");
		editChange();
	}

	private void returnData() {
		String nickname = etNickname.getText().toString();
		Intent intent = new Intent();
		// The & evaluates both sides; the comparison uses the untrimmed text, while the value
		// stored in the extra is trimmed.
		if ((!StringUtils.isEmpty(nickname) & !nickname
				.equals(originalNickname))) {
			intent.putExtra("data", nickname.trim());
			// With no change, no result is set here, so the caller sees the default canceled
			// result.
			setResult(5, intent);
		}

		finish();
	}

	/**
	 * 对编辑框内的字数进行限制并对输入的字数进行动态显示
	 */
	private void editChange() {
		etNickname.addTextChangedListener(new TextWatcher() {
			private int selectionStart;
			private int selectionEnd;
			private CharSequence temp;
			private static final int MAX_OPINION = 24;// 最多能输入的字数

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Holds the sequence given before each edit; afterTextChanged checks its length
				// against the limit.
				temp = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The label shows the current length: with 20 characters, number is 4 and the
				// label reads "20/24".
				int number = MAX_OPINION - s.length();
				showNum.setText(MAX_OPINION - number + "/" + MAX_OPINION);
				selectionStart = etNickname.getSelectionStart();
				selectionEnd = etNickname.getSelectionEnd();
				if (temp.length() > MAX_OPINION) {
					showToast(activity, "你输入的字数已经超过了限制！");
					// Deletes from one before the cursor to the selection end, i.e. the last typed
					// character when nothing is selected; e.g. 25 characters with the cursor at 25
					// removes index 24.
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionEnd;
					// setText fires this watcher again with the shortened text, updating the
					// label; the cursor is then clamped to the new length.
					etNickname.setText(s);
					etNickname.setSelection(Math.min(tempSelection, s.length()));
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
