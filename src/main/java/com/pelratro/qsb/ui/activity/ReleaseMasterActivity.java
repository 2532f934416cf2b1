/*
 * Follows the order-form pattern, but for a master listing. All four fields are required, benjin
 * is the deposit and must be positive, and the Order gets type IS_MASTER_STATE with zero
 * commission. The Order and the dialog go to
 * ReleaseMasterLogicProcessing.checkUserReleaseMasterCount. A later result for request code 0
 * decides the toast and finishes the screen.
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.BmobConstants;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.logic_processing.ReleaseMasterLogicProcessing;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.ui.view.BrandEditText;
import com.pelratro.qsb.ui.view.BrandButtonText;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 发布达人：交保证金后显示
 */
public class ReleaseMasterActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.et_master_occupation)
	private BrandEditText et_master_occupation;
	@ViewInject(id = R.id.et_master_description)
	private BrandEditText et_master_description;
	@ViewInject(id = R.id.et_master_benjin)
	private BrandEditText et_master_benjin;
	@ViewInject(id = R.id.et_master_address)
	private BrandEditText et_master_address;
	@ViewInject(id = R.id.btn_release_master)
	private BrandButtonText btn_release_master;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_release_master);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initTopBarForLeft("发布达人", getIntent().getStringExtra("title"), true);
		btn_release_master.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String occupation = et_master_occupation.getText().toString().trim();
		String description = et_master_description.getText().toString().trim();
		String benjin = et_master_benjin.getText().toString().trim();
		String address = et_master_address.getText().toString().trim();
		if (StringUtils.isEmpty(occupation) || StringUtils.isEmpty(description) || StringUtils.isEmpty(benjin)
				|| StringUtils.isEmpty(address)) {
			showToast("请将达人信息填写完整");
			return;
		}
		if (CustomApplication.lastPoint == null) {
			showToast("正在定位，请稍后再试");
			return;
		}
		Order order = new Order();
		try {
			// Non-numeric input and values of 0 or below share one message.
			order.setOrder_benjin(Double.valueOf(benjin));
		} catch (NumberFormatException e) {
			showToast("请输入正确的保证金");
			return;
		}
		if (order.getOrder_benjin() <= 0) {
			showToast("请输入正确的保证金");
			return;
		}
		order.setOrder_title(occupation);
		order.setOrder_description(description);
		order.setOrder_address(address);
		// With commission fixed at 0, PayActivity's commission-plus-benjin sum for this order is
		// the deposit alone: benjin 50 gives 50.0.
		order.setOrder_commission(0d);
		order.setOrder_type(BmobConstants.IS_MASTER_STATE);
		order.setLocation(CustomApplication.lastPoint);
		order.setUser(userManager.getCurrentUser(User.class));
		dialog.show();
		// The dialog is passed on below, and this screen never dismisses it itself.
		dialog.setCancelable(false);
		ReleaseMasterLogicProcessing.getInstance().checkUserReleaseMasterCount(activity, order, dialog);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// PAY_SUCCESS means published; any other code means the deposit was not paid.
		if (requestCode == 0) {
			showToast(resultCode == BmobConstants.PAY_SUCCESS ? "达人发布成功" : "保证金未支付，发布失败");
			finish();
		}
	}
}
