/*
 * Lists users for an order in item_receiver_list_page rows. The User for a row is taken from the
 * key of its SerializableMap. The row shows the avatar, a gender icon, the VIP mark, a name that
 * prefers the saved note name, the signature and the distance from the current location. Clicks on
 * the avatar and on the receive button are passed by position to listeners set through the two
 * setters; either listener may stay unset.
 */
package com.pelratro.qsb.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.bmob.im.BmobUserManager;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.base.BaseListAdapter;
import com.pelratro.qsb.bean.ContactsNote;
import com.pelratro.qsb.bean.SerializableMap;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.ImageLoadOptions;
import com.pelratro.qsb.tools.ViewHolder;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.util.List;
import java.util.Map;

public class MyOrderReceiveUserMsg extends BaseListAdapter<SerializableMap> {

	/**
	 * Field initializers run after super() returns, so they rely on mContext being set by the
	 * superclass constructor.
	 */
	private Drawable drawable1 = mContext.getResources().getDrawable(R.drawable.nan);
	private Drawable drawable2 = mContext.getResources().getDrawable(R.drawable.nv);
	private OnPictureClickListener mOnPictureClickListener;
	private OnReceiverClickListener mOnReceiverClickListener;

	public MyOrderReceiveUserMsg(Context context, List<SerializableMap> list) {
		super(context, list);
		// setCompoundDrawables draws using each drawable's own bounds. Without these bounds the
		// gender icons would have no size.
		drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
		drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
	}

	public void setOnPictureClickListener(OnPictureClickListener l) {
		mOnPictureClickListener = l;
	}

	public void setOnReceiverClickListener(OnReceiverClickListener l) {
		mOnReceiverClickListener = l;
	}

	@Override
	public View bindView(final int position, View convertView, ViewGroup parent) {
		User contract = null;
		// The loop keeps the last entry's key, and the string value is unused. An empty map leaves
		// contract null, so the row is returned without rebinding.
		for (Map.Entry<User, String> entry : getList().get(position).getMap().entrySet()) {
			contract = entry.getKey();
			String str = entry.getValue();
		}
		View view = null;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.item_receiver_list_page, null);
		} else {
			view = convertView;
		}
		BrandTextView tv_friend_name = ViewHolder.get(view, R.id.user_name);
		ImageView iv_avatar = ViewHolder.get(view, R.id.head_icon);
		BrandTextView tv_receiver = ViewHolder.get(view, R.id.tv_receiver);
		BrandTextView my_individuality_signature = ViewHolder.get(view, R.id.my_individuality_signature);
		BrandTextView location_str = ViewHolder.get(view, R.id.location_str);
		ImageView iv_vips = ViewHolder.get(view, R.id.iv_vips);
		if (contract != null) {
			String avatar = contract.getAvatar();
			if (!StringUtils.isEmpty(avatar)) {
				ImageLoader.getInstance().displayImage(avatar, iv_avatar, ImageLoadOptions.getOptions());
			} else {
				// When there is no avatar URL, a fallback icon is chosen by position modulo 10, so
				// position 13 uses icons[3]; the icons array needs at least 10 entries.
				iv_avatar.setImageResource(CustomApplication.getInstance().getIcons()[position % 10]);
			}
			// The listener is replaced on every bind, so a recycled view reports its current
			// position, not the one it first showed.
			iv_avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnPictureClickListener != null) {
						mOnPictureClickListener.onPictureClick(position);
					}
					
				}
			});
			// A sex value of 1 shows drawable1; any other value shows drawable2.
			if (contract.getUser_sex() == 1) {
				tv_friend_name.setCompoundDrawables(null, null, drawable1, null);
			} else {
				tv_friend_name.setCompoundDrawables(null, null, drawable2, null);
			}

			CustomApplication.initVip(contract, iv_vips);

			// 有备注名时优先显示备注名
			ContactsNote contactsNote = CustomApplication.getInstance().getSpUtil()
					.getContactsNoteBean(contract.getUsername(), BmobUserManager.getInstance(mContext).getCurrentUserObjectId());
			String nick;
			if (contactsNote != null) {
				nick = contactsNote.getContact_notename();
				if (StringUtils.isEmpty(nick)) {
					nick = contract.getNick();
				}
			} else {
				nick = contract.getNick();
			}

			String currentLat = CustomApplication.getInstance().getLatitude();
			String currentLong = CustomApplication.getInstance().getLongtitude();
			// The distance is set only when both the device's and the user's coordinates are
			// present; otherwise location_str keeps its previous text. X is read as latitude and Y
			// as longitude, and non-numeric text makes parseDouble throw.
			if (!StringUtils.isEmpty(currentLat) && !StringUtils.isEmpty(currentLong)) {
				if (!StringUtils.isEmpty(contract.getX()) && !StringUtils.isEmpty(contract.getY())) {
					double zhi_m = AMapUtils.calculateLineDistance(new LatLng(Double.parseDouble(currentLat), Double.parseDouble(currentLong)),
							new LatLng(Double.parseDouble(contract.getX()), Double.parseDouble(contract.getY())));
					if (zhi_m > 1000) {
						// 超过1000米以KM为单位,截取两位小数
						String data = String.valueOf(zhi_m / 1000);
						data = data.substring(0, Math.min(data.indexOf(".") + 3, data.length()));
						location_str.setText(data + " KM");
					} else {
						// 以米为单位
						String data = String.valueOf(zhi_m);
						// Drops everything from the decimal point on, so 523.9 m shows "523 M".
						data = data.substring(0, data.indexOf("."));
						location_str.setText(data + " M");
					}
				}
			}
			my_individuality_signature.setText(contract.getUser_individuality_signature());

			// The receive button reports the row position to the listener, if one is set.
			tv_receiver.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnReceiverClickListener != null) {
						mOnReceiverClickListener.onReceiverClick(position);
					}
				}
			});
			tv_friend_name.setText(nick);
		}
		return view;
	}

	// 监听显示的图片接口
	public interface OnPictureClickListener {
		void onPictureClick(int position);
	}
	
	// 监听点击接受接口
	public interface OnReceiverClickListener {
		void onReceiverClick(int position);
	}
}
