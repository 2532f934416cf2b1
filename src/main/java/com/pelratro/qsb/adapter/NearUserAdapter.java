/*
 * Fills each row of a list of nearby users from a User list held by BaseListAdapter. bindView
 * chooses the avatar, shows the viewer's private note name when one is saved, sets the sex and VIP
 * icons, and shows the distance between the viewer and that user. The viewer's own coordinates
 * come as strings from the CustomApplication instance. DistanceOfTwoPoints does the great-circle
 * calculation, and bindView shortens the result to one decimal for display.
 */
package com.pelratro.qsb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.bmob.im.BmobUserManager;
import cn.bmob.v3.datatype.BmobGeoPoint;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.base.BaseListAdapter;
import com.pelratro.qsb.bean.ContactsNote;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.ImageLoadOptions;
import com.pelratro.qsb.tools.SharePreferenceUtil;
import com.pelratro.qsb.tools.ViewHolder;
import com.pelratro.qsb.ui.view.BrandTextView;
import com.pelratro.qsb.ui.view.CircleImageView;

import java.util.List;

/**
 * 功能：查找所用
 */
public class NearUserAdapter extends BaseListAdapter<User> {

	//地球半径
	private static final double EARTH_RADIUS = 6378137.0;
	
	/**
	 * Read once when the adapter is built and used on every bind to look up contact notes, which
	 * are keyed by the listed user's username and the current user's object id.
	 */
	SharePreferenceUtil preferenceUtil = CustomApplication.getInstance().getSpUtil();
	
	public NearUserAdapter(Context context, List<User> list) {
		super(context, list);
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		final User item = getList().get(position);

		if (convertView == null) {
			// A new row is inflated only when the list has no recycled view to reuse. A reused
			// view keeps its old contents, so every field below is set again.
			convertView = mInflater.inflate(R.layout.item_contacts, null);
		}
		CircleImageView head_icon  =  ViewHolder.get(convertView, R.id.head_icon);
		
		BrandTextView individuality = ViewHolder.get(convertView, R.id.tv_user_individuality_signature);
		
		BrandTextView tv_location  = ViewHolder.get(convertView, R.id.tv_location);
		
		BrandTextView username = ViewHolder.get(convertView, R.id.tv_username);
		
		ImageView iv_usersex = ViewHolder.get(convertView, R.id.iv_usersex);
		
		ImageView iv_vips = ViewHolder.get(convertView, R.id.iv_vips);
		
		String avatar = item.getAvatar();
		
		//有头像
		if (!StringUtils.isEmpty(avatar)) {
			ImageLoader.getInstance().displayImage(avatar, head_icon,ImageLoadOptions.getOptions());
		}else{
			// 随机加载本地头像
			head_icon.setImageResource(CustomApplication.getInstance().getIcons()[position%10]);
		}
		
		//有自己私有用户备注 
		ContactsNote contactsNote = preferenceUtil.getContactsNoteBean(item.getUsername(), BmobUserManager.getInstance(mContext).getCurrentUserObjectId());
		// The note name wins only when a note exists and its name is non-empty. In every other
		// case the user's own nick is shown.
		if (contactsNote!=null) {
			String nick = contactsNote.getContact_notename();
			if (!StringUtils.isEmpty(nick)) {
				username.setText(nick);
			}else{
				username.setText(item.getNick());
			}
		}else{
			username.setText(item.getNick());
		}
		
		//初始化用户会员信息
		CustomApplication.initVip(item, iv_vips);
		
		individuality.setText(item.getUser_individuality_signature());
		
		// Only the value 1 gets the nan drawable. Any other value, including 0, gets nv.
		if (item.getUser_sex()==1) {
			iv_usersex.setBackgroundResource(R.drawable.nan);
		}else{
			iv_usersex.setBackgroundResource(R.drawable.nv);
		}
		
		tv_location.setVisibility(View.VISIBLE);
		//查找附近的人中需要计算的距离
		BmobGeoPoint location = item.getLocation();
		
		//获取到当前用户自己的位置
		String currentLat = CustomApplication.getInstance().getLatitude();
		String currentLong = CustomApplication.getInstance().getLongtitude();
		
		//如果都不为空,计算出距离了
		if (location!=null && !StringUtils.isEmpty(currentLat) && !StringUtils.isEmpty(currentLong)) {
			// The viewer's latitude and longitude are stored as strings and are parsed here. The
			// other user's point comes from the BmobGeoPoint.
			double distanceOfTwoPoints = DistanceOfTwoPoints(Double.parseDouble(currentLat), 
					Double.parseDouble(currentLong),
					item.getLocation().getLatitude(), item.getLocation().getLongitude());
			String valueOf = String.valueOf(distanceOfTwoPoints);
			// This cuts the text one digit after the point and does not round it. For example,
			// 1.234 km becomes "1.2", so the row reads "距离 1.2 km".
			tv_location.setText("距离 "+valueOf.substring(0, valueOf.indexOf(".")+2)+" km");
		}else{
			// The text is cleared so that a recycled row does not keep a distance from the user it
			// showed before.
			tv_location.setText("");
		}
		
		return convertView;
	}
	
	
	/**
	 * Turns degrees into radians for Math.sin and Math.cos. For example, 180 becomes π.
	 */
	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}

	/**
	 * 计算两点距离
	 * @param myLat   我的纬度
	 * @param myLngt	我的经度
	 * @param otherLat 另外一个点的纬度
	 * @param otherLngt 另外一个点的经度
	 * @return 距离（公里）
	 */
	public static double DistanceOfTwoPoints(double myLat, double myLngt, double otherLat, double otherLngt) {
		double radLat1 = rad(myLat);
		double radLat2 = rad(otherLat);
		double a = radLat1 - radLat2;
		double b = rad(myLngt) - rad(otherLngt);
		// This is the haversine formula: a is the latitude difference and b is the longitude
		// difference, both in radians. The result s is the central angle, which is turned into
		// metres by multiplying by EARTH_RADIUS.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)+ Math.cos(radLat1) * Math.cos(radLat2)	* Math.pow(Math.sin(b / 2), 2)));
		s *= EARTH_RADIUS;
		// Math.round gives a long, and integer division by 10000L drops the part below one metre
		// before dividing by 1000.0 for km. For example, s = 1234.5678 m gives 12345678 / 10000 =
		// 1234, which returns 1.234.
		return Math.round(10000.0 * s) / 10000L / 1000.0;
	}
}
