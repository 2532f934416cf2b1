/*
 * Shows the users who have asked to take one order and lets the order's owner pick one of them.
 * The list comes from the shared CustomApplication.reveive_user_list, which the handler
 * de-duplicates and hands to the adapter when the screen opens and again after any activity
 * result. Picking a user runs a chain of network callbacks, each starting the next only on
 * success: fetch the order, read the server time, store the order as taken, then push a message to
 * the chosen user. The chosen user and order id are kept in fields between these steps, and each
 * failing step after the first offers a dialog that retries that step alone.
 */
package com.pelratro.qsb.ui.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ListView;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.listener.GetServerTimeListener;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.UpdateListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.MyOrderReceiveUserMsg;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.SerializableMap;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.GsonUtils;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.ui.view.NiftyDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 一个订单的接单用户信息
 */
public class ShowReceiveUserListMsg extends BaseActivity {
    /**
     * Holds one SerializableMap per row; each map pairs a user with an order objectId, and the
     * code here reads only the last entry of a row.
     */
    MyOrderReceiveUserMsg adapter;
    @ViewInject(id = R.id.lv_receiver_data)
    private ListView mListView;
    protected boolean Refresh = true;
    //用户对象和订单objectId
    private User receiver_user = null;
    /**
     * Set by Agree from the chosen row and read later by SuccessReceiveOrder and sendSubmitMsg,
     * together with receiver_user above.
     */
    private String order_id = null;

    /**
     * Any message rebuilds the shown list; its what and obj are ignored, so an empty message is
     * enough.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (adapter == null) {
                adapter = new MyOrderReceiveUserMsg(activity, new LinkedList<SerializableMap>());
            }
            //便利删除数组里面相同的对象
            for (int i = 0; i < CustomApplication.reveive_user_list.size(); i++) {
                // Entries are compared by reference, so two distinct but equal-looking objects
                // both stay. j runs from the end down to i+1 so a removal only shifts entries
                // already checked; e.g. [a, b, a] with i=0 checks j=2 first, removes it and leaves
                // [a, b].
                for (int j = CustomApplication.reveive_user_list.size() - 1; j > i; j--) {
                    if (CustomApplication.reveive_user_list.get(i) == CustomApplication.reveive_user_list.get(j)) {
                        CustomApplication.reveive_user_list.remove(j);
                    }
                }
            }
            adapter.setList(CustomApplication.reveive_user_list);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_receiver_user_msg);
        try {
            // Binds mListView from its ViewInject id, which initView uses right after.
            FinalActivity.initInjectedView(this);
        } catch (Throwable e) {
            finish();
        }
        initView();
    }

    private void initView() {
        dialogBuilder = NiftyDialogBuilder.getInstance(activity);
        initTopBarForLeft("抢单记录", getIntent().getStringExtra("title"), true);
        // Stores false for the receive-user-list mark when this screen opens.
        CustomApplication.getInstance().getSpUtil().setReceiveUserListMark(false);
        adapter = new MyOrderReceiveUserMsg(activity, new LinkedList<SerializableMap>());
        mListView.setAdapter(adapter);
        adapter.setOnReceiverClickListener(new MyOrderReceiveUserMsg.OnReceiverClickListener() {
            @Override
            public void onReceiverClick(final int position) {
                // Agree runs only after the owner confirms in the dialog; position is the tapped
                // row.
                showDialogs("接单者", "您是否愿意让他来为您服务", "我愿意!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Agree(position);
                    }
                });
            }
        });

        adapter.setOnPictureClickListener(new MyOrderReceiveUserMsg.OnPictureClickListener() {
            @Override
            public void onPictureClick(final int position) {
                User contract = null;
                // The row's map is walked to its last entry, whose key is taken as the user shown
                // in that row.
                for (Map.Entry<User, String> entry : adapter.getList().get(position).getMap().entrySet()) {
                    contract = entry.getKey();
                }
                // Tapping one's own picture opens Info3Activity with from set to me and the user
                // as a serializable extra; any other user goes to isFriends.
                if (contract.getObjectId().equals(userManager.getCurrentUserObjectId())) {
                    Bundle mBundle = new Bundle();
                    Intent intent = new Intent();
                    intent.setClass(activity, Info3Activity.class);
                    intent.putExtra("from", "me");
                    mBundle.putSerializable("user", contract);
                    intent.putExtras(mBundle);
                    startDefaultActivity(intent);
                    overridePendingTransition(R.anim.zoom_enter, 0);
                } else {
                    isFriends(contract);
                }
            }
        });
        // Fills the list through the handler once the adapter and its listeners are in place.
        handler.sendEmptyMessage(0);
    }

    /**
     * First step of accepting a receiver: it shows a non-cancelable progress dialog, which each
     * ending dismisses, and reloads the order from the server so the decision rests on its current
     * state.
     */
    private void Agree(final int position) {
        dialog.show();
        dialog.setCancelable(false);
        // Same last-entry rule as the picture click: order_id and receiver_user come from the
        // row's last entry.
        for (Map.Entry<User, String> map : adapter.getList().get(position).getMap().entrySet()) {
            order_id = map.getValue();
            receiver_user = map.getKey();
        }
        if (order_id != null && receiver_user != null) {
            BmobQuery<Order> bmobQuery = new BmobQuery<>();
            bmobQuery.getObject(activity, order_id, new GetListener<Order>() {
                @Override
                public void onSuccess(Order order) {
                    // State 1 is the only state accepted; BindingOrder moves it to 2, so any other
                    // value makes the screen cancel notification 2 and close.
                    if (order.getOrder_state().intValue() == 1) {
                        SuccessReceiveOrder(order);
                    } else {
                        //关闭抢单通知
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(2);
                        showToast("订单已过时");
                        dialog.dismiss();
                        finish();
                    }
                }

                @Override
                public void onFailure(int code, String msg) {
                    showToast("网络异常...");
                    dialog.dismiss();
                }
            });
        } else {
            showToast("网络异常...");
            dialog.dismiss();
        }
    }

