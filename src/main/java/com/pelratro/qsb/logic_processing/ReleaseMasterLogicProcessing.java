/*
 * Starts publishing a master listing in three chained Bmob steps, each run from the previous one's
 * success callback. First it refuses if the publisher already has an order of type 100 in state 1.
 * Then it reads the publisher's latest balances, saves a DetailAccount for the listing's principal
 * and opens PayActivity with the order and that record's id. Count and balance failures only close
 * the loading dialog, while a failed save offers a retry.
 */
package com.pelratro.qsb.logic_processing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.CountListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.BmobConstants;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.ui.activity.PayActivity;
import com.pelratro.qsb.ui.view.LoadingDialog;

import java.util.List;

/**
 * @description 
 * 发布达人
 */
public class ReleaseMasterLogicProcessing{
	
	private static ReleaseMasterLogicProcessing logicProcessing;
	
	/**
	 * The helper's activity field is set to the caller on each check so the duplicate-listing
	 * dialog can close that screen.
	 */
	BaseActivity base = new BaseActivity();
	
	/** 申请达人逻辑**/
	public static ReleaseMasterLogicProcessing getInstance() {
		if(logicProcessing == null) {
			logicProcessing = new ReleaseMasterLogicProcessing();
		}
		return logicProcessing;
	}
	
	
	public void checkUserReleaseMasterCount(final Activity activity, final Order bean, final LoadingDialog loadingDialog) {
		base.activity = activity;
		BmobQuery<Order> query = new BmobQuery<Order>();
		// 查询该用户已发布且仍在显示的达人订单
		query.addWhereEqualTo("order_type", 100);
		query.addWhereEqualTo("order_state", 1);
		query.addWhereEqualTo("user", bean.getUser().getObjectId());
		query.count(activity, Order.class, new CountListener() {
			@Override
			public void onSuccess(int count) {
				// Any count above zero blocks the release and closes the screen when acknowledged;
				// zero moves on to the balance read.
				if(count > 0) {
					base.showPayDialogs("您已经发布过达人信息了", "不能多次发布，您可以先取消正在显示中的达人，再发布", "知道了", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							base.activity.finish();
						}
					});
					loadingDialog.dismiss();
				} else {
					getUserBalanceAndtIntegralCount(activity, bean, loadingDialog);
				}
			}
			@Override
			public void onFailure(int code, String msg) {
				// Failures end the flow after hiding the loading dialog; unlike the save step, no
				// retry is offered.
				loadingDialog.dismiss();
			}
		});
	}

	
	protected void getUserBalanceAndtIntegralCount(final Activity activity, final Order bean, final LoadingDialog loadingDialog) {
		base.getBmobQuery(bean.getUser().getObjectId()).findObjects(activity,new FindListener<DetailAccount>() {
			@Override
			public void onSuccess(List<DetailAccount> detailAccount) {
				Double tBalance = 0.0;
				Double tIntegralBalance = 0.0;
				// Uses the first record's totals, or zero with no records; a null coin total
				// becomes zero.
				if (detailAccount.size() == 0) {
					tBalance = 0d;
					tIntegralBalance = 0d;
				} else {
					DetailAccount account = detailAccount.get(0);
					tBalance = account.gettMoneyCount();
					tIntegralBalance = account.gettIntegralCount();
				}
				if(tIntegralBalance == null) {
					tIntegralBalance = 0d;
				}
				
				createMasterDetailAccount(activity ,bean ,tBalance ,tIntegralBalance ,loadingDialog);
			}
			@Override
			public void onError(int code, String msg) {
				loadingDialog.dismiss();
			}
		});
	}
	
	private void createMasterDetailAccount(final Activity activity,final Order bean, final Double tBalance, final Double tIntegralBalance,final LoadingDialog loadingDialog) {
		final DetailAccount detailAccount = new DetailAccount();
		// The record is saved before any payment takes place, with its totals left at the current
		// balances; its object id goes to PayActivity as da_id.
		detailAccount.setOpenMaster(true); //开启达人标记
		detailAccount.setPay_error(true);//是否支付失败， true为失败， false为成功
		detailAccount.setAccountAmountType(true); //订单金额类型， true为收入， false为支出
		detailAccount.setUser(bean.getUser()); 
		detailAccount.settIntegral(0.0); //操作充值的牵手币金额
		detailAccount.settIntegralCount(tIntegralBalance);
		// The listing's principal is recorded as the amount, while the money total stays at the
		// balance before payment.
		detailAccount.settMoney(bean.getOrder_benjin());
		detailAccount.settMoneyCount(tBalance);
		detailAccount.save(activity, new SaveListener() {
			@Override
			public void onSuccess() {
				loadingDialog.dismiss();
				Bundle bundle = new Bundle();
				Intent intent = new Intent(activity, PayActivity.class);
				bundle.putSerializable("order", bean);
				// PayActivity receives the order, the RELEASE_ORDER type and the new record's id,
				// and is started for a result with request code 0.
				bundle.putString("type", BmobConstants.RELEASE_ORDER);
				bundle.putString("da_id", detailAccount.getObjectId());
				intent.putExtras(bundle);
				activity.startActivityForResult(intent, 0);
			}
			@Override
			public void onFailure(int code,String arg0) {
				loadingDialog.dismiss();
				base.showDialogs("网络连接超时", "是否尝试继续发布达人", "继续发布", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The retry builds and saves a new record with the balances read earlier,
						// without reading them again.
						createMasterDetailAccount(activity ,bean ,tBalance ,tIntegralBalance ,loadingDialog);
					}
				});
			}
		});
	}
}
