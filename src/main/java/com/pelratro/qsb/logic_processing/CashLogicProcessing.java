/*
 * Runs a withdrawal against the Bmob backend. doCash sets a daily request limit from the user's
 * level: 5, or 10 for level "1" while the VIP start is within 30 days, with an expired level first
 * reset to "0". cashManage and noVipCheckCashCount then count today's pending records using server
 * time, and createCash batch-saves the prepared objects and opens CashRemindActivity. isVipCash is
 * a separate entry that caps today's pending total at 3000 before saving. Each step is an async
 * callback that calls the next one, and a network failure dismisses the loading dialog and offers
 * a button that re-runs the same step. CASH_CHECK_COUNT and base.activity are shared state set by
 * the entry methods, so those must run before the private steps.
 */
package com.pelratro.qsb.logic_processing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetServerTimeListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.Cash;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.TimeUtil;
import com.pelratro.qsb.ui.activity.CashRemindActivity;
import com.pelratro.qsb.ui.activity.VipActivity;
import com.pelratro.qsb.ui.view.BrandTextView;
import com.pelratro.qsb.ui.view.LoadingDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** 提现功能逻辑处理类 ,主要有：
 * 1. 判断提现次数是否已达上限
 * 2. 非vip会员限制为每日提现5次
 * 3. vip1会员限制为每日提现10次，且限制1个月的有效会员
 * */

@SuppressLint("SimpleDateFormat")
public class CashLogicProcessing {

    /**
     * Daily count limit shared by every step of a run: it is the query limit in cashManage and the
     * threshold in noVipCheckCashCount. doCash and MemberRecovery set it to 5 and checkVip1Time
     * sets it to 10. Because the instance is shared, the value carries over from one run into the
     * next.
     */
    private int CASH_CHECK_COUNT = 5;

    private static CashLogicProcessing logicProcessing;
	/**
	 * Helper that shows every dialog. doCash and isVipCash set its activity field to the caller's
	 * activity, and createCash and onDialogInterClickListener start and finish screens through
	 * that field.
	 */
	BaseActivity base = new BaseActivity();

    /**
     * Creates the single instance on the first call and returns that same instance afterwards, so
     * CASH_CHECK_COUNT and base persist between withdrawals.
     */
    public static CashLogicProcessing getInstance() {
        if (logicProcessing == null) {
            logicProcessing = new CashLogicProcessing();
        }
        return logicProcessing;
    }


