/*
 * Top-level settings menu. Each row either opens a sub-screen (account, privacy, notifications,
 * general, about) with "设置" as the "title" extra, shows the share panel, or logs out through
 * CustomApplication. onClick fills one Intent in a switch, and only the share and logout cases
 * return before startActivity.
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;

import lib.xyj.qsb.social.share.core.BMShareListener;
import lib.xyj.qsb.social.share.core.ErrorInfo;
import lib.xyj.qsb.social.share.core.data.BMPlatform;
import lib.xyj.qsb.social.share.core.data.ShareData;
import lib.xyj.qsb.social.share.view.BMShare;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 设置
 * 
 */
public class SettingToolsActivity extends BaseActivity implements View.OnClickListener {
	@ViewInject(id = R.id.rl_accout_manage)
	private RelativeLayout rl_accout_manage;
	@ViewInject(id = R.id.layout_privacy)
	RelativeLayout layout_privacy;
	@ViewInject(id = R.id.layout_public)
	RelativeLayout layout_public;
	@ViewInject(id = R.id.rl_logout)
	RelativeLayout rl_logout;

	public CustomApplication mApplication;
	@ViewInject(id = R.id.rl_notify_manage)
	RelativeLayout rl_notify_manage;
	@ViewInject(id = R.id.rl_about_qsb)
	RelativeLayout rl_about_qsb;// 关于牵手帮
	@ViewInject(id = R.id.rl_share)
	RelativeLayout rl_share;
	/**
	 * Shown in the top bar and handed to every sub-screen as its "title" extra.
	 */
	private String title_name = "设置";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_tools);
		// 初始化注入(View,事件)
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		// The application singleton is stored in the public field after view injection and before
		// listeners are attached.
		mApplication = CustomApplication.getInstance();
		initView();
	}

	private void initView() {
		initTopBarForLeft(title_name, getIntent().getStringExtra("title"), true);
		rl_logout.setOnClickListener(this);
		rl_notify_manage.setOnClickListener(this);
		layout_privacy.setOnClickListener(this);
		layout_public.setOnClickListener(this);
		rl_accout_manage.setOnClickListener(this);
		rl_about_qsb.setOnClickListener(this);
		rl_share.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Built once before the switch; each navigation case only sets the target class.
		Intent intent = new Intent();
		intent.putExtra("title", title_name);
		switch (v.getId()) {
		case R.id.rl_accout_manage:
			intent.setClass(activity, AccountManagementActivity.class);
			break;
		case R.id.layout_privacy:
			intent.setClass(activity, SetPrivacyActivity.class);
			break;
		case R.id.rl_notify_manage:
			intent.setClass(activity, SetNotifyManageActivity.class);
			break;
		case R.id.layout_public:
			intent.setClass(activity, SetPublicActivity.class);
			break;
		case R.id.rl_share:
			shareInfo();
			// Returns so that startActivity below is not reached with an intent that has no target
			// class.
			return;
		case R.id.rl_about_qsb:
			intent.setClass(activity, AboutQsbActivity.class);
			break;
		case R.id.rl_logout:
			CustomApplication.getInstance().logout();
			// Logout returns for the same reason; what logout does next is decided inside
			// CustomApplication.
			return;
		}
		// Every view registered in initView has a case, and the two that return are the only ones
		// without a class, so the intent reaching here always has a target.
		startActivity(intent);
	}

	/**
	 * Builds the same share payload and shared listener as the general settings screen, then shows
	 * the panel for seven platforms.
	 */
	private void shareInfo() {
		ShareData shareData = new ShareData();
		shareData.setTitle("有需求的地方，就有牵手邦");
		shareData.setDescription("牵手邦来了，赚钱抢单吧");
		shareData.setText("一个基于生活需求从而解决O2O最核心价值问题并提供人人买家，人人卖家，人人服务的社交互动APP。懒人神器，挣钱渠道");
		shareData.setTarget_url("http://a.app.qq.com/o/simple.jsp?pkgname=com.pelratro.qsb");
		shareData.setImageUrl("http://file.bmob.cn/M01/4D/BB/oYYBAFVUZrCAb3DkAABE0BR6fho774.png");
		BMShareListener whiteViewListener = new BMShareListener() {
			@Override
			public void onSuccess() {
				showToast("分享成功");
			}

			@Override
			public void onPreShare() {
				showToast("开始分享");
			}

			@Override
			public void onError(ErrorInfo error) {
				showToast("分享失败" + error.getErrorMessage());
			}

			@Override
			public void onCancel() {
				showToast("取消分享");
			}
		};

		BMShare share = new BMShare(activity);
		share.setShareData(shareData);
		// The same listener instance is registered for each platform, so success, start, error and
		// cancel toasts are identical whichever platform is chosen.
		share.addListener(BMPlatform.PLATFORM_WECHAT, whiteViewListener);
		share.addListener(BMPlatform.PLATFORM_WECHATMOMENTS, whiteViewListener);
		share.addListener(BMPlatform.PLATFORM_SINAWEIBO, whiteViewListener);
		share.addListener(BMPlatform.PLATFORM_RENN, whiteViewListener);
		share.addListener(BMPlatform.PLATFORM_TENCENTWEIBO, whiteViewListener);
		share.addListener(BMPlatform.PLATFORM_QQ, whiteViewListener);
		share.addListener(BMPlatform.PLATFORM_QZONE, whiteViewListener);
		share.show();
	}

}
