/*
 * Lets the user withdraw money from the account balance. onCreate picks the withdrawal notice by
 * VIP level and loads the balance and points total from the server; until that answer arrives
 * balance stays null and onClick refuses to go on. onClick checks the form and the level's limit,
 * then builds a Cash request and a DetailAccount entry holding the new balance. It hands both,
 * with the progress dialog, to CashLogicProcessing.
 */
package com.pelratro.qsb.ui.activity;

import android.os.Bundle;
import android.view.View;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.listener.FindListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.BmobConstants;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.Cash;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.logic_processing.CashLogicProcessing;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.ui.view.BrandEditText;
import com.pelratro.qsb.ui.view.BrandButtonText;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 提现（type = "out_money"）：提到支付宝账户
 */
public class EditPasswordNumberActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.tv_cash_balance)
	private BrandTextView tv_cash_balance;
	@ViewInject(id = R.id.tv_cash_notify)
	private BrandTextView tv_cash_notify;
	@ViewInject(id = R.id.et_cash_account)
	private BrandEditText et_cash_account;
	@ViewInject(id = R.id.et_cash_name)
	private BrandEditText et_cash_name;
	@ViewInject(id = R.id.et_cash_money)
	private BrandEditText et_cash_money;
	@ViewInject(id = R.id.btn_cash)
	private BrandButtonText btn_cash;

	private User user;
	private String level;
	private Double balance;
	private Double tIntegralCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_password_number);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initTopBarForLeft("提现");
		user = userManager.getCurrentUser(User.class);
		// A user with no level counts as non-VIP; any level other than VIP1 and VIP2 gets the
		// non-VIP notice.
		level = user.getUser_level() == null ? BmobConstants.NO_VIP_LEVEL : user.getUser_level();
		switch (level) {
		case BmobConstants.VIP1_LEVEL:
			tv_cash_notify.setText(BmobConstants.NO_SUPER_VIP_CASH_NOTIFY);
			break;
		case BmobConstants.VIP2_LEVEL:
			tv_cash_notify.setText(BmobConstants.SUPER_VIP_CASH_NOTIFY);
			break;
		default:
			tv_cash_notify.setText(BmobConstants.NO_VIP_CASH_NOTIFY);
			break;
		}
		btn_cash.setOnClickListener(this);
		getUserBalance();
	}

	private void getUserBalance() {
		dialog.show();
		getBmobQuery(user.getObjectId()).findObjects(activity, new FindListener<DetailAccount>() {

			@Override
			public void onSuccess(List<DetailAccount> accounts) {
				dialog.dismiss();
				// No account record means a balance of 0; only the first record returned is read,
				// and a missing points total also becomes 0 so it can be copied into the new
				// entry.
				balance = 0d;
				tIntegralCount = 0d;
				if (accounts.size() > 0) {
					balance = accounts.get(0).gettMoneyCount();
					tIntegralCount = accounts.get(0).gettIntegralCount();
				}
				if (tIntegralCount == null) {
					tIntegralCount = 0d;
				}
				tv_cash_balance.setText(String.valueOf(balance));
			}

			@Override
			public void onError(int code, String msg) {
				dialog.dismiss();
				showToast("网络超时...");
			}
		});
	}

	@Override
	public void onClick(View v) {
		String account = et_cash_account.getText().toString().trim();
		String name = et_cash_name.getText().toString().trim();
		String str_money = et_cash_money.getText().toString().trim();
		if (balance == null) {
			showToast("正在获取余额，请稍后");
			return;
		}
		if (StringUtils.isEmpty(account) || StringUtils.isEmpty(name) || StringUtils.isEmpty(str_money)) {
			showToast("请将提现信息填写完整");
			return;
		}
		double money;
		try {
			money = Double.valueOf(str_money);
		} catch (NumberFormatException e) {
			showToast("请输入正确的金额");
			return;
		}
		// Zero, negative and unparseable amounts are all rejected with the same message.
		if (money <= 0) {
			showToast("请输入正确的金额");
			return;
		}
		if (money > balance) {
			showToast("余额不足");
			return;
		}
		// Only non-VIP and VIP1 users have a per-withdrawal cap here; VIP2 has none in this
		// method.
		if (BmobConstants.NO_VIP_LEVEL.equals(level) && money > BmobConstants.NNVIP_MAX_CASH_MONEY) {
			showToast(BmobConstants.NO_VIP_CASH_NOTIFY);
			return;
		}
		if (BmobConstants.VIP1_LEVEL.equals(level) && money > BmobConstants.VIP_MAX_CASH_MONEY) {
			showToast(BmobConstants.NO_SUPER_VIP_CASH_NOTIFY);
			return;
		}
		// Rounded half up to cents: a balance of 1.0 less 0.9 gives 0.09999999999999998 in double
		// and is stored as 0.1.
		Double last_balance = MyUtils.get2Double(balance - money);
		Cash cash = new Cash();
		cash.setUser(user);
		cash.setCash_number(money);
		cash.setCash_account(account);
		cash.setName(name);
		cash.setIs_need_cash(true);
		// The ledger entry records the withdrawal amount and the balance after it, with no points
		// change and the points total carried over.
		DetailAccount detailAccount = new DetailAccount();
		detailAccount.setUser(user);
		detailAccount.setCash(true);
		detailAccount.setAccountAmountType(true);
		detailAccount.settMoney(money);
		detailAccount.settMoneyCount(last_balance);
		detailAccount.settIntegral(0d);
		detailAccount.settIntegralCount(tIntegralCount);
		List<BmobObject> bmobObjects = new ArrayList<BmobObject>();
		bmobObjects.add(cash);
		bmobObjects.add(detailAccount);
		dialog.show();
		// The dialog can't be cancelled while the request runs, and it is passed on with the
		// request.
		dialog.setCancelable(false);
		// 账户已写入提现记录；CashLogicProcessing 只把 account 参数作为 cash_num（提现金额）交给提现成功页
		if (BmobConstants.VIP2_LEVEL.equals(level)) {
			// VIP2 users go through isVipCash; every other level goes through doCash with the
			// level passed in.
			CashLogicProcessing.getInstance().isVipCash(activity, str_money, str_money, last_balance, bmobObjects,
					user, tv_cash_balance, dialog);
		} else {
			CashLogicProcessing.getInstance().doCash(activity, user, bmobObjects, str_money, str_money, last_balance,
					level, tv_cash_balance, dialog);
		}
	}
}
