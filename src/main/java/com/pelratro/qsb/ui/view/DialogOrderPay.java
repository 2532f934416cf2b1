/*
 * An activity for an order payment screen: the close icon finishes it, and tapping the selected
 * row toggles which of two choice buttons is visible. The flag field holds the current state and
 * starts true, so the first tap hides choice_on and shows choice_off.
 */
package com.pelratro.qsb.ui.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;

public class DialogOrderPay extends BaseActivity implements View.OnClickListener {

	private ImageView esc; 
	private LinearLayout selected;
	private ImageButton choice_on, choice_off;
	
	boolean flag=true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_pay); 
		init();
	}
	private void init() {
		esc = (ImageView) findViewById(R.id.esc);
		esc.setOnClickListener(this);
		
		selected = (LinearLayout) super.findViewById(R.id.selected);
		selected.setOnClickListener(this);
		
		choice_on = (ImageButton) super.findViewById(R.id.choice_on);   
		choice_off= (ImageButton) super.findViewById(R.id.choice_off);   
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pay: 
			showToast("开始支付(跳转支付宝页面)...");
			break;
		case R.id.esc: 
			finish();
			break;
		case R.id.selected: 
			changeChoice(flag);
			
			break;

		default:
			break;
		}
	}
	/**
	 * The parameter shadows the field: the branch uses the value passed in, then the field is
	 * flipped, so successive taps alternate the two buttons.
	 */
	private void changeChoice(boolean flag) {
		if(flag){
			choice_on.setVisibility(View.GONE);
			choice_off.setVisibility(View.VISIBLE);
		}else{
			choice_off.setVisibility(View.GONE);
			choice_on.setVisibility(View.VISIBLE);
		}
		this.flag=!this.flag;
		
	}
}
