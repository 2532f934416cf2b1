/*
 * Lists orders in state 12 whose receiving user is the current user, ten per page ordered by
 * latest update, in a pull-to-refresh, load-more list. initView clears a stored voucher mark,
 * prepares the dialog builder, wires refresh and load-more to getData through the Refresh flag,
 * and asks the list to refresh; onResume asks again each time the screen comes back. A long press,
 * once confirmed, sets the order's state to 10 on the server and removes the row locally only
 * after that update succeeds. A tap opens OrderFinishActivity with the tapped order.
 */
package com.pelratro.qsb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;

import com.example.dialogtest.widget.NiftyDialogBuilder;
import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.CompleteOrderAdapter;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.view.SuperListView;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * @function: 我的代金券
 */
public class MyVoucherActivity extends BaseActivity{
    @ViewInject(id = R.id.lv_complete_data)
    private SuperListView mListView;
    private CompleteOrderAdapter completeOrderAdapter;
    /**
     * True for refresh, which empties the list and restarts at page 0, and false for load-more,
     * which appends.
     */
    private boolean Refresh = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher);
        try {
            // Fills the @ViewInject fields, which initView uses.
            FinalActivity.initInjectedView(this);
        } catch (Throwable e) {
            finish();
        }
        initView();
    }

    private void initView(){
        initTopBarForLeft("我的代金券");
        CustomApplication.getInstance().getSpUtil().setDaiJinJuanMark(false);
        // Must be set here, because the update callbacks of the long-press handler dismiss it.
        dialogBuilder = NiftyDialogBuilder.getInstance(activity);
        completeOrderAdapter = new CompleteOrderAdapter(activity, new LinkedList<Order>());
        mListView.setAdapter(completeOrderAdapter);
        mListView.setOnRefreshListener(new SuperListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Refresh = true;
                getData();
            }
        });
        mListView.setOnLoadMoreListener(new SuperListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                Refresh = false;
                getData();
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // position is captured when the long press happens, and the row index used later
                // is position - 1.
                showDialog2("删除任务", "确定删除这条任务吗?", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Order order = completeOrderAdapter.getList().get(position - 1);
                        // Deleting is a change of state to 10, saved with update; the server
                        // record is not removed.
                        order.setOrder_state(10);
                        order.update(activity, new UpdateListener() {
                            @Override
                            public void onSuccess() {
                                showToast("删除成功");
                                // The local row goes away only after the server accepts the
                                // change; on failure the row stays and the error is passed to
                                // insertErrorMsg.
                                completeOrderAdapter.remove(position - 1);
                                dialogBuilder.dismiss();
                            }
                            @Override
                            public void onFailure(int code, String msg) {
                                CustomApplication.getInstance().insertErrorMsg(code,msg);
                                showToast("删除失败");
                                dialogBuilder.dismiss();
                            }
                        });
                    }
                },activity);
                // The long press is reported as consumed.
                return true;
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Intent item = new Intent();
                item.setClass(activity, OrderFinishActivity.class);
                // Passes the tapped order, at index position - 1, as the finish_order extra.
                item.putExtra("finish_order", (Serializable) (completeOrderAdapter.getList().get(position - 1)));
                startActivity(item);
            }
        });
        // On first start onResume follows onCreate, so the list is asked to refresh from both
        // places.
        mListView.refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mListView stays null if view injection failed in onCreate, so the check avoids calling
        // refresh on it.
        if (mListView != null){
            mListView.refresh();
        }
    }

    private void getData() {
        // A refresh empties the list and restarts at page 0 before the query, so the success
        // callback can always append.
        if (Refresh){
            completeOrderAdapter.getList().clear();
            page = 0;
        }
        BmobQuery<Order> bmobQuery = new BmobQuery<Order>();
        bmobQuery.addWhereEqualTo("order_state", 12);
        BmobUser receiveUser = new BmobUser();
        // The receive_user condition compares against a user object that carries only the current
        // object id.
        receiveUser.setObjectId(userManager.getCurrentUserObjectId());
        bmobQuery.addWhereEqualTo("receive_user", receiveUser);
        bmobQuery.order("-updatedAt");
        // page through the results so that loading more does not repeat the first page
        bmobQuery.setSkip(page++ * 10);
        bmobQuery.setLimit(10);
        bmobQuery.include("user,receive_user");
        bmobQuery.findObjects(this, new FindListener<Order>() {

            @Override
            public void onSuccess(List<Order> list) {
                int listSize = list.size();
                // Fewer than 10 rows marks the last page and turns load-more off.
                if (listSize<10){
                    mListView.setIsLoadFull(true);
                }else{
                    mListView.setIsLoadFull(false);
                }
                if (listSize>0){
                    completeOrderAdapter.addAll(list);
                    // A success toast appears only when rows came back; an empty page shows the
                    // no-more toast.
                    showToast(R.string.superlistview_header_hint_success);
                }else{
                    showToast(R.string.superlistview_header_hint_nomoremsg);
                }
                mListView.finishRefresh();
                mListView.finishLoadMore();
            }
            @Override
            public void onError(int arg0, String arg1) {
                // Any error shows a load-error toast and stops both indicators.
                showToast(getString(R.string.xlistview_load_error));
                mListView.finishRefresh();
                mListView.finishLoadMore();
            }
        });
    }
}
