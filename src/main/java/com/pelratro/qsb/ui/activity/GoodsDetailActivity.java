/*
 * Shows one exchangeable item passed in the intent as an IntergralBean and lets the signed-in user
 * redeem it through BalanceExchangeLogicProcessing. onCreate injects the annotated views and calls
 * initView, which fills the labels and picks the exchange type from the item's value. A zero value
 * marks a balance-to-cash item, and its button depends on the RewardLimitation cached in
 * CustomApplication. When that cache is empty, initView starts checkRewardLimitation, whose
 * success handler stores the first result and runs initView again, and whose error handler offers
 * a retry. The inherited dialog serves as the progress indicator for both the query and the
 * exchange.
 */
package com.pelratro.qsb.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.BmobConstants;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.IntergralBean;
import com.pelratro.qsb.bean.RewardLimitation;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.logic_processing.BalanceExchangeLogicProcessing;
import com.pelratro.qsb.tools.ImageLoaderUtil;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.ui.view.BrandButtonText;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class GoodsDetailActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(id = R.id.goods_name)
    private BrandTextView goods_name;
    @ViewInject(id = R.id.iv_goods_detail)
    private ImageView iv_goods_detail;
    @ViewInject(id = R.id.tv_goods_description)
    private BrandTextView tv_goods_description;
    @ViewInject(id = R.id.tv_need_integration)
    private BrandTextView tv_need_integration;
    @ViewInject(id = R.id.btn_go_exchange)
    private BrandButtonText btn_go_exchange;
    /**
     * Item read from the intent extra "intergralBean"; its value, title, description and icon URL
     * fill the screen, and it is handed to the exchange call.
     */
    private IntergralBean intergralBean;
    private Double need_coin;
    /**
     * Either BmobConstants.CONSUMPTION_EXCHANGE_BALANCE or CONSUMPTION_EXCHANGE, chosen in
     * initView and passed unchanged to goExchange.
     */
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_detail);
        initTopBarForLeft("商品详情", getIntent().getStringExtra("title"), true);
        // Any failure while injecting views or filling them closes the screen rather than leaving
        // it half built.
        try {
            FinalActivity.initInjectedView(this);
            initView();
        } catch (Throwable e) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes the screen whenever it comes to the front with no current user object id, because
        // the exchange in onClick works on the current user.
        if(StringUtils.isEmpty(userManager.getCurrentUserObjectId())){
            finish();
        }
    }

    private void checkRewardLimitation() {
        BmobQuery<RewardLimitation> limitation = new BmobQuery<RewardLimitation>();

        limitation.findObjects(activity, new FindListener<RewardLimitation>() {

            @Override
            public void onSuccess(List<RewardLimitation> arg0) {
                // Hides the progress dialog that initView or a retry showed before this query
                // started.
                dialog.dismiss();
                // Cached application-wide, so later openings skip the query in initView, which
                // runs again now to apply the activity switch.
                CustomApplication.rewardLimitation = arg0.get(0);
                initView();
            }

            @Override
            public void onError(int arg0, String arg1) {
                dialog.dismiss();
                // On failure the user can retry: the button hides this prompt, shows the progress
                // dialog again and repeats the whole query, with no limit on the number of
                // retries.
                showDialogs("网络超时","请尝试重试获取数据", "重试",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                                dialog.show();
                                checkRewardLimitation();
                            }
                        });
            }
        });
    }

    private void initView() {
        btn_go_exchange.setOnClickListener(this);

        // The query starts before the intergralBean check and the screen keeps filling while it is
        // pending, so the activity-ended state is applied only when onSuccess calls initView
        // again.
        if (CustomApplication.rewardLimitation == null) {
            dialog.show();
            dialog.setCancelable(true);
            checkRewardLimitation();
        }

        intergralBean = (IntergralBean) getIntent().getSerializableExtra("intergralBean");
        if (intergralBean == null) {
            finish();
            return;
        }
        need_coin = intergralBean.getIntergralGoodsValue();
        // A zero value selects the balance exchange: an intergralBalance extra of 37.0 shows 18.5,
        // half the balance, before MyUtils.get2Double formats it.
        if (need_coin == 0) {
            type = BmobConstants.CONSUMPTION_EXCHANGE_BALANCE;
            tv_need_integration.setText("可兑换"
                    + MyUtils.get2Double(((Double) getIntent().getExtras().get("intergralBalance")) * 0.5)
                    + "现金");
            // With no cached limitation yet, the button stays enabled; it is disabled only once a
            // loaded RewardLimitation reports the currency activity as off.
            if (CustomApplication.rewardLimitation != null && !CustomApplication.rewardLimitation.isB_RewardCurrencyActivity()) {
                btn_go_exchange.setText("活动已经结束");
                btn_go_exchange.setEnabled(false);
            }
        } else {
            type = BmobConstants.CONSUMPTION_EXCHANGE;
            // Other items show their value as the price, turned into text by concatenation.
            tv_need_integration.setText("" + need_coin);
        }
        goods_name.setText(intergralBean.getIntergralGoodsTitle());
        tv_goods_description.setText(intergralBean.getIntergralGoodsDescription());
        ImageLoaderUtil.displayImage(intergralBean.getIntergralGoodsIcon_url(), iv_goods_detail);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_go_exchange:
                // The dialog is made non-cancelable and passed to goExchange along with the
                // current user, the item, the type and an amount of 0.0.
                dialog.show();
                dialog.setTitle("正在兑换...");
                dialog.setCancelable(false);
                BalanceExchangeLogicProcessing.getInstance().goExchange(activity,
                        userManager.getCurrentUser(User.class), dialog, intergralBean, type, 0.0);
                break;
        }
    }

}
