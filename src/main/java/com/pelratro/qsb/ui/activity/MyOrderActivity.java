/*
 * Lists the current user's orders in a pull-to-refresh list, 20 per page, using a Bmob query that
 * getData builds and pages with the Refresh flag and the inherited page counter. Results go
 * through notifyAdapterHandler, which appends them to the adapter, ends the spinners and dismisses
 * the progress dialog shown when the screen opens. Tapping an order opens ShowOrderActivity for a
 * result, first fetching the receiving user when one is set. onActivityResult then applies the
 * returned state change or deletion to that row in place. A scroll listener swaps the title to a
 * return-to-top prompt when the list rests far down.
 */
package com.pelratro.qsb.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.MyListOrderAdapter;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.ui.view.HeaderLayout;
import com.pelratro.qsb.ui.view.SuperListView;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

@SuppressLint({"NewApi", "HandlerLeak"})
public class MyOrderActivity extends BaseActivity{
 
	@ViewInject(id=R.id.lv_my_order_data)
	private SuperListView mListView;
	private MyListOrderAdapter listOrderAdapter;
	// Title passed in by the caller as the "title" extra; it is forwarded to the top bar with each
	// title change.
	private String Pre_title;
	// 头部显示
	private String title_name="我的订单";
	private int mListScrollState;
	protected boolean IDLE = true;
	// True for the first load and pull-to-refresh, false for load-more; getData clears the list
	// and restarts paging only when it is true.
	private boolean Refresh=true;
	
