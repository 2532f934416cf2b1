package com.pelratro.qsb.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.update.AppVersion;

import com.pelratro.qsb.BaseFrament;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.ui.AboutGameActivity;
import com.pelratro.qsb.ui.CompleteListActivity;
import com.pelratro.qsb.ui.HaoDisActivity;
import com.pelratro.qsb.ui.MyOrderActivity;
import com.pelratro.qsb.ui.MyVoucherActivity;
import com.pelratro.qsb.ui.ReceiverOrderActivity;
import com.pelratro.qsb.ui.ReleaseIndentActivity;
import com.pelratro.qsb.ui.ShowReceiveUserListMsg;

import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class MyOrderFragment extends BaseFrament implements View.OnClickListener {
	@ViewInject(id = R.id.ll_release_orders)
	private LinearLayout ll_release_orders;
	@ViewInject(id = R.id.ll_see_my_order)
	private LinearLayout ll_see_my_order;
	@ViewInject(id = R.id.ll_receiver_order)
	private LinearLayout ll_receiver_order;
	@ViewInject(id = R.id.ll_complete_order)
	private LinearLayout ll_complete_order;
	@ViewInject(id = R.id.ll_receive_list)
	private LinearLayout ll_receive_list;
	@ViewInject(id = R.id.ll_my_voucher)
	private LinearLayout ll_my_voucher;
	@ViewInject(id = R.id.ll_about_game)
	private LinearLayout ll_about_game;
	@ViewInject(id = R.id.iv_order_msg_page)
	private ImageView iv_order_msg_page;
	@ViewInject(id = R.id.iv_receiver_msg_page)
	private ImageView iv_receiver_msg_page;
	@ViewInject(id = R.id.iv_complete_order_msg_page)
	private ImageView iv_complete_order_msg_page;
	@ViewInject(id = R.id.receive_order_msg_count)
	private TextView receive_order_msg_count;
	@ViewInject(id = R.id.daijin_juan)
	private ImageView daijin_juan;

	@ViewInject(id = R.id.how_dis)
	private LinearLayout how_dis;
	@ViewInject(id = R.id.v_line)
	private View v_line;

	public static boolean UPDATE = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mView == null) {
			mView = mInflater.inflate(R.layout.activity_order_manage,
					container, false);
			FinalActivity.initInjectedView(this, mView);
			initView();
		} else if (mView.getParent() != null) {
			((ViewGroup) mView.getParent()).removeView(mView);
		}
		return mView;
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		if (CustomApplication.getInstance().getSpUtil().getCompleteMark()) {
			iv_complete_order_msg_page.setVisibility(View.VISIBLE);
		} else {
			iv_complete_order_msg_page.setVisibility(View.INVISIBLE);
		}
		if (CustomApplication.getInstance().getSpUtil().getMyOrderMark()) {
			iv_order_msg_page.setVisibility(View.VISIBLE);
		} else {
			iv_order_msg_page.setVisibility(View.INVISIBLE);
		}
		if (CustomApplication.getInstance().getSpUtil().getReceiveOrderMark()) {
			iv_receiver_msg_page.setVisibility(View.VISIBLE);
		} else {
			iv_receiver_msg_page.setVisibility(View.INVISIBLE);
		}
		if (CustomApplication.getInstance().getSpUtil().getReceiveUserListMark()) {
			if (CustomApplication.reveive_user_list.size() == 0) {
				receive_order_msg_count.setVisibility(View.INVISIBLE);
			} else {
				receive_order_msg_count.setVisibility(View.VISIBLE);
				receive_order_msg_count.setText(CustomApplication.reveive_user_list.size()+"");
			}
		} else {
			receive_order_msg_count.setVisibility(View.INVISIBLE);
		}
		if(CustomApplication.getInstance().getSpUtil().getDaiJinJuanMark()){
			daijin_juan.setVisibility(View.VISIBLE);
		}else{
			daijin_juan.setVisibility(View.INVISIBLE);
		}


		UPDATE = false;
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.ll_release_orders:// 我的订单发布
			intent.setClass(act, ReleaseIndentActivity.class);
			break;
		case R.id.ll_see_my_order:// 查看我的订单
			intent.setClass(act, MyOrderActivity.class);
			break;
		case R.id.ll_receiver_order:// 接我的单
			intent.setClass(act, ReceiverOrderActivity.class);
			break;
		case R.id.ll_complete_order:// 完成订单
			intent.setClass(act, CompleteListActivity.class);
			break;
		case R.id.ll_receive_list:// 接单人列表
			intent.setClass(act, ShowReceiveUserListMsg.class);
			break;
		case R.id.ll_my_voucher:// 我的代金券
			intent.setClass(act, MyVoucherActivity.class);
			break;
		case R.id.ll_about_game:// 关于游戏
			intent.setClass(act, AboutGameActivity.class);
			break;
			case R.id.how_dis:
				intent.setClass(act, HaoDisActivity.class);
				break;
		}
		startActivity(intent);
	}

	private void initView() {
		initTopBarForOnlyTitle("我的订单管理");
		ll_see_my_order.setOnClickListener(this);
		ll_release_orders.setOnClickListener(this);
		ll_complete_order.setOnClickListener(this);
		ll_receiver_order.setOnClickListener(this);
		ll_receive_list.setOnClickListener(this);
		ll_my_voucher.setOnClickListener(this);
		ll_about_game.setOnClickListener(this);
		how_dis.setOnClickListener(this);
		BmobQuery<AppVersion> bmobQuery=new BmobQuery<>();
		bmobQuery.findObjects(act, new FindListener<AppVersion>() {
			@Override
			public void onSuccess(List<AppVersion> list) {
				if(list.size()>0){
					String strVersion=list.get(0).getVersion();
					if(!strVersion.contains("1.6.")){
						v_line.setVisibility(View.GONE);
						ll_about_game.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onError(int i, String s) {

			}
		});
	}
}
