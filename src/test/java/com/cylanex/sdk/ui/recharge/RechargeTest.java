/*
 * Plays the game's recharge call for a logged-in player and checks the recharge screen. The tests
 * cover what the screen shows, how it settles the pay amount from coupon, promoter money, platform
 * discount, welfare coins, balance and the activity rate, and what follows the pay tap. Tests
 * rewrite the backend's data file through useData before the player exists, and switch pay methods
 * or the activity on and off through backend.setPayStatus. Codes from the game's callback are
 * collected in results. When a test reaches the pay page, the list must stay empty, because only
 * the pay page reports a result there. Amounts are compared as bare numbers taken from the
 * screen's texts.
 */
package com.cylanex.sdk.ui.recharge;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.cylanex.sdk.SdkTestCase;
import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.open.api.OnRechargeResultCallbacks;
import com.cylanex.sdk.open.data.OrderBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.OrderPayUrl;
import com.cylanex.sdk.ui.pay.WebPayActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A game's recharge() for a logged-in player, the price settled on RechargeFragment, paying. */
public class RechargeTest extends SdkTestCase {

    /**
     * Callback codes in arrival order, new for each test instance.
     */
    private final List<Integer> results = new ArrayList<>();

    /** Restarts the stand-in on its data file with this wallet for new accounts, platform discount and activity rate. */
    private void useData(String money, String welfare, String promote, String discount, String eventRate) throws Exception {
        // The wallet values apply to accounts created afterwards, so every caller runs this before
        // loginNewPlayer.
        withData(data -> {
            data.put("wallet", new JSONObject().put("money", money).put("welfare", welfare).put("promote_money", promote));
            // The discount value is in tenths: "9" shows as 9.0 and takes 10% off, and "10" leaves
            // the price as it was (the 6-yuan tests with "10" pay the full 6 minus balance).
            data.getJSONObject("app_discount").put("value", discount);
            // When the player selects the activity, the remaining amount is divided by this rate
            // and rounded up; with "3", 28 becomes 9.34, and with "1" it stays unchanged.
            data.put("moneypay_event_value", eventRate);
        });
    }

    /** The logged-in player received these coupons earlier (in the welfare tab); posted straight to the stand-in. */
    private void receiveCoupons(int... ids) {
        for (int id : ids) {
            // Coupon ids are the backend's: 1 reads 30 minus 5 and 2 reads 100 minus 20 on the
            // screens below.
            post("receiveCoupon", "token", AccountManager.with().getToken(), "coupon_id", String.valueOf(id));
        }
    }

    /** The game's call: recharge(order, callbacks); waits for the pre-order and the settled price. */
    private RechargeFragment recharge(String price) {
        OrderBody order = new OrderBody();
        order.setProductName("元宝礼包");
        order.setProductDesc("60元宝");
        order.setProductPrice(price);
        // A fresh cp number per call keeps each pre-order distinct on the backend.
        order.setCpNumber("CP" + System.nanoTime());
        // The overload from the base class returns only once the pre-order and the settled price
        // are in, so callers can read the amounts at once.
        return recharge(order, new OnRechargeResultCallbacks() {
            @Override
            public void onResult(int code) {
                results.add(code);
            }
        });
    }

    private String payAmount(RechargeFragment fragment) {
        // Keeps only digits and dots, so any currency sign or label around the amount drops out,
        // leaving e.g. "28.00".
        return text(fragment, "recharge_pay_amount").replaceAll("[^0-9.]", "");
    }

