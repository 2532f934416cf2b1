/*
 * Shows a reward notice filled from the launching intent's "reward" and "count" extras, with a
 * close icon that ends the activity using a zoom exit animation. Views are injected by afinal
 * after the layout is set, and the activity finishes if that injection throws.
 */
package com.pelratro.qsb.ui.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * @description 奖励提示
 * 
 */
public class DialogRewardNotify extends BaseActivity {
	@ViewInject(id = R.id.esc)
	private ImageView esc;
	@ViewInject(id = R.id.tv_reward)
	private BrandTextView tv_reward;
	@ViewInject(id = R.id.tv_q_order_count)
	private BrandTextView tv_q_order_count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_reward);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initView();
	}

	private void initView() {
		double reward = getIntent().getDoubleExtra("reward", 0);
		int count = getIntent().getIntExtra("count", -2);
		// A reward of 0, which is also the default when the extra is missing, shows 无; a reward of
		// 2.5 shows 2.5元.
		if (reward == 0) {
			tv_reward.setText("无");
		} else {
			tv_reward.setText(reward + "元");
		}
		// -2 is the default for a missing count and leaves the text view as the layout set it; -3
		// shows 无限, and any other value is shown less one, so 5 shows 4.
		if (count !=-2) {
			if(count==-3){
				tv_q_order_count.setText("无限");
			}else {
				tv_q_order_count.setText((count - 1)+ "");
			}			
		}
		esc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				defaultFinish();
				overridePendingTransition(0, R.anim.zoom_exit);
			}
		});
	}

}
