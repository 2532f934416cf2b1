/*
 * Shows incoming friend invitations with buttons to accept and refuse. bindView shows the state
 * that matches each invitation's status. Avatar and refuse taps are passed to listeners set from
 * outside, and each call gets the row position. An accept tap runs a chain of calls: agressAdd
 * shows a progress dialog and calls agreeAddContact. When that succeeds, sendJSonMsg pushes a JSON
 * message to the inviter. When the push succeeds, the invitation is marked status 1, the button is
 * locked as accepted, and the application's contact map is reloaded from the local database.
 */
package com.pelratro.qsb.adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import cn.bmob.im.BmobChatManager;
import cn.bmob.im.BmobUserManager;
import cn.bmob.im.bean.BmobInvitation;
import cn.bmob.im.util.BmobLog;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.UpdateListener;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.base.BaseListAdapter;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.CollectionUtils;
import com.pelratro.qsb.tools.GsonUtils;
import com.pelratro.qsb.tools.ImageLoadOptions;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.tools.ViewHolder;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新朋友
 */
@SuppressLint("InflateParams")
public class NewFriendAdapter extends BaseListAdapter<BmobInvitation> {
	
	/**
	 * This stays null until setOnPicClickListener is called. Until then, avatar taps do nothing.
	 */
	private OnPicClickListener mOnPicClickListener;
	
	/**
	 * This stays null until setOnRefuseClickListener is called. Until then, refuse taps do
	 * nothing.
	 */
	private OnRefuseClickListener mOnRefuseClickListener;
	
	//拒绝监听器
	public interface OnRefuseClickListener{
		/**
		 * 点击了拒绝按钮
		 * @param position
		 */
		public void onRefuseClick(int position);
	}
	
	/**
	 * 头像监听器
	 */
	public interface OnPicClickListener{
		/**
		 * 点击了头像
		 * @param position
		 */
		public void onPicClick(int position);
	}
	
	

	public NewFriendAdapter(Context context, List<BmobInvitation> list) {
		super(context, list);
	}
	
	
	
	/**
	 * 添加拒绝按钮监听器
	 * @param listener
	 */
	public void setOnRefuseClickListener(OnRefuseClickListener listener){
		this.mOnRefuseClickListener = listener;
	}
	
