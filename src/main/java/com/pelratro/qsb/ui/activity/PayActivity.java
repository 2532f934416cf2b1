/*
 * Runs the Alipay payment for an order, then records it on Bmob through a chain of callbacks
 * before it returns a result. onCreate sets PAY_ESC up front, so any exit other than paid()
 * reports no payment. After a successful pay call, onClick picks the account record to clear,
 * either from da_id or by looking it up by order. updateDetailAccount clears that record's error
 * flag, and afterPaid then either opens VIP or puts the order online. Each step calls the next
 * only from its success callback, and each Bmob failure ends in failed().
 */
package com.pelratro.qsb.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.listener.GetServerTimeListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.alipay.sdk.app.PayTask;
import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.BmobConstants;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.ui.view.BrandButtonText;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 支付宝付款：发布订单、发布达人（保证金）、开通会员。
 * 付款成功返回 PAY_SUCCESS，未付款返回 PAY_ESC。
 */
public class PayActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.tv_pay_title)
	private BrandTextView tv_pay_title;
	@ViewInject(id = R.id.tv_pay_description)
	private BrandTextView tv_pay_description;
	@ViewInject(id = R.id.tv_pay_money)
	private BrandTextView tv_pay_money;
	@ViewInject(id = R.id.btn_pay)
	private BrandButtonText btn_pay;

	/**
	 * Filled from the intent: the serialized order, the type (BmobConstants.OPENING marks a VIP
	 * purchase) and da_id, an account record id that may be null.
	 */
	private Order order;
	private String type;
	private String da_id;
	private double money;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		// 未付款就返回时，调用者收到 PAY_ESC
		setResult(BmobConstants.PAY_ESC);
		order = (Order) getIntent().getSerializableExtra("order");
		type = getIntent().getStringExtra("type");
		da_id = getIntent().getStringExtra("da_id");
		Double commission = order.getOrder_commission();
		// The amount is commission (null counts as 0) plus benjin: commission 5 and benjin 20 give
		// 25.0, shown as "25.0元".
		money = MyUtils.get2Double((commission == null ? 0 : commission) + order.getOrder_benjin());
		initTopBarForLeft("付款");
		tv_pay_title.setText(order.getOrder_title());
		tv_pay_description.setText(order.getOrder_description());
		tv_pay_money.setText(money + "元");
		btn_pay.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A false result ends the screen with PAY_ESC still set, and nothing is written to Bmob.
		if (!new PayTask(activity).pay(order.getOrder_title() + " " + money)) {
			showToast("支付未完成");
			finish();
			return;
		}
		dialog.show();
		// The dialog is made non-cancelable so the user cannot leave while the record writes that
		// follow a successful pay call are in flight.
		dialog.setCancelable(false);
		if (da_id != null) {
			updateDetailAccount(da_id);
		} else if (order.getObjectId() != null) {
			// 订单详情页的“付款”：找到该订单未付款的交易记录
			BmobQuery<DetailAccount> query = new BmobQuery<DetailAccount>();
			query.addWhereEqualTo("order", order.getObjectId());
			// Only records still flagged pay_error qualify, and only the first one found is
			// cleared. When none exist, the flow goes straight to afterPaid.
			query.addWhereEqualTo("pay_error", true);
			query.findObjects(activity, new FindListener<DetailAccount>() {

				@Override
				public void onSuccess(List<DetailAccount> accounts) {
					if (accounts.size() > 0) {
						updateDetailAccount(accounts.get(0).getObjectId());
					} else {
						afterPaid();
					}
				}

				@Override
				public void onError(int code, String msg) {
					failed();
				}
			});
		} else {
			afterPaid();
		}
	}

	/** 付款成功：交易记录去掉支付失败标记 */
	private void updateDetailAccount(String objectId) {
		new BmobQuery<DetailAccount>().getObject(activity, objectId, new GetListener<DetailAccount>() {

			@Override
			public void onSuccess(DetailAccount account) {
				// For OPENING the VIP flags change, and for every other type the payment flags
				// change, so one method serves both kinds of record.
				if (BmobConstants.OPENING.equals(type)) {
					account.setOpen_vip_error(false);
					account.setVip(true);
				} else {
					account.setPay_error(false);
					account.setExpenditure(true);
				}
				account.update(activity, new UpdateListener() {

					@Override
					public void onSuccess() {
						afterPaid();
					}

					@Override
					public void onFailure(int code, String msg) {
						failed();
					}
				});
			}

			@Override
			public void onFailure(int code, String msg) {
				failed();
			}
		});
	}

	private void afterPaid() {
		// VIP purchases stop here and never touch the order's state.
		if (BmobConstants.OPENING.equals(type)) {
			openVip();
			return;
		}
		// 付款后订单（或达人）上线
		order.setOrder_state(BmobConstants.RELEASE_ORDER_STATE);
		// An order without an objectId is not on the server yet, so it is created with its new
		// state. Otherwise only the change is written as an update.
		if (order.getObjectId() == null) {
			order.save(activity, new SaveListener() {

				@Override
				public void onSuccess() {
					paid();
				}

				@Override
				public void onFailure(int code, String msg) {
					failed();
				}
			});
		} else {
			order.update(activity, paidWhenUpdated);
		}
	}

	private void openVip() {
		Bmob.getServerTime(activity, new GetServerTimeListener() {

			@Override
			@SuppressLint("SimpleDateFormat")
			public void onSuccess(long time) {
				User user = userManager.getCurrentUser(User.class);
				user.setUser_level(BmobConstants.VIP2_LEVEL);
				// The server time is taken as seconds and multiplied by 1000L to get Date's
				// milliseconds. The formatting uses the device's default time zone.
				user.setStart_vip_time(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time * 1000L)));
				user.update(activity, paidWhenUpdated);
			}

			@Override
			public void onFailure(int code, String msg) {
				failed();
			}
		});
	}

	/** 订单上线或会员开通写入之后：付款完成 */
	private final UpdateListener paidWhenUpdated = new UpdateListener() {

		@Override
		public void onSuccess() {
			paid();
		}

		@Override
		public void onFailure(int code, String msg) {
			failed();
		}
	};

	/**
	 * The only place PAY_SUCCESS is set, reached only after the final write succeeds.
	 */
	private void paid() {
		dialog.dismiss();
		showToast("付款成功");
		setResult(BmobConstants.PAY_SUCCESS);
		finish();
	}

	/**
	 * Every caller runs after the pay call returned true, so the toast points the user to support
	 * while the result stays PAY_ESC.
	 */
	private void failed() {
		dialog.dismiss();
		showToast("网络超时，请联系客服处理已付款项");
		finish();
	}
}
