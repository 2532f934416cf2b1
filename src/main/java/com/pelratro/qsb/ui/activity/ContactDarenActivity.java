/*
 * Shows the creator of the order passed as "masterbean": avatar, nickname, the order's amount,
 * title and description. It offers a phone call, an SMS or an in-app chat with that user. The
 * creator's username is used as the phone number for both call and SMS. The creator's User object
 * is passed to ChatActivity for chat.
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.ImageLoaderUtil;
import com.pelratro.qsb.ui.view.CircleImageView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ContactDarenActivity extends BaseActivity implements   View.OnClickListener {
	@ViewInject(id = R.id.iv_head)
	private CircleImageView iv_head;
	@ViewInject(id = R.id.tv_nick)
	private TextView tv_nick;
	@ViewInject(id = R.id.tv_bond)
	private TextView tv_bond;
	@ViewInject(id = R.id.tv_title)
	private TextView tv_title;
	@ViewInject(id = R.id.tv_content)
	private TextView tv_content;
	@ViewInject(id = R.id.ll_call)
	private LinearLayout ll_call;
	@ViewInject(id = R.id.ll_send_message)
	private LinearLayout ll_send_message;
	@ViewInject(id = R.id.ll_chat)
	private LinearLayout ll_chat;

	private String username;
	/**
	 * Set in initView from the order and read by the chat branch of onClick.
	 */
	private User cuser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daren_contact_daren);
		try {
			FinalActivity.initInjectedView(this);
			// Called inside the try, so any exception during setup, such as a missing "masterbean"
			// extra causing a null dereference, finishes the activity.
			initView();
		} catch (Throwable e) {
			finish();
		}

	}

	private void initView() {

		initTopBarForLeft("达人详情", getIntent().getStringExtra("title"),
				true);

		ll_call.setOnClickListener(this);
		ll_send_message.setOnClickListener(this);
		ll_chat.setOnClickListener(this);

		Order bean = (Order) getIntent().getSerializableExtra("masterbean");
		cuser = bean.getUser();
		String avatar = cuser.getAvatar();
		// Used as the number in the tel: and smsto: URIs.
		username = cuser.getUsername();

		tv_bond.setText(bean.getOrder_benjin() + "元");
		tv_nick.setText(cuser.getNick());
		// When the avatar is null or empty, the layout's default background stays; otherwise it is
		// cleared before the image is loaded.
		if(avatar!=null&&!avatar.equals("")) {
			iv_head.setBackgroundResource(0);
			ImageLoaderUtil.displayImage(avatar, iv_head);
		}
		tv_title.setText(bean.getOrder_title());
		tv_content.setText(bean.getOrder_description());

	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {

		// 拨打电话
		case R.id.ll_call:
			intent = new Intent(Intent.ACTION_CALL);
			// ACTION_CALL places the call directly rather than opening the dialer.
			intent.setData(Uri.parse("tel:" + username));
			break;

		// 发送短信
		case R.id.ll_send_message:
			Uri uri1 = Uri.parse("smsto://" + username);
			intent = new Intent(Intent.ACTION_SENDTO, uri1);
			// Opens the SMS composer addressed to the username with an empty body.
			intent.putExtra("sms_body", "");
			break;

		// 在线聊天
		case R.id.ll_chat:
			intent = new Intent(activity, ChatActivity.class);
			intent.putExtra("user", cuser);
			break;

		default:
			break;
		}
		// Launches whichever intent the matching case built.
		startActivity(intent);
	}

}
