/*
 * Cancels an order and refunds its commission plus principal to the user who placed it, as a chain
 * of asynchronous Bmob calls in which each success callback starts the next step.
 * cancelOrderLogicProcessing picks a path by order state, the refund amount is computed,
 * getUserBalance reads the user's account figures, updateOrder sets state 6, and for an accepted
 * order sendPushCancelOrder sends a JSON message to the receiving user. createDetails then saves a
 * refund DetailAccount, and the success dialog finishes the activity. The singleton's three flags
 * are shared by these steps, and a failed step offers a retry dialog that calls the same step
 * again with the same arguments.
 */
package com.pelratro.qsb.logic_processing;

import android.app.Activity;
import android.content.DialogInterface;

import cn.bmob.im.BmobChatManager;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.GsonUtils;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.ui.view.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the state of one cancellation at a time, so a second cancellation started before the first
 * one's callbacks finish would share these flags and base.activity.
 */
public class CancelOrderLogicProcessing {

    /**
     * Created lazily by getInstance and shared by every caller, so the flags below outlive a
     * single cancellation unless they are reset.
     */
    private static CancelOrderLogicProcessing logicProcessing;
    /**
     * Its activity field is set on each cancel; it shows every dialog here, and FinishClickImpl
     * uses that activity to finish the screen.
     */
    BaseActivity base = new BaseActivity();
    /**
     * Each flag turns true when its step succeeds; the retry dialogs check them so a step is not
     * shown or retried as failed after it has succeeded.
     */
    protected boolean updateOrder = false;
    protected boolean createDetails = false;
    private boolean sendPushCancelOrder = false;

    public static CancelOrderLogicProcessing getInstance() {
        if (logicProcessing == null) {
            logicProcessing = new CancelOrderLogicProcessing();
        }
        return logicProcessing;
    }

