/*
 * Shows one shout passed as a serialized WeiboListItem, with its pictures and comments, and lets
 * the user comment, delete comments and tap other users. loadComments is the hub: it refetches all
 * comments and, when called after an add or a delete, writes the count back through updateItem.
 * updateItem also sets the activity result and may push a notice to the author. Every callback
 * shares the item field, which is changed in place before each update.
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.ShoutCommentAdapter;
import com.pelratro.qsb.bean.AttachItem;
import com.pelratro.qsb.bean.CommentList;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.bean.WeiboListItem;
import com.pelratro.qsb.tools.FaceTextUtils;
import com.pelratro.qsb.tools.GsonUtils;
import com.pelratro.qsb.tools.ImageLoaderUtil;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.ui.view.BrandButtonText;
import com.pelratro.qsb.ui.view.BrandEditText;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 吆喊详情：内容、图片和评论，可发表评论；评论数变化时返回 position 与 count
 */
public class ShoutDetailedActivity extends BaseActivity {

	@ViewInject(id = R.id.tv_shout_user)
	private BrandTextView tv_shout_user;
	@ViewInject(id = R.id.tv_shout_time)
	private BrandTextView tv_shout_time;
	@ViewInject(id = R.id.tv_shout_content)
	private BrandTextView tv_shout_content;
	@ViewInject(id = R.id.ll_shout_pics)
	private LinearLayout ll_shout_pics;
	@ViewInject(id = R.id.tv_comment_count)
	private BrandTextView tv_comment_count;
	@ViewInject(id = R.id.lv_comment)
	private ListView lv_comment;
	@ViewInject(id = R.id.et_comment)
	private BrandEditText et_comment;
	@ViewInject(id = R.id.btn_comment)
	private BrandButtonText btn_comment;
	/**
	 * comment_total and browse are changed on this object and written back with item.update.
	 */
	private WeiboListItem item;
	private ShoutCommentAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shout_detailed);
		FinalActivity.initInjectedView(this);
		initTopBarForLeft("吆喊详情");
		item = (WeiboListItem) getIntent().getSerializableExtra("weiboitem");
		// Hidden shouts show "匿名" to everyone, author included.
		tv_shout_user.setText(item.isHide_info() ? "匿名" : MyUtils.getNick(activity, item.getUser(),
				userManager.getCurrentUserObjectId()));
		tv_shout_time.setText(item.getCreatedAt());
		tv_shout_content.setText(FaceTextUtils.toSpannableString(activity, item.getContent()));
		// The count shown first comes from the intent's item and is redrawn once updateItem
		// succeeds.
		showCommentCount();
		initPictures();

		adapter = new ShoutCommentAdapter(activity, new ArrayList<CommentList>());
		adapter.setOnCommentDeleteClickListener(new ShoutCommentAdapter.OnCommentDeleteClickListener() {

			@Override
			public void onCommentDeleteClick(int position) {
				// After a delete the list is reloaded with added false, which rewrites
				// comment_total without notifying the author.
				adapter.getList().get(position).delete(activity, new DeleteListener() {

					@Override
					public void onSuccess() {
						loadComments(false);
					}

					@Override
					public void onFailure(int code, String msg) {
						showToast("删除失败");
					}
				});
			}
		});
		adapter.setOnCommentUserPictureClickListener(new ShoutCommentAdapter.OnCommentUserPictureClickListener() {

			@Override
			public void onCommentUserPictureClick(int position) {
				User user = adapter.getList().get(position).getFrom_user();
				// Tapping one's own picture does nothing.
				if (!isMine(user)) {
					isFriends(user);
				}
			}
		});
		lv_comment.setAdapter(adapter);
		btn_comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addComment();
			}
		});
		// null loads the list without writing anything back.
		loadComments(null);
		// 作者打开自己有新评论的吆喊，即为已读
		if (isMine(item.getUser()) && item.isBrowse()) {
			item.setBrowse(false);
			// Passing the current total keeps the count unchanged, and false means no push, so the
			// write only clears browse and sets the result.
			updateItem(item.getComment_total() == null ? 0 : item.getComment_total(), false);
		}
	}

	private boolean isMine(User user) {
		// Compares by objectId; a null user never counts as mine.
		return user != null && StringUtils.isEquals(user.getObjectId(), userManager.getCurrentUserObjectId());
	}

	private void showCommentCount() {
		tv_comment_count.setText("评论 " + (item.getComment_total() == null ? 0 : item.getComment_total()));
	}

	/**
	 * 图片地址由列表传来（attachItem 一张，moreItem 多张），没有传来时按 attachItem 关联查询
	 */
	private void initPictures() {
		// moreItem wins over attachItem when both are present.
		ArrayList<String> urls = getIntent().getStringArrayListExtra("moreItem");
		AttachItem attachItem = (AttachItem) getIntent().getSerializableExtra("attachItem");
		if (urls == null && attachItem != null) {
			urls = new ArrayList<String>();
			urls.add(attachItem.getAttach_url());
		}
		if (urls != null) {
			showPictures(urls);
		} else if (item.getTotal() != null && item.getTotal() > 0) {
			BmobQuery<AttachItem> query = new BmobQuery<AttachItem>();
			query.addWhereRelatedTo("attachItem", new BmobPointer(item));
			query.findObjects(activity, new FindListener<AttachItem>() {

				@Override
				public void onSuccess(List<AttachItem> attachItems) {
					ArrayList<String> urls = new ArrayList<String>();
					for (AttachItem attachItem : attachItems) {
						urls.add(attachItem.getAttach_url());
					}
					showPictures(urls);
				}

				// A failed relation query leaves the picture row empty.
				@Override
				public void onError(int code, String msg) {
				}
			});
		}
	}

	private void showPictures(final ArrayList<String> urls) {
		for (int i = 0; i < urls.size(); i++) {
			// A final copy of i for the click listener.
			final int index = i;
			ImageView iv = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setLayoutParams(new LinearLayout.LayoutParams(mScreenWidth / 4, mScreenWidth / 4));
			iv.setPadding(4, 4, 4, 4);
			ImageLoaderUtil.displayImage(urls.get(i), iv);
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, ImageViewActivity.class);
					// The full list and the tapped index let ImageViewActivity open at that
					// picture.
					intent.putStringArrayListExtra("urls", urls);
					intent.putExtra("position", index);
					startDefaultActivity(intent);
					overridePendingTransition(R.anim.zoom_enter, 0);
				}
			});
			ll_shout_pics.addView(iv);
		}
	}

	/**
	 * 查询评论；added 不为空时评论有增删，按评论条数更新吆喊的 comment_total
	 */
	private void loadComments(final Boolean added) {
		BmobQuery<CommentList> query = new BmobQuery<CommentList>();
		// Matched on the shout's objectId. setLimit(1000) caps the rows, so the count written back
		// never exceeds 1000.
		query.addWhereEqualTo("items", item.getObjectId());
		query.include("from_user");
		query.order("createdAt");
		query.setLimit(1000);
		query.findObjects(activity, new FindListener<CommentList>() {

			@Override
			public void onSuccess(List<CommentList> comments) {
				for (CommentList comment : comments) {
					// Each loaded comment gets this screen's item object as its items value.
					comment.setItems(item);
				}
				adapter.setList(comments);
				if (added != null) {
					// Only an add by someone other than the author notifies. An add by the author,
					// or any delete, only updates the count.
					updateItem(comments.size(), added && !isMine(item.getUser()));
				}
			}

			@Override
			public void onError(int code, String msg) {
				showToast("评论加载失败");
			}
		});
	}

	private void addComment() {
		String text = et_comment.getText().toString().trim();
		if (text.length() == 0) {
			showToast("请输入评论内容");
			return;
		}
		CommentList comment = new CommentList();
		comment.setItems(item);
		comment.setComment_content(text);
		comment.setFrom_user(userManager.getCurrentUser(User.class));
		comment.save(activity, new SaveListener() {

			@Override
			public void onSuccess() {
				// The input is cleared only after the save succeeds, so a failed comment keeps its
				// text.
				et_comment.setText("");
				// The count comes from the reload rather than a local +1, so comments added
				// elsewhere in the meantime are counted too.
				loadComments(true);
			}

			@Override
			public void onFailure(int code, String msg) {
				showToast("评论失败");
			}
		});
	}

	/**
	 * 写回评论数；别人评论时给作者标记 isBrowse 并推送 {"weiboID":[id],"user":[我]}，作者的吆喊页据此提示
	 */
	private void updateItem(final int count, final boolean notifyAuthor) {
		if (notifyAuthor) {
			item.setBrowse(true);
		}
		item.setComment_total(count);
		item.update(activity, new UpdateListener() {

			@Override
			public void onSuccess() {
				showCommentCount();
				Intent data = new Intent();
				// The caller's list position is sent back, or -1 when none was passed, together
				// with the new count.
				data.putExtra("position", getIntent().getIntExtra("position", -1));
				data.putExtra("count", count);
				// The result is set only on a successful update.
				setResult(RESULT_OK, data);
				if (notifyAuthor) {
					pushToAuthor();
				}
			}

			// A failed update leaves the item changed locally but unsaved, and the old count stays
			// on screen.
			@Override
			public void onFailure(int code, String msg) {
			}
		});
	}

	private void pushToAuthor() {
		// LinkedHashMap keeps weiboID before user in the JSON, and both values are one-element
		// lists.
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		List<String> ids = new ArrayList<String>();
		ids.add(item.getObjectId());
		json.put("weiboID", ids);
		List<User> users = new ArrayList<User>();
		users.add(userManager.getCurrentUser(User.class));
		json.put("user", users);
		// Sent to the shout author's objectId; both outcomes are ignored.
		manager.sendJsonMessage(GsonUtils.parseObject2Gson(json), item.getUser().getObjectId(), new PushListener() {

			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(int code, String msg) {
			}
		});
	}
}
