/*
 * Lists the current user's orders in state 4 or 11, where the user is either the creator or the
 * receiver. Orders are fetched from Bmob 20 at a time, most recently updated first.
 * Pull-to-refresh resets paging and replaces the list, while load-more appends the next page.
 * Results pass through notifyAdapterHandler before reaching the adapter. A long press sets an
 * order to state 10 on the server and drops it locally, and a tap opens OrderFinishActivity with
 * that order. When scrolling stops past row 15, the title becomes a prompt that jumps back to the
 * top.
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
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
import com.pelratro.qsb.ui.view.HeaderLayout;
import com.pelratro.qsb.ui.view.NiftyDialogBuilder;
import com.pelratro.qsb.ui.view.SuperListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**已完成记录的页面
*/
public class CompleteListActivity extends BaseActivity {

	/**
	 * Text taken from the launching intent's "title" extra; it is passed to initTopBarForLeft
	 * every time the title is redrawn.
	 */
	private String Pre_title;
	private String title_name = "已完成记录";
	private CompleteOrderAdapter completeOrderAdapter;
	@ViewInject(id = R.id.lv_complete_data)
	private SuperListView mListView;
	
	/**
	 * Both this field and IDLE are written by OnListScrollListener and are never read in this
	 * class.
	 */
	public int mListScrollState;
	