    // 取消订单逻辑处理
    public void cancelOrderLogicProcessing(final Activity activity, final Order order,
                                           final LoadingDialog loadingDialog) {
        base.activity = activity;
        // Without this reset, a success left over from an earlier cancel would stop the retry
        // dialogs for the same step from appearing.
        updateOrder = createDetails = sendPushCancelOrder = false; // 单例：每次取消重新开始
        // State 1 is refunded without notifying anyone, state 2 first pushes a message to the
        // receiving user, and any other state, such as 6 for an already cancelled order, ends with
        // an error dialog.
        switch (order.getOrder_state()) {
            case 1:
                CancelDidNotReceiveTheOrder(activity, order, loadingDialog);
                break;
            case 2:
                CancelHasAcceptedTheOrder(activity, order, loadingDialog);
                break;
            default:
                loadingDialog.dismiss();
                base.showDialog("请检查订单状态", "抱歉! 取消失败，订单状态非待取消状态", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        }
    }

    // 查询用户的信息
    protected void getUserBalance(final Activity activity,
                                  final Order order,
                                  final LoadingDialog loadingDialog,
                                  final Double shouldReturnTheMoney,
                                  final boolean Switch) {
        User user = order.getUser();
        base.getBmobQuery(user.getObjectId()).findObjects(activity, new FindListener<DetailAccount>() {
            // This flag is local to one query callback, so each retry starts a new query whose
            // flag begins false.
            private boolean getUserBalance = false;

            @Override
            public void onSuccess(List<DetailAccount> bean) {
                getUserBalance = true;
                Double tBalance;
                Double tIntegralCount;
                // A user with no account rows starts from a balance of 0 and an integral count of
                // 0.
                if (bean.size() == 0) {
                    tBalance = 0.0;
                    tIntegralCount = 0.0;
                } else {
                    DetailAccount account = bean.get(0);
                    tBalance = account.gettMoneyCount();
                    tIntegralCount = account.gettIntegralCount();
                }
                // The new balance is the old balance plus the refund, passed through
                // MyUtils.get2Double; for example 10.5 + 3.25 gives 13.75, and that value is
                // stored later as tMoneyCount.
                tBalance = MyUtils.get2Double(tBalance + shouldReturnTheMoney);
                updateOrder(activity, order, loadingDialog, shouldReturnTheMoney,
                        tBalance, tIntegralCount, Switch);
            }

            @Override
            public void onError(int arg0, String arg1) {
                loadingDialog.dismiss();
                // The error dialog is shown only if this query has not already succeeded.
                if (!getUserBalance) {
                    base.showDialogs("网络超时", "请尝试重试获取订单信息，并取消",
                            "重试取消订单", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!getUserBalance) {
                                        loadingDialog.show();
                                    }
                                    // Retries with the original refund amount and Switch, so the
                                    // balance is read again and not reused.
                                    getUserBalance(activity, order, loadingDialog, shouldReturnTheMoney, Switch);
                                }
                            });
                }
            }
        });
    }

    // 修改订单
    protected void updateOrder(final Activity activity,
                               final Order order,
                               final LoadingDialog loadingDialog,
                               final Double tMoney,
                               final Double tBalance,
                               final Double tIntegralCount,
                               final boolean Switch) {
        // 修改订单为取消状态
        order.setOrder_state(6);
        // The state is changed on the local object before the update call, so a retry sends state
        // 6 again.
        order.update(activity, new UpdateListener() {
            @Override
            public void onSuccess() {
                updateOrder = true;
                // 取消订单有两种： Switch true: 取消已经接单并且正在进行的订单 false: 取消待接单的订单
                if (Switch) {
                    // 先发送推送给码字员，告知用户取消该订单
                    sendPushCancelOrder(activity, order, loadingDialog, tMoney, tBalance, tIntegralCount);
                } else {
                    // A pending order has no receiving user to notify, so the refund record is
                    // saved right away.
                    createDetails(activity, loadingDialog, order, tMoney, tBalance, tIntegralCount);
                }
            }

            @Override
            public void onFailure(int arg0, String arg1) {
                loadingDialog.dismiss();
                if (!updateOrder) {
                    base.showDialogs("网络超时", "请尝试重试取消订单",
                            "重试取消订单", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!updateOrder) {
                                        loadingDialog.show();
                                    }
                                    // tBalance was computed before the failure and is reused
                                    // as-is; the account is not queried again.
                                    updateOrder(activity, order, loadingDialog, tMoney,
                                            tBalance, tIntegralCount, Switch);
                                }
                            });
                }
            }
        });
    }

    // 创建退款信息
    protected void createDetails(final Activity activity,
                                 final LoadingDialog loadingDialog,
                                 final Order order,
                                 final Double tMoney,
                                 final Double tBalance,
                                 final Double tIntegralCount) {
        // One instance handles both buttons of the success dialog, so either button finishes the
        // activity.
        final FinishClickImpl clickImpl = new FinishClickImpl();
        // Refund ledger entry: tMoney is the amount refunded, tMoneyCount is the new balance
        // computed in getUserBalance, integral gained is 0, and the integral count is carried over
        // unchanged.
        DetailAccount account = new DetailAccount();
        account.setUser(order.getUser());
        account.setReturn_money(true);
        account.setAccountAmountType(true);
        account.settMoney(tMoney);
        account.setOrder(order);
        account.settMoneyCount(tBalance);
        account.settIntegral(0.0);
        account.settIntegralCount(tIntegralCount);
        account.save(activity, new SaveListener() {
            @Override
            public void onSuccess() {
                loadingDialog.dismiss();
                // The flag is set after the save has already succeeded, so it stops retry dialogs
                // for this step from showing again.
                createDetails = true;
                base.showDialogs("取消订单", "恭喜您，取消订单成功",
                        "知道了", "关闭", clickImpl, clickImpl);
            }

            @Override
            public void onFailure(int arg0, String arg1) {
                loadingDialog.dismiss();
                if (!createDetails) {
                    base.showDialogs("网络超时", "请尝试重新提交退款信息",
                            "提交退款", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!createDetails) {
                                        loadingDialog.show();
                                    }
                                    createDetails(activity, loadingDialog, order, tMoney, tBalance, tIntegralCount);
                                }
                            });
                }
            }
        });
    }

    // 发送取消订单到码字员
    private void sendPushCancelOrder(final Activity activity,
                                     final Order order,
                                     final LoadingDialog loadingDialog,
                                     final double tMoney,
                                     final double tBalance,
                                     final Double tIntegralCount) {
        // The push needs the receiving user's objectId and installId; if either is missing, or
        // there is no receiving user, no message is sent.
        User user = order.getReceive_user();
        final String UID = user != null ? user.getObjectId() : null;
        // At this point the order is already in state 6 in storage, so confirming the dialog still
        // goes on to save the refund record.
        if (user == null || StringUtils.isEmpty(UID) || StringUtils.isEmpty(user.getInstallId())) {
            loadingDialog.dismiss();
            if (!createDetails) {
                base.showPayDialogs("错误", "您的信息异常，请重新登录刷新数据", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // 订单已取消，继续提交退款信息
                        if (!createDetails) {
                            loadingDialog.show();
                            createDetails(activity, loadingDialog, order, tMoney, tBalance, tIntegralCount);
                        }
                    }
                });
            }
        } else {
            // 【 cancel_user 】: 取消订单的用户
            // 【 cancel_order 】: 取消的订单信息
            BmobChatManager.getInstance(activity).sendJsonMessage
                    (initPushData("cancel_user", "cancel_order", order), UID, new PushListener() {
                        @Override
                        public void onSuccess() {
                            // Marks the push as sent, so a later failure dialog from this listener
                            // does not offer to resend it.
                            sendPushCancelOrder = true;
                            createDetails(activity, loadingDialog, order, tMoney, tBalance, tIntegralCount);
                        }

                        @Override
                        public void onFailure(int arg0, String arg1) {
                            loadingDialog.dismiss();
                            if (!sendPushCancelOrder) {
                                base.showDialogs("网络超时", "请尝试重新发送取消订单信息",
                                        "发送取消订单", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (!sendPushCancelOrder) {
                                                    loadingDialog.show();
                                                }
                                                // Retrying re-reads the receiving user from the
                                                // order, so the message is sent again with the same
                                                // body.
                                                sendPushCancelOrder(activity, order, loadingDialog, tMoney, tBalance, tIntegralCount);
                                            }
                                        });
                            }
                        }
                    });
        }
    }

    /**
     * Builds a map with two keys, each holding a one-element list; with the keys used above it is
     * "cancel_user" mapped to [ordering user] and "cancel_order" mapped to [order], and it is
     * turned into a JSON string by GsonUtils.
     */
    private String initPushData(String user_page, String order_page, Order order) {
        Map<String, Object> orders_user = new HashMap<>();
        List<User> users = new ArrayList<>();
        users.add(order.getUser());
        List<Order> orders = new ArrayList<>();
        orders.add(order);
        orders_user.put(user_page, users);
        orders_user.put(order_page, orders);
        return GsonUtils.parseObject2Gson(orders_user);
    }

    /**
     * 取消已接单的订单全额退款( 订单状态改为取消 )，
     * 佣金和本金全部退给用户
     *
     * @param activity       当前的activity
     * @param order          需要取消的订单
     * @param loadingDialog  加载对话框
     */
    private void CancelHasAcceptedTheOrder(Activity activity, Order order, LoadingDialog loadingDialog) {
        // 实际应该退款的金额
        double order_commission = MyUtils.get2Double(order.getOrder_commission().doubleValue());
        // A null principal counts as 0; for example commission 5 with no principal refunds 5.0.
        double order_principal = MyUtils.get2Double(order.getOrder_benjin() != null ? order.getOrder_benjin().doubleValue() : 0.0);
        // The sum is passed through get2Double again after the two parts have each been rounded
        // this way.
        Double shouldReturnTheMoney = MyUtils.get2Double(order_commission + order_principal);
        // 正在进行的订单，需先通知接单人
        getUserBalance(activity, order, loadingDialog, shouldReturnTheMoney, true);
    }

    /**
     * 取消待接单的订单全额退款( 订单状态改为取消 )，
     * 佣金和本金全部退给用户
     *
     * @param activity       当前的activity
     * @param order          需要取消的订单
     * @param loadingDialog  加载对话框
     */
    public void CancelDidNotReceiveTheOrder(Activity activity, Order order, LoadingDialog loadingDialog) {
        // 实际应该退款的金额
        double order_commission = MyUtils.get2Double(order.getOrder_commission().doubleValue());
        // Same refund computation as the accepted case; only the Switch value passed on differs.
        double order_principal = MyUtils.get2Double(order.getOrder_benjin() != null ? order.getOrder_benjin().doubleValue() : 0.0);
        Double shouldReturnTheMoney = MyUtils.get2Double(order_commission + order_principal);
        // 非正在进行的订单，直接退款
        getUserBalance(activity, order, loadingDialog, shouldReturnTheMoney, false);
    }

    /**
     * Closes the success dialog and finishes the activity stored in base, unless that activity is
     * already finishing.
     */
    private class FinishClickImpl implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (!base.activity.isFinishing()) {
                base.activity.finish();
            }
        }
    }

}
