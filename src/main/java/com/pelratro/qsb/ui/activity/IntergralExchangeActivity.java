/*
 * Converts the signed-in user's account balance into coins. Four clickable text views drive it:
 * one is a first-use offer and three are monthly tiers. On start it loads the balance record and,
 * if the shared reward limits in CustomApplication are not cached yet, fetches them as well. Each
 * click reloads the balance, checks the tier threshold and asks for confirmation. It then looks up
 * the user's newest exchange record, compares months by server time for monthly tiers, and finally
 * calls BalanceExchange, which hands off to BalanceExchangeLogicProcessing. The fields tBalance,
 * tIntegralBalance and maxNum are shared by these callbacks, and each network failure offers a
 * retry dialog that reruns the failed step.
 */
package com.pelratro.qsb.ui.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.listener.GetServerTimeListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.BmobConstants;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.bean.ExchangeMoneyBean;
import com.pelratro.qsb.bean.IntergralBean;
import com.pelratro.qsb.bean.RewardLimitation;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.logic_processing.BalanceExchangeLogicProcessing;
import com.pelratro.qsb.tools.TimeUtil;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 余额转积分里面包含2个功能 1.余额可以直接转为积分
 * <p/>
 * 2.首次使用可以获得积分
 */
public class IntergralExchangeActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Click target for the first-use offer; getNewBalance routes this id to the FIRST_EXCHANGE
     * path.
     */
    @ViewInject(id = R.id.tv_exchange_percent_ten)
    private BrandTextView tv_exchange_percent_ten;

    /**
     * Monthly tier whose threshold comes from getThreeLevelAwards and whose award count comes from
     * getThreeLevelAwardsNum.
     */
    @ViewInject(id = R.id.exchange_three_five)
    private BrandTextView exchange_three_five;

    /**
     * Monthly tier that uses the TwoLevel threshold and award count; checkTimeSame and
     * checkUserFirstUseGame also pass this view to BalanceExchange, which only carries it into its
     * retry call.
     */
    @ViewInject(id = R.id.exchange_one_five_zero)
    private BrandTextView exchange_one_five_zero;

    /**
     * Monthly tier that uses the FirstClass threshold and award count.
     */
    @ViewInject(id = R.id.exchange_three_five_zero)
    private BrandTextView exchange_three_five_zero;


    /**
     * Null until a balance query succeeds; each query then sets it to the first DetailAccount's
     * money count, or 0.0 when the user has no record.
     */
    private Double tBalance = null;
    /**
     * Same source as tBalance, but forced to 0.0 when the record holds null.
     */
    private Double tIntegralBalance = null;
    /**
     * Keeps its value between clicks, so it holds the threshold of the last monthly tier clicked
     * (0.0 before any); checkUserFirstUseGame also reads it.
     */
    Double maxNum = 0.0; //用于记录最大的可以兑换的值


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_hand_coin);
        try {
            // Fills the @ViewInject fields; this must run before initView, which would otherwise
            // call setOnClickListener on null views.
            FinalActivity.initInjectedView(this);
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Initial title bar; getUserBalance replaces it with one that shows the loaded balance.
        initTopBarForLeft("牵手币兑换",getIntent().getStringExtra("title"), true);
    }

    private void initView() {
        tv_exchange_percent_ten.setOnClickListener(this);
        exchange_three_five.setOnClickListener(this);
        exchange_one_five_zero.setOnClickListener(this);
        exchange_three_five_zero.setOnClickListener(this);
        // Starts the first balance load, which leaves the progress dialog open until the reward
        // limits are known.
        getUserBalance();
    }

    //检查兑换规则
    private void checkRewardLimitation() {
        // An unconstrained query; only the first RewardLimitation returned is cached, and every
        // tier lookup in this class reads that cached object.
        BmobQuery<RewardLimitation> limitation = new BmobQuery<>();
        limitation.findObjects(activity, new FindListener<RewardLimitation>() {
            @Override
            public void onSuccess(List<RewardLimitation> list) {
                // Closes the progress dialog that getUserBalance left open for this fetch.
                dialog.dismiss();
                CustomApplication.rewardLimitation =list.get(0);
            }

            @Override
            public void onError(int i, String s) {
                dialog.dismiss();
                showDialogs("网络超时", "请尝试重试获取数据", "重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        // The retry reopens the progress dialog, because this callback closed it
                        // before showing the error.
                        dialog.show();
                        checkRewardLimitation();
                    }
                });
            }
        });
    }

    /**
     * Reloads the balance on every click so that the threshold check and the later exchange use
     * current values, then routes the clicked id to the first-use or monthly path.
     */
    private void getNewBalance(final int id, final User user) {
        dialog.show();

        BmobQuery<DetailAccount> query = getBmobQuery(userManager.getCurrentUserObjectId());
        query.findObjects(activity, new FindListener<DetailAccount>() {
            @Override
            public void onSuccess(List<DetailAccount> objects) {
                // Reset first so that values from an earlier click never survive into this one.
                tIntegralBalance = 0.0;
                tBalance = 0.0;
                if (objects.size() == 0) {
                    tBalance = 0.0;
                    tIntegralBalance = 0.0;
                } else {
                    DetailAccount account = objects.get(0);
                    tBalance = account.gettMoneyCount();
                    tIntegralBalance = account.gettIntegralCount();
                }
                //防止为null 进行简单的判断
                if (tIntegralBalance == null) {
                    tIntegralBalance = 0.0;
                }

                int type;
                // Closed here because each path below either reopens it in its next network step
                // or ends with a dialog or a toast.
                dialog.dismiss();
                switch (id) {
                    //用于初次使用的时候获取积分
                    case R.id.tv_exchange_percent_ten:
                        // The first-use path skips the balance threshold entirely and passes the
                        // FirstClass award as the last argument to checkUserFirstUseGame.
                        type = BmobConstants.FIRST_EXCHANGE;
                        showDialogs("兑换提示", "余额兑换牵手币后，相应的余额将在一月后才能提现，是否愿意继续兑换？", "赞同", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                checkUserFirstUseGame(user, tIntegralBalance, BmobConstants.FIRST_EXCHANGE, tBalance,
                                        CustomApplication.rewardLimitation.getFirstClassAward());

                            }
                        });

                        // Returning here keeps the first-use click away from the threshold check
                        // and the monthly confirmation below.
                        return;
                    //余额兑换
                    case R.id.exchange_three_five:
                        type = BmobConstants.MONTHLY_EXCHANGE;
                        // For monthly tiers maxNum becomes the balance the user must hold, and it
                        // is also passed on as the exchange limit.
                        maxNum = CustomApplication.rewardLimitation.getThreeLevelAwards();
                        break;
                    case R.id.exchange_one_five_zero:
                        type = BmobConstants.MONTHLY_EXCHANGE;
                        maxNum = CustomApplication.rewardLimitation.getTwoLevelAwards();
                        break;
                    case R.id.exchange_three_five_zero:
                        type = BmobConstants.MONTHLY_EXCHANGE;
                        maxNum = (CustomApplication.rewardLimitation.getFirstClassAward());
                        break;
                    default:
                        break;
                }
                //判断余额是否达到条件
                if (!switchActivityLevel(maxNum)) {
                    showToast("所需余额达到" + maxNum + "元，才可以兑换此牵手币");
                    return;
                }
                showDialogs("兑换提示", "余额兑换牵手币后，相应的余额将在一月后才能提现，是否愿意继续兑换？", "赞同", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The id lets later steps pick the tier's award count, and maxNum is
                        // forwarded as the limit.
                        checkUserToPresentInThisMonth(user, tIntegralBalance, tBalance, id, maxNum);
                    }
                });
            }

            @Override
            public void onError(int code, String msg) {
                dialog.dismiss();
                showDialogs("网络超时", "请点击重试按钮重新获取数据", "确定重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The retry reruns the whole step with the same id and user, which also
                        // reloads the balance.
                        getNewBalance(id, user);
                    }
                });
            }
        });
    }

    //获取用户的详情列表
    private void getUserBalance() {
        // Loads the balance for the title bar and makes sure the reward limits are cached before
        // any click needs them.
        dialog.show();

        BmobQuery<DetailAccount> query = getBmobQuery(userManager.getCurrentUserObjectId());
        query.findObjects(activity, new FindListener<DetailAccount>() {
            @Override
            public void onSuccess(List<DetailAccount> objects) {
                tIntegralBalance = 0.0;
                tBalance = 0.0;
                if (objects.size() == 0) {
                    tBalance = 0.0;
                    tIntegralBalance = 0.0;
                } else {
                    DetailAccount account = objects.get(0);
                    tBalance = account.gettMoneyCount();
                    tIntegralBalance = account.gettIntegralCount();
                }
                //防止为null 进行简单的判断
                if (tIntegralBalance == null) {
                    tIntegralBalance = 0.0;
                }
                // Shows the freshly loaded balance in the title bar.
                initTopBarForLeft("当前余额" + String.valueOf(tBalance),getIntent().getStringExtra("title"), false);

                // When the limits still have to be fetched, the progress dialog stays open and
                // checkRewardLimitation closes it.
                if (CustomApplication.rewardLimitation == null) {
                    checkRewardLimitation();
                } else {
                    dialog.dismiss();
                }
            }

            @Override
            public void onError(int code, String msg) {
                dialog.dismiss();
                // No dialog is pending after this failure, so only the retry prompt remains.
                resetGetBalance();

            }
        });
    }

    //判断余额是否达到兑换所需的金额
    private boolean switchActivityLevel(Double maxNum) {

        // Returns true when the balance equals the threshold exactly, for example 100.0 against
        // 100.0.
        if (tBalance < maxNum) {
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // The user is read once per click and then passed unchanged down the whole chain of
        // callbacks.
        User user = userManager.getCurrentUser(User.class);
        getNewBalance(v.getId(), user);

    }

    /**
     * 重新获取
     */
    private void resetGetBalance() {
        showDialogs("网络超时", "请点击重试按钮重新获取数据", "确定重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getUserBalance();
            }
        });
    }

    /**
     * 用于余额兑换牵手币，每月只能兑换一次，使用服务器时间和用户已提交的记录数据比较
     *
     * @param user                  用户对象
     * @param bean                  最近一次提交的牵手币兑换记录
     * @param tIntegralBalance      当前已经获取的牵手币
     * @param Balance               当前用户余额
     * @param maxExchangeBalance            判断等级规则
     * @param id                    点击平台的id 1 2 3 级
     */
    private void checkTimeSame(final User user, final ExchangeMoneyBean bean, final Double tIntegralBalance, final Double Balance, final Double maxExchangeBalance, final int id) {
        // Uses the backend's clock instead of the device's, so changing the phone's date cannot
        // reopen the monthly window.
        Bmob.getServerTime(activity, new GetServerTimeListener() {
            @Override
            public void onSuccess(long time) {
                // A year-month pattern, so two times compare equal anywhere within the same
                // calendar month.
                @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");

                // Parses the creation time of the newest exchange record, which came from the
                // query in checkUserToPresentInThisMonth.
                Date servieTime = TimeUtil.stringToDate(bean.getCreatedAt(), "yyyy-MM-dd HH:mm:ss");

                // The server time arrives in seconds, and the multiplication by 1000L turns it
                // into milliseconds for Date.
                String AloneTime = formatter.format(new Date(time * 1000L));
                if (!TimeUtil.isSameMonth(servieTime, AloneTime)) {
                    Double AwardNum = 0.0;
                    // Maps the clicked tier to its award count; an id not listed here leaves the
                    // count at 0.0.
                    switch (id){
                        case R.id.exchange_three_five:
                            AwardNum = CustomApplication.rewardLimitation.getThreeLevelAwardsNum();
                            break;
                        case R.id.exchange_one_five_zero:
                            AwardNum = CustomApplication.rewardLimitation.getTwoLevelAwardsNum();
                            break;
                        case R.id.exchange_three_five_zero:
                            AwardNum = (CustomApplication.rewardLimitation.getFirstClassAwardNum());
                            break;
                    }
                    BalanceExchange(user, exchange_one_five_zero, tIntegralBalance, Balance, BmobConstants.MONTHLY_EXCHANGE, AwardNum, maxExchangeBalance);
                } else {
                    // The record's month matches the server's month, so the exchange is refused
                    // and the progress dialog is closed.
                    dialog.dismiss();
                    showDialogs("兑换失败", "您已经在本月兑换过了", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
                }

            }

            @Override
            public void onFailure(int code, String msg) {
                dialog.dismiss();
                showDialogs("网络超时", "请点击按钮重试兑换操作", "确定重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        // Reopens the progress dialog and retries with the same record and values.
                        dialog.show();
                        checkTimeSame(user, bean, tIntegralBalance, Balance, maxExchangeBalance, id);
                    }
                });
            }
        });
    }

    /**
     * 用于检查用户是否在本月内提交过兑换申请
     *
     * @param user                  用户对象
     * @param tIntegralBalance      当前已经获取的牵手币
     * @param Balance               当前用户余额
     * @param maxExchangeBalance            判断等级规则
     * @param id                    点击平台的id 1 2 3 级
     */
    private void checkUserToPresentInThisMonth(final User user, final Double tIntegralBalance, final Double Balance, final int id, final Double maxExchangeBalance) {
        // Finds the user's newest exchange record for the fixed IntergralBean object id; with the
        // descending createdAt order and a limit of 1, at most that newest record returns.
        dialog.show();
        BmobQuery<ExchangeMoneyBean> bmobQuery = new BmobQuery<>();
        bmobQuery.addWhereEqualTo("user", user.getObjectId());
        bmobQuery.addWhereEqualTo("intergralBean", "cSQg000r");
        bmobQuery.order("-createdAt");
        bmobQuery.setLimit(1);
        bmobQuery.findObjects(activity, new FindListener<ExchangeMoneyBean>() {
            @Override
            public void onSuccess(List<ExchangeMoneyBean> list) {
                // Only a user with an earlier record needs the month comparison; a user with no
                // record goes straight to the exchange below.
                if (list.size() > 0) {
                    checkTimeSame(user, list.get(0), tIntegralBalance, Balance, maxExchangeBalance, id);
                } else {

                    Double AwardNum = 0.0;
                    // Uses the same tier-to-award-count mapping as checkTimeSame; an unmatched id
                    // gives 0.0.
                    switch (id){
                        case R.id.exchange_three_five:
                            AwardNum = CustomApplication.rewardLimitation.getThreeLevelAwardsNum();
                            break;
                        case R.id.exchange_one_five_zero:
                            AwardNum = CustomApplication.rewardLimitation.getTwoLevelAwardsNum();
                            break;
                        case R.id.exchange_three_five_zero:
                            AwardNum = (CustomApplication.rewardLimitation.getFirstClassAwardNum());
                            break;
                    }
                    // Passes null as the view, since BalanceExchange only uses that view for its
                    // retry call.
                    BalanceExchange(user, null, tIntegralBalance, Balance, BmobConstants.MONTHLY_EXCHANGE, AwardNum, maxExchangeBalance);
                }

            }

            @Override
            public void onError(int i, String s) {
                dialog.dismiss();
                showDialogs("网络超时", "请点击按钮重试兑换操作", "确定重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        checkUserToPresentInThisMonth(user, tIntegralBalance, Balance, id, maxExchangeBalance);
                    }
                });
            }
        });

    }

    /**
     * 检查用户是否已经使用过兑换功能，如果是，则提醒用户
     *
     * @param user                  用户对象
     * @param tIntegralBalance      用户的牵手币余额
     * @param type                  当前兑换的类型
     * @param tBalance              当前用户的余额
     * @param createExchangeMoneyBean           创建牵手币兑换记录信息
     */
    private void checkUserFirstUseGame(final User user, final Double tIntegralBalance, final int type, final Double tBalance, final Double createExchangeMoneyBean) {
        // Runs the same newest-record query as the monthly path, but here any record at all blocks
        // the offer.
        dialog.show();
        BmobQuery<ExchangeMoneyBean> bmobQuery = new BmobQuery<>();
        bmobQuery.addWhereEqualTo("user", user.getObjectId());
        bmobQuery.order("-createdAt");
        bmobQuery.addWhereEqualTo("intergralBean", "cSQg000r");
        bmobQuery.setLimit(1);
        bmobQuery.findObjects(activity, new FindListener<ExchangeMoneyBean>() {
            @Override
            public void onSuccess(List<ExchangeMoneyBean> list) {
                // An earlier record means the one-time offer is used up, so the exchange is
                // refused.
                if (list.size() > 0) {
                    dialog.dismiss();
                    showDialogs("兑换失败", "您已经使用过了该活动机会", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                } else {
                    // With type FIRST_EXCHANGE, BalanceExchange uses neither the award argument
                    // nor the limit argument passed here; it reads the FirstClass award from the
                    // cached limits instead.
                    BalanceExchange(user, exchange_one_five_zero, tIntegralBalance, tBalance, type, maxNum, createExchangeMoneyBean);
                }
            }

            @Override
            public void onError(int i, String s) {
                dialog.dismiss();
                showDialogs("网络超时", "请点击按钮重试兑换操作", "确定重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        checkUserFirstUseGame(user, tIntegralBalance, type, tBalance, createExchangeMoneyBean);
                    }
                });
            }
        });
    }

    /**
     * 用来进行余额兑换功能处理
     *
     * @param user             用户对象
     * @param btn_go_exchange  点击积分兑换处
     * @param tIntegralBalance 当前牵手币余额
     * @param Balance          用户余额
     * @param type             是否是点击初次兑换事件
     * @param AwardNum         奖励数量
     */
    private void BalanceExchange(final User user, final BrandTextView btn_go_exchange, final Double tIntegralBalance, final Double Balance, final int type, final Double AwardNum, final Double maxExchangeBalance) {
        // Fetches the IntergralBean with the same fixed object id that the record queries filter
        // on, then hands the exchange to BalanceExchangeLogicProcessing; the progress dialog is
        // passed along because this method never closes it on success.
        BmobQuery<IntergralBean> bmobQuery = new BmobQuery<>();
        bmobQuery.getObject(activity, "cSQg000r", new GetListener<IntergralBean>() {
            @Override
            public void onSuccess(IntergralBean intergralBean) {

                // The first-use branch takes its amount from the cached FirstClass award, while
                // monthly exchanges pass the balances, the award count and the limit.
                if (type == BmobConstants.FIRST_EXCHANGE) {
                    BalanceExchangeLogicProcessing.getInstance().getUserBalanceAndtIntegralBalance(activity, user, intergralBean, type, dialog, CustomApplication.rewardLimitation.getFirstClassAward());
                } else {
                    BalanceExchangeLogicProcessing.getInstance().createExchangeMoneyBean(activity,user,dialog,tIntegralBalance,Balance,intergralBean,type,AwardNum,maxExchangeBalance);
                }


            }

            @Override
            public void onFailure(int i, String s) {
                // Only a failed fetch closes the dialog here; the retry reopens it and repeats the
                // call with identical arguments.
                dialog.dismiss();
                showDialogs("网络超时", "请点击按钮重试兑换操作", "确定重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        dialog.show();
                        BalanceExchange(user, btn_go_exchange, tIntegralBalance, Balance, type, AwardNum, maxExchangeBalance);
                    }
                });
            }
        });

    }

}
