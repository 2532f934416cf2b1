/*
 * Lists the orders taken by the current user in pages of ten, newest update first, with
 * pull-to-refresh and load-more on a SuperListView. Both gestures call getData, and the refresh
 * flag tells it whether to clear the list and restart at page zero or append the next page.
 * Opening the screen also clears the receive-order mark and sets MyOrderFragment.UPDATE.
 */
package com.pelratro.qsb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.ReceiverOrderAdapter;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.fragment.MyOrderFragment;
import com.pelratro.qsb.view.SuperListView;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 
 * 我接单的列表取单中
 */
public class ReceiverOrderActivity extends BaseActivity {
	@ViewInject(id = R.id.lv_receiver_data)private SuperListView mListView;
	
	/**
	 * True means the next getData result replaces the list and resets paging; false means it is
	 * appended.
	 */
	private boolean refresh = true;
	
	private ReceiverOrderAdapter receiverOrderAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_receiver_list);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initView();
	}
	private void initView(){
		initTopBarForLeft("已接的订单");
		CustomApplication.getInstance().getSpUtil().setReceiveOrderMark(false);
		MyOrderFragment.UPDATE = true;
		receiverOrderAdapter = new ReceiverOrderAdapter(activity, new LinkedList<Order>());
		mListView.setAdapter(receiverOrderAdapter);
		mListView.setOnRefreshListener(new SuperListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				refresh = true;
				getData();
			}
		
		});
		mListView.setOnLoadMoreListener(new SuperListView.OnLoadMoreListener() {
			
			@Override
			public void onLoadMore() {
				refresh = false;
				getData();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(activity, BindingOrderActivity.class);
				// Row 0 maps to no order, so orders are read at position - 1; tapping row 0 opens
				// BindingOrderActivity without an order extra.
				if(position!=0){
					intent.putExtra("order", (Serializable)receiverOrderAdapter.getList().get(position-1));
				}
				startActivity(intent);
			}
		});
		dialog.show();
		getData();
	}
	
	private void getData(){
		BmobQuery<Order> bmobQuery = new BmobQuery<Order>();
		if(refresh){
			receiverOrderAdapter.getList().clear();
			page = 0;
		}
		// Only orders whose receive_user contains the current user's object id and whose
		// order_state is 5 or 2 are fetched.
		bmobQuery.addWhereContains("receive_user", userManager.getCurrentUserObjectId());
		Integer[] list = new Integer[]{5, 2};
		bmobQuery.addWhereContainedIn("order_state", Arrays.asList(list));
		// Skip uses the page value before it is incremented: page 0 skips 0 rows, the next load
		// skips 10, the one after skips 20.
		bmobQuery.setSkip(page++*10);
		bmobQuery.setLimit(10);
		bmobQuery.order("-updatedAt");
		bmobQuery.include("user");
		bmobQuery.findObjects(activity,new FindListener<Order>() {

			@Override
			public void onSuccess(List<Order> objects) {
				int length = objects.size();
				// A page shorter than ten rows, including an empty one, marks the list as fully
				// loaded so load-more stops.
				if(length < 10 ){
					mListView.setIsLoadFull(true);
				} else {
					mListView.setIsLoadFull(false);
				}
				if (length > 0){
					if(refresh){
						receiverOrderAdapter.setList(objects);
					} else {
						receiverOrderAdapter.addAll(objects);
					}
				} else {
					showToast(R.string.superlistview_header_hint_nomoremsg);
				}
				dialog.dismiss();
				mListView.finishRefresh();
				mListView.finishLoadMore();
			}
			@Override
			public void onError(int code, String arg0) {
				// An error with code 9009 leaves the dialog and both list spinners as they are;
				// any other code ends them and shows a load error.
				if (code != 9009) {
					dialog.dismiss();
					showToast(getString(R.string.xlistview_load_error));
					mListView.finishRefresh();
					mListView.finishLoadMore();
				}
			}
		});
	}
	@Override
	protected void onResume() {
		// Only redraws the rows already held by the adapter; no new query is made on resume.
		super.onResume();
		if(receiverOrderAdapter != null){
			receiverOrderAdapter.notifyDataSetChanged();
		}
	}
}
