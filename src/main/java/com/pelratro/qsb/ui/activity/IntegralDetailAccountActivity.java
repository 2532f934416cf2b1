/*
 * Shows the details of one 牵手币 transaction, which the caller passes as a serializable
 * DetailAccount under the key "detailAccount". onCreate sets the layout, binds the annotated views
 * and calls initView. initView builds the number formatter, reads the record and picks a display
 * case from its flags. common(int) writes the type, direction and method labels, and common() then
 * fills the fields that every case shares. nf has to be ready before common() runs, because it
 * formats both amounts.
 */
package com.pelratro.qsb.ui.activity;

import android.os.Bundle;
import android.widget.RelativeLayout;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.tools.TimeUtil;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.text.NumberFormat;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 
 * @ClassName: IntegralDetailAccountActivity
 * @Description:牵手币交易详情
 * 
 */
public class IntegralDetailAccountActivity extends BaseActivity {

	@ViewInject(id = R.id.rl_order_title)
	private RelativeLayout rl_order_title;
	@ViewInject(id = R.id.tv_order_title)
	private BrandTextView tv_order_title;
	@ViewInject(id = R.id.tv_detail_account_type)
	private BrandTextView tv_detail_account_type;
	@ViewInject(id = R.id.tv_detail_account_time)
	private BrandTextView tv_detail_account_time;
	@ViewInject(id = R.id.tv_detail_account)
	private BrandTextView tv_detail_account;
	@ViewInject(id = R.id.tv_detail_account_money)
	private BrandTextView tv_detail_account_money;
	@ViewInject(id = R.id.tv_detail_account_method)
	private BrandTextView tv_detail_account_method;
	@ViewInject(id = R.id.tv_detail_account_last_money)
	private BrandTextView tv_detail_account_last_money;
	@ViewInject(id = R.id.tv_account_code)
	private BrandTextView tv_account_code;

	/**
	 * Read from the launching Intent in initView; the flag checks there dereference it, so the
	 * extra has to be present.
	 */
	private DetailAccount account;
	private NumberFormat nf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_integral_detail_account);
		try {
			// Must run after setContentView, because it fills each @ViewInject field by looking up
			// its id in the layout that was just inflated; if it throws, the activity is finished.
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initView();
	}

	private void initView() {
		initTopBarForLeft("交易详情");
		nf = NumberFormat.getNumberInstance();
		// Rounds amounts to at most two decimals, e.g. 3.14159 becomes "3.14"; grouping and
		// separators follow the default locale.
		nf.setMaximumFractionDigits(2);// 保留2位小数
		account = (DetailAccount) getIntent().getSerializableExtra("detailAccount");
		// A 牵手币 record without the exchange flag goes to case 1 (income), and one with the flag
		// goes to case 2 (expense); when isQsMoneyType is false no branch runs and the labels keep
		// their layout text.
		if (account.isQsMoneyType() && !account.isIntegral_exchange()) {
			common(1);
		} else if (account.isIntegral_exchange() && account.isQsMoneyType()) {
			common(2);
		} else if (account.isQsMoneyType() && account.isMonthly_bonus_points()) {
			common(3);
		} else if (account.isQsMoneyType() && account.isMonthly_bonus_points()) {
			common(4);
		}
	}

	/**
	 * Case 1 writes the income labels, and cases 2 to 4 share the expense labels from public_part;
	 * every handled case then fills the shared fields, and any other value sets nothing.
	 */
	private void common(int type) {
		switch (type) {
		case 1:
			tv_detail_account_type.setText("牵手币奖励");
			tv_detail_account.setText("收入");
			tv_detail_account_method.setText("牵手币收入");
			common();
			break;
		case 2:
			public_part();
			common();
			break;
		case 3:
			public_part();
			common();
			break;
		case 4:
			public_part();
			common();
			break;
		default:
			break;
		}
	}

	public void public_part() {
		tv_detail_account_type.setText("牵手币兑换");
		tv_detail_account.setText("支出");
		tv_detail_account_method.setText("牵手币支出");
	}

	private void common() {
		tv_detail_account_money.setText(nf.format(account.gettIntegral()) + "牵手币");
		// The record's createdAt string is parsed and re-rendered with the same "yyyy-MM-dd
		// HH:mm:ss" pattern through TimeUtil.
		tv_detail_account_time.setText(TimeUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss", TimeUtil.stringToDate(account.getCreatedAt(), "yyyy-MM-dd HH:mm:ss")));
		// The record's integral count fills the balance-after-transaction field, with the same
		// two-decimal format and 牵手币 suffix as the amount.
		tv_detail_account_last_money.setText(nf.format(account.gettIntegralCount()) + "牵手币");
		tv_account_code.setText(account.getObjectId());
	}
}
