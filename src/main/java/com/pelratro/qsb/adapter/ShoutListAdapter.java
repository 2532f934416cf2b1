/*
 * Binds each WeiboListItem to a recycled item_weibo row: author header, like and comment counts,
 * relative time, face-converted text, location or distance, a level badge, and either one picture
 * or a grid of up to nine. bindView fills a cached ViewHolder and then hands off to setLocation,
 * setPicCss and setLevelCss. setPicCss chooses buildPicture or buildMultiPicture, which read
 * picture URLs from the only_pic and more_pic caches, keyed by item object id, or query the item's
 * AttachItem relation on Bmob and fill the cache. Async results are applied only while the view's
 * tag still equals that object id. mFragment's fling state is read on every picture download, so
 * setmFragment has to be called before rows with pictures bind.
 */
package com.pelratro.qsb.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.bmob.im.BmobUserManager;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.FindListener;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.base.BaseListAdapter;
import com.pelratro.qsb.bean.AttachItem;
import com.pelratro.qsb.bean.ShoutDianZan;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.bean.WeiboListItem;
import com.pelratro.qsb.concurrency.ImageDownloader;
import com.pelratro.qsb.tools.FaceTextUtils;
import com.pelratro.qsb.tools.ImageLoaderUtil;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.tools.TimeUtil;
import com.pelratro.qsb.ui.fragment.ShoutFragment;
import com.pelratro.qsb.ui.view.BrandTextView;
import com.pelratro.qsb.ui.view.CircleImageView;
import com.pelratro.qsb.ui.view.TimelinePicImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 微博adapter
 */
public class ShoutListAdapter extends BaseListAdapter<WeiboListItem> {

	/**
	 * Fired by a click on the single-picture view with the row position; see buildPicture.
	 */
	private OnPictureClickListener mOnPictureClickListener;// 图片点击监听
	private ShoutFragment mFragment;
	/**
	 * Maps row position to single-picture URL; entries are added only when the Bmob query finishes
	 * while the row still shows that item, and keyed by the position at bind time.
	 */
	public Map<Integer, String> pics = new LinkedHashMap<Integer, String>();

	/**
	 * Receives a grid tap with the item's full URL list and the tapped cell index.
	 */
	private OnMultiPictureClickListener mOnMultiPictureClickListener;// 图片点击监听
	/**
	 * Although typed as a picture listener, it is fired by the delete area ll_delete, with the row
	 * position.
	 */
	private OnPictureClickListener mOnPictureClickListener1;
	/**
	 * Gets the tapped row's like counter along with its position, so the listener can update that
	 * view directly.
	 */
	private OnDianZanClickListener mOnDianZanClickListener;
	private OnAvatarClickListener mOnAvatarClickListener;
	/**
	 * Display width in pixels, read only in the constructor; every picture is sized to a square of
	 * width / 4, e.g. 1080 gives 270 px.
	 */
	private int width;

	public void setmFragment(ShoutFragment mFragment) {
		this.mFragment = mFragment;
	}

	/**
	 * Bounds are set once here because setCompoundDrawables draws a drawable at its current bounds
	 * and does not measure it.
	 */
	public ShoutListAdapter(Context context, List<WeiboListItem> list) {
		super(context, list);
		drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
		drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
		drawable_sexn = mContext.getResources().getDrawable(R.drawable.nan);
		drawable_sexn.setBounds(0, 0, drawable_sexn.getMinimumWidth(), drawable_sexn.getMinimumHeight());
		drawable_sexv = mContext.getResources().getDrawable(R.drawable.nv);
		drawable_sexv.setBounds(0, 0, drawable_sexv.getMinimumWidth(), drawable_sexv.getMinimumHeight());

		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		width = wm.getDefaultDisplay().getWidth();
	}

	public void setOnMultiPictureClickListener(OnMultiPictureClickListener l) {
		mOnMultiPictureClickListener = l;
	}

	public void setOnPictureClickListener(OnPictureClickListener l) {
		mOnPictureClickListener = l;
	}

	public void setOnPictureClickListener1(OnPictureClickListener l) {
		mOnPictureClickListener1 = l;
	}

	public void setOnDianZanClickListener(OnDianZanClickListener l) {
		mOnDianZanClickListener = l;
	}

