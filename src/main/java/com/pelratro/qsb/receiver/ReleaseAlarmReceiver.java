/*
 * On a published order's alarm, opens the screen where the publisher can add time or cancel,
 * passing the order on.
 */
package com.pelratro.qsb.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.ui.activity.AddTimeActivity;

import java.io.Serializable;

/**
 * 发布的订单到时：打开AddTimeActivity，让发单者延长时间或取消订单
 */
public class ReleaseAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Serializable order_data = intent.getSerializableExtra("order");
		// A missing extra or one of another type is ignored: no screen opens.
		if (order_data instanceof Order) {
			Intent it = new Intent(context, AddTimeActivity.class);
			// A receiver's context is not an Activity, so starting a screen needs a new task.
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle bundle = new Bundle();
			bundle.putSerializable("order", order_data);
			it.putExtras(bundle);
			context.startActivity(it);
		}
	}

}
