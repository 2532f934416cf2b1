/*
 * Binds User entries into item_blacklist rows. Each row shows the avatar (remote URL or a bundled
 * icon chosen by position), the user's signature text and a VIP badge picked from the level
 * string. It also shows the display name that MyUtils.getNick resolves for that user relative to
 * the logged-in user's object id.
 */
package com.pelratro.qsb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.bmob.im.BmobUserManager;

import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.base.BaseListAdapter;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.ImageLoaderUtil;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.util.List;

public class BlackListAdapter extends BaseListAdapter<User> {

	public BlackListAdapter(Context context, List<User> list) {
		super(context, list);
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_blacklist, null);
		}
		User contract = getList().get(position);

		BrandTextView tv_friend_name = com.pelratro.qsb.tools.ViewHolder.get(convertView,
				R.id.tv_friend_name);
		ImageView iv_avatar = com.pelratro.qsb.tools.ViewHolder.get(convertView,
				R.id.img_friend_avatar);
		ImageView iv_vips = com.pelratro.qsb.tools.ViewHolder.get(convertView, R.id.iv_vips);

		String avatar = contract.getAvatar();

		BrandTextView tv_user_receiver_order_count = com.pelratro.qsb.tools.ViewHolder.get(
				convertView, R.id.tv_user_receiver_order_count);
		if (!StringUtils.isEmpty(avatar)) {
			ImageLoaderUtil.displayImage(avatar, iv_avatar);
		} else {
			// Same fallback as the other list adapters: position modulo 10 picks a bundled icon,
			// so position 12 shows icon 2.
			iv_avatar.setImageResource(CustomApplication.getInstance()
					.getIcons()[position % 10]);
		}

		tv_user_receiver_order_count.setText(contract
				.getUser_individuality_signature());
		String lever = contract.getUser_level();
		// The null check is required because a switch on a null String throws
		// NullPointerException; null is treated like level "0".
		if (lever != null) {
			// "0" clears the badge, "1" shows the VIP badge and "2" the super VIP badge. Any other
			// value leaves the background as it was, which on a recycled row is the previous row's
			// badge.
			switch (lever) {
			case "0":
				iv_vips.setBackgroundResource(0);
				break;
			case "1":
				iv_vips.setBackgroundResource(R.drawable.vip1_x);
				break;
			case "2":
				iv_vips.setBackgroundResource(R.drawable.super_vip_x);
				break;
			default:
				break;
			}
		} else {
			iv_vips.setBackgroundResource(0);
		}

		// 显示昵称
		tv_friend_name.setText(MyUtils.getNick(mContext, contract,
				BmobUserManager.getInstance(mContext).getCurrentUserObjectId()));

		return convertView;
	}
}
