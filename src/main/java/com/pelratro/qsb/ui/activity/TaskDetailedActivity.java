/*
 * Shows one order and its publisher's profile, and lets the signed-in user grab the order.
 * initView reads the Order passed in the launching Intent, fills the injected views and picks a
 * layout from the order state: 7, 8 and 9 get special layouts, and all others show principal,
 * address and phone. checkInstallId then attaches the accept handler. Accepting runs a chain of
 * callbacks: checkAuthentication, a confirm dialog, checkOrderState, checkUser, orderManage and
 * acceptOrder, which pushes a JSON message to the publisher. _order and _user are set once in
 * initView and read by every later step.
 */
package com.pelratro.qsb.ui.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetServerTimeListener;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.UpdateListener;

import com.pelratro.qsb.ui.view.NiftyDialogBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.Authentication;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.GsonUtils;
import com.pelratro.qsb.tools.ImageLoadOptions;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.tools.TimeUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * Suppresses the lint warning about building SimpleDateFormat without an explicit Locale, which
 * this class does in several places.
 */
@SuppressLint("SimpleDateFormat")
public class TaskDetailedActivity extends BaseActivity {

	@ViewInject(id = R.id.tv_order_benjin)
	private TextView order_benjin;
	
	@ViewInject(id = R.id.tv_order_commission)
	private TextView order_commission;
	@ViewInject(id = R.id.tv_order_address)
	private TextView order_address;
	@ViewInject(id = R.id.tv_order_phone)
	private TextView order_phone;

	@ViewInject(id = R.id.tv_order_to_time)
	private TextView order_to_time;
	@ViewInject(id = R.id.tv_order_description)
	private TextView order_description;
	@ViewInject(id = R.id.tv_order_title)
	private TextView order_title;
	
	@ViewInject(id = R.id.tv_commission)
	private TextView tv_commission;
	@ViewInject(id = R.id.tv_benjin)
	private TextView tv_benjin;
	@ViewInject(id = R.id.tv_address)
	private TextView tv_address;
	
	@ViewInject(id = R.id.iv_user_head_icon)
	private ImageView user_head_icon;// 头像
	@ViewInject(id = R.id.tv_user_nick)
	private TextView user_nick;		 // 昵称
	@ViewInject(id = R.id.iv_vips)
	private ImageView iv_vips;
	@ViewInject(id = R.id.tv_user_individuality_signature)
	private TextView user_individuality_signature;// 个性签名
	@ViewInject(id = R.id.btn_accept)
	private Button btn_accept;

	@ViewInject(id = R.id.order_ll_order_jiangli)
	private LinearLayout order_ll_order_jiangli;
	
	@ViewInject(id = R.id.view_jiangli)
	private View view_jiangli;
	@ViewInject(id = R.id.view_benjin)
	private View view_benjin;
	@ViewInject(id = R.id.order_tv_order_input_jiangli)
	private TextView order_tv_order_input_jiangli;
	
	@ViewInject(id = R.id.ll_order_benjin)
	private LinearLayout ll_order_benjin;
	@ViewInject(id = R.id.ll_order_address)
	private LinearLayout ll_order_address;
	@ViewInject(id = R.id.ll_user_phone_time)
	private LinearLayout ll_user_phone_time;
	@ViewInject(id = R.id.v_line)
	private View v_line;
	

	/**
	 * _order is the order received through the Intent; _user is that order's publisher, not the
	 * signed-in user.
	 */
	private Order _order;
	private User _user;
	
