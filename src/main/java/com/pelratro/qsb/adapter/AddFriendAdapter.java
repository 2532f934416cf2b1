/*
 * Binds each BmobChatUser into an item_add_friend row showing an avatar, the username and an add
 * button. Clicking the button passes the row position and the clicked view to the listener
 * registered through setOnAddUserClickListener, which decides what adding means.
 */
package com.pelratro.qsb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import cn.bmob.im.bean.BmobChatUser;

import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.base.BaseListAdapter;
import com.pelratro.qsb.tools.ImageLoaderUtil;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.util.List;

/**
 * 添加好友adapter
 */
public class AddFriendAdapter extends BaseListAdapter<BmobChatUser> {

	public AddFriendAdapter(Context context, List<BmobChatUser> list) {
		super(context, list);
	}

	@Override
	public View bindView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates a new row only when there is no recycled view to reuse; otherwise the old
			// row's views are overwritten below.
			convertView = mInflater.inflate(R.layout.item_add_friend, null);
		}
		final BmobChatUser contract = getList().get(position);
		BrandTextView name = (BrandTextView) com.pelratro.qsb.tools.ViewHolder.get(convertView,
				R.id.name);
		ImageView iv_avatar = (ImageView) com.pelratro.qsb.tools.ViewHolder.get(convertView,
				R.id.avatar);
		Button btn_add = (Button) com.pelratro.qsb.tools.ViewHolder.get(convertView, R.id.btn_add);
		String avatar = contract.getAvatar();
		if (!StringUtils.isEmpty(avatar)) {
			ImageLoaderUtil.displayImage(avatar, iv_avatar);
		} else {
			// Users without an avatar URL get one of the bundled icons, chosen by position modulo
			// 10; for example, position 23 uses icon 3. This assumes the array holds at least ten
			// entries.
			iv_avatar.setImageResource(CustomApplication.getInstance()
					.getIcons()[position % 10]);
		}
		name.setText(contract.getUsername());
		btn_add.setText("添加");
		// The listener is set again on every bind, so a recycled row reports its current position,
		// not the one it was first built for.
		btn_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				view.setEnabled(true);
				// Clicks are ignored until a listener has been registered.
				if (mOnAddUserClickListener != null)
					mOnAddUserClickListener.OnAddUserClick(position, view);
			}
		});
		return convertView;
	}

	public static interface OnAddUserClickListener {
		public void OnAddUserClick(int postion, View view);
	}

	public OnAddUserClickListener mOnAddUserClickListener;

	public void setOnAddUserClickListener(OnAddUserClickListener listener) {
		this.mOnAddUserClickListener = listener;
	}
}
