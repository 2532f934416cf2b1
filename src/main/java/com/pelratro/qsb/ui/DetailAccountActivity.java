/*
 * Shows the details of one account transaction, passed in the Intent as a serialized DetailAccount
 * under the key "detailAccount". onCreate sets the layout, fills the annotated TextView fields and
 * then calls initView. initView tests the record's type flags in a fixed order and passes the
 * first match, as a code from 1 to 11, to initTv, which sets the amount colour, the method, the
 * type and the in/out label. initView then fills the amount, time and balance, with money
 * formatted by the shared nf field.
 */
package com.pelratro.qsb.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.tools.TimeUtil;

import java.text.NumberFormat;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 流水明细
 */
public class DetailAccountActivity extends BaseActivity {

    /**
     * 用户交易详情（金额、类型、方式、时间、余额）
     */
    @ViewInject(id = R.id.tv_detail_account_money)
    private TextView tv_detail_account_money;//金额
    @ViewInject(id = R.id.tv_detail_account_last_money)
    private TextView tv_detail_account_last_money;//余额
    @ViewInject(id = R.id.tv_detail_account_type)
    private TextView tv_detail_account_type;//交易类型
    @ViewInject(id = R.id.tv_detail_account_method)
    private TextView tv_detail_account_method;//交易方式
    @ViewInject(id = R.id.tv_detail_account)
    private TextView tv_detail_account;//收入/支出/取消付款
    @ViewInject(id = R.id.tv_detail_account_time)
    private TextView tv_detail_account_time;//交易时间