	public boolean IDLE = true;
	/**
	 * True for the first load and for pull-to-refresh, false for load-more. getData reads it to
	 * reset paging, and the handler reads it to choose between replacing and appending.
	 */
	private boolean refresh = true;//判断是否刷新


   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_lists);
		
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		
		initView();
		
	}

	/**
	 * Only the prompt text attaches the click listener; tapping the header then scrolls to row 0
	 * and restores the normal title.
	 */
	private void initTitle(String titileName) {
		if (titileName.equals("点击我,返回至首条记录")) {
			mHeaderLayout = (HeaderLayout) findViewById(R.id.common_actionbar);
			mHeaderLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListView.setSelection(0);
					initTitle(title_name);
				}
			});
		}

		initTopBarForLeft(titileName,Pre_title,false);

	}
	
	private void initView() {

		Pre_title = getIntent().getStringExtra("title");
		initTopBarForLeft(title_name,Pre_title,false);
		
		
		dialogBuilder = NiftyDialogBuilder.getInstance(activity);
		
		completeOrderAdapter = new CompleteOrderAdapter(activity, new LinkedList<Order>());
		// Clears the app-wide complete mark as this page opens.
		CustomApplication.getInstance().getSpUtil().setCompleteMark(false);
		mListView.setAdapter(completeOrderAdapter);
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
		
		//实现长按事件的监听
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {

				// 弹dialog
				showDialog2("删除任务", "确定删除这条任务吗?", new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {

						// The list has a header at position 0, so adapter index = position - 1; a
						// long press on position 3 deletes index 2.
						Order order  = completeOrderAdapter.getList().get(position-1);
						// Deletion is a state change only. State 10 falls outside the 4/11 filter
						// in getData, so the order will not come back on a later load.
						order.setOrder_state(10);
						order.update(activity, new UpdateListener() {
							
							@Override
							public void onSuccess() {
								showToast("删除成功");
								completeOrderAdapter.remove(position-1);
								dialogBuilder.dismiss();
							}
							
							@Override
							public void onFailure(int arg0, String arg1) {
								showToast("删除失败");
								dialogBuilder.dismiss();
							}
						});
						
						
					}
				}, activity);
				return true;
			}
		});
		
		
		mListView.setOnScrollListener(new OnListScrollListener());
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				Intent item = new Intent();
				if (MyUtils.isClickAllowed()) {
					// 头部和底部不对应任何记录
					if(position >= 1 && completeOrderAdapter.getList().size()>position-1){
						item.setClass(activity,OrderFinishActivity.class);
						item.putExtra("finish_order",(Serializable) completeOrderAdapter.getList().get(position-1));
						startActivity(item);
					}
				}
			}
		});
		
		// The loading dialog is dismissed either in the handler or in onError.
		dialog.show();
		getData();


	}
	
	private void getData() {
		BmobQuery<Order> bmobQuery = new BmobQuery<Order>();
		if(refresh){
			// A refresh empties the list at once and restarts paging from 0.
			completeOrderAdapter.getList().clear();
			completeOrderAdapter.notifyDataSetChanged();
			page = 0;
		}
		
		List<BmobQuery<Order>> queries1 = new ArrayList<>();
		BmobQuery<Order> eq1 = new BmobQuery<Order>();
		// The two sub-queries are combined with OR: the current user is either the order's user or
		// its receive_user.
		eq1.addWhereEqualTo("user",userManager.getCurrentUserObjectId());
		queries1.add(eq1);
		BmobQuery<Order> eq2 = new BmobQuery<Order>();
		eq2.addWhereEqualTo("receive_user", userManager.getCurrentUserObjectId());
		queries1.add(eq2);
		bmobQuery.or(queries1);
		
		Integer[] states = new Integer[]{4,11};
		List<Integer> list = Arrays.asList(states);
		bmobQuery.addWhereContainedIn("order_state", list);
		
		// Post-increment: this request uses the current page and then advances it. Page 0 skips 0
		// and page 1 skips 20; page-- in onError undoes the step so the same page is asked for
		// again.
		bmobQuery.setSkip(page++ * 20);
		bmobQuery.setLimit(20);
		bmobQuery.order("-updatedAt");
		// Fetches the user and receive_user objects along with each order.
		bmobQuery.include("user,receive_user");
		bmobQuery.findObjects(this, new FindListener<Order>() {

			@Override
			public void onSuccess(List<Order> orderList) {

				Message message = new Message();
				message.what = 0;
				message.obj = orderList;
				notifyAdapterHandler.sendMessage(message);

			}

			@Override
			public void onError(int arg0, String arg1) {
				//错误码为9009时不作处理
				if (arg0 == 9009) {

				}else{
					page--;
					dialog.dismiss();
					showToast(getString(R.string.xlistview_load_error));
					mListView.finishRefresh();
					mListView.finishLoadMore();

				}
			}
		});
	}
	
	private Handler notifyAdapterHandler = new Handler() {

		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			List<Order> orderList = (List<Order>) msg.obj;
			if (orderList != null) {
				int news_size = orderList.size();

				// A short page marks the list as fully loaded. Exactly 20 rows leaves load-more
				// on, so if nothing follows, the next call returns an empty list and shows the
				// no-more hint.
				if(news_size < 20){
					mListView.setIsLoadFull(true);
				}else{
					mListView.setIsLoadFull(false);
				}
				
				if (news_size > 0) {
					// A refresh swaps in the new page as the whole list; load-more appends it.
					if (refresh) {
						showToast("数据更新成功");
						completeOrderAdapter.setList(orderList);
					} else {
						completeOrderAdapter.addAll(orderList);
					}
				} else {
					showToast(R.string.superlistview_header_hint_nomoremsg);
				}
				
				dialog.dismiss();
				mListView.finishRefresh();
				mListView.finishLoadMore();
			}else{
				showToast("没有数据了");
				mListView.finishRefresh();
				mListView.finishLoadMore();
			}
		};
	};
	
   @Override
protected void onResume() {
	super.onResume();
	
	//每次返回时刷新列表
	if (completeOrderAdapter != null) {
		// Redraws only the rows already held; no new query is sent.
		completeOrderAdapter.notifyDataSetChanged();
	}
}
	
   //Activity中的列表滚动监听事件
	private class OnListScrollListener implements AbsListView.OnScrollListener {

		/**
		 * Holds the index of the first visible row, not a page count.
		 */
		int page_num = 0;
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			page_num = firstVisibleItem;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mListScrollState = scrollState;
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				IDLE = true;
				// Checked each time scrolling stops; a first visible row of 16 or more shows the
				// prompt title, otherwise the normal title.
				if (page_num > 15) {
					initTitle("点击我,返回至首条记录");
				} else {
					initTitle(title_name);
				}
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				IDLE = false;
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				IDLE = false;
				break;
			}
		}
	}
	
}
