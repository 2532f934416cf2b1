/*
 * Shows the current user's profile and membership level, and lets the user pick a membership
 * option. initView loads the logged-in user, or sends them to login if there is none. initInfo
 * then fills the header and styles the level rows by the level string. checkVipDate fetches the
 * server time and either reports days for level "0" or, for an expired level "1", writes level "0"
 * back to the server behind a blocking dialog.
 */
package com.pelratro.qsb.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.listener.GetServerTimeListener;
import cn.bmob.v3.listener.UpdateListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.BmobConstants;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.ImageLoaderUtil;
import com.pelratro.qsb.tools.TimeUtil;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 查看会员情况
 */
public class VipActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(id = R.id.ll_reg_super_vip)
    private LinearLayout ll_reg_super_vip;
    @ViewInject(id = R.id.ll_reg_vip)
    private LinearLayout ll_reg_vip;
    @ViewInject(id = R.id.ll_add_vip_time)
    private LinearLayout ll_add_vip_time;

    @ViewInject(id = R.id.tv_vip_name)
    private BrandTextView tv_vip_name;
    @ViewInject(id = R.id.tv_vip_jiantou)
    private BrandTextView tv_vip_jiantou;
    @ViewInject(id = R.id.iv_vips)
    private ImageView iv_vips;
    @ViewInject(id = R.id.tv_super_vip_name)
    private BrandTextView tv_super_vip_name;
    @ViewInject(id = R.id.tv_super_vip_jiantou)
    private BrandTextView tv_super_vip_jiantou;

    @ViewInject(id = R.id.user_head_icon)
    private ImageView user_head_icon;
    @ViewInject(id = R.id.user_nick)
    private BrandTextView user_name;
    @ViewInject(id = R.id.user_vip_lever)
    private BrandTextView user_vip_lever;
    @ViewInject(id = R.id.vip_time)
    private BrandTextView vip_time;

    /**
     * Icons placed right of the nickname: drawable1 for sex 1, drawable2 for every other value.
     */
    private Drawable drawable1;
    private Drawable drawable2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vips);
        try {
            FinalActivity.initInjectedView(this);
        } catch (Throwable e) {
            finish();
        }
        initView();
    }

    private void initView() {
        User user = userManager.getCurrentUser(User.class);
        if (user != null) {
            initTopBarForLeft(user.getNick());

            drawable1 = getResources().getDrawable(R.drawable.nan);
            drawable2 = getResources().getDrawable(R.drawable.nv);
            // setCompoundDrawables draws a drawable only within bounds already set, so each icon
            // gets its own minimum size here.
            drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
            drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());

            ll_reg_vip.setOnClickListener(this);
            ll_reg_super_vip.setOnClickListener(this);
            ll_add_vip_time.setOnClickListener(this);

            initInfo(user);
        } else {
            showToast("您的账号已在其他设备上登录!");
            startActivity(new Intent(VipActivity.this, LoginActivity.class));
            finish();
        }

    }

    private void initInfo(User user) {

        String avatar = user.getAvatar();
        // A null or empty avatar URL falls back to the built-in head icon.
        if (avatar != null && !avatar.equals("")) {
            ImageLoaderUtil.displayImage(avatar, user_head_icon);
        } else {
            user_head_icon.setImageResource(R.drawable.men_icon);
        }
        if (user.getUser_sex() == 1) {
            user_name.setCompoundDrawables(null, null, drawable1, null);
        } else {
            user_name.setCompoundDrawables(null, null, drawable2, null);
        }
        user_name.setText(user.getNick());

        String lever = user.getUser_level();

        if (lever != null) {

            // Only "0", "1" and "2" change the layout; any other non-null level leaves it as laid
            // out but still runs checkVipDate.
            switch (lever) {
                case "0":
                    unVipStyle();
                    break;
                case "1":
                    // vip样式
                    ll_reg_vip.setClickable(false);
                    // Level 1 makes the VIP row unclickable, while the super VIP row stays
                    // clickable.
                    tv_vip_jiantou.setVisibility(View.INVISIBLE);
                    tv_vip_name.setText(getString(R.string.reg_vip_success));
                    tv_vip_name.setTextColor(getResources().getColor(R.color.bocop_dialog_bg));
                    iv_vips.setBackgroundResource(R.drawable.vip1_x);
                    user_vip_lever.setText(BmobConstants.VIP);
                    user_vip_lever.setTextColor(getResources().getColor(R.color.red));

                    break;
                case "2":
                    // 超级vip样式
                    ll_reg_super_vip.setClickable(false);
                    // Level 2 hides the VIP row entirely and disables the super VIP row.
                    ll_reg_vip.setVisibility(View.GONE);
                    tv_super_vip_jiantou.setVisibility(View.INVISIBLE);
                    tv_super_vip_name.setText(getString(R.string.reg_super_vip_success));
                    tv_super_vip_name.setTextColor(getResources().getColor(R.color.bocop_dialog_bg));
                    iv_vips.setBackgroundResource(R.drawable.super_vip_x);
                    user_vip_lever.setText(BmobConstants.SUPER_VIP);
                    user_vip_lever.setTextColor(getResources().getColor(R.color.yellow));
                    break;
            }

            checkVipDate(user, lever);
        } else {
            unVipStyle();
        }
    }

    private void checkVipDate(final User user, final String level) {
        Bmob.getServerTime(activity, new GetServerTimeListener() {
            @Override
            @SuppressLint("SimpleDateFormat")
            public void onSuccess(long time) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String times = formatter.format(new Date(time * 1000L)); // 服务器时间以秒为单位，乘1000转为毫秒
                try {
                    // The value compares the stored start time with the server time formatted the
                    // same way; a ParseException skips both branches.
                    long day = TimeUtil.getDateSpace(user.getStart_vip_time(), times);
                    // Only level "1" is checked: 31 triggers the downgrade, 30 does not, and level
                    // "2" never expires here.
                    if (level.equals("1") && day > 30) {
                        // Shown uncancelable so the user waits until the update callback dismisses
                        // it.
                        dialog.show();
                        dialog.setCancelable(false);
                        unVipStyle();
                        // Set on the local object before the update, so it reads "0" even if the
                        // server call fails.
                        user.setUser_level("0");
                        user.update(activity,new UpdateListener() {
                            @Override
                            public void onSuccess() {
                                dialog.dismiss();
                                unVipStyle();
                            }

                            @Override
                            public void onFailure(int i, String s) {
                                dialog.dismiss();
                            }
                        });
                    } else if (level.equals("0")) {
                        // Only level "0" shows the count from the start time.
                        vip_time.setText("已开通 " + day + "天");
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int code, String msg) {
            }
        });
    }

    /**
     * Changes only the level label; the rows and the badge keep whatever style they had.
     */
    private void unVipStyle() {
        //非vip样式
        user_vip_lever.setText(BmobConstants.UN_VIP);
        user_vip_lever.setTextColor(getResources().getColor(R.color.btn_text_color));
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(activity, RegVipAndInfoActivity.class);
        switch (v.getId()) {
            // The VIP row only shows a toast and never starts the intent.
            case R.id.ll_reg_vip:
                intent.putExtra("type", "vips");
                showToast("红邦果活动结束了");
                break;
            case R.id.ll_reg_super_vip:
                // With no break, this falls through to default and starts RegVipAndInfoActivity
                // with type "super_vips"; other unlisted ids start it with no type.
                intent.putExtra("type", "super_vips");
            default:
                startActivity(intent);
                break;
            case R.id.ll_add_vip_time:
                showToast("该功能暂完善中");
                break;
        }
    }
}
