/*
 * Checks the lists behind the account tab. Coupons are split into three pages and gifts into two,
 * where a code can be copied. Welfare coins have a sort filter and a note screen, and each list
 * has an empty state for a new player. Tests seed the backend's account_history through withData
 * and history, open a screen from the account tab, then wait for the asynchronous load before
 * reading counts and rows.
 */
package com.cylanex.sdk.ui.account;

import android.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.cylanex.sdk.ui.order.RebateOrderListFragment;
import com.cylanex.sdk.ui.order.RechargeOrderListFragment;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountListsTest extends AccountTestCase {

    /**
     * The shared state view must be visible and carry the list's own empty text, which differs
     * from screen to screen.
     */
    private void assertEmpty(Fragment list, String text) {
        assertEquals(View.VISIBLE, view(list, "state_view_container").getVisibility());
        assertEquals(text, text(list, "state_view_text"));
    }


    @Test
    public void myCouponsInTheirThreeLists() throws Exception {
        // Coupons 1 and 3 have status 0 and coupon 2 has status 1. Only coupon 3 has the earlier
        // close time, so each of the three counts is expected to come out as 1.
        withData(data -> history(data, "coupons", coupon(1, 0, 1924963199), coupon(2, 1, 1924963199), coupon(3, 0, 1704038400)));
        CouponFragment coupons = open(openAccountTab(), "xt_ll_ticket_over", CouponFragment.class);
        // The counts arrive after the load, so the test waits for one of them before reading the
        // others.
        await("counts", () -> text(coupons, "xt_tv_expired_count").equals("1"));
        assertEquals("1", text(coupons, "xt_tv_unused_count"));
        assertEquals("1", text(coupons, "xt_tv_used_count"));
        // The pages come back in the pager's order and are matched below against the unused, used
        // and expired labels.
        List<CouponListFragment> lists = pages(coupons, CouponListFragment.class);
        String[] status = {"未使用", "已使用", "已过期"};
        for (int i = 0; i < 3; i++) {
            ListView list = view(lists.get(i), "refresh_list_view");
            assertEquals(1, count(list));
            assertEquals(status[i], text(row(list, 0), "xt_tv_coupon_status"));
        }
        // The condition text is built from the seeded startfee of 30.
        assertEquals("满30可用", text(row(view(lists.get(0), "refresh_list_view"), 0), "xt_tv_coupon_condition"));
        // Tapping the expired tab selects its label and clears the unused one.
        tap(coupons, "xt_ll_expired");
        assertTrue(view(coupons, "xt_tv_expired").isSelected());
        assertFalse(view(coupons, "xt_tv_unused").isSelected());
    }

    /**
     * Uses the id for both id and coupon_id and as the name suffix; the other fields are fixed.
     */
    private static JSONObject coupon(int id, int status, long closeTime) throws Exception {
        return new JSONObject().put("id", id).put("coupon_id", id).put("name", "满减券" + id).put("amount", "5")
                .put("startfee", "30").put("range", "本游戏全部商品").put("expire", "领取后30天有效")
                .put("closetime", closeTime).put("status", status);
    }

    @Test
    public void myGiftsInTheirTwoListsAndCopyingACode() throws Exception {
        // Gift 12 ends later than gift 13, so one lands on each of the two pages.
        withData(data -> history(data, "gifts", gift(12, "2030-12-31 23:59:59"), gift(13, "2024-01-31 23:59:59")));
        GiftFragment gifts = open(openAccountTab(), "xt_rl_gift_over", GiftFragment.class);
        await("counts", () -> text(gifts, "xt_tv_used_count").equals("1"));
        assertEquals("1", text(gifts, "xt_tv_expired_count"));
        List<GiftListFragment> lists = pages(gifts, GiftListFragment.class);
        ListView valid = view(lists.get(0), "refresh_list_view");
        assertEquals(1, count(valid));
        View row = row(valid, 0);
        // The row shows the key behind a label prefix, while the clipboard gets the bare key.
        assertEquals("礼包码:KEY12", text(row, "xt_tv_gift_code"));
        view(row, "xt_tv_gift_copy").performClick();
        assertEquals("礼包码复制成功!", toast());
        assertEquals("KEY12", clipboard());
        tap(gifts, "xt_ll_expired");
        ListView expired = view(lists.get(1), "refresh_list_view");
        assertEquals(1, count(expired));
        assertEquals("礼包码:KEY13", text(row(expired, 0), "xt_tv_gift_code"));
    }

    private static JSONObject gift(int id, String end) throws Exception {
        return new JSONObject().put("id", id).put("name", "礼包" + id).put("gamename", "星海演示")
                .put("icon", "{host}/files/gift.png").put("content", "金币x5000").put("starttime", "2024-01-01 00:00:00")
                .put("endtime", end).put("key", "KEY" + id);
    }

    @Test
    public void welfareCoinsShowBalanceRecordsAndNote() throws Exception {
        // Sets the welfare balance to 200 and seeds two records, of types 1 and 2.
        withData(data -> {
            data.getJSONObject("wallet").put("welfare", "200");
            history(data, "welfare_log",
                    new JSONObject().put("id", 1).put("amount", "300").put("type", "1").put("title", "活动奖励"),
                    new JSONObject().put("id", 2).put("amount", "100").put("type", "2").put("title", "购买钻石"));
        });
        AccountFragment account = openAccountTab();
        WelfareCoinFragment coins = open(account, "xt_ll_welfare_currency", WelfareCoinFragment.class);
        // The balance is shown with two decimals, so 200 becomes 200.00.
        await("balance", () -> text(coins, "xt_tv_over").equals("200.00"));
        ListView list = view(coins, "xt_wallet_list");
        assertEquals(2, count(list));
        tap(coins, "welfare_coin_sort");
        // Row 2 of the sort popup filters to expenses, which leaves one of the two records and
        // sets the condition label to 支出.
        clickRow(view(latestPopup().getContentView(), "popwind_sort_list"), 2);
        await("expenses", () -> count(list) == 1);
        assertEquals("支出", text(coins, "xt_tv_condition"));

        // The note screen hides the coin container while it is open, and going back shows the
        // container again.
        WelfareCoinNoteFragment note = open(coins, "xt_tv_text", WelfareCoinNoteFragment.class);
        assertEquals(View.GONE, view(coins, "welfare_coin_container").getVisibility());
        back(note, "welfare_coin_toolbar");
        assertNull(shown(WelfareCoinNoteFragment.class));
        assertEquals(View.VISIBLE, view(coins, "welfare_coin_container").getVisibility());
    }

    @Test
    public void aNewPlayersListsShowTheirEmptyState() {
        AccountFragment account = openAccountTab();
        WalletFragment wallet = open(account, "xt_ll_wallet_over", WalletFragment.class);
        assertEmpty(wallet, "暂无明细");
        back(wallet, "wallet_toolbar");
        WelfareCoinFragment coins = open(account, "xt_ll_welfare_currency", WelfareCoinFragment.class);
        assertEmpty(coins, "暂无数据");
        back(coins, "welfare_coin_toolbar");
        CouponFragment coupons = open(account, "xt_ll_ticket_over", CouponFragment.class);
        assertEmpty(pages(coupons, CouponListFragment.class).get(0), "暂无未使用优惠券");
        // With no unused coupons, the unused count is hidden rather than shown as 0.
        assertEquals(View.GONE, view(coupons, "xt_tv_unused_count").getVisibility());
        back(coupons, "coupon_toolbar");
        GiftFragment gifts = open(account, "xt_rl_gift_over", GiftFragment.class);
        assertEmpty(pages(gifts, GiftListFragment.class).get(0), "暂无数据");
        back(gifts, "gift_toolbar");
        RechargeOrderListFragment orders = open(account, "xt_ll_order_over", RechargeOrderListFragment.class);
        assertEmpty(orders, "暂无订单");
        back(orders, "recharge_order_toolbar");
        RebateOrderListFragment rebates = open(account, "xt_rl_act_record_over", RebateOrderListFragment.class);
        assertEmpty(rebates, "暂无数据");
        back(rebates, "rebate_order_list_toolbar");
        // Once every screen has been closed with its toolbar back button, the account scroll view
        // is visible again.
        assertEquals(View.VISIBLE, view(account, "xt_sv_account").getVisibility());
    }

    @Test
    public void myGiftsAnsweredWithoutDataShowTheEmptyState() {
        AccountFragment account = openAccountTab();
        // The gift list request is answered without data. The first page must still fall back to
        // its empty state, which appears only after that answer, hence the wait.
        backend.withoutData("getMyGiftList");
        GiftFragment gifts = open(account, "xt_rl_gift_over", GiftFragment.class);
        GiftListFragment valid = pages(gifts, GiftListFragment.class).get(0);
        await("empty state", () -> view(valid, "state_view_container").getVisibility() == View.VISIBLE);
        assertEmpty(valid, "暂无数据");
    }
}
