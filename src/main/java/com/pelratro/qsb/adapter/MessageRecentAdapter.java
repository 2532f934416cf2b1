/*
 * Rows of the recent-conversation list: each row shows the avatar or a stock icon, the nick or
 * username, a text for the last message by its type, a readable time and the unread count from the
 * local chat database.
 */
package com.pelratro.qsb.adapter;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bmob.im.bean.BmobRecent;
import cn.bmob.im.db.BmobDB;

import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.tools.FaceTextUtils;
import com.pelratro.qsb.tools.ImageLoaderUtil;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.tools.TimeUtil;
import com.pelratro.qsb.tools.ViewHolder;

/**
 * Rows of the recent conversations: avatar, name, last message, when it came and how many are
 * unread, inflated from the layout the caller gives.
 */
public class MessageRecentAdapter extends ArrayAdapter<BmobRecent> {

	private final int layoutRes;

	public MessageRecentAdapter(Context context, int layoutRes, List<BmobRecent> recents) {
		super(context, layoutRes, recents);
		this.layoutRes = layoutRes;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without attaching to parent; the list attaches it, and recycled rows skip
			// this step.
			convertView = LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
		}
		BmobRecent recent = getItem(position);
		ImageView avatar = ViewHolder.get(convertView, R.id.iv_recent_avatar);
		TextView name = ViewHolder.get(convertView, R.id.tv_recent_name);
		TextView message = ViewHolder.get(convertView, R.id.tv_recent_msg);
		TextView time = ViewHolder.get(convertView, R.id.tv_recent_time);
		TextView unread = ViewHolder.get(convertView, R.id.tv_recent_unread);

		if (!StringUtils.isEmpty(recent.getAvatar())) {
			ImageLoaderUtil.displayImage(recent.getAvatar(), avatar);
		} else {
			// Without an avatar, a stock icon is picked by row position modulo 10, e.g. row 13
			// takes icon 3, so the icon array needs at least ten entries.
			avatar.setImageResource(CustomApplication.getInstance().getIcons()[position % 10]);
		}
		// An empty nick falls back to the username.
		name.setText(StringUtils.isEmpty(recent.getNick()) ? recent.getUserName() : recent.getNick());
		// Types 2, 3 and 4 show fixed placeholders; any other type is taken as text, with face
		// codes turned into images.
		switch (recent.getType()) {
		case 2:
			message.setText("[图片]");
			break;
		case 3:
			message.setText("[位置]");
			break;
		case 4:
			message.setText("[语音]");
			break;
		default:
			message.setText(FaceTextUtils.toSpannableString(getContext(), recent.getMessage()));
		}
		// The stored time is in seconds; times 1000L gives milliseconds as a long, e.g.
		// 1,400,000,000 becomes 1,400,000,000,000.
		time.setText(TimeUtil.getDescriptionTimeFromTimestamp(recent.getTime() * 1000L));
		// Read from the database each time the row is drawn, so the count follows newly read
		// messages.
		int count = BmobDB.create(getContext()).getUnreadCount(recent.getTargetid());
		unread.setText(String.valueOf(count));
		// The badge is hidden when nothing is unread.
		unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
