/*
 * Runs the release-order flow as a chain of Bmob callbacks. It fetches the user's most recent
 * orders outside states 3, 6 and 10, then reads the server time to see whether they were all
 * created today. It then saves the order with the resulting reward, records a DetailAccount entry
 * from the user's stored totals, and opens PayActivity. Each step starts the next only from its
 * success callback, so the order of steps is fixed. On failure the loading dialog is dismissed and
 * a retry dialog is offered, and the three boolean fields on the shared instance mark which steps
 * have already succeeded.
 */
package com.pelratro.qsb.logic_processing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetServerTimeListener;
import cn.bmob.v3.listener.SaveListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.BmobConstants;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.tools.TimeUtil;
import com.pelratro.qsb.ui.activity.PayActivity;
import com.pelratro.qsb.ui.view.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ReleaseOrderLogicProcessing {
	/**
	 * Single shared instance created on the first getInstance call, so the step flags below live
	 * on between flows and must be reset for each new one.
	 */
	private static ReleaseOrderLogicProcessing logicProcessing;
	BaseActivity base = new BaseActivity();
	// 任务检测次数
	private static int ORDER_CHECK_COUNT = 3;

	// 是否已保存订单并进入跳转付款界面的流程
	private boolean useAlipayReleaseOrderInfo = false;

	/**
	 * Set once the recent-order query succeeds; a retry from that query's error dialog runs only
	 * while it is still false.
	 */
	private boolean checkTheNumberOfUsers = false;

	/**
	 * Set once the server time arrives; after that, both the retry dialog and the retry itself are
	 * skipped.
	 */
	private boolean getServiceTime = false;

	public static ReleaseOrderLogicProcessing getInstance() {
		if (null == logicProcessing) {
			logicProcessing = new ReleaseOrderLogicProcessing();
		}
		return logicProcessing;
	}

	public void useAlipayReleaseOrderInfo(final User user, final Order order,
			final Double Reward, final Activity context,
			final LoadingDialog loadingDialog) {
		// Every dialog in this chain is shown through base, so its activity is pointed at the
		// caller's activity before the chain starts.
		base.activity = context;
		// Clears flags left by an earlier flow on this shared instance; without this, retries in
		// the new flow would be blocked.
		useAlipayReleaseOrderInfo = false;
		checkTheNumberOfUsers = false;
		getServiceTime = false;
		checkTheNumberOfUsers(user, Reward, order, context, loadingDialog);

	}

	/**
	 * 查询用户最近发布的订单,用于按当天发布次数计算奖励
	 * */

	private void checkTheNumberOfUsers(final User user, final Double Reward,
			final Order order, final Activity context,
			final LoadingDialog loadingDialog) {
		BmobQuery<Order> bmobQuery = new BmobQuery<Order>();
		bmobQuery.addQueryKeys("createdAt");
		bmobQuery.order("-createdAt");
		bmobQuery.setLimit(ORDER_CHECK_COUNT);
		// Only createdAt is fetched, newest first and at most ORDER_CHECK_COUNT rows, from this
		// user's orders whose state is not 3, 6 or 10.
		Integer[] state = { 3, 6, 10 };
		bmobQuery.addWhereNotContainedIn("order_state", Arrays.asList(state));
		bmobQuery.addWhereEqualTo("user", user.getObjectId());
		bmobQuery.findObjects(context, new FindListener<Order>() {

			@Override
			public void onError(int arg0, String arg1) {
				loadingDialog.dismiss();
				base.showDialog("订单信息验证中断", "是否恢复验证",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								if (!checkTheNumberOfUsers) {
									loadingDialog.show();
									checkTheNumberOfUsers(user, Reward, order,
											context, loadingDialog);
								}

							}
						});
			}

			@Override
			public void onSuccess(List<Order> orders) {
				checkTheNumberOfUsers = true;
				getServiceTime(user, Reward, order, context, loadingDialog,
						orders);

			}
		});
	}

	private void toPay(final Order order, final User user,
			final Activity context, final int count, final Double Reward,
			final LoadingDialog loadingDialog) {
		// The reward chosen in getServiceTime is written onto the order before it is saved.
		order.setJiangli_money(Reward);
		order.save(context, new SaveListener() {

			@Override
			public void onFailure(int arg0, String arg1) {
				loadingDialog.dismiss();
				base.showDialog("订单创建失败", "是否恢复创建订单",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Retries only while the order is still unsaved, so a late click
								// cannot save it a second time.
								if (!useAlipayReleaseOrderInfo) {
									loadingDialog.show();
									toPay(order, user, context, count, Reward,
											loadingDialog);
								}

							}
						});
			}

			@Override
			public void onSuccess() {
				useAlipayReleaseOrderInfo = true;
				initDetailAccount(order, user, context, Reward, loadingDialog);

			}

		});

	}

	private void getServiceTime(final User user, final Double Reward,
			final Order order, final Activity context,
			final LoadingDialog loadingDialog, final List<Order> orders) {
		// With fewer than three matching orders no date check is made; for example, one order
		// gives a count of 2 and keeps the caller's Reward.
		if (orders.size() == ORDER_CHECK_COUNT) {
			Bmob.getServerTime(context, new GetServerTimeListener() {

				@SuppressLint("SimpleDateFormat")
				@Override
				public void onSuccess(long servicetime) {
					getServiceTime = true;
					// The server time arrives in seconds, hence the multiplication by 1000 below;
					// the date comes from the server rather than the device clock.
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy-MM-dd");
					// Walks the orders newest first and stops at the first one not created on the
					// server's date. For example, if orders 0 and 1 are from today and order 2 is
					// older, i is 2, the count is 1 and Reward is kept.
					for (int i = 0; i < ORDER_CHECK_COUNT; i++) {
						if (!TimeUtil.isSameDay(
								TimeUtil.stringToDate(
										orders.get(i).getCreatedAt(),
										"yyyy-MM-dd HH:mm:ss"),
										formatter.format(new Date(servicetime * 1000L)))) {
							toPay(order, user, context,
									ORDER_CHECK_COUNT - i, Reward,
									loadingDialog);
							return;
						}
					}
					// All three recent orders fall on today, so the count is 0 and the reward
					// becomes 10% of the commission; a commission of 20 gives 2.0 before
					// get2Double.
					toPay(order, user, context, 0,
							MyUtils.get2Double(order
									.getOrder_commission() * 0.1),
							loadingDialog);
				}

				@Override
				public void onFailure(int arg0, String msg) {

					loadingDialog.dismiss();
					// If the time has already arrived, no retry dialog is shown.
					if (!getServiceTime) {

						base.showDialog("订单信息验证中断", "是否恢复验证",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										if (!getServiceTime) {
											loadingDialog.show();
											getServiceTime(user, Reward, order,
													context, loadingDialog,
													orders);
										}

									}
								});
					}
				}
			});
		} else {
			toPay(order, user, context, ORDER_CHECK_COUNT - orders.size(),
					Reward, loadingDialog);
		}
	}

	private void initDetailAccount(final Order order, final User user,
			final Activity context, final Double Reward,
			final LoadingDialog loadingDialog) {
		base.getBmobQuery(user.getObjectId()).findObjects(context,
				new FindListener<DetailAccount>() {

					@Override
					public void onSuccess(List<DetailAccount> detailAccounts) {
						Double tMoneyCount = 0d;
						Double tIntegralCount = 0d;
						// With no stored record both totals start at 0; only the record at index 0
						// is read, so the query built by base decides which totals are carried
						// forward.
						if (detailAccounts.size() != 0) {
							DetailAccount detailAccount = detailAccounts.get(0);
							tMoneyCount = detailAccount.gettMoneyCount();
							tIntegralCount = detailAccount.gettIntegralCount();
						}

						// A stored record may have no points total, so null is turned into 0
						// before it is passed on.
						if (tIntegralCount == null) {
							tIntegralCount = 0d;
						}
						createDetailAccount(context, tMoneyCount,
								tIntegralCount, user, order, Reward,
								loadingDialog);

					}

					@Override
					public void onError(int arg0, String arg1) {
						loadingDialog.dismiss();
						base.showDialog("网络超时", "获取用户数据失败,是否恢复创建订单",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										// Retries only once the order has been saved, since this
										// step belongs to the part of the chain after the save.
										if (useAlipayReleaseOrderInfo) {
											loadingDialog.show();
											initDetailAccount(order, user,
													context, Reward,
													loadingDialog);
										}
									}
								});

					}
				});

	}

	private void createDetailAccount(final Activity context,
			final Double balance, final Double tIntegralCount, final User user,
			final Order order, final Double Reward,
			final LoadingDialog loadingDialog) {
		// The amount recorded is order_commission plus order_benjin passed through get2Double; for
		// example, 20 + 100 gives 120.
		double money = MyUtils.get2Double(order.getOrder_commission()
				+ order.getOrder_benjin());
		final DetailAccount transaction = new DetailAccount();
		transaction.setUser(user);
		transaction.settMoney(money);
		transaction.settMoneyCount(balance);
		// This entry changes no points, so the earlier points total is copied unchanged alongside
		// it.
		transaction.settIntegral(Double.valueOf(0));
		transaction.settIntegralCount(tIntegralCount);
		transaction.settJiangli(Reward);
		transaction.setOrder(order);
		transaction.setPay_error(true);
		transaction.setAccountAmountType(true);
		transaction.save(context, new SaveListener() {

			@Override
			public void onFailure(int arg0, String arg1) {
				loadingDialog.dismiss();
				base.showDialog("网络超时", "创建订单信息失败，是否尝试重试",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Retries the record save only after the order save has succeeded.
								if (useAlipayReleaseOrderInfo) {
									loadingDialog.show();
									createDetailAccount(context, balance,
											tIntegralCount, user, order,
											Reward, loadingDialog);
								}

							}
						});

			}

			@Override
			public void onSuccess() {
				loadingDialog.dismiss();
				// PayActivity receives the saved order, the release type, and this record's
				// objectId, which is only known after the save succeeds. It also receives the
				// balance read earlier, and it is started for a result with request code 0.
				Bundle bundle = new Bundle();
				Intent intent = new Intent(context, PayActivity.class);
				bundle.putSerializable("order", order);
				bundle.putString("type", BmobConstants.RELEASE_ORDER);
				bundle.putString("da_id", transaction.getObjectId());
				bundle.putDouble("balance", balance);
				intent.putExtras(bundle);
				context.startActivityForResult(intent, 0);
			}
		});
	}

}
