/*
 * Binds IntergralBean goods into item_intergral_mall rows. Each row shows the icon loaded from its
 * URL, the title, and a price that reads as a free exchange when the value is zero.
 */
package com.pelratro.qsb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.base.BaseListAdapter;
import com.pelratro.qsb.bean.IntergralBean;
import com.pelratro.qsb.tools.ImageLoaderUtil;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.util.List;

public class IntergralAdpater extends BaseListAdapter<IntergralBean> {
	public IntergralAdpater(Context context, List<IntergralBean> list) {
		super(context, list);
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates with attachToRoot false, so the ListView can attach the row itself.
			convertView = mInflater.inflate(R.layout.item_intergral_mall, null, false);
		}
		BrandTextView integral_good_title = com.pelratro.qsb.tools.ViewHolder.get(convertView,
				R.id.integral_good_title);
		BrandTextView intergral_num = com.pelratro.qsb.tools.ViewHolder.get(convertView,
				R.id.intergral_num);
		ImageView integral_good_icon = com.pelratro.qsb.tools.ViewHolder.get(convertView,
				R.id.integral_good_icon);
		IntergralBean msg = list.get(position);
		ImageLoaderUtil.displayImage(msg.getIntergralGoodsIcon_url(),
				integral_good_icon);
		// The comparison is done on the double value, so any zero of the numeric type counts as
		// free. For example, 0 shows "牵手币免费兑换" and 30 shows "30牵手币", using the value's own string
		// form.
		if (msg.getIntergralGoodsValue().doubleValue() == 0.0) {
			intergral_num.setText("牵手币免费兑换");
		} else {
			intergral_num.setText(msg.getIntergralGoodsValue() + "牵手币");
		}

		integral_good_title.setText(msg.getIntergralGoodsTitle());
		return convertView;
	}

}
