/*
 * Turns an alarm broadcast that carries an Order under the "order" extra into a launch of
 * TimeOutActivity, reusing the incoming intent and attaching the order again. A broadcast whose
 * extra is not an Order starts nothing.
 */
package com.pelratro.qsb.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.ui.activity.TimeOutActivity;

import java.io.Serializable;

public class ReceiverAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Serializable order_data = intent.getExtras().getSerializable("order");
		if(order_data!=null && order_data instanceof Order){
			Order order = (Order) intent.getExtras().getSerializable("order");	
			intent.setClass(context, TimeOutActivity.class);
			// A receiver's context is not an activity, so a new task is needed to start one from
			// here.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle bundle = new Bundle();
			bundle.putSerializable("order", order);
			intent.putExtras(bundle);
			context.startActivity(intent);	
		}
		
	}

}
