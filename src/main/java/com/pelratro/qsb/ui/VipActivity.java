/*
 * Shows the signed-in user's VIP status and entry points for upgrading. onCreate injects the
 * annotated views, then initView prepares the sex icons and click listeners before initInfo fills
 * avatar, nick and level from the current User. For a non-null level, checkVipDate asks the Bmob
 * server for its time and counts days since start_vip_time. An ordinary VIP (level 1) past 30 days
 * is set to level 0 and saved. Any other non-zero level just gets the day count displayed.
 */
package com.pelratro.qsb.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bmob.im.BmobUserManager;
import cn.bmob.v3.Bmob;
import cn.bmob.v3.listener.GetServerTimeListener;
import cn.bmob.v3.listener.UpdateListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.BmobConstants;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.ImageLoaderUtil;
import com.pelratro.qsb.tools.TimeUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * VIP中心页面
 */
public class VipActivity extends BaseActivity implements View.OnClickListener{
	
	@ViewInject(id=R.id.ll_reg_vip)private LinearLayout ll_reg_vip;
	@ViewInject(id=R.id.tv_vip_name)private TextView tv_vip_name;
	@ViewInject(id=R.id.iv_vips)private ImageView iv_vips;
	@ViewInject(id=R.id.tv_vip_jiantou)private TextView tv_vip_jiantou;
	@ViewInject(id=R.id.ll_reg_super_vip)private LinearLayout ll_reg_super_vip;
	@ViewInject(id=R.id.tv_super_vip_name)private TextView tv_super_vip_name;
	@ViewInject(id=R.id.tv_super_vip_jiantou)private TextView tv_super_vip_jiantou;
	@ViewInject(id=R.id.ll_add_vip_time)private LinearLayout ll_add_vip_time;
	@ViewInject(id=R.id.user_head_icon)private ImageView user_head_icon;
	@ViewInject(id=R.id.user_nick)private TextView user_name;
	@ViewInject(id=R.id.user_vip_lever)private TextView user_vip_lever;
	@ViewInject(id=R.id.vip_time)private TextView vip_time;
	
