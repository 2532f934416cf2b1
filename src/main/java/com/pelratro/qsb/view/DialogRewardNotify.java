/*
 * Shows a reward popup built from the launching Intent's "reward" and "count" extras. The close
 * icon ends it with a zoom-out exit animation.
 */
package com.pelratro.qsb.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class DialogRewardNotify extends BaseActivity{

	@ViewInject(id=R.id.esc)
	private ImageView esc;
	
	@ViewInject(id=R.id.tv_reward)private TextView tv_reward;
	@ViewInject(id=R.id.tv_q_order_count)private TextView tv_q_order_count;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_reward);
		try{
			FinalActivity.initInjectedView(this);
		}catch (Throwable e) {
			finish();
		}
		initView();
	}
	
	private void initView(){
		Intent intent=getIntent();
		double reward=intent.getDoubleExtra("reward", 0.0);
		int count=intent.getIntExtra("count", -2);
		// A missing extra defaults to 0.0 and also shows "无"; otherwise, for example, 5.5 shows
		// "5.5元".
		if(reward==0.0)
			tv_reward.setText("无");
		else
			tv_reward.setText(reward+"元");
		// -2 is the default when "count" is absent, which leaves the layout text unchanged; -3
		// means unlimited.
		if(count!=-2){
			if(count==-3)
				tv_q_order_count.setText("无限");
			else
				tv_q_order_count.setText(count-1+"");
		}
		esc.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				defaultFinish();
				// Replaces the default close transition with the zoom_exit animation.
				overridePendingTransition(0, R.anim.zoom_exit);
			}
		});
	}
	
}