	/**
	 * 头像按钮设置监听器
	 * @param listener
	 */
	public void setOnPicClickListener(OnPicClickListener listener){
		this.mOnPicClickListener = listener;
	}
	
	
	@Override
	public View bindView(final int position, View convertView, ViewGroup parent) {
		
		if (convertView==null) {
			convertView= mInflater.inflate(R.layout.item_add_friend, null);
			Button btn_default = ViewHolder.get(convertView, R.id.btn_add);
			// When the row is first inflated, the add button's original text, background and text
			// colours are saved under its own id. This lets a recycled row that last showed "已同意",
			// with no background and disabled, get its first look back.
			btn_default.setTag(R.id.btn_add, new Object[] { btn_default.getText(), btn_default.getBackground(), btn_default.getTextColors() });
		}
		
		final BmobInvitation msg = getList().get(position);

		BrandTextView name = ViewHolder.get(convertView, R.id.name);
		final ImageView iv_avatar = ViewHolder.get(convertView, R.id.avatar);
		final Button  btn_add = ViewHolder.get(convertView, R.id.btn_add);
		final Button  btn_refuse = ViewHolder.get(convertView, R.id.btn_refuse);
		
		// The refuse button is shown again on every bind, because an earlier accepted or tapped
		// invitation may have hidden it on this recycled view.
		btn_refuse.setVisibility(View.VISIBLE);
	
		// 显示头像
		String avatar = msg.getAvatar();
		if (!StringUtils.isEmpty(avatar)) {
			ImageLoader.getInstance().displayImage(avatar, iv_avatar,ImageLoadOptions.getOptions());
		}else{
			// 随机加载本地头像
			iv_avatar.setImageResource(CustomApplication.getInstance().getIcons()[position%10]);
		}
		
		
		// 点击头像
		iv_avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnPicClickListener != null) {
					// The position is captured when the row is bound, so the listener gets the
					// index this view had at that moment.
					mOnPicClickListener.onPicClick(position);
				}
			}
		});
		
		// 点击拒绝按钮
		btn_refuse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {// 拒绝好友请求
				if (mOnRefuseClickListener != null) {
					mOnRefuseClickListener.onRefuseClick(position);
				}
			}
		});
		
		int status = msg.getStatus();
		
		//先判断是否已经同意
		if (status == 0 || status == 2) {// 未同意
			// Statuses 0 and 2 both count as not yet accepted. The saved defaults are restored and
			// accepting is enabled.
			Object[] defaults = (Object[]) btn_add.getTag(R.id.btn_add);
			btn_add.setText((CharSequence) defaults[0]);
			btn_add.setBackgroundDrawable((Drawable) defaults[1]);
			btn_add.setTextColor((ColorStateList) defaults[2]);
			btn_add.setEnabled(true);
			btn_add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {// 同意添加好友
					BmobLog.i("点击同意按钮:" + msg.getFromid());

					// The refuse button is hidden as soon as accept is tapped, before the server
					// answers.
					btn_refuse.setVisibility(View.GONE);
					agressAdd(btn_add, msg);
				}
			});
		} else if (status == 1) {
			// status=1，已同意
			btn_add.setText("已同意");
			// The accepted state drops the background and disables the button, so it can't be
			// tapped again.
			btn_add.setBackgroundDrawable(null);
			btn_add.setTextColor(mContext.getResources().getColor(R.color.base_color_text_black));
			btn_add.setEnabled(false);
			btn_refuse.setVisibility(View.GONE);
			
		} else {
			// For any other status only the refuse button is set. The add button keeps whatever
			// state the view already had.
			btn_refuse.setVisibility(View.VISIBLE);
		}
		name.setText(msg.getFromname());

		return convertView;
	}
		
	
	
	/**
	 * Builds a map with one key, user_page, whose value is a one-element list holding the current
	 * user. GsonUtils then turns the map into a JSON string for the push.
	 */
	private String initPushData(String user_page) {
		Map<String, Object> orders_user = new HashMap<String, Object>();
		List<User> list_orders_user = new ArrayList<User>();
		User user = BmobUserManager.getInstance(mContext).getCurrentUser(User.class);
		list_orders_user.add(user);
		orders_user.put(user_page, list_orders_user);
		return GsonUtils.parseObject2Gson(orders_user);
	}
	
	
	private void agressAdd(final Button btn_add, final BmobInvitation msg) {
		// The dialog can't be closed by tapping outside it. It is dismissed in each failure path
		// below and after the push succeeds.
		final ProgressDialog progress = new ProgressDialog(mContext);
		progress.setMessage("正在添加...");
		progress.setCanceledOnTouchOutside(false);
		progress.show();
		try {
			// 同意添加好友
			BmobUserManager.getInstance(mContext).agreeAddContact(msg, new UpdateListener() {
				@Override
				public void onSuccess() {
					// The push to the inviter starts only after the server has accepted the
					// invitation. The same button and dialog are passed on so the push result can
					// update them.
					sendJSonMsg(btn_add, msg, progress);
				}

				@Override
				public void onFailure(int arg0, String arg1) {
					progress.dismiss();
					ShowToast("添加失败: " + arg1);
				}
			});
		} catch (Exception e) {
			// This catches exceptions thrown while agreeAddContact is being called, which are
			// separate from failures reported to onFailure.
			progress.dismiss();
			ShowToast("添加失败: " + e.getMessage());
		}
	}
	
	/**
	 * 同意添加好友后向对方发送推送
	 * @param btn_add
	 * @param msg
	 * @param progress
	 */
	private void sendJSonMsg(final Button btn_add, final BmobInvitation msg,final ProgressDialog progress) {
		//判断ID是否为空
		if (!StringUtils.isEmpty(msg.getFromid())) {
			// The JSON message is sent under the key "adds_user" to the inviter's id.
			BmobChatManager.getInstance(mContext).sendJsonMessage(initPushData("adds_user"), msg.getFromid(), new PushListener() {

				@Override
				public void onSuccess() {
					// Setting status 1 on the invitation object means a later bind of this row
					// takes the accepted branch.
					msg.setStatus(1);
					btn_add.setText("已同意");
					// 将该按钮dis_enable
					btn_add.setBackgroundResource(0);
					btn_add.setTextColor(mContext.getResources().getColor(R.color.base_color_text_black));
					btn_add.setEnabled(false);
					// 保存到application中方便比较
					CustomApplication.getInstance().setContactList(CollectionUtils.list2map(CustomApplication.getBmobDb().getContactList()));
					progress.dismiss();
				}
				
				@Override
				public void onFailure(int arg0, String arg1) {
					progress.dismiss();
					ShowToast("系统异常");
					progress.dismiss();
				
				}
			});
		}
	}
}
