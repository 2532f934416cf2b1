/*
 * Runs exchanges between an account's cash balance and its point balance against Bmob.
 * getUserBalanceAndtIntegralBalance or goExchange reads the user's current DetailAccount row and
 * passes its totals to createExchangeMoneyBean. That method saves an ExchangeMoneyBean record,
 * builds a new DetailAccount row with the updated totals, and hands it to
 * createAwardDetailAccount, which saves it, shows the result and closes the screen.
 * checkUserToPresentInThisMonth separately looks up past exchange records to enable a button. One
 * shared instance holds a BaseActivity whose activity field each entry point overwrites, plus
 * per-step success flags; on a network failure, a retry dialog reruns the same step with the same
 * arguments.
 */
package com.pelratro.qsb.logic_processing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.BmobConstants;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.bean.ExchangeMoneyBean;
import com.pelratro.qsb.bean.IntergralBean;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.ui.view.BrandTextView;
import com.pelratro.qsb.ui.view.LoadingDialog;

import java.util.List;

public class BalanceExchangeLogicProcessing 
{
	//创建对象
	BaseActivity base = new BaseActivity();
	//创建单例对象
	private static BalanceExchangeLogicProcessing logicProcessing;
	//获取单例
	public static BalanceExchangeLogicProcessing getInstance()
	{
		// Creates the instance lazily on the first call. After that, all callers share the same
		// flags, CheckBalance and BaseActivity.
		if (logicProcessing == null) 
		{
			logicProcessing = new BalanceExchangeLogicProcessing();
		}
		return logicProcessing;
	}
	
	//标记用户余额和积分余额是否获取成功
	private boolean getUserBalanceAndtIntegralBalance = false;
	/**
	 * 查询用户余额和积分余额
	 * @param activity
	 * @param user
	 * @param intergralBean
	 */
	public void getUserBalanceAndtIntegralBalance(final Activity activity,final User user
			,final IntergralBean intergralBean,final int type,final LoadingDialog loadingDialog,final Double maxExchangeBalance)
	{
		// Points the shared BaseActivity helper at the calling screen so its dialogs and finish()
		// act there. A later call from another screen replaces it.
		base.activity = activity;
		// Reset before each query, so the retry dialog reruns the lookup only while no success has
		// been recorded.
		getUserBalanceAndtIntegralBalance = false;
		// base.getBmobQuery builds the DetailAccount query from the user's object id. Only the
		// first row of the result is read.
		BmobQuery<DetailAccount> query = base.getBmobQuery(user.getObjectId());
		query.findObjects(activity, new FindListener<DetailAccount>() {
			
			@Override
			public void onSuccess(List<DetailAccount> detailAccount) 
			{
				getUserBalanceAndtIntegralBalance = true;
				//创建账户余额变量
				Double tBalance = 0.0;
				//创建积分余额变量
				Double tIntegralBalance = 0.0;
				// An empty result means the account has no row yet, so both balances count as
				// zero.
				if(detailAccount.size() == 0)//余额和积分余额都为0
				{
					tBalance = 0.0;
					tIntegralBalance = 0.0;
				}
				else//有旧的余额和积分余额
				{
					// Only index 0 is used: whichever row the query returns first supplies the
					// current totals.
					DetailAccount account = detailAccount.get(0);
					tBalance = account.gettMoneyCount();
					tIntegralBalance = account.gettIntegralCount();
					
				}
				// The point total can be null on an existing row. It is set to 0.0 so the
				// comparisons below never unbox null.
				if(tIntegralBalance == null)
				{
					tIntegralBalance = 0.0;
				}
				// Point-to-cash exchange requires a positive point total; every other type
				// requires a positive cash balance. Both continue with AwardNum 0.0.
				if (type == BmobConstants.CONSUMPTION_EXCHANGE_BALANCE) //判断是积分余额兑换的
				{
					if(tIntegralBalance > 0)//判断积分余额是否大于0
					{
						createExchangeMoneyBean(activity, user,loadingDialog, tIntegralBalance, tBalance, intergralBean, type, 0.0, maxExchangeBalance);
					}
					else
					{
						loadingDialog.dismiss();
						base.showPayDialogs("兑换失败", "您的牵手币为0", "知道了", new OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					}
				
				}
				else
				{
					if (tBalance>0) //判断余额是否大于0
					{	
						createExchangeMoneyBean(activity, user,loadingDialog, tIntegralBalance, tBalance, intergralBean, type, 0.0, maxExchangeBalance);
					}
					else
					{
						loadingDialog.dismiss();
						base.showPayDialogs("兑换失败", "您的余额为0", "知道了", new OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();
							}
						});
					}
				}
			}
			
			@Override
			public void onError(int arg0, String arg1) 
			{
				loadingDialog.dismiss();
				// The flag stops a retry dialog from appearing once a success has arrived. The
				// click handler checks it again before rerunning with identical arguments.
				if (!getUserBalanceAndtIntegralBalance) 
				{
					base.showDialogs("网络超时", "请点击按钮重试兑换操作", "确定重试", new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
							if (!getUserBalanceAndtIntegralBalance) 
							{
								loadingDialog.show();
								getUserBalanceAndtIntegralBalance(activity, user, intergralBean, type, loadingDialog,maxExchangeBalance);
							}
						}
					});
				}
			}
		});
	}
	
