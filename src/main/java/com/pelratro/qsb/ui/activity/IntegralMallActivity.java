/*
 * Lists goods that can be bought with 牵手币 and shows the user's current 牵手币 balance. initView wires
 * the header button, the balance icon, the help row and list taps to their screens, then calls
 * initData. initData shows the dialog, queries the user's DetailAccount records, takes the
 * balances from the first record and only then loads the goods with getData. A goods detail page
 * started with request code 0 that returns "update" true triggers updateBalance, which repeats the
 * balance query but does not reload the goods.
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.IntergralAdpater;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.bean.IntergralBean;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.ui.view.BrandTextView;
import com.pelratro.qsb.ui.view.HeaderLayout;
import com.pelratro.qsb.ui.view.LazyScrollView;
import com.pelratro.qsb.ui.view.MyListView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 *
 * @ClassName: IntegralMallActivity
 * @Description:牵手币商城商品列表
 *
 */
public class IntegralMallActivity extends BaseActivity {
	@ViewInject(id = R.id.ls_all)
	private LazyScrollView<?> ls_all;
	@ViewInject(id = R.id.ll_integral_icon)
	private LinearLayout ll_integral_icon;
	@ViewInject(id = R.id.tv_my_integral_num)
    private BrandTextView tv_my_integral_num;
	@ViewInject(id = R.id.ll_integral_problem)
	private LinearLayout ll_integral_problem;
	@ViewInject(id = R.id.lv_intergral)
	MyListView lv_intergral;
	private String title_name = "牵手币商城";
	private IntergralAdpater adpater;
	/**
	 * Money count from the first account record, or 0.00 when the query returns no records.
	 */
	private Double tBaccount = 0.00;
    /**
     * Starts at 0.00 and is sent to the goods detail page, so a tap made before the balance query
     * succeeds passes 0.00.
     */
    private Double tIntegralBalance = 0.00;//牵手币余额

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_integral_mall);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initView();
	}

	private void initView() {
		adpater = new IntergralAdpater(this, new ArrayList<IntergralBean>());

		// Gives the scroll view focus when the screen opens, so the embedded list does not hold
		// it.
		ls_all.setFocusable(true);
		ls_all.setFocusableInTouchMode(true);
		ls_all.requestFocus();

		initTopBarForBoth(title_name, 0, "已兑换商品", getIntent().getStringExtra("title"), new HeaderLayout.onRightImageButtonClickListener() {

			// The header's right button opens the redeemed-goods list and passes this screen's
			// title along.
			@Override
			public void onClick() {
				Intent intent = new Intent();
				intent.setClass(activity, ConvertedGoodsActivity.class);
				intent.putExtra("title", title_name);
				startActivity(intent);
			}
		}, true);

		ll_integral_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, MyIntegralListActivity.class);
				intent.putExtra("title", title_name);
				startActivity(intent);

			}
		});

		ll_integral_problem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), IntegrationIntroductionActivity.class);
				startActivity(intent);

			}
		});

		lv_intergral.setAdapter(adpater);
		lv_intergral.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(activity, GoodsDetailActivity.class);
                // Position indexes the adapter's current list, which getData fills through
                // setList; it stays empty until that query succeeds.
                IntergralBean intergralBean = adpater.getList().get(position);
                Bundle bundle = new Bundle();
                bundle.putSerializable("intergralBean", intergralBean);
				intent.putExtras(bundle);
				intent.putExtra("title", title_name);
                // Passes the balance as last loaded; request code 0 ties the result back to the
                // check in onActivityResult.
                intent.putExtra("intergralBalance", tIntegralBalance);
                // 商品详情页兑换后回传结果，用于刷新余额
                startActivityForResult(intent, 0);
			}
		});

		initData();

	}

    /**
     * @param requestCode 跳转页面的requestCode
     * @param resultCode  跳转页面的resultCode
     * @param data        跳转页面传值的intent
     * @Description 商品详情页面要求更新时刷新牵手币余额
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 is handled and the result code is ignored; if the detail page closes
        // without result data, data is null and the balance stays as it was.
        switch (requestCode) {
            case 0:
                if (data != null && data.getBooleanExtra("update", false)) {
                    updateBalance();
                }
                break;
            default:
                break;
        }
    }

    private void updateBalance() {
        BmobQuery<DetailAccount> query = getBmobQuery(userManager.getCurrentUserObjectId());
        query.findObjects(activity, new FindListener<DetailAccount>() {

            @Override
            public void onSuccess(List<DetailAccount> object) {

                // The first returned record supplies both balances; an empty result resets
                // tBaccount and shows "0" but leaves tIntegralBalance at its previous value.
                if (object.size() > 0) {
                    DetailAccount detailAccount = object.get(0);
                    tBaccount = detailAccount.gettMoneyCount();
                    tIntegralBalance = detailAccount.gettIntegralCount();
                    // A null count shows "0" rather than being passed to get2Double.
                    if (tIntegralBalance != null) {
                        tv_my_integral_num.setText(MyUtils.get2Double(tIntegralBalance).toString());
                    } else {
                        tv_my_integral_num.setText("0");
                    }
                } else {
                    tBaccount = 0.00;
                    tv_my_integral_num.setText("0");
                }
                dialog.dismiss();
            }

            @Override
            public void onError(int code, String msg) {
                // A failed refresh closes the whole mall screen, not just the dialog.
                finish();
                dialog.dismiss();
            }
        });

    }

	private void initData() {
		// The dialog stays up until one of the two callbacks below dismisses it.
		dialog.show();
		BmobQuery<DetailAccount> query = getBmobQuery(userManager.getCurrentUserObjectId());
		query.findObjects(activity, new FindListener<DetailAccount>() {

			@Override
			public void onSuccess(List<DetailAccount> object) {

				if (object.size() > 0) {
					DetailAccount detailAccount = object.get(0);
					tBaccount = detailAccount.gettMoneyCount();
					tIntegralBalance = detailAccount.gettIntegralCount();
					if (tIntegralBalance != null) {
						tv_my_integral_num.setText(MyUtils.get2Double(tIntegralBalance).toString());
					} else {
						tv_my_integral_num.setText("0");
					}
				} else {
					tBaccount = 0.00;
					tv_my_integral_num.setText("0");
				}
				// Goods load only after the balance query succeeds; on error the list stays empty
				// and only the timeout toast appears.
				getData();
				dialog.dismiss();
			}

			@Override
			public void onError(int code, String msg) {
				showToast("网络超时");
				dialog.dismiss();
			}
		});

	}

	private void getData() {
		BmobQuery<IntergralBean> bmobQuery = new BmobQuery<IntergralBean>();
		// With this policy Bmob can call onSuccess once with cached data and again with network
		// data, and each call replaces the adapter's list.
		bmobQuery.setCachePolicy(BmobQuery.CachePolicy.CACHE_THEN_NETWORK);

		// One fixed objectId is always left out of the goods list.
		bmobQuery.addWhereNotEqualTo("objectId", "cSQg000r");
		// Sorted ascending by intergralGoodsValue, since the field name has no "-" prefix.
		bmobQuery.order("intergralGoodsValue");
		bmobQuery.findObjects(activity, new FindListener<IntergralBean>() {

			@Override
			public void onSuccess(List<IntergralBean> goods) {
				adpater.setList(goods);
			}

			// Errors are ignored, so the list keeps whatever it showed before.
			@Override
			public void onError(int code, String msg) {

			}
		});
	}
}
