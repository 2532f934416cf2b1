/*
 * Binds SystemMsg rows to item_system_msg, showing each title, the created date cut down to month
 * and day, and a new-message icon only on the first row while the stored system-message flag is
 * set. Child views are fetched through ViewHolder.get on the recycled row.
 */
package com.pelratro.qsb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.base.BaseListAdapter;
import com.pelratro.qsb.bean.SystemMsg;
import com.pelratro.qsb.tools.TimeUtil;
import com.pelratro.qsb.tools.ViewHolder;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.util.List;

public class SystemMsgAdapter extends BaseListAdapter<SystemMsg> {
	
	public SystemMsgAdapter(Context context, List<SystemMsg> list) {
		super(context, list);
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_system_msg, null, false);
			
		}
		SystemMsg sm = list.get(position);
		
		ImageView iv_new_system_msg=ViewHolder.get(convertView, R.id.iv_new_system_msg);
		// Every row sets the icon's visibility because rows are recycled; INVISIBLE keeps its
		// space, so titles stay aligned.
		if(CustomApplication.getInstance().getSpUtil().getSystemMagMark()&&position==0){
			iv_new_system_msg.setVisibility(View.VISIBLE);
		}else{
			iv_new_system_msg.setVisibility(View.INVISIBLE);
		}
		
		BrandTextView tv_system_msg_title=ViewHolder.get(convertView, R.id.tv_system_msg_title);
		BrandTextView tv_system_msg_date=ViewHolder.get(convertView, R.id.tv_system_msg_date);
		tv_system_msg_title.setText(sm.getSystem_msg_title());
		// createdAt is parsed with the full pattern and reformatted as MM/dd, so year and time are
		// dropped.
		tv_system_msg_date.setText(TimeUtil.dateToString(TimeUtil.stringToDate(sm.getCreatedAt(), "yyyy-MM-dd HH:mm:ss"), "MM/dd"));
		return convertView;
	}

}