	public void setOnAvatarClickListener(OnAvatarClickListener l) {
		mOnAvatarClickListener = l;
	}

	public Map<Integer, String> getPics() {
		return pics;
	}

	public interface OnAvatarClickListener {
		void onAvatarClick(int position);
	}

	public interface OnDianZanClickListener {
		void onDianZanClick(int position, BrandTextView textView);
	}

	public interface OnMultiPictureClickListener {
		void onMultiPictureClick(ArrayList<String> paths, int position);
	}

	public interface OnPictureClickListener {
		void onPictureClick(int position);
	}

	/**
	 * Cached in the row's tag so a recycled row skips the findViewById lookups.
	 */
	private static class ViewHolder {
		private BrandTextView tv_username;// 用户名字
		private BrandTextView tv_time;// 微博发送时间
		private BrandTextView tv_pinglun_count;// 微博回复数
		private BrandTextView tv_dianzan_count;// 微博赞的数量
		private BrandTextView from_send_phone_location;// 发送手机型号
		private BrandTextView tv_pinglun_locaiton;// 微博位置或距离
		private CircleImageView head_icon;// 头像
		private TimelinePicImageView pic;// 只有一张图片时显示
		private LinearLayout ll_delete;// 删除
		private BrandTextView tv_text;// 微博内容

		private GridLayout multiPic;

		private ImageView iv_user_level;// 用户等级图标
	}

	/**
	 * Like icon shown once the item is marked liked locally; drawable2 is the not-yet-liked icon.
	 */
	private Drawable drawable1 = mContext.getResources().getDrawable(R.drawable.shoucang_red);
	private Drawable drawable2 = mContext.getResources().getDrawable(R.drawable.shoucang_btn02);
	private Drawable drawable_sexn;
	private Drawable drawable_sexv;
	/**
	 * Replacing this map through setOnly_pic drops every cached single picture, so later binds
	 * query Bmob again.
	 */
	private Map<String, AttachItem> only_pic = new HashMap<String, AttachItem>();// 只有一张图片的情况缓存图片
	public Map<String, AttachItem> getOnly_pic() {
		return only_pic;
	}

	public void setOnly_pic(Map<String, AttachItem> only_pic) {
		this.only_pic = only_pic;
	}

	public Map<String, List<String>> getMore_pic() {
		return more_pic;
	}

	public void setMore_pic(Map<String, List<String>> more_pic) {
		this.more_pic = more_pic;
	}

	/**
	 * An absent or empty list for an object id makes buildMultiPicture query Bmob; the query
	 * callback stores the URL list it builds.
	 */
	private Map<String, List<String>> more_pic = new HashMap<String, List<String>>();// 有多张图片的情况缓存图片

