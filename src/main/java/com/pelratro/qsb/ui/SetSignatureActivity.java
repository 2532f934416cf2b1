/*
 * Edits the user's signature, prefilled from the "signature" extra, and returns it with result
 * code 4 when it differs from the original. A text watcher caps input at 30 characters and keeps a
 * count label current. Back, the header's back button and confirm all call returnData, which sets
 * the result if needed and finishes.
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

/**
 * 设置签名
 */
public class SetSignatureActivity extends BaseActivity implements
		View.OnClickListener {
	@ViewInject(id = R.id.btn_sure)
	private Button btn_sure;
	@ViewInject(id = R.id.et_signature)
	private EditText etSignature;
	@ViewInject(id = R.id.show_num)
	private TextView show_num; // 显示编辑框内的字数
	
	/**
	 * Null if no extra was passed, in which case any text, even empty, is returned as a change.
	 */
	private String originalSignature;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_siguature);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}

		originalSignature = getIntent().getStringExtra("signature");
		initView();
		btn_sure.setOnClickListener(this);
		// The prefill happens after editChange has attached the watcher, so the count label
		// matches the prefilled text.
		if(originalSignature!=null){
			etSignature.setText(originalSignature);
			etSignature.setSelection(originalSignature.length());
		}
	}

	/**
	 * Routes the header's back button through returnData so a changed signature is returned.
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
		returnData();
		super.onBackPressed();
	}

	private void initView() {
		initTopBarForLeft("更改个性签名");
		editChange();
	}

	private void returnData() {
		String signature = etSignature.getText().toString();
		
		Intent intent = new Intent();
		// The & evaluates both sides, and the editable's text always converts to a non-null
		// string, so equality alone decides.
		if ((signature != null & !signature.equals(originalSignature))) {
			intent.putExtra("data", signature);
			// An empty signature is accepted and returned untrimmed.
			setResult(4, intent);
		}
		
		finish();
	}

	private void editChange() {
		etSignature.addTextChangedListener(new TextWatcher() {
			private int selectionStart;
			private int selectionEnd;
			private CharSequence temp;
			private static final int MAX_OPINION = 30;// 最多能输入的字数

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
				// E.g. 12 characters gives number 18 and the label "12/30".
				int number = MAX_OPINION - s.length();
				show_num.setText(MAX_OPINION - number + "/" + MAX_OPINION);
				selectionStart = etSignature.getSelectionStart();
				selectionEnd = etSignature.getSelectionEnd();
				// Over the limit, the character before the cursor is deleted and setText fires the
				// watcher again, which then sees the shortened text.
				if (temp.length() > MAX_OPINION) {
					showToast(activity, "你输入的字数已经超过了限制！");
					s.delete(selectionStart - 1, selectionEnd);
					etSignature.setText(s);
					etSignature.setSelection(s.length());
				}

			}
		});
	}

	/**
	 * Only the confirm button is registered with this listener.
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
