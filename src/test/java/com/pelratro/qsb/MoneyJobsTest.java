/*
 * Drives the app's money screens end to end under Robolectric, seeding a user, ledger rows, orders
 * and withdrawals through the test base's store helpers, then tapping through activities and
 * asserting on text, toasts, dialogs and stored rows. Most tests start from me(money, coins),
 * which signs up and logs in the fixed account with one recharge ledger row, so balances read back
 * as running counts. The helpers at the end build the data shapes the screens query: listing for
 * 达人 orders, cashed for today's withdrawals, level for VIP state and latest for the newest ledger
 * row. Each check of a balance relies on the screens writing a new DetailAccount row that carries
 * the updated tMoneyCount and tIntegralCount.
 */
package com.pelratro.qsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

import cn.bmob.im.BmobUserManager;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobGeoPoint;

import com.alipay.sdk.app.PayTask;
import com.pelratro.qsb.bean.Cash;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.bean.ExchangeMoneyBean;
import com.pelratro.qsb.bean.IntergralBean;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.RewardLimitation;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.ui.activity.AccountManagementActivity;
import com.pelratro.qsb.ui.activity.CashRemindActivity;
import com.pelratro.qsb.ui.activity.ChatActivity;
import com.pelratro.qsb.ui.activity.ContactDarenActivity;
import com.pelratro.qsb.ui.activity.ConvertedGoodsActivity;
import com.pelratro.qsb.ui.activity.DetailAccountActivity;
import com.pelratro.qsb.ui.activity.EditPasswordNumberActivity;
import com.pelratro.qsb.ui.activity.GoodsDetailActivity;
import com.pelratro.qsb.ui.activity.IntegralDetailAccountActivity;
import com.pelratro.qsb.ui.activity.IntegralMallActivity;
import com.pelratro.qsb.ui.activity.IntergralExchangeActivity;
import com.pelratro.qsb.ui.activity.LocationActivity;
import com.pelratro.qsb.ui.activity.MainActivity;
import com.pelratro.qsb.ui.activity.MyIntegralListActivity;
import com.pelratro.qsb.ui.activity.MyMasterActivity;
import com.pelratro.qsb.ui.activity.MyMoneyListActivity;
import com.pelratro.qsb.ui.activity.PayActivity;
import com.pelratro.qsb.ui.activity.RegVipAndInfoActivity;
import com.pelratro.qsb.ui.activity.ReleaseMasterActivity;
import com.pelratro.qsb.ui.activity.SetMyMoneyActivity;
import com.pelratro.qsb.ui.activity.SettingToolsActivity;
import com.pelratro.qsb.ui.activity.VipActivity;
import com.pelratro.qsb.ui.view.NiftyDialogBuilder;

/** Money jobs from Main: 达人 listings, wallet and ledgers, withdrawal, exchange, points mall, VIP. */
public class MoneyJobsTest extends AppTestCase {

	private static final String ME = "13900000001";
	/**
	 * The poster account in the contact test, so the dial and chat intents must carry this number.
	 */
	private static final String OTHER = "13900000002";
	private static final String PSD = "secret";