	/**
	 * Gender icons shown at the right of the nick; they are ready before initInfo runs.
	 */
	private Drawable drawable1,drawable2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vips);
		try{
			// Fills every @ViewInject field by id, so it must run after setContentView has
			// inflated the layout.
			FinalActivity.initInjectedView(this);
		}catch (Throwable e) {
			finish();
		}
		initView();
	}

	private void initView(){
		if(userManager.getCurrentUser()!=null)
			initTopBarForLeft(userManager.getCurrentUser().getNick());
		drawable1=getResources().getDrawable(R.drawable.sex_manle);
		drawable2=getResources().getDrawable(R.drawable.sex_woman);
		// setCompoundDrawables draws with the drawable's existing bounds, so without these calls
		// the icons would have zero size.
		drawable1.setBounds(0, 0, drawable1.getMinimumWidth(),drawable1.getMinimumHeight()); 
		drawable2.setBounds(0, 0, drawable2.getMinimumWidth(),drawable2.getMinimumHeight()); 
		// setOnClickListener makes a view clickable, so it runs before initInfo, whose
		// setClickable(false) calls would otherwise be undone.
		ll_reg_vip.setOnClickListener(this);
		ll_reg_super_vip.setOnClickListener(this);
		ll_add_vip_time.setOnClickListener(this);
		User user=BmobUserManager.getInstance(activity).getCurrentUser(User.class);
		initInfo(user);
	}
	
	/**初始化用户信息*/
	private void initInfo(final User user){
		String photo=user.getAvatar();
		// A null or empty avatar URL falls back to the bundled default icon.
		if(photo!=null&&!photo.equals(""))
			ImageLoaderUtil.displayImage(photo,user_head_icon);
		else
			user_head_icon.setImageResource(R.drawable.men_icon);
		// Sex 1 gets sex_manle; every other value, including 0, gets sex_woman.
		if(user.getUser_sex()==1)
			user_name.setCompoundDrawables(null, null,drawable1, null);
		else
			user_name.setCompoundDrawables(null, null, drawable2, null);
		user_name.setText(user.getNick());
		Integer lever=user.getUser_lever();
		if(null!=lever){
			// Levels other than 1 and 2, such as 0, keep the layout's default rows but still reach
			// checkVipDate below.
			switch (lever) {
			case 1:
				ll_reg_vip.setClickable(false);
				tv_vip_jiantou.setVisibility(View.INVISIBLE);
				tv_vip_name.setText(getString(R.string.reg_vip_success));
				tv_vip_name.setTextColor(getResources().getColor(R.color.bocop_dialog_bg));
				iv_vips.setBackgroundResource(R.drawable.vip1_x);
				user_vip_lever.setText(BmobConstants.VIP);
				user_vip_lever.setTextColor(getResources().getColor(R.color.red));
				break;
			case 2:
				ll_reg_super_vip.setClickable(false);
				// A super VIP has no use for the ordinary VIP row, so it is removed from the
				// layout.
				ll_reg_vip.setVisibility(View.GONE);
				tv_super_vip_jiantou.setVisibility(View.INVISIBLE);
				tv_super_vip_name.setText(getString(R.string.reg_super_vip_success));
				tv_super_vip_name.setTextColor(getResources().getColor(R.color.bocop_dialog_bg));
				iv_vips.setBackgroundResource(R.drawable.super_vip_x);
				user_vip_lever.setText(BmobConstants.SUPER_VIP);
				user_vip_lever.setTextColor(getResources().getColor(R.color.yellow));
				break;
			}
			// A null level skips this server check and only gets the non-VIP label.
			checkVipDate(user,lever);
		}else
			unVipStyle();
	}
	
	/**检测vip有效期*/
	private void checkVipDate(final User user,final Integer lever){
		// The server clock is used instead of the device clock when measuring how long the VIP has
		// run.
		Bmob.getServerTime(activity,new GetServerTimeListener() {
			
			@Override
			@SuppressLint("SimpleDateFormat")
			public void onSuccess(long time) {
				//转换时间的格式  
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
				// The callback time is in seconds, so it is multiplied by 1000 to give the
				// milliseconds Date expects.
				String times = formatter.format(new java.sql.Date(time * 1000 ));  
			    try {
					long day=TimeUtil.getDateSpace(user.getStart_vip_time(), times);
					// Example: level 1 with day 31 is downgraded, while day 30 still shows "已开通
					// 30天". Level 2 never expires here.
					if(lever==1&&day>30){//当为普通vip的有效期到期是就修改等级为普通用户
						dialog.show();
						dialog.setCancelable(false);
						unVipStyle();
						// The local User keeps level 0 even if the update below fails; onFailure
						// only closes the dialog.
						user.setUser_lever(0);//修改等级为普通用户
						user.update(activity, new UpdateListener() {
							
							@Override
							public void onSuccess() {
								dialog.dismiss();
								unVipStyle();
							}
							
							@Override
							public void onFailure(int arg0, String arg1) {
								dialog.dismiss();
							}
						});
					}else if(lever!=0){
						// Example: level 2 and day 45 show "已开通 45天".
						vip_time.setText("已开通 "+day+"天");
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			
			// A failed time request leaves vip_time as the layout set it.
			@Override
			public void onFailure(int code, String msg) {
				
			}
		});
	}
	
	/**
	 * Changes only the level label; the VIP rows keep whatever state initInfo gave them.
	 */
	private void unVipStyle(){
		user_vip_lever.setText(BmobConstants.UN_VIP);
		user_vip_lever.setTextColor(getResources().getColor(R.color.btn_text_color));
	}
	
	@Override
	public void onClick(View v) {
		Intent intent=new Intent();
		intent.setClass(activity, RegVipAndInfoActivity.class);
		// Only ll_reg_super_vip and unmatched ids reach startActivity. The ordinary VIP row shows
		// a toast and breaks before it.
		switch (v.getId()) {
		/**注册红颜VIP*/
		case R.id.ll_reg_vip:
			intent.putExtra("type", "vips");
			showToast("红邦果活动结束了");
			break;
			
		 /**注册至尊VIP*/
		case R.id.ll_reg_super_vip:
			// No break, so control falls into default and starts RegVipAndInfoActivity with type
			// super_vips.
			intent.putExtra("type", "super_vips");
			
		default:
			startActivity(intent);
			break;
		/**开通或者延时VIP*/
		case R.id.ll_add_vip_time:
			showToast("该功能暂完善中");
			break;
		}
	}
	
}
