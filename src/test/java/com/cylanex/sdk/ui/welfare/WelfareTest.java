/*
 * Opens the welfare tab of the float menu and checks its four sub tabs against the backend's data
 * file: coupons, gifts, rebate activities and trades. The tab pager and coupon parsing are also
 * tested on their own. Each path starts with a new logged-in player through openWelfare, with an
 * optional paid order, and the openTab helpers wait for the sub tab's fragment and settle. Rows
 * are read through row(), which lays out the list at a fixed size so its row views exist. The
 * backend keeps received coupons and gifts, so reopening the menu shows them as received. Links
 * into the companion app are checked by the intents they start.
 */
package com.cylanex.sdk.ui.welfare;

import android.app.Fragment;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cylanex.sdk.SdkTestCase;
import com.cylanex.sdk.core.widget.viewpager.FragmentPageAdapter;
import com.cylanex.sdk.core.widget.viewpager.ViewPager;
import com.cylanex.sdk.core.widget.wheelview.OptionWheelView;
import com.cylanex.sdk.core.widget.wheelview.TimeWheelView;
import com.cylanex.sdk.core.widget.wheelview.WheelView;
import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.ui.common.MsgAlertDialog;
import com.cylanex.sdk.ui.common.TimeSelectorDialog;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.DiscountList;

