/*
 * Base screen: onCreate gathers the shared chat, user and application services, records the screen
 * with the application until onDestroy, and the helpers then build top bars, dialogs, progress,
 * navigation, contact and location updates and a year-month-day picker on top of them. Most
 * helpers use the activity field rather than this, so they also work on an instance whose activity
 * was set from outside. The date picker is split in two: initWheelDate stores the three wheels and
 * the target in fields that the later showDialog(int, View, int) reads, so it must run first.
 */
package com.pelratro.qsb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.im.BmobChatManager;
import cn.bmob.im.BmobUserManager;
import cn.bmob.im.db.BmobDB;
import cn.bmob.v3.BmobQuery;

import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.CollectionUtils;
import com.pelratro.qsb.ui.view.HeaderLayout;
import com.pelratro.qsb.ui.view.LoadingDialog;
import com.pelratro.qsb.ui.view.NiftyDialogBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 所有页面的基类
 * <p>
 * The logic_processing classes create one with {@code new BaseActivity()} and set {@link #activity}
 * without running onCreate, so the dialog helpers build on {@code activity}, not on this.
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * getClass() gives the runtime subclass, so each screen logs under its own name.
	 */
	public String TAG = getClass().getSimpleName();
	/**
	 * Context for toasts, dialogs and the start helpers; onCreate sets it to this.
	 */
	public Activity activity;
	public BmobUserManager userManager;
	public BmobChatManager manager;
	public CustomApplication mApplication;
	public LayoutInflater mInflater;
	/**
	 * Created in onCreate and separate from progressDialog, which the show/remove progress helpers
	 * use.
	 */
	public LoadingDialog dialog;
	/**
	 * Created on the first showDialog2 call if the subclass has not set one, then reused.
	 */
	public NiftyDialogBuilder dialogBuilder;
	public HeaderLayout mHeaderLayout;
	/**
	 * Screen width in pixels, read once in onCreate.
	 */
	public int mScreenWidth;
	// 分页查询的页码
	public int page = 0;

	/**
	 * Built on the first showProgressDialog call and reused, so the same dialog is shown and
	 * dismissed each time.
	 */
	private LoadingDialog progressDialog;
	/**
	 * The wheel fields and wheelTarget stay null until initWheelDate runs.
	 */
	private NumberPicker wheelYear;
	private NumberPicker wheelMonth;
	private NumberPicker wheelDay;
	private TextView wheelTarget;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else so the helpers below have a context from here on.
		activity = this;
		userManager = BmobUserManager.getInstance(this);
		manager = BmobChatManager.getInstance(this);
		mApplication = CustomApplication.getInstance();
		mInflater = LayoutInflater.from(this);
		dialog = new LoadingDialog(this);
		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		CustomApplication.setActivity(this);
		// Paired with removeActivity in onDestroy, so the application's list holds only live
		// screens.
		mApplication.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy, while this screen is still valid.
		mApplication.removeActivity(this);
		super.onDestroy();
	}

	public void showToast(String text) {
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}

	public void showToast(int resId) {
		Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
	}

	public void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public void ShowLog(String msg) {
		Log.i(TAG, msg);
	}

	/**
	 * 只有标题和返回按钮的标题栏，返回即关闭页面
	 */
	public void initTopBarForLeft(String titleName) {
		mHeaderLayout = (HeaderLayout) findViewById(R.id.common_actionbar);
		// The style is set before the title and button, since init chooses which parts the bar
		// shows.
		mHeaderLayout.init(HeaderLayout.HeaderStyle.TITLE_DOUBLE_IMAGEBUTTON);
		mHeaderLayout.setTitleAndLeftImageButton(titleName,
				R.drawable.base_action_bar_back_bg_selector,
				new HeaderLayout.onLeftImageButtonClickListener() {

					@Override
					public void onClick() {
						// The back button just closes this screen; nothing is returned to the
						// caller.
						finish();
					}
				});
	}

	/**
	 * @param preTitle 返回按钮旁显示的上一页标题
	 * @param isAnim 标题栏是否以动画出现
	 */
	public void initTopBarForLeft(String titleName, String preTitle, boolean isAnim) {
		// Goes through the one-argument form, which some screens override with their own back
		// action.
		initTopBarForLeft(titleName);
		// Sets the text beside the back button that the one-argument form leaves unset.
		mHeaderLayout.setLeftText(preTitle);
		animateTopBar(isAnim);
	}

	/**
	 * 返回按钮加右边按钮的标题栏
	 */
	public void initTopBarForBoth(String titleName, int rightDrawable, String rightText, String preTitle,
			HeaderLayout.onRightImageButtonClickListener listener, boolean isAnim) {
		initTopBarForLeft(titleName, preTitle, isAnim);
		// The right button is added after the left-side setup, on the same bar.
		mHeaderLayout.setRightImageButton(rightDrawable, rightText, listener);
	}

	/**
	 * 只有右边按钮的标题栏
	 */
	public void initTopBarForRight(String titleName, int rightDrawable, String rightText,
			HeaderLayout.onRightImageButtonClickListener listener, boolean isAnim) {
		mHeaderLayout = (HeaderLayout) findViewById(R.id.common_actionbar);
		// A different style from the left forms, so this bar has no back button.
		mHeaderLayout.init(HeaderLayout.HeaderStyle.TITLE_RIGHT_IMAGEBUTTON);
		mHeaderLayout.setDefaultTitle(titleName);
		mHeaderLayout.setRightImageButton(rightDrawable, rightText, listener);
		animateTopBar(isAnim);
	}

	/**
	 * 只有标题的标题栏
	 */
	public void initTopBarForOnlyTitle(String titleName) {
		mHeaderLayout = (HeaderLayout) findViewById(R.id.common_actionbar);
		mHeaderLayout.init(HeaderLayout.HeaderStyle.DEFAULT_TITLE);
		mHeaderLayout.setDefaultTitle(titleName);
	}

	private void animateTopBar(boolean isAnim) {
		if (isAnim) {
			// Fade-in only when asked; otherwise the bar appears at once.
			mHeaderLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		}
	}

	/**
	 * Shows {@link #dialogBuilder} (made from ctx when the caller has not set it). The confirm
	 * button runs onConfirm and leaves the dialog open: the caller dismisses dialogBuilder when
	 * its work is done. The cancel button only dismisses.
	 */
	public void showDialog2(String title, String message, View.OnClickListener onConfirm, Context ctx) {
		if (dialogBuilder == null) {
			dialogBuilder = NiftyDialogBuilder.getInstance(ctx);
		}
		// Reusing one builder means a second call replaces the first dialog's content rather than
		// stacking another.
		dialogBuilder.show(title, message, onConfirm);
	}

	private AlertDialog.Builder buildDialog(String title, String message, String positiveText,
			String negativeText, DialogInterface.OnClickListener positive,
			DialogInterface.OnClickListener negative) {
		// Built on activity, not this, so it works when activity was set from outside.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title)
				.setMessage(message).setPositiveButton(positiveText, positive);
		// A null negativeText leaves the dialog with only the positive button.
		if (negativeText != null) {
			builder.setNegativeButton(negativeText, negative);
		}
		return builder;
	}

	/**
	 * 确认框：确定执行 onOk，取消只关闭
	 */
	public void showDialog(String title, String message, DialogInterface.OnClickListener onOk) {
		// A null listener on the negative button just closes the dialog.
		buildDialog(title, message, "确定", "取消", onOk, null).show();
	}

	/**
	 * 只有一个按钮的提示框
	 */
	public void showDialogs(String title, String message, String buttonText,
			DialogInterface.OnClickListener listener) {
		// Single-button form: no negative text, so no cancel button.
		buildDialog(title, message, buttonText, null, listener, null).show();
	}

	public void showDialogs(String title, String message, String buttonText,
			DialogInterface.OnClickListener listener, DialogInterface.OnClickListener cancelListener) {
		// The second listener runs on the cancel button as well as closing it.
		buildDialog(title, message, buttonText, "取消", listener, cancelListener).show();
	}

	public void showDialogs(String title, String message, String positiveText, String negativeText,
			DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
		buildDialog(title, message, positiveText, negativeText, positive, negative).show();
	}

	/**
	 * 支付、兑换结果的提示框：只能点按钮关闭
	 */
	public void showPayDialogs(String title, String message, String buttonText,
			DialogInterface.OnClickListener listener) {
		// Not cancelable, so neither the back key nor a touch outside closes it; the button is the
		// only way out.
		buildDialog(title, message, buttonText, null, listener, null).setCancelable(false).show();
	}

	/**
	 * 账号在其他设备登录：退出当前账号，关闭所有页面，重新登录
	 */
	public void showOfflineDialog(final Context context) {
		// Built on the given context, not activity, and not cancelable, so the user has to take
		// the re-login path.
		new AlertDialog.Builder(context).setTitle("下线通知").setMessage("您的账号已在其他设备上登录!")
				.setCancelable(false)
				.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Logs out first, then closes the tracked screens, then opens the login
						// screen, so no screen of the old session is left behind it.
						BmobUserManager.getInstance(context).logout();
						CustomApplication.getInstance().clearActivity();
						// Named rather than imported: the base classes build before the screens.
						Intent intent = new Intent().setClassName(context,
								"com.pelratro.qsb.ui.activity.LoginActivity");
						// FLAG_ACTIVITY_NEW_TASK lets the start succeed when context is not an
						// Activity.
						context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				}).show();
	}

	public void showProgressDialog() {
		// Uses the default loading text from resources.
		showProgressDialog(activity.getString(R.string.loading_dialog_text));
	}

	public void showProgressDialog(String msg) {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(activity);
		}
		// The title is reset on each call, so a reused dialog shows the newest message.
		progressDialog.setTitle(msg);
		progressDialog.show();
	}

	public void removeProgressDialog() {
		// Does nothing when no dialog was ever made or it is already closed.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * 用户的账户明细，最新的一条在最前（其余额即当前余额）
	 */
	public BmobQuery<DetailAccount> getBmobQuery(String userObjectId) {
		BmobQuery<DetailAccount> query = new BmobQuery<DetailAccount>();
		// Rows are matched by the user's objectId in the "user" column.
		query.addWhereEqualTo("user", userObjectId);
		// "-createdAt" sorts newest first, so the first row returned is the latest entry.
		query.order("-createdAt");
		return query;
	}

	/**
	 * 查看用户资料：好友直接查看，否则进入添加好友
	 */
	public void isFriends(User user) {
		// Named rather than imported: the base classes build before the screens.
		Intent intent = new Intent().setClassName(activity, "com.pelratro.qsb.ui.activity.Info3Activity");
		// The contact map is keyed by username (see CollectionUtils.list2map), so friendship is
		// checked by username.
		if (CustomApplication.getInstance().getContactList().containsKey(user.getUsername())) {
			// A friend's screen gets "other" with the user under "com.sample.user"; a non-friend
			// gets "add" with the user under "user".
			intent.putExtra("from", "other");
			intent.putExtra("com.sample.user", user);
		} else {
			intent.putExtra("from", "add");
			intent.putExtra("user", user);
		}
		startAnimActivity(intent);
	}

	public void startAnimActivity(Class<?> cls) {
		// The intent is built on activity, like the other start helpers.
		startAnimActivity(new Intent(activity, cls));
	}

	public void startAnimActivity(Intent intent) {
		activity.startActivity(intent);
		// Fade-in and fade-out replace the default transition for this start.
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public void startDefaultActivity(Intent intent) {
		activity.startActivity(intent);
	}

	public void startActivity(Class<?> cls) {
		// Unlike the start helpers above, this one uses this, so it needs a screen that ran
		// onCreate.
		startActivity(new Intent(this, cls));
	}

	public void redirectToPageFinish(Class<?> cls) {
		startActivity(cls);
		// Finishing after the start removes this screen from the back stack, so Back does not
		// return to it.
		finish();
	}

	public void defaultFinish() {
		finish();
	}

	/**
	 * 对方信息不完整（没有 objectId 或 installId），无法通知对方
	 */
	public void notifyFinish() {
		// The toast is shown first because finish closes the screen it belongs to.
		showToast("对方信息不完整，无法通知对方");
		finish();
	}

	public void sendBroadcast(String action) {
		// Sends a bare intent carrying only the action.
		sendBroadcast(new Intent(action));
	}

	/**
	 * 重新读取当前用户的好友列表
	 */
	public void updateUserInfos() {
		// Reloads the contacts from the local chat database and replaces the application's
		// username-keyed map.
		mApplication.setContactList(CollectionUtils.list2map(BmobDB.create(this).getContactList()));
	}

	/**
	 * 上传当前用户的位置
	 */
	public void updateUserLocation() {
		// getCurrentUser may return null when no one is signed in; updateLocation then does
		// nothing.
		updateLocation(userManager.getCurrentUser(User.class));
	}

	public void updateLocation(User user) {
		// Nothing is sent until a location is known, so a user is never given a null location.
		if (user != null && CustomApplication.lastPoint != null) {
			user.setLocation(CustomApplication.lastPoint);
			user.setAddress(CustomApplication.lastAddress);
			// Saves only through the user object's update, using activity as the context.
			user.update(activity);
		}
	}

	/**
	 * 设置 wheelLayout（R.layout.wheel_choose_three）中的年、月、日滚轮，从 date（为空时从今天）开始；
	 * 在 showDialog(int, View, int) 的弹窗中确定后，把选中的日期（yyyy-MM-dd）写入 target
	 */
	public void initWheelDate(View wheelLayout, TextView target, Date date) {
		Calendar calendar = Calendar.getInstance();
		// The current year is read before setTime, so the year wheel ends at this year and not at
		// the preset date's year.
		int thisYear = calendar.get(Calendar.YEAR);
		if (date != null) {
			calendar.setTime(date);
		}
		wheelYear = (NumberPicker) wheelLayout.findViewById(R.id.year);
		wheelMonth = (NumberPicker) wheelLayout.findViewById(R.id.month);
		wheelDay = (NumberPicker) wheelLayout.findViewById(R.id.day);
		// Years run from 1900 to this year.
		wheelYear.setMinValue(1900);
		wheelYear.setMaxValue(thisYear);
		wheelYear.setValue(calendar.get(Calendar.YEAR));
		wheelMonth.setMinValue(1);
		wheelMonth.setMaxValue(12);
		// Calendar months count from 0, so January (0) shows as 1 on the wheel.
		wheelMonth.setValue(calendar.get(Calendar.MONTH) + 1);
		wheelDay.setMinValue(1);
		// The day wheel fits the preset month, e.g. February 2016 gives 29 days.
		wheelDay.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		wheelDay.setValue(calendar.get(Calendar.DAY_OF_MONTH));
		NumberPicker.OnValueChangeListener monthChanged = new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				Calendar month = Calendar.getInstance();
				// The day is set to 1: a fresh Calendar holds today, and with day 31 a change to
				// February would roll into March and give the wrong maximum.
				month.set(wheelYear.getValue(), wheelMonth.getValue() - 1, 1);
				// E.g. year 2015, month 2 gives a maximum of 28.
				wheelDay.setMaxValue(month.getActualMaximum(Calendar.DAY_OF_MONTH));
			}
		};
		// Only year and month change the month's length, so the day wheel has no listener.
		wheelYear.setOnValueChangedListener(monthChanged);
		wheelMonth.setOnValueChangedListener(monthChanged);
		// Kept for the confirm button in showDialog(int, View, int); a later call replaces it.
		wheelTarget = target;
	}

	/**
	 * Shows view in a dialog whose confirm writes the wheel's date (see initWheelDate). The two
	 * numbers of the callers' form change nothing that a caller shows.
	 */
	public void showDialog(int id, View view, int args) {
		// id and args are not read; only view is shown.
		new AlertDialog.Builder(activity).setView(view)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Without an earlier initWheelDate there is no target, and confirm only
						// closes the dialog.
						if (wheelTarget != null) {
							// Locale.US keeps ASCII digits and zero padding gives yyyy-MM-dd, e.g.
							// 1990, 3, 7 becomes "1990-03-07".
							wheelTarget.setText(String.format(Locale.US, "%04d-%02d-%02d", wheelYear.getValue(),
									wheelMonth.getValue(), wheelDay.getValue()));
						}
					}
				}).setNegativeButton("取消", null).show();
	}
}
