/*
 * Shows the current user's money balance and points, and links to the history and withdrawal
 * screens. On each return to the screen, onResume refetches the newest DetailAccount record and
 * formats its two totals with at most two decimals. It also stores the balance in
 * CustomApplication.balance. Each of the three rows starts a different activity, and the
 * withdrawal row passes type "out_money".
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.ui.view.BrandTextView;
import com.pelratro.qsb.ui.view.NiftyDialogBuilder;

import java.text.NumberFormat;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class SetMyMoneyActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Created in initView, which runs before onResume, so the query callback can use it. It is
	 * capped at two fraction digits, e.g. 3.14159 becomes "3.14".
	 */
	private NumberFormat nf;
	@ViewInject(id = R.id.ll_my_out_money)
	LinearLayout ll_my_out_money;
	@ViewInject(id = R.id.ll_my_money_list)
	LinearLayout ll_my_money_list;
	@ViewInject(id = R.id.ll_my_integral_list)
	LinearLayout ll_my_integral_list;
	@ViewInject(id = R.id.tv_mymoney)
	private BrandTextView tv_mymoney;
	@ViewInject(id = R.id.tv_jifen)
	private BrandTextView tv_jifen;

	private Typeface tf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_my_money);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}

		initView();
	}

	private void initView() {
		initTopBarForLeft("个人账户");
		nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(2);
		// 设置快速提示框对象
		dialogBuilder = NiftyDialogBuilder.getInstance(activity);

		ll_my_out_money.setOnClickListener(this);
		ll_my_integral_list.setOnClickListener(this);
		ll_my_money_list.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		getUserBalance();
		super.onResume();
	}

	/**
	 * 获取用户余额
	 */
	private void getUserBalance() {

		BmobQuery<DetailAccount> query = new BmobQuery<DetailAccount>();
		// Sorting by newest creation time with a limit of one makes the single result the latest
		// account entry. Its counts are taken as the current totals.
		query.order("-createdAt");
		query.setLimit(1); // 设置查询的数量，结合skip()一起使用可以做到分页功能
		query.addWhereEqualTo("user",
				userManager.getCurrentUserObjectId());
		query.include("user");
		// Under this policy the callback can fire twice, once with cached data and again with the
		// network result, so the labels may update twice.
		query.setCachePolicy(BmobQuery.CachePolicy.CACHE_THEN_NETWORK);
		query.findObjects(activity, new FindListener<DetailAccount>() {

			@Override
			public void onSuccess(List<DetailAccount> object) {

				Double tBalance = 0d,tIntegral = 0d;
				// With no record yet, both totals stay 0. A record whose fields are null is also
				// shown as 0, e.g. "0元".
				if (object.size() >0) {
					DetailAccount account = object.get(0);
					tBalance = account.gettMoneyCount();
					tIntegral = account.gettIntegralCount();	
				}
				
				if (tIntegral == null) {
					tIntegral = 0d;
				}
				if (tBalance == null) {
					tBalance = 0d;
				}
				
				tv_mymoney.setText(nf.format(tBalance) + "元");
				tv_jifen.setText(nf.format(tIntegral) + "牵手币");
				CustomApplication.balance = tBalance;
			}

			// Failures are ignored, so the labels keep whatever they last showed.
			@Override
			public void onError(int code, String arg1) {

				
			}
		});
	}

	@Override
	public void onClick(View v) {

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.ll_my_money_list:
			intent.setClass(activity, MyMoneyListActivity.class);
			break;
		case R.id.ll_my_integral_list:
			intent.setClass(activity, MyIntegralListActivity.class);
			break;
		case R.id.ll_my_out_money:
			bundle.putString("type", "out_money");
			intent.putExtras(bundle);

			intent.setClass(activity, EditPasswordNumberActivity.class);

			break;
		default:
			break;

		}
		startActivity(intent);
	}

}
