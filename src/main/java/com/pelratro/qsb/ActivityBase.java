/*
 * On each resume, a screen with no signed-in user gets the offline dialog, which only offers
 * logging in again.
 */
package com.pelratro.qsb;

/**
 * 需要登录用户的页面的基类：没有当前用户时（已下线）提示重新登录
 */
public class ActivityBase extends BaseActivity {

	@Override
	protected void onResume() {
		super.onResume();
		if (userManager.getCurrentUser() == null) {
			showOfflineDialog(this);
		}
	}
}
