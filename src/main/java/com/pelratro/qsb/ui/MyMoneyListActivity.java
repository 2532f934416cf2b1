/*
 * Shows the signed-in user's account entries from a Bmob cloud table in a pull-to-refresh,
 * load-more list, along with their stored balance and a summed reward total. onCreate injects the
 * annotated views. initView then shows the balance, wires refresh and load-more to
 * getMyMoneyInfoList, and starts both the first page query and the reward-total query. The refresh
 * flag decides whether a fetched page replaces or extends the adapter's list. The page counter
 * inherited from BaseActivity advances with each query and steps back on failure, and a scroll
 * listener swaps the header title for a tap-to-top prompt once the user has scrolled far down.
 */
package com.pelratro.qsb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.listener.FindListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.MyMoneyListAdapter;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.TimeUtil;
import com.pelratro.qsb.view.HeaderLayout;
import com.pelratro.qsb.view.SuperListView;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * @description: 资金明细
 */
public class MyMoneyListActivity extends BaseActivity {
    @ViewInject(id = R.id.superlist_my_money_list)
    private SuperListView mListView;
    @ViewInject(id = R.id.shuaxin)
    private Button shuaxin;
    @ViewInject(id = R.id.tv_all_in)
    private TextView tv_all_in;
    @ViewInject(id = R.id.tv_all_jiangli)
    private TextView tv_all_jiangli;
    /**
     * Page size for the entry query: each request asks for this many rows and skips page * count
     * rows, so page 2 skips 20.
     */
    private int count = 10;
    /**
     * True for pull-to-refresh, which resets to the first page and replaces the list, and false
     * for load-more, which appends the next page; the list listeners set it before each
     * getMyMoneyInfoList call.
     */
    private boolean refresh = true;
    private MyMoneyListAdapter adapter;
    private String title_name = "账户明细";
    boolean refreshOutAndInMoney;
    /**
     * Created in onCreate before initView runs, and every label that shows an amount depends on
     * that order.
     */
    private NumberFormat nf;
    /**
     * Running sum from the last reward-total query; it is reset to 0 at the start of each query so
     * pressing refresh again does not add onto the old total.
     */
    private double all_jiangli = 0;

    /**
     * Last scroll state reported by OnListScrollListener; isListViewFling reads it.
     */
    public int mListScrollState;
    /**
     * True only while the list is neither flinging nor being dragged.
     */
    public boolean IDLE = true;

