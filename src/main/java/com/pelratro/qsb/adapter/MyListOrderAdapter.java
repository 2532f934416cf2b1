/*
 * Binds each Order into an item_my_orders row. An order_state switch picks a status image; then
 * the title, description, creation time and commission are shown. The commission label depends on
 * order_type. On API 16 and above the image is set as a background resource; below that, a
 * downsampled RGB_565 bitmap is decoded from the raw resource and shown as the image.
 */
package com.pelratro.qsb.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.base.BaseListAdapter;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.tools.TimeUtil;
import com.pelratro.qsb.tools.ViewHolder;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.io.InputStream;
import java.util.List;

public class MyListOrderAdapter extends BaseListAdapter<Order> {
	public MyListOrderAdapter(Context context, List<Order> list) {
		super(context, list);
	}

	@SuppressLint("NewApi")
	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		Order order = getList().get(position);
		View view = null;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.item_my_orders, null);
		} else {
			view = convertView;
		}
		ImageView tv_already_order = ViewHolder.get(view, R.id.iv_already_order);
		BrandTextView tv_my_order_title = ViewHolder.get(view, R.id.tv_my_order_title);
		BrandTextView tv_my_order_info = ViewHolder.get(view, R.id.tv_my_order_info);
		BrandTextView tv_my_order_time = ViewHolder.get(view, R.id.tv_my_order_time);
		BrandTextView tv_my_order_money = ViewHolder.get(view, R.id.tv_my_order_money);
		Bitmap mBgBitmap = null;
		
		// Only states 1, 8 and 2 touch the status image. Any other state leaves a recycled row's
		// previous image in place.
		switch (order.getOrder_state()) {
		case 1:
		case 8:
			if (Build.VERSION.SDK_INT >= 16) {
				tv_already_order.setBackgroundResource(R.drawable.waiting);
			} else {
				InputStream is = mContext.getResources().openRawResource(R.drawable.waiting);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Gives the decoder a 100 KB scratch buffer instead of letting it allocate one.
				opts.inTempStorage = new byte[100 * 1024];
				// RGB_565 uses two bytes per pixel instead of the four used by ARGB_8888.
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				// Purgeable and input-shareable let older platforms drop the pixel memory and
				// decode it again from the kept input when needed.
				opts.inPurgeable = true;
				// Decodes at a quarter of the width and height, so a 400x400 source becomes
				// 100x100, one sixteenth of the pixels.
				opts.inSampleSize = 4;
				opts.inInputShareable = true;
				Bitmap btp = null;
				// If decoding runs out of memory, btp stays null, a garbage collection is
				// requested, and the else branch clears the background.
				try {
					btp = BitmapFactory.decodeStream(is, null, opts);
				} catch (OutOfMemoryError e) {
					System.gc();
				}
				if (btp != null) {
					tv_already_order.setImageBitmap(btp);
					// mBgBitmap is still null in this case, so this recycle is skipped.
					if (mBgBitmap != null && !mBgBitmap.isRecycled()) {
						mBgBitmap.recycle();
					}
				} else {
					tv_already_order.setBackgroundResource(0);
				}
			}
			break;
		case 2:
			// This full-size decode happens on every API level. It is recycled only in the pre-16
			// path, after the downsampled decode succeeds.
			mBgBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.receiver);
			if (Build.VERSION.SDK_INT >= 16) {
				tv_already_order.setBackgroundResource(R.drawable.receiver);
			} else {
				InputStream is = mContext.getResources().openRawResource(R.drawable.receiver);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inTempStorage = new byte[100 * 1024];
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				opts.inPurgeable = true;
				opts.inSampleSize = 4;
				opts.inInputShareable = true;
				Bitmap btp = null;
				try {
					btp = BitmapFactory.decodeStream(is, null, opts);
				} catch (OutOfMemoryError e) {
					System.gc();
				}
				if (btp != null) {
					tv_already_order.setImageBitmap(btp);
					if (mBgBitmap != null && !mBgBitmap.isRecycled()) {
						mBgBitmap.recycle();
					}
				} else {
					tv_already_order.setBackgroundResource(0);
				}
			}
			break;
		}
		tv_my_order_title.setText("订单标题：" + order.getOrder_title());
		tv_my_order_info.setText("订单描述：" + order.getOrder_description());
		tv_my_order_time.setText(TimeUtil.getCurrentTime("MM月dd日 HH:mm", TimeUtil.stringToDate(order.getCreatedAt(), "yyyy-MM-dd HH:mm:ss")));
		// Type 7 is labelled 红包 and every other type 小费; the commission is appended as-is,
		// followed by 元.
		if (order.getOrder_type() == 7){
			tv_my_order_money.setText("红包：" + order.getOrder_commission() + "元");
		}else{
			tv_my_order_money.setText("小费：" + order.getOrder_commission() + "元");
		}
		return view;
	}
}