	@Override
	public View bindView(final int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		if (view == null) {
			holder = new ViewHolder();
			view = mInflater.inflate(R.layout.item_weibo, null, false);
			holder.ll_delete = (LinearLayout) view.findViewById(R.id.ll_delete);
			holder.head_icon = (CircleImageView) view.findViewById(R.id.head_icon);
			holder.tv_username = (BrandTextView) view.findViewById(R.id.user_name);
			holder.tv_time = (BrandTextView) view.findViewById(R.id.time);
			holder.tv_text = (BrandTextView) view.findViewById(R.id.text);
			holder.tv_pinglun_count = (BrandTextView) view.findViewById(R.id.tv_pinglun_count);
			holder.tv_dianzan_count = (BrandTextView) view.findViewById(R.id.tv_dianzan_count);
			holder.from_send_phone_location = (BrandTextView) view.findViewById(R.id.from_send_phone_location);
			holder.tv_pinglun_locaiton = (BrandTextView) view.findViewById(R.id.tv_pinglun_locaiton);
			holder.pic = (TimelinePicImageView) view.findViewById(R.id.pic);
			holder.multiPic = (GridLayout) view.findViewById(R.id.pic_multi);
			holder.iv_user_level = (ImageView) view.findViewById(R.id.iv_user_level);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// list and position come from the base adapter; position is captured by every click
		// listener created below.
		WeiboListItem status = list.get(position);
		final User user = status.getUser();

		// 查询微博是否被点赞
		ShoutDianZan shoutDianZanBean = CustomApplication.getInstance().getSpUtil()
				.getShoutDianZanBean(status.getObjectId());

		// Both branches set icon and enabled state because a recycled row may still carry the
		// previous item's state; a liked item's counter is disabled so it cannot be tapped again
		// here.
		if (shoutDianZanBean.isShout_is_dianzan()) {
			holder.tv_dianzan_count.setCompoundDrawables(drawable1, null, null, null);
			holder.tv_dianzan_count.setEnabled(false);
		} else {
			holder.tv_dianzan_count.setCompoundDrawables(drawable2, null, null, null);
			holder.tv_dianzan_count.setEnabled(true);
		}

		// A null total shows "0"; otherwise the Integer is printed unchanged.
		if (status.getZan_total() == null) {
			holder.tv_dianzan_count.setText("0");
		} else {
			holder.tv_dianzan_count.setText(status.getZan_total() + "");
		}

		// Everything below, including time, text, location and pictures, is bound only when the
		// item has a user.
		if (user != null) {
			String username = "";
			if (!status.isHide_info()) {
				String avatar = user.getAvatar();
				if (!TextUtils.isEmpty(avatar)) {
					ImageLoaderUtil.displayImage(avatar, holder.head_icon);
				} else {
					// Default icon chosen by position modulo 10, e.g. position 23 uses icon 3.
					holder.head_icon.setImageResource(CustomApplication.getInstance().getIcons()[position % 10]);
				}
				holder.head_icon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (mOnAvatarClickListener != null)
							mOnAvatarClickListener.onAvatarClick(position);
					}
				});
				holder.from_send_phone_location.setText(status.getBuild_model());

				// The current user's id is passed so getNick can compare it against the author.
				username = MyUtils.getNick(mContext, user, BmobUserManager.getInstance(mContext).getCurrentUserObjectId());
			} else {
				// Anonymous posts get a position-based icon and a no-op click handler that
				// replaces any avatar handler a recycled row still holds.
				username = "匿名";
				holder.head_icon.setImageResource(CustomApplication.getInstance().getIcons()[position % 10]);
				holder.head_icon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {

					}
				});
			}

			// Final copy so the anonymous listener can capture this row's like counter.
			final ViewHolder holder1 = holder;
			holder.tv_dianzan_count.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (mOnDianZanClickListener != null)
						mOnDianZanClickListener.onDianZanClick(position, holder1.tv_dianzan_count);
				}
			});

			holder.tv_username.setText(username);
			if (user != null) {
				// 判断性别
				if (user.getUser_sex() != null && user.getUser_sex() == 1) {
					holder.tv_username.setCompoundDrawables(null, null, drawable_sexn, null);
				} else {
					holder.tv_username.setCompoundDrawables(null, null, drawable_sexv, null);
				}
				// 判断是否是自己的博文，如果是进行删除操作
				String objectId = user.getObjectId();
				// The delete area is shown only when the author's object id equals the current
				// user's id; an empty id hides it.
				if (!StringUtils.isEmpty(objectId)) {
					if (StringUtils.isEquals(objectId, BmobUserManager.getInstance(mContext).getCurrentUserObjectId())) {
						holder.ll_delete.setVisibility(View.VISIBLE);
					} else {
						holder.ll_delete.setVisibility(View.GONE);
					}
				} else {
					holder.ll_delete.setVisibility(View.GONE);
				}
			}

			holder.ll_delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (mOnPictureClickListener1 != null)
						mOnPictureClickListener1.onPictureClick(position);
				}
			});

			// 处理微博数据
			if (status.getComment_total() != null) {
				holder.tv_pinglun_count.setText(status.getComment_total() + "");
			} else {
				holder.tv_pinglun_count.setText("0");
			}
			// createdAt is parsed with the given pattern to a timestamp, then TimeUtil turns it
			// into a relative description.
			holder.tv_time.setText(TimeUtil.getDescriptionTimeFromTimestamp(TimeUtil.stringToLong(status.getCreatedAt(),
					"yyyy-MM-dd HH:mm:ss")));
			SpannableString spannableString = FaceTextUtils.toSpannableString(mContext, status.getContent());
			holder.tv_text.setText(spannableString);

			setLocation(holder, status);

			setPicCss(position, holder, status);

			setLevelCss(holder, user);

		}
		return view;
	}

	/**
	 * 设置用户等级图标
	 * @param holder
	 * @param user
	 */
	private void setLevelCss(ViewHolder holder, User user) {
		// "0" or an empty level clears the badge (resource 0 sets no image), "1" and "2" set their
		// badges, and any other value leaves the icon unchanged.
		String user_level = user.getUser_level();
		if(!StringUtils.isEmpty(user_level)){
			switch (user_level) {
			case "0":
				holder.iv_user_level.setImageResource(0);
				break;
			case "1":
				holder.iv_user_level.setImageResource(R.drawable.vip1_x);
				break;
			case "2":
				holder.iv_user_level.setImageResource(R.drawable.super_vip_x);
				break;
			default:
				break;
			}
		}else{
			holder.iv_user_level.setImageResource(0);
		}
	}

	/**
	 * 设置图片显示样式
	 * @param position
	 * @param holder
	 * @param status
	 */
	private void setPicCss(final int position, ViewHolder holder, final WeiboListItem status) {
		// A null total or one below 1 hides both views, 1 uses the single picture, and more than 1
		// uses the grid.
		if (status.getTotal() == null) {
			holder.multiPic.setVisibility(View.GONE);
			holder.pic.setVisibility(View.GONE);
		} else {
			if (status.getTotal() == 1) {
				holder.multiPic.setVisibility(View.GONE);

				// The old bitmap is cleared and the loading background shown first, so a recycled
				// row does not show the previous item's picture while loading.
				holder.pic.setImageBitmap(null);
				holder.pic.setBackgroundColor(mContext.getResources().getColor(R.color.image_loading_bg));

				holder.pic.setVisibility(View.VISIBLE);
				// The tag is set before buildPicture because both the cached and the async path
				// compare it with the object id.
				holder.pic.setTag(status.getObjectId());
				buildPicture(status, holder.pic, position);
			} else if (status.getTotal() > 1) {
				holder.multiPic.setVisibility(View.VISIBLE);
				holder.pic.setVisibility(View.GONE);

				holder.multiPic.setTag(status.getObjectId());
				buildMultiPicture(status, holder.multiPic, position);
			} else {
				holder.multiPic.setVisibility(View.GONE);
				holder.pic.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 移除文本中的背景色标记
	 * @param spannableString
	 * @param textView
	 */
	private void clearBackgroundColorSpans(SpannableString spannableString, BrandTextView textView) {
		BackgroundColorSpan[] backgroundColorSpans = spannableString.getSpans(0, spannableString.length(),
				BackgroundColorSpan.class);
		for (BackgroundColorSpan backgroundColorSpan : backgroundColorSpans) {
			spannableString.removeSpan(backgroundColorSpan);
			textView.setText(spannableString);
		}
	}

	/**
	 * @param status
	 * @param pic
	 * @param position
	 */
	private void buildPicture(final WeiboListItem status, final TimelinePicImageView pic, final int position) {
		// Square cell of a quarter of the screen width.
		pic.getLayoutParams().width = width / 4;
		pic.getLayoutParams().height = width / 4;

		final AttachItem attachItem = only_pic.get(status.getObjectId());

		// On a cache hit the tag was just set by setPicCss, so the download starts at once.
		if (attachItem != null) {
			if (pic.getTag() != null && StringUtils.isEquals(pic.getTag().toString(), status.getObjectId())) {
				ImageDownloader.downloadTimelinePicture(pic, attachItem.getAttach_url(),
						mFragment.isListViewFling(), ImageDownloader.ImageType.PICTURE_MEDIUM);
			}
		} else {
			// Fetches the AttachItems linked to this item through its "attachItem" relation; only
			// the first result is used.
			BmobQuery<AttachItem> query = new BmobQuery<AttachItem>();
			BmobPointer pointer = new BmobPointer(status);
			query.addWhereRelatedTo("attachItem", pointer);
			query.findObjects(mContext, new FindListener<AttachItem>() {
				@Override
				public void onSuccess(List<AttachItem> object) {
					if (object.size() > 0) {
						AttachItem attachItem = object.get(0);
						String url = attachItem.getAttach_url();
						// The result is cached even if the row now shows another item; it is drawn
						// only if the tag still matches.
						only_pic.put(status.getObjectId(), attachItem);
						if (pic.getTag() != null && StringUtils.isEquals(pic.getTag().toString(), status.getObjectId())) {
							ImageDownloader.downloadTimelinePicture(pic, url,
									mFragment.isListViewFling(), ImageDownloader.ImageType.PICTURE_MEDIUM);
							pics.put(position, url);
						}
					} else {
						// An empty relation shows the load-failure image.
						pic.setImageResource(R.drawable.yt_loadfail);
					}
				}

				// On error nothing changes, so the view keeps the loading background.
				@Override
				public void onError(int code, String msg) {
				}

			});
		}
		// Reset on every bind so the click reports the current position.
		pic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View paramView) {
				if (mOnPictureClickListener != null)
					mOnPictureClickListener.onPictureClick(position);
			}
		});
	}

	/**
	 * 设置位置信息
	 * 
	 * @param holder
	 * @param status
	 */
	private void setLocation(ViewHolder holder, WeiboListItem status) {
		// 显示距离
		String location_address = status.getLocation_address();
		// A stored address string is shown as is; otherwise the distance from
		// CustomApplication.lastPoint to the post's point is shown, or blank if either point is
		// null.
		if (location_address == null) {
			BmobGeoPoint publicPoint = status.getLocation();
			if (publicPoint == null || CustomApplication.lastPoint == null) {
				holder.tv_pinglun_locaiton.setText("");
			} else {
				// 定义一个结果集变量
				double distance = AMapUtils.calculateLineDistance(new LatLng(CustomApplication.lastPoint.getLatitude(), CustomApplication.lastPoint.getLongitude()),
						new LatLng(publicPoint.getLatitude(), publicPoint.getLongitude()));
				// Meters are converted to km and cut to two decimals at the "." plus 3 characters,
				// e.g. 1234.567 m gives "1.234567" and then "1.23"; for "1.5" substring throws and
				// the untruncated text is kept.
				String distanse = distance / 1000 + "";
				try {
					distanse = distanse.substring(0, distanse.indexOf(".") + 3);
				} catch (Exception e) {
				}
				holder.tv_pinglun_locaiton.setText(" " + distanse + " km");
			}
		} else {
			holder.tv_pinglun_locaiton.setText(location_address);
		}
	}

	/**
	 * @param status
	 * @param grid
	 * @param position
	 */
	private void buildMultiPicture(final WeiboListItem status, final GridLayout grid, final int position) {
		// Clears up to nine cell bitmaps from the previous binding and stops at the first missing
		// child.
		for (int i = 0; i < 9; i++) {
			if (grid.getChildAt(i) == null) {
				return;
			}
			LinearLayout linearLayout = (LinearLayout) grid.getChildAt(i);
			ImageView picture = (ImageView) linearLayout.getChildAt(0);
			picture.setImageBitmap(null);
		}

		// One list object is shared by every cell's click listener from this bind, so each
		// listener sees all URLs once the loop finishes.
		final ArrayList<String> photos = new ArrayList<String>();
		List<String> more_pic_cache = more_pic.get(status.getObjectId());
		if (more_pic_cache == null || more_pic_cache.size() == 0) {
			BmobQuery<AttachItem> query = new BmobQuery<AttachItem>();
			BmobPointer pointer = new BmobPointer(status);
			query.addWhereRelatedTo("attachItem", pointer);
			query.findObjects(mContext, new FindListener<AttachItem>() {
				@Override
				public void onSuccess(final List<AttachItem> object) {
					// Dropped if the grid was rebound to another item before the query returned.
					if (grid.getTag() == null || !StringUtils.isEquals(grid.getTag().toString(), status.getObjectId())) {
						return;
					}
					for (int i = 0; i < object.size(); i++) {
						LinearLayout linearLayout = (LinearLayout) grid.getChildAt(i);
						linearLayout.setBackgroundColor(mContext.getResources().getColor(R.color.image_loading_bg));
						ImageView picture = (ImageView) linearLayout.getChildAt(0);

						picture.getLayoutParams().width = width / 4;
						picture.getLayoutParams().height = width / 4;

						linearLayout.setVisibility(View.VISIBLE);
						String url = object.get(i).getAttach_url();

						ImageDownloader.downloadImage(picture, url,
								mFragment.isListViewFling(), ImageDownloader.ImageType.PICTURE_MEDIUM);
						final int picIndex = i;
						photos.add(url);

						// The same list object is stored on each pass, so the cache ends with
						// every URL.
						more_pic.put(status.getObjectId(), photos);

						// Called with the growing list, so the final call fixes the layout: for 3
						// results, the call at size 2 hides cells 3–8 and makes cell 2 invisible,
						// then the next pass makes cell 2 visible and the call at size 3 hides
						// cells 3–8.
						showMorePicInit(photos, picture, picIndex, grid);
					}
				}

				@Override
				public void onError(int code, String msg) {
				}

			});
		} else {
			// A cache hit fills cells synchronously through ImageLoaderUtil, so no tag check is
			// needed.
			for (int i = 0; i < more_pic_cache.size(); i++) {
				LinearLayout linearLayout = (LinearLayout) grid.getChildAt(i);
				linearLayout.setBackgroundColor(mContext.getResources().getColor(R.color.image_loading_bg));
				ImageView picture = (ImageView) linearLayout.getChildAt(0);

				picture.getLayoutParams().width = width / 4;
				picture.getLayoutParams().height = width / 4;

				linearLayout.setVisibility(View.VISIBLE);

				String url = more_pic_cache.get(i);
				ImageLoaderUtil.displayImage(url, picture);
				final int picIndex = i;

				photos.add(url);
				showMorePicInit(photos, picture, picIndex, grid);
			}
		}
	}

	/**
	 * @param photos
	 * @param picture
	 * @param picIndex
	 * @param grid
	 */
	private void showMorePicInit(final ArrayList<String> photos, ImageView picture, final int picIndex,
			final GridLayout grid) {
		// The listener reports the shared URL list and this cell's index.
		picture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View paramView) {
				if (mOnMultiPictureClickListener != null)
					mOnMultiPictureClickListener.onMultiPictureClick(photos, picIndex);
			}
		});
		// For each count the unused trailing cells are set to GONE, which frees their space, or
		// INVISIBLE, which keeps it: 2 hides 3–8 and blanks 2, 4 hides 6–8 and blanks 4–5, 5 hides
		// 6–8 and blanks 5, 7 blanks 7–8, 8 blanks 8, and 1 changes nothing.
		if (photos.size() < 9) {
			switch (photos.size()) {
			case 1:
				break;
			case 2:
				for (int j = 8; j > 2; j--) {
					LinearLayout linearLayout = (LinearLayout) grid.getChildAt(j);
					linearLayout.setVisibility(View.GONE);
				}
				LinearLayout linearLayout = (LinearLayout) grid.getChildAt(2);
				linearLayout.setVisibility(View.INVISIBLE);
				break;
			case 3:
				for (int j = 8; j > 2; j--) {
					LinearLayout linearLayout1 = (LinearLayout) grid.getChildAt(j);
					linearLayout1.setVisibility(View.GONE);
				}
				break;
			case 4:
				for (int i = 8; i > 5; i--) {
					LinearLayout linearLayout1 = (LinearLayout) grid.getChildAt(i);
					linearLayout1.setVisibility(View.GONE);
				}
				for (int i = 5; i > 3; i--) {
					LinearLayout linearLayout1 = (LinearLayout) grid.getChildAt(i);
					linearLayout1.setVisibility(View.INVISIBLE);
				}
				break;
			case 5:
				for (int i = 8; i > 5; i--) {
					LinearLayout linearLayout1 = (LinearLayout) grid.getChildAt(i);
					linearLayout1.setVisibility(View.GONE);
				}
				LinearLayout linearLayout1 = (LinearLayout) grid.getChildAt(5);
				linearLayout1.setVisibility(View.INVISIBLE);
				break;
			case 6:
				for (int j = 8; j > 5; j--) {
					LinearLayout linearLayout2 = (LinearLayout) grid.getChildAt(j);
					linearLayout2.setVisibility(View.GONE);
				}
				break;
			case 7:
				for (int j = 8; j > 6; j--) {
					LinearLayout linearLayout2 = (LinearLayout) grid.getChildAt(j);
					linearLayout2.setVisibility(View.INVISIBLE);
				}
				break;
			case 8:
				LinearLayout linearLayout2 = (LinearLayout) grid.getChildAt(8);
				linearLayout2.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
		}
	}
}