	private User user;

	
	// The return-to-top title also makes the header clickable: a tap jumps to position 0 and
	// restores the normal title. Both titles are sent to the top bar together with Pre_title.
	private void initTitle(String titileName) {
		 if(titileName.equals("点击我,返回至首条记录")){
				mHeaderLayout = (HeaderLayout) findViewById(R.id.common_actionbar);
				mHeaderLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					      // --------------点击后操作处--------------
						mListView.setSelection(0);
						// 标题显示
						initTitle(title_name);
					}
				});
			}
		initTopBarForLeft(titileName,Pre_title, false); 
	 }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order);
		Intent intent = getIntent();
		Pre_title = intent.getStringExtra("title");
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		
		initTopBarForLeft(title_name,Pre_title, false);
		initView();
	}
	
	private void initView() {
		// Clears the my-order mark through the application's getSpUtil helper and sends a
		// broadcast for this page before loading.
		CustomApplication.getInstance().getSpUtil().setMyOrderMark(false);
	    sendBroadcast("order_manage_page");
        
		// Shown until the first query returns; it is dismissed by the handler or by onError.
		dialog.show();
		listOrderAdapter = new MyListOrderAdapter(activity, new LinkedList<Order>());
		mListView.setAdapter(listOrderAdapter);

		// 下拉刷新操作
		mListView.setOnRefreshListener(new SuperListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Refresh=true;
				getData();
			}
		});
		
		// 加载更多操作
		mListView.setOnLoadMoreListener(new SuperListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				Refresh=false;
				getData();
			}
		});
		// 滚动操作
		mListView.setOnScrollListener(new OnListScrollListener());
			
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View itemView,
					int position, long id) {
				
				 // Clicks are throttled. Adapter indices trail list positions by one, so position
				 // 1 maps to order 0, and positions past the loaded rows are ignored.
				 if(MyUtils.isClickAllowed()){
					 
	                  if(listOrderAdapter.getList().size()>position-1){
	                      
	                      final Order order=listOrderAdapter.getList().get(position-1);
	                      // Orders in state 8 only show a toast and never open the detail screen.
	                      if(order.getOrder_state()==8){
	                    	  showToast("这是红包");
	                      }else{
	                          
	                    	  final Intent intent = new Intent(activity, ShowOrderActivity.class);
	            				final Bundle mBundle = new Bundle();
	            				mBundle.putSerializable("order", order);
	            				// The adapter index is sent along so onActivityResult can update
	            				// the same row.
	            				mBundle.putInt("position", position-1);
	            				
	            				if (null != order.getReceive_user()) {
	            					// 查询接单用户后再打开订单详情
		            				userManager.queryUser(order.getReceive_user().getUsername(), new FindListener<User>() {

		            					@Override
		            					public void onSuccess(List<User> users) {
		            						user = users.get(0);
		            						mBundle.putSerializable("receive_user", user);
		            						intent.putExtras(mBundle);
		            						
		            						itemView.setEnabled(true);
		            						parent.setEnabled(true);
		            		            	startActivityForResult(intent, 0);

		            					}

		            					@Override
		            					public void onError(int code, String msg) {
		            					}
		            				});
		            				
								}else{
									intent.putExtras(mBundle);
	            		        	startActivityForResult(intent, 0);
								}
	            				
	                      }
	                  }
                      
                    }                 
	           }
				
	   });
		
		getData();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 0 is handled and resultCode is not checked. State 10 removes the row
		// and any other state overwrites it, e.g. state 10 with position 2 drops the third order.
		switch (requestCode) {
		case 0:
			if (null != data) {
				int type = data.getIntExtra("state", -1);
				int position = data.getIntExtra("position", -1);
			    // Both extras must be present, and the row is only changed when the position is
			    // inside the current list; the adapter is refreshed either way.
			    if(type!=-1 && position!=-1){
			
			    if(position <listOrderAdapter.getList().size()){
			    	if(type==10){  // 说明删除了
				    	 listOrderAdapter.getList().remove(position);
				     }else{
				    	 listOrderAdapter.getList().get(position).setOrder_state(type);
				     }
			    }
				
			    listOrderAdapter.notifyDataSetChanged();
			    }
			      
			}
			break;

		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	// True while the list is flinging, based on the state stored by the scroll listener.
	public boolean isListViewFling() {
        return mListScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
    }
	
	
	/**
	 * listview 滚动监听器
	 */
	private class OnListScrollListener implements AbsListView.OnScrollListener{
		
		/**
		 * First visible index from the latest scroll callback.
		 */
		int page_num=0;
		
		public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
			page_num=firstVisibleItem;
		}
	
	    public void onScrollStateChanged(AbsListView view, int scrollState) {
	        mListScrollState = scrollState;  
	        switch (scrollState) {
	            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: 
	            	IDLE = true;	
	            	// Every stop resets the title: above position 15 it shows the return-to-top
	            	// prompt, otherwise the normal title.
	            	if(page_num>15){
	            		initTitle("点击我,返回至首条记录");
					}else{
						initTitle(title_name);
					} 		
	                break;
	            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
	            	IDLE = false;
	                break;
	            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
	            	IDLE = false;
	                break;
	        }
	    }

	}
	
	protected void getData() {
		BmobQuery<Order> query = new BmobQuery<Order>();
		// A refresh empties the list first, so the handler can always append.
		if(Refresh){ 
			listOrderAdapter.getList().clear();
			listOrderAdapter.notifyDataSetChanged();
			page=0;
		}
		
		// Only orders with state 1, 2, 8, unpaid (3) or cancelled (5, 6) and an order_type other
		// than 100 are listed, newest first. The user and receive_user pointers are fetched with
		// each order.
		Integer[] state={1,2,3,5,6,8};
		query.addWhereContainedIn("order_state", Arrays.asList(state));
		query.addWhereEqualTo("user", userManager.getCurrentUserObjectId());
		
		query.addWhereNotEqualTo("order_type", 100);
		// Skip is taken before the increment: page 0 fetches rows 0 to 19 and leaves page at 1, so
		// the next load-more starts at row 20.
		query.setSkip(page++ * 20);
		query.setLimit(20);
		query.order("-createdAt");
		query.include("user,receive_user");
		
		query.findObjects(this, new FindListener<Order>() {

					@Override
					public void onSuccess(List<Order> list) {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = list;
						notifyAdapterHandler.sendMessage(msg);
					}

					@Override
					public void onError(int code, String msg) {
						// Any error code other than 9009 undoes the page increment, closes the
						// dialog and stops both spinners.
						if(code!=9009){
							page--;
							dialog.dismiss();
							mListView.finishRefresh();
							mListView.finishLoadMore();
						}
						
					}
				});

	}
	
	private Handler notifyAdapterHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			List<Order> BornLists = (List<Order>) msg.obj;
			if (null!=BornLists) {
				int length = BornLists.size();
				
				// Fewer than 20 orders marks the end, e.g. 7 results turn off further load-more; a
				// full 20 keeps it on.
				if(length<20){
					mListView.setIsLoadFull(true);
				}else{
					mListView.setIsLoadFull(false);
				}
				
				// Results are always appended, since getData already cleared the list on refresh;
				// an empty page shows the no-more-messages hint.
				if(length>0){
					listOrderAdapter.addAll(BornLists);
				}else{
					showToast(R.string.superlistview_header_hint_nomoremsg);
	    		  
				}
				dialog.dismiss();
				mListView.finishRefresh();
				mListView.finishLoadMore();
		    }else{
		    	 // A null result shows a no-data toast and stops the spinners, but does not
		    	 // dismiss the dialog.
		    	 showToast("没有数据了");
		    	 mListView.finishRefresh();
		    	 mListView.finishLoadMore();
		    }
		};
		
	};

}
