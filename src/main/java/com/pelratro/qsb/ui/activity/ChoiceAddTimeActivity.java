/*
 * Lets the user pick an extension on a seek bar and hands the chosen value back to the starting
 * activity with result code 88 under the extra "choice_month". A broadcast with the action
 * "finish_choice" can close the page from elsewhere. The receiver for that broadcast is registered
 * in onCreate and released in onDestroy.
 */
package com.pelratro.qsb.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.ui.view.BrandTextView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**选择延长时间的页面
 */
public class ChoiceAddTimeActivity extends BaseActivity {
	
	@ViewInject(id = R.id.btn_sure)
	private Button btn_sure;
	@ViewInject(id = R.id.seek)
	private SeekBar seek;
	@ViewInject(id = R.id.tv_show_add_time)
	private BrandTextView tv_show_add_time;
	
	/**
	 * Starts at 30 so it matches the label set in initView. It is overwritten on every progress
	 * change, whether or not the user made it, because fromUser is never checked.
	 */
	private int month = 30;
	/**
	 * Created along with the activity, so the instance registered in onCreate is the same one
	 * unregistered in onDestroy.
	 */
	private FinishReceiver rec = new FinishReceiver();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choice_add_time);
		

	    try {
	    	  FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
	    
		//设置广播，用来接受终结此activity
		IntentFilter filter = new IntentFilter();
		filter.addAction("finish_choice");
		// Must stay paired with the unregisterReceiver call in onDestroy; registering a second
		// time without releasing would leave a duplicate receiver.
		registerReceiver(rec, filter);

		initView();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(rec);
	}

	private void initView() {
		
	 	// Until the bar is moved, this label shows 30 no matter where the bar's initial progress
	 	// sits.
	 	tv_show_add_time.setText("延长:"+30+"分钟");
	    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The label and the stored value are updated together, so what is shown is what
				// will be returned; for example, progress 45 shows 45 and returns 45.
				tv_show_add_time.setText("延长:"+progress+"分钟");
				month = progress;
				
			}
		});
	    
	 
	 	btn_sure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A value below 1, such as after dragging the bar to 0, only shows a toast and
				// leaves the page open.
				if(month<1){
					showToast("请选择延长的时间");
				}else{
					Intent intent = new Intent();
					intent.putExtra("choice_month", month);
					// The starting activity receives this only if it launched the page for a
					// result.
					setResult(88,intent);
					finish();
				}
				
				
			}
		});

	}
   
	//控制接收什么样的广播
		public class FinishReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {

				// The intent filter already limits delivery to this action, so the check repeats
				// it.
				if (intent != null&& intent.getAction().equals("finish_choice")) {
					
					ChoiceAddTimeActivity.this.finish();
				}
			}
		}
		
}