    /**
     * Shared by the amount and the balance, and created in initView before either is formatted. It
     * keeps at most two decimals, so 3.14159 shows as 3.14. It is a locale number instance, so
     * large values may get grouping separators, such as 1,234.5 in many locales.
     */
    private NumberFormat nf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_account);
        try {
            // Fills each @ViewInject field by looking up its id in the layout, so it has to run
            // after setContentView.
            FinalActivity.initInjectedView(this);
        } catch (Throwable e) {
            finish();
        }
        // Runs after the views are injected, because every step in initView writes to those
        // fields.
        initView();
    }

    /**
     * 初始化控件        1发布订单      2提现  3办理会员    4接单收入   5钱包充值
     * 6牵手邦奖励     7发布订单失败退款  8取消订单退款 9充值失败
     * 10发布订单失败    11办理会员失败
     */
    private void initView() {
        initTopBarForLeft("交易详情");
        // Built before any formatting below, and kept in a field for reuse.
        nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(2);
        // 初始化控件，设置内容
        DetailAccount detailAccount = (DetailAccount) getIntent().getSerializableExtra("detailAccount");//得到传过来的流水实体
        //用户支出类型（发布订单）
        if (detailAccount.isExpenditure()) {
            // The checks form an else-if chain, so only the first true flag counts: a record
            // marked both as expenditure and as cash gets code 1. If no flag is true, initTv is
            // never called and the labels keep what the layout gives them.
            initTv(1);
        } else if (detailAccount.isCash()) {//提现
            initTv(2);
        } else if (detailAccount.isVip()) {//办理vip
            initTv(3);
        } else if (detailAccount.isIncome()) {//接单收入
            initTv(4);
        } else if (detailAccount.isRecharge()) {//充值
            initTv(5);
        } else if (detailAccount.isJiangli()) {//牵手邦奖励
            initTv(6);
        } else if (detailAccount.isFailure_pay()) {//支付失败
            initTv(7);
        } else if (detailAccount.isReturn_money()) {//取消订单（余额收入）
            initTv(8);
        }  else if (detailAccount.isAdd_money_error()) {//充值失败
            initTv(9);
        } else if (detailAccount.isPay_error()) {//发单支付失败
            initTv(10);
        }else if (detailAccount.isOpen_vip_error()) {//开通会员失败
            // Code 11 is the last check; any type flag not tested above leaves the type labels
            // unset.
            initTv(11);
        }

        //金额
        if (detailAccount.isJiangli()) {
            tv_detail_account_money.setText(nf.format(detailAccount.gettMoney()) + "元");
        } else {
            // The amount is always written as the formatted number plus 元, so 25.5 shows as 25.5元,
            // and the colour set in initTv applies to it.
            tv_detail_account_money.setText(nf.format(detailAccount.gettMoney()) + "元");
        }

        //交易时间
        tv_detail_account_time.setText(TimeUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss",
                com.pelratro.qsb.tools.TimeUtil.stringToDate(detailAccount.getCreatedAt(),"yyyy-MM-dd HH:mm:ss")));
        //余额
        tv_detail_account_last_money.setText(nf.format(detailAccount.gettMoneyCount()) + "元");
    }

    /**
     * 按流水类型设置金额颜色、交易方式、交易类型和收支文字
     */
    private void initTv(int i) {
        // Colour groups: codes 1 and 2 use money_out, 3 to 5 use red, and 6 to 11 use money_in.
        // Direction labels: 1 to 3 are 支出, 4 to 8 are 收入, and 9 to 11 are 取消付款. A value outside 1
        // to 11 matches no case and changes nothing.
        switch (i) {
            case 1:
//                金额
                tv_detail_account_money.setTextColor(activity.getResources().
                        getColor(R.color.money_out));
//                交易类型
                tv_detail_account_type.setText("发布订单");
                tv_detail_account.setText("支出");
                tv_detail_account_method.setText("支付宝交易");
                break;

            // Withdrawal, the only outgoing case whose method is a wallet transfer and not Alipay.
            case 2:
                tv_detail_account_money.setTextColor(activity.getResources().
                        getColor(R.color.money_out));
                tv_detail_account_method.setText("钱包提取交易");
                tv_detail_account_type.setText("提现");
                tv_detail_account.setText("支出");
                break;

            case 3:
                tv_detail_account_money.setTextColor(activity.getResources().
                        getColor(R.color.red));
                tv_detail_account_method.setText("支付宝交易");
                tv_detail_account_type.setText("办理会员");
                tv_detail_account.setText("支出");
                break;

            // Order income counts as money in through the wallet, although its colour is red, not
            // money_in.
            case 4:
                tv_detail_account_money.setTextColor(activity.getResources().getColor(R.color.red));
                tv_detail_account_method.setText("钱包收入交易");
                tv_detail_account_type.setText("接单收入");
                tv_detail_account.setText("收入");
                break;

            case 5:
//                金额
                tv_detail_account_money.setTextColor(activity.
                        getResources().getColor(R.color.red));
                tv_detail_account_method.setText("支付宝交易");
                tv_detail_account_type.setText("钱包充值");
                tv_detail_account.setText("收入");
                break;
            // Codes 6 to 8 all credit the balance, so their method reads 余额收入交易.
            case 6:
                tv_detail_account_money.setTextColor(activity.getResources().
                        getColor(R.color.money_in));
                tv_detail_account_method.setText("余额收入交易");
                tv_detail_account_type.setText("牵手邦奖励");
                tv_detail_account.setText("收入");
                break;
            case 7:
                tv_detail_account_money.setTextColor(activity.
                        getResources().getColor(R.color.money_in));
                tv_detail_account_method.setText("余额收入交易");
                tv_detail_account_type.setText("（退款）发布订单失败");
                tv_detail_account.setText("收入");
                break;
            case 8:
                tv_detail_account_money.setTextColor(activity.
                        getResources().getColor(R.color.money_in));
                tv_detail_account_method.setText("余额收入交易");
                tv_detail_account_type.setText("退款（取消订单）");
                tv_detail_account.setText("收入");
                break;
            // Codes 9 to 11 are failed payments: the direction shows 取消付款 instead of income or
            // spending.
            case 9:
                tv_detail_account_money.setTextColor(activity.
                        getResources().getColor(R.color.money_in));
                tv_detail_account_method.setText("支付宝交易");
                tv_detail_account_type.setText("充值失败");
                tv_detail_account.setText("取消付款");
                break;
            case 10:
                tv_detail_account_money.setTextColor(activity.
                        getResources().getColor(R.color.money_in));
                tv_detail_account_method.setText("支付宝交易");
                tv_detail_account_type.setText("发布订单失败");
                tv_detail_account.setText("取消付款");
                break;
            case 11:
                tv_detail_account_money.setTextColor(activity.
                        getResources().getColor(R.color.money_in));
                tv_detail_account_method.setText("支付宝交易");
                tv_detail_account_type.setText("办理会员失败");
                tv_detail_account.setText("取消付款");
                break;
        }
    }
}
