/*
 * Runs as a payment dialog activity. The close icon finishes it, and tapping the selected row
 * swaps which of the two choice buttons is visible. flag records which swap comes next.
 */
package com.pelratro.qsb.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;

public class DialogOrderPay extends BaseActivity implements View.OnClickListener{
	private ImageView esc;
	private ImageButton choice_on;
	private ImageButton choice_off;
	private LinearLayout selected;
	/**
	 * When true, the next tap hides choice_on and shows choice_off; each tap inverts it.
	 */
	boolean flag=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_pay);
		init();
	}

	private void init() {
		esc = (ImageView)findViewById(R.id.esc);
		esc.setOnClickListener(this);
		selected=(LinearLayout)super.findViewById(R.id.selected);
		selected.setOnClickListener(this);
		choice_on=(ImageButton)super.findViewById(R.id.choice_on);
		choice_off=(ImageButton)super.findViewById(R.id.choice_off);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.esc:
			finish();
			break;
		case R.id.selected:
			changeChoice(flag);
			break;
		case R.id.pay:
			showToast("开始支付(跳转支付宝页面)...");
			break;

		default:
			break;
		}
	}
	

	/**改变订单选中状态*/
	private void changeChoice(boolean isChecked){
		if(isChecked){
			choice_on.setVisibility(View.GONE);
			choice_off.setVisibility(View.VISIBLE);
		}else{
			choice_off.setVisibility(View.GONE);
			choice_on.setVisibility(View.VISIBLE);
		}
		// Same as flag = !flag, keeping flag in step with the visibility just applied.
		flag=flag?false:true;
	}
	    
}