//------------------------------------------------------------------------------------------------------------
	
	//标记本月兑换记录是否查询成功
	private boolean checkUserToPresentInThisMonth = false;
	/**
	 * Holds the cash balance passed to the latest check, capped in onSuccess. Its value persists
	 * between calls because the instance is shared.
	 */
	private Double CheckBalance =0.0;
	/**
	 * 检查用户当月是否可以兑换余额
	 * @param activity
	 * @param userid
	 * @param brandTextView
	 * @param Balance 旧的余额
	 * @param intergralBalance 旧的积分余额
	 * @param loadingDialog
	 */
	public void checkUserToPresentInThisMonth(final Activity activity,final String userid
			,final BrandTextView brandTextView,final Double Balance,final Double intergralBalance, final LoadingDialog loadingDialog)
	{
		CheckBalance = Balance;
		base.activity = activity;
		//创建查询
		BmobQuery<ExchangeMoneyBean> bmobQuery = new BmobQuery<ExchangeMoneyBean>();
		// Matches this user's exchange records tied to one fixed intergralBean id. Ordering by
		// descending createdAt with setLimit(1) keeps only the newest.
		bmobQuery.addWhereEqualTo("user", userid);
		bmobQuery.order("-createdAt");
		//首次领取奖励活动
		bmobQuery.addWhereEqualTo("intergralBean", "cSQg000r");
		bmobQuery.setLimit(1);
		//查询
		bmobQuery.findObjects(activity, new FindListener<ExchangeMoneyBean>() {
			
			@Override
			public void onSuccess(List<ExchangeMoneyBean> arg0) 
			{
				checkUserToPresentInThisMonth = true;
				//判断当月是否兑换过余额，小于1，就是没有兑换过
				if (arg0.size()<=0) 
				{
					//没有兑换过
					
					//上限就是3等奖
					if (CheckBalance>CustomApplication.rewardLimitation.getThreeLevelAwards()) 
					{
						// Example: with a cap of 500 and a balance of 800, CheckBalance becomes
						// 500 and the label offers 500 × 0.1 = 50 points. The button changes only
						// when no matching record exists.
						CheckBalance = CustomApplication.rewardLimitation.getThreeLevelAwards();
					}
					
					//可以兑换余额了
					brandTextView.setEnabled(true);
					brandTextView.setText("首次奖励活动" + "(可以兑换" + MyUtils.get2Double(CheckBalance*0.1) + "个牵手币)");

				}
				
			}
			
			@Override
			public void onError(int arg0, String arg1) 
			{
				// The retry path shows loadingDialog again before rerunning the same check with
				// the original Balance.
				loadingDialog.dismiss();
				if(!checkUserToPresentInThisMonth)
				{
					base.showDialogs("网络超时", "请点击按钮重试兑换操作", "确定重试", new OnClickListener() {
					
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
							if (!checkUserToPresentInThisMonth) 
							{
								loadingDialog.show();
								checkUserToPresentInThisMonth(activity, userid, brandTextView, Balance, intergralBalance, 
										loadingDialog);
							}
						}
					});
				}
			}
		});
	}


	
