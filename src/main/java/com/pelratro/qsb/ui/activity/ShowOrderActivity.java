/*
 * Shows one order to the signed-in user and drives its next step. onCreate binds the views, and
 * initView picks a mode from the intent extras. With no extras, an empty page is shown. An
 * "orderinfo" map carries a user who asked to take the order plus the order id; the order is then
 * fetched from Bmob, and that user can be accepted or rejected by push message. An "order" extra
 * is shown directly, and the handler lays out buttons for its state. Accept, cancel, complete,
 * delete and pay update the order in Bmob or hand it to other screens, and report back to the
 * caller through returnData.
 */
package com.pelratro.qsb.ui.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.UpdateListener;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.BmobConstants;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.SerializableMap;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.logic_processing.CancelOrderLogicProcessing;
import com.pelratro.qsb.logic_processing.CompleteOrderLogicProcessing;
import com.pelratro.qsb.tools.GsonUtils;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.tools.TimeUtil;
import com.pelratro.qsb.ui.view.BrandTextView;
import com.pelratro.qsb.ui.view.LoadingDialog;
import com.pelratro.qsb.ui.view.NiftyDialogBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

@SuppressLint({ "NewApi", "HandlerLeak","SimpleDateFormat" })
public class ShowOrderActivity extends BaseActivity implements
		OnClickListener {
	protected static final int RECEIVER_MSG = 1;
	protected static final int UNRECEIVER_MSG = 0;

	// 标题
	@ViewInject(id = R.id.order_tv_order_title)
	private BrandTextView order_tv_order_title;
	// 详情
	@ViewInject(id = R.id.order_tv_details)
	private BrandTextView order_tv_details;

	// =======================================================================

	// 地址
	@ViewInject(id = R.id.order_tv_order_input_address)
	private BrandTextView  order_tv_order_input_address;

	// 本金
	@ViewInject(id = R.id.order_tv_order_input_benjin)
	private BrandTextView  order_tv_order_input_benjin;
	// 酬金
	@ViewInject(id = R.id.order_tv_order_input_money)
	private BrandTextView  order_tv_order_input_money;
	// 赏金
	@ViewInject(id = R.id.order_tv_order_input_jiangli)
	private BrandTextView  order_tv_order_input_jiangli;
	// 时间
	@ViewInject(id = R.id.order_tv_order_input_time)
	private BrandTextView  order_tv_order_input_time;
	// 赏金
	@ViewInject(id = R.id.order_tv_order_reward)
	private BrandTextView  order_tv_order_reward;

	// 发单用户：
	@ViewInject(id = R.id.order_iv_fadan_sex)
	private ImageView order_iv_fadan_sex;
	@ViewInject(id = R.id.order_iv_headimg_fadan)
	private ImageView order_iv_headimg_fadan;
	@ViewInject(id = R.id.order_tv_fadan_name)
	private BrandTextView  order_tv_fadan_name;

	// =======================================================

	// 接单用户:
	@ViewInject(id = R.id.order_iv_jiedan_sex)
	private ImageView order_iv_jiedan_sex;
	@ViewInject(id = R.id.order_iv_headimg_jiedan)
	private ImageView order_iv_headimg_jiedan;
	@ViewInject(id = R.id.order_tv_jiedan_name)
	private BrandTextView  order_tv_jiedan_name;

	// =========================================================================
	// 接受订单
	@ViewInject(id = R.id.order_btn_submit)
	private Button order_btn_submit;
	// 联系我呀
	@ViewInject(id = R.id.order_rl_contactme)
	private LinearLayout order_rl_contactme;
	@ViewInject(id = R.id.iv_call_phone)
	private ImageView iv_call_phone;
	@ViewInject(id = R.id.iv_send_message)
	private ImageView iv_send_message;
	// 拒绝
	@ViewInject(id = R.id.order_btn_pass)
	private Button order_btn_pass;
	@ViewInject(id = R.id.order_btn_complete)
	private Button order_btn_complete;
	@ViewInject(id = R.id.order_btn_esc)
	private Button order_btn_esc;
	// ============================================================
	@ViewInject(id=R.id.tv_recent_unread)
	private BrandTextView tv_recent_unread;
	@ViewInject(id=R.id.user_receiver_count)
	private LinearLayout user_receiver_count;
	@ViewInject(id=R.id.tv_user_receiver_count)
	private BrandTextView tv_user_receiver_count;
	@ViewInject(id=R.id.iv_count)
	private ImageView iv_count;
	@ViewInject(id=R.id.order_show_location)
	private Button order_show_location;
	
	// Taker read from the fetched order's receive_user in setOrderInfo; when set, calls and chats
	// go to this user in preference to receiver_user.
	private User receiver_order_user;
	// The other user handed in, either as the key of the orderinfo map or as the receive_user
	// extra. On accept it is written to the order as taker, and it is the target of every push
	// message.
	private User receiver_user;
	// Set only on the "order" extras path, before the state message is posted; toPay and
	// OnDeleteOrderClick read it.
	private Order the_order;
	// Order id taken from the orderinfo map in checkView and passed on to setOrderInfo.
	private String order_id;
	// Order last shown by initOrderInfo. It stays null until that runs, which on the orderinfo
	// path is after the Bmob fetch succeeds, so the action buttons check it first.
	private Order orderbean = null;
	//===========================================
	@ViewInject(id = R.id.ll_finish)
	private LinearLayout ll_finish;
	@ViewInject(id = R.id.order_btn_esc1)
	private Button order_btn_esc1;
	@ViewInject(id = R.id.order_btn_finish)
	private Button order_btn_finish;
	@ViewInject(id=R.id.ll_my_order_empty)
	private LinearLayout ll_my_order_empty;
	@ViewInject(id=R.id.ll_my_order_info)
	private LinearLayout ll_my_order;
	@ViewInject(id = R.id.tv_order_state_info)
	private BrandTextView tv_order_state_info;
	@ViewInject(id = R.id.tv_order_location)
	private BrandTextView tv_order_location;
	@ViewInject(id = R.id.ll_order_state_wait_recever)
	private LinearLayout ll_order_state_wait_recever;
	@ViewInject(id=R.id.ll_order_state_recever)
	private LinearLayout ll_order_state_recever;
	@ViewInject(id=R.id.ll_reward)
	private LinearLayout ll_reward;
	@ViewInject(id=R.id.iv_jiangli)
	private ImageView iv_jiangli;
	@ViewInject(id=R.id.order_ll_order_jiangli)
	private LinearLayout order_ll_order_jiangli;
	
	// 按订单状态刷新界面
	Handler handler = new Handler() {

		

		// The handler is created with the activity on the main thread, so this runs on the UI
		// thread even though initView posts from a worker thread. msg.what is the order state: 1
		// waiting for a taker, 2 in progress, 3 unpaid, 5 and 6 cancelled; any other value leaves
		// the layout untouched.
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// 等待抢单
				tv_order_state_info.setText("等待抢单");
				initTopBarForLeft("等待抢单");
				// Both buttons route to this activity's onClick, cases order_btn_esc1 (cancel with
				// code 6) and order_btn_finish (close).
				ll_finish.setVisibility(View.VISIBLE);
				order_btn_esc1.setOnClickListener((OnClickListener) activity);
				order_btn_finish.setOnClickListener((OnClickListener)activity);
				break;
			case 2:
				// 等待接单者完成任务
				initOtherData(receiver_user);
				tv_order_state_info.setText("任务执行中...");
				initTopBarForLeft("任务执行中");
				ll_order_state_recever.setVisibility(View.VISIBLE);
				break;
			case 3:
				tv_order_state_info.setText("订单未付款");
				initTopBarForLeft("订单未付款");
				order_rl_contactme.setVisibility(View.GONE);
				ll_finish.setVisibility(View.VISIBLE);
				// The two bottom buttons are repurposed: order_btn_finish deletes and
				// order_btn_esc1 opens payment.
				order_btn_finish.setText("删除该订单");
				order_btn_finish.setOnClickListener(new OnDeleteOrderClick());
				order_btn_esc1.setText("付款");
				order_btn_esc1.setOnClickListener(new OnPayClick());
				break;
			case 5:
			case 6:
				tv_order_state_info.setText("订单已经取消");
				initTopBarForLeft("订单已经取消");
				order_rl_contactme.setVisibility(View.GONE);
				// Here esc1 becomes the delete button, while order_btn_finish still just closes
				// the screen through onClick.
				order_btn_esc1.setVisibility(View.VISIBLE);
				order_btn_esc1.setText("删除该订单");
				ll_finish.setVisibility(View.VISIBLE);
				order_btn_esc1.setOnClickListener(new OnDeleteOrderClick());
				order_btn_finish.setOnClickListener((OnClickListener)activity);
				break;

			default:
				break;
			}

		};
	};
	// Index echoed to the caller in returnData. It is -1 until the "order" extras path reads it,
	// where a missing key yields 0.
	private int position = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		try {
			// Binds every @ViewInject field by its id; initView dereferences those fields right
			// after.
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initView();
	}
	// Opens PayActivity for the_order with type release_order and the given count; OnPayClick
	// passes -3. The outcome comes back through onActivityResult.
	private void toPay(int count){
		BmobQuery<DetailAccount> bmobQuery=new BmobQuery<>();
		bmobQuery.addWhereEqualTo("order", the_order.getObjectId());
		Bundle bundle=new Bundle();
		Intent intent=new Intent(activity, PayActivity.class);
		bundle.putSerializable("order", the_order);
		bundle.putString("type", "release_order");
		bundle.putInt("count", count);
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode is checked. RESULT_OK from PayActivity counts as not paid, while
		// BmobConstants.PAY_SUCCESS reports state 1 to the caller and closes this screen.
		switch (resultCode) {
		case RESULT_OK:
			showToast("订单未支付，发布失败");
			break;
		case BmobConstants.PAY_SUCCESS:
			returnData(1);
			finish();
			break;
		default:
			break;
		}
	}
	// Stores state and position as this activity's RESULT_OK result. It does not close the screen,
	// so callers call finish themselves when needed. State 10 follows complete, cancel and delete;
	// state 1 follows payment.
	private void returnData(int type){
		Intent it=new Intent();
		it.putExtra("state", type);
		it.putExtra("position", position);
		setResult(RESULT_OK, it);
			
	}

	private void initView() {
		// The loading dialog opened here is closed by whichever step ends loading: the empty view,
		// initOrderInfo, or the error branches of setOrderInfo.
		dialogBuilder = NiftyDialogBuilder.getInstance(activity);
		dialog.show();
		iv_send_message.setOnClickListener(this);
		iv_call_phone.setOnClickListener(this);
		order_btn_submit.setOnClickListener(this);
		order_btn_pass.setOnClickListener(this);
		order_show_location.setOnClickListener(this);
	
		Bundle bundle = getIntent().getExtras();
		//发单者信息
		initMyData();
		if (bundle == null) {
			initTopBarForLeft("未发单");
			OrderIsEmpty(true);
		} else {
			// The map pairs the requesting user with the order id; checkView unpacks it and starts
			// the fetch.
			SerializableMap serializableMap = (SerializableMap) bundle
					.get("orderinfo");
			if (serializableMap != null) {
				OrderIsEmpty(false);
				ll_order_state_wait_recever.setVisibility(View.VISIBLE);
				checkView(serializableMap);
			} else {
				Order order = (Order) bundle.getSerializable("order");
				receiver_user = (User) bundle.getSerializable("receive_user");
				position = bundle.getInt("position");
				if (order != null) {
					OrderIsEmpty(false);
					// The worker thread only records the_order and posts the state. handleMessage
					// cannot run until this method returns on the main thread, so the state layout
					// is applied after initOrderInfo below has filled the shared fields.
					new Thread() {
						public void run() {
							the_order = order;
							Message message = new Message();
							message.what = order.getOrder_state();
							message.obj = order;
							handler.sendMessage(message);
						}
					}.start();
					initOrderInfo(order);
				}
			}
		}
		
	}
	// true shows the empty placeholder with a close button; false swaps the order section in.
	private void OrderIsEmpty(boolean b){
		if(b){
			orderIsEmptyToVisbilityView();
		}else{
			ll_my_order_empty.setVisibility(View.GONE);
			ll_my_order.setVisibility(View.VISIBLE);
		}
		
	}
	// Besides the placeholder, only ll_finish is shown, with esc1 hidden, so its remaining button
	// closes the page through onClick.
	private void orderIsEmptyToVisbilityView() {
		ll_my_order_empty.setVisibility(View.VISIBLE);
		ll_my_order.setVisibility(View.GONE);
		order_btn_esc1.setVisibility(View.GONE);
		ll_finish.setVisibility(View.VISIBLE);
		order_btn_finish.setOnClickListener(this);
		dialog.dismiss();
	}

	private void initMyData() {
		setMyInfo(userManager.getCurrentUser(User.class));
	}

	/** 
	 * @Title: setMyInfo
	 * @Description: 设置当前用户信息
	 * @param user
	 * @return void
	 */
	private void setMyInfo(User user) {
		// A null current user is treated as signed in on another device; confirming the dialog
		// closes the screen.
		if (user == null) {
			showDialogs("提示","您的账号已在其他设备上登录!","确认",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		} else {
			setAvatar(user,order_iv_headimg_fadan);
			order_tv_fadan_name.setText(MyUtils.getNick(activity, user,userManager.getCurrentUserObjectId()));
			// A sex value of 0 selects the nv drawable; anything else selects nan.
			setSex(user.getUser_sex() == 0, order_iv_fadan_sex);
		}
	}

	

	/**
	 * @Title: initOtherData
	 * @Description: 初始化接单用户的信息
	 * @param user
	 * @return void
	 */
	
	private void initOtherData(User user) {
		// Fills the taker section and distance, and only then wires the complete and cancel
		// buttons, so with a null user those buttons keep no listener from here.
		if (user != null) {
			setAvatar(user,order_iv_headimg_jiedan);
			order_tv_jiedan_name.setText(MyUtils.getNick(activity, user,userManager.getCurrentUserObjectId()));
			setSex(user.getUser_sex().intValue() == 0, order_iv_jiedan_sex);
			
			//未读信息
			int num=CustomApplication.getBmobDb().getUnreadCount(user.getObjectId());
			if(num>0){
				tv_recent_unread.setVisibility(View.VISIBLE);
				tv_recent_unread.setText(num+"");
			}else{
				tv_recent_unread.setVisibility(View.GONE);
			}
			//设置位置距离
			String currentLat=CustomApplication.getInstance().getLatitude();
			String currentLong=CustomApplication.getInstance().getLongtitude();
			String X=user.getX();
			String Y=user.getY();
			// The distance is shown only when both the user's stored X/Y and the device position
			// are known; otherwise the label is hidden but keeps its space.
			if(StringUtils.isEmpty(X)||StringUtils.isEmpty(Y)||StringUtils.isEmpty(currentLat)||StringUtils.isEmpty(currentLong)){
				tv_order_location.setVisibility(View.INVISIBLE);
			}else{
				tv_order_location.setVisibility(View.VISIBLE);
				// X is used as the other user's latitude and Y as the longitude; the result is the
				// straight-line distance in metres.
				double distance=AMapUtils.calculateLineDistance(new LatLng(Double.parseDouble(currentLat),Double.parseDouble(currentLong)),new LatLng(Double.parseDouble(X),Double.parseDouble(Y)));
				if(distance>1000){
					// Kilometres are cut, not rounded, to two decimals: 2345.6 m gives "2.3456"
					// and then "2.34". For 1500 m the string is "1.5", substring runs past its
					// end, the exception is swallowed and "1.5" is kept.
					String str=String.valueOf(distance/1000);
					try {
						str=str.substring(0, str.indexOf(".")+3);
					} catch (Exception e) {
					}
					tv_order_location.setText("距离"+str+" K M");
				}else{
					String str=String.valueOf(MyUtils.get2Double(distance));
					tv_order_location.setText("距离"+str+" M");
				}
			}
			// Wired here, so these two buttons work only once a taker is known.
			order_btn_complete.setOnClickListener(this);
			order_btn_esc.setOnClickListener(this);
		}
		
	}

	// Loads the order by objectId with receive_user expanded, so receiver_order_user is a full
	// User; an empty result means the order no longer exists.
	private void setOrderInfo(String order_id) {
		BmobQuery<Order> bmobQuery = new BmobQuery<Order>();

			bmobQuery.include("receive_user");
		

		bmobQuery.addWhereEqualTo("objectId", order_id);
		bmobQuery.findObjects(activity, new FindListener<Order>() {

			@Override
			public void onError(int arg0, String arg1) {
				dialog.dismiss();
			}

			@Override
			public void onSuccess(List<Order> list) {
				if (list.size() != 0) {
					Order order = list.get(0);
					receiver_order_user=order.getReceive_user();
					showRewardTotal(order);
					tv_order_state_info.setText("你已被抢单");
					initTopBarForLeft("等待的确认...");
					initOrderInfo(order);
				} else {
					showToast("该订单已删除");
					dialog.dismiss();
				}
			}
		});
	}
	// The reward row appears only for a non-null, positive jiangli amount; nothing here hides it
	// again.
	private void showRewardTotal(Order order){
		if(order.getJiangli_money()!=null&&order.getJiangli_money()>0){
			order_ll_order_jiangli.setVisibility(View.VISIBLE);
			iv_jiangli.setVisibility(View.VISIBLE);
			order_tv_order_input_jiangli.setText("("+order.getJiangli_money()+"牵手币)");
		}
		
	}
	// Keeping the order in orderbean is what enables the action buttons; the loading dialog is
	// closed at the end. A null principal is shown as 无.
	private void initOrderInfo(Order order) {
		orderbean=order;
		order_tv_order_title.setText(order.getOrder_title());
		order_tv_details.setText(order.getOrder_description());
		order_tv_order_input_address.setText(order.getOrder_address());
		Double benjin=order.getOrder_benjin();
		if(benjin!=null){
			order_tv_order_input_benjin.setText(benjin+"元");
		}else{
			order_tv_order_input_benjin.setText("无");
		}
		order_tv_order_input_money.setText(order.getOrder_commission()+"元");
		showRewardTotal(order);
		dialog.dismiss();
	}

	// Re-reads the order from the server so that only an order still in state 1 is taken. Any
	// other state means it changed meanwhile, so notification 2 is cleared and the screen closes.
	// The submit button stays disabled until the read returns.
	private void receiveOrder(Order order) {
		dialog.show();
		dialog.setCancelable(false);
		order_btn_submit.setEnabled(false);
		if (order == null) {
			showToast("订单已接受过了");
		} else {
			
			BmobQuery<Order> bmobQuery = new BmobQuery<Order>();
			bmobQuery.getObject(activity, order.getObjectId(),
					new GetListener<Order>() {
						@Override
						public void onSuccess(Order order) {
							if (order.getOrder_state().intValue() == 1) {
								SuccessReceiveOrder(order);
							} else {
								NotificationManager manager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
								manager.cancel(2);
								showToast("订单已过时");
								dialog.dismiss();
								finish();
							}
							order_btn_submit.setEnabled(true);
						}

						@Override
						public void onFailure(int arg0, String arg1) {
							showToast("网络异常...");
							dialog.dismiss();
							order_btn_submit.setEnabled(true);
						}
					});
		}
	}

	// Writes taker, state 2 and start time in one update; that start time later sets the cancel
	// waiting period in onClick. The taker is notified only after the update succeeds.
	private void SuccessReceiveOrder(Order order) {
		order.setReceive_user(receiver_user);
		order.setOrder_state(2);
		order.setOrder_start_time(TimeUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss", new Date()));
		order.update(this, order.getObjectId(), new UpdateListener() {

			@Override
			public void onSuccess() {
				sendSubmitMsg(order);
			}

			@Override
			public void onFailure(int arg0, String arg1) {
				order_btn_submit.setEnabled(true);
				dialog.dismiss();
				showToast("订单异常,请重试：");
			}
		});
	}

	// Pushes the accepted order to the taker by object id. Without a taker object id or
	// installation id, it goes to notifyFinish instead.
	private void sendSubmitMsg(final Order order) {
		if (receiver_user == null || order == null || StringUtils.isEmpty(receiver_user.getObjectId()) || StringUtils.isEmpty(receiver_user.getInstallId())) {
			notifyFinish();
		} else {
			manager.sendJsonMessage(
					initPushData("receiver_user", "receiver_order", order),
					receiver_user.getObjectId(), new PushListener() {

						@Override
						public void onSuccess() {
							order_btn_submit.setText("接受成功");
							// Clears the shared list of pending takers, sets the my-order mark and
							// broadcasts order_manage_page so other screens can refresh.
							CustomApplication.reveive_user_list.clear();
							showToast("订单已接受");
							CustomApplication.getInstance().getSpUtil().setMyOrderMark(true);
							sendBroadcast("order_manage_page");
							// This local manager is the system NotificationManager and hides the
							// field of the same name used for the push. Id 2 is the notification
							// cleared on the accept, reject and cancel paths.
							NotificationManager manager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							manager.cancel(2);
							dialog.dismiss();
							finish();
						}

						@Override
						public void onFailure(int arg0, String arg1) {
							order_btn_submit.setEnabled(true);
							// 关闭对话框
							dialog.dismiss();
							Log.e(TAG, arg1);
							// The order is already stored as taken, so the push is offered again.
							showDialog("网络超时", "请尝试重新连接数据", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
									dialog.show();
									// Retries sendSubmitMsg with the same order rather than
									// SuccessReceiveOrder, so the stored update is not repeated.
									sendSubmitMsg(order);
								}
							});
						}
					});
		}
	}

	// Rejecting writes nothing to Bmob; it only pushes a message keyed pass_user to the requester.
	// On failure only the progress dialog closes, and the screen stays open.
	private void passOrder(Order order) {
		if (receiver_user == null||StringUtils.isEmpty(receiver_user.getObjectId()) || StringUtils.isEmpty(receiver_user.getInstallId())) {
			notifyFinish();
		} else {
			manager.sendJsonMessage(
					initPushData("pass_user", "receiver_order", order),
					receiver_user.getObjectId(), new PushListener() {

						@Override
						public void onSuccess() {
							// 成功后,清空用户列表,
							CustomApplication.reveive_user_list.clear();
							showToast("拒绝成功");
							// 关闭通知
							NotificationManager manager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							manager.cancel(2);
							// 关闭等待对话框和页面
							removeProgressDialog();
							finish();
						}

						@Override
						public void onFailure(int arg0, String arg1) {
							removeProgressDialog();
							Log.e(TAG, arg1);
						}
					});
		}
	}

	private void setSex(boolean b, ImageView sexView) {
		if (b) {
			sexView.setBackgroundResource(R.drawable.nv);
		} else {
			sexView.setBackgroundResource(R.drawable.nan);
		}
	}


	@SuppressLint("NewApi")
	private void setAvatar(User user,ImageView view) {
		String url = user.getAvatar();
		if (!StringUtils.isEmpty(url)) {
			view.setImageBitmap(null);
			ImageLoader.getInstance().displayImage(url, view);
		} else {
			view.setBackgroundResource(R.drawable.men_icon);
		}
	}

	private void checkView(SerializableMap serializableMap) {
		
		// If the map holds several entries, the loop leaves the last one in receiver_user and
		// order_id. The three calls below then fill the taker section, the taker's past order
		// count and the order itself.
		for(Map.Entry<User, String> map:serializableMap.getMap().entrySet()){
			receiver_user=map.getKey();
			order_id=map.getValue();
		}
		initOtherData(receiver_user);
		initReceiverCount(receiver_user);
		setOrderInfo(order_id);
	}

	// Counts every order whose receive_user is this user; three results show 3次. A query error
	// leaves the label unchanged.
	private void initReceiverCount(User user){
		user_receiver_count.setVisibility(View.VISIBLE);
		iv_count.setVisibility(View.VISIBLE);
		BmobQuery<Order> bmobQuery=new BmobQuery<>();
		bmobQuery.addWhereEqualTo("receive_user", user.getObjectId());
		bmobQuery.findObjects(activity, new FindListener<Order>() {
			
			@Override
			public void onSuccess(List<Order> orders) {
				if(orders.size()>0){
					tv_user_receiver_count.setText(new StringBuilder().append(orders.size()).append("次").toString());
				}else{
					tv_user_receiver_count.setText("无");
				}
			}
			
			@Override
			public void onError(int arg0, String arg1) {
				
			}
		});
	}
	
	/** 
	 * @Title: initPushData
	 * @Description: 生成推送消息的json数据
	 * @param user_page
	 * @param order_page
	 * @param order
	 * @return String  返回的json字符串
	 */
	private String initPushData(String user_page, String order_page, Order order) {
		// The JSON has two keys, each holding a one-element list: user_page maps to the order's
		// publisher and order_page to the order. An accept sends {receiver_user:[publisher],
		// receiver_order:[order]}.
		Map<String, Object> orders_user = new HashMap<String, Object>();
		List<User> users = new ArrayList<User>();
		users.add(order.getUser());
		List<Order> orders = new ArrayList<Order>();
		orders.add(order);
		orders_user.put(user_page, users);
		orders_user.put(order_page, orders);
		return GsonUtils.parseObject2Gson(orders_user);
	}

	/**
	 * function : 打给我
	 */

	private void callPhone() {
		// Prefers the taker from the fetched order and falls back to the user handed in.
		if(receiver_order_user==null){
			callPhone(receiver_user);
		}else{
			callPhone(receiver_order_user);
		}
	}
	private void callPhone(User user){
		Intent intent;
		// When no phone is stored, the username is used as the number. ACTION_CALL dials at once
		// and needs the CALL_PHONE permission.
		if (!StringUtils.isEmpty(user.getUser_phone())) {
			intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ user.getUser_phone()));
		} else {
			intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ user.getUsername()));

		}
		startActivity(intent);
	}

	/**
	 * function : 发信我
	 */

	private void sendMessage() {
		Intent intent = new Intent(this, ChatActivity.class);
		// Chats with the same user that callPhone would dial.
		if(receiver_order_user==null){
			intent.putExtra("user", receiver_user);
		}else{
			intent.putExtra("user", receiver_order_user);
		}
		
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_call_phone:
			// Both contact actions need a known other user; otherwise the user is told to wait.
			if(receiver_user==null&&receiver_order_user==null){
				showToast("请耐心等待他人抢单...");
			}else{
				callPhone();
			}
			break;
		case R.id.iv_send_message:
			if(receiver_user==null&&receiver_order_user==null){
				showToast("请耐心等待他人抢单...");
			}else{
				sendMessage();
			}
			break;
		case R.id.order_btn_submit:
			if (orderbean == null) {
				showToast("数据获取失败,请重新刷新数据");
			} else {
				showDialog2("接受", "您确定接受吗?", new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialogBuilder.dismiss();
						// The confirm button disables itself before receiveOrder, so a second tap
						// does not start another accept.
						arg0.setEnabled(false);
						receiveOrder(orderbean);
					}
				},activity);

			}
			break;
		case R.id.order_btn_pass:
			showDialog2("拒绝","防止骚扰，无情拒绝",new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialogBuilder.dismiss();
					// With no loaded order, the tap only closes the dialog.
					if(orderbean==null){
						
					}else{
						showProgressDialog();
						passOrder(orderbean);
					}
				}
			},activity);

			break;

		case R.id.order_show_location:
			Intent intent=new Intent(activity,LocationActivity.class);
			intent.putExtra("type", "recever_user_location");
			intent.putExtra("userid", receiver_user.getObjectId());
			startActivity(intent);
			break;
		case R.id.order_btn_complete:
			showDialog2("订单已完成","您确定订单已完成吗?",new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					arg0.setEnabled(false);
					// Completion re-fetches the order with user and receive_user expanded before
					// handing it to switchManage with code 4.
					getOrderInfo(4);
					dialogBuilder.dismiss();
				}
			},activity);
			break;
		case R.id.order_btn_esc:
			if(orderbean==null){
				showToast("数据获取失败,请重新刷新数据");
			}else{
				// The cancel deadline is the start time plus 30 minutes for time type 0 or 60 for
				// type 1. Example: start 10:00, type 0, now 10:12:30, gives diff 1,050,000 ms, so
				// minutes is 17 and the toast says 17分钟. A diff of 45,000 ms gives minutes 0 and s
				// 45, so the toast counts seconds.
				Date order_start_date=TimeUtil.stringToDate(orderbean.getOrder_start_time(), "yyyy-MM-dd HH:mm:ss");
				Calendar calendar=Calendar.getInstance();
				if(orderbean.getOrder_timeType()==0){
					calendar.setTime(order_start_date);
					calendar.add(Calendar.MINUTE, 30);
				}else if(orderbean.getOrder_timeType()==1){
					calendar.setTime(order_start_date);
					calendar.add(Calendar.MINUTE, 60);
				}
				long diff=calendar.getTime().getTime()-new Date().getTime();
				long days = diff / (1000 * 60 * 60 * 24);
				long hours = (diff-days * (1000 * 60 * 60 * 24))/ (1000 * 60 * 60); 
				long minutes = (diff-days * (1000 * 60 * 60 * 24)-hours * (1000* 60 * 60))/ (1000 * 60);
				long s = (diff/1000-days * (60 * 60 * 24)-hours * (60 * 60)-minutes * 60); 
				if(minutes>0){
					showToast(new StringBuilder().append(minutes).append("分钟之后才能取消订单").toString());
				}else if(minutes==0&&s>0){
					showToast(new StringBuilder().append(s).append("秒之后才能取消订单").toString());
				}else{
					showDialog2("取消订单","您确定取消订单吗?",new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialogBuilder.dismiss();
							arg0.setEnabled(false);
							// Only an order still in state 2 is cancelled, with code 5; otherwise
							// the dialog just closes.
							if(orderbean.getOrder_state().intValue()==2){
								switchManage(5, orderbean, dialog);
							}
						}
					},activity );
				}
			}
			break;
		case R.id.order_btn_esc1:
			showDialog2("取消订单", "您确定取消订单吗?", new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialogBuilder.dismiss();
					v.setEnabled(false);
					// Cancels a waiting order with code 6; the state is not re-checked here.
					switchManage(6, orderbean, dialog);
				}
			},activity);
			
			break;
		case R.id.order_btn_finish:
			finish();
			break;
		default:
			break;
		}
	}
	// Fetches the current order with user and receive_user expanded, then calls switchManage. On
	// failure, a dialog offers to retry the same state.
	private void getOrderInfo(final int state){
		dialog.show();
		dialog.setCancelable(false);
		BmobQuery<Order> bmobQuery=new BmobQuery<Order>();
		bmobQuery.include("user,receive_user");
		bmobQuery.getObject(activity, orderbean.getObjectId(), new GetListener<Order>() {
			
			@Override
			public void onSuccess(Order order) {
				switchManage(state, order, dialog);
			}
			
			@Override
			public void onFailure(int arg0, String arg1) {
				dialog.dismiss();
				showDialog("网络超时", "是否尝试重新获取数据信息",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						getOrderInfo(state);
					}
				});
			}
		});
	}
	// Code 4 completes the order and 5 or 6 cancel it, through the logic-processing singletons
	// that receive the loading dialog. Result state 10 is set as soon as that call returns.
	private void switchManage(int state, Order order, LoadingDialog loadingDialog) {
		switch (state) {
		case 4:
			// 完成订单
			CompleteOrderLogicProcessing.getInstance().complateOrderLogicProcessing(this, order, loadingDialog);
			returnData(10);
			break;
		case 5:
		case 6:
			// 取消订单
			CancelOrderLogicProcessing.getInstance().cancelOrderLogicProcessing(this, order, loadingDialog);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
			returnData(10);
			break;
		default:
			break;
		}
	}
	// Deletion is a state change: the_order is set to 10 and saved. On success the result is
	// recorded, but the screen stays open.
	class OnDeleteOrderClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			showDialog2("删除已取消过的订单", "您确定删除订单吗?", new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialogBuilder.dismiss();
					the_order.setOrder_state(10);
					the_order.update(activity,new UpdateListener() {
						
						@Override
						public void onSuccess() {
							showToast("删除成功");
							returnData(10);
						}
						
						@Override
						public void onFailure(int arg0, String arg1) {
							showToast("删除失败");
						}
					});
				}
			},activity );
		}
	}
	// Sends the unpaid order to PayActivity with count -3.
	class OnPayClick implements OnClickListener{

		@Override
		public void onClick(View v) {
			toPay(-3);
		}
		
	}
}
