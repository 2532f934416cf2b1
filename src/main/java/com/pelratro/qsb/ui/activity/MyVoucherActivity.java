/*
 * Shows the current user's orders in state 12 as a paged list that loads on pull-to-refresh and on
 * load-more, using a Bmob query. Both listeners set the Refresh flag and call getData. getData
 * clears the list on a refresh, asks for 20 rows after those already shown, and posts the result
 * to notifyAdapterHandler. The handler appends the rows, marks the list full when a page is short,
 * and ends both loading indicators. onResume starts a refresh whenever the list view exists. A
 * long press sets the order's state to 10, and a tap opens OrderFinishActivity with that order.
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.CompleteOrderAdapter;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.ui.view.NiftyDialogBuilder;
import com.pelratro.qsb.ui.view.SuperListView;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class MyVoucherActivity extends BaseActivity{
	/**
	 * True makes the next getData replace the list, false makes it append. It starts true, so the
	 * first load (from onResume) begins from an empty list.
	 */
	private boolean Refresh=true;
	private CompleteOrderAdapter completeOrderAdapter;

	@ViewInject(id = R.id.lv_complete_data)
	private SuperListView mListView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voucher);
		try { FinalActivity.initInjectedView(this); } catch (Throwable e) { finish(); }
		initView();
	}

	private void initView() {
		initTopBarForLeft("我的代金券");
		// Resets the app-wide DaiJinJuan mark in shared preferences as soon as this screen is set
		// up.
		CustomApplication.getInstance().getSpUtil().setDaiJinJuanMark(false);
		dialogBuilder = NiftyDialogBuilder.getInstance(activity);
		completeOrderAdapter = new CompleteOrderAdapter(activity,
				new LinkedList<Order>());
		mListView.setAdapter(completeOrderAdapter);
		mListView.setOnRefreshListener(new SuperListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				Refresh=true;
				getData();
			}
		});
		mListView.setOnLoadMoreListener(new SuperListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				Refresh=false;
				getData();
			}
		});
		mListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {
						showDialog2("删除任务", "确定删除这条任务吗?",
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// List positions are one ahead of adapter indexes, so a
										// long press at position 3 reads index 2.
										Order order = completeOrderAdapter
												.getList().get(position - 1);
										// The order is not deleted. Its state becomes 10, which no
										// longer matches the state-12 query, and the row leaves
										// the adapter only after the server confirms.
										order.setOrder_state(10);
										order.update(activity,
												new UpdateListener() {

													@Override
													public void onSuccess() {
														showToast("删除成功");
														completeOrderAdapter
																.remove(position - 1);
														dialogBuilder.dismiss();
													}

													@Override
													public void onFailure(
															int code, String msg) {
														showToast("删除失败");
														dialogBuilder.dismiss();
													}
												});
									}
								}, activity);
						// Returning true consumes the long click.
						return true;
					}
				});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (MyUtils.isClickAllowed()) {
					// Checks the index first: with 5 rows, position 6 gives index 5, which fails
					// because 5 > 5 is false.
					if (completeOrderAdapter.getList().size() > position - 1) {
						Intent intent = new Intent();
						intent.setClass(activity, OrderFinishActivity.class);
						intent.putExtra("finish_order", (Serializable) completeOrderAdapter
								.getList().get(position - 1));
						startActivity(intent);
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// mListView stays null if view injection failed in onCreate, which then only calls finish.
		if (mListView != null)
			mListView.refresh();
	}

	private void getData() {
		if (Refresh) {
			completeOrderAdapter.getList().clear();
			completeOrderAdapter.notifyDataSetChanged();
			// Paging does not use page. The skip below comes from the list size, which is zero
			// right after this clear.
			page=0;
		}
		BmobQuery<Order> bmobQuery = new BmobQuery<Order>();
		bmobQuery.addWhereEqualTo("order_state", 12);
		bmobQuery.addWhereEqualTo("receive_user",
				userManager.getCurrentUserObjectId());
		bmobQuery.order("-updatedAt");
		bmobQuery.setLimit(20);
		// Skips the rows already shown. After two full pages this is 40, and after a refresh it is
		// 0.
		bmobQuery.setSkip(completeOrderAdapter.getList().size());
		// Loads the user and receive_user pointers with each order, so the adapter and detail
		// screen get those objects filled in.
		bmobQuery.include("user,receive_user");
		bmobQuery.findObjects(this, new FindListener<Order>() {

			@Override
			public void onSuccess(List<Order> orders) {
				Message msg = new Message();
				msg.what = 0;
				msg.obj = orders;
				// Hands the rows to a Handler created on the main thread, so the adapter and list
				// view are only touched there.
				notifyAdapterHandler.sendMessage(msg);
			}

			@Override
			public void onError(int code, String msg) {
				showToast(getString(R.string.xlistview_load_error));
				mListView.finishRefresh();
				mListView.finishLoadMore();
			}
		});
	}

	private Handler notifyAdapterHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			List<Order> orders = (List<Order>) msg.obj;
			if (orders != null) {
				int length = orders.size();
				// 20 is the page size, so a shorter page means nothing is left. For example, 13
				// rows set the list as fully loaded.
				if (length < 20) {
					mListView.setIsLoadFull(true);
				} else {
					mListView.setIsLoadFull(false);
				}
				if (length > 0) {
					completeOrderAdapter.addAll(orders);
					showToast(R.string.superlistview_header_hint_success);
				} else {
					showToast(R.string.superlistview_header_hint_nomoremsg);
				}
				mListView.finishRefresh();
				mListView.finishLoadMore();
			} else {
				// A null result is treated like an empty page, and both indicators still end.
				showToast("没有数据了");
				mListView.finishRefresh();
				mListView.finishLoadMore();
			}
		};
	};
}
