/*
 * Displays one wallet transaction, passed in the intent as the serializable extra "detailAccount".
 * initView walks the record's boolean flags in a fixed order and maps the first match to a numeric
 * display type. initTv turns that type into the amount colour and three text labels. initView then
 * fills in the amount, an optional order title, the creation time, the balance figure and the
 * uppercased object id. Both money figures go through one NumberFormat, capped at two fraction
 * digits.
 */
package com.pelratro.qsb.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.tools.TimeUtil;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.text.NumberFormat;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class DetailAccountActivity extends BaseActivity {

    @ViewInject(id = R.id.tv_detail_account)
    private BrandTextView tv_detail_account;
    @ViewInject(id = R.id.tv_detail_account_time)
    private BrandTextView tv_detail_account_time;
    @ViewInject(id = R.id.tv_detail_account_last_money)
    private BrandTextView tv_detail_account_last_money;
    @ViewInject(id = R.id.tv_account_code)
    private BrandTextView tv_account_code;
    @ViewInject(id = R.id.rl_order_title)
    private RelativeLayout rl_order_title;
    @ViewInject(id = R.id.tv_order_title)
    private BrandTextView tv_order_title;
    @ViewInject(id = R.id.tv_detail_account_type)
    private BrandTextView tv_detail_account_type;
    @ViewInject(id = R.id.tv_detail_account_method)
    private BrandTextView tv_detail_account_method;
    @ViewInject(id = R.id.tv_detail_account_money)
    private BrandTextView tv_detail_account_money;

    /**
     * Shared by the amount and balance fields. With at most two fraction digits, 1234.567 shows as
     * "1,234.57" in an English locale and 3.5 as "3.5".
     */
    private NumberFormat nf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_account);
        try {
            // If injection fails the activity finishes, but initView still runs and touches the
            // injected views.
            FinalActivity.initInjectedView(this);
        } catch (Throwable e) {
            finish();
        }
        initView();

    }

    private void initView() {
        initTopBarForLeft("交易详情");
        nf = NumberFormat.getNumberInstance();// 格式化数字初始化
        nf.setMaximumFractionDigits(2);
        // The record comes only from this extra and is used without a null check. The following
        // chain tests the flags in order and stops at the first true one, so a record with several
        // flags set takes the earliest branch; for example, an expenditure flag wins over income.
        DetailAccount detailAccount = (DetailAccount) getIntent().getSerializableExtra("detailAccount");
        // 支出
        if (detailAccount.isExpenditure()) {
            // 发布订单
            if (detailAccount.isOpenMaster()) {
                // An expenditure with isOpenMaster is a deposit payment (type 13); any other
                // expenditure is an order publication (type 1).
                initTv(13);
            } else {
                initTv(1);
            }

        } else if (detailAccount.isCash()) {
            // 提现
            initTv(2);
        } else if (detailAccount.isVip()) {
            // 办理会员
            initTv(3);
        }
        // 收入
        else if (detailAccount.isIncome()) {
            // 接单
            initTv(4);
        } else if (detailAccount.isRecharge()) {
            // 充值
            initTv(5);
        } else if (detailAccount.isJiangli()) {
            // 奖励
            initTv(6);
        } else if (detailAccount.isFailure_pay()) {
            // 发布订单失败
            initTv(7);
        } else if (detailAccount.isReturn_money()) {
            // 退款
            initTv(8);
        }
        else if (detailAccount.isPay_error()) {
            // 支付失败
            if (detailAccount.isOpenMaster()) {
                // A failed payment with isOpenMaster is an unpaid deposit (type 16); otherwise it
                // is a failed order publication (type 10).
                initTv(16);
            } else {
                initTv(10);
            }
        } else if (detailAccount.isOpen_vip_error()) {
            // 支付失败
            initTv(11);
        } else if (detailAccount.isCash_error()) {
            // 提现失败，支付宝账号有误
            initTv(12);
        } else if (detailAccount.isReturn_bzj()) {
            // 退还保证金
            initTv(14);
        } else if (detailAccount.isOpen_vip_error()) {
            initTv(15);
        }

        // The amount is formatted with nf and followed by 元; for example, 50.0 shows as "50元".
        if (detailAccount.isJiangli()) {// 赏金
            tv_detail_account_money.setText(nf.format(detailAccount.gettMoney()) + "元");

        } else {
            tv_detail_account_money.setText(nf.format(detailAccount.gettMoney()) + "元");
        }

        Order order = detailAccount.getOrder();

        // The order title row appears only for income records that carry an order. Income with a
        // null order, and every other type, hides the row.
        if (detailAccount.isIncome() && order != null) {
            rl_order_title.setVisibility(View.VISIBLE);
            tv_order_title.setText(order.getOrder_title());
        } else {
            rl_order_title.setVisibility(View.GONE);
        }
        // createdAt is parsed with this pattern and formatted back with the same pattern before
        // display.
        tv_detail_account_time.setText(TimeUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss",
                TimeUtil.stringToDate(detailAccount.getCreatedAt(), "yyyy-MM-dd HH:mm:ss")));

        // gettMoneyCount is shown with the same two-decimal formatting and 元 suffix.
        tv_detail_account_last_money.setText(nf.format(detailAccount.gettMoneyCount()) + "元");
        // The object id, uppercased, is shown as the transaction code.
        tv_account_code.setText(detailAccount.getObjectId().toUpperCase());
    }

    /**
     * Each case sets the amount colour, tv_detail_account (direction, such as expense, income or
     * cancelled), tv_detail_account_type (kind of transaction) and tv_detail_account_method
     * (payment channel). Types 1 and 2 use money_out, 3 to 5 use red, and 6 to 16 use money_in. A
     * code outside 1 to 16 leaves the labels as the layout defines them.
     */
    private void initTv(int type) {
        switch (type) {
        case 1:
            tv_detail_account_money.setTextColor(activity.getResources().getColor(R.color.money_out));
            tv_detail_account_type.setText("发布订单");
            tv_detail_account.setText("支出");
            tv_detail_account_method.setText("支付宝交易");
            break;

        // Withdrawal: an expense paid out of the wallet balance.
        case 2:
            tv_detail_account_money.setTextColor(activity.getResources().getColor(R.color.money_out));
            tv_detail_account_method.setText("钱包提取交易");
            tv_detail_account_type.setText("提现");
            tv_detail_account.setText("支出");
            break;
        case 3:
            tv_detail_account_money.setTextColor(activity.getResources().getColor(R.color.red));
            tv_detail_account_method.setText("支付宝交易");
            tv_detail_account_type.setText("办理会员");
            tv_detail_account.setText("支出");
            break;
        // Income from taking an order, credited to the wallet; only this type can show the order
        // title row.
        case 4:
            tv_detail_account_money.setTextColor(activity.getResources().getColor(R.color.red));
            tv_detail_account_method.setText("钱包收入交易");
            tv_detail_account_type.setText("接单收入");
            tv_detail_account.setText("收入");
            break;
        case 5:
            tv_detail_account_money.setTextColor(activity.getResources().getColor(R.color.red));
            tv_detail_account_method.setText("支付宝交易");
            tv_detail_account_type.setText("钱包充值");
            tv_detail_account.setText("收入");
            break;
        // Types 6 to 8 are balance credits: a reward, a refund for a failed order publication, and
        // a refund for a cancelled order.
        case 6:
            tv_detail_account_money.setTextColor(activity.getResources().getColor(R.color.money_in));
            tv_detail_account_method.setText("余额收入交易");
            tv_detail_account_type.setText("牵手邦奖励");
            tv_detail_account.setText("收入");
            break;
        case 7:
            tv_detail_account_money.setTextColor(activity.getResources().getColor(R.color.money_in));
            tv_detail_account_method.setText("余额收入交易");
            tv_detail_account_type.setText("（退款）发布订单失败");
            tv_detail_account.setText("收入");
            break;
        case 8:
            tv_detail_account_money.setTextColor(activity.getResources().getColor(R.color.money_in));
            tv_detail_account_method.setText("余额收入交易");
            tv_detail_account_type.setText("退款（取消订单）");
            tv_detail_account.setText("收入");
            break;
        case 9:
            tv_detail_account_money.setTextColor(activity.getResources().getColor(R.color.money_in));
            tv_detail_account_method.setText("支付宝交易");
            tv_detail_account_type.setText("充值失败");
            tv_detail_account.setText("取消付款");
            break;
        // Types 10 to 12 are cancelled operations: a failed order payment, a failed membership
        // payment, and a withdrawal returned because of a wrong payout account.
        case 10:
            tv_detail_account_money.setTextColor(activity.getResources().getColor(R.color.money_in));
            tv_detail_account_method.setText("支付宝交易");
            tv_detail_account_type.setText("发布订单失败");
            tv_detail_account.setText("取消付款");
            break;
        case 11:
            tv_detail_account_money.setTextColor(activity.getResources().getColor(R.color.money_in));
            tv_detail_account_method.setText("支付宝交易");
            tv_detail_account_type.setText("办理会员失败");
            tv_detail_account.setText("取消付款");
            break;
        case 12:
            tv_detail_account_money.setTextColor(activity.getResources().getColor(R.color.money_in));
            tv_detail_account_method.setText("钱包收入交易");
            tv_detail_account_type.setText("提现失败，支付宝账号有误");
            tv_detail_account.setText("取消提现");
            break;
        // Types 13, 14 and 16 cover the deposit: paying it, getting it back, and leaving it
        // unpaid.
        case 13:
            tv_detail_account_money.setTextColor(activity.getResources().getColor(R.color.money_in));
            tv_detail_account_method.setText("支付宝交易");
            tv_detail_account_type.setText("交纳保证金");
            tv_detail_account.setText("支出");
            break;
        case 14:
            tv_detail_account_money.setTextColor(activity.getResources().getColor(R.color.money_in));
            tv_detail_account_method.setText("余额收入交易");
            tv_detail_account_type.setText("退还保证金");
            tv_detail_account.setText("收入");
            break;
        case 15:
            tv_detail_account_money.setTextColor(activity.getResources().getColor(R.color.money_in));
            tv_detail_account_method.setText("支付交易");
            tv_detail_account_type.setText("未支付");
            tv_detail_account.setText("未支付金额");
            break;
        case 16:
            tv_detail_account_money.setTextColor(activity.getResources().getColor(R.color.money_in));
            tv_detail_account_method.setText("支付交易");
            tv_detail_account_type.setText("保证金未支付");
            tv_detail_account.setText("未支付保证金金额");
            break;
        }
    }
}
