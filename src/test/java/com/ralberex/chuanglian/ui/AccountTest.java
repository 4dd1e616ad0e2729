/*
 * Drives the wallet, top-up, parking history and deposit screens under Robolectric against the
 * server field inherited from AppCase. The tests check what each screen shows, which screen or
 * payment it starts, and how it reacts to payment results and to expired or refused tokens. Most
 * tests log in first, so MyApplication.token and the "myToken" preference hold a live token before
 * an activity is built. Payment screens are never really run: the intent started for a result is
 * taken from the shadow, and a result is fed back through payResult. pullFromEnd, pullHistory and
 * depositOnServer set up the list gestures and server-side deposit state that several tests share.
 */
package com.ralberex.chuanglian.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pingplusplus.android.Pingpp;
import com.ralberex.chuanglian.AppCase;
import com.ralberex.chuanglian.R;
import com.ralberex.chuanglian.bean.DepositBean;
import com.ralberex.chuanglian.ui.activity.user.ChargeActivity;
import com.ralberex.chuanglian.ui.activity.user.ConsumeDetailActivity;
import com.ralberex.chuanglian.ui.activity.user.DepositActivity;
import com.ralberex.chuanglian.ui.activity.user.MyWalletActivity;
import com.ralberex.chuanglian.ui.activity.user.UserActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppCase {

	/**
	 * Wraps a payment outcome word in the "pay_result" extra, which receiveResult passes back
	 * together with each result code.
	 */
	private static Intent payResult(String result) {
		return new Intent().putExtra("pay_result", result);
	}

	/**
	 * Returns the resource id that the ImageView's current drawable was inflated from, so
	 * selection state can be compared by drawable id instead of by pixels.
	 */
	private static int imageOf(Activity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** A finger drags the list up from its end and lets go; the screen is tall enough to show 25 rows. */
	private static void pullFromEnd(PullToRefreshListView list) {
		// Every event uses one timestamp as both its down time and its event time. The press
		// starts at y=600, moves up in 20-pixel steps through 30 positions from 580 to 0, and
		// lifts at 0. The tests rely on this 600-pixel drag to start loading the next page.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 600, 0));
		for (int y = 580; y >= 0; y -= 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 0, 0));
	}

	@Test
	public void walletShowsBalanceAndHandsItToTopUp() throws Exception {
		login(PHONE, PASSWORD);
		// The balance arrives after setup returns, so the text is polled instead of read at once.
		MyWalletActivity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
		waitFor(() -> text(wallet, R.id.tv_amount).equals("200.0"));
		click(wallet, R.id.btn_charge);
		// The balance shown is forwarded as the "amount" double extra. The default is 0, so a
		// missing extra fails the check.
		Intent charge = shadowOf(wallet).getNextStartedActivity();
		assertEquals(ChargeActivity.class.getName(), charge.getComponent().getClassName());
		assertEquals(200.0, charge.getDoubleExtra("amount", 0), 0);
	}

	@Test
	public void topUpSelectsProductAndChannelThenPaysThroughPingpp() throws Exception {
		login(PHONE, PASSWORD);
		ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class, new Intent().putExtra("amount", 200.0)).setup().get();
		GridView grid = charge.findViewById(R.id.gv_charge);
		// Waits first for three products in the adapter and then for the grid to lay out three
		// child views; clicking before layout would find no child at index 1.
		waitFor(() -> grid.getAdapter().getCount() == 3);
		waitFor(() -> grid.getChildCount() == 3);
		grid.getChildAt(1).performClick();
		TextView second = grid.getChildAt(1).findViewById(R.id.tv_title);
		// Selection shows as the title text turning white, and the second product is the 100-yuan
		// one.
		waitFor(() -> second.getCurrentTextColor() == Color.WHITE);
		assertEquals("充100元", second.getText().toString());

		click(charge, R.id.ll_wechat_pay);
		// Choosing WeChat swaps the two check icons: WeChat becomes selected and Alipay
		// unselected.
		assertEquals(R.drawable.icon_pay_select, imageOf(charge, R.id.iv_wechat_select));
		assertEquals(R.drawable.icon_pay_unselect, imageOf(charge, R.id.iv_alipay_select));
		click(charge, R.id.btn_confirm);
		ShadowActivity shadow = shadowOf(charge);
		waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult payment = shadow.getNextStartedActivityForResult();
		assertEquals(Pingpp.REQUEST_CODE_PAYMENT, payment.requestCode);
		// The charge JSON handed to Ping++ names channel "wx" and an amount of 10000 for the
		// 100-yuan product, so amounts are sent in hundredths.
		JSONObject chargeObject = new JSONObject(payment.intent.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE"));
		assertEquals("wx", chargeObject.getString("channel"));
		assertEquals(10000, chargeObject.getInt("amount"));

		// A cancel result only toasts and keeps the screen open; a success result afterwards
		// finishes it.
		shadow.receiveResult(payment.intent, Activity.RESULT_CANCELED, payResult("cancel"));
		assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
		assertFalse(charge.isFinishing());
		shadow.receiveResult(payment.intent, Activity.RESULT_OK, payResult("success"));
		assertTrue(charge.isFinishing());
	}

	/** Pays lines parking records from the balance, opens the history and pulls until "no more". */
	private static void pullHistory(int lines, int... shown) throws Exception {
		String token = login(PHONE, PASSWORD);
		// Each pass parks, picks up and pays one record through the API, so lines paid records
		// exist before the history screen opens.
		for (int i = 0; i < lines; i++) {
			JSONObject record = parkAndPickUp(token);
			api("order/create", "token", token, "product_id", "21", "payment_method", "3",
					"amount", record.getString("subtotal"), "record_id", record.getString("id"));
		}
		ConsumeDetailActivity history = Robolectric.buildActivity(ConsumeDetailActivity.class).setup().get();
		PullToRefreshListView list = history.findViewById(R.id.lv_result);
		ListView rows = list.getRefreshableView();
		// shown lists the row count expected after the first load and after each pull. For 25
		// records in pages of 10 that is 10, 20 and 25; index 0 needs no pull.
		for (int i = 0; i < shown.length; i++) {
			if (i > 0) {
				pullFromEnd(list);
			}
			int expected = shown[i];
			// The adapter count includes the list's header and footer views, so they are
			// subtracted to count data rows. The second wait lets the refresh end, so the next
			// drag does not land during a load.
			waitFor(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == expected);
			waitFor(() -> !list.isRefreshing());
		}
		// One pull past the last page must toast that there is no more data instead of adding
		// rows.
		pullFromEnd(list);
		waitForToast("无更多数据");
	}

	@Test
	@Config(qualifiers = "h3000dp")
	public void historyAppendsTenAPageOnPullUntilNoMore() throws Exception {
		// Three pages: 10 rows, then 20, then the last 5 for a total of 25.
		pullHistory(25, 10, 20, 25);
	}

	/**
	 * With 20 records the second page is full, yet the next pull must still end with the no-more
	 * toast rather than an empty third page.
	 */
	@Test
	@Config(qualifiers = "h3000dp")
	public void fullLastPageCountsNoExtraPage() throws Exception {
		pullHistory(20, 10, 20);
	}

	/**
	 * Reads the current user's deposit state from the server, parses it into the given bean and
	 * sets that bean as the application's deposit bean before a deposit screen is built. Returning
	 * the bean lets a caller adjust it afterwards.
	 */
	private static DepositBean depositOnServer(DepositBean bean) throws Exception {
		bean.parseJSON(api("deposit/info", "token", MyApplication.token).getJSONObject("data"));
		((MyApplication) RuntimeEnvironment.getApplication()).setDepositBean(bean);
		return bean;
	}

	@Test
	public void depositPaysThenRefundsAndRefundingShowsItsTip() throws Exception {
		// A WeChat login with this code gives a user whose deposit screen opens unpaid, as the
		// title check below shows.
		MyApplication.token = api("wechat/login-or-register", "code", "new-user").getJSONObject("data").getString("token");
		DepositBean bean = depositOnServer(new DepositBean());
		DepositActivity unpaid;
		// The screen is built and its confirm button clicked while this thread holds the server's
		// monitor. The checks that follow still find the unpaid title, and a later click still
		// starts a payment.
		synchronized (server) {
			unpaid = Robolectric.buildActivity(DepositActivity.class).setup().get();
			click(unpaid, R.id.btn_confirm);
		}
		assertEquals("缴纳押金", text(unpaid, R.id.tv_title));
		waitFor(() -> text(unpaid, R.id.tv_amount).equals("99.0"));
		click(unpaid, R.id.btn_confirm);
		ShadowActivity shadow = shadowOf(unpaid);
		waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
		// A successful payment result switches the same screen to the paid state: a new title, a
		// refund button and the payment choices hidden.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, payResult("success"));
		assertEquals("我的押金", text(unpaid, R.id.tv_title));
		assertEquals("立即退款", text(unpaid, R.id.btn_confirm));
		assertEquals(View.GONE, unpaid.findViewById(R.id.ll_pay_type).getVisibility());

		// Switches to the password user and reloads the shared bean, so the next screen opens
		// paid. Its amount is the server's string "99.00", not the "99.0" shown before payment.
		login(PHONE, PASSWORD);
		depositOnServer(bean);
		DepositActivity paid = Robolectric.buildActivity(DepositActivity.class).setup().get();
		assertEquals("99.00", text(paid, R.id.tv_amount));
		// Confirm now asks for a refund and closes the screen.
		click(paid, R.id.btn_confirm);
		waitFor(paid::isFinishing);

		// After the refund request the server reports the deposit as refunding. The button shows
		// that state, and a click only toasts a request to wait.
		depositOnServer(bean);
		DepositActivity refunding = Robolectric.buildActivity(DepositActivity.class).setup().get();
		assertEquals("退款中", text(refunding, R.id.btn_confirm));
		click(refunding, R.id.btn_confirm);
		assertEquals("请耐心等待退款", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void expiredTokenIsRefreshedAndRetriedButAnOrderOnlyFails() throws Exception {
		String token = login(PHONE, PASSWORD);
		// The token is expired on the server before the wallet loads. The balance still arrives,
		// and a new token has replaced the old one both in MyApplication.token and in the
		// "myToken" preference.
		server.expire(token);
		MyWalletActivity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
		waitFor(() -> text(wallet, R.id.tv_amount).equals("200.0"));
		assertNotEquals(token, MyApplication.token);
		assertEquals(MyApplication.token, wallet.getSharedPreferences(MyApplication.PREFERENCES, Context.MODE_PRIVATE).getString("myToken", ""));

		ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class).setup().get();
		waitFor(() -> ((GridView) charge.findViewById(R.id.gv_charge)).getAdapter().getCount() == 3);
		// Marking the bean as undeposited opens the deposit screen in its pay state, so its
		// confirm button places an order.
		depositOnServer(new DepositBean()).setIs_deposited(0);
		DepositActivity deposit = Robolectric.buildActivity(DepositActivity.class).setup().get();
		waitFor(() -> text(deposit, R.id.tv_amount).equals("99.0"));
		// With the refreshed token expired as well, confirming on each screen must fail with a
		// toast and hide the loading dialog. The toast is reset between screens so the second wait
		// cannot match the first screen's toast.
		server.expire(MyApplication.token);
		for (Activity screen : new Activity[] {charge, deposit}) {
			click(screen, R.id.btn_confirm);
			waitForToast("支付失败");
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			ShadowToast.reset();
		}
	}

	@Test
	public void refusedRefreshClearsLoginAndOpensUserCentre() throws Exception {
		// The server never issued this token, so refreshing it is refused.
		MyApplication.token = "never-issued";
		MyWalletActivity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
		waitFor(wallet::isFinishing);
		Intent next = shadowOf(wallet).getNextStartedActivity();
		assertEquals(UserActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// The default "x" proves the key was written as an empty string, not removed.
		assertEquals("", wallet.getSharedPreferences(MyApplication.PREFERENCES, Context.MODE_PRIVATE).getString("myToken", "x"));
	}

	@Test
	public void depositBeanReadsTheDepositOnlyWhenDeposited() throws Exception {
		DepositBean none = new DepositBean();
		// With is_deposited 0 the nested deposit object is ignored: the amount stays null and the
		// status stays 0 even though both are present.
		none.parseJSON(new JSONObject("{\"is_deposited\":0,\"deposit\":{\"amount\":\"5\",\"status\":1}}"));
		assertNull(none.getAmount());
		assertEquals(0, none.getStatus());
		DepositBean paid = new DepositBean();
		paid.parseJSON(new JSONObject("{\"is_deposited\":1,\"deposit\":{\"amount\":\"99.00\",\"status\":2}}"));
		assertEquals("99.00", paid.getAmount());
		assertEquals(2, paid.getStatus());
		DepositBean missing = new DepositBean();
		// A deposited flag without a deposit object parses without error and leaves the amount
		// null.
		missing.parseJSON(new JSONObject("{\"is_deposited\":1}"));
		assertEquals(1, missing.getIs_deposited());
		assertNull(missing.getAmount());
	}
}
