/*
 * Shows the current user's account detail records in a pull-to-refresh list, 20 per page, fetched
 * from Bmob. Tapping a row opens it in DetailAccountActivity. The refresh and load-more listeners
 * both call getMyMoneyInfoList. That method uses the isRefresh flag and the inherited page counter
 * to decide between clearing the list and appending to it. Results are passed as a Message to
 * notifyAdapterHandler, which fills the adapter on the main thread. The scroll listener swaps the
 * title bar to a tap-to-return-to-top prompt when the list comes to rest with its first visible
 * position above 15.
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
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.listener.FindListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.MyMoneyListAdapter;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.ui.view.HeaderLayout;
import com.pelratro.qsb.ui.view.SuperListView;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

@SuppressLint("HandlerLeak")
public class MyMoneyListActivity extends BaseActivity {

	@ViewInject(id=R.id.superlist_my_money_list)
	private SuperListView mListView;
	private MyMoneyListAdapter adapter;
	/**
	 * True for the first load and pull-to-refresh, false for load-more; it is read again when
	 * results arrive to choose between replacing and appending, so it must be set before each
	 * fetch.
	 */
	private boolean isRefresh=true;
	private NumberFormat nf;
	boolean refreshOutAndInMoney;
	
	// 头部显示
	private String title_name="账户明细";
	/**
	 * Static, so it is shared by every instance of this activity; it remembers which title was
	 * last set, so the bar is only rebuilt when scrolling moves between near the top and far down.
	 */
	private static boolean temp=false;
    
    /**
     * Passing the return-to-top title also makes the header bar clickable: a tap jumps the list to
     * position 0 and restores the normal title.
     */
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
		initTopBarForLeft(titileName); 
	 }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_my_money_list);
		try {
			// Injection fills the @ViewInject fields; if it throws, the activity is finished.
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}

		// Number formatter limited to at most two fraction digits.
		nf = NumberFormat.getNumberInstance();
			nf.setMaximumFractionDigits(2);
		initView();
		
	}
	
	private void initView() {
		initTopBarForLeft(title_name);
		// With no current user the login screen is opened and this one closed, and none of the
		// list wiring happens.
		User user = userManager.getCurrentUser(User.class);
		if(null == user){
			showToast("您的账号已在其他设备上登录!");
			startActivity(new Intent(this,LoginActivity.class));
			finish();
		}else{ 
			// 填充适配器
			adapter =new MyMoneyListAdapter(activity, new LinkedList<DetailAccount>());		 	
			mListView.setAdapter(adapter);
		 	
			// 下拉刷新操作
			mListView.setOnRefreshListener(new SuperListView.OnRefreshListener(){
	
				@Override
				public void onRefresh() {
					isRefresh=true;
					getMyMoneyInfoList();
				}
				
			});	
			
	    	// 加载更多操作
	    	mListView.setOnLoadMoreListener(new SuperListView.OnLoadMoreListener(){

				@Override
				public void onLoadMore() {
					isRefresh=false;
					getMyMoneyInfoList();
				}
	    		
	    	});	    	
	    	// The first load runs with isRefresh still true from its initial value, so paging
	    	// starts from page 0 on an empty list.
	    	getMyMoneyInfoList();
	    	
	    	// 滚动操作
	    	mListView.setOnScrollListener(new OnListScrollListener());
	    	
			// 子项点击操作
	    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    		
	    		public void onItemClick(AdapterView<?> parent, View view,
	    				int position, long id) {  
	    			Intent intent = new Intent(activity, DetailAccountActivity.class);
					Bundle bundle = new Bundle();
					// Taps are throttled by MyUtils.isClickAllowed. List positions run one ahead
					// of adapter indices, so position 1 opens element 0, and a position past the
					// loaded rows shows a toast instead.
					if(MyUtils.isClickAllowed()){
					if(adapter.getList().size()>position-1){
						 bundle.putSerializable("detailAccount",(Serializable) adapter.getList().get(position-1));
						 intent.putExtras(bundle);
						 startActivity(intent);
					}else{
						showToast("网络异常..");
					}
					}
	    			
				}
			});
		}
		
	}
	
	@SuppressLint("SimpleDateFormat")
	private void getMyMoneyInfoList() { 
		// 首先查询收入和转出的明细
		BmobQuery<DetailAccount> query_out_in = new BmobQuery<DetailAccount>();
		// A refresh restarts paging and empties the visible list before the query is sent.
		if(isRefresh){
			page=0;
		    adapter.getList().clear();
		    adapter.notifyDataSetChanged();
		}
		
		// 查询本日期之前所有的数据
		BmobQuery<DetailAccount> query2_subtract = new BmobQuery<DetailAccount>();
		// Records created before this fixed cutoff are listed for the user whatever their type.
		String tempDateStr ="2015-07-14";
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");//指定格式化格式  
    	Date date = null;
		try {
			date = sdf.parse(tempDateStr);
		} catch (ParseException e) {		
			e.printStackTrace();
		}//转换成日期
    	query2_subtract.addWhereLessThan("createdAt",new BmobDate(date)); 
		
		query_out_in.addWhereEqualTo("isAccountAmountType", true);    // 账户金额相关
		query_out_in.addWhereEqualTo("user", userManager.getCurrentUserObjectId());
		query2_subtract.addWhereEqualTo("user", userManager.getCurrentUserObjectId());  // 匹配该用户
		

		// 整合明细
		List<BmobQuery<DetailAccount>> array = new ArrayList<BmobQuery<DetailAccount>>();
		array.add(query_out_in);
		array.add(query2_subtract);
		BmobQuery<DetailAccount> mainQuery = new BmobQuery<DetailAccount>();
		// The main query matches the current user's rows that are either account-amount entries or
		// created before the cutoff.
		mainQuery.or(array);
		
		mainQuery.order("-createdAt");   // 降序
		// Skip uses the page value before the increment: page 0 skips 0 rows and leaves page at 1,
		// so the next load-more skips 20.
		mainQuery.setSkip(page++ * 20);
		mainQuery.include("order");
		mainQuery.setLimit(20);
		mainQuery.findObjects(activity, new FindListener<DetailAccount>() {

			@Override
			public void onSuccess(final List<DetailAccount> list) {
				// Fewer than 20 rows means the last page was reached, so load-more is switched
				// off; a full page keeps it on.
				if(list.size()<20){
					mListView.setIsLoadFull(true);
				}else{
					mListView.setIsLoadFull(false);
				}
				
				// Results go to notifyAdapterHandler, which is created along with the activity on
				// the main thread, so the adapter changes run there.
				Message msg=new Message();
				msg.what=0;
			    msg.obj=list;
			    notifyAdapterHandler.sendMessage(msg);
			}

			
			@Override
			public void onError(int code, String msg) {
				// Any error code other than 9009 rolls page back, undoing the increment made when
				// the query was built, and stops both spinners; on 9009 nothing is reset.
				if(code!=9009){
					page--;
					mListView.finishLoadMore();
		    		mListView.finishRefresh();
		    	}
			}
		
		});
		
	}
	
	private Handler notifyAdapterHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			List<DetailAccount> DetailAccounts=(List<DetailAccount>) msg.obj;
			// A refresh replaces the adapter list and load-more appends to it; a null or empty
			// result only shows a no-more-data toast and stops both spinners.
			if(DetailAccounts!=null && DetailAccounts.size() > 0){
				if(isRefresh){
					 adapter.setList(DetailAccounts);
					 showToast("数据已加载成功");
			    	 mListView.finishRefresh();
			    	 // The progress dialog is only dismissed while the activity is not finishing.
			    	 if(!activity.isFinishing()){
							if(dialog.isShowing()) dialog.dismiss();
						} 
				}else{
					adapter.addAll(DetailAccounts);
			    	mListView.finishLoadMore();
				}
			}else{
	    		 showToast("没有数据了");
	    		 mListView.finishRefresh();
	    		 mListView.finishLoadMore();
	    	 }
		};
		
	};
	
	public int mListScrollState;
	/**
	 * True while the list is flinging, based on the state stored by the scroll listener.
	 */
	public boolean isListViewFling() {
        return mListScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
    }
	
	public boolean IDLE = true;
	/**
	 * listview 滚动监听器
	 */
	private class OnListScrollListener implements AbsListView.OnScrollListener{
		/**
		 * Index of the first visible row, updated on every scroll callback and read when scrolling
		 * stops.
		 */
		int page_num=0;
	
		public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
			
			page_num=firstVisibleItem;
		}
	
	    public void onScrollStateChanged(AbsListView view, int scrollState) {
	    	mListScrollState=scrollState;
	        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
             
            	IDLE = true;
            	// When scrolling stops above position 15 the return-to-top title is set, otherwise
            	// the normal title. The temp flag makes each title change happen only on a switch,
            	// e.g. stopping at 20 and then at 30 sets the prompt only at 20.
            	if(page_num>15){
            		 if(temp){
            			initTitle("点击我,返回至首条记录");
            		 }
            		 temp=false;
				}else{
					 if(!temp){
						 initTitle(title_name);
					 }
					temp=true;
				}      	 
                
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
             
                IDLE = false;
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
             
                IDLE = false;
                break;
            default:
             
            	break;
            }
	    }
	}
	
}
