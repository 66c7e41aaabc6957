/*
 * Binds a mobile number to the account and then changes it, through the BindMobileFragment steps.
 * Step 1 binds a first number and step 2 shows it. Steps 3 and 4 verify the old number and then
 * bind a new one. Tests check the toast each submit leads to, the send button's countdown, and the
 * mobile kept in AccountManager. backend.lastCode gives the code last sent to a number, and
 * backend.withoutData answers a request without data, after which the tests type the code
 * themselves.
 */
package com.cylanex.sdk.ui.account;

import android.app.Fragment;

import com.cylanex.sdk.ui.data.db.AccountManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BindMobileTest extends AccountTestCase {

    /**
     * This number has eleven digits, so it passes the format check that the seven-digit 1380000
     * fails.
     */
    private static final String MOBILE = "13800001234";

    /** Binding a mobile through the screens: the code sent comes back filled in. */
    private BindMobileFragment bindMobile(AccountFragment account) {
        click(account, "xt_rl_binding_phone");
        BindMobileFragment bind = awaitShown(BindMobileFragment.class);
        final BindMobile1Fragment step = awaitShown(BindMobile1Fragment.class);
        type(step, "xt_et_account", MOBILE);
        // After a successful send, the code field holds the code just sent, so Next works without
        // typing.
        assertEquals("发送验证成功", submit(step, "xt_tv_send"));
        assertEquals(backend.lastCode(MOBILE), text(step, "xt_et_code"));
        assertEquals("绑定成功", submit(step, "xt_tv_next"));
        return bind;
    }

    @Test
    public void bindMobile() {
        AccountFragment account = openAccountTab();
        BindMobileFragment bind = bindMobile(account);
        // The bound number is masked to its first 3 and last 2 digits: 138, then 6 stars, then 34,
        // for all 11.
        assertEquals("已绑定手机号:138******34", text(awaitShown(BindMobile2Fragment.class), "xt_tv_bind_mobile"));
        assertEquals(MOBILE, AccountManager.with().getMobile());
        back(bind, "bind_mobile_toolbar");
        assertEquals("已绑定", text(account, "tv_bind_flag"));
    }

    @Test
    public void bindMobileRefusesBadNumbersAndCodes() {
        BindMobile1Fragment step = awaitStep(openAccountTab());
        // The checks run in order: an empty number, then a malformed one on both buttons, then a
        // missing code, then a wrong one. Each refusal leaves the mobile unset.
        assertEquals("请输入手机号", submit(step, "xt_tv_send"));
        type(step, "xt_et_account", "1380000");
        assertEquals("手机号格式不正确", submit(step, "xt_tv_send"));
        assertEquals("手机号格式不正确", submit(step, "xt_tv_next"));
        type(step, "xt_et_account", MOBILE);
        assertEquals("请输入验证码", submit(step, "xt_tv_next"));
        type(step, "xt_et_code", "000000");
        assertEquals("验证码错误", submit(step, "xt_tv_next"));
        assertEquals("", AccountManager.with().getMobile());
    }

    /** Next stops the countdown and gives the send button back; a code sent without data keeps the screen. */
    @Test
    public void bindMobileSendsAgainAfterARefusedCode() {
        BindMobile1Fragment step = awaitStep(openAccountTab());
        type(step, "xt_et_account", MOBILE);
        assertEquals("发送验证成功", submit(step, "xt_tv_send"));
        assertFalse(view(step, "xt_tv_send").isEnabled());
        // The countdown starts at 60 and may already have ticked to 59.
        assertTrue(text(step, "xt_tv_send").matches("(60|59)s"));
        type(step, "xt_et_code", "000000");
        assertEquals("验证码错误", submit(step, "xt_tv_next"));
        // A refused code ends the countdown early, so sending again is possible at once.
        assertSendable(step);
        // When answered without data, the send gives a different toast and the code is typed in
        // from the backend.
        backend.withoutData("manySendCode");
        assertEquals("验证码已发送", submit(step, "xt_tv_send"));
        type(step, "xt_et_code", backend.lastCode(MOBILE));
        assertEquals("绑定成功", submit(step, "xt_tv_next"));
        assertEquals(MOBILE, AccountManager.with().getMobile());
    }

    /**
     * The send button is enabled again and relabelled 重新获取.
     */
    private void assertSendable(Fragment step) {
        assertTrue(view(step, "xt_tv_send").isEnabled());
        assertEquals("重新获取", text(step, "xt_tv_send"));
    }

    /**
     * Opens step 1 without binding, for the tests of refusals.
     */
    private BindMobile1Fragment awaitStep(AccountFragment account) {
        click(account, "xt_rl_binding_phone");
        return awaitShown(BindMobile1Fragment.class);
    }

    @Test
    public void changeMobile() {
        AccountFragment account = openAccountTab();
        bindMobile(account);
        click(awaitShown(BindMobile2Fragment.class), "xt_tv_update_bind_phone");
        BindMobile3Fragment first = awaitShown(BindMobile3Fragment.class);
        // Step 3 starts with the bound number filled in, so sending needs no typing.
        assertEquals(MOBILE, text(first, "xt_et_phone"));
        assertEquals("发送验证成功", submit(first, "xt_tv_send"));
        assertEquals(backend.lastCode(MOBILE), text(first, "xt_et_code"));
        assertEquals("验证成功", submit(first, "xt_tv_submit"));
        BindMobile4Fragment second = awaitShown(BindMobile4Fragment.class);
        type(second, "xt_et_phone", "13900005678");
        assertEquals("发送验证成功", submit(second, "xt_tv_send"));
        type(second, "xt_et_code", backend.lastCode("13900005678"));
        assertEquals("换绑成功", submit(second, "xt_tv_submit"));
        settle();
        // A successful change closes the whole bind screen and updates the flag on the account
        // tab.
        assertNull(shown(BindMobileFragment.class));
        assertEquals("13900005678", AccountManager.with().getMobile());
        assertEquals("已绑定", text(account, "tv_bind_flag"));
    }

    @Test
    public void changeMobileRefusesMissingOrWrongCodes() {
        AccountFragment account = openAccountTab();
        bindMobile(account);
        click(awaitShown(BindMobile2Fragment.class), "xt_tv_update_bind_phone");
        BindMobile3Fragment first = awaitShown(BindMobile3Fragment.class);
        // Step 3 refuses a missing or wrong code. Step 4 words its number checks differently on
        // submit and on send, and refuses the number that is already bound.
        assertEquals("请输入短信验证码", submit(first, "xt_tv_submit"));
        type(first, "xt_et_code", "000000");
        assertEquals("验证码错误", submit(first, "xt_tv_submit"));
        assertEquals("发送验证成功", submit(first, "xt_tv_send"));
        assertEquals("验证成功", submit(first, "xt_tv_submit"));
        BindMobile4Fragment second = awaitShown(BindMobile4Fragment.class);
        assertEquals("请输入手机号码", submit(second, "xt_tv_submit"));
        type(second, "xt_et_phone", "139000");
        assertEquals("请输入正确的手机号码", submit(second, "xt_tv_submit"));
        assertEquals("手机号格式不正确", submit(second, "xt_tv_send"));
        type(second, "xt_et_phone", MOBILE);
        assertEquals("该手机号已被绑定", submit(second, "xt_tv_send"));
        type(second, "xt_et_phone", "13900005678");
        assertEquals("请输入短信验证码", submit(second, "xt_tv_submit"));
        type(second, "xt_et_code", "000000");
        assertEquals("验证码错误", submit(second, "xt_tv_submit"));
        // After all the refusals, the first number is still bound.
        assertEquals(MOBILE, AccountManager.with().getMobile());
    }

    /** Submit stops each step's countdown and gives the send button back; step 2 sends a code without data. */
    @Test
    public void changeMobileSendsAgainAfterRefusedCodes() {
        bindMobile(openAccountTab());
        click(awaitShown(BindMobile2Fragment.class), "xt_tv_update_bind_phone");
        BindMobile3Fragment first = awaitShown(BindMobile3Fragment.class);
        assertEquals("发送验证成功", submit(first, "xt_tv_send"));
        assertFalse(view(first, "xt_tv_send").isEnabled());
        // The filled-in code is kept so it can be typed back after the wrong one; the refused
        // attempt does not spoil it.
        String code = text(first, "xt_et_code");
        type(first, "xt_et_code", "000000");
        assertEquals("验证码错误", submit(first, "xt_tv_submit"));
        assertSendable(first);
        type(first, "xt_et_code", code);
        assertEquals("验证成功", submit(first, "xt_tv_submit"));
        BindMobile4Fragment second = awaitShown(BindMobile4Fragment.class);
        type(second, "xt_et_phone", "13900005678");
        assertEquals("发送验证成功", submit(second, "xt_tv_send"));
        assertFalse(view(second, "xt_tv_send").isEnabled());
        type(second, "xt_et_code", "000000");
        assertEquals("验证码错误", submit(second, "xt_tv_submit"));
        assertSendable(second);
        backend.withoutData("manySendCode");
        assertEquals("验证码已发送", submit(second, "xt_tv_send"));
        type(second, "xt_et_code", backend.lastCode("13900005678"));
        assertEquals("换绑成功", submit(second, "xt_tv_submit"));
        assertEquals("13900005678", AccountManager.with().getMobile());
    }

    /** The old number's step when the code and the check are answered without data: it stays on that step. */
    @Test
    public void changeMobileAnsweredWithoutData() {
        bindMobile(openAccountTab());
        click(awaitShown(BindMobile2Fragment.class), "xt_tv_update_bind_phone");
        BindMobile3Fragment first = awaitShown(BindMobile3Fragment.class);
        // Both the send and the old number's check are answered without data. The check still
        // toasts success, yet step 4 never appears.
        backend.withoutData("manySendCode");
        backend.withoutData("changeMobileFirst");
        assertEquals("验证码已发送", submit(first, "xt_tv_send"));
        type(first, "xt_et_code", backend.lastCode(MOBILE));
        assertEquals("验证成功", submit(first, "xt_tv_submit"));
        settle();
        assertNull(shown(BindMobile4Fragment.class));
    }
}
