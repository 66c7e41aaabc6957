package com.cylanex.sdk.ui.recharge;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cylanex.sdk.SdkTestCase;
import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.open.api.OnRechargeResultCallbacks;
import com.cylanex.sdk.open.data.OrderBody;
import com.cylanex.sdk.stub.BackendStub;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.pay.PayDispatcher;
import com.cylanex.sdk.ui.pay.WebPayActivity;
import com.cylanex.sdk.ui.data.model.OrderPayUrl;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PAY-1 to PAY-5: a game's recharge() for a logged-in player, the price settled on RechargeFragment, paying. */
public class RechargeTest extends SdkTestCase {

    private final List<Integer> results = new ArrayList<>();

    /** The test base clears PayDispatcher's non-final statics, its pay-method names among them: put them back. */
    @Before
    public void restorePayMethodNames() {
        PayDispatcher.PAYMENT_METHOD_ALIPAY = "alipay";
        PayDispatcher.PAYMENT_METHOD_WECHAT = "wxpay";
    }

    /** Restarts the stand-in on its data file with this wallet for new accounts, platform discount and activity rate. */
    private void useData(String money, String welfare, String promote, String discount, String eventRate) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/backend-data.json")),
                StandardCharsets.UTF_8));
        data.put("wallet", new JSONObject().put("money", money).put("welfare", welfare).put("promote_money", promote));
        data.getJSONObject("app_discount").put("value", discount);
        data.put("moneypay_event_value", eventRate);
        File file = File.createTempFile("backend-data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        backend.stop();
        System.setProperty("cylanex.stub.data", file.getPath());
        try {
            backend = BackendStub.start();
        } finally {
            System.clearProperty("cylanex.stub.data");
        }
        System.setProperty("cylanex.sdk.host", backend.host());
    }

    /** The logged-in player received these coupons earlier (WEL-2); posted straight to the stand-in. */
    private void receiveCoupons(int... ids) throws Exception {
        for (int id : ids) {
            HttpURLConnection connection = (HttpURLConnection) new URL(backend.host() + "/receiveCoupon").openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("token=" + AccountManager.with().getToken() + "&coupon_id=" + id).getBytes(StandardCharsets.UTF_8));
            }
            assertTrue(new String(readAll(connection), StandardCharsets.UTF_8).contains("\"code\":200"));
        }
    }

    private static byte[] readAll(HttpURLConnection connection) throws Exception {
        return connection.getInputStream().readAllBytes();
    }

    /** The game's call: recharge(order, callbacks); waits for the pre-order (PAY-1) and the settled price (PAY-2). */
    private RechargeFragment recharge(String price) {
        OrderBody order = new OrderBody();
        order.setProductName("元宝礼包");
        order.setProductDesc("60元宝");
        order.setProductPrice(price);
        order.setCpNumber("CP" + System.nanoTime());
        YCSDKApi.with().recharge(order, new OnRechargeResultCallbacks() {
            @Override
            public void onResult(int code) {
                results.add(code);
            }
        });
        final RechargeFragment fragment = awaitShown(RechargeFragment.class);
        await("settled price", () -> !text(fragment, "recharge_pay_amount").isEmpty());
        settle();
        return fragment;
    }

    private String payAmount(RechargeFragment fragment) {
        return text(fragment, "recharge_pay_amount").replaceAll("[^0-9.]", "");
    }

    private static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** Presses recharge_now_pay and waits for payOrderNew's answer. */
    private void pay(RechargeFragment fragment, final int resultsBefore) {
        click(fragment, "recharge_now_pay");
        settle();
    }

    /** The pay page started by the last pay, its HTML form(s). */
    private String startedPayPage() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebPayActivity.class.getName(), intent.getComponent().getClassName());
        List<OrderPayUrl> forms = intent.getExtras().getParcelableArrayList("order_pay_params");
        return forms.get(0).getResult();
    }

    @Test
    public void rechargeBeforeLoginIsRefused() {
        register();
        YCSDKApi.with().recharge(new OrderBody(), code -> results.add(code));
        settle();
        assertEquals("请先登录", toast());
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
        assertEquals("0.00", text(fragment, "recharge_balance"));
        assertEquals("6.00", payAmount(fragment));
        assertTrue(visible(view(fragment, "recharge_third_pay_container")));

        click(fragment, "recharge_back");
        settle();
        assertNull(shown(RechargeFragment.class));
        assertEquals(Collections.emptyList(), results);
    }
}
