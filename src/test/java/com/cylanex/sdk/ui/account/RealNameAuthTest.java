/*
 * Tests real-name verification from the account tab and during login. A valid name and ID show a
 * masked result and mark the account verified, and bad input is refused on the form. The game's
 * real-name callback is registered in openForm, and it receives reports for an expired login and
 * for a minor. A verification that interrupts a login must let that login finish even while the
 * activity is in the background.
 */
package com.cylanex.sdk.ui.account;

import android.app.Instrumentation;
import android.os.Bundle;
import android.os.Looper;

import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.open.data.AuthResult;
import com.cylanex.sdk.ui.common.MsgAlertDialog;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.db.AccountManager;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RealNameAuthTest extends AccountTestCase {

    /** What the game's OnRealNameAuthCallbacks received once the account tab was open. */
    private final List<AuthResult> reports = new ArrayList<>();

    /**
     * Registers the callback before the click, so any report the form triggers lands in reports.
     */
    private RealNameAuthEditFragment openForm(AccountFragment account) {
        YCSDKApi.with().setOnRealNameAuthCallbacks(reports::add);
        click(account, "xt_rl_verified");
        return awaitShown(RealNameAuthEditFragment.class);
    }

    private void fill(RealNameAuthEditFragment form, String name, String idCard) {
        type(form, "realname_name", name);
        type(form, "realname_idcard", idCard);
    }

    @Test
    public void verifyRealName() {
        AccountFragment account = openAccountTab();
        RealNameAuthEditFragment form = openForm(account);
        // An 18-character number ending in a lowercase x is accepted here, while one ending in an
        // uppercase A is refused in the next test.
        fill(form, "张三丰", "11010119900101123x");
        click(form, "realname_auth");
        RealNameAuthResultFragment result = awaitShown(RealNameAuthResultFragment.class);
        // The result page masks the name: the three characters 张三丰 become the first character plus
        // two asterisks. The ID keeps its leading 110, but its birth-date digits are hidden.
        assertEquals("张**", text(result, "realname_auth_name"));
        assertTrue(text(result, "realname_auth_idcard").startsWith("110"));
        assertFalse(text(result, "realname_auth_idcard").contains("19900101"));
        assertTrue(AccountManager.with().isRealNameAuth());
        // A verification started from the account tab does not call the game's real-name callback.
        assertTrue(reports.isEmpty());
        // Going back from the result to the account tab must refresh its verified flag. A second
        // click on the row then goes straight to the result screen, not to the edit form.
        back(shown(RealNameAuthFragment.class), "realname_auth_toolbar");
        assertEquals("已认证", text(account, "tv_verified_flag"));
        click(account, "xt_rl_verified");
        awaitShown(RealNameAuthResultFragment.class);
        assertNull(shown(RealNameAuthEditFragment.class));
    }

    @Test
    public void realNameFormRefusesBadNamesAndIdNumbers() {
        RealNameAuthEditFragment form = openForm(openAccountTab());
        // Name checks come before ID checks: an empty name, then a Latin name the form rejects,
        // then an empty ID, a 13-character ID, and an 18-character ID ending in A.
        assertEquals("请输入真实姓名", submit(form, "realname_auth"));
        fill(form, "Tom", "");
        assertEquals("请输入正确真实姓名", submit(form, "realname_auth"));
        fill(form, "张三", "");
        assertEquals("请输入证件号码", submit(form, "realname_auth"));
        fill(form, "张三", "1101011990010");
        assertEquals("请输入正确的证件号码", submit(form, "realname_auth"));
        fill(form, "张三", "11010119900101123A");
        assertEquals("请输入正确的证件号码", submit(form, "realname_auth"));
        assertTrue(reports.isEmpty());
        assertFalse(AccountManager.with().isRealNameAuth());
    }

    @Test
    public void expiredLoginIsReportedToTheGame() {
        RealNameAuthEditFragment form = openForm(openAccountTab());
        // Tokens expire only after the form is open, so the submission itself meets the expired
        // login; the game then gets exactly one report, with code -1.
        backend.expireTokens();
        fill(form, "张三", "110101199001011234");
        click(form, "realname_auth");
        awaitShown(TokenExceedAlertDialog.class);
        assertEquals(1, reports.size());
        assertEquals(-1, reports.get(0).getCode());
    }

    @Test
    public void minorIsReportedToTheGameAndLoggedOut() {
        RealNameAuthEditFragment form = openForm(openAccountTab());
        // When the backend flags the player as a minor, the game gets one report with code 2, and
        // confirming the alert logs the player out.
        backend.minor = true;
        fill(form, "李四", "110101201501011234");
        click(form, "realname_auth");
        MsgAlertDialog alert = awaitShown(MsgAlertDialog.class);
        assertEquals(1, reports.size());
        assertEquals(2, reports.get(0).getCode());
        assertEquals("根据国家相关规定，您未满18周岁，暂时不可登录游戏", text(alert, "msg_alert_message"));
        click(alert, "msg_alert_confirm");
        settle();
        assertFalse(AccountManager.with().isAuthToken());
    }

    /** Real name at login: the game goes to the background while the result shows; the dialog closes and the login goes on. */
    @Test
    public void realNameAtLoginWhileTheGameIsInTheBackground() {
        // Here the real-name form is reached from the login itself. enterAsNewPlayer returns an
        // array whose first slot is awaited below, so it is filled only when the login finishes.
        backend.realNameRequired = true;
        final AuthResult[] entered = enterAsNewPlayer();
        click(awaitShown(MsgAlertDialog.class), "msg_alert_confirm");
        RealNameAuthEditFragment form = awaitShown(RealNameAuthEditFragment.class);
        fill(form, "张三", "110101199001011234");
        click(form, "realname_auth");
        awaitShown(RealNameAuthResultFragment.class);
        // Pausing, stopping and saving state puts the activity in the state where a plain fragment
        // commit throws. One second of main-looper time then lets the step after the result screen
        // run, and the login must still report the entered name and close the real-name dialog.
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnSaveInstanceState(activity, new Bundle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await("auth", () -> entered[0] != null);
        assertEquals("张三", entered[0].getRealName());
        assertNull(shown(RealNameAuthDialog.class));
    }
}
