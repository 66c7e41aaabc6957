/*
 * Drives the web pay page that opens when a logged-in player taps pay on the recharge screen.
 * Robolectric builds the page from the intent the host activity started. The test plays the page's
 * own script by calling the JavaScript interface object that the page registered on its web view
 * under "android". Each result code the game's callback receives is added to results. One test
 * checks that a paid result reaches the game and that the backend then refuses the same order. The
 * other checks the give-up dialog, and that closing with the toolbar arrow sends no result.
 */
package com.cylanex.sdk.ui.pay;

import android.app.Fragment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cylanex.sdk.SdkTestCase;
import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.open.api.OnRechargeResultCallbacks;
import com.cylanex.sdk.open.data.OrderBody;
import com.cylanex.sdk.ui.common.MsgAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pay page that RechargeFragment starts, played through the JavaScript interface it registers. */
public class WebPayActivityTest extends SdkTestCase {

    /**
     * Codes in the order the game's callback got them; JUnit makes a new test instance per test,
     * so each test starts with an empty list.
     */
    private final List<Integer> results = new ArrayList<>();
    /**
     * One order object with one cp number serves every recharge call in a test, so the repeat call
     * and the second pay page both reuse this order.
     */
    private final OrderBody order = new OrderBody();

    @Before
    public void prepareOrder() {
        order.setProductName("元宝礼包");
        order.setProductPrice("6");
        // The nanoTime suffix gives each test its own cp number, so an order the backend holds as
        // paid from one test is not the order of another.
        order.setCpNumber("CP" + System.nanoTime());
    }

    /** The game's recharge(order) for the logged-in player, paid with Alipay: the WebPayActivity it starts. */
    private WebPayActivity openPayPage() {
        // recharge(...) returns the recharge screen and this taps its pay button; no other pay
        // method is chosen, so the page opens with the default method.
        click(recharge(order, new OnRechargeResultCallbacks() {
            @Override
            public void onResult(int code) {
                results.add(code);
            }
        }), "recharge_now_pay");
        // Peeking leaves the started intent queued, so the next line can still take it.
        await("pay page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent from the queue; setup() runs create, start and
        // resume, so the page's views exist before the test reads them.
        return Robolectric.buildActivity(WebPayActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /**
     * The caller's target type decides V, so a wrong expectation fails there with a
     * ClassCastException, not here.
     */
    private static <V> V view(WebPayActivity page, String id) {
        @SuppressWarnings("unchecked")
        V view = (V) page.findViewById(ResHelper.getId(page, id));
        return view;
    }

    private static WebPayActivity.JsApiCallback pageScript(WebPayActivity page) {
        // The shadow returns the object added with addJavascriptInterface under "android"; calling
        // its methods does what the page's script would do.
        return (WebPayActivity.JsApiCallback) shadowOf((WebView) view(page, "web_pay_content")).getJavascriptInterface("android");
    }

    private static MsgAlertDialog alert(WebPayActivity page) {
        // Idling the main looper first lets a dialog commit posted by the back press take effect;
        // the result is null when no added MsgAlertDialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : page.getFragmentManager().getFragments()) {
            if (fragment instanceof MsgAlertDialog && fragment.isAdded()) {
                return (MsgAlertDialog) fragment;
            }
        }
        return null;
    }

    private static void pressBack(WebPayActivity page) {
        // Both events are needed: an Activity tracks the back key on its down event and calls
        // onBackPressed on the matching up event.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void paidPageResultReachesTheGame() {
        loginNewPlayer();
        WebPayActivity page = openPayPage();
        // Child 1 of the toolbar is its title; child 0 is the back arrow that the other test taps.
        assertEquals("订单支付", ((TextView) ((ViewGroup) view(page, "web_pay_toolbar")).getChildAt(1)).getText().toString());
        String html = shadowOf((WebView) view(page, "web_pay_content")).getLastLoadData().data;
        // The order number is read from the HTML form the page loaded; \w+ stops at the first
        // character that is not a word character.
        Matcher number = Pattern.compile("订单号：(\\w+)").matcher(html);
        assertTrue(html, number.find() && html.contains("支付宝支付"));

        // The order is marked paid on the backend before the page reports success, so the later
        // repeat of this order is refused.
        backend.markPaid(number.group(1));
        // The script sends its result first and its confirm second; the test waits for the
        // callback only after both calls.
        pageScript(page).payRes("{\"code\":1,\"msg\":\"支付成功\"}");
        pageScript(page).payResConfirm();
        await("result", () -> !results.isEmpty());
        assertEquals(Collections.singletonList(1), results);
        assertTrue(page.isFinishing());

        // Same OrderBody, hence the same cp number as the paid order.
        YCSDKApi.with().recharge(order, code -> results.add(code)); // the same order again: the billing service has it paid
        await("paid order refused", () -> "该订单已支付".equals(toast()));
    }

    @Test
    public void playerGivingUpOnThePayPageFailsThePayment() {
        loginNewPlayer();
        WebPayActivity page = openPayPage();
        pressBack(page);
        MsgAlertDialog alert = alert(page);
        assertEquals("提示", text(alert, "msg_alert_title"));
        assertEquals("确认放弃支付？", text(alert, "msg_alert_message"));
        // Cancelling the give-up dialog must leave the page open.
        click(alert, "msg_alert_cancel");
        assertFalse(page.isFinishing());
        pageScript(page).payRes("{\"code\":1,\"msg\":\"支付成功\"}"); // a result the next pay page must not inherit
        ((ViewGroup) view(page, "web_pay_toolbar")).getChildAt(0).performClick(); // toolbar arrow: no callback
        assertTrue(page.isFinishing());
        // Settling runs anything still posted, so the empty list shows that the arrow sent no
        // result at all.
        settle();
        assertEquals(Collections.emptyList(), results);

        // A second page for the same order; confirming give-up here must report 0, not the success
        // the closed page received.
        page = openPayPage();
        pressBack(page);
        click(alert(page), "msg_alert_confirm");
        await("result", () -> !results.isEmpty());
        assertEquals(Collections.singletonList(0), results);
        assertTrue(page.isFinishing());
    }
}
