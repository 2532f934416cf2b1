/*
 * Fills a ranking list of users. Each row shows the balance to at most two decimals followed by a
 * fixed symbol, then the nick, signature, VIP badge and avatar. When a user has no avatar URL, one
 * of the built-in icons is chosen by row position.
 */
package com.pelratro.qsb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.base.BaseListAdapter;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.ImageLoadOptions;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.tools.ViewHolder;
import com.pelratro.qsb.ui.view.BrandTextView;
import com.pelratro.qsb.ui.view.CircleImageView;

import java.text.NumberFormat;
import java.util.List;

//排行
public class RickListAdapter extends BaseListAdapter<User> {

	private int num = 0;
	
	public RickListAdapter(Context context, List<User> list) {
		super(context, list);
		
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		
		// The row's data comes from the list passed to BaseListAdapter, and position indexes
		// straight into it.
		final User user = getList().get(position);

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_ricklist, null);
		}
		BrandTextView tv_money  = ViewHolder.get(convertView, R.id.money);
		BrandTextView tv_rick_name = ViewHolder.get(convertView, R.id.tv_rick_name);
		BrandTextView tv_recent_page = ViewHolder.get(convertView, R.id.tv_recent_page);
		
		CircleImageView head_icon = ViewHolder.get(convertView, R.id.head_icon);
		
		ImageView iv_vips = ViewHolder.get(convertView, R.id.iv_vips);
		Double money = user.getBalance();
		
		// A user with no balance is shown as 0 instead of failing in NumberFormat.format.
		if (money == null) {
			money = 0.0;
		}
		//初始化用户会员信息
		CustomApplication.initVip(user, iv_vips);
		
		// The format follows the default locale. For example, 1234.567 becomes "1,234.57" in an
		// English locale, and 5.0 becomes "5", because trailing zeros are dropped.
		NumberFormat nf = NumberFormat.getNumberInstance();   
		nf.setMaximumFractionDigits(2); 
		tv_money.setText(nf.format(money)+" \u052a");
		tv_rick_name.setText(user.getNick());
		tv_recent_page.setText(user.getUser_individuality_signature());
		
		//设置头像
		String url = user.getAvatar();
		if (!StringUtils.isEmpty(url)) {
			ImageLoader.getInstance().displayImage(url, head_icon, ImageLoadOptions.getOptions());
		} else {
			// 随机加载本地头像
			head_icon.setImageResource(CustomApplication.getInstance().getIcons()[position%10]);
		}
		
		return convertView;
	}
}