    private static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** Waits for the pay page that the last pay started; returns its HTML form. */
    private String awaitPayPage() {
        // The pay page is started from the host activity, so its intent is queued on that
        // activity's shadow.
        await("pay page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebPayActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries a list of pay forms; only the first form's HTML is checked.
        List<OrderPayUrl> forms = intent.getExtras().getParcelableArrayList("order_pay_params");
        return forms.get(0).getResult();
    }

    @Test
    public void rechargeBeforeLoginIsRefused() {
        // register() makes an account without logging it in.
        register();
        // An empty order is enough: the call is refused for the missing login before the order is
        // used.
        YCSDKApi.with().recharge(new OrderBody(), code -> results.add(code));
        settle();
        assertEquals("请先登录", toast());
        // The refusal shows no screen and sends no callback.
        assertNull(shown(RechargeFragment.class));
        assertEquals(Collections.emptyList(), results);
    }

    @Test
    public void rechargeOpensThePayScreenForALoggedInPlayer() {
        loginNewPlayer();
        RechargeFragment fragment = recharge("6");
        assertTrue(text(fragment, "recharge_order_number").startsWith("订单编号:  CP"));
        assertEquals("元宝礼包", text(fragment, "recharge_goods"));
        assertEquals("测试游戏", text(fragment, "recharge_game_name"));
        assertEquals("6.00", text(fragment, "recharge_goods_amount"));
        // The account is new and its wallet has nothing in it here.
        assertEquals("0.00", text(fragment, "recharge_balance"));
        assertEquals("6.00", payAmount(fragment));
        // The third-party pay methods show because something is left to pay; the fully covered
        // order hides them.
        assertTrue(visible(view(fragment, "recharge_third_pay_container")));

        // Closing the screen with its back button sends no result to the game.
        click(fragment, "recharge_back");
        settle();
        assertNull(shown(RechargeFragment.class));
        assertEquals(Collections.emptyList(), results);
    }

    @Test
    public void priceIsSettledWithCouponPromoterMoneyDiscountWelfareBalanceAndActivity() throws Exception {
        // Balance 30, welfare 500 coins, promoter money 10, discount 9 (10% off), activity rate 3.
        useData("30.00", "500", "10.00", "9", "3");
        loginNewPlayer();
        // Discount and activity are both off unless switched on here, for this test only.
        backend.setPayStatus("discountpay", true);
        backend.setPayStatus("moneypay_event", true);
        receiveCoupons(2);
        RechargeFragment fragment = recharge("100");
        // 100 - coupon 20 - promoter money 10 - discount (70 - 70 * 0.9 = 7) - welfare 500/100 - balance 30
        assertEquals("满100.00减20.00", text(fragment, "recharge_coupon_amount"));
        assertTrue(text(fragment, "platform_currency_amount").endsWith("10.00"));
        assertEquals("折扣（9.0折）", text(fragment, "recharge_discount_title"));
        assertTrue(text(fragment, "recharge_discount_amount").endsWith("7.00"));
        assertEquals("500福利币抵扣5.00元", text(fragment, "recharge_welfare_amount"));
        assertTrue(text(fragment, "recharge_balance_amount").endsWith("30.00"));
        assertEquals("28.00", payAmount(fragment));

        // Deselecting the balance adds its 30 back: 28 + 30 = 58.
        click(fragment, "recharge_balance_selector");
        assertEquals("58.00", payAmount(fragment));
        // Deselecting the welfare coins adds 500/100 = 5 back: 58 + 5 = 63.
        click(fragment, "recharge_welfare_selector");
        assertEquals("63.00", payAmount(fragment));
        click(fragment, "recharge_welfare_selector");
        // Reselecting both deductions returns the price to 63 - 5 - 30 = 28.
        click(fragment, "recharge_balance_selector");
        assertEquals("28.00", payAmount(fragment));
        // The activity applies last, to what is left after every deduction.
        click(fragment, "recharge_activity_selector");
        assertEquals("9.34", payAmount(fragment)); // 28 / 3, rounded up

        click(fragment, "recharge_now_pay");
        // The pay page's form carries the amount the screen settled.
        assertTrue(awaitPayPage().contains("应付金额：9.34 元"));
    }

    /** The player closes the pay screen at once, before its pre-order and coupons have come back. */
    @Test
    public void payScreenClosedBeforeItsAnswersCameBack() {
        loginNewPlayer();
        OrderBody order = new OrderBody();
        order.setProductName("元宝礼包");
        order.setProductDesc("60元宝");
        order.setProductPrice("6");
        order.setCpNumber("CP" + System.nanoTime());
        YCSDKApi.with().recharge(order, code -> results.add(code));
        // one main-thread task at a time, up to the screen's first view: its answers have not been handled yet
        long end = System.currentTimeMillis() + 15000;
        // The loop stops as soon as the screen has a view, so any answers queued after that point
        // have not run yet.
        while (shown(RechargeFragment.class) == null || shown(RechargeFragment.class).getView() == null) {
            // A deadline of 15 s fails the test when the screen never appears.
            assertTrue("pay screen", System.currentTimeMillis() < end);
            // When nothing is queued, sleeping gives background requests time to post their
            // answers.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                sleep(1);
            } else {
                // runOneTask runs just the next queued task, unlike settle, which would also
                // handle the answers.
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // The screen is closed before its pre-order and coupon answers are handled.
        click(shown(RechargeFragment.class), "recharge_back");
        sleep(1000); // the answers come back to the closed screen
        // Settling now delivers the late answers; they must neither reopen the screen nor send a
        // callback.
        settle();
        assertNull(shown(RechargeFragment.class));
        assertEquals(Collections.emptyList(), results);
    }

    @Test
    public void playerPicksACouponOrNone() throws Exception {
        loginNewPlayer();
        RechargeFragment fragment = recharge("100");
        // With no coupon received, the row says none is usable and tapping it only shows a toast.
        assertEquals("无可用优惠券", text(fragment, "recharge_coupon_amount"));
        click(fragment, "recharge_coupon_selector");
        assertEquals("没有优惠券可用", toast());
        click(fragment, "recharge_back");

        // Both coupons are received after the first screen is closed; the next screen loads them.
        receiveCoupons(1, 2);
        fragment = recharge("100");
        // The screen preselects the 30-minus-5 coupon, not the larger one: 100 - 5 = 95.
        assertEquals("满30.00减5.00", text(fragment, "recharge_coupon_amount"));
        assertEquals("95.00", payAmount(fragment));
        click(fragment, "recharge_coupon_selector");
        ListView list = view(awaitShown(RechargeCouponListDialog.class), "xt_lv_list");
        // Row 1 is the 100-minus-20 coupon, id 2.
        View second = row(list, 1);
        assertEquals("20", text(second, "xt_tv_jian"));
        assertEquals("满100可用", text(second, "xt_tv_man"));
        // Position 1 with id 1 matches the row taken above.
        list.performItemClick(second, 1, 1);
        settle();
        assertNull(shown(RechargeCouponListDialog.class));
        assertEquals("满100.00减20.00", text(fragment, "recharge_coupon_amount"));
        // After picking the second coupon the price is 100 - 20 = 80.
        assertEquals("80.00", payAmount(fragment));

        click(fragment, "recharge_coupon_selector");
        // Cancelling the dialog clears the chosen coupon; the row then shows the count of usable
        // coupons and the full price returns.
        click(awaitShown(RechargeCouponListDialog.class), "xt_tv_cancel");
        assertEquals("共2张可用", text(fragment, "recharge_coupon_amount"));
        assertEquals("100.00", payAmount(fragment));
    }

    @Test
    public void playerReadsThePlatformActivityRules() {
        loginNewPlayer();
        // With the activity on, the screen shows its title and rules.
        backend.setPayStatus("moneypay_event", true);
        RechargeFragment fragment = recharge("6");
        assertEquals("平台专享活动", text(fragment, "recharge_activity_title"));
        click(fragment, "recharge_activity_describe");
        RechargeActivityDescribeDialog dialog = awaitShown(RechargeActivityDescribeDialog.class);
        // The rules dialog lists nine lines for this data.
        assertEquals(9, ((ListView) view(dialog, "recharge_describe_list_view")).getAdapter().getCount());
        click(dialog, "recharge_describe_confirm");
        settle();
        assertNull(shown(RechargeActivityDescribeDialog.class));
    }

    @Test
    public void playerChoosesWeChatAndPays() {
        loginNewPlayer();
        RechargeFragment fragment = recharge("6");
        // The WeChat method is chosen before paying, so the form must name WeChat.
        click(fragment, "recharge_wechat_pay_method");
        click(fragment, "recharge_now_pay");
        String page = awaitPayPage();
        assertTrue(page.contains("微信支付") && page.contains("应付金额：6.00 元"));
        // Once the pay page has started, the recharge screen closes and the game still has no
        // result.
        settle();
        assertNull(shown(RechargeFragment.class));
        assertEquals(Collections.emptyList(), results);
    }

    /** WeChat stays chosen when a discount changes the price; with Alipay off, WeChat is the one chosen. */
    @Test
    public void chosenPayMethodStaysWhenThePriceChangesAndAlipayOffChoosesWeChat() throws Exception {
        useData("3.00", "0", "0.00", "10", "1");
        loginNewPlayer();
        RechargeFragment fragment = recharge("6");
        // Balance 3 is taken from 6 with no discount ("10"): 3.00.
        assertEquals("3.00", payAmount(fragment));
        click(fragment, "recharge_wechat_pay_method");
        // Deselecting the balance changes the price to 6.00; the chosen WeChat method must survive
        // this change.
        click(fragment, "recharge_balance_selector");
        assertEquals("6.00", payAmount(fragment));
        click(fragment, "recharge_now_pay");
        String page = awaitPayPage();
        assertTrue(page.contains("微信支付") && page.contains("应付金额：6.00 元"));
        settle();

        // With Alipay off, a new screen hides it and picks WeChat itself; the balance is selected
        // again, so 3.00 is due.
        backend.setPayStatus("alipay", false);
        fragment = recharge("6");
        assertFalse(visible(view(fragment, "recharge_alipay_pay_method")));
        click(fragment, "recharge_now_pay");
        page = awaitPayPage();
        assertTrue(page.contains("微信支付") && page.contains("应付金额：3.00 元"));
        assertEquals(Collections.emptyList(), results);
    }

    @Test
    public void orderFullyCoveredByTheBalanceIsPaidWithoutThePayPage() throws Exception {
        // Balance 30 covers the 6 in full, so nothing is left for a third-party method.
        useData("30.00", "0", "0.00", "10", "1");
        loginNewPlayer();
        RechargeFragment fragment = recharge("6");
        assertEquals("0.00", payAmount(fragment));
        assertFalse(visible(view(fragment, "recharge_third_pay_container")));
        // Paying with the balance alone reports 1 to the game directly and starts no pay page.
        click(fragment, "recharge_now_pay");
        await("result", () -> !results.isEmpty());
        assertEquals(Collections.singletonList(1), results);
        assertNull(shadowOf(activity).getNextStartedActivity());
        settle();
        assertNull(shown(RechargeFragment.class));
        // A new screen shows the balance after the paid order: 30 - 6 = 24.00.
        assertEquals("24.00", text(recharge("1"), "recharge_balance"));
    }

    @Test
    public void endedActivityRenewsThePreOrder() {
        loginNewPlayer();
        backend.setPayStatus("moneypay_event", true);
        final RechargeFragment fragment = recharge("6");
        click(fragment, "recharge_activity_selector");
        // The activity ends on the backend after the player selected it, so the pay request meets
        // the ended activity.
        backend.setPayStatus("moneypay_event", false);
        click(fragment, "recharge_now_pay");
        // The screen renews its pre-order and hides the activity row; the toast says the activity
        // is over and no result is sent.
        await("renewed pre-order", () -> !visible(view(fragment, "recharge_activity_container")));
        assertEquals("充值活动已结束", toast());
        assertEquals(Collections.emptyList(), results);
        // A second tap pays the full 6.00 without the activity.
        click(fragment, "recharge_now_pay");
        assertTrue(awaitPayPage().contains("应付金额：6.00 元"));
    }

    @Test
    public void unavailablePayMethodFailsThePayment() {
        loginNewPlayer();
        RechargeFragment fragment = recharge("6");
        click(fragment, "recharge_wechat_pay_method");
        // WeChat is switched off only after the player chose it, so the refusal comes from the pay
        // request and sends 0.
        backend.setPayStatus("wxpay", false);
        click(fragment, "recharge_now_pay");
        await("wechat refused", () -> results.size() == 1);
        assertEquals("支付方式暂不可用，请选择其他支付方式!", toast());

        // Alipay off gives a second 0 with a shorter toast; the screen stays open after both
        // refusals.
        backend.setPayStatus("alipay", false);
        click(fragment, "recharge_alipay_pay_method");
        click(fragment, "recharge_now_pay");
        await("alipay refused", () -> results.size() == 2);
        assertEquals("支付方式暂不可用", toast());
        assertEquals(Arrays.asList(0, 0), results);
        assertTrue(shown(RechargeFragment.class) != null);
    }
}
