/*
 * Shows the intro pages held in a MyScrollLayout. Each tap on the layout moves on one page, and a
 * tap on the last page records the app version code in preferences and opens the login screen.
 * mCurSel tracks the current page. Swipes report it through OnViewChange, and taps move the layout
 * through snapToScreen.
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.tools.CommonUtils;
import com.pelratro.qsb.view.MyScrollLayout;
import com.pelratro.qsb.view.OnViewChangeListener;

/** 
* @ClassName: SwitchViewActivity 
* @Description: 引导页，点击逐页切换，最后一页点击进入登录页
*/ 
public class SwitchViewActivity extends BaseActivity implements OnViewChangeListener, View.OnClickListener
{
	private MyScrollLayout mScrollLayout;
	private int mViewCount;
	private int mCurSel;
	/**
	 * Never assigned here, so the "page" extra is always 0.
	 */
	private int pageSplash;
	private LinearLayout clickBtn;
	private SharedPreferences sp;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scrollviewswitch);
		clickBtn = (LinearLayout)findViewById(R.id.llayout);
		clickBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{	
					// With 3 pages, taps on pages 0 and 1 move forward, and the tap on page 2
					// saves and leaves.
					if(mCurSel < mViewCount-1)
					{
						// The pre-increment already sets mCurSel, so setCurPoint returns early;
						// the increment itself moves the page.
						setCurPoint(++mCurSel);
						mScrollLayout.snapToScreen(mCurSel);
					}
					else
					{
						// Stores the current version code under "my.first" in the "my.switchview"
						// preferences.
						sp.edit().putInt("my.first", CommonUtils.getAppVersionCode(activity)).commit();
						gotoSplash();
					}
				}
			});
		initView();
	}

	private void initView() {
		mScrollLayout = (MyScrollLayout) findViewById(R.id.ScrollLayout);
		// The page count is taken from the layout's children once, when the screen is set up.
		mViewCount = mScrollLayout.getChildCount();
		mCurSel = 0;
		mScrollLayout.SetOnViewChangeListener(this);
		sp = getSharedPreferences("my.switchview", MODE_PRIVATE);
	}
	
	private void gotoSplash()
	{
		Intent it = new Intent();
    	it.putExtra("page", pageSplash);
    	it.setClass(activity, LoginActivity.class);
    	startActivity(it);
    	activity.finish();
	}
	
	private void setCurPoint(int index) {
		// Ignores indexes outside 0 to mViewCount-1 and the page that is already current.
		if (index < 0 || index > mViewCount - 1 || mCurSel == index) {
			return;
		}
		mCurSel = index;
	}

	@Override
	public void OnViewChange(int view) {
			setCurPoint(view);
	}

	@Override
	public void onClick(View v) {
		// The view's tag must hold an Integer page index, or this cast fails.
		int pos = (Integer) (v.getTag());
		setCurPoint(pos);
		mScrollLayout.snapToScreen(pos);
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
}
