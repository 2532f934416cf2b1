/*
 * Shows and toggles whether the current user allows being added as a friend, and opens the
 * blacklist screen. After the views are injected, initView fetches the current user's record from
 * Bmob by objectId and shows either the "open" or the "close" image based on the stored flag. A
 * click on the toggle row fetches the record again and writes the opposite flag. The images are
 * swapped only after the update succeeds. A failed fetch or update leaves the images as they are.
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.listener.UpdateListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.User;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class SetPrivacyActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.rl_see_blackuser)
	private RelativeLayout rl_see_blackuser;// 查看黑名单
	@ViewInject(id = R.id.rl_switch_add_me_for＿friend)
	private RelativeLayout rl_switch_add_me_for＿friend;// 是否允许添加到通讯录
	@ViewInject(id = R.id.iv_open_notification)
	private ImageView iv_open_notification;// 开启推送图片
	@ViewInject(id = R.id.iv_close_notification)
	private ImageView iv_close_notification;// 关闭推送图片;
	/**
	 * Used as this screen's top-bar title and passed as the "title" extra to the blacklist screen,
	 * so that screen can show where it was opened from.
	 */
	private String title_name = "隐私";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_set_privacy);
		// 初始化注入(View,事件)
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initView();
	};

	/**
	 * 初始化视图
	 */
	private void initView() {
		initTopBarForLeft(title_name, getIntent().getStringExtra("title"), true);
		rl_see_blackuser.setOnClickListener(this);
		rl_switch_add_me_for＿friend.setOnClickListener(this);

		BmobQuery<User> query = new BmobQuery<User>();
		// Queries the server instead of a cached copy, so the images match the stored flag when
		// the screen opens; onFailure does nothing, so the layout's initial visibility stays.
		query.getObject(this, userManager.getCurrentUser(User.class).getObjectId(), new GetListener<User>() {

			@Override
			public void onSuccess(User object) {
				boolean wheather_allow_add = object.isWheather_allow_add();
				// false shows the close image and hides the open one; true does the reverse, so
				// exactly one of the two is visible after a successful fetch.
				if (!wheather_allow_add) {
					iv_open_notification.setVisibility(View.INVISIBLE);
					iv_close_notification.setVisibility(View.VISIBLE);
				} else {
					iv_open_notification.setVisibility(View.VISIBLE);
					iv_close_notification.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onFailure(int code, String msg) {

			}
		});

	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.rl_see_blackuser:
			intent = new Intent();
			intent.putExtra("title", title_name);
			intent.setClass(activity, BlackListActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_switch_add_me_for＿friend:
			BmobQuery<User> query = new BmobQuery<User>();
			// Reads the flag from the server again rather than from the visible images, so the
			// toggle always flips the stored value even if the display is stale.
			query.getObject(this, userManager.getCurrentUser(User.class).getObjectId(), new GetListener<User>() {

				@Override
				public void onSuccess(User object) {
					boolean wheather_allow_add = object.isWheather_allow_add();
					if (!wheather_allow_add) {
						// A fresh User with only the new flag set is sent as an update to the
						// current user's objectId; the fetched object is used only to read the old
						// value.
						User user = new User();
						user.setWheather_allow_add(true);
						user.update(activity, userManager.getCurrentUser(User.class).getObjectId(),
								new UpdateListener() {

									@Override
									public void onSuccess() {
										// Images change only in the update's onSuccess, so a
										// failed write keeps the display at the old value.
										iv_open_notification.setVisibility(View.VISIBLE);
										iv_close_notification.setVisibility(View.INVISIBLE);
									}

									@Override
									public void onFailure(int code, String msg) {
									}
								});
					} else {
						User user = new User();
						user.setWheather_allow_add(false);
						user.update(activity, userManager.getCurrentUser(User.class).getObjectId(),
								new UpdateListener() {

									@Override
									public void onSuccess() {
										iv_open_notification.setVisibility(View.INVISIBLE);
										iv_close_notification.setVisibility(View.VISIBLE);
									}

									@Override
									public void onFailure(int code, String msg) {
									}
								});
					}
				}

				@Override
				public void onFailure(int code, String msg) {

				}
			});

			break;
		}
	}

}