	@Test
	public void findAndContactADaren() {
		// Three listings: one a full degree away, one 0.001 degrees off the fed location in each
		// coordinate, and one at the exact spot but in state 6, the state the cancel flow writes,
		// which must not be listed.
		User poster = signUp(OTHER, PSD);
		listing(poster, 31.0, 121.0, "远处的达人", 1);
		listing(poster, 30.001, 120.001, "修电脑", 1);
		listing(poster, 30.0, 120.0, "已取消的达人", 6);
		signUp(ME, PSD);
		loginAs(ME, PSD);
		// Fed before MainActivity starts so the 达人 tab queries around this point.
		feedLocation(30.0, 120.0);
		MainActivity main = start(MainActivity.class);
		click(main, R.id.tv_switchsjb);
		View underline = ((ViewGroup) main.findViewById(R.id.tv_switchsjb).getParent()).getChildAt(1);
		assertEquals(View.VISIBLE, underline.getVisibility());
		ListView list = (ListView) main.findViewById(R.id.listview);
		// Only the far and near listings appear; the state-6 one is left out, so data rows are 2
		// once header and footer rows are taken off.
		assertEquals(2 + list.getHeaderViewsCount() + list.getFooterViewsCount(), list.getAdapter().getCount());
		click(main, R.id.header_right);
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.position_a).performClick();
		idle();
		// After choosing the popup's first option one data row remains, so the option narrows the
		// list and drops one of the two listings.
		assertEquals(1 + list.getHeaderViewsCount() + list.getFooterViewsCount(), list.getAdapter().getCount());
		// Child 1 is the first listing row, as in tapFirstRow, and its address view opens the map
		// screen rather than the contact screen.
		list.getChildAt(1).findViewById(R.id.tv_address).performClick();
		LocationActivity location = follow(LocationActivity.class);
		assertEquals("西湖区", text(location, R.id.tv_location_snippet));
		// The 0.001-degree offset in both coordinates makes the shown distance begin with "0.1",
		// so only the prefix is checked.
		assertTrue(text(location, R.id.tv_location_distance).startsWith("距离我 0.1"));
		list.performItemClick(null, 1, 0);
		ContactDarenActivity contact = follow(ContactDarenActivity.class);
		assertEquals("修电脑", text(contact, R.id.tv_title));
		assertEquals("50.0元", text(contact, R.id.tv_bond));
		click(contact, R.id.ll_call);
		// Each click starts one activity, and reading the next started intent consumes it, so the
		// call, message and chat checks must stay in this order.
		assertEquals("tel:" + OTHER, shadowOf(app).getNextStartedActivity().getDataString());
		click(contact, R.id.ll_send_message);
		assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());
		click(contact, R.id.ll_chat);
		assertEquals(OTHER, ((User) nextStarted(ChatActivity.class).getSerializableExtra("user")).getUsername());
	}

	@Test
	public void publishADarenListingAndPayTheDeposit() {
		User me = me(0, 0);
		MainActivity main = start(MainActivity.class);
		// Location is fed after the activity has started, unlike the contact test, so the release
		// flow must read it later, at publish time.
		feedLocation(30.0, 120.0);
		click(main, R.id.btn_shout);
		click(main, R.id.ll_release_muster);
		ReleaseMasterActivity release = follow(ReleaseMasterActivity.class);
		fillListing(release);
		PayActivity pay = follow(PayActivity.class);
		// The 80 typed by fillListing is the deposit the pay screen asks for, shown as "80.0元".
		assertEquals("80.0元", text(pay, R.id.tv_pay_money));
		DetailAccount placeholder = rows(DetailAccount.class, "user", me.getObjectId()).get(0);
		// Before paying, the only ledger row for the user is a placeholder flagged openMaster and
		// pay_error, and no order exists yet; payment must turn that row into an expenditure and
		// create the order.
		assertTrue(placeholder.isOpenMaster() && placeholder.isPay_error());
		assertEquals(0, rows(Order.class, "order_type", 100).size());
		// Without marking the payment as paid, pressing pay ends as "支付未完成", as the next test
		// shows.
		PayTask.setPaid(true);
		click(pay, R.id.btn_pay);
		// Hands the pay screen's result back to the release screen, which then publishes the
		// listing and shows the success toast.
		returnTo(release, pay);
		assertEquals("达人发布成功", toast());
		Order live = rows(Order.class, "order_type", 100).get(0);
		assertEquals(me.getObjectId(), live.getUser().getObjectId());
		assertEquals(Integer.valueOf(1), live.getOrder_state());
		assertEquals(80d, live.getOrder_benjin(), 0);
		assertTrue(rows(DetailAccount.class, "objectId", placeholder.getObjectId()).get(0).isExpenditure());
	}

	@Test
	public void unpaidDepositPublishesNothingAndASecondLiveListingIsRefused() {
		me(0, 0);
		// BmobGeoPoint takes longitude first, so this is latitude 30, longitude 120, the same
		// point used elsewhere; setting lastPoint directly skips the location feed.
		CustomApplication.lastPoint = new BmobGeoPoint(120.0, 30.0);
		ReleaseMasterActivity release = start(ReleaseMasterActivity.class);
		fillListing(release);
		PayActivity pay = follow(PayActivity.class);
		click(pay, R.id.btn_pay);
		assertEquals("支付未完成", toast());
		// The pay screen finishes with PAY_ESC as its result and no order is stored.
		assertEquals(BmobConstants.PAY_ESC, shadowOf(pay).getResultCode());
		assertEquals(0, rows(Order.class, "order_type", 100).size());

		// A live listing in state 1 for the logged-in user makes the second publish attempt hit
		// the "already published" dialog instead of the pay screen.
		listing(BmobUserManager.getInstance(app).getCurrentUser(User.class), 30.0, 120.0, "修电脑", 1);
		release = start(ReleaseMasterActivity.class);
		fillListing(release);
		assertEquals("您已经发布过达人信息了", dialogTitle());
		press(POSITIVE);
		assertTrue(release.isFinishing());
	}

	@Test
	public void cancelMyDarenRefundsTheDeposit() {
		// Starts with 20 money and 3 coins so the refund arithmetic can be checked.
		User me = me(20, 3);
		Order mine = listing(me, 30.0, 120.0, "修电脑", 1);
		MainActivity main = start(MainActivity.class);
		click(main, R.id.btn_shout);
		click(main, R.id.ll_has_master);
		MyMasterActivity master = follow(MyMasterActivity.class);
		assertEquals("修电脑", text(master, R.id.tv_occupation));
		click(master, R.id.ll_cancle_daren);
		((NiftyDialogBuilder) latestDialog()).findViewById(R.id.nifty_dialog_confirm).performClick();
		idle();
		assertEquals("取消成功", toast());
		assertEquals(Integer.valueOf(6), rows(Order.class, "objectId", mine.getObjectId()).get(0).getOrder_state());
		DetailAccount refund = latest(me);
		assertTrue(refund.isReturn_bzj());
		// Refund is the 50 deposit set by listing, so the running balance is 20 + 50 = 70 while
		// coins stay at 3.
		assertEquals(50d, refund.gettMoney(), 0);
		assertEquals(70d, refund.gettMoneyCount(), 0);
		assertEquals(3d, refund.gettIntegralCount(), 0);
	}

	@Test
	public void walletShowsTheLatestBalanceAndBothLedgers() {
		User me = me(20, 3);
		// A second ledger row newer than me's recharge row: money count 36 and coin count 4 must
		// be what the wallet shows, proving it reads the latest row, not a sum.
		DetailAccount income = new DetailAccount();
		income.setUser(me);
		income.setIncome(true);
		income.setAccountAmountType(true);
		// Only this row has QsMoneyType set, so the coin ledger shows 1 row while the money
		// ledger, where both rows have accountAmountType, shows 2.
		income.setQsMoneyType(true);
		income.settMoney(16);
		income.settMoneyCount(36);
		income.settIntegral(1d);
		income.settIntegralCount(4d);
		save(income);
		MainActivity main = start(MainActivity.class);
		click(main, R.id.btn_set);
		click(main, R.id.ll_my_money);
		SetMyMoneyActivity wallet = follow(SetMyMoneyActivity.class);
		assertEquals("36元", text(wallet, R.id.tv_mymoney));
		assertEquals("4牵手币", text(wallet, R.id.tv_jifen));
		click(wallet, R.id.ll_my_money_list);
		MyMoneyListActivity money = follow(MyMoneyListActivity.class);
		assertEquals(2, tapFirstRow(money, R.id.superlist_my_money_list));
		DetailAccountActivity detail = follow(DetailAccountActivity.class);
		assertEquals("接单收入", text(detail, R.id.tv_detail_account_type));
		assertEquals("36元", text(detail, R.id.tv_detail_account_last_money));
		click(wallet, R.id.ll_my_integral_list);
		MyIntegralListActivity coins = follow(MyIntegralListActivity.class);
		assertEquals(1, tapFirstRow(coins, R.id.superlist_my_money_list));
		IntegralDetailAccountActivity coin = follow(IntegralDetailAccountActivity.class);
		assertEquals("牵手币奖励", text(coin, R.id.tv_detail_account_type));
		assertEquals("4牵手币", text(coin, R.id.tv_detail_account_last_money));
	}

	@Test
	public void eachLedgerFlagGivesItsLabel() {
		// Each pair maps a space-separated set of ledger flags to the label the detail screen must
		// show; the flags string is also the assertion message, so a failure names the flag set.
		String[][] labels = { { "expenditure openMaster pay_error", "交纳保证金" }, { "expenditure", "发布订单" },
				{ "pay_error openMaster", "保证金未支付" }, { "pay_error", "发布订单失败" }, { "cash", "提现" },
				{ "vip", "办理会员" }, { "open_vip_error", "办理会员失败" }, { "recharge", "钱包充值" },
				{ "isJiangli", "牵手邦奖励" }, { "return_money", "退款（取消订单）" }, { "return_bzj", "退还保证金" } };
		for (String[] label : labels) {
			DetailAccount row = new DetailAccount();
			List<String> flags = Arrays.asList(label[0].split(" "));
			row.setExpenditure(flags.contains("expenditure"));
			row.setOpenMaster(flags.contains("openMaster"));
			row.setPay_error(flags.contains("pay_error"));
			row.setCash(flags.contains("cash"));
			row.setVip(flags.contains("vip"));
			row.setOpen_vip_error(flags.contains("open_vip_error"));
			row.setRecharge(flags.contains("recharge"));
			// The label key is "isJiangli" but the setter is setJiangli; the key only has to match
			// this contains check.
			row.setJiangli(flags.contains("isJiangli"));
			row.setReturn_money(flags.contains("return_money"));
			row.setReturn_bzj(flags.contains("return_bzj"));
			save(row);
			// The row is passed as the "detailAccount" extra, the same key the ledger lists use
			// when opening a detail screen.
			Intent intent = new Intent().putExtra("detailAccount", row);
			assertEquals(label[0], label[1],
					text(start(DetailAccountActivity.class, intent), R.id.tv_detail_account_type));
		}
		// A coin exchange row, with qsMoneyType and integral_exchange set, gets its own label on
		// the coin detail screen and is shown as an outgoing entry.
		DetailAccount exchange = new DetailAccount();
		exchange.setQsMoneyType(true);
		exchange.setIntegral_exchange(true);
		exchange.settIntegral(100d);
		exchange.settIntegralCount(0d);
		save(exchange);
		IntegralDetailAccountActivity coin = start(IntegralDetailAccountActivity.class,
				new Intent().putExtra("detailAccount", exchange));
		assertEquals("牵手币兑换", text(coin, R.id.tv_detail_account_type));
		assertEquals("支出", text(coin, R.id.tv_detail_account));
	}

	@Test
	public void withdrawFromTheWallet() {
		User me = me(100, 2);
		SetMyMoneyActivity wallet = start(SetMyMoneyActivity.class);
		click(wallet, R.id.ll_my_out_money);
		EditPasswordNumberActivity cash = follow(EditPasswordNumberActivity.class);
		// The withdrawal screen shows the balance of 100 from me as "100.0".
		assertEquals("100.0", text(cash, R.id.tv_cash_balance));
		withdraw(cash, "30");
		CashRemindActivity done = follow(CashRemindActivity.class);
		// The success screen echoes the amount as typed ("30"), not formatted as a double.
		assertEquals("30", text(done, R.id.tv_cast_num));
		// A user without VIP gets 5 withdrawals a day; after this first one 4 remain.
		assertEquals("(今日剩余提取机会还有4次)", text(done, R.id.tv_cash_count));
		assertEquals(30d, rows(Cash.class, "user", me.getObjectId()).get(0).getCash_number(), 0);
		DetailAccount row = latest(me);
		assertTrue(row.isCash());
		// The cash ledger row lowers the balance 100 - 30 = 70 and carries the 2 coins over
		// unchanged.
		assertEquals(70d, row.gettMoneyCount(), 0);
		assertEquals(2d, row.gettIntegralCount(), 0);
	}

	@Test
	public void withdrawalRefusesTooMuchForTheBalanceAndTheLevel() {
		me(150, 0);
		EditPasswordNumberActivity cash = start(EditPasswordNumberActivity.class);
		// 160 is over the 150 balance and fails on balance first; 120 fits the balance but is
		// refused for a user without VIP, and neither attempt stores a Cash row.
		withdraw(cash, "160");
		assertEquals("余额不足", toast());
		withdraw(cash, "120");
		assertEquals(BmobConstants.NO_VIP_CASH_NOTIFY, toast());
		assertEquals(0, rows(Cash.class, new BmobQuery<Cash>()).size());
	}

	@Test
	public void fiveWithdrawalsADayWithoutVipThenVipIsOffered() throws Exception {
		User me = me(100, 0);
		// Five withdrawals already today use up the daily limit for a user without VIP, so the
		// sixth brings up the offer dialog and its positive button opens VipActivity.
		Cash[] today = cashed(me, 10, 5);
		withdraw(start(EditPasswordNumberActivity.class), "10");
		assertEquals("每日只能提现5次,（是否开通会员，享受无限制次数等特权服务）", dialogMessage());
		press(POSITIVE);
		nextStarted(VipActivity.class);
		assertEquals(5, rows(Cash.class, new BmobQuery<Cash>()).size());

		// Moving one of the five back out of today frees one slot, so the next withdrawal goes
		// through and leaves 0.
		backdate(today[0], 24);
		withdraw(start(EditPasswordNumberActivity.class), "10");
		assertEquals("(今日剩余提取机会还有0次)", text(follow(CashRemindActivity.class), R.id.tv_cash_count));
	}

	@Test
	public void vip1WithdrawsTenTimesADayUntilItExpires() {
		User me = me(100, 0);
		// VIP1 begun 10 days ago is still current, raising the daily limit: 5 earlier plus this
		// one is 6 of 10, so 4 remain.
		level(me, BmobConstants.VIP1_LEVEL, 10);
		cashed(me, 10, 5);
		withdraw(start(EditPasswordNumberActivity.class), "10");
		assertEquals("(今日剩余提取机会还有4次)", text(follow(CashRemindActivity.class), R.id.tv_cash_count));
		// Back to no VIP, the 6 withdrawals today exceed the limit of 5 and a different title is
		// shown than the VIP offer.
		level(me, BmobConstants.NO_VIP_LEVEL, 0);
		withdraw(start(EditPasswordNumberActivity.class), "10");
		assertEquals("提现次数已用完", dialogTitle());

		// VIP1 begun 31 days ago has expired; the check writes the level back to NO_VIP_LEVEL and,
		// after the negative button, falls through to the five-a-day offer, storing no new Cash
		// row.
		level(me, BmobConstants.VIP1_LEVEL, 31);
		withdraw(start(EditPasswordNumberActivity.class), "10");
		assertEquals("会员已到期", dialogTitle());
		assertEquals(BmobConstants.NO_VIP_LEVEL, rows(User.class, "objectId", me.getObjectId()).get(0).getUser_level());
		press(NEGATIVE);
		assertEquals("每日只能提现5次,（是否开通会员，享受无限制次数等特权服务）", dialogMessage());
		assertEquals(6, rows(Cash.class, new BmobQuery<Cash>()).size());
	}

	@Test
	public void superVipWithdrawsUpTo3000ADay() {
		User me = me(5000, 0);
		// VIP2 begun 100 days ago: the success screen hides the remaining-count line, and the
		// limit becomes a daily total of 3000.
		level(me, BmobConstants.VIP2_LEVEL, 100);
		EditPasswordNumberActivity cash = start(EditPasswordNumberActivity.class);
		withdraw(cash, "2900");
		assertEquals(View.GONE, follow(CashRemindActivity.class).findViewById(R.id.tv_cash_count).getVisibility());
		// 2900 already taken plus 200 would reach 3100, over 3000, so it is refused; plus 100
		// reaches exactly 3000 and is allowed, leaving 5000 - 2900 - 100 = 2000.
		withdraw(start(EditPasswordNumberActivity.class), "200");
		assertEquals("提现金额每日不能超过3000元", dialogMessage());
		withdraw(start(EditPasswordNumberActivity.class), "100");
		assertEquals(View.GONE, follow(CashRemindActivity.class).findViewById(R.id.tv_cash_count).getVisibility());
		assertEquals(2000d, latest(me).gettMoneyCount(), 0);
	}

	@Test
	public void exchangeBalanceForCoinsTheFirstTime() {
		User me = me(100, 2);
		MainActivity main = start(MainActivity.class);
		click(main, R.id.btn_set);
		click(main, R.id.ll_exchange_money);
		IntergralExchangeActivity exchange = follow(IntergralExchangeActivity.class);
		assertEquals("当前余额100.0", text(exchange, R.id.header_title));
		// The ten percent tier on a 100 balance gives 10 coins, so coins go 2 + 10 = 12 while the
		// money count stays 100, as exchanging adds coins without spending balance.
		click(exchange, R.id.tv_exchange_percent_ten);
		press(POSITIVE);
		assertEquals("恭喜你已成功兑换10.0个牵手币", dialogMessage());
		press(POSITIVE);
		assertTrue(exchange.isFinishing());
		ExchangeMoneyBean made = rows(ExchangeMoneyBean.class, "user", me.getObjectId()).get(0);
		// The first-time exchange records this goods id; the next test seeds an earlier exchange
		// of the same id to mark the first-time offer as used.
		assertEquals("cSQg000r", made.getBean().getObjectId());
		assertEquals(100d, made.getUse_money_value(), 0);
		DetailAccount row = latest(me);
		assertTrue(row.isFirst_bonus_points());
		assertEquals(12d, row.gettIntegralCount(), 0);
		assertEquals(100d, row.gettMoneyCount(), 0);
	}

	@Test
	public void exchangeTiersOncePerMonthAfterTheFirstTimeAndFromTheirThreshold() throws Exception {
		User me = me(100, 0);
		ExchangeMoneyBean earlier = new ExchangeMoneyBean();
		earlier.setUser(me);
		earlier.setBean(goods("cSQg000r"));
		save(earlier);
		IntergralExchangeActivity exchange = start(IntergralExchangeActivity.class);
		// This tier needs a balance of 150, checked before any dialog, so the 100 balance only
		// gets a toast.
		click(exchange, R.id.exchange_one_five_zero);
		assertEquals("所需余额达到150.0元，才可以兑换此牵手币", toast());
		click(exchange, R.id.tv_exchange_percent_ten);
		press(POSITIVE);
		assertEquals("您已经使用过了该活动机会", dialogMessage());
		// The monthly tier is refused while the seeded exchange is recent; backdating it by 40 *
		// 24 moves it out of the current month.
		click(exchange, R.id.exchange_three_five);
		press(POSITIVE);
		assertEquals("您已经在本月兑换过了", dialogMessage());

		backdate(earlier, 40 * 24);
		click(exchange, R.id.exchange_three_five);
		press(POSITIVE);
		// The monthly tier grants 5 coins on this 100 balance, taking coins from 0 to 5, again
		// leaving money at 100, and adds a second exchange row.
		assertEquals("恭喜你已成功兑换5.0个牵手币", dialogMessage());
		DetailAccount row = latest(me);
		assertTrue(row.isMonthly_bonus_points());
		assertEquals(5d, row.gettIntegralCount(), 0);
		assertEquals(100d, row.gettMoneyCount(), 0);
		assertEquals(2, rows(ExchangeMoneyBean.class, "user", me.getObjectId()).size());
	}

	@Test
	public void firstExchangeNeedsABalance() {
		// A ledger row exists here (coins 5) but its money count is 0, which the first-time
		// exchange refuses with a message and no stored exchange.
		me(0, 5);
		IntergralExchangeActivity exchange = start(IntergralExchangeActivity.class);
		click(exchange, R.id.tv_exchange_percent_ten);
		press(POSITIVE);
		assertEquals("您的余额为0", dialogMessage());
		assertEquals(0, rows(ExchangeMoneyBean.class, new BmobQuery<ExchangeMoneyBean>()).size());
	}

	@Test
	public void buyGoodsInThePointsMall() {
		User me = me(10, 150);
		MainActivity main = start(MainActivity.class);
		click(main, R.id.btn_set);
		click(main, R.id.ll_integral_mall);
		IntegralMallActivity mall = follow(IntegralMallActivity.class);
		// Coins are shown as a double, so 150 becomes "150.0".
		assertEquals("150.0", text(mall, R.id.tv_my_integral_num));
		GoodsDetailActivity goods = openGoods(mall, 1);
		assertEquals("话费充值卡10元", text(goods, R.id.goods_name));
		click(goods, R.id.btn_go_exchange);
		assertEquals("恭喜你已成功兑换", dialogMessage());
		press(POSITIVE);
		// Returning from the goods screen must refresh the mall's coin count: 150 - 100 = 50, the
		// cost of the row-1 goods.
		returnTo(mall, goods);
		assertEquals("50.0", text(mall, R.id.tv_my_integral_num));
		DetailAccount row = latest(me);
		assertTrue(row.isIntegral_exchange());
		assertEquals(10d, row.gettMoneyCount(), 0);
		// The header's right button opens the list of exchanged goods, which must hold the one
		// just bought.
		click(mall, R.id.header_right);
		ConvertedGoodsActivity converted = follow(ConvertedGoodsActivity.class);
		ListView list = (ListView) converted.findViewById(R.id.lv_complete_data);
		assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
	}

	@Test
	public void mallTurnsAllCoinsIntoHalfAsMuchCashThenRefusesTooFewCoins() {
		User me = me(10, 150);
		IntegralMallActivity mall = start(IntegralMallActivity.class);
		GoodsDetailActivity goods = openGoods(mall, 0);
		// Row 0 turns all coins into cash at half their count: 150 coins give 75.0, taking money
		// from 10 to 85 and coins to 0.
		assertEquals("可兑换75.0现金", text(goods, R.id.tv_need_integration));
		assertTrue(goods.findViewById(R.id.btn_go_exchange).isEnabled() && !goods.isFinishing());
		click(goods, R.id.btn_go_exchange);
		assertEquals("恭喜你已成功兑换75.0现金", dialogMessage());
		press(POSITIVE);
		DetailAccount row = latest(me);
		assertEquals(85d, row.gettMoneyCount(), 0);
		assertEquals(0d, row.gettIntegralCount(), 0);

		// With 0 coins left, the row-1 goods are refused and the positive button finishes the
		// goods screen; only the coins-to-cash exchange was stored.
		goods = openGoods(mall, 1);
		click(goods, R.id.btn_go_exchange);
		assertEquals("牵手币不足", dialogTitle());
		press(POSITIVE);
		assertTrue(goods.isFinishing());
		assertEquals(1, rows(ExchangeMoneyBean.class, new BmobQuery<ExchangeMoneyBean>()).size());
	}

	@Test
	public void coinsToCashEndsWithTheOperatorsActivity() throws Exception {
		me(10, 150);
		// Switches off b_RewardCurrencyActivity in the stored RewardLimitation row, which must
		// exist before any screen starts; get(0) fails if none is stored.
		stored("RewardLimitation", rows(RewardLimitation.class, new BmobQuery<RewardLimitation>()).get(0).getObjectId())
				.addProperty("b_RewardCurrencyActivity", false);
		IntegralMallActivity mall = start(IntegralMallActivity.class);
		GoodsDetailActivity goods = openGoods(mall, 0);
		// With the activity off, the row-0 button shows the ended text and is disabled instead of
		// offering cash.
		assertEquals("活动已经结束", text(goods, R.id.btn_go_exchange));
		assertTrue(!goods.findViewById(R.id.btn_go_exchange).isEnabled());
	}

	@Test
	public void buyVipFromTheAccountSettings() {
		User me = me(20, 0);
		MainActivity main = start(MainActivity.class);
		click(main, R.id.btn_set);
		click(main, R.id.ll_set_tools);
		click(follow(SettingToolsActivity.class), R.id.rl_accout_manage);
		click(follow(AccountManagementActivity.class), R.id.rl_vip_apply);
		RegVipAndInfoActivity reg = follow(RegVipAndInfoActivity.class);
		// Confirming registration finishes the screen and leaves a placeholder row flagged
		// open_vip_error for 399, with the balance of 20 untouched until payment.
		click(reg, R.id.btn_sure);
		assertTrue(reg.isFinishing());
		DetailAccount placeholder = latest(me);
		assertTrue(placeholder.isOpen_vip_error());
		assertEquals(399d, placeholder.gettMoney(), 0);
		assertEquals(20d, placeholder.gettMoneyCount(), 0);
		Intent payment = nextStarted(PayActivity.class);
		// The pay intent is read from the started activities and then started by hand, so its
		// OPENING type extra is what the pay screen sees.
		assertEquals(BmobConstants.OPENING, payment.getStringExtra("type"));
		PayActivity pay = start(PayActivity.class, payment);
		assertEquals("399.0元", text(pay, R.id.tv_pay_money));
		PayTask.setPaid(true);
		click(pay, R.id.btn_pay);
		assertEquals("付款成功", toast());
		User paid = rows(User.class, "objectId", me.getObjectId()).get(0);
		assertEquals(BmobConstants.VIP2_LEVEL, paid.getUser_level());
		// Only the date part (first 10 characters of yyyy-MM-dd) is compared, so the check holds
		// whatever the time of day.
		assertTrue(paid.getStart_vip_time().startsWith(daysAgo(0).substring(0, 10)));
		// Paying flips the same latest row from open_vip_error to vip rather than adding a failure
		// row.
		assertTrue(latest(me).isVip() && !latest(me).isOpen_vip_error());
		VipActivity vip = start(VipActivity.class);
		assertEquals(BmobConstants.SUPER_VIP, text(vip, R.id.user_vip_lever));
	}

	@Test
	public void unpaidVipChangesNothingAndVip1ExpiresAfter30Days() {
		User me = me(0, 0);
		Intent payment = new Intent();
		// The "super_vips" type extra is passed to the registration screen; with no payment the
		// level stays NO_VIP_LEVEL and the failure row remains latest.
		click(start(RegVipAndInfoActivity.class, payment.putExtra("type", "super_vips")), R.id.btn_sure);
		PayActivity pay = start(PayActivity.class, nextStarted(PayActivity.class));
		click(pay, R.id.btn_pay);
		assertEquals("支付未完成", toast());
		assertEquals(BmobConstants.NO_VIP_LEVEL, rows(User.class, "objectId", me.getObjectId()).get(0).getUser_level());
		assertTrue(latest(me).isOpen_vip_error());
		assertEquals(BmobConstants.UN_VIP, text(start(VipActivity.class), R.id.user_vip_lever));

		// 30 days after the start VIP1 still counts; at 31 it has expired, and opening VipActivity
		// resets the stored level.
		level(me, BmobConstants.VIP1_LEVEL, 30);
		assertEquals(BmobConstants.VIP, text(start(VipActivity.class), R.id.user_vip_lever));
		level(me, BmobConstants.VIP1_LEVEL, 31);
		assertEquals(BmobConstants.UN_VIP, text(start(VipActivity.class), R.id.user_vip_lever));
		assertEquals(BmobConstants.NO_VIP_LEVEL, rows(User.class, "objectId", me.getObjectId()).get(0).getUser_level());
	}

	/** Signs the current user up with that balance and coins in a ledger row (none when both are 0), logged in. */
	private User me(double money, double coins) {
		// Sign-up comes before the ledger row so the row can point at the saved user; logging in
		// again returns the current user object the screens will use.
		User me = signUp(ME, PSD);
		// With both values 0 no row is saved, so screens that read the latest row find none, as
		// the tests that start from me(0, 0) need.
		if (money != 0 || coins != 0) {
			DetailAccount row = new DetailAccount();
			row.setUser(me);
			row.setAccountAmountType(true);
			// Flagged as a recharge and as a money entry, so it shows in the money ledger; both
			// the amount and the running counts are set so the first balance equals the amount.
			row.setRecharge(true);
			row.settMoney(money);
			row.settMoneyCount(money);
			row.settIntegral(coins);
			row.settIntegralCount(coins);
			save(row);
		}
		return loginAs(ME, PSD);
	}

	private DetailAccount latest(User user) {
		BmobQuery<DetailAccount> query = new BmobQuery<DetailAccount>();
		query.addWhereEqualTo("user", user.getObjectId());
		// Newest first by creation time, so get(0) is the row the last action wrote; it fails if
		// the user has no rows.
		query.order("-createdAt");
		return rows(DetailAccount.class, query).get(0);
	}

	private void withdraw(EditPasswordNumberActivity cash, String money) {
		// All three fields are filled before the button so only the amount decides which check
		// fails.
		type(cash, R.id.et_cash_account, "pay@example.com");
		type(cash, R.id.et_cash_name, "张三");
		type(cash, R.id.et_cash_money, money);
		click(cash, R.id.btn_cash);
	}

	/** Saves that many withdrawals of that amount made today. */
	private Cash[] cashed(User user, double amount, int count) {
		// No time is set on these rows, so each gets its creation time from saving and counts as
		// made today.
		Cash[] made = new Cash[count];
		for (int i = 0; i < count; i++) {
			made[i] = new Cash();
			made[i].setUser(user);
			made[i].setCash_number(amount);
			// The flag is set on every seeded row, so each is counted by the checks these tests
			// assert.
			made[i].setIs_need_cash(true);
			save(made[i]);
		}
		return made;
	}

	/**
	 * Gives the time that many days before now in the format compared by VIP checks; 24L keeps the
	 * product in long, since 31 days is 2,678,400,000 ms, above Integer.MAX_VALUE of
	 * 2,147,483,647.
	 */
	private static String daysAgo(int days) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
				.format(new Date(System.currentTimeMillis() - days * 24L * 3600 * 1000));
	}

	/** Gives the current user that level, begun that many days ago. */
	private void level(User user, String level, int days) {
		// Updates only the level and start time on a fresh User by objectId, leaving the stored
		// balance rows alone; idle runs the update before the next step.
		User change = new User();
		change.setUser_level(level);
		change.setStart_vip_time(daysAgo(days));
		change.update(app, user.getObjectId(), null);
		idle();
	}

	private static IntergralBean goods(String objectId) {
		// Only the objectId is set, enough to serve as a pointer when saved inside another row.
		IntergralBean goods = new IntergralBean();
		goods.setObjectId(objectId);
		return goods;
	}

	/** Opens the mall's goods in that row, as the user taps it. */
	private GoodsDetailActivity openGoods(IntegralMallActivity mall, int position) {
		ListView list = (ListView) mall.findViewById(R.id.lv_intergral);
		// Row positions in the mall start at 0, unlike the ledger lists tapped at position 1.
		list.performItemClick(null, position, 0);
		return follow(GoodsDetailActivity.class);
	}

	/** Taps the first row of a ledger list, giving the number of rows it shows. */
	private int tapFirstRow(android.app.Activity activity, int id) {
		ListView list = (ListView) activity.findViewById(id);
		// Lets the list's load run before tapping; without it the adapter may still be empty and
		// the count would be wrong.
		idleFor(600);
		list.performItemClick(null, 1, 0);
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private void fillListing(ReleaseMasterActivity release) {
		type(release, R.id.et_master_occupation, "修电脑");
		type(release, R.id.et_master_description, "上门修电脑");
		// 80 is the deposit the pay screen must then show.
		type(release, R.id.et_master_benjin, "80");
		type(release, R.id.et_master_address, "西湖区");
		click(release, R.id.btn_release_master);
	}

	private Order listing(User user, double latitude, double longitude, String title, int state) {
		Order order = new Order();
		order.setUser(user);
		// Orders saved here use IS_MASTER_STATE as type with a deposit of 50 and no commission;
		// the 50 is what the contact screen shows and what cancelling refunds.
		order.setOrder_type(BmobConstants.IS_MASTER_STATE);
		order.setOrder_state(state);
		order.setOrder_title(title);
		order.setOrder_description("上门服务");
		order.setOrder_address("西湖区");
		order.setOrder_benjin(50d);
		order.setOrder_commission(0d);
		// BmobGeoPoint takes longitude then latitude, so the arguments are swapped from this
		// method's parameter order.
		order.setLocation(new BmobGeoPoint(longitude, latitude));
		return save(order);
	}
}