import org.json.JSONException;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WelfareTest extends SdkTestCase {

    /** The counters of the four tabs come from getWelfareCount (data file: 2 coupons, 3 gifts, 1 activity, 1 trade). */
    @Test
    public void welfareTabsShowTheirCounters() {
        // null means the player buys nothing first.
        WelfareFragment welfare = openWelfare(null);
        // The counters arrive after the tab opens; they become visible only then.
        await("counters", () -> view(welfare, "xt_tv_discount_count").getVisibility() == View.VISIBLE);
        assertEquals("2", text(welfare, "xt_tv_discount_count"));
        assertEquals("3", text(welfare, "xt_tv_gift_count"));
        assertEquals("1", text(welfare, "xt_tv_active_count"));
        assertEquals("1", text(welfare, "xt_tv_transaction_count"));
        // No new-item dot shows for coupons or gifts with this data.
        assertEquals(View.GONE, view(welfare, "xt_iv_coupon_dot").getVisibility());
        assertEquals(View.GONE, view(welfare, "xt_iv_gift_dot").getVisibility());
    }

    /** The tabs' pager set up in another order: its page limit before its adapter, and an adapter with no pages yet. */
    @Test
    public void pagerTakesItsLimitFirstAndAnAdapterWithoutPages() {
        // The pager is built alone as the activity's content, outside the welfare screen.
        ViewPager pager = new ViewPager(activity, null);
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        // The page limit is set before any adapter, the reverse of the usual order.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(new FragmentPageAdapter(activity.getFragmentManager()));
        // Moving to item 1 of an adapter with no pages must neither throw nor add a page.
        pager.setCurrentItem(1, false);
        settle();
        assertEquals(0, pager.getChildCount());
    }

    /** Each coupon of the list keeps the games it is for. */
    @Test
    public void discountListKeepsTheGamesOfEachCoupon() throws JSONException {
        // format parses a whole response body; game_ids stays the comma-joined string it was sent
        // as.
        List<DiscountList> coupons = DiscountList.format("{\"code\":200,\"msg\":\"\",\"data\":"
                + "[{\"id\":1,\"name\":\"新人满减券\",\"game_ids\":\"1001,1002\"}]}").getData();
        assertEquals("1001,1002", coupons.get(0).getGame_ids());
    }

    /** A coupon row leads to the companion app's game page. */
    @Test
    public void discountDetailOpensTheCompanionApp() {
        DiscountListFragment discounts = openTab("xt_layout_discount", DiscountListFragment.class);
        // Row 1 is the coupon for game 1001, which ends the link below.
        tapRow(discounts, "refresh_list_view", 1);
        MsgAlertDialog alert = awaitShown(MsgAlertDialog.class);
        assertEquals("前往APP查看更多优惠", text(alert, "msg_alert_message"));
        click(alert, "msg_alert_confirm");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The link goes to the app's game page carrying this package, then the game id.
        assertTrue(intent.getDataString(), intent.getDataString().contains("/gamedetails?user_package_name="));
        assertTrue(intent.getDataString().endsWith("&game_id=1001"));
    }

    /** A gift's detail, received there and its code copied. */
    @Test
    public void giftDetailReceivesTheGift() {
        GameGiftListFragment gifts = openTab("xt_layout_gift", GameGiftListFragment.class);
        // Row 2 is the weekly gift, the second gift of the free section.
        tapRow(gifts, "refresh_list_view", 2);
        GameGiftDetailFragment detail = awaitShown(GameGiftDetailFragment.class);
        assertEquals("每周礼包", text(detail, "xt_gift_name"));
        assertEquals("金币x2000", text(detail, "xt_gift_content"));
        assertEquals("有效期 至2030-12-31 23:59:59", text(detail, "xt_gift_period"));
        click(detail, "xt_gift_receive");
        // Receiving opens the code dialog, and the detail behind it shows its copy button at once.
        GiftReceiveAlertDialog dialog = awaitShown(GiftReceiveAlertDialog.class);
        assertEquals(View.VISIBLE, view(detail, "xt_gift_copy").getVisibility());
        click(dialog, "xt_gift_receive");
        // The copy button on the detail copies the code and confirms with a toast.
        click(detail, "xt_gift_copy");
        assertEquals("礼包码复制成功!", toast());
    }

    /**
     * The coupons are listed and one is received; the gifts are listed in their two sections, a free
     * one is received and its code copied. Each is received once: the stand-in keeps them, so the lists show them as
     * received.
     */
    @Test
    public void couponAndGiftAreReceivedOnlyOnce() {
        DiscountListFragment discounts = openTab("xt_layout_discount", DiscountListFragment.class);
        // Row 0 is the 30-minus-5 coupon, not yet received.
        View coupon = row(discounts, "refresh_list_view", 0);
        assertEquals("5", text(coupon, "xt_tv_discount_denomination"));
        assertEquals("满30可用", text(coupon, "xt_tv_use_condition"));
        assertEquals("新人满减券", text(coupon, "xt_tv_discount_name"));
        assertEquals("立即领取", text(coupon, "xt_tv_status"));
        // The coupon's own receive area is tapped, not the row, which would open the detail.
        view(coupon, "rlStart").performClick();
        await("received", () -> "领取优惠券成功!".equals(toast()));
        // After receiving, the row is rebuilt with the received status.
        assertEquals("已领取", text(row(discounts, "refresh_list_view", 0), "xt_tv_status"));
        // A second receive of the same coupon is refused by the backend.
        view(row(discounts, "refresh_list_view", 0), "rlStart").performClick();
        await("refused", () -> "您已领取过该优惠券".equals(toast()));

        // The gift list is taken without tapping the gift tab.
        GameGiftListFragment gifts = shown(GameGiftListFragment.class);
        // Row 0 carries the first section's title; row 1 carries the free section's title and its
        // first gift.
        assertEquals("充值礼包", text(row(gifts, "refresh_list_view", 0), "xt_tv_title"));
        View free = row(gifts, "refresh_list_view", 1);
        assertEquals("免费礼包", text(free, "xt_tv_title"));
        assertEquals("新手礼包", text(free, "xt_gift_name"));
        assertEquals("100%", text(free, "xt_gift_last"));
        view(free, "xt_gift_receive").performClick();
        GiftReceiveAlertDialog dialog = awaitShown(GiftReceiveAlertDialog.class);
        // The received code is twelve capital letters or digits.
        assertTrue(text(dialog, "xt_gift_code").matches("礼包码 [A-Z0-9]{12}"));
        click(dialog, "xt_gift_receive");
        assertEquals("礼包码复制成功!", toast());
        // The row now offers copying in place of receiving.
        assertEquals(View.VISIBLE, view(row(gifts, "refresh_list_view", 1), "xt_gift_copy").getVisibility());
        // Hiding and reopening the menu rebuilds the lists from the backend, which kept both
        // receipts.
        YCSDKApi.with().showMenu(false);
        settle();
        gifts = openTab(openMenu(), "xt_layout_gift", GameGiftListFragment.class);
        View row = row(gifts, "refresh_list_view", 1);
        // The received gift's receive button is INVISIBLE, not GONE, and its copy button shows.
        assertEquals(View.INVISIBLE, view(row, "xt_gift_receive").getVisibility());
        assertEquals(View.VISIBLE, view(row, "xt_gift_copy").getVisibility());
        assertEquals("已领取", text(row(shown(DiscountListFragment.class), "refresh_list_view", 0), "xt_tv_status"));
        tapRow(gifts, "refresh_list_view", 1);
        GameGiftDetailFragment detail = awaitShown(GameGiftDetailFragment.class);
        assertEquals(View.INVISIBLE, view(detail, "xt_gift_receive").getVisibility());
        // For a received gift, the detail shows the twelve-character code in this field.
        assertTrue(text(detail, "xt_game_name").matches("[A-Z0-9]{12}"));
    }

    /** A gift whose answer carries no surplus is listed with the others, without a surplus. */
    @Test
    public void giftWithoutSurplusIsListed() throws Exception {
        // Only the second free gift loses its surplus; the first keeps its own.
        withData(data -> data.getJSONObject("gifts").getJSONArray("free_gift").getJSONObject(1).remove("surplus"));
        GameGiftListFragment gifts = openTab("xt_layout_gift", GameGiftListFragment.class);
        View row = row(gifts, "refresh_list_view", 2);
        assertEquals("每周礼包", text(row, "xt_gift_name"));
        // The row lists the gift with an empty surplus text, while row 1 still shows its 100%.
        assertEquals("", text(row, "xt_gift_last"));
        assertEquals("100%", text(row(gifts, "refresh_list_view", 1), "xt_gift_last"));
    }

    /** The rebate activities, one running with its apply button. */
    @Test
    public void rebateActivitiesAreListed() {
        ActivityListFragment activities = openTab("xt_layout_active", ActivityListFragment.class);
        View row = row(activities, "refresh_list_view", 0);
        // The title joins the activity's two names with a bar.
        assertEquals("单日充值返利|充值返利", text(row, "txtActivityTitle"));
        assertEquals("进行中", text(row, "txtActivityStatus"));
        assertEquals("申请返利", text(row, "txtApplyType"));
        // The running activity's apply button is enabled.
        assertTrue(view(row, "txtApplyType").isEnabled());
    }

    /** An activity's detail, its page in the web view, and the apply button opening the form inside it. */
    @Test
    public void rebateDetailShowsTheActivity() {
        ActivityListFragment activities = openTab("xt_layout_active", ActivityListFragment.class);
        tapRow(activities, "refresh_list_view", 0);
        RebateDetailFragment detail = awaitShown(RebateDetailFragment.class);
        assertEquals("进行中", text(detail, "txtActivityStatus"));
        assertEquals("活动时间：2024-01-01-2030-12-31", text(detail, "txtActivityTime"));
        assertEquals("发放方式：申请发放", text(detail, "txtDistributionMethod"));
        assertEquals("奖励选择：钻石", text(detail, "txtRewardSelect"));
        // The detail adds its web view as the frame's first child.
        WebView web = (WebView) ((FrameLayout) view(detail, "frameWebview")).getChildAt(0);
        assertEquals(backend.host() + "/files/activity-21.html", shadowOf(web).getLastLoadedUrl());
        click(detail, "btnApplyRebate");
        RebateApplyFragment apply = awaitShown(RebateApplyFragment.class);
        // The apply form opens as a child of the detail.
        assertSame(detail, apply.getParentFragment());
    }

    /** A player who paid 30 today applies for the rebate, choosing the secondary account and the date. */
    @Test
    public void rebateIsAppliedFor() {
        // The player pays 30 before opening the menu, so the form has an amount to find.
        WelfareFragment welfare = openWelfare("30");
        RebateApplyFragment apply = openApplyForm(welfare);
        assertEquals("测试游戏", text(apply, "txtGameName"));
        // The first secondary account is filled in once the account list has loaded.
        await("account", () -> "小号一".equals(text(apply, "txtTrumpet")));
        click(apply, "txtTrumpet");
        SecondaryAccountSelectorDialog accounts = awaitShown(SecondaryAccountSelectorDialog.class);
        OptionWheelView wheel = view(accounts, "account_wheel_view");
        // The first column's row at index 2 shows the account.
        assertEquals("小号一", ((TextView) wheel.getFirstWheelView().getChildAt(2)).getText().toString());
        click(accounts, "selector_confirm");
        chooseDate(apply, true);
        // Expected date: the day before today, unless today is the 1st, when chooseDate leaves the
        // wheel alone; e.g. on the 15th the form reads the 14th.
        Calendar day = Calendar.getInstance();
        if (day.get(Calendar.DAY_OF_MONTH) > 1) {
            day.add(Calendar.DAY_OF_MONTH, -1);
        }
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()), text(apply, "txtRechargeTime"));
        // The amount is fetched after the date is chosen; here it reads 30.00.
        await("amount", () -> "30.00".equals(text(apply, "txtRechargeMoney")));
        type(apply, "editGameZone", "S1 星河");
        type(apply, "editRoleName", "战士");
        type(apply, "editRoleId", "10086");
        click(apply, "btnNowApply");
        await("applied", () -> "申请已提交，请耐心等待审核".equals(toast()));
        // Submitting closes the form and shows the welfare container again.
        assertNull(shown(RebateApplyFragment.class));
        assertEquals(View.VISIBLE, view(welfare, "welfare_container").getVisibility());
    }

    /** The rebate form's checks in their order (account, zone, role name, role id, time, amount). */
    @Test
    public void rebateFormChecksItsFields() {
        WelfareFragment welfare = openWelfare(null);
        click(welfare, "xt_layout_active");
        view(row(shown(ActivityListFragment.class), "refresh_list_view", 0), "txtApplyType").performClick();
        // the form at once, before its secondary-account list has come back: nothing chosen, nothing to choose from
        welfare.getChildFragmentManager().executePendingTransactions();
        RebateApplyFragment apply = shown(RebateApplyFragment.class);
        view(apply, "btnNowApply").performClick();
        assertEquals("请选择充值小号", toast());
        view(apply, "txtTrumpet").performClick();
        // With no list yet, opening the account selector fails with a toast.
        assertEquals("获取小号列表失败!", toast());
        // Once the list arrives, the first account is chosen, and the next check is the zone.
        await("account", () -> "小号一".equals(text(apply, "txtTrumpet")));
        click(apply, "btnNowApply");
        assertEquals("请正确填写充值所在区服", toast());
        // A zone of spaces is refused the same as an empty one.
        type(apply, "editGameZone", "  ");
        click(apply, "btnNowApply");
        assertEquals("请正确填写充值所在区服", toast());
        type(apply, "editGameZone", "S1");
        click(apply, "btnNowApply");
        assertEquals("请输入游戏内角色名称", toast());
        type(apply, "editRoleName", "战士");
        click(apply, "btnNowApply");
        assertEquals("请输入游戏内角色专属ID", toast());
        type(apply, "editRoleId", "10086");
        click(apply, "btnNowApply");
        assertEquals("请选择充值时间", toast());
        // Today's date with no payment gives an amount of 0.00, the last check to fail.
        chooseDate(apply, false);
        await("amount", () -> "0.00".equals(text(apply, "txtRechargeMoney")));
        click(apply, "btnNowApply");
        assertEquals("充值金额不能为0", toast());
        // Every failed check leaves the form open.
        assertNotNull(shown(RebateApplyFragment.class));
    }

    /** The trades; a row and the bottom button lead to the companion app. */
    @Test
    public void tradesLeadToTheCompanionApp() {
        TradeListFragment trades = openTab("xt_layout_transaction", TradeListFragment.class);
        // Row 0 is trade 31, whose id and number end the link.
        tapRow(trades, "trade_list_view", 0);
        MsgAlertDialog alert = awaitShown(MsgAlertDialog.class);
        assertEquals("前往APP查看更多交易", text(alert, "msg_alert_message"));
        click(alert, "msg_alert_confirm");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.getDataString(), intent.getDataString().contains("/commoditydetails?user_package_name="));
        assertTrue(intent.getDataString().endsWith("&order_id=31&ordernumber=TD2024010100001"));
        // Settling closes the first dialog before the bottom button opens another.
        settle();
        click(trades, "trade_bottom_button");
        click(awaitShown(MsgAlertDialog.class), "msg_alert_confirm");
        intent = shadowOf(activity).getNextStartedActivity();
        // The bottom button opens the app's main screen on tab "2", sent as a string extra.
        assertEquals("com.youcsy.gameapp.ui.activity.MainActivity", intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("tabPosition"));
    }

    // ---------------------------------------------------------------- the player's way there

    /**
     * A new player logs in, (optionally buys something for this amount, paid), opens the menu from the float ball
     * and taps the welfare tab.
     */
    private WelfareFragment openWelfare(String paid) {
        loginNewPlayer();
        // A non-null amount means the player pays that much before opening the menu.
        if (paid != null) {
            pay(paid);
        }
        return openMenu();
    }

    /** The float ball's tap, then the welfare tab. */
    private WelfareFragment openMenu() {
        WelfareFragment welfare = openMenuTab("menu_tab_welfare", WelfareFragment.class);
        // Settling lets the welfare tab's first requests come back before a test reads it.
        settle();
        return welfare;
    }

    private <T extends Fragment> T openTab(String tab, Class<T> type) {
        // Each call starts with a new logged-in player and a freshly opened menu.
        return openTab(openWelfare(null), tab, type);
    }

    private <T extends Fragment> T openTab(WelfareFragment welfare, String tab, Class<T> type) {
        click(welfare, tab);
        // Waits for the sub tab's fragment, then settles so its first list request has come back.
        T fragment = awaitShown(type);
        settle();
        return fragment;
    }

    private RebateApplyFragment openApplyForm(WelfareFragment welfare) {
        click(welfare, "xt_layout_active");
        // Tapping the first activity's apply button opens the form without the detail.
        view(row(shown(ActivityListFragment.class), "refresh_list_view", 0), "txtApplyType").performClick();
        return awaitShown(RebateApplyFragment.class);
    }

    /** The game's purchase (its pre-order request) for this amount, then paid at the payment provider. */
    private void pay(String amount) {
        // The pre-order is posted directly with the player's token and uid; the order number from
        // its answer is then marked paid on the backend.
        backend.markPaid(post("createAdvancePaymentOrder", "token", AccountManager.with().getToken(),
                "uid", AccountManager.with().getUid(), "cpnumber", "CP" + System.nanoTime(), "goods_name", "钻石",
                "goods_desc", "钻石x300", "orderamount", amount).optString("ordernumber"));
    }

    /** Opens the date selector; with earlier, taps the day row above the chosen one (the day before, unless the 1st). */
    private void chooseDate(RebateApplyFragment apply, boolean earlier) {
        // Tapping the time field opens the date selector.
        click(apply, "txtRechargeTime");
        TimeSelectorDialog dialog = awaitShown(TimeSelectorDialog.class);
        assertEquals("请选择充值时间", text(dialog, "selector_title"));
        if (earlier) {
            TimeWheelView time = view(dialog, "time_wheel_view");
            // Child 2 of the time wheel is taken as its day column.
            WheelView days = (WheelView) time.getChildAt(2);
            // Row height comes from the first row's layout params, so the tap lands in the same
            // row whatever the height: with 60 px rows, y = 90, the middle of the second row.
            float rowHeight = days.getChildAt(0).getLayoutParams().height;
            // On the 1st there is no earlier day in the month, so the wheel is left on today.
            if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) > 1) {
                days.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, rowHeight * 1.5F, 0));
                days.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, rowHeight * 1.5F, 0));
            }
        }
        click(dialog, "selector_confirm");
        // Confirming always fills the time field.
        assertFalse(text(apply, "txtRechargeTime").isEmpty());
    }

    // ---------------------------------------------------------------- list rows

    private View row(Fragment fragment, String listId, int position) {
        ListView list = view(fragment, listId);
        // Waits until the adapter has the position, since lists load after their tab opens.
        await("row " + position, () -> list.getAdapter().getCount() > position);
        // the rows as the list lays them out (the pages of the tab pager have no size of their own here)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // Child views are indexed from the first visible row, so the position is shifted by it.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void tapRow(Fragment fragment, String listId, int position) {
        ListView list = view(fragment, listId);
        // Passes the adapter's own item id, as a real tap would.
        list.performItemClick(row(fragment, listId, position), position, list.getAdapter().getItemId(position));
        // Settling lets whatever the tap opened appear.
        settle();
    }
}
