/*
 * Completes an order as a chain of asynchronous Bmob callbacks, where each step starts the next
 * from its success handler. The chain checks the order is in state 2, loads and caches the reward
 * rules, and reads the latest account balances. It then builds one or two account-detail records,
 * batch-inserts them, marks the order state 4 and pushes a JSON notice to the receiver. The
 * singleton shares the run's state across steps: the activity held in base, the step flags, flag
 * and the detailAccounts list. A failed step hides the loading dialog and offers a retry that
 * reruns only that step.
 */
package com.pelratro.qsb.logic_processing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import cn.bmob.im.BmobChatManager;
import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.RewardLimitation;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.GsonUtils;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.ui.view.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * @description 完成订单逻辑处理
 */
public class CompleteOrderLogicProcessing {

	/**
	 * Single shared instance; because the fields below hold one completion's progress, two
	 * completions running at once would overwrite each other's state.
	 */
	private static CompleteOrderLogicProcessing logicProcessing;

	/**
	 * Serves as a helper for dialogs and account queries; its activity field is set to the
	 * caller's screen on each completion, and FinishClickImpl closes that screen.
	 */
	BaseActivity base = new BaseActivity();

	/**
	 * One flag per step, set true in that step's success callback and checked before its retry
	 * dialog is shown or acted on; all five are cleared at the start of each completion.
	 */
	private boolean sendPushComplateOrderMsg = false;
	private boolean getSenderUserRestFortune = false;
	/**
	 * Picks the branch initDetailAccount takes for the first balance read: true builds the
	 * sender's record first, false goes straight to the receiver's; it is set false when the
	 * sender award is off and, unlike the step flags, is not reset between completions.
	 */
	boolean flag = true;
	private boolean getRecipientUserRestFortune = false;
	/**
	 * Records to batch-insert; replaced by a LinkedList in initDetaiAccouts and by an ArrayList
	 * when the sender record is built, so a run adds either the receiver record alone or the
	 * sender record then the receiver record.
	 */
	List<BmobObject> detailAccounts = null;
	private boolean createDetailsOfBothSides = false;
	private boolean upadteOrder = false;

	/** 获取单例 **/
	public static CompleteOrderLogicProcessing getInstance() {
		if (logicProcessing == null) {
			logicProcessing = new CompleteOrderLogicProcessing();
		}
		return logicProcessing;
	}

