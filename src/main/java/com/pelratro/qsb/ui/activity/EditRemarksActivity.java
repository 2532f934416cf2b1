/*
 * Edits a remark of at most 24 characters. The field is prefilled from the "nick" extra and shows
 * a live count. The confirm button returns the trimmed text as the "data" extra with result code
 * BmobConstants.EDIT_REMARKS, then finishes.
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.BmobConstants;
import com.pelratro.qsb.R;
import com.pelratro.qsb.ui.view.BrandTextView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class EditRemarksActivity extends BaseActivity {

	@ViewInject(id = R.id.show_num)
	private BrandTextView showNum;
	@ViewInject(id = R.id.et_remarks)
	private EditText et_remarks;
	@ViewInject(id = R.id.btn_remarks_sure)
	private Button btn_remarks_sure;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_remarks);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initview();

	}

	private void initview() {
		initTopBarForLeft("设置备注");
		String nick = getIntent().getStringExtra("nick");
		// Only a non-empty nick is prefilled; otherwise the field starts as the layout defines it.
		if (!StringUtils.isEmpty(nick)) {
			et_remarks.setText(nick);
		}
		editChange();
		btn_remarks_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The text is trimmed, so surrounding spaces are dropped and an all-space entry
				// returns an empty string.
				intent.putExtra("data", et_remarks.getText().toString().trim());
				setResult(BmobConstants.EDIT_REMARKS, intent);
				finish();
			}
		});
	}

	private void editChange() {
		et_remarks.addTextChangedListener(new TextWatcher() {
			private static final int MAX_OPINION = 24;
			private CharSequence temp;// 监听前的文本
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				temp = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
				int number = MAX_OPINION - s.length();
				// MAX_OPINION minus number equals the current length, so 10 characters show as
				// "10/24". The count is taken before any trimming below.
				showNum.setText(MAX_OPINION - number + "/" + MAX_OPINION);
				selectionStart = et_remarks.getSelectionStart();
				selectionEnd = et_remarks.getSelectionEnd();
				// Past the limit, all excess characters before the cursor are removed, the text is
				// set back, and the cursor is placed where the removed characters were.
				if (s.length() > MAX_OPINION) {
					showToast(activity, "你输入的字数已经超过了限制！");
					int excess = s.length() - MAX_OPINION;
					// With 27 characters and the cursor at 27: excess 3, end 27, characters 24 to
					// 27 are deleted and the cursor lands at 24. With 26 characters and the cursor
					// at 2: excess 2, end 2, the first two characters are deleted and the cursor
					// lands at 0.
					int end = Math.min(Math.max(selectionEnd, excess), s.length());
					s.delete(end - excess, end);
					int tempSelection = end - excess;
					// setText runs this watcher again on the shortened text, which updates the
					// counter to 24/24.
					et_remarks.setText(s);
					et_remarks.setSelection(tempSelection);
				}
			}
		});
	}
}
