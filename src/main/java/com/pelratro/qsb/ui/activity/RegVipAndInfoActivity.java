/*
 * Starts the paid VIP signup. When launched with type "super_vips", the button builds an Order for
 * the fixed 399.0 fee and prepares a PayActivity intent carrying it. Before that intent starts,
 * createDetailAccount reads the user's DetailAccount record and saves a new one that carries its
 * money and integral totals forward with this fee. It also adds the earlier money total and the
 * new record's id to the intent. The activity finishes once PayActivity is launched; a lookup or
 * save error only shows a timeout toast.
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.MyUtils;

import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 开通VIP
 *
 */
public class RegVipAndInfoActivity extends BaseActivity {
    @ViewInject(id = R.id.btn_sure)
    private Button btn_sure;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_vips);
        try {
            FinalActivity.initInjectedView(this);
        } catch (Throwable e) {
            finish();
        }
        initView();
    }

    private void initView() {
        String type = getIntent().getStringExtra("type");
        String title = null;
        // Any other type leaves title null and the button without a click listener.
        if (type.equals("super_vips")) {
            title = "注册成VIP会员（金邦果）";
            btn_sure.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The button is disabled on click and re-enabled once the intent is prepared,
                    // before the network calls finish.
                    arg0.setEnabled(false);
                    openingMember("399.0", "开通VIP会员/年（金邦果）", arg0);
                }
            });
        }
        initTopBarForLeft(title);
        btn_sure.setText(title);
    }

    private void openingMember(String number, String memberType, View v) {
        dialog.show();
        // The dialog cannot be cancelled while the lookup and save run, and every outcome
        // dismisses it.
        dialog.setCancelable(false);
        Order order = new Order();
        order.setOrder_title("注册会员");
        // Example: "399.0" becomes 399.0, which serves as the order's benjin and later as the new
        // record's tMoney; the commission is zero.
        Double tMoney = Double.valueOf(number);
        order.setOrder_description(memberType);
        order.setOrder_benjin(tMoney);
        order.setOrder_commission(0.0);
        order.setUser(userManager.getCurrentUser(User.class));
        Bundle bundle = new Bundle();
        Intent intent = new Intent(activity, PayActivity.class);
        bundle.putSerializable("order", order);
        bundle.putString("type", "opening");
        intent.putExtras(bundle);
        v.setEnabled(true);
        createDetailAccount(tMoney, intent);
    }

    private void createDetailAccount(final Double tMoney, final Intent intent) {
        // The query comes from the inherited getBmobQuery for the current user's object id, and
        // only its first result is used.
        getBmobQuery(userManager.getCurrentUserObjectId()).findObjects(activity, new FindListener<DetailAccount>() {

            @Override
            public void onSuccess(List<DetailAccount> arg0) {
                Double tMoneyCount = 0.0;
                Double tIntegralCount = 0.0;
                // With no earlier record both totals start at 0.0; otherwise they are copied from
                // the first record, and a null integral total becomes 0.0.
                if (arg0.size() == 0) {
                    tMoneyCount = 0.0;
                    tIntegralCount = 0.0;
                } else {
                    DetailAccount account = arg0.get(0);
                    tMoneyCount = account.gettMoneyCount();
                    tIntegralCount = account.gettIntegralCount();
                }
                if (tIntegralCount == null) {
                    tIntegralCount = 0.0;
                }
                final DetailAccount account = new DetailAccount();
                // The new record carries the earlier totals unchanged and adds this amount as
                // tMoney, with open_vip_error and accountAmountType set to true and an integral of
                // 0.0.
                account.setOpen_vip_error(true);
                account.setAccountAmountType(true);
                account.settMoneyCount(tMoneyCount);
                account.setUser(userManager.getCurrentUser(User.class));
                account.settMoney(tMoney);
                account.settIntegralCount(tIntegralCount);
                account.settIntegral(0.0);
                // A final copy is needed because tMoneyCount is reassigned above, and the
                // anonymous save callback can only capture final locals.
                final Double d1 = tMoneyCount;
                account.save(activity, new SaveListener() {

                    @Override
                    public void onSuccess() {
                        if (!activity.isFinishing() && dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // The balance extra is the earlier money total passed through
                        // MyUtils.get2Double, and da_id is the object id the save has just
                        // assigned.
                        intent.putExtra("balance", MyUtils.get2Double(d1));
                        intent.putExtra("da_id", account.getObjectId());
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onFailure(int arg0, String arg1) {
                        if (!activity.isFinishing() && dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        showToast("网络超时...");
                    }
                });
            }

            @Override
            public void onError(int arg0, String arg1) {
                if (!activity.isFinishing() && dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                showToast("网络超时...");
            }
        });
    }

}
