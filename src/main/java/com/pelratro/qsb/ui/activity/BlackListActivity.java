/*
 * Lists the users in the current user's "blacklist" relation and lets the user remove one by
 * tapping it. checkFriends fetches up to 200 of them from Bmob and updateContects builds the
 * adapter. A tap opens a confirm dialog whose button calls removeBlack and, on success, drops that
 * row from the adapter.
 */
package com.pelratro.qsb.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cn.bmob.im.bean.BmobChatUser;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;

import com.pelratro.qsb.ActivityBase;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.BlackListAdapter;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.ui.view.HeaderLayout;
import com.pelratro.qsb.ui.view.NiftyDialogBuilder;
import com.pelratro.qsb.ui.view.SuperListView;

import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 黑名单列表
 */
public class BlackListActivity extends ActivityBase implements AdapterView.OnItemClickListener{

	BlackListAdapter adapter;
	
	@ViewInject(id=R.id.lv_data) SuperListView mListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		
		
		initView();
		
		
	}

	private void initView() {
		
		dialogBuilder = NiftyDialogBuilder.getInstance(activity);
		
		mHeaderLayout = (HeaderLayout) findViewById(R.id.common_actionbar);
		
		initTopBarForLeft("黑名单");
		
		mListView.setOnItemClickListener(this);
		
		checkFriends();
	}
	
	private void checkFriends(){
		BmobQuery<User> query = new BmobQuery<User>();
		// The query matches users in the "blacklist" relation of the current user and returns at
		// most 200 rows.
		query.addWhereRelatedTo("blacklist", new BmobPointer(userManager.getCurrentUser(User.class)));
		query.setLimit(200);
		query.findObjects(activity, new FindListener<User>() {
			
			@Override
			public void onSuccess(List<User> users) {
				updateContects(users);
			}
			
			// A failed query leaves the list empty with no message.
			@Override
			public void onError(int arg0, String arg1) {
				
			}
		});
	}
	
	/**
	 * The adapter is built only once, so a later call with a new list changes nothing.
	 */
	private void updateContects(List<User> user){
		if(adapter==null){
			adapter = new BlackListAdapter(this, user);
			mListView.setAdapter(adapter);
		}
	}

	
	
	public void showRemoveBlackDialog(final int position,final BmobChatUser user){
		
		showDialog2("移除列表", "确定从黑名单移除吗?", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removal goes by username; the row is removed from the adapter and the dialog
				// closed only on success, while a failure leaves both as they are.
				userManager.removeBlack(user.getUsername(), new UpdateListener() {
					@Override
					public void onSuccess() {
						dialogBuilder.dismiss();
						adapter.remove(position);
						showToast("移除成功");
					}
					
					@Override
					public void onFailure(int arg0, String arg1) {
						
					}
				});
			}
		},this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The list position is one ahead of the adapter index, so tapping row 1 picks item 0, and
		// the same index is later removed.
		BmobChatUser invite = (BmobChatUser) adapter.getItem(position - 1);
		showRemoveBlackDialog(position - 1,invite);
	}
}
