/*
 * Binds each comment on a shout to a list row, showing the author's avatar, nickname with a gender
 * icon, VIP badge, and the comment text with emoticons turned into spans. Two listener interfaces
 * let the host react to avatar taps and delete taps, each identified by row position; the
 * listeners are stored by setters and checked for null only when a tap happens. The delete area is
 * shown only when the signed-in user wrote the comment or the shout it belongs to.
 */
package com.pelratro.qsb.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.bmob.im.BmobUserManager;

import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.base.BaseListAdapter;
import com.pelratro.qsb.bean.CommentList;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.FaceTextUtils;
import com.pelratro.qsb.tools.ImageLoaderUtil;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.tools.ViewHolder;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.util.List;

@SuppressLint("InflateParams")
public class ShoutCommentAdapter extends BaseListAdapter<CommentList> {

	// 性别男Drawable
	private Drawable drawable_sexn = mContext.getResources().getDrawable(
			R.drawable.nan);
	// 性别女Drawable
	private Drawable drawable_sexv;

	// 头像点击监听
	private OnCommentUserPictureClickListener mOnCommentUserPictureClickListener;
	// 删除按钮点击事件
	private OnCommentDeleteClickListener mOnCommentDeleteClickListener;

	/**
	 * 设置头像点击事件
	 * 
	 * @param listener
	 */
	public void setOnCommentUserPictureClickListener(
			OnCommentUserPictureClickListener listener) {
		// A listener set after rows are bound still takes effect, because the click handlers read
		// this field at tap time.
		mOnCommentUserPictureClickListener = listener;
	}

	/**
	 * 设置删除按钮点击事件
	 * 
	 * @param listener
	 */
	public void setOnCommentDeleteClickListener(
			OnCommentDeleteClickListener listener) {
		mOnCommentDeleteClickListener = listener;
	}

	public ShoutCommentAdapter(Context context, List<CommentList> list) {
		super(context, list);
		// Bounds are set once here because setCompoundDrawables uses a drawable's existing bounds;
		// without them the gender icon would not appear.
		drawable_sexn.setBounds(0, 0, drawable_sexn.getMinimumWidth(),
				drawable_sexn.getMinimumHeight());
		drawable_sexv = mContext.getResources().getDrawable(R.drawable.nv);
		drawable_sexv.setBounds(0, 0, drawable_sexv.getMinimumWidth(),
				drawable_sexv.getMinimumHeight());
	}

	@Override
	public View bindView(final int position, View view, ViewGroup parent) {
		if (view == null) {
			// Rows are recycled, so every later step must reset the state a previous comment left
			// on the reused view.
			view = mInflater.inflate(R.layout.item_shout_comment, null, false);
		}
		final CommentList comment = list.get(position);
		final LinearLayout ll_delete = ViewHolder.get(view, R.id.ll_delete);
		final BrandTextView tv_user_nickname = ViewHolder.get(view,
				R.id.tv_user_nickname);
		final ImageView avatar = ViewHolder.get(view, R.id.avatar);
		final ImageView delete = ViewHolder.get(view, R.id.shout_delete);
		// The handler captures this row's position, and the host maps it back to its own list.
		ll_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mOnCommentDeleteClickListener != null) {
					mOnCommentDeleteClickListener.onCommentDeleteClick(position);
				}
			}
		});
		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mOnCommentUserPictureClickListener != null) {
					mOnCommentUserPictureClickListener
							.onCommentUserPictureClick(position);
				}
			}
		});
		final BrandTextView tv_comment_content = ViewHolder.get(view,
				R.id.tv_comment_content);
		final ImageView iv_vips = ViewHolder.get(view, R.id.iv_vips);
		if (comment != null) {
			User user = comment.getFrom_user();
			CustomApplication.initVip(user, iv_vips);
			if (user != null) {
				// 判断评论者是否是当前用户
				if (user.getObjectId() != null
						&& StringUtils.isEquals(user.getObjectId(),
								BmobUserManager.getInstance(mContext)
										.getCurrentUserObjectId())) {
					delete.setVisibility(View.VISIBLE);
				}
				// 说说发布者或评论者是当前用户时显示删除
				User u = comment.getItems().getUser();
				if (u != null
						&& StringUtils.isEquals(u.getObjectId(),
								BmobUserManager.getInstance(mContext)
										.getCurrentUserObjectId())) {
					ll_delete.setVisibility(View.VISIBLE);
				} else if (StringUtils.isEquals(
						user.getObjectId(),
						BmobUserManager.getInstance(mContext)
								.getCurrentUserObjectId())) {
					ll_delete.setVisibility(View.VISIBLE);
				} else {
					ll_delete.setVisibility(View.GONE);
				}

				String avatarStr = user.getAvatar();
				if (!TextUtils.isEmpty(avatarStr)) {
					ImageLoaderUtil.displayImage(avatarStr, avatar);
				} else {
					// Clearing the old bitmap first keeps a recycled row from briefly showing the
					// previous commenter's avatar before the placeholder is set.
					avatar.setImageBitmap(null);
					if (user.getUser_sex() != null
							&& user.getUser_sex() == 0) {
						avatar.setImageDrawable(mContext.getResources()
								.getDrawable(R.drawable.men_icon));
					} else {
						avatar.setImageDrawable(mContext.getResources()
								.getDrawable(R.drawable.men_icon));
					}
				}
			}
			// The nickname is always set, even when the comment has no author user, so a recycled
			// row does not keep the old name.
			tv_user_nickname.setText(MyUtils.getNick(mContext, user,
					BmobUserManager.getInstance(mContext)
							.getCurrentUserObjectId()));
			// Only a sex value of 1 gets the male icon; a null user, a null sex or any other value
			// falls through to the female icon.
			if (user != null && user.getUser_sex() != null
					&& user.getUser_sex() == 1) {
				tv_user_nickname.setCompoundDrawables(null, null,
						drawable_sexn, null);
			} else {
				tv_user_nickname.setCompoundDrawables(null, null,
						drawable_sexv, null);
			}
			String content = comment.getComment_content();
			// The raw comment text is converted so that emoticon codes render as images inside the
			// text view.
			SpannableString spannableString = FaceTextUtils.toSpannableString(
					mContext, content);
			tv_comment_content.setText(spannableString);
		}

		return view;
	}

	// 评论头像点击事件接口
	public interface OnCommentUserPictureClickListener {
		/**
		 * Receives the adapter position of the row whose avatar was tapped.
		 */
		void onCommentUserPictureClick(int position);
	}

	// 删除按钮点击事件接口
	public interface OnCommentDeleteClickListener {
		/**
		 * Receives the adapter position of the row whose delete area was tapped.
		 */
		void onCommentDeleteClick(int position);
	}

}