	/**
	 * Opens AuthenticationRemindActivity and closes this screen; it is used by both the
	 * failed-review dialog and the no-record dialog.
	 */
	private DialogInterface.OnClickListener authenticationListenner;
	/**
	 * Serves as the query limit in checkOrderState and as the daily cap tested in checkUser, so
	 * changing it changes both.
	 */
	int	ORDER_CHECK_COUNT = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_detailed);
		// 初始化注解框架
		try {
			// Fills every @ViewInject field from the layout, so it must run after setContentView
			// and before initView, which reads those fields.
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initView();
	}
	

	
	@Override
	protected void onResume() {
		// Checked on each resume, so the offline dialog also appears when the session is lost
		// while this screen is in the background.
		if(userManager.getCurrentUser(User.class)==null){
			showOfflineDialog(activity);
		}
		super.onResume();
	}

	private void initView() {
		initTopBarForLeft("订单详情");
		
		Drawable drawable1 = getResources().getDrawable(R.drawable.sex_manle);
	    Drawable drawable2 = getResources().getDrawable(R.drawable.sex_woman);
	    // setCompoundDrawables draws with the drawable's own bounds, so the bounds must be set
	    // first or the sex icon would have zero size.
	    drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
	    drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
	    
		
		dialogBuilder=NiftyDialogBuilder.getInstance(activity);
		authenticationListenner= new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(activity, AuthenticationRemindActivity.class));
				if (!activity.isFinishing())
					dialog.dismiss();
				finish();
			}
		};
		
		// The launcher must put a Serializable Order under this key, and that order must carry its
		// user, because _user is dereferenced without checks below.
		_order = (Order) getIntent().getSerializableExtra("com.andy.order");
		_user=_order.getUser();
		
		user_nick.setText(MyUtils.getNick(activity, _user, userManager.getCurrentUserObjectId()));
		
		// A null or non-positive reward hides both the reward row and its divider.
		if(_order.getJiangli_money()!=null&&_order.getJiangli_money()>0){
			order_tv_order_input_jiangli.setText("2元");
		}else{
			view_jiangli.setVisibility(View.GONE);
			order_ll_order_jiangli.setVisibility(View.GONE);
		}
		
		// The accept button receives its click listener only through checkInstallId.
		checkInstallId(userManager.getCurrentUser(User.class));
		
		Date delivery_date = TimeUtil.stringToDate(_order.getCreatedAt(),
				"yyyy-MM-dd HH:mm:ss");
		// end starts at the current time. Only time types 0 and 1 replace it with createdAt plus
		// 30 or 60 minutes, so any other type shows the current time. For example, createdAt 10:45
		// with type 0 shows 11:15.
		Calendar end = Calendar.getInstance();
		if (_order.getOrder_timeType() == 0) {
			end.setTime(delivery_date);
			end.add(Calendar.MINUTE, 30);
		} else if (_order.getOrder_timeType() == 1) {
			end.setTime(delivery_date);
			end.add(Calendar.MINUTE, 60);
		}
		delivery_date = end.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
		
		
		user_individuality_signature.setText(_user.getUser_individuality_signature());
		String order_phone_str=_user.getUser_phone();
		String user_phone="";
		// An 11-character phone number keeps its first three and last four characters:
		// "12345678901" becomes "123****8901". Any other length is shown unchanged.
		if(order_phone_str.length()==11){
			user_phone=order_phone_str.substring(0, 3)+"****"+order_phone_str.substring(7);
		}else{
			user_phone=order_phone_str;
		}
		// States 8 and 9 use the compact game layout from gameOrderCss.
		if(_order.getOrder_state()==8||_order.getOrder_state()==9){
			//游戏单
			gameOrderCss("红包金额");
			order_commission.setText("??? "+"元");
		}else if(_order.getOrder_state()==7){
			//游戏单
			ll_user_phone_time.setVisibility(View.GONE);
			// State 7 reuses the principal, commission and address rows under different labels and
			// hides the phone and time row.
			tv_benjin.setText("代金券兑换码:");
			tv_commission.setText("代金券金额:");
			tv_address.setText("兑换地址:");
			order_commission.setText(_order.getOrder_commission().toString()+"元");
			order_address.setText(_order.getOrder_address());
			order_benjin.setText("#########");
		}else{
			// A null principal leaves the principal text as defined in the layout.
			Double money=_order.getOrder_benjin();
			if(money!=null){
				order_benjin.setText(money+" 元");
			}
			order_commission.setText(_order.getOrder_commission().toString()+"元");
			order_address.setText(_order.getOrder_address());
		}
		order_phone.setText(user_phone);
		
		// For states 7 to 9, the button text and enabled state are set later and asynchronously by
		// the server-time callback.
		if(_order.getOrder_state()==7||_order.getOrder_state()==8||_order.getOrder_state()==9){
			getGameTime();
		}
		

		order_to_time.setText(sdf.format(delivery_date));
		order_description.setText(_order.getOrder_description());
		order_title.setText(_order.getOrder_title());
		// Sex value 1 selects the sex_manle icon; every other value selects sex_woman.
		if(_user.getUser_sex()==1){
			user_nick.setCompoundDrawables(null, null, drawable1, null);
		}else{
			user_nick.setCompoundDrawables(null, null, drawable2, null);
		}
		String avatar=_user.getAvatar();
		if(avatar!=null&&!avatar.equals("")){
			ImageLoader.getInstance().displayImage(avatar, user_head_icon, ImageLoadOptions.getOptions());
		}else{
			user_head_icon.setImageResource(R.drawable.men_icon);									
		}
		user_head_icon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Tapping your own avatar opens your profile with from=me; any other avatar goes
				// to isFriends.
				if(_user.getObjectId().equals(userManager.getCurrentUserObjectId())){
					Bundle mBundle = new Bundle();
					Intent intent = new Intent();
					intent.setClass(activity, Info3Activity.class);
					intent.putExtra("from", "me");
					mBundle.putSerializable("user", _user);
					intent.putExtras(mBundle);
					startDefaultActivity(intent);
					activity.overridePendingTransition(
							R.anim.zoom_enter, 0);
				}else{
					isFriends(_user);
				}
			}
		});
		CustomApplication.initVip(_user, iv_vips);
		
	}

	
	private void checkInstallId(User user) {
		// A null user or one that already has an install ID gets the listener at once. Otherwise
		// the listener is attached only after the install ID update succeeds; if the update fails,
		// the error is recorded and no listener is set.
		if (user != null
				&& StringUtils.isEmpty(user.getInstallId())) {
			userManager.updateInstallIdForUser(userManager.getCurrentUser(), new UpdateListener() {
				
				@Override
				public void onSuccess() {
					setButtonClickLisener();
				}
				
				@Override
				public void onFailure(int arg0, String arg1) {
					CustomApplication.getInstance()
							.insertErrorMsg(arg0, arg1);
				}
			});
		}else{
			setButtonClickLisener();
		}
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the zoom_exit animation, matching the zoom_enter used when opening
		// the profile.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			defaultFinish();
			overridePendingTransition(0,
					R.anim.zoom_exit);
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/**
	 * 游戏单css
	 */
	private void gameOrderCss(String item0){
		// Turns the commission row into a highlighted reward label and hides the principal,
		// address, phone and time rows along with their dividers.
		tv_commission.setText(item0);
		tv_commission.setTextColor(getResources().getColor(R.color.red));
		tv_commission.setTextSize(18);
		ll_order_benjin.setVisibility(View.GONE);
		view_benjin.setVisibility(View.GONE);
		user_nick.setTextColor(getResources().getColor(R.color.blue));
		ll_order_address.setVisibility(View.GONE);
		ll_user_phone_time.setVisibility(View.GONE);
		v_line.setVisibility(View.GONE);
		btn_accept.setText("抢啊");
	}
	
	/**
	 * 获取游戏订单请求时间
	 */
	private void getGameTime(){
		// Computes the remaining time until a fixed end timestamp from the server clock, not the
		// device clock, and reflects it on the accept button.
		Bmob.getServerTime(activity, new GetServerTimeListener() {
			@Override
			public void onSuccess(long time) {
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				// The server time arrives in seconds, so it is multiplied by 1000 to get
				// milliseconds for Date.
				String times = formatter.format(new Date(time * 1000L));
			    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			    try
			    {
			        //开始时间
			        Date d1 = df.parse(times);
			        //结束时间 
			        Date d2 = df.parse("2015-03-25 22:00:00");
			        //毫秒ms
			        long diff = d2.getTime() - d1.getTime();

			        // Splits diff into whole days, then leftover hours, then leftover minutes; for
			        // example, 2 h 30 min 20 s gives 0, 2 and 30.
			        long days = diff / (1000 * 60 * 60 * 24);

			        long hours = (diff-days*(1000 * 60 * 60 * 24))/(1000* 60 * 60);
			        long minutes = (diff-days*(1000 * 60 * 60 * 24)-hours*(1000* 60 * 60))/(1000* 60);
			        // Once the end time is reached or passed, the button is enabled for grabbing.
			        if(diff<=0){
			        	btn_accept.setText("抢啊");
			        	btn_accept.setEnabled(true);
			        }else{
			        	// The minutes are rounded up by one, except that 59 stays 59: 30 shows as
			        	// 31 and 59 as 59. Days are not part of this text.
			        	btn_accept.setText("剩余"+hours+"小时"+((minutes==59?58:minutes)+1)+"分");
			        	btn_accept.setEnabled(false);
			        }
			    }
			    catch (Exception e)
			    {
			    }
			}
			
			@Override
			public void onFailure(int arg0, String arg1) {
				CustomApplication.getInstance().insertErrorMsg(arg0, arg1);
				// If the server time can't be fetched, the button is disabled with an error label.
				btn_accept.setText("服务器异常");
				btn_accept.setEnabled(false);
			}
		});
	}
	
	private void setButtonClickLisener() {
		btn_accept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Publishers can't grab their own order, and states 7, 8 and 9 start no grab from
				// this button.
				if (_order.getUser().getObjectId().equals(userManager.getCurrentUserObjectId())) {
					showToast("请耐心等待他人接单");
				}else if(_order.getOrder_state()==8||_order.getOrder_state()==9||_order.getOrder_state()==7){
					// 游戏单和代金券单在此不接单
				}else {
					checkAuthentication();
				}
			}
		});

	}

	private void checkAuthentication() {
		
		// Only order types 4 and 5 require identity verification; all others go straight to the
		// confirm dialog.
		if(_order.getOrder_type()!=null&&(_order.getOrder_type()==4||_order.getOrder_type()==5)){
			// With no cached record, initAuthentication fetches one and calls this method again
			// once the record is cached.
			if (CustomApplication.authentication==null) {
				initAuthentication();
				return;
			}
				
			// State 0 means the review is pending and 2 means it failed; any other state falls
			// through to the confirm dialog.
			if (CustomApplication.authentication.getAuthentication_state().intValue() == 0) {
				showToast("实名认证 , 正在审核中");
				return;
			} 
			else if (CustomApplication.authentication.getAuthentication_state().intValue() == 2) {
				showDialog("身份审核失败", "请重新提交验证信息(查看失败原因)", authenticationListenner);
				return;
			}
		}
		showDialog("接受订单", "确定怒抢该订单吗?", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// After confirming, the button is made non-clickable, which keeps it from starting
				// a second grab chain.
				btn_accept.setClickable(false);
				// A sealed account gets a notice dialog, and confirming it closes this screen.
				if(userManager.getCurrentUser(User.class).isSeal_up()){
					showDialogs("您已被封号","由于您异常刷单,对于您的行为,我们采取警告封号三天","知道了",new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}
					});
				}else{
					// If the publisher's ID is in pass_user_list, the grab stops with a toast.
					if(CustomApplication.pass_user_list.contains(_order.getUser().getObjectId())){
						showToast("已被拒绝,请勿重复..");
					}else{
						// The publisher's version_code must equal this exact string for the grab
						// to continue.
						if ("1.6.3.9.2".equals(_user.getVersion_code())) {
							checkOrderState();				
						}else {
							showToast("他的版本过低,请提示他更新版本");
						}
					}
				}
			}
		});
	}
	
	/**
	 * true enables the button with the accept label; false disables it and marks the order as
	 * taken.
	 */
	private void manageBtn(boolean f){
		btn_accept.setEnabled(f);
		String s=f?"接受订单":"订单已被抢走";
		btn_accept.setText(s);
	}
	
	
	/**
	 * 检查订单状态
	 */
	private void checkOrderState() {
			// The dialog shown here stays open through checkUser, orderManage and acceptOrder, and
			// each of their end paths dismisses it.
			dialog.show();
			BmobQuery<Order> eq1 = new BmobQuery<Order>();
			// The two equality queries are ANDed: orders this user received from this publisher.
			eq1.addWhereEqualTo("receive_user", userManager.getCurrentUserObjectId());
			BmobQuery<Order> eq2 = new BmobQuery<Order>();
			eq2.addWhereEqualTo("user", _user.getObjectId());
			List<BmobQuery<Order>> queries = new ArrayList<BmobQuery<Order>>();
			queries.add(eq1);
			queries.add(eq2);
			BmobQuery<Order> query2 = new BmobQuery<Order>();
			query2.and(queries);
			// Only createdAt is fetched, newest first, and at most ORDER_CHECK_COUNT rows.
			query2.addQueryKeys("createdAt");
			query2.order("-createdAt");
			query2.setLimit(ORDER_CHECK_COUNT);
			query2.findObjects(activity, new FindListener<Order>() {

				@Override
				public void onError(int arg0, String arg1) {
					dialog.dismiss();
				}

				@Override
				public void onSuccess(List<Order> data) {
					checkUser(data);
				}

			});

	}
	
	private void checkUser(final List<Order> data) {
		// Fewer than ORDER_CHECK_COUNT past grabs skips the date check. With exactly 5, the grab
		// is allowed only if at least one of the five newest was created on a different day from
		// the server date.
		if (data.size() == ORDER_CHECK_COUNT) {
			Bmob.getServerTime(activity, new GetServerTimeListener() {
				@Override
				public void onSuccess(long time) {
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy-MM-dd");
					for (int i = 0; i < ORDER_CHECK_COUNT; i++) {
						Order order = data.get(i);
						Date orderCreateTime = TimeUtil.stringToDate(
								order.getCreatedAt(), "yyyy-MM-dd HH:mm:ss");
						// Formats the server time as a yyyy-MM-dd day string for
						// TimeUtil.isSameDay.
						String times = formatter.format(new Date(time * 1000L));
						// The first order found from another day proves the daily cap isn't
						// reached, so the loop stops there.
						if (!TimeUtil.isSameDay(orderCreateTime, times)) {
							orderManage();
							return;
						}
					}
					dialog.dismiss();
					// All five newest grabs fall on today, so the grab is refused and confirming
					// the dialog closes the screen.
					showDialogs("禁止抢单", "每日抢同一个发单者的次数不能超过"
							+ ORDER_CHECK_COUNT + "次", "确认",new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}
					});
				}
				@Override
				public void onFailure(int arg0, String arg1) {
					showToast("网络异常"+arg1);
					dialog.dismiss();
				}
			});
		} else {
			orderManage();
		}
	}

	private void orderManage() {
		// Refetches the order by objectId, including its user, so the decision uses the current
		// server state rather than the Intent copy.
		BmobQuery<Order> bmobQuery = new BmobQuery<Order>();
		bmobQuery.include("user");
		bmobQuery.addWhereEqualTo("objectId", _order.getObjectId());
		bmobQuery.findObjects(activity,  new FindListener<Order>() {

			@Override
			public void onError(int arg0, String arg1) {
				showToast("该订单已删除");
				dialog.dismiss();
			}

			@Override
			public void onSuccess(List<Order> data) {
				if (data.size() > 0) {
					Order order = data.get(0);
					// States 1, 7 and 8 can be grabbed. State 9 is rewritten by cancelFalseOrder.
					// Any other state means the order is already taken.
					if (order.getOrder_state() == 1|| order.getOrder_state() == 8||order.getOrder_state() == 7) {
						manageBtn(true);
						acceptOrder(order);
					} else if(order.getOrder_state() == 9){
						cancelFalseOrder();
					}else{
						manageBtn(false);
						showToast("该订单已被抢");
						dialog.dismiss();
					}
				} else {
					showToast("该订单已删除");
					dialog.dismiss();
				}
			}
		});
	}
	/**
	 * 修改订单状态为无效订单
	 */
	private void cancelFalseOrder() {
		// Sets state 11 on the local Intent copy and saves it; after a successful save it reports
		// the order as taken and closes the screen.
		_order.setOrder_state(11);
		_order.update(activity,new UpdateListener() {
			@Override
			public void onSuccess() {
				manageBtn(false);
				showToast("该订单已被抢");
				dialog.dismiss();
				finish();
			}
			@Override
			public void onFailure(int arg0, String arg1) {
				CustomApplication.getInstance().insertErrorMsg(arg0, arg1);
				dialog.dismiss();
			}
		});
	}
	

	private void acceptOrder(final Order order) {

		// The payload has the form {"user":[current user], "order":[fresh order]}, turned into a
		// JSON string by GsonUtils.
		Map<String, Object> orders_user = new HashMap<String, Object>();
		List<User> users = new ArrayList<User>();
		users.add(userManager.getCurrentUser(User.class));
		
		List<Order> orders = new ArrayList<Order>();
		orders.add(order);
		
		orders_user.put("user", users);
		orders_user.put("order", orders);
		
		String gsonStr= GsonUtils.parseObject2Gson(orders_user);
		final User user = order.getUser();
		// The push needs the publisher's install ID and object ID, taken from the refetched
		// order's included user.
		if(user == null||StringUtils.isEmpty(user.getInstallId())||StringUtils.isEmpty(user.getObjectId())){
			dialog.dismiss();
			// Retry dismisses this prompt, reshows the dialog and runs orderManage again with a
			// fresh fetch; the other button closes the screen.
			showDialogs("提示", "对方订单信息不完整，请看看其他的订单", "重试", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialogInterface, int arg1) {
					dialogInterface.dismiss();
					dialog.show();
					orderManage();
				}
			}, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}else{
			// Sends the JSON to the publisher's object ID; the button changes only after the push
			// succeeds.
			manager.sendJsonMessage(gsonStr, user.getObjectId(), new PushListener() {

				@Override
				public void onSuccess() {
					bindingOrders();
				}

				private void bindingOrders() {
					btn_accept.setEnabled(false);
					// The label depends on the state of the Intent copy _order, not on the
					// refetched order.
					if(_order.getOrder_state()==8){
						order_commission.setText(_order.getOrder_commission()+"元");
						btn_accept.setText("系统正在筛选中(可关闭该页面)...");
					}else{
						btn_accept.setText("等待中...");
					}
					dialog.dismiss();
					showToast("抢单成功");
				}

				@Override
				public void onFailure(int arg0, String arg1) {
					// A failed push is recorded and reported, and the button keeps its current
					// enabled state.
					CustomApplication.getInstance().insertErrorMsg(arg0, arg1);
					dialog.dismiss();
					showToast("抢单失败" + arg1);
				}
			});
		}
		
	}

	
	private void initAuthentication() {
		// Fetches the signed-in user's verification records; the first one is cached in
		// CustomApplication.authentication for later checks.
		BmobQuery<Authentication> bmobQuery = new BmobQuery<Authentication>();
		bmobQuery.addWhereEqualTo("user", userManager.getCurrentUserObjectId());
		bmobQuery.findObjects(activity, new FindListener<Authentication>() {
			@Override
			public void onError(int arg0, String arg1) {
			}
			@Override
			public void onSuccess(List<Authentication> authentications) {
				if(authentications.size()>0){
					CustomApplication.authentication=authentications.get(0);
					checkAuthentication();
				}else{
					// With no record on file, the user is prompted to submit verification and is
					// sent to AuthenticationRemindActivity.
					showDialogs("快递、搭车，需实名认证", "为了安全的服务保障，请务必提交身份实名认证", "确认", authenticationListenner);
				}
			}
		});
	}

}
