/*
 * Binds Order records to list rows showing the owner, deposit, title, description, address,
 * distance from the device and a grid of attached pictures. bindView refills recycled row views
 * through ViewHolder lookups and passes avatar, address and picture taps to listeners set by the
 * host, each receiving the row position. Picture URLs are fetched per order through a Bmob
 * relation query and cached in more_pic under the order's objectId, so later binds of the same
 * order reuse them. setmFragment must be called before a query returns, because the download step
 * reads the fragment's fling state.
 */
package com.pelratro.qsb.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.FindListener;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.base.BaseListAdapter;
import com.pelratro.qsb.bean.AttachItem;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.concurrency.ImageDownloader;
import com.pelratro.qsb.tools.ImageLoadOptions;
import com.pelratro.qsb.tools.ImageLoaderUtil;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.tools.ViewHolder;
import com.pelratro.qsb.ui.fragment.MasterFragment;
import com.pelratro.qsb.ui.view.BrandTextView;
import com.pelratro.qsb.ui.view.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MasterAdapter extends BaseListAdapter<Order> {

	/**
	 * Receives the URL list and tapped index when a grid picture is tapped; its interface is
	 * declared in ShoutListAdapter.
	 */
	private ShoutListAdapter.OnMultiPictureClickListener mOnMultiPictureClickListener;
	private OnPictureClickListener mOnPictureClickListener;
	 private OnLocationClickListener mOnLocationClickListener;

	private Drawable drawable1;
	private Drawable drawable2;
	private int width;

	// 多图内容
	private Map<String, List<String>> more_pic = new HashMap<String, List<String>>();
	/**
	 * Asked for isListViewFling when queried pictures start downloading; null until setmFragment
	 * is called.
	 */
	private MasterFragment mFragment;

	public MasterAdapter(Context context, ArrayList<Order> list) {
		super(context, list);
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		width = wm.getDefaultDisplay().getWidth();
		drawable1 = mContext.getResources().getDrawable(R.drawable.nan);
		drawable2 = mContext.getResources().getDrawable(R.drawable.nv);
		// setCompoundDrawables draws nothing without bounds, so both sex icons get their minimum
		// size once here and are reused for every row.
		drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
		drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
	}

	public void setOnMultiPictureClickListener(ShoutListAdapter.OnMultiPictureClickListener l) {
		this.mOnMultiPictureClickListener = l;
	}

	public void setOnPictureClickListener(OnPictureClickListener l) {
		this.mOnPictureClickListener = l;
	}

	public void setOnLocationClickListener(OnLocationClickListener l) {
		this.mOnLocationClickListener = l;
	}
	@Override
	public View bindView(final int position, View convertView, ViewGroup parent) {
		final Order	item = getList().get(position);
		User user = item.getUser();
		// A row is inflated only when no recycled view is handed in; ViewHolder then finds the
		// child views in either case.
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.item_master, null);

		CircleImageView head_icon = ViewHolder.get(convertView, R.id.iv_head);
		BrandTextView tv_daren_title = ViewHolder.get(convertView, R.id.tv_daren_title);
		BrandTextView tv_distance = ViewHolder.get(convertView, R.id.distance);
		BrandTextView tv_self_description = ViewHolder.get(convertView, R.id.tv_self_description);
		GridLayout gv_pic = ViewHolder.get(convertView, R.id.pic_multi);
		BrandTextView tv_address = ViewHolder.get(convertView, R.id.tv_address);
		BrandTextView name = ViewHolder.get(convertView, R.id.tv_nick);
		//金额
		BrandTextView tv_lever = ViewHolder.get(convertView, R.id.tv_lever);
		ImageView iv_vips = ViewHolder.get(convertView, R.id.iv_vips);
		//男女标识
        if (user!=null&&user.getUser_sex()!=null&&user.getUser_sex() == 1) {
            name.setCompoundDrawables(null, null, drawable1, null);
        } else {
            name.setCompoundDrawables(null, null, drawable2, null);
        }
		String avatar = user != null ? user.getAvatar() : null;
		if(!StringUtils.isEmpty(avatar)){
			 ImageLoader.getInstance().displayImage(avatar,head_icon, ImageLoadOptions.getOptions());

		}else{
			// Without an avatar URL a built-in icon is chosen by position modulo 10, so row 13
			// shows icon index 3.
			head_icon.setImageResource(CustomApplication.getInstance().getIcons()[position%10]);
		}
			 head_icon.setOnClickListener(new View.OnClickListener() {

				 @Override
				 public void onClick(View v) {
					 if (mOnPictureClickListener != null) {
						 mOnPictureClickListener.onPictureClick(position);
					 }
				 }
			 });


			// The nickname is set only when the user and its sex are present; an empty nick falls
			// back to a fixed default string.
			if(user!=null&&user.getUser_sex()!=null){
				String nick = "";
				if(StringUtils.isEmpty(user.getNick())){
					nick ="邦果";
				}else{
					nick =user.getNick();
				}
				name.setText(nick);

			}

		// 等级标识
		String lever = "0" ;
		// A null user keeps "0"; a user whose level is null reaches the else branch, which clears
		// the badge.
		if(user!=null){
			lever = user.getUser_level();
		}

		if(lever!=null){
			// "0" clears the badge, while "1" and "2" pick the two VIP backgrounds.
			switch (lever){
				case "0":
					iv_vips.setBackgroundResource(0);
					break;
				case "1":
					iv_vips.setBackgroundResource(R.drawable.vip1_x);
					break;
				case "2":
					iv_vips.setBackgroundResource(R.drawable.super_vip_x);
					break;
			}
		}else{
			iv_vips.setBackgroundResource(0);
		}

		tv_lever.setText("已交保证金"+item.getOrder_benjin()+"元");
		// 坐标信息
		BmobGeoPoint location = item.getLocation();
		String la = CustomApplication.getInstance().getLatitude();
		String lo = CustomApplication.getInstance().getLongtitude();
		// Distance is shown only when the order has a location and the application holds both
		// device coordinates as non-empty strings, which are parsed as doubles.
		if(location!=null&&!StringUtils.isEmpty(la)&&!StringUtils.isEmpty(lo)){
			LatLng p1 = new LatLng(Double.parseDouble(la),Double.parseDouble(lo));
			LatLng p2 = new LatLng(item.getLocation().getLatitude(), item.getLocation().getLongitude());
			double distance = AMapUtils.calculateLineDistance(p1, p2);
			// Above 1000 m the kilometre string is cut to two decimals: 2345.6 m gives "2.3456",
			// cut to "2.34". With fewer than two decimals, as in "2.0", substring throws, the
			// catch swallows it and "2.0" is shown as is.
			if(distance>1000){//距离大于1000米就显示多少公里
				String d = String.valueOf((distance/1000));
				try{
					d = d.substring(0, d.indexOf(".")+ 3);
				}catch (Exception e){}
				tv_distance.setText("距离" + d+" KM");
			}else{
				// At 1000 m or less the metre value is passed through MyUtils.get2Double before
				// display.
				String d = String.valueOf(MyUtils.get2Double(distance));
				tv_distance.setText("距离" + d+" M");
			}
		}else{
			tv_distance.setText("");
		}

		tv_address.setText(item.getOrder_address());
        // 多张图片
        gv_pic.setTag(item.getObjectId());
        if (item.isIs_photo_description()) {
            gv_pic.setVisibility(View.VISIBLE);
            buildMultiPicture(item, gv_pic, position);
        } else {
            gv_pic.setVisibility(View.GONE);
        }

		tv_address.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mOnLocationClickListener !=null){
					mOnLocationClickListener.onLocationClick(position);
				}

			}
		});
		tv_daren_title.setText(item.getOrder_title());
		tv_self_description.setText(item.getOrder_description());
		return convertView;
	}
	/**
	 * Earth radius in metres, used with rad, which turns degrees into radians, by
	 * DistanceOfTwoPoints.
	 */
	private static final double EARTH_RADIUS = 6378137.0;
	private static double rad(double d)
	{
		return d * Math.PI / 180.0;
	}


	public void setmFragment(MasterFragment activity) {
		this.mFragment = activity;
	}

	public interface OnPictureClickListener{
		void onPictureClick(int position);
	}

	public interface OnLocationClickListener{
		void onLocationClick(int position);
	}

	/**
	 * 根据经纬度计算距离
	 */
	public static double DistanceOfTwoPoints(double lat1, double lng1, double lat2, double lng2)
	{
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lng1) - rad(lng2);
		// Haversine formula: s is the central angle in radians between the two points, multiplied
		// below by the radius to give metres.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
				Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		s = Math.round(s * 10000) / 10000;
		// Dividing by 1000 returns kilometres.
		return s/1000;
	}

	// 多图片加载方法
    private void buildMultiPicture(Order masterBean, GridLayout grid, int position) {
        // Clears the bitmaps of the first four grid cells so a recycled grid shows no old
        // pictures; if the grid has fewer than four children the method returns here and loads
        // nothing.
        for (int i = 0; i < 4; i++) {
            if (grid.getChildAt(i) != null) {
                LinearLayout layout = (LinearLayout) grid.getChildAt(i);
                ImageView image = (ImageView) layout.getChildAt(0);
                image.setImageBitmap(null);
            } else {
                return;
            }
        }
        final ArrayList<String> images = new ArrayList<String>();
        // A missing or empty cache entry triggers a server query; otherwise the cached URLs fill
        // the cells directly.
        final List<String> imageUrl = more_pic.get(masterBean.getObjectId());
        if (imageUrl == null || imageUrl.size() == 0) {
            BmobQuery<AttachItem> query = new BmobQuery<AttachItem>();
            // 查询与该订单关联的附件
            query.addWhereRelatedTo("attachItem", new BmobPointer(masterBean));
            final Order finalMasterBean = masterBean;

            query.findObjects(mContext,new FindListener<AttachItem>() {

                    @Override
                    public void onSuccess(List<AttachItem> object) {
                        if (grid.getTag() == null || !grid.getTag().equals(finalMasterBean.getObjectId())) {
                            return;
                        }
                        // Cell i gets attachment i, so the grid needs at least as many children as
                        // there are attachments. Each URL is appended to images, and that same
                        // list is stored under the order's objectId, so the cache ends up holding
                        // every URL.
                        for (int i = 0; i < object.size(); i++) {
                            LinearLayout layout = (LinearLayout) grid.getChildAt(i);
                            layout.setBackgroundColor(mContext.getResources().getColor(R.color.image_loading_bg));
                            ImageView image = (ImageView) layout.getChildAt(0);
                            layout.setVisibility(View.VISIBLE);
                            int currentPicIndex = i;
                            String url = object.get(i).getAttach_url();
                            // The fragment's fling flag is handed to the downloader along with the
                            // medium picture type.
                            ImageDownloader.downloadImage(image, url, mFragment.isListViewFling(), ImageDownloader.ImageType.PICTURE_MEDIUM);
                            images.add(url);
                            more_pic.put(finalMasterBean.getObjectId(), images);
                            showMorePicInit(images, image, currentPicIndex, grid);
                        }
                    }

                    // Failures are ignored; nothing is cached, so the next bind of this order
                    // queries again.
                    @Override
                    public void onError(int code, String msg) {
                    }

                });
        } else {
            // Cached URLs are shown through ImageLoaderUtil rather than ImageDownloader.
            for (int i = 0; i < imageUrl.size(); i++) {
                LinearLayout layout = (LinearLayout) grid.getChildAt(i);
                layout.setBackgroundColor(mContext.getResources().getColor(R.color.image_loading_bg));
                ImageView image = (ImageView) layout.getChildAt(0);
                layout.setVisibility(View.VISIBLE);
                int currentPicIndex = i;
                String url = imageUrl.get(i);
                ImageLoaderUtil.displayImage(url, image);
                images.add(url);
                showMorePicInit(images, image, currentPicIndex, grid);
            }
        }

    }

    /**
     * Every cell's listener shares one images list, so a tap reports all URLs added during that
     * bind together with the tapped cell's index.
     */
    private void showMorePicInit(final ArrayList<String> images, ImageView image, final int currentPicIndex, GridLayout grid) {
        image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mOnMultiPictureClickListener != null) {
                    mOnMultiPictureClickListener.onMultiPictureClick(images, currentPicIndex);
                }
            }
        });
    }

}