	/**
	 * Method Name 完成订单逻辑
	 * 
	 * @param activity
	 * @param order
	 *            订单对象
	 * @param loadingDialog
	 *            加载动画
	 */
	public void complateOrderLogicProcessing(final Activity activity, final Order order, final LoadingDialog loadingDialog) {
		// Stores the caller so FinishClickImpl can close it once the success dialog is
		// acknowledged.
		base.activity =activity;
		// Clearing the step flags lets a new completion show retry dialogs again after an earlier
		// run succeeded at those steps.
		sendPushComplateOrderMsg = false;
		getSenderUserRestFortune = false;
		getRecipientUserRestFortune = false;
		createDetailsOfBothSides = false;
		upadteOrder = false;
		Integer state = order.getOrder_state();
		// 仅待完成状态(2)的订单可完成
		if(state != null && state  == 2) {
			initDetaiAccouts(activity, order, loadingDialog);
		} else {
			// A null or non-2 state stops the run here, before anything is written to the server.
			loadingDialog.dismiss();
			base.showDialog("请检查订单状态", "抱歉! 完成失败，订单状态非待完成状态", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
	}
	
	/**
	 * Method Name 发送推送消息
	 * 
	 * @param context
	 * @param order
	 *            订单对象
	 * @param loadingDialog
	 *            加载动画
	 */
	private void sendPushComplateOrderMsg(final Context context, final Order order, final LoadingDialog loadingDialog) {
		// Notifies the order's receiver that the order is complete; this is the last step and runs
		// only after the order update succeeded.
		final User user = order.getReceive_user();
		final FinishClickImpl clickImpl = new FinishClickImpl();
		// A null reward shows as 0.0 in the success message.
		final double awardAmount = order.getJiangli_money() != null ? order.getJiangli_money() : 0.0;
		// Both the object id, which is the push target, and an install id must be present;
		// otherwise the run ends with an error dialog and no retry, although the records and the
		// order update are already saved.
		if (user != null && !StringUtils.isEmpty(user.getObjectId()) && !StringUtils.isEmpty(user.getInstallId())) {
			BmobChatManager.getInstance(context).sendJsonMessage(initPushData("finish_user", "finish_order", order),
					user.getObjectId(), new PushListener() {
						@Override
						public void onSuccess() {
							// Setting the flag first keeps a late failure callback from offering a
							// retry after success.
							sendPushComplateOrderMsg = true;
							loadingDialog.dismiss();
							base.showPayDialogs("恭喜您，完成订单成功", "系统奖励给您" + awardAmount + "牵手币", "知道了", clickImpl);
						}

						@Override
						public void onFailure(int arg0, String arg1) {
							loadingDialog.dismiss();
							if (!sendPushComplateOrderMsg) {
								base.showPayDialogs("对方未收到你的完成通知", "请点击重试，告诉对方，订单已完成！", "通知对方，订单已完成", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// The retry resends the same payload by calling this
										// method again.
										if (!sendPushComplateOrderMsg) {
											loadingDialog.show();
										}
										sendPushComplateOrderMsg(context, order, loadingDialog);
									}
								});
							}
						}
					});
		} else {
			loadingDialog.dismiss();
			base.showDialog("对方信息不完整", "数据异常，对方信息不完整", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * @Title: initPushData
	 * @Description: 初始化数据
	 * @param user_page
	 *            json key 接收对象
	 * @param order_page
	 *            json key 传递订单map对象
	 * @param order
	 *            订单对象
	 * @return String json字符串
	 */
	private String initPushData(String user_page, String order_page, Order order) {
		// Builds a map of two one-element lists under the given keys and serializes it with
		// GsonUtils; the user list holds the order's publisher, not the receiver who gets the
		// push, so the call above yields finish_user and finish_order entries.
		Map<String, Object> orders_user = new HashMap<String, Object>();
		List<User> users = new ArrayList<User>();
		users.add(order.getUser());
		List<Order> orders = new ArrayList<Order>();
		orders.add(order);

		orders_user.put(user_page, users);
		orders_user.put(order_page, orders);

		return GsonUtils.parseObject2Gson(orders_user);
	}
	
	/**
	 * Method Name 初始化账户
	 * @param context
	 * @param order
	 * @param loadingDialog
	 */
	private void initDetaiAccouts(Context context, Order order, LoadingDialog loadingDialog) {
		// Starts a fresh list for this run, then loads the reward rules only if none are cached in
		// CustomApplication.
		detailAccounts = new LinkedList<BmobObject>();
		if(CustomApplication.rewardLimitation == null) {
			checkRewardLimitation(context, order, loadingDialog);
		} else {
			getSenderUserRestFortune(context, order, loadingDialog);
		}
	}

	/**
	 * @Title: checkRewardLimitation
	 * @Description: 检查奖励制度
	 * @param context
	 * @param order
	 * @param loadingDialog
	 */
	private void checkRewardLimitation(final Context context, final Order order, final LoadingDialog loadingDialog) {
		// The query has no conditions; the first RewardLimitation returned is cached app-wide so
		// later completions skip this request.
		BmobQuery<RewardLimitation> limitation = new BmobQuery<RewardLimitation>();
		limitation.findObjects(context, new FindListener<RewardLimitation>() {
			@Override
			public void onSuccess(List<RewardLimitation> arg0) {
				CustomApplication.rewardLimitation = arg0.get(0);
				getSenderUserRestFortune(context, order, loadingDialog);
			}

			@Override
			public void onError(int arg0, String arg1) {
				loadingDialog.dismiss();
				base.showDialog("网络超时", "请尝试重试", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						loadingDialog.show();
						checkRewardLimitation(context, order, loadingDialog);
					}
				});
			}
		});
	}

	/**
	 * @Title: getSenderUserRestFortune
	 * @Description: 获取发送方用户的账户余额
	 * @param context
	 * @param order
	 *            订单对象
	 * @param loadingDialog
	 */
	private void getSenderUserRestFortune(Context context, final Order order, final LoadingDialog loadingDialog) {
		// Reads the publisher's balance when the sender award is on; otherwise it reads the
		// receiver's and clears flag, so initDetailAccount treats the result as the receiver side
		// and only one record is written.
		User user = order.getUser();
		if (!CustomApplication.rewardLimitation.isB_SenderAward()) {
			user = order.getReceive_user();
			flag = false;
		}
		// getBmobQuery builds the DetailAccount query for this user id; initDetailAccount reads
		// only the first returned record.
		base.getBmobQuery(user.getObjectId()).findObjects(context, new FindListener<DetailAccount>() {
					@Override
					public void onSuccess(List<DetailAccount> detailAccount) {
						getSenderUserRestFortune = true;
						initDetailAccount(context ,order ,detailAccount ,flag ,loadingDialog);
					}

					@Override
					public void onError(int arg0, String arg1) {
						loadingDialog.dismiss();
						if(!getSenderUserRestFortune)
						{
							base.showDialog("网络超时，获取用户信息失败", "网络不给力，请尝试重新获取信息",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											if(!getSenderUserRestFortune)
											{
												loadingDialog.show();
											}
											getSenderUserRestFortune(context ,order ,loadingDialog);
										}
									});
						}
					}
				});
	}

	/**
	 * @Title: getRecipientUserRestFortune
	 * @Description: 获取接单人用户的账户余额
	 * @param context
	 * @param order
	 *            订单对象
	 * @param loadingDialog
	 */
	private void getRecipientUserRestFortune(Context context, final Order order, final LoadingDialog loadingDialog) {
		// This is the second balance read, reached only after the sender record was added; its
		// result is always handled as the receiver side.
		User recipientUser = order.getReceive_user();
		base.getBmobQuery(recipientUser.getObjectId()).findObjects(context, new FindListener<DetailAccount>() {
					@Override
					public void onSuccess(List<DetailAccount> detailAccount) {
						getRecipientUserRestFortune = true;
						initDetailAccount(context ,order ,detailAccount ,false ,loadingDialog);
					}

					@Override
					public void onError(int arg0, String arg1) {
						loadingDialog.dismiss();
						if(!getRecipientUserRestFortune)
						{
							base.showDialog("网络超时，获取接单人用户信息失败", "网络不给力，请尝试重新获取信息",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											if(!getRecipientUserRestFortune)
											{
												loadingDialog.show();
											}
											getRecipientUserRestFortune(context ,order ,loadingDialog);
										}
									});
						}
					}
				});
	}

	/**
	 * @Title: initDetailAccount
	 * @Description: 封装详细账户
	 * @param context
	 * @param order
	 *            订单对象
	 * @param detailAccount
	 *            用户账户对象
	 * @param Switch
	 *            是否发送者 true为是， false为接收者（接收则减免服务费计算）
	 * @param loadingDialog
	 */
	private void initDetailAccount(Context context, Order order, List<DetailAccount> detailAccount, Boolean Switch, LoadingDialog loadingDialog) {
		// Takes the balances from the first record found, or zero when the user has none; a null
		// coin balance also becomes zero.
		DetailAccount detail = new DetailAccount();
		Double tBalance = 0.0;
		Double tIntegralBalance = 0.0;
		if (detailAccount.size() == 0) {
			tBalance = 0d;
			tIntegralBalance = 0d;
		} else {
			DetailAccount account = detailAccount.get(0);
			tBalance = account.gettMoneyCount();
			tIntegralBalance = account.gettIntegralCount();
		}
		if(tIntegralBalance == null)
		{
			tIntegralBalance = 0d;
		}
		// The sender branch starts a new list, adds the sender's coin award record with no money
		// turnover, then fetches the receiver's balance; the receiver branch adds the income
		// record and moves on to the batch insert.
		if (Switch) {
			detailAccounts = new ArrayList<BmobObject>();
			// 发布订单奖励， 牵手币类型给予
			if (CustomApplication.rewardLimitation.isB_SenderAward()) {
				detail.setJiangli(true);
				detail.settJiangli(order.getJiangli_money());
				detail.setRelease_order_jl(true);
				detail.setQsMoneyType(true);
			}
			detail = getIntegralDetailAccount(detail, order.getUser(), tIntegralBalance, order, tBalance, 0d, Switch);
			detailAccounts.add(detail);
			getRecipientUserRestFortune(context, order, loadingDialog);
		} else {
			// 收益 = 订单佣金 * 平台费率 + 订单本金
			Double tMoney = MyUtils.get2Double(order.getOrder_commission() * CustomApplication.rewardLimitation.getPlatformFee() + (order.getOrder_benjin() != null ? order.getOrder_benjin() : 0.0));
			detail.setIncome(true);
			detail.setAccountAmountType(true);// 收益，金额类型
			detail.setAccountAmountType(true);
			// 接单成功奖励， 牵手币类型给予
			if (CustomApplication.rewardLimitation.isB_RecipientAward()) {
				detail.setReceive_order_jl(true);
				detail.setQsMoneyType(true);
			}
			detail = getIntegralDetailAccount(detail, order.getReceive_user(), tIntegralBalance, order, tBalance, tMoney, Switch);
			// The list is non-null here because initDetaiAccouts created it before any balance
			// read.
			if (detailAccounts != null) {
				detailAccounts.add(detail);
			}
			createDetailsOfBothSides(context, order, loadingDialog, detailAccounts);
		}
	}

	/**
	 * @Title: createDetailsOfBothSides
	 * @Description: 批量增加明细账户
	 * @param context
	 * @param order
	 * @param loadingDialog
	 * @param detailAccounts
	 *            账户明细集合
	 */
	private void createDetailsOfBothSides(final Context context, final Order order, final LoadingDialog loadingDialog, List<BmobObject> detailAccounts) {
		// An empty or null list restarts the run from initDetaiAccouts instead of inserting
		// nothing.
		if (detailAccounts != null && detailAccounts.size() > 0) {
			BmobObject bmobObject = new BmobObject();
			// All records go in one insertBatch call, and the order is flagged is_collect_ok and
			// updated only after it succeeds, so in this flow the order reaches state 4 only after
			// its records are saved.
			bmobObject.insertBatch(context, detailAccounts, new SaveListener() {
						@Override
						public void onSuccess() {
							createDetailsOfBothSides = true;
							order.setIs_collect_ok(true);
							upadteOrder(context,order,loadingDialog);
						}

						@Override
						public void onFailure(int arg0, String arg1) {
							loadingDialog.dismiss();
							if(!createDetailsOfBothSides)
							{
								base.showDialogs("网络超时", "网络不给力，请尝试重新发送完成订单信息", "提交完成", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										if(!createDetailsOfBothSides)
										{
											loadingDialog.show();
										}
										createDetailsOfBothSides(context, order, loadingDialog, detailAccounts);
									}
								});
							}
						}
					});
		} else {
			
			initDetaiAccouts(context,order,loadingDialog);
		}
	}

	/**
	 * 封装账户收支明细
	 * @param detailAccount
	 *            账户对象
	 * @param user
	 *            用户对象
	 * @param tIntegralBalance
	 *            账户牵手币余额
	 * @param order
	 *            订单对象
	 * @param tBalance
	 *            账户金额余额
	 * @param turnover
	 *            流水
	 * @param Switch
	 *            是否发送者 true为是， false为接收者（接收则减免服务费计算）
	 */
	private DetailAccount getIntegralDetailAccount(DetailAccount detailAccount, User user, Double tIntegralBalance, Order order, Double tBalance, Double turnover, boolean Switch) {
		// Coin amount for the record: the sender gets the order's reward (0 if null), and the
		// receiver gets the commission times the recipient award ratio, or 0 with that award off.
		// For example, a receiver with commission 10 and ratio 0.1 gets 1.0 coins; with a coin
		// balance of 3, a balance of 100 and a turnover of 59, the totals become 4.0 and 159.
		Double tIntegral = order.getJiangli_money();
		if(tIntegral == null) {
			tIntegral = 0d;
		}
		// 折算：根据接单奖励比率， 算出奖励的牵手币
		if (!Switch) {
			if (CustomApplication.rewardLimitation.isB_RecipientAward()) {
				tIntegral = order.getOrder_commission() * CustomApplication.rewardLimitation.getD_RecipientAwardRatio();
			} else {
				tIntegral = 0d;
			}
		}
		// Each total is the previous balance plus this change, so the record carries the running
		// balance after the change.
		detailAccount.setUser(user);
		detailAccount.settIntegral(tIntegral);
		detailAccount.settIntegralCount(tIntegralBalance + tIntegral);
		detailAccount.settMoney(turnover);
		detailAccount.settMoneyCount(tBalance + turnover);
		detailAccount.setOrder(order);
		return detailAccount;
	}
	
	
	/** 
	 * Method Name 更新订单状态
	 * @param context
	 * @param order
	 * @param loadingDialog
	 */
	private void upadteOrder(final Context context, final Order order,final LoadingDialog loadingDialog) {
		// 订单状态置为已完成(4)
		order.setOrder_state(4);
		// Sends the order with state 4 and is_collect_ok already set; success moves on to the push
		// notice.
		order.update(context, new UpdateListener() {
			@Override
			public void onSuccess() {
				upadteOrder = true;
				sendPushComplateOrderMsg(context,order,loadingDialog);
			}
			
			@Override
			public void onFailure(int arg0, String arg1) {
				loadingDialog.dismiss();
				if(!upadteOrder)
				{
					base.showDialogs("网络超时", "网络超时，请尝试重试完成订单", "重试完成", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The retry reruns only the update; the records already saved are not
							// inserted again.
							if(!upadteOrder)
							{
								loadingDialog.show();
							}
							upadteOrder(context ,order ,loadingDialog);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Closes the screen stored in base.activity unless it is already finishing; it is the button
	 * handler of the success dialog.
	 */
	private class FinishClickImpl implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			if(!base.activity.isFinishing())
			{
				base.activity.finish();
			}
		}
	}
	
}
