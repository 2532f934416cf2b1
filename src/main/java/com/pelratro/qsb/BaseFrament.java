/*
 * Fragment base: onAttach takes the host as a BaseActivity and fetches the same shared services,
 * before onCreate runs. Most helpers forward to the host, so toasts, progress, navigation and
 * friend checks go through the host's activity field.
 */
package com.pelratro.qsb;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import cn.bmob.im.BmobChatManager;
import cn.bmob.im.BmobUserManager;

import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.ui.view.LoadingDialog;
import com.pelratro.qsb.ui.view.NiftyDialogBuilder;

/**
 * 首页各个 Fragment 的基类；宿主必须是 BaseActivity。
 * Everything is set up in onAttach, before onCreate; mView stays null until the subclass
 * inflates it.
 */
public class BaseFrament extends Fragment {

	public BaseActivity act;
	public View mView;
	public LayoutInflater mInflater;
	public BmobUserManager userManager;
	public BmobChatManager manager;
	public CustomApplication mApplication;
	public LoadingDialog dialog;
	public NiftyDialogBuilder dialogBuilder;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host is not a BaseActivity.
		act = (BaseActivity) activity;
		mInflater = LayoutInflater.from(activity);
		userManager = BmobUserManager.getInstance(activity);
		manager = BmobChatManager.getInstance(activity);
		mApplication = CustomApplication.getInstance();
		// The fragment's own loading dialog, distinct from the host's.
		dialog = new LoadingDialog(activity);
	}

	public void showToast(String text) {
		act.showToast(text);
	}

	public void finish() {
		// Closes the whole host screen, not just this fragment.
		act.finish();
	}

	/**
	 * Shows this fragment's dialogBuilder; see BaseActivity.showDialog2.
	 */
	public void showDialog2(String title, String message, View.OnClickListener onConfirm) {
		if (dialogBuilder == null) {
			// The fragment keeps its own builder, separate from the host's dialogBuilder.
			dialogBuilder = NiftyDialogBuilder.getInstance(act);
		}
		dialogBuilder.show(title, message, onConfirm);
	}

	public void showProgressDialog() {
		act.showProgressDialog();
	}

	public void removeProgressDialog() {
		act.removeProgressDialog();
	}

	public void startAnimActivity(Class<?> cls) {
		act.startAnimActivity(cls);
	}

	public void startAnimActivity(Intent intent) {
		act.startAnimActivity(intent);
	}

	public void startDefaultActivity(Intent intent) {
		act.startDefaultActivity(intent);
	}

	public void isFriends(User user) {
		act.isFriends(user);
	}

	public void updateLocation(User user) {
		act.updateLocation(user);
	}
}
