/*
 * Shows the users with the highest balance as a list, loaded from Bmob ten at a time, plus a
 * marquee line taken from the game records. Pull-to-refresh, the refresh button and the first load
 * restart paging, while load-more continues it; all of them go through getRickUserList, which the
 * flag isRefresh steers. That flag and the page counter are shared with the async query callbacks,
 * which read isRefresh when the reply arrives. A scroll listener swaps the title for a back-to-top
 * prompt once the list is scrolled far down.
 */
package com.pelratro.qsb.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.BmobConstants;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.RickListAdapter;
import com.pelratro.qsb.bean.GameBean;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.view.AlwaysMarqueeTextView;
import com.pelratro.qsb.view.HeaderLayout;
import com.pelratro.qsb.view.SuperListView;

import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/** 
* @ClassName: ShowRichListActivity 
* @Description: 展示财富榜
*/ 
public class ShowRichListActivity extends BaseActivity
{
	//数据
	RickListAdapter adapter;
	/**
	 * True replaces the adapter contents and resets paging; false appends the next page.
	 */
	private boolean isRefresh = true;
	private String title_name = "全国前一百名财富榜";
	
	@ViewInject(id = R.id.lv_complete_data)
	SuperListView mListView;
	
	@ViewInject(id = R.id.paomateng)
	private AlwaysMarqueeTextView paomateng;
	
	@ViewInject(id = R.id.shuaxin)
	private Button shuaxin;
	
	public int mListScrollState;
	
	public boolean IDLE = true;
	
	/**
	 * When given the back-to-top prompt, also makes the header jump the list to row 0 and put the
	 * normal title back.
	 */
	private void initTitle(String titileName) {
		//点击标题回到首条记录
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
		initTopBarForLeft(titileName);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lists);
		//FinalAcitivity核心类
		try {
			FinalActivity.initInjectedView(this);//处处需要，这个不能丢
		} catch (Throwable t) {
			finish();
		}
		initView();
	}

	private void initView()
	{
		// The dialog stays up until finishLoad runs after the first reply.
		dialog.show();
		initTopBarForLeft(title_name);
		adapter = new RickListAdapter(activity, new LinkedList<User>());
		mListView.setOnRefreshListener(new SuperListView.OnRefreshListener()
			{

				@Override
				public void onRefresh() {
					isRefresh = true;
					getRickUserList();
				}
			});
			
		mListView.setOnLoadMoreListener(new SuperListView.OnLoadMoreListener()
			{
				@Override
				public void onLoadMore() {
					isRefresh = false;
					getRickUserList();
				}
			});
		
		mListView.setOnScrollListener(new OnListScrollListener());	
		mListView.setAdapter(adapter);
		
		shuaxin.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					dialog.show();
					isRefresh = true;
					// Drops every cached Bmob query result before reloading.
					BmobQuery.clearAllCachedResults(activity);
					getRickUserList();
				}
			});
		
		getRickUserList();
	}
	
	private void getRickUserList() {
		BmobQuery<User> bmobQuery = new BmobQuery<User>();
		if (isRefresh) {
			adapter.setList(new LinkedList<User>());
			page=0;
		}
		//按余额降序排序
		bmobQuery.order("-balance");

		// Skip is computed before the increment. For example, from page 0 the skip is 0 and page
		// becomes 1; the tenth call skips 90 and leaves page at 10.
		bmobQuery.setSkip(page++ * 10);
		// The eleventh call leaves page at 11 and sends no query, so at most 100 users are ever
		// fetched.
		if (page >= 11) {
			mListView.setIsLoadFull(false);
			finishLoad();
		} else {
			bmobQuery.setLimit(10);
			bmobQuery.findObjects(activity, new FindListener<User>() {
  			    public void onSuccess(List<User> user) {
				 	// A short page means the server has no more rows to give.
				 	if (user.size() < 10){
				 		mListView.setIsLoadFull(true);
				 	} else {
				 		mListView.setIsLoadFull(false);
				 	}
				 	// An empty reply leaves the list as it is.
				 	if (user.size() > 0) {
				 		if (isRefresh)
				 			adapter.setList(user);
				 		else
				 			adapter.addAll(user);
				 	}
				 	finishLoad();
				}
				public void onError(int code, String msg) {
					// Code 9009 is ignored here; the loading indicators are not closed for it.
					if (code != 9009) {
						showToast(getString(R.string.xlistview_load_error));
						finishLoad();
					}
		        }
		    });
			//跑马灯滚动字符串
			if(StringUtils.isEmpty(CustomApplication.ShowRichListActivity_PmdTitle))
			{
				BmobQuery<GameBean> query1 = new BmobQuery<GameBean>();
				// Oldest first: the first title goes to another screen's field and the second one
				// is shown here.
				query1.order("createdAt");
				query1.findObjects(activity, new FindListener<GameBean>()
					{
						@Override
						public void onSuccess(List<GameBean> games) {
							if (games.size() == 0)
								paomateng.setText(BmobConstants.PAOMADENG_INFO_RICH);
							else
							{
								CustomApplication.FristFragment_PmdTitle = games.get(0).getGame_title();
								if (games.size() > 1) {
									CustomApplication.ShowRichListActivity_PmdTitle = games.get(1).getGame_title();
									paomateng.setText(CustomApplication.ShowRichListActivity_PmdTitle);
								} else {
									paomateng.setText(BmobConstants.PAOMADENG_INFO_RICH);
								}
							}
						}
						@Override
						public void onError(int code, String msg) {
							paomateng.setText(BmobConstants.PAOMADENG_INFO);
						}
				});
			}
			else
			{
				paomateng.setText(CustomApplication.ShowRichListActivity_PmdTitle);
			}
			
			// Gives the marquee view input focus.
			paomateng.setFocusableInTouchMode(true);
			paomateng.setFocusable(true);
			paomateng.requestFocus();
		}
	}
	
	private void finishLoad() {
		// Closes the dialog and both list loading states, whichever one was active.
		dialog.dismiss();
		mListView.finishRefresh();
		mListView.finishLoadMore();
	}

	/**
	 * 滚动监听
	 * @ClassName: OnListScrollListener 
	 */
	private class OnListScrollListener implements AbsListView.OnScrollListener
	{
		/**
		 * Index of the first visible row, updated on every scroll callback.
		 */
		int page_num = 0;
		@Override
		//实时回调
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			page_num = firstVisibleItem;
		}

		@Override
		//状态改变时回调
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mListScrollState = scrollState;
			switch (scrollState)
			{  
			//当不滚动时  
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:  
				IDLE = true;
				// More than 15 rows above the top when scrolling stops shows the back-to-top
				// prompt.
				if (page_num > 15) {
					initTitle("点击我,返回至首条记录");
				} else {
					initTitle(title_name);
				}
				break;  
			//当用户滚动时
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				IDLE = false;
				break;
			//惯性滑动时  
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				IDLE = false;
				break;
			default : 
				break;
			}
		}
	}
}
