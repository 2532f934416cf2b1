/*
 * Lists system messages from Bmob, newest update first, and opens a detail screen for a tapped
 * message. The query runs on create and again on every restart, so returning from the detail
 * screen rebuilds the list. A null or empty result leaves the list without an adapter. Query
 * errors are shown as a toast.
 */
package com.pelratro.qsb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.SystemMsgAdapter;
import com.pelratro.qsb.bean.SystemMsg;

import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class SystemMsgActivity extends BaseActivity
{
	
	@ViewInject(id=R.id.lv_system_msg)
	private ListView lv_system_msg;
	
	private SystemMsgAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_msg);
		//FinalAcitivity核心类
		try {
			FinalActivity.initInjectedView(this);//处处需要，这个不能丢
		} catch (Throwable t) {
			finish();
		}
		initview();
	}
	
	private void initview()
	{
		initTopBarForLeft("系统消息");
		try {
			BmobQuery<SystemMsg> query = new BmobQuery<SystemMsg>();
			// A leading minus sorts by updatedAt in descending order.
			query.order("-updatedAt");
			query.findObjects(this, new FindListener<SystemMsg>()
				{
					@Override
					public void onSuccess(List<SystemMsg> slist) {
						if(slist!=null && slist.size()!=0)
							initDate(slist);
					}
					@Override
					public void onError(int code, String msg) {
						showToast(msg);
					}
			});
			} catch (Exception e) {
				showToast(e.toString());
			}
	}
	/**
	 * Builds a new adapter on each successful query, so every refresh replaces the whole list.
	 */
	private void initDate(List<SystemMsg> list)
	{
		adapter = new SystemMsgAdapter(activity, list);
		lv_system_msg.setAdapter(adapter);
		
		lv_system_msg.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{
					// Reads from the adapter's list, so the position matches the rows shown.
					SystemMsg msg = adapter.getList().get(position);
					Intent  intent = new Intent(SystemMsgActivity.this,SystemMsgDetailActivity.class);
					Bundle mBundle = new Bundle();  
		  			// The "msg" key must match the one read by SystemMsgDetailActivity.
		  			mBundle.putSerializable("msg", msg);
		   			intent.putExtras(mBundle);
		   			startAnimActivity(intent);
				}
			});
	}

	@Override
	protected void onRestart()
	{
		initview();
		super.onRestart();
	}
}
