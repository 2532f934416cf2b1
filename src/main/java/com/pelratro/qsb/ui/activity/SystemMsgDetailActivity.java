package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.SystemMsg;
import com.pelratro.qsb.tools.FaceTextUtils;
import com.pelratro.qsb.ui.view.BrandTextView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class SystemMsgDetailActivity extends BaseActivity {

	@ViewInject(id = R.id.tv_system_msg_title)
	private BrandTextView tv_system_msg_title;
	@ViewInject(id = R.id.tv_system_msg_content)
	private BrandTextView tv_system_msg_content;
	@ViewInject(id = R.id.tv_system_msg_date)
	private BrandTextView tv_system_msg_date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_msg_detail);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}

		initView();
	}

	private void initView() {
		initTopBarForLeft("消息详情", getIntent().getStringExtra("title"), true);
		CustomApplication.getInstance().getSpUtil().setSystemMagMark(false);
		
		Intent intent = new Intent();
		intent.setAction("com.systemmsg");
		sendBroadcast(intent);
		
		SystemMsg msg = (SystemMsg) getIntent().getSerializableExtra("msg");
		tv_system_msg_title.setText(msg.getSystem_msg_title());

		String content = msg.getSystem_msg_content();
		SpannableString spannableString = FaceTextUtils.toSpannableString(activity, content);
		tv_system_msg_content.setText("    " + spannableString);
		
		tv_system_msg_date.setText(msg.getCreatedAt());
	}
}
