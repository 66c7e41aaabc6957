/*
 * Tests the menu's recharge order list and detail, and the account tab's rebate application
 * records. Orders are created either through the pay screen, which preOrder opens and then leaves,
 * or by posting createAdvancePaymentOrder straight to the backend. The backend's markPaid and
 * withData change what later list loads return. The order list shows 20 rows per page and loads
 * more when pulled up, and a cancel made in a detail reloads the list from its first page.
 */
package com.cylanex.sdk.ui.order;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cylanex.sdk.open.data.OrderBody;
import com.cylanex.sdk.ui.account.AccountTestCase;
import com.cylanex.sdk.ui.common.MsgAlertDialog;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.recharge.RechargeFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class OrderTest extends AccountTestCase {

    /** Coupons off in the game's pay config: the pay screen settles its price without a coupon request. */
    private void loginWithoutCoupons() throws Exception {
        // Setting couponpay's pay_status to false in payListExtend turns coupons off before login.
        withData(data -> {
            JSONArray extend = data.getJSONObject("pay_methods").getJSONArray("payListExtend");
            for (int i = 0; i < extend.length(); i++) {
                if ("couponpay".equals(extend.getJSONObject(i).getString("pay_code"))) {
                    extend.getJSONObject(i).put("pay_status", false);
                }
            }
        });
        loginNewPlayer();
    }

    /** The game asks to buy goods: the pay screen creates a pre-order; the player closes it without paying. */
    private void preOrder(String goods, String price) {
        OrderBody order = new OrderBody();
        order.setProductName(goods);
        order.setProductDesc(goods);
        order.setProductPrice(price);
        order.setCpNumber("CP-" + goods);
        // recharge opens the pay screen for the order and its result callback is ignored. Tapping
        // back closes the screen without paying, which leaves a pending pre-order.
        tap(recharge(order, code -> { }), "recharge_back");
        await("pay screen closed", () -> shown(RechargeFragment.class) == null);
    }

    private String orderNumber(View row) {
        // The row shows the order number after a label, so the label is stripped to match the
        // detail's bare number.
        return text(row, "xt_tv_spend_order_id").replace("订单号：", "");
    }

    @Test
    public void ordersListAndAPaidOrdersDetail() throws Exception {
        loginWithoutCoupons();
        preOrder("钻石", "6");
        preOrder("月卡", "30");
        RechargeOrderListFragment orders = open(openMenu(), "xt_ll_order_over", RechargeOrderListFragment.class);
        ListView list = view(orders, "recharge_order_list");
        // Both pre-orders are listed, newest first, so the 30 order is on top.
        assertEquals(2, count(list));
        View newest = row(list, 0);
        assertEquals("购买游戏内月卡商品", text(newest, "xt_tv_spend_order_comm_name"));
        assertEquals("待支付", text(newest, "xt_tv_spend_order_status"));
        // The amount is shown negative with two decimals, so 30 becomes -30.00.
        assertEquals("-30.00", text(newest, "xt_tv_spend_order_amount"));

        // markPaid changes the order on the server only, so pulling down (true) refreshes the
        // first page to pick up the change.
        backend.markPaid(orderNumber(newest));
        pull(view(orders, "recharge_order_refresh_layout"), true);
        await("paid", () -> text(row(list, 0), "xt_tv_spend_order_status").equals("支付完成"));
        // The other order is still pending.
        assertEquals("待支付", text(row(list, 1), "xt_tv_spend_order_status"));

        clickRow(list, 0);
        RechargeOrderDetailFragment detail = awaitShown(RechargeOrderDetailFragment.class);
        await("detail", () -> text(detail, "xt_tv_order_info_states").equals("交易成功"));
        assertEquals(orderNumber(row(list, 0)), text(detail, "xt_tv_order_number"));
        // A paid order hides the operating row that holds the cancel action, and lists exactly one
        // pay type.
        assertEquals(View.GONE, view(detail, "xt_ll_order_info_operating").getVisibility());
        assertEquals(1, ((LinearLayout) view(detail, "xt_ll_pay_type")).getChildCount());
        back(detail, "recharge_order_toolbar");
        assertNull(shown(RechargeOrderDetailFragment.class));
        assertEquals(View.VISIBLE, view(orders, "recharge_order_container").getVisibility());
    }

    @Test
    public void cancellingAnUnpaidOrder() throws Exception {
        loginWithoutCoupons();
        preOrder("钻石", "6");
        RechargeOrderListFragment orders = open(openMenu(), "xt_ll_order_over", RechargeOrderListFragment.class);
        ListView list = view(orders, "recharge_order_list");
        clickRow(list, 0);
        RechargeOrderDetailFragment detail = awaitShown(RechargeOrderDetailFragment.class);
        await("detail", () -> text(detail, "xt_tv_order_info_states").equals("待支付"));
        // An unpaid order shows the operating row, so it can be cancelled.
        assertEquals(View.VISIBLE, view(detail, "xt_ll_order_info_operating").getVisibility());
        tap(detail, "xt_tv_order_info_cancel");
        MsgAlertDialog alert = awaitShown(MsgAlertDialog.class);
        assertEquals("是否取消订单", text(alert, "msg_alert_message"));
        tap(alert, "msg_alert_confirm");
        await("cancelled", () -> "订单取消成功!".equals(toast()));
        // After the confirm, the detail closes and the reloaded list shows the order as closed.
        await("list reloaded", () -> text(row(list, 0), "xt_tv_spend_order_status").equals("已关闭"));
        assertNull(shown(RechargeOrderDetailFragment.class));
    }

    /** A cancel after the list's second page was loaded: the order cancelled in its detail reloads the list from its first page. */
    @Test
    public void cancellingAnOrderAfterLoadingMoreReloadsTheFirstPage() throws Exception {
        loginNewPlayer();
        // 21 orders is one more than the 20 rows of the first page.
        for (int i = 0; i < 21; i++) {
            post("createAdvancePaymentOrder", "token", AccountManager.with().getToken(), "uid", AccountManager.with().getUid(),
                    "cpnumber", "CP-" + i, "goods_name", "钻石", "goods_desc", "钻石", "orderamount", "6");
        }
        RechargeOrderListFragment orders = open(openMenu(), "xt_ll_order_over", RechargeOrderListFragment.class);
        ListView list = view(orders, "recharge_order_list");
        assertEquals(20, count(list));
        // Pulling up (false) loads the next page, which adds the 21st row.
        pull(view(orders, "recharge_order_refresh_layout"), false);
        await("second page", () -> count(list) == 21);

        clickRow(list, 0);
        RechargeOrderDetailFragment detail = awaitShown(RechargeOrderDetailFragment.class);
        await("detail", () -> text(detail, "xt_tv_order_info_states").equals("待支付"));
        tap(detail, "xt_tv_order_info_cancel");
        tap(awaitShown(MsgAlertDialog.class), "msg_alert_confirm");
        await("cancelled", () -> "订单取消成功!".equals(toast()));
        await("list reloaded", () -> text(row(list, 0), "xt_tv_spend_order_status").equals("已关闭"));
        // After the cancel, the list is back to 20 rows: it was reloaded from its first page, and
        // the second page was dropped.
        assertEquals(20, count(list));
    }

    @Test
    public void rebateApplicationRecordsAndReadingARemark() throws Exception {
        // Two apply records are added: id 7 with status 2, unread and with a remark, and id 8 with
        // status 0, already read and with no remark.
        withData(data -> history(data, "apply_records",
                new JSONObject().put("id", 7).put("bt_ordernumber", "BT1001").put("game_name", "星海演示")
                        .put("createtime", "2024-06-01 10:00:00").put("status", 2).put("is_read", 0)
                        .put("admin_remarks", "充值金额与记录不符"),
                new JSONObject().put("id", 8).put("bt_ordernumber", "BT1002").put("game_name", "星海演示")
                        .put("createtime", "2024-06-02 10:00:00").put("status", 0).put("is_read", 1)
                        .put("admin_remarks", "")));
        RebateOrderListFragment records = open(openAccountTab(), "xt_rl_act_record_over", RebateOrderListFragment.class);
        ListView list = view(records, "rebate_order_list_view");
        assertEquals(2, count(list));
        // Status 2 and status 0 each map to their own status label.
        assertEquals("已驳回", text(row(list, 0), "txtApplyStatus"));
        assertEquals("审核中", text(row(list, 1), "txtApplyStatus"));
        // The dot shows only on the record with is_read 0.
        assertEquals(View.VISIBLE, view(row(list, 0), "xt_iv_record_dot").getVisibility());
        assertEquals(View.GONE, view(row(list, 1), "xt_iv_record_dot").getVisibility());

        clickRow(list, 0);
        MsgAlertDialog remark = awaitShown(MsgAlertDialog.class);
        assertEquals("充值金额与记录不符", text(remark, "msg_alert_message"));
        // The remark dialog has no cancel button, only confirm.
        assertEquals(View.GONE, view(remark, "msg_alert_cancel").getVisibility());
        tap(remark, "msg_alert_confirm");
        // Reading the remark marks the record read, and the reloaded row hides its dot.
        await("read", () -> view(row(list, 0), "xt_iv_record_dot").getVisibility() == View.GONE);
    }
}
