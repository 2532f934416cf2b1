/*
 * Shows the order management menu: seven rows that each open an order or master screen, plus
 * badges showing which sections have unseen changes. Badge visibility is read from flags in
 * CustomApplication's preference helper each time the fragment resumes, and the receive-list badge
 * also shows how many entries CustomApplication.reveive_user_list holds. The host MainActivity is
 * kept in a static field that getInstance or the one-argument constructor must set before onResume
 * runs, since onResume uses it to set the title.
 */
package com.pelratro.qsb.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelratro.qsb.BaseFrament;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.ui.activity.CompleteListActivity;
import com.pelratro.qsb.ui.activity.MainActivity;
import com.pelratro.qsb.ui.activity.MyMasterActivity;
import com.pelratro.qsb.ui.activity.MyOrderActivity;
import com.pelratro.qsb.ui.activity.ReceiverOrderActivity;
import com.pelratro.qsb.ui.activity.ReleaseIndentActivity;
import com.pelratro.qsb.ui.activity.ReleaseMasterActivity;
import com.pelratro.qsb.ui.activity.ShowReceiveUserListMsg;
import com.pelratro.qsb.ui.view.BrandTextView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * @ClassName: MyOrderFragment
 * @Description: 订单管理模块
 */
@SuppressLint("ValidFragment")
public class MyOrderFragment extends BaseFrament implements View.OnClickListener{

	/** 我的达人 */
	@ViewInject(id = R.id.ll_has_master)
	private LinearLayout ll_has_master;

	/** 发布达人 */
	@ViewInject(id = R.id.ll_release_muster)
	private LinearLayout ll_release_muster;

	/** 我的订单 */
	@ViewInject(id = R.id.ll_see_my_order)
	private LinearLayout ll_see_my_order;

	/** 发布订单 */
	@ViewInject(id = R.id.ll_release_orders)
	private LinearLayout ll_release_orders;

	/**
	 * Marker shown when the completed-orders flag is set.
	 */
	@ViewInject(id = R.id.iv_complete_order_msg_page)
	private ImageView iv_complete_order_msg_page;
	
	@ViewInject(id = R.id.iv_order_msg_page)
	private ImageView iv_order_msg_page;
	
	@ViewInject(id = R.id.iv_receiver_msg_page)
	private ImageView iv_receiver_msg_page;
	
	@ViewInject(id = R.id.ll_complete_order)
	private LinearLayout ll_complete_order;//完成订单
	
	@ViewInject(id = R.id.v_line)
	private View v_line;//分隔线
	
	@ViewInject(id = R.id.ll_receive_list)
	private LinearLayout ll_receive_list;
	
	@ViewInject(id = R.id.receive_order_msg_count)
	private BrandTextView receive_order_msg_count;
	
	@ViewInject(id = R.id.ll_receiver_order)
	private LinearLayout ll_receiver_order;//接单人接取订单
	

	/**
	 * Static, so every instance shares the activity most recently passed to getInstance or the
	 * constructor.
	 */
	static MainActivity main;
	
	/**
	 * Set to false on each resume; nothing in this class sets it back to true.
	 */
	public static boolean UPDATE = true;
	
	String title_name = "订单管理";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates and wires the views once; later calls reuse the view after detaching it from
		// its old parent.
		if (mView == null) {
			mView = mInflater.inflate(R.layout.fragment_order, container,
					false);
			FinalActivity.initInjectedView(this, mView);
			initView();
		} else {
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (parent != null) {
				parent.removeView(mView);
			}
		}
		return mView;
	}

	public MyOrderFragment() {

	}

	/**
	 * Sets the shared static main, not a field of the new instance.
	 */
	public static MyOrderFragment getInstance(MainActivity context) {
		MyOrderFragment fileViewFragment = new MyOrderFragment();
		main = context;
		return fileViewFragment;
	}

	public MyOrderFragment(MainActivity context) {
		main = context;
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		// The right-hand button and list arguments are null and 0, so this title has no popup
		// action.
		main.initTitle(title_name, "", true, null, 0, null);
		if(CustomApplication.getInstance().getSpUtil().getCompleteMark()){
			iv_complete_order_msg_page.setVisibility(View.VISIBLE);
		} else {
			iv_complete_order_msg_page.setVisibility(View.INVISIBLE);
		}
		
		if(CustomApplication.getInstance().getSpUtil().getMyOrderMark()){
			iv_order_msg_page.setVisibility(View.VISIBLE);
		} else {
			iv_order_msg_page.setVisibility(View.INVISIBLE);
		}
		
		if(CustomApplication.getInstance().getSpUtil().getReceiveOrderMark()){
			iv_receiver_msg_page.setVisibility(View.VISIBLE);
		} else {
			iv_receiver_msg_page.setVisibility(View.INVISIBLE);
		}
		// The count badge needs both the flag and a non-empty list; with 3 entries it shows "3",
		// with none it stays hidden even if the flag is set.
		if(CustomApplication.getInstance().getSpUtil().getReceiveUserListMark()){
			if(CustomApplication.reveive_user_list.size() == 0){
				receive_order_msg_count.setVisibility(View.INVISIBLE);
			} else {
				receive_order_msg_count.setVisibility(View.VISIBLE);
				receive_order_msg_count.setText(CustomApplication.reveive_user_list.size()+"");
			}
			
		} else {
			receive_order_msg_count.setVisibility(View.INVISIBLE);
		}
		
		UPDATE = false;
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Every target screen receives this fragment's title as the "title" extra.
		Intent intent = new Intent();
		intent.putExtra("title", title_name);
		switch (v.getId()) {
		// 发布订单
		case R.id.ll_release_orders:
			intent.setClass(act, ReleaseIndentActivity.class);
			break;
		// 发布达人
		case R.id.ll_release_muster:
			intent.setClass(act, ReleaseMasterActivity.class);
			break;
		// 我的订单
		case R.id.ll_see_my_order:
			intent.setClass(act, MyOrderActivity.class);
			break;
		// 我的达人
		case R.id.ll_has_master:
			intent.setClass(act, MyMasterActivity.class);
			break;
		// 我的接单
		case R.id.ll_receiver_order:
			intent.setClass(act, ReceiverOrderActivity.class);
			break;
		//完成订单
		case R.id.ll_complete_order:
			intent.setClass(act, CompleteListActivity.class);
			break;
		//接单人列表
		case R.id.ll_receive_list:
			intent.setClass(act,ShowReceiveUserListMsg.class);
			break;
		}
		startActivity(intent);
	}

	/**
	 * 
	 * @Title: initView
	 * @return void
	 */
	private void initView() {
		// Registers this fragment as the click handler for all seven rows handled in onClick.
		ll_has_master.setOnClickListener(this);
		ll_release_muster.setOnClickListener(this);
		ll_see_my_order.setOnClickListener(this);
		ll_release_orders.setOnClickListener(this);
		ll_complete_order.setOnClickListener(this);
		ll_receiver_order.setOnClickListener(this);
		ll_receive_list.setOnClickListener(this);
	}
}
