/*
 * Lists the orders the signed-in user has taken, loaded from Bmob 20 at a time into a
 * SuperListView with pull-to-refresh and load-more. Both gestures call getData, which uses the
 * shared refresh flag and the inherited page counter to decide between replacing and appending.
 * The query callback passes results to notifyAdapterHandler, which updates the adapter and ends
 * the list's refresh and load-more states. Tapping an order opens BindingOrderActivity with that
 * order, and tapping its location opens LocationActivity in scan mode at the order's coordinates.
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.listener.FindListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.ReceiverOrderAdapter;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.ui.fragment.MyOrderFragment;
import com.pelratro.qsb.ui.view.SuperListView;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 已接的订单
 *
 */
public class ReceiverOrderActivity extends BaseActivity {
    @ViewInject(id = R.id.lv_receiver_data)
    private SuperListView mListView;
    private ReceiverOrderAdapter receiverOrderAdapter;
    /**
     * True when the next result should replace the list (first load and pull-to-refresh), false
     * when it should be appended (load-more); the handler reads it when the results arrive, not
     * when the query starts.
     */
    private boolean refresh = true;// 是否为刷新状态

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_receiver_list);
        try {
            // Fills the @ViewInject fields such as mListView; if that throws, the activity is
            // finished.
            FinalActivity.initInjectedView(this);
        } catch (Throwable e) {
            finish();
        }
        initView();
    }

    private void initView() {
        initTopBarForLeft("已接的订单", getIntent().getStringExtra("title"), false);
        // Opening this screen clears the stored received-order mark and raises MyOrderFragment's
        // static UPDATE flag.
        CustomApplication.getInstance().getSpUtil().setReceiveOrderMark(false);
        MyOrderFragment.UPDATE = true;
        receiverOrderAdapter = new ReceiverOrderAdapter(activity, new LinkedList<Order>());
        mListView.setAdapter(receiverOrderAdapter);
        mListView.setOnRefreshListener(new SuperListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refresh = true;
                getData();
            }
        });
        mListView.setOnLoadMoreListener(new SuperListView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                refresh = false;
                getData();
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Row positions are offset by one against the adapter list, so position 1 opens
                // item 0; the size check keeps position - 1 inside the list, and
                // MyUtils.isClickAllowed throttles repeated taps.
                if (MyUtils.isClickAllowed() && receiverOrderAdapter.getList().size() > position - 1) {
                    Intent intent = new Intent();
                    intent.setClass(activity, BindingOrderActivity.class);
                    intent.putExtra("order", (Serializable) receiverOrderAdapter.getList().get(position - 1));
                    startActivity(intent);
                }
            }

        });
        receiverOrderAdapter.setOnLocationClickListener(new ReceiverOrderAdapter.OnLocationClickListener() {

            @Override
            public void onLocationClick(int position) {
                // The adapter reports its own list index here, so unlike row clicks no offset is
                // applied.
                if (receiverOrderAdapter.getList().size() > position) {
                    Order order = receiverOrderAdapter.getList().get(position);
                    BmobGeoPoint point = order.getLocation();
                    Intent intent = new Intent(activity, LocationActivity.class);
                    intent.putExtra("type", "scan");
                    intent.putExtra("latitude", point.getLatitude());
                    // The key is "longtitude" exactly as written, and the receiving screen must
                    // read it with the same spelling.
                    intent.putExtra("longtitude", point.getLongitude());
                    intent.putExtra("snippet", order.getOrder_address());
                    intent.putExtra("title", order.getOrder_title());
                    startActivity(intent);
                }
            }
        });// 地址事件
        // The progress dialog stays up until the first result or error arrives.
        dialog.show();
        getData();
    }

    private void getData() {
        BmobQuery<Order> bmobQuery = new BmobQuery<Order>();
        // A refresh empties the visible list at once and restarts paging from the first page.
        if (refresh) {
            receiverOrderAdapter.getList().clear();
            receiverOrderAdapter.notifyDataSetChanged();
            page = 0;
        }
        bmobQuery.addWhereEqualTo("receive_user", userManager.getCurrentUserObjectId());
        // Only orders whose order_state is 5 or 2 and whose receive_user is the current user are
        // returned.
        Integer[] state = {5, 2};
        bmobQuery.addWhereContainedIn("order_state", Arrays.asList(state));
        // Skip uses the page value before the increment: the first call skips 0 and leaves page at
        // 1, and the next load-more skips 20 and leaves page at 2.
        bmobQuery.setSkip(page++ * 20);
        bmobQuery.setLimit(20);
        // Newest updates come first, and include("user") fetches the linked user along with each
        // order.
        bmobQuery.order("-updatedAt");
        bmobQuery.include("user");
        bmobQuery.findObjects(activity, new FindListener<Order>() {

            @Override
            public void onSuccess(List<Order> arg0) {
                Message msg = new Message();
                msg.what = 0;
                msg.obj = arg0;
                // The Handler was created with the activity on its main thread, so the adapter and
                // list are changed there rather than inside the query callback.
                notifyAdapterHandler.sendMessage(msg);
            }

            @Override
            public void onError(int arg0, String arg1) {
                // Error code 9009 leaves the dialog and the loading states untouched. Any other
                // code rolls back the page, dismisses the dialog and ends loading.
                if (arg0 != 9009) {
                    // The failed page was not loaded, so it is requested again next time.
                    page--;
                    dialog.dismiss();
                    showToast(getString(R.string.xlistview_load_error));
                    mListView.finishRefresh();
                    mListView.finishLoadMore();
                }
            }

        });
    }

    Handler notifyAdapterHandler = new Handler() {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            List<Order> orders = (List<Order>) msg.obj;
            if (orders != null) {
                int length = orders.size();
                // A short page means nothing more is left: 7 results mark the list full, while
                // exactly 20 keep load-more open.
                if (length < 20) {
                    mListView.setIsLoadFull(true);
                } else {
                    mListView.setIsLoadFull(false);
                }

                if (length > 0) {
                    // A refresh replaces the list with the new page and a load-more appends it. An
                    // empty page changes nothing and only shows the no-more hint.
                    if (refresh) {
                        receiverOrderAdapter.setList(orders);
                        showToast("数据更新成功");
                    } else {
                        receiverOrderAdapter.addAll(orders);
                    }
                } else {
                    showToast(R.string.superlistview_header_hint_nomoremsg);
                }

                // Later loads arrive without the dialog showing, so it is dismissed only while the
                // activity is alive and the dialog is up.
                if (!activity.isFinishing() && dialog.isShowing()) {
                    dialog.dismiss();
                }
                mListView.finishRefresh();
                mListView.finishLoadMore();
            } else {
                showToast("没有数据了");
                mListView.finishRefresh();
                mListView.finishLoadMore();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

}