    /**
     * 取消用户会员状态
     * */
    private void MemberRecovery(final Activity activity, final User user, final List<BmobObject> bmobObjects, final String account, final String money, final Double last_balance, final BrandTextView cash_balance, final LoadingDialog loadingDialog) {
        // Reset to the non-VIP limit before the update, so that choosing to continue runs
        // cashManage with a limit of 5.
        CASH_CHECK_COUNT = 5;
        // The level is changed on the local object and then saved by update; a failed update's
        // retry repeats both steps.
        user.setUser_level("0");
        user.update(activity, new UpdateListener() {
            @Override
            public void onSuccess() {
                // Two choices: open VipActivity, which does not continue the withdrawal, or
                // dismiss and continue as a non-VIP through cashManage.
                base.showDialogs("会员已到期", "是否开通VIP会员", "开通", "不开通，继续提现", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        Intent intent = new Intent();
                        intent.setClass(activity,VipActivity.class);
                        activity.startActivity(intent);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cashManage(activity,user,bmobObjects,money,account,last_balance,cash_balance,loadingDialog);
                    }
                });
            }

            @Override
            public void onFailure(int i, String s) {
                loadingDialog.dismiss();
                base.showDialogs("网络超时","请点击按钮重试提现操作","确定重试",new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        loadingDialog.show();
                        dialogInterface.dismiss();
                        MemberRecovery(activity, user, bmobObjects, account, money, last_balance, cash_balance, loadingDialog);
                    }
                });
            }
        });
    }

    /**
     * 查询用户需提现的记录，有记录则判断当日累计提现金额，否则直接创建提现信息
     * */
    public void isVipCash(final Activity activity, final String account, final String money, final Double last_balance, final List<BmobObject> bmobObjects, final User user, final BrandTextView cash_balance, final LoadingDialog loadingDialog){
		base.activity = activity;
		// The two conditions are combined with and(), matching records for this user's objectId
		// that still have is_need_cash set.
		BmobQuery<Cash> eq1 = new BmobQuery<Cash>();
        eq1.addWhereEqualTo("user", user.getObjectId());
		BmobQuery<Cash> eq2 = new BmobQuery<Cash>();
		eq2.addWhereEqualTo("is_need_cash",true);
		List<BmobQuery<Cash>> andQuerys = new ArrayList<>();
		andQuerys.add(eq1);
		andQuerys.add(eq2);
		BmobQuery<Cash> query2 = new BmobQuery<Cash>();
		query2.and(andQuerys);
		query2.findObjects(activity, new FindListener<Cash>() {
			@Override
			public void onSuccess(List<Cash> cash_list) {
				// With pending records the request goes through the 3000 daily total check. With
				// none it is saved at once, passing money as the cash_num value and -3 so that no
				// cash_count extra is added.
				if(cash_list.size()>0) {
                    checkUser(activity,bmobObjects,account,money,last_balance,cash_list,user,cash_balance,loadingDialog);
				}else{
                    createCash(activity,bmobObjects,money,-3,last_balance,cash_balance,loadingDialog);
				}
			}
			@Override
			public void onError(int code, String msg) {
				loadingDialog.dismiss();
				// Retry shows the loading dialog again and repeats the query with the same
				// arguments.
				base.showDialogs("网络超时","请点击按钮重试提现操作","确定重试",new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						loadingDialog.show();
						isVipCash(activity,account,money,last_balance,bmobObjects,user,cash_balance,loadingDialog);
					}
				});
			}
		});
    }

    /**
     * 创建提现信息
     * */
    private void createCash(Activity activity, List<BmobObject> bmobObjects, String account, final int count, final Double last_balance , final BrandTextView cash_balance, final LoadingDialog loadingDialog) {
        new BmobObject().insertBatch(activity, bmobObjects, new SaveListener() {
            @Override
            public void onSuccess() {
				// Shows the balance left after the withdrawal, as computed by the caller.
				cash_balance.setText(""+String.valueOf(last_balance));
				loadingDialog.dismiss();
				Intent intent = new Intent();
				intent.putExtra("cash_num",account);
				// -3 marks a call that has no remaining-count value; any other count, including 0,
				// is sent as cash_count.
				if (count!=-3){
					intent.putExtra("cash_count",count);
				}
				intent.setClass(activity,CashRemindActivity.class);
				// Started through base.activity, which doCash or isVipCash set. The current screen
				// is then finished, so it is removed from the back stack.
				base.activity.startActivity(intent);
				base.activity.overridePendingTransition(R.anim.zoom_enter,0);
				base.activity.finish();
            }
            @Override
            public void onFailure(int code, final String msg) {
				loadingDialog.dismiss();
				// Retry repeats the batch save with the same objects and count.
				base.showDialogs("网络超时","请点击按钮重试提现操作","确认重试", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						loadingDialog.show();
						createCash(activity,bmobObjects,account,count,last_balance,cash_balance,loadingDialog);
					}
				});
            }
        });
    }

    /**
     * 判断当日累计提现金额是否超过上限
     * */
	private void checkUser(final Activity activity, final List<BmobObject> bmobObjects, final String account, final String money, final Double last_balance, final List<Cash> cash_list, User user, final BrandTextView cash_balance, final LoadingDialog loadingDialog) {
		Bmob.getServerTime(activity, new GetServerTimeListener() {
			// The sum lives on the listener, so each retry creates a new listener that starts
			// again from 0.
			private double total_money=0d;
			@Override
			public void onSuccess(long time) {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				for (Cash cash :cash_list){
					// Server time is in seconds, so it is scaled to milliseconds and reduced to a
					// date string. A record counts when its createdAt falls on that day.
					if (TimeUtil.isSameDay(TimeUtil.stringToDate(cash.getCreatedAt(),"yyyy-MM-dd HH:mm:ss"),formatter.format(new Date(time*1000)))){
						total_money += cash.getCash_number();
					}
				}
				// Remaining allowance for today. Example: pending amounts of 1200 and 1500 today
				// give 2700, leaving 300. A money value of "500" is then refused, while "300" is
				// allowed because only a larger amount fails.
				double cash_money_num = 3000-total_money;
				if(Double.valueOf(money)>cash_money_num){
					loadingDialog.dismiss();
                    base.showDialog("提现失败","提现金额每日不能超过3000元", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
				}else{
                    createCash(activity,bmobObjects,account,-3,last_balance,cash_balance,loadingDialog);
				}
            }
			@Override
			public void onFailure(int code, final String msg) {
                // Retry runs checkUser again with the same record list; only the server time is
                // fetched again.
                base.showPayDialogs("网络超时","请点击按钮重试提现操作","确认重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        loadingDialog.show();
                        checkUser(activity,bmobObjects,account,money,last_balance,cash_list,user,cash_balance,loadingDialog);
                    }
                });
			}
		});
	}

    /**
     * vip1需要判断会员有效期
     * */
    private void checkVip1Time(final Activity activity, final User user, final List<BmobObject> bmobObjects, final String account, final String money, final Double last_balance, final String level, final BrandTextView cash_balance, final LoadingDialog loadingDialog) {
        // Level 1 users get a limit of 10. It is set before the time check so that cashManage uses
        // it while the membership is valid; MemberRecovery lowers it back to 5.
        CASH_CHECK_COUNT=10;
        Bmob.getServerTime(activity, new GetServerTimeListener() {
            @SuppressLint("SimpleDateFormat")
            @Override
            public void onSuccess(long time) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String times = formatter.format(new Date(time*1000));
                try {
                    // Counts the days between the stored VIP start time and the server time
                    // formatted the same way. A start time that cannot be parsed throws
                    // ParseException, which is handled below with a retry dialog.
                    long day = TimeUtil.getDateSpace(user.getStart_vip_time(),times);
                    // More than 30 days ends the membership, while exactly 30 still counts as
                    // valid. Example: a start 31 days ago leads to MemberRecovery.
                    if (level.equals("1") && day>30){
                        MemberRecovery(activity,user,bmobObjects,account,money,last_balance,cash_balance,loadingDialog);
                    }else {
                        cashManage(activity,user,bmobObjects,money,account,last_balance,cash_balance,loadingDialog);
                    }
                } catch (ParseException e) {
                    loadingDialog.dismiss();
                    base.showDialog("系统错误", "解决方法：请重新启动应用程序或者联系客服", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            //重新进行判断
                            loadingDialog.show();
                            checkVip1Time(activity,user,bmobObjects,account,money,last_balance,level,cash_balance,loadingDialog);
                        }
                    });
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int i, String s) {
                loadingDialog.dismiss();
                base.showDialogs("网络超时","请点击按钮重试提现操作","确定重试",new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        loadingDialog.show();
                        checkVip1Time(activity,user,bmobObjects,account,money,last_balance,level,cash_balance,loadingDialog);
                    }
                });
            }
        });
    }

    /**
     * 会员等级机制
     */
    public void doCash(Activity activity, User user, List<BmobObject> bmobObjects, String account, String money, Double last_balance, String level, BrandTextView cash_balance,LoadingDialog loadingDialog) {
		base.activity = activity;
		// A null level does nothing, and no step is started.
		if (level!=null) {
			switch (level) {
				case "1":
					checkVip1Time(activity,user,bmobObjects,account,money,last_balance,level,cash_balance,loadingDialog);
					break;
				// Any level other than "1", including "0", uses the non-VIP limit of 5.
				default:
					CASH_CHECK_COUNT = 5;
					cashManage(activity, user, bmobObjects, money, account, last_balance, cash_balance, loadingDialog);
					break;
			}

		}
    }

    private void cashManage(final Activity activity, final User user, final List<BmobObject> bmobObjects, final String money, final String account, final Double last_balance, final BrandTextView cash_balance, final LoadingDialog loadingDialog) {
        //查询用户最近的需提现记录
            BmobQuery<Cash> cashBmobQuery = new BmobQuery<Cash>();
            // Fetches only createdAt, newest first, and at most CASH_CHECK_COUNT records, which is
            // all noVipCheckCashCount needs to test the daily count.
            cashBmobQuery.addQueryKeys("createdAt");
            cashBmobQuery.order("-createdAt");
            cashBmobQuery.setLimit(CASH_CHECK_COUNT);
            cashBmobQuery.addWhereEqualTo("is_need_cash",true);
            cashBmobQuery.addWhereEqualTo("user", user.getObjectId());
            cashBmobQuery.findObjects(activity, new FindListener<Cash>() {
                @Override
                public void onSuccess(List<Cash> cash) {
                    noVipCheckCashCount(activity,user,bmobObjects,money,account,last_balance,cash_balance,loadingDialog,cash);
                }
                @Override
                public void onError(int code, String msg) {
					loadingDialog.dismiss();
					base.showDialogs("网络超时","请点击按钮重试提现操作","确定重试",new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							loadingDialog.show();
							cashManage(activity,user,bmobObjects,money,account,last_balance,cash_balance,loadingDialog);
						}
                    });
                }
            });
    }

    /**
     * 判断用户当日提现次数，记录数达到上限时按服务器时间判断是否都在当日，都在则提示开通vip
     * */
    private void noVipCheckCashCount(final Activity activity, final User user, final List<BmobObject> bmobObjects, final String money, final String account, final Double last_balance, final BrandTextView cash_balance, final LoadingDialog loadingDialog, final List<Cash> cash) {
        // Fewer records than the limit means the limit cannot have been reached today, so the
        // request is saved at once with limit minus (size + 1) remaining. Example: a limit of 5
        // with 2 records gives 5 - 3 = 2.
        if (cash.size() == CASH_CHECK_COUNT) {
            Bmob.getServerTime(activity, new GetServerTimeListener() {
                @Override
                public void onSuccess(long time) {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    // Records are ordered newest first, so the first one not on today's server
                    // date means exactly i records are from today. Example: with a limit of 5,
                    // records 0 to 2 from today and record 3 older, i = 3 and the remaining count
                    // after this withdrawal is 5 - 4 = 1.
                    for (int i = 0; i < CASH_CHECK_COUNT; i++) {
                        if (!TimeUtil.isSameDay(TimeUtil.stringToDate(cash.get(i).getCreatedAt(), "yyyy-MM-dd HH:mm:ss"), formatter.format(new Date(time * 1000)))) {
                            createCash(activity, bmobObjects, account, CASH_CHECK_COUNT - (i + 1), last_balance, cash_balance, loadingDialog);
                            return;
                        }
                    }
                    // Every fetched record is from today, so the limit is used up and the request
                    // is not saved. The dialog's button leads to VipActivity.
                    base.showDialog("提现次数已用完", "每日只能提现" + CASH_CHECK_COUNT + "次,（是否开通会员，享受无限制次数等特权服务）", new onDialogInterClickListener());
                }

                @Override
                public void onFailure(int code, final String msg) {
                    loadingDialog.dismiss();
					// Retry restarts from cashManage, so the records are queried again, not just
					// the server time.
					base.showPayDialogs("网络超时","请点击按钮重试提现操作","确认重试", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							loadingDialog.show();
							cashManage(activity,user,bmobObjects,money,account,last_balance,cash_balance,loadingDialog);
						}
					});
                }
            });
        } else {
            //提现
            createCash(activity, bmobObjects, account, CASH_CHECK_COUNT - (cash.size() + 1), last_balance, cash_balance, loadingDialog);
        }
    }

    /**
     * Button handler for the used-up dialog: it closes the dialog, opens VipActivity through
     * base.activity and finishes the current screen.
     */
    public class onDialogInterClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            base.activity.startActivity(new Intent(base.activity, VipActivity.class));
            base.activity.finish();
        }
    }

}
