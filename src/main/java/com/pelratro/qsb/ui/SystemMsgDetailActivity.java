/*
 * Shows one system message passed in under the "msg" extra. Opening it also clears the stored
 * unread mark, sets SettingsFragment.UPDATE and broadcasts action "com.systemmsg" so that other
 * screens can react.
 */
package com.pelratro.qsb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.SystemMsg;
import com.pelratro.qsb.fragment.SettingsFragment;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class SystemMsgDetailActivity extends BaseActivity
{
	@ViewInject(id=R.id.tv_system_msg_title)
	private TextView tv_system_msg_title;
	
	@ViewInject(id=R.id.tv_system_msg_content)
	private TextView tv_system_msg_content;
	
	@ViewInject(id=R.id.tv_system_msg_date)
	private TextView tv_system_msg_date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_msg_detail);
		//FinalAcitivity核心类
		try {
			FinalActivity.initInjectedView(this);//处处需要，这个不能丢
		} catch (Throwable t) {
			finish();
		}
		initView();
	}

	private void initView() {
		initTopBarForLeft("消息详情");
		CustomApplication.getInstance().getSpUtil().setSystemMagMark(false);
		SettingsFragment.UPDATE = true;
		
		Intent intent = new Intent();
		intent.setAction("com.systemmsg");
		// Broadcast only; it reaches just the receivers registered for this action string.
		sendBroadcast(intent);
		
		SettingsFragment.UPDATE = true;
		
		// A launch without the "msg" extra gives null here and fails on the next line.
		SystemMsg msg = (SystemMsg) getIntent().getSerializableExtra("msg");

		tv_system_msg_title.setText(msg.getSystem_msg_title());
		// Each '#' becomes a four-space indent, and one more indent is added in front. For
		// example, "a#b" is shown as "    a    b".
		String content = msg.getSystem_msg_content().replaceAll("#", "    ");
		tv_system_msg_content.setText("    "+content);
		tv_system_msg_date.setText(msg.getCreatedAt());
	}
}