    /**
     * Attaches the chosen user to the order locally, then fetches the server time so the start
     * time does not depend on the device clock; a failure offers a retry that repeats this step
     * with the same order.
     */
    private void SuccessReceiveOrder(final Order order) {
        order.setReceive_user(receiver_user);
        Bmob.getServerTime(activity, new GetServerTimeListener() {
            @SuppressLint("SimpleDateFormat")
            @Override
            public void onSuccess(long time) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The server time is in seconds and Date takes milliseconds, so e.g. 1500000000
                // becomes 1500000000000 ms before it is formatted in the device's default time
                // zone.
                String times = formatter.format(new Date(time * 1000L));
                BindingOrder(order, times);
            }

            @Override
            public void onFailure(int code, String msg) {
                dialog.dismiss();
                showDialog("网络超时", "请尝试重新连接数据", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        dialog.show();
                        SuccessReceiveOrder(order);
                    }
                });
            }
        });
    }

    /**
     * Marks the order as taken (state 2) with its start time and saves it; only a successful save
     * leads to the push, and a failed save retries this step with the same order and time string.
     */
    private void BindingOrder(final Order order, final String times) {
        order.setOrder_state(2);
        order.setOrder_start_time(times);
        order.update(activity, order.getObjectId(), new UpdateListener() {
            @Override
            public void onSuccess() {
                sendSubmitMsg(order);
            }

            @Override
            public void onFailure(int code, String msg) {
                dialog.dismiss();
                showDialog("网络超时", "请尝试重新连接数据", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        dialog.show();
                        BindingOrder(order, times);
                    }
                });
            }
        });
    }

    private void sendSubmitMsg(final Order order) {
        // All four checks must pass for the push, which is addressed by the receiver's objectId;
        // an empty installId skips the push and goes straight to notifyFinish.
        if (receiver_user != null && order != null && !StringUtils.isEmpty(receiver_user.getObjectId()) && !StringUtils.isEmpty(receiver_user.getInstallId())) {
            manager.sendJsonMessage(initPushData("receiver_user", "receiver_order", order), receiver_user.getObjectId(), new PushListener() {

                // Only after the push succeeds are the shared list cleared, the order mark set and
                // order_manage_page broadcast, so a retry after a failure still finds them as they
                // were.
                @Override
                public void onSuccess() {
                    //清空抢单用户列表
                    CustomApplication.reveive_user_list.clear();
                    showToast("订单已接受");
                    CustomApplication.getInstance().getSpUtil().setMyOrderMark(true);
                    sendBroadcast("order_manage_page");
                    //关闭抢单通知
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(2);
                    dialog.dismiss();
                    finish();
                }

                @Override
                public void onFailure(int code, String msg) {
                    // The order is already stored as state 2 at this point, so a failed push
                    // offers to send the push again.
                    dialog.dismiss();
                    Log.e(TAG, msg);
                    showDialog("网络超时", "请尝试重新连接数据", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            dialog.show();
                            sendSubmitMsg(order);
                        }
                    });
                }
            });
        } else {
            notifyFinish();
        }
    }

    /**
     * 初始化推送消息数据
     *
     * @param user_page (或order_page)抢单用户显示消息提示
     * @return 返回json字符串
     */
    private String initPushData(String user_page, String order_page, Order order) {
        // Builds {user_page: [order's user], order_page: [order]}, each a one-item list;
        // sendSubmitMsg passes receiver_user and receiver_order as the two keys.
        Map<String, Object> orders_user = new HashMap<>();
        List<User> users = new ArrayList<>();
        users.add(order.getUser());
        List<Order> orders = new ArrayList<>();
        orders.add(order);
        orders_user.put(user_page, users);
        orders_user.put(order_page, orders);
        return GsonUtils.parseObject2Gson(orders_user);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from another activity re-runs the de-duplication and reloads the list, so the
        // screen shows the shared list's current contents.
        handler.sendEmptyMessage(0);
        super.onActivityResult(requestCode, resultCode, data);
    }

}