    //此title可以是title名称，也可以是点击回到顶部文字
    private void initTitle(String titileName) {
        // Only the back-to-top prompt title gets a header click handler; tapping the bar jumps to
        // the first row and puts the normal title back.
        if (titileName.equals("点击我,返回至首条记录")){
            mHeaderLayout = (HeaderLayout)findViewById(R.id.common_actionbar);
            mHeaderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListView.setSelection(0);
                    initTitle(title_name);
                }
            });
        }
        initTopBarForLeft(titileName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_my_money_list);
        try {
            // Fills the @ViewInject fields from the layout; initView uses them, so this must run
            // first.
            FinalActivity.initInjectedView(this);
        } catch (Throwable e) {
            this.finish();
        }

        nf = NumberFormat.getNumberInstance();
        // Amounts show at most two decimals, so 3.456 appears as 3.46, and the locale's grouping
        // may apply, so 1234.5 appears as 1,234.5 in an English locale.
        nf.setMaximumFractionDigits(2);
        initView();
    }

    private void initView() {
        // The progress dialog is dismissed by the reward-total query's callbacks, on success or
        // failure alike.
        dialog.show();
        initTopBarForLeft(title_name);
        Double balance = userManager.getCurrentUser(User.class).getBalance();
        // A user with no stored balance shows 0 instead of failing when the Double is unboxed.
        if (balance==null){
            balance = 0.00;
        }
        tv_all_in.setText(nf.format(balance));
        // Starts with an empty list, which the first successful getMyMoneyInfoList call fills.
        adapter = new MyMoneyListAdapter(activity, new LinkedList<DetailAccount>());
        mListView.setAdapter(adapter);
        mListView.setOnRefreshListener(new SuperListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh = true;
                getMyMoneyInfoList();
            }
        });
        mListView.setOnLoadMoreListener(new SuperListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                refresh = false;
                getMyMoneyInfoList();
            }
        });
        // The button only recomputes the reward total; it reloads neither the entry list nor the
        // balance label.
        shuaxin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show();
                refreshOutAndInMoney = true;
                initAllOutAndInMoney();
            }
        });
        // Both queries are started back to back and their callbacks may arrive in either order.
        getMyMoneyInfoList();
        initAllOutAndInMoney();
        mListView.setOnScrollListener(new OnListScrollListener());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(activity,DetailAccountActivity.class);
                Bundle bundle = new Bundle();
                // The entry index is position - 1, with row 0 not backed by an entry; if a refresh
                // has just emptied the list, the tap shows a toast instead of opening the details
                // screen.
                if (adapter.getList().size()>position-1){
                    bundle.putSerializable("detailAccount",(Serializable) adapter.getList().get(position - 1));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }else{
                    showToast("网络异常..");
                }
            }
        });
    }

    private void initAllOutAndInMoney() {
        all_jiangli = 0;
        //关键代码--> 统计出我所有已获得的奖励
        BmobQuery<DetailAccount> eq1 = new BmobQuery<DetailAccount>();
        eq1.addWhereEqualTo("isJiangli", true);
        BmobQuery<DetailAccount> eq2 = new BmobQuery<DetailAccount>();
        eq2.addWhereEqualTo("release_order_jl", true);
        List<BmobQuery<DetailAccount>> queries = new ArrayList<BmobQuery<DetailAccount>>();
        queries.add(eq1);
        queries.add(eq2);
        BmobQuery<DetailAccount> mainQuery = new BmobQuery<DetailAccount>();
        // Matches entries flagged either way as rewards, restricted to the current user; at most
        // 1000 rows are fetched, so reward rows beyond that are not summed.
        mainQuery.or(queries);
        mainQuery.addWhereEqualTo("user",userManager.getCurrentUserObjectId());
        mainQuery.setLimit(1000);
        mainQuery.findObjects(activity, new FindListener<DetailAccount>() {

            @Override
            public void onSuccess(List<DetailAccount> list) {
                // Entries with no reward amount are skipped: amounts 5.0, null and 2.5 give 7.5,
                // shown as ￥7.5. When no rows match, the label keeps its previous text.
                if (list.size() > 0){
                    for (DetailAccount detailAccount:list){
                        if (detailAccount.gettJiangli() != null){
                            all_jiangli = all_jiangli + detailAccount.gettJiangli();
                        }
                    }
                    tv_all_jiangli.setText("￥"+nf.format(all_jiangli));
                }
                dialog.dismiss();
            }
            @Override
            public void onError(int errorCode, String msg) {
                dialog.dismiss();
            }
        });
    }

    private void getMyMoneyInfoList(){
        BmobQuery<DetailAccount> bmobQuery = new BmobQuery<DetailAccount>();
        // A refresh restarts at page 0 and empties the adapter's list at once, before the response
        // arrives.
        if (refresh){
            page = 0;
            adapter.getList().clear();
        }
        String date = "2015-04-29 00:00:00";
        // Only entries created on or after this fixed cutoff are listed.
        BmobDate bmobDate = new BmobDate(TimeUtil.stringToDate(date,"yyyy-MM-dd HH:mm:ss"));
        bmobQuery.addWhereEqualTo("user",userManager.getCurrentUserObjectId());
        bmobQuery.order("-createdAt");
        // The skip uses the current page, then advances it: page 0 skips 0 rows and leaves page at
        // 1, so the next load-more skips 10.
        bmobQuery.setSkip(page++ * count);
        bmobQuery.addWhereGreaterThanOrEqualTo("createdAt",bmobDate);
        bmobQuery.setLimit(count);
        bmobQuery.findObjects(activity, new FindListener<DetailAccount>() {
            @Override
            public void onSuccess(List<DetailAccount> list) {
                // A page shorter than 10 rows marks the list fully loaded, which stops load-more.
                // A page of exactly 10 leaves it open, and if the next page is empty, that load
                // shows the no-more toast.
                if (list.size()<10){
                    mListView.setIsLoadFull(true);
                }else{
                    mListView.setIsLoadFull(false);
                }
                if (list.size()>0){
                    // On refresh the returned page replaces the adapter's list; on load-more it is
                    // appended.
                    if (refresh){
                        adapter.setList(list);
                    }else{
                        adapter.addAll(list);
                    }
                }else {
                    showToast(R.string.superlistview_header_hint_nomoremsg);
                }
                mListView.finishLoadMore();
                mListView.finishRefresh();
            }
            @Override
            public void onError(int errorCode, String msg) {
                // Undoes the page advance so the next attempt requests the same page again.
                page--;
                // For error code 9009 the refresh and load-more indicators are left running; any
                // other error stops both.
                if (errorCode != 9009) {
                    mListView.finishLoadMore();
                    mListView.finishRefresh();
                }
            }
        });
    }

    public boolean isListViewFling() {
        // True when the last reported scroll state is a fling.
        return mListScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
    }
    private class OnListScrollListener implements AbsListView.OnScrollListener{
        /**
         * Index of the first visible row, updated on every scroll callback.
         */
        int page_num = 0;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            page_num = firstVisibleItem;
        }
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mListScrollState = scrollState;
            switch(scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    IDLE = false;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    IDLE = true;
                    // When scrolling stops past row 15, the title becomes the tap-to-top prompt;
                    // otherwise the normal title is restored.
                    if (page_num>15){
                        initTitle("点击我,返回至首条记录");
                    }else {
                        initTitle(title_name);
                    }
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    IDLE = false;
                    break;
            }
        }
    }
}
