/*
 * Shows the current user's published master order, if one exists, and lets the user cancel it.
 * checkUserIsReleaseMasterOrder loads the user's orders with order_state 1 and order_type 100 and
 * displays the first one, keeping it as masterBean. Cancelling runs three asynchronous stages in
 * order: updateMasterState sets the order to state 6, getUserBalanceAndIntegral reads the user's
 * latest account record, and createDetailAccount saves a new record that adds the order's benjin
 * to the money total, then closes the activity. Each stage sets a boolean on success, and on
 * failure offers a retry dialog that reruns that stage only while its flag is still false.
 */
package com.pelratro.qsb.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.ImageLoaderUtil;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.ui.view.BrandTextView;
import com.pelratro.qsb.ui.view.CircleImageView;
import com.pelratro.qsb.ui.view.LoadingDialog;
import com.pelratro.qsb.ui.view.NiftyDialogBuilder;

import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class MyMasterActivity extends BaseActivity implements View.OnClickListener{
	@ViewInject(id = R.id.ll_my_master_info)
	private LinearLayout ll_my_master_info;
	@ViewInject(id = R.id.rl_empty_infp)
	private RelativeLayout rl_empty_infp;
	@ViewInject(id = R.id.iv_head)
	private CircleImageView iv_head;
	@ViewInject(id = R.id.ll_content)
	private LinearLayout ll_content;
	@ViewInject(id = R.id.tv_fbrq)
	private BrandTextView tv_fbrq;
	@ViewInject(id = R.id.tv_bzjje)
	private BrandTextView tv_bzjje;
	@ViewInject(id = R.id.tv_occupation)
	private BrandTextView tv_occupation;
	@ViewInject(id = R.id.ll_cancle_daren)
	private LinearLayout ll_cancle_daren;
	@ViewInject(id = R.id.tv_content)
	private BrandTextView tv_content;
	@ViewInject(id = R.id.ll_ts)
	private LinearLayout ll_ts;
	
	public LoadingDialog dialog;
	private User user;
	
	/**
	 * 达人初次发布的基本信息
	 */
	private Order masterBean;
	protected Double mastercost;
	/**
	 * Success flags for the three cancel stages; a retry dialog reruns its stage only while the
	 * matching flag is false, so a stage that already succeeded is not repeated.
	 */
	private boolean createDetailAccount=false;
	private boolean getUserBalanceAndIntegral=false;
	private boolean updateMasterState=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_my_master);
		try {
			FinalActivity.initInjectedView(this);
			this.initView();
		} catch (Throwable e) {
			finish();
		}
	}

	private void initView() {
		dialog=new LoadingDialog(this);
		initTopBarForLeft("我发布的达人",getIntent().getStringExtra("title"),true);
		dialogBuilder = NiftyDialogBuilder.getInstance(activity);
		ll_cancle_daren.setOnClickListener(this);
		
		user = userManager.getCurrentUser(User.class);
		// Without a logged-in user the activity closes before any view is filled or the order
		// query is sent.
		if(user==null){
			finish();
			return;
		}
		
		String avatar = user.getAvatar();
		// With an avatar URL the background placeholder is cleared and the image loaded; otherwise
		// the user is prompted and the default avatar drawable is shown.
		if (!StringUtils.isEmpty(avatar)) {
			iv_head.setBackgroundResource(0);
			ImageLoaderUtil.displayImage(avatar, iv_head);
		} else {
			showToast("您还没有头像，请及时更换头像");
			iv_head.setImageResource(R.drawable.umeng_socialize_default_avatar);
		}
		
		// 检查用户是否有已发布的达人订单
		checkUserIsReleaseMasterOrder();
	}
	
	/**
	 * 查询已发布的达人订单并显示
	 */
	private void checkUserIsReleaseMasterOrder() {
		BmobQuery<Order> query = new BmobQuery<Order>();
		query.addWhereEqualTo("user", userManager.getCurrentUserObjectId());
		query.addWhereEqualTo("order_state", 1);
		query.addWhereEqualTo("order_type", 100);
		query.findObjects(activity, new FindListener<Order>() {
			// On error neither the info panel nor the empty panel has its visibility changed.
			@Override
			public void onError(int code, String msg) {
				
			}

			@Override
			public void onSuccess(List<Order> orders) {
					// No matching order shows the empty panel; otherwise only the first result is
					// shown and kept as masterBean for the cancel flow.
					if(orders.size()==0){
						ll_my_master_info.setVisibility(View.GONE);
						rl_empty_infp.setVisibility(View.VISIBLE);
					}else{
						ll_my_master_info.setVisibility(View.VISIBLE);
						rl_empty_infp.setVisibility(View.GONE);
						masterBean = orders.get(0);
						tv_fbrq.setText(masterBean.getCreatedAt());
						tv_content.setText(masterBean.getOrder_description());
						tv_bzjje.setText(masterBean.getOrder_benjin()+"元");
						tv_occupation.setText(masterBean.getOrder_title());
					}
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_cancle_daren:
			// 取消请求
			showDialog2("取消达人", "您确定要取消吗?", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The confirm dialog closes and a non-cancelable loading dialog stays up until
					// a stage reports success or failure.
					dialogBuilder.dismiss();
					dialog.show();
					dialog.setCancelable(false);
					updateMasterState(masterBean);
				}
			}, activity);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 创建交易记录
	 */
	private void createDetailAccount(final Double tMoneyCount, final Double tIntegral, final Double tIntegralCount2,
			final Order masterBean) {
		
		// The new money total is the previous total plus the order's benjin, e.g. a previous total
		// of 100.0 and a benjin of 50 give 150.0; the integral amount is the value passed in and
		// the integral total carries over.
		DetailAccount detaiAccount=new DetailAccount();
		detaiAccount.setReturn_bzj(true);
		detaiAccount.setAccountAmountType(true);
		detaiAccount.setUser(userManager.getCurrentUser(User.class));
		detaiAccount.settMoney(masterBean.getOrder_benjin());
		detaiAccount.settIntegral(tIntegral);
		detaiAccount.settIntegralCount(tIntegralCount2);
		detaiAccount.settMoneyCount(tMoneyCount+masterBean.getOrder_benjin());
		detaiAccount.save(activity,new SaveListener() {
						
			@Override
			public void onSuccess() {
				// Setting the flag before finishing makes any retry dialog left from an earlier
				// failure do nothing.
				dialog.dismiss();
				createDetailAccount=true;
				showToast("取消成功");
				finish();
			}

			@Override
			public void onFailure(int code, String msg) {	
				dialog.dismiss();
				if(!createDetailAccount){
					showDialogs("网络超时", "达人信息取消失败，请尝试重试", "取消达人信息",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int whichButton) {
							dialogInterface.dismiss();
							if(!createDetailAccount){
								dialog.show();
								createDetailAccount(tMoneyCount, tIntegral, tIntegralCount2,masterBean);
							}
						}
					});
				}
			}
		});
	}
	
	/**
	 * 获取用户当前余额和可用牵手币
	 */
	private void getUserBalanceAndIntegral(final Order masterBean) {
		
		// Only the first record returned by the inherited getBmobQuery is read, supplying the
		// previous money and integral totals.
		BmobQuery<DetailAccount> query=getBmobQuery(userManager.getCurrentUserObjectId());
		query.findObjects(activity,new FindListener<DetailAccount>() {

			@Override
			public void onSuccess(List<DetailAccount> detailAccounts) {
				getUserBalanceAndIntegral=true;
				Double tBalance = 0.00d,tIntegralBalance=0.00d;
				// With no earlier records both totals start at 0.0; a null integral total is also
				// treated as 0.0.
				if(detailAccounts.size()!=0){
					DetailAccount tMoneyDetail2 = detailAccounts.get(0);
					tBalance = tMoneyDetail2.gettMoneyCount();
					tIntegralBalance = tMoneyDetail2.gettIntegralCount();	
				}
				if(tIntegralBalance ==null){
					tIntegralBalance=0.00d;
				}
				
				// Cancelling changes no integral, so the integral amount is 0 and the previous
				// integral total passes through unchanged.
				Double TIntegral = 0.00d;
				createDetailAccount(tBalance,TIntegral,tIntegralBalance,masterBean);
			}
			@Override
			public void onError(int code, String msg) {
				dialog.dismiss();
				if(!getUserBalanceAndIntegral){
					showDialogs("网络超时", "达人信息取消失败，请尝试重试", "取消达人信息",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int whichButton) {
							dialogInterface.dismiss();
							if(!getUserBalanceAndIntegral){
								dialog.show();
								getUserBalanceAndIntegral(masterBean);
							}
						}
					});
				}
			}
		});
	}
	
	
	
	/**
	 * 更改达人订单状态
	 * @param masterBean
	 */
	private void updateMasterState(final Order masterBean) {
		// Runs only when an order was loaded; state 6 is set on the shared masterBean before
		// sending, so a retry resends the same object.
		if (masterBean != null) {
			masterBean.setOrder_state(6); // 更改订单状态
			masterBean.update(activity, new UpdateListener() {
				@Override
				public void onSuccess() {
					updateMasterState=true;
					// After the state update succeeds the cancel row stops taking clicks, so the
					// same order cannot be cancelled a second time.
					ll_cancle_daren.setClickable(false);
					getUserBalanceAndIntegral(masterBean);
				}
				@Override
				public void onFailure(int code, String msg) {
					dialog.dismiss();
					if(!updateMasterState){
						showDialogs("网络超时", "达人信息取消失败，请尝试重试", "取消达人信息",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int whichButton) {
								dialogInterface.dismiss();
								if(!updateMasterState){
									dialog.show();
									updateMasterState(masterBean);
								}
							}
						});
					}	
				}
				
			});
		}
	}
}
