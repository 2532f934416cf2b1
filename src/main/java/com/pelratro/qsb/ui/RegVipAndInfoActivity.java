/*
 * Registers the current user as a yearly VIP member by preparing a payment and handing it to
 * PayActivity. The intent's "type" extra picks the button label, and only "super_vips" attaches a
 * click handler. A click builds an Order for the fixed price; createDetailAccount then reads the
 * user's balance, saves a new account record, and on success starts PayActivity with the order,
 * the balance and the record id before finishing this screen.
 */
package com.pelratro.qsb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.MyUtils;

import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 
 * 会员注册
 */
public class RegVipAndInfoActivity extends BaseActivity{
	@ViewInject(id = R.id.btn_sure)private Button btn_sure;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg_vips);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initView();
	}
	
	private void initView(){
		String type = getIntent().getStringExtra("type");
		String btn_value = null;
		if(type.equals("super_vips")){
			btn_value = "注册成VIP会员（金邦果）";
			btn_sure.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The button is disabled while the order is assembled; openingMember enables
					// it again before the account query starts.
					v.setEnabled(false);
					openingMember("399.0", "开通VIP会员/年（金邦果）", v);
				}
			});
		}
		initTopBarForLeft(btn_value);
		btn_sure.setText(btn_value);
	}
	

	

	
	/**
	 * 成为会员
	 * @param pays
	 * @param order_description
	 */
	private void openingMember(String pays , String order_description, final View v) {
		dialog.show();
		// Not cancelable, so the progress dialog stays up through the query and save callbacks.
		dialog.setCancelable(false);
		Order order = new Order();
		order.setOrder_title("注册会员");
		// The price string is parsed once, e.g. "399.0" gives 399.0, and used both as the order
		// principal and as the account record's amount; commission is set to zero.
		final Double tMoney = Double.valueOf(pays);
		order.setOrder_description(order_description);
		order.setOrder_benjin(tMoney);
		order.setOrder_commission(0.0);
		order.setUser(userManager.getCurrentUser(User.class));
		final Bundle bundle = new Bundle();
		final Intent intent = new Intent(activity,PayActivity.class);
		bundle.putSerializable("order", order);
		// The "opening" type travels with the serialized order to PayActivity.
		bundle.putString("type", "opening");
		intent.putExtras(bundle);
		v.setEnabled(true);
		createDetailAccount(tMoney, intent);
	}
	
	/**
	 * 会员创建流水
	 * @param tMoney
	 * @param intent
	 */
	private void createDetailAccount(final Double tMoney, final Intent intent) {
		getBmobQuery(userManager.getCurrentUserObjectId()).findObjects(activity,new FindListener<DetailAccount>() {

			@Override
			public void onSuccess(List<DetailAccount> arg0) {
				double money = 0.0;
				// The running total of the first record returned by getBmobQuery is taken as the
				// balance; no records means a balance of 0.0.
				if(arg0.size()==0){
					money = 0.0;
				}else {
					money = arg0.get(0).gettMoneyCount();
				}
				final DetailAccount tAccount = new DetailAccount();
				// The saved record carries the open_vip_error flag, the balance read above and the
				// payment amount.
				tAccount.setOpen_vip_error(true);
				tAccount.settMoneyCount(money);
				tAccount.setUser(userManager.getCurrentUser(User.class));
				tAccount.settMoney(tMoney);
				final double temMoney = money;
				tAccount.save(activity, new SaveListener() {
					@Override
					public void onSuccess() {
						// The dialog is dismissed only when the activity is not finishing and the
						// dialog is still showing; the same guard is used in both failure paths.
						if(!activity.isFinishing()&&dialog!=null&&dialog.isShowing())
							dialog.dismiss();
						// The balance goes through MyUtils.get2Double, and the saved record's
						// object id is passed as da_id.
						intent.putExtra("balance", MyUtils.get2Double(temMoney));
						intent.putExtra("da_id", tAccount.getObjectId());
						startActivity(intent);
						finish();
					}
					
					@Override
					public void onFailure(int code, String arg0) {
						CustomApplication.getInstance().insertErrorMsg(code, arg0);
						if(!activity.isFinishing()&&dialog!=null&&dialog.isShowing())
							dialog.dismiss();
						showToast("网络超时...");
					}
				});
				
			}

			@Override
			public void onError(int code, String arg0) {
				if(!activity.isFinishing()&&dialog!=null&&dialog.isShowing())
					dialog.dismiss();
				showToast("网络超时...");	
			}
		});
		
	}
}
