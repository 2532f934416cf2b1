/*
 * Collects an order form, checks it, and builds an unpaid Order at the last known location. The
 * Order is then handed to ReleaseOrderLogicProcessing together with the progress dialog. The
 * spinner lists the CustomApplication.order_type names in order, so a selected position maps
 * straight back into orderTypes. When a result for request code 0 comes back, the screen finishes,
 * treating PAY_SUCCESS as published and any other code as unpaid.
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.BmobConstants;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.OrderType;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.logic_processing.ReleaseOrderLogicProcessing;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.ui.view.BrandEditText;
import com.pelratro.qsb.ui.view.BrandButtonText;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 发布订单：填写订单后保存为未付款订单，再去付款
 */
public class ReleaseIndentActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.et_order_title)
	private BrandEditText et_order_title;
	@ViewInject(id = R.id.et_order_description)
	private BrandEditText et_order_description;
	@ViewInject(id = R.id.et_order_address)
	private BrandEditText et_order_address;
	@ViewInject(id = R.id.et_order_phone)
	private BrandEditText et_order_phone;
	@ViewInject(id = R.id.et_order_commission)
	private BrandEditText et_order_commission;
	@ViewInject(id = R.id.et_order_benjin)
	private BrandEditText et_order_benjin;
	@ViewInject(id = R.id.rb_time_60)
	private RadioButton rb_time_60;
	@ViewInject(id = R.id.sp_order_type)
	private Spinner sp_order_type;
	@ViewInject(id = R.id.btn_release_order)
	private BrandButtonText btn_release_order;

	/**
	 * Starts empty so the spinner and the position check in onClick still work when the app has no
	 * cached order types.
	 */
	private List<OrderType> orderTypes = new ArrayList<OrderType>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_release_indent);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initTopBarForLeft("发布订单", getIntent().getStringExtra("title"), true);
		if (CustomApplication.order_type != null) {
			// Assigned by reference, so the spinner positions line up with the names built below
			// from this same list.
			orderTypes = CustomApplication.order_type;
		}
		List<String> names = new ArrayList<String>();
		for (OrderType orderType : orderTypes) {
			names.add(orderType.getType_name());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_order_type.setAdapter(adapter);
		btn_release_order.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String title = et_order_title.getText().toString().trim();
		String description = et_order_description.getText().toString().trim();
		String address = et_order_address.getText().toString().trim();
		String phone = et_order_phone.getText().toString().trim();
		String commission = et_order_commission.getText().toString().trim();
		String benjin = et_order_benjin.getText().toString().trim();
		// benjin is the only optional field; an empty value counts as 0 below.
		if (StringUtils.isEmpty(title) || StringUtils.isEmpty(description) || StringUtils.isEmpty(address)
				|| StringUtils.isEmpty(phone) || StringUtils.isEmpty(commission)) {
			showToast("请将订单信息填写完整");
			return;
		}
		// The location check comes before parsing, so every order that passes carries a point.
		if (CustomApplication.lastPoint == null) {
			showToast("正在定位，请稍后再试");
			return;
		}
		Order order = new Order();
		try {
			// Text that Double.valueOf rejects, such as "5元", lands in the catch with the same
			// message as an out-of-range amount.
			order.setOrder_commission(Double.valueOf(commission));
			order.setOrder_benjin(StringUtils.isEmpty(benjin) ? 0d : Double.valueOf(benjin));
		} catch (NumberFormatException e) {
			showToast("请输入正确的金额");
			return;
		}
		// Commission must be positive and benjin non-negative, so a commission of 0 is refused
		// while a benjin of 0 passes.
		if (order.getOrder_commission() <= 0 || order.getOrder_benjin() < 0) {
			showToast("请输入正确的金额");
			return;
		}
		User user = userManager.getCurrentUser(User.class);
		order.setOrder_title(title);
		order.setOrder_description(description);
		order.setOrder_address(address);
		order.setOrder_phone(phone);
		// The time type is 1 when the 60 option is checked and 0 otherwise.
		order.setOrder_timeType(rb_time_60.isChecked() ? 1 : 0);
		int position = sp_order_type.getSelectedItemPosition();
		// Guards against -1 (no selection) from an empty spinner; the order then has no type set.
		if (position >= 0 && position < orderTypes.size()) {
			order.setOrder_type(orderTypes.get(position).getType_code());
		}
		order.setLocation(CustomApplication.lastPoint);
		order.setUser(user);
		// 付款后才上线
		order.setOrder_state(BmobConstants.ORDER_NO_PAY_STATE);
		dialog.show();
		// The dialog is passed on below, and this screen never dismisses it itself.
		dialog.setCancelable(false);
		ReleaseOrderLogicProcessing.getInstance().useAlipayReleaseOrderInfo(user, order,
				BmobConstants.JIANGLI_MONEY, activity, dialog);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code other than PAY_SUCCESS, including the default canceled one, counts as
		// unpaid.
		if (requestCode == 0) {
			showToast(resultCode == BmobConstants.PAY_SUCCESS ? "订单发布成功" : "订单未支付，发布失败");
			finish();
		}
	}
}
