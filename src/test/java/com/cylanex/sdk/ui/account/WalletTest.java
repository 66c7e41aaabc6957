/*
 * Tests the wallet screen and platform-coin top-up. seedWallet writes a balance and a record
 * history into the backend's data before the wallet opens. The tests then check the balance,
 * filtering through the sort popup, paging twenty records at a time with pull-to-load and refresh,
 * and an expired token on refresh. One test runs a full top-up: it builds WebPayActivity from the
 * started intent, and drives the page's JavaScript interface by reflection through call.
 */
package com.cylanex.sdk.ui.account;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.core.widget.refresh.RefreshViewLayout;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.model.WalletRecord;
import com.cylanex.sdk.ui.menu.MenuFragment;
import com.cylanex.sdk.ui.pay.WebPayActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WalletTest extends AccountTestCase {

    /** A new account's wallet history in the stand-in's data file: n records, even ones income, odd ones expense. */
    private void seedWallet(final int n) throws Exception {
        withData(data -> {
            // Record i gets id and amount i + 1, and alternates between type '1' and '2' with
            // matching type names. Five records therefore give three of type '1' (i = 0, 2, 4) and
            // two of type '2'.
            JSONObject[] log = new JSONObject[n];
            for (int i = 0; i < n; i++) {
                String type = i % 2 == 0 ? "1" : "2";
                log[i] = new JSONObject().put("id", i + 1).put("amount", (i + 1) + ".00").put("type", type)
                        .put("title", "记录" + (i + 1)).put("createtime", "2024-06-01 10:00:00")
                        .put("type_name", i % 2 == 0 ? "收入" : "支出");
            }
            // openWallet waits until this balance string shows, and the first test reads it back
            // as 120.00.
            data.getJSONObject("wallet").put("money", "120.00");
            history(data, "money_log", log);
        });
    }

    private WalletFragment openWallet() {
        WalletFragment wallet = open(openAccountTab(), "xt_ll_wallet_over", WalletFragment.class);
        // The balance loads asynchronously, so the wallet counts as open only once its balance
        // text is non-empty.
        await("balance", () -> !text(wallet, "xt_tv_over").isEmpty());
        return wallet;
    }

    /** The player opens the sort window and picks one of 全部/收入/支出. */
    private void sort(WalletFragment wallet, int position) {
        tap(wallet, "wallet_sort");
        // The sort window is a PopupWindow, found as the latest popup. Its list row at the given
        // position is clicked, and settle lets the filtered list reload before the caller counts
        // rows.
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        clickRow(view(popup.getContentView(), "popwind_sort_list"), position);
        settle();
    }

    @Test
    public void walletShowsBalanceAndSortsRecords() throws Exception {
        seedWallet(5);
        WalletFragment wallet = openWallet();
        ListView list = view(wallet, "xt_wallet_list");
        assertEquals("120.00", text(wallet, "xt_tv_over"));
        assertEquals(5, count(list));
        assertEquals("记录1", text(row(list, 0), "xt_tv_record_title"));

        sort(wallet, 1);
        assertEquals("收入", text(wallet, "xt_tv_condition"));
        // The income filter keeps the three even-indexed records, and every one of them must be of
        // type '1'.
        assertEquals(3, count(list));
        for (int i = 0; i < count(list); i++) {
            assertEquals("1", ((WalletRecord) list.getAdapter().getItem(i)).getType());
        }
        sort(wallet, 2);
        assertEquals("支出", text(wallet, "xt_tv_condition"));
        assertEquals(2, count(list));
        assertEquals("2", ((WalletRecord) list.getAdapter().getItem(0)).getType());
        sort(wallet, 0);
        assertEquals("全部", text(wallet, "xt_tv_condition"));
        assertEquals(5, count(list));
    }

    @Test
    public void walletRecordsPageAndRefresh() throws Exception {
        seedWallet(25);
        WalletFragment wallet = openWallet();
        ListView list = view(wallet, "xt_wallet_list");
        RefreshViewLayout layout = view(wallet, "xt_wallet_spring");
        // The refresh layout's third child is the footer, whose text tells when there is nothing
        // more to load.
        TextView footer = (TextView) layout.getChildAt(2);
        // Twenty-five records come twenty to a page. The first load-more pull brings the other
        // five, a second pull adds nothing, and a third shows the no-more-data footer.
        assertEquals(20, count(list));

        pull(layout, false);
        await("page 2", () -> count(list) == 25);
        pull(layout, false);
        settle();
        assertEquals(25, count(list));
        pull(layout, false);
        assertEquals("没有更多数据了", footer.getText().toString());

        // A refresh returns to page one only, so the count drops from 25 to 20 with 记录1 first;
        // page two can then be loaded again.
        pull(layout, true);
        await("refreshed to page 1", () -> count(list) == 20);
        assertEquals("记录1", ((WalletRecord) list.getAdapter().getItem(0)).getTitle());
        pull(layout, false);
        await("page 2 again", () -> count(list) == 25);
    }

    @Test
    public void anExpiredTokenWhileRefreshingAsksToLogInAgain() throws Exception {
        seedWallet(3);
        WalletFragment wallet = openWallet();
        // Tokens expire after the wallet is open, so the refresh is the request that meets the
        // expired login. The token dialog appears and the menu is closed.
        backend.expireTokens();
        pull(view(wallet, "xt_wallet_spring"), true);
        awaitShown(TokenExceedAlertDialog.class);
        assertNull(shown(MenuFragment.class));
    }

    @Test
    public void topUpPlatformCoinsThroughWebPay() throws Exception {
        AccountFragment account = openAccountTab();
        WalletFragment wallet = open(account, "xt_ll_wallet_over", WalletFragment.class);
        WalletRechargeFragment recharge = open(wallet, "xt_tv_pay", WalletRechargeFragment.class);
        // The quick-amount grid loads asynchronously, with 6.00 as the first amount. A new account
        // shows a 0.00 balance, and the grid row at position 1 selects 30.00.
        await("quick amounts", () -> text(recharge, "xt_tv_amount").equals("6.00"));
        assertEquals("0.00", text(recharge, "xt_tv_current_balance"));
        clickRow(view(recharge, "xt_recharge_gird_view"), 1);
        assertEquals("30.00", text(recharge, "xt_tv_amount"));
        tap(recharge, "xt_tv_pay");

        final Intent[] started = new Intent[1];
        // The pay page starts asynchronously, so this polls the application's started activities
        // until an intent appears. The test then builds WebPayActivity from that intent.
        await("pay page", () -> (started[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        WebPayActivity pay = Robolectric.buildActivity(WebPayActivity.class, started[0]).setup().get();
        WebView web = pay.findViewById(ResHelper.getId(pay, "web_pay_content"));
        // The order number is read from the HTML the WebView loaded, as the word characters after
        // the order label. It is marked paid on the backend before the page reports success.
        Matcher number = Pattern.compile("订单号：(\\w+)").matcher(shadowOf(web).getLastLoadData().data);
        assertTrue(number.find());

        backend.markPaid(number.group(1));
        // The interface object is the one registered under the name 'android'. Calling payRes with
        // code 1 and then payResConfirm does what the page's script does after a payment, which
        // closes the recharge screen and finishes the pay activity.
        Object page = shadowOf(web).getJavascriptInterface("android");
        call(page, "payRes", "{\"code\":1,\"msg\":\"支付成功\"}");
        call(page, "payResConfirm");
        await("back to the wallet", () -> shown(WalletRechargeFragment.class) == null);
        assertTrue(pay.isFinishing());
        // Both the wallet and the account tab must show the new balance without being reopened.
        await("wallet balance", () -> text(wallet, "xt_tv_over").equals("33.00"));
        await("account balance", () -> text(account, "xt_tv_overage").equals("33.00"));
        ListView list = view(wallet, "xt_wallet_list");
        await("wallet records", () -> count(list) == 1); // reloaded by its own request, apart from the balance
        assertEquals("平台币充值", ((WalletRecord) list.getAdapter().getItem(0)).getTitle());
    }

    /** The quick amounts answered without data: amounts typed (a lone point first) leave nothing to pay for. */
    @Test
    public void topUpWithoutQuickAmounts() {
        AccountFragment account = openAccountTab();
        backend.withoutData("walletRechargeList");
        WalletFragment wallet = open(account, "xt_ll_wallet_over", WalletFragment.class);
        WalletRechargeFragment recharge = open(wallet, "xt_tv_pay", WalletRechargeFragment.class);
        // When walletRechargeList answers without data, the grid is empty. Typed amounts are shown
        // with two decimals: '.' as 0.00 and '.5' as 0.50. Submitting still asks for an amount,
        // and no pay activity is started.
        assertEquals(0, ((GridView) view(recharge, "xt_recharge_gird_view")).getAdapter().getCount());
        type(recharge, "xt_et_amount", ".");
        assertEquals("0.00", text(recharge, "xt_tv_amount"));
        type(recharge, "xt_et_amount", ".5");
        assertEquals("0.50", text(recharge, "xt_tv_amount"));
        assertEquals("请选择充值金额", submit(recharge, "xt_tv_pay"));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    /** The page's part: its JavaScript calls the interface WebPayActivity registered. */
    private static void call(Object page, String name, String... args) throws Exception {
        // Uses the no-argument overload when no strings are passed, and otherwise the overload
        // taking one String, so only zero or one argument fits. setAccessible lets invoke work
        // even when the interface object's class is not public.
        Method method = args.length == 0 ? page.getClass().getMethod(name) : page.getClass().getMethod(name, String.class);
        method.setAccessible(true);
        // The cast passes the strings as the call's separate arguments; with none, it passes an
        // empty array, which suits the no-argument method.
        method.invoke(page, (Object[]) args);
    }
}
