/*
 * Lets the user pick a number of minutes on a seek bar and returns it to the caller as an activity
 * result. The seek bar listener keeps the label and the month field in step. The confirm button
 * rejects values below 1 and otherwise returns month under "choice_month" with result code 0X58. A
 * receiver registered in onCreate and unregistered in onDestroy lets other code close this screen
 * by broadcasting the "finish_choice" action.
 */
package com.pelratro.qsb.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 选择延长时间
 * 
 */
public class ChoiceAddTimeActivity extends BaseActivity {

	@ViewInject(id = R.id.seek)
	private SeekBar seek;
	@ViewInject(id = R.id.tv_show_add_time)
	private TextView tv_show_add_time;
	@ViewInject(id = R.id.btn_sure)
	private Button btn_sure;
	/**
	 * Holds the chosen minutes despite its name; starts at 30 to match the initial "延长:30分钟" label
	 * until the seek bar first reports a change.
	 */
	private int month = 30;
	private FinishReceiver fcr = new FinishReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choice_add_time);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			this.finish();
		}
		IntentFilter filters = new IntentFilter();
		filters.addAction("finish_choice");
		// Paired with unregisterReceiver in onDestroy; without that call the registration would
		// outlive the activity.
		registerReceiver(fcr, filters);
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(fcr);
	}

	private void initView() {
		tv_show_add_time.setText("延长:30分钟");
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
				tv_show_add_time.setText("延长:" + progress + "分钟");
				month = progress;
			}
		});

		btn_sure.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// A progress of 0, with the bar dragged to its start, gets a toast instead
						// of returning zero minutes.
						if (month < 1) {
							showToast("请选择延长的时间");
						} else {
							Intent backIntent = new Intent();
							backIntent.putExtra("choice_month", month);
							setResult(0X58, backIntent);
							ChoiceAddTimeActivity.this.finish();
						}
					}
				});
	}

	public class FinishReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction().equals("finish_choice")) {
				ChoiceAddTimeActivity.this.finish();
			}

		}
	}

}