//----------------------------------------------------------------------------------------------------------------
	
	private boolean goExchange = false;
	/**
	 * 执行下一步查查询账户余额和积分余额
	 * @param activity
	 * @param user 
	 * @param loadingDialog
	 * @param bean 核实对象
	 * @param type 标记类型
	 * @param maxExchangeBalance 上限兑换额
	 */
	public void goExchange(final Activity activity,final User user,final LoadingDialog loadingDialog
			,final IntergralBean bean,final int type,final Double maxExchangeBalance)
	{
		base.activity = activity;
		// The same flag-and-retry pattern as getUserBalanceAndtIntegralBalance.
		goExchange = false;
		BmobQuery<DetailAccount> query = base.getBmobQuery(user.getObjectId());
		query.findObjects(activity, new FindListener<DetailAccount>() {
			
			@Override
			public void onSuccess(List<DetailAccount> detailAccount) {
				goExchange = true;
				// No positive-balance check happens here, unlike
				// getUserBalanceAndtIntegralBalance. createExchangeMoneyBean's own checks decide
				// whether the exchange proceeds.
				initDetailAccount(activity, detailAccount, user,loadingDialog, bean, type, maxExchangeBalance);
				
				
			}
			
			@Override
			public void onError(int arg0, String arg1) {
				loadingDialog.dismiss();
				if (!goExchange) 
				{
					base.showDialogs("网络超时", "请点击按钮重试兑换操作", "确定重试", new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
							if (!goExchange) 
							{
								loadingDialog.show();
								goExchange(activity, user, loadingDialog, bean, type, maxExchangeBalance);
							}
						}
					});
				}
			}
		});
	}
	/**
	 * 初始化旧的余额和积分余额信息
	 * @param detailAccount
	 * @param bean
	 * @param type
	 */
	private void initDetailAccount(final Activity activity,List<DetailAccount> detailAccount,final User user,final LoadingDialog loadingDialog
			,final IntergralBean bean,final int type,final Double maxExchangeBalance)
	{
		//初始化余额变量
		Double tBalance = 0.0;
		//初始化积分余额变量
		Double tIntegralBalance = 0.0;
		// Applies the same empty, first-row and null handling as
		// getUserBalanceAndtIntegralBalance. AwardNum is always 0.0 on this path.
		if(detailAccount.size() == 0)//余额和积分余额都为0
		{
			tBalance = 0.0;
			tIntegralBalance = 0.0;
		}
		else //有旧的余额和积分余额
		{
			DetailAccount account = detailAccount.get(0);
			tBalance = account.gettMoneyCount();
			tIntegralBalance = account.gettIntegralCount();
		}
		
		if(tIntegralBalance == null)
		{
			tIntegralBalance = 0.0;
		}

		//创建兑换记录对象
		createExchangeMoneyBean(activity, user, loadingDialog, tIntegralBalance, tBalance, bean, type, 0.0, maxExchangeBalance);
	}
	//标记兑换记录是否保存成功
	private boolean createExchangeMoneyBean = false;
	/**
	 * 创建兑换记录对象
	 * @param user
	 * @param loadingDialog
	 * @param tIntegralBalance
	 * @param tBalance
	 * @param intergralBean
	 * @param type
	 * @param AwardNum 进行计算的牵手币数量(本月第一次参与活动)
	 * @param maxExchangeBalance 最大可以兑换上限(本月已经参与了活动)
	 */
	public void createExchangeMoneyBean(final Activity activity,final User user,final LoadingDialog loadingDialog
			,final Double tIntegralBalance,final Double tBalance,final IntergralBean intergralBean
			,final int type,final Double AwardNum,final Double maxExchangeBalance)
	{
		base.activity = activity;
		// Reset so that only this save's outcome governs the retry dialog.
		createExchangeMoneyBean = false;
		//初始化最终兑换牵手币变量
		Double tAwardIntegral = 0.0;
		//创建兑换对象
		ExchangeMoneyBean bean = new ExchangeMoneyBean();
		//设置章鱼商品
		bean.setBean(intergralBean);
		//设置用户
		bean.setUser(user);
		// This block picks tAwardIntegral, the points moved by this exchange. CONSUMPTION_EXCHANGE
		// needs at least the goods value and takes exactly that value.
		// CONSUMPTION_EXCHANGE_BALANCE takes the whole point total. Any other type needs cash
		// above zero.
		if (type == BmobConstants.CONSUMPTION_EXCHANGE) //判断是否是章鱼使用积分兑换的
		{
			//判断是否满足兑换
			if (tIntegralBalance>=intergralBean.getIntergralGoodsValue()) 
			{
				//最终兑换牵手币赋值
				tAwardIntegral = intergralBean.getIntergralGoodsValue();
			}
			else
			{
				//不满足兑换条件
				ConditionIsNotSatisfied("牵手币不足", loadingDialog);
				// Returning here stops the flow before anything is saved. ConditionIsNotSatisfied
				// closes the screen when its dialog is tapped.
				return;
			}
		}
		else if(type == BmobConstants.CONSUMPTION_EXCHANGE_BALANCE)//判断是否是积分余额兑换的
		{
			if (tIntegralBalance>0) 
			{
				//最终兑换牵手币赋值
				tAwardIntegral = tIntegralBalance;
			}
			else
			{
				//不满足兑换条件
				ConditionIsNotSatisfied("牵手币不足", loadingDialog);
				return;
			}
			
		}
		else if (tBalance>0) 
		{
			Double tCheckMoney = tBalance;
			// FIRST_EXCHANGE awards 10% of the cash balance, capped at the first-class award.
			// Example: with a cap of 1000, a balance of 300 gives 30 points and a balance of 2000
			// gives 100. Other cash types use the caller's AwardNum.
			if(type == BmobConstants.FIRST_EXCHANGE)//判断有是否是首次兑换的
			{
				//判断是否超过最大上限，如果超过，就设置成一等奖
				if (tCheckMoney>CustomApplication.rewardLimitation.getFirstClassAward()) 
				{
					//最终兑换牵手币赋值
					tAwardIntegral = MyUtils.get2Double(CustomApplication.rewardLimitation.getFirstClassAward()*0.1);
				}
				else
				{
					//最终兑换牵手币赋值
					tAwardIntegral = MyUtils.get2Double(tCheckMoney*0.1);
				}
				
			}
			else
			{
				//最终兑换牵手币赋值
				tAwardIntegral = AwardNum;
			}
		}
		else
		{
			//不满足兑换条件
			ConditionIsNotSatisfied("余额不足", loadingDialog);
			return;
		}
		// use_money_value records the cash side. FIRST_EXCHANGE multiplies the award back by 10
		// (30 points gives 300), MONTHLY_EXCHANGE stores maxExchangeBalance, and all other types
		// store 0.0.
		if (type == BmobConstants.FIRST_EXCHANGE) //首次兑换类型
		{
			//设置这个记录对应的余额
			bean.setUse_money_value(tAwardIntegral*10);
		}
		else if(type == BmobConstants.MONTHLY_EXCHANGE)//用户自己本月兑换
		{
			//设置这个记录对应的余额
			bean.setUse_money_value(maxExchangeBalance);
		}
		else
		{
			//设置这个记录对应的余额为0
			bean.setUse_money_value(0.0);
		}
		//设置兑换的牵手币数量
		bean.setExchange_integrl_num(tAwardIntegral);
		// Copied into a final local so the anonymous SaveListener can read it.
		final Double tAwardIntegralTemp = tAwardIntegral;
		bean.save(activity, new SaveListener() 
		{
			@Override
			public void onSuccess() 
			{
				// Set first, so that a failure callback arriving later offers no retry.
				createExchangeMoneyBean = true;
				// The new row is the account's next snapshot. It carries this movement (tIntegral,
				// tMoney) and the resulting totals (tMoneyCount, tIntegralCount).
				DetailAccount detail = new DetailAccount();
				detail.settIntegral(tAwardIntegralTemp);
				// Only point-to-cash exchange changes the cash total. Other types record zero cash
				// movement and carry the old balance forward.
				if(type != BmobConstants.CONSUMPTION_EXCHANGE_BALANCE)
				{
					detail.settMoney(0.0);
					detail.settMoneyCount(tBalance);
				}
				else //判断是不是章鱼兑换余额
				{
					//余额 牵手币
					//1		 2
					//0.5  	 1
					//计算后的标准余额
					Double tMoney = tAwardIntegralTemp/2;
					// Two points buy one unit of cash. Example: 7 points give 3.5, and an old
					// balance of 10 becomes 13.5; both values pass through MyUtils.get2Double.
					tMoney = MyUtils.get2Double(tMoney);
					//交易金额
					detail.settMoney(tMoney);
					//设置账户余额
					detail.settMoneyCount(MyUtils.get2Double(tBalance+tMoney));
				}
				//设置用户
				detail.setUser(user);
				//设置这个为财富值相关
				detail.setQsMoneyType(true);
				//判断是否是用户使用积分兑换的
				if (type == BmobConstants.CONSUMPTION_EXCHANGE||type == BmobConstants.CONSUMPTION_EXCHANGE_BALANCE) 
				{
					//是用户使用积分兑换的
					//设置积分余额
					detail.settIntegralCount(MyUtils.get2Double(tIntegralBalance-tAwardIntegralTemp));
					//设置积分兑换到账
					detail.setIntegral_exchange(true);
					// Spending types subtract the award from the point total, so 50 − 20 leaves
					// 30. Only point-to-cash additionally sets the account amount flag.
					if (type == BmobConstants.CONSUMPTION_EXCHANGE_BALANCE) 
					{
						detail.setAccountAmountType(true);
					}

				}
				else
				{
					//用户第一次兑换余额是否奖励活动
					if(type == BmobConstants.FIRST_EXCHANGE)
					{
						// Reward types add the award instead, so 12 + 30 gives 42. FIRST_EXCHANGE
						// sets the first-bonus flag, and every other reward type is marked
						// monthly.
						detail.setFirst_bonus_points(true);
					}
					else //用户第一次本月兑换余额
					{
						detail.setMonthly_bonus_points(true);
					}
					//是奖励活动的，
					//设置积分余额
					detail.settIntegralCount(MyUtils.get2Double(tAwardIntegralTemp+tIntegralBalance));
				}
				
				// The account row is saved only after the exchange record is stored. If this
				// second save fails, its own retry repeats just that save.
				createAwardDetailAccount(activity, detail,loadingDialog,type);
			}
			
			@Override
			public void onFailure(int arg0, String arg1) {
				loadingDialog.dismiss();
				// A retry reruns the whole method with the original balances, building a new
				// ExchangeMoneyBean.
				if (!createExchangeMoneyBean) 
				{
					base.showDialogs("网络超时", "请点击按钮重试兑换操作", "确定重试", new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (!createExchangeMoneyBean) 
							{
								loadingDialog.show();
								createExchangeMoneyBean(activity, user, loadingDialog, tIntegralBalance, tBalance, intergralBean, type, AwardNum, maxExchangeBalance);
							}
						}
					});
				}
			}
		});
	}
	/**
	 * Dismisses the loading dialog and shows a failure dialog titled with tString. Tapping it
	 * finishes base.activity, the screen of the latest call.
	 */
	private void ConditionIsNotSatisfied(String tString,final LoadingDialog loadingDialog)
	{
		//不满足兑换条件
		loadingDialog.dismiss();
		base.showPayDialogs(tString, tString+"，不满足兑换条件", "知道了", new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				base.activity.finish();
			}
		});
	}

//-----------------------------------------------------------------------------------------------------------------------
	
	
	private void createAwardDetailAccount(final Activity activity,final DetailAccount detail,final LoadingDialog loadingDialog
			,final int type)
	{

		// The final step of the chain: saving the account row completes the exchange.
		detail.save(activity, new SaveListener() {
			
			@Override
			public void onSuccess() {
				loadingDialog.dismiss();
				// The "update" extra with RESULT_CANCELED goes to the screen that started this
				// activity once finish() runs.
				Intent intent = new Intent();
				intent.putExtra("update", true);
				base.activity.setResult(Activity.RESULT_CANCELED, intent);
				// The message depends on the type: the cash amount tMoney for point-to-cash, plain
				// text for goods, and the point count tIntegral for reward types.
				if (type == BmobConstants.CONSUMPTION_EXCHANGE_BALANCE) //判断是不是章鱼兑换余额
				{
					base.showPayDialogs("兑换成功", "恭喜你已成功兑换"+detail.gettMoney()+"现金", "确定", new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
							base.activity.finish();
						}
					});
				}
				else if (type == BmobConstants.CONSUMPTION_EXCHANGE) //判断是不是章鱼消费兑换
				{
					base.showPayDialogs("兑换成功", "恭喜你已成功兑换", "确定", new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
							base.activity.finish();
						}
					});
				}
				else
				{
					base.showPayDialogs("兑换成功", "恭喜你已成功兑换"+detail.gettIntegral()+"个牵手币", "确定", new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							dialog.dismiss();
							base.activity.finish();
						}
					});
				}
				
			}
			
			@Override
			public void onFailure(int arg0, String arg1) 
			{
				loadingDialog.dismiss();
				// No success flag guards this retry. Each tap reshows the loading dialog and saves
				// the same detail object again.
				base.showPayDialogs("网络超时", "请点击按钮重试兑换操作", "确定重试", new OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						loadingDialog.show();
						dialog.dismiss();
						createAwardDetailAccount(activity, detail,loadingDialog,type);
					}
				});
			}
		});
	}


}
