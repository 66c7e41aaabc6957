/*
 * Tests what the game sees when the backend stops a correct account login at the gate. The @Before
 * step creates player21 with a default secondary account, and registers logout and exit callbacks
 * that write into fields. Each test sets one backend flag, logs in through accountLogin, and
 * checks the game's auth callbacks, the dialogs shown and those fields.
 */
package com.cylanex.sdk.ui.auth;

import android.os.Looper;

import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.open.api.OnExitGameCallbacks;
import com.cylanex.sdk.open.api.OnLogoutCallbacks;
import com.cylanex.sdk.ui.account.RealNameAuthDialog;
import com.cylanex.sdk.ui.account.RealNameAuthEditFragment;
import com.cylanex.sdk.ui.account.RealNameAuthResultFragment;
import com.cylanex.sdk.ui.common.MsgAlertDialog;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.db.AccountManager;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** What the backend can answer when the player enters with a secondary account: real name, minor, server not open, expired login. */
public class LoginGateTest extends AuthTestCase {

    /**
     * Uid of player21's default secondary account, which a successful login must report.
     */
    private String uid;
    /**
     * Sum of the codes passed to the logout callback; the tests wait for it to reach 1.
     */
    private int logouts;
    private boolean exited;

    @Before
    public void playerWithADefaultSecondaryAccount() throws Exception {
        // The secondary account is made the default, so a plain login of player21 enters with it
        // and does not stop at the list.
        uid = secondary(account("player21", "abc12345"), "主力号", true);
        YCSDKApi.with().setOnLogoutCallback(new OnLogoutCallbacks() {
            @Override
            public void onCallback(int code) {
                logouts += code;
            }
        });
        YCSDKApi.with().setOnExitGameCallback(new OnExitGameCallbacks() {
            @Override
            public void onCallback() {
                exited = true;
            }
        });
    }

    @Test
    public void realNameIsAskedForThenTheLoginIsRetried() {
        // With real name required, the login stops at an alert titled 实名认证. After verification the
        // auth callback is still empty, until one second of main-looper time passes. It then
        // reports the default uid and the entered name, and the real-name dialog is gone.
        backend.realNameRequired = true;
        accountLogin("player21", "abc12345");
        MsgAlertDialog alert = awaitShown(MsgAlertDialog.class);
        assertEquals("实名认证", text(alert, "msg_alert_title"));
        click(alert, "msg_alert_confirm");
        RealNameAuthEditFragment edit = awaitShown(RealNameAuthEditFragment.class);
        type(edit, "realname_name", "张三");
        type(edit, "realname_idcard", "110101199001011234");
        click(edit, "realname_auth");
        awaitShown(RealNameAuthResultFragment.class);
        assertNull(success);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await("auth", () -> success != null);
        assertEquals(uid, success.getUid());
        assertEquals("张三", success.getRealName());
        assertNull(shown(RealNameAuthDialog.class));
    }

    @Test
    public void aMinorIsTurnedAwayAndLoggedOut() {
        // For a minor, the failure callback gets the anti-addiction message, and the alert shows a
        // different message. Confirming the alert logs out once and clears the token, and no
        // success is reported.
        backend.minor = true;
        accountLogin("player21", "abc12345");
        await("failure", () -> failure != null);
        assertEquals("根据国家防沉迷规定，未满18周岁的用户暂时无法进入游戏", failure);
        MsgAlertDialog alert = awaitShown(MsgAlertDialog.class);
        assertEquals("根据国家相关规定，您未满18周岁，暂时不可登录游戏", text(alert, "msg_alert_message"));
        click(alert, "msg_alert_confirm");
        await("logout", () -> logouts == 1);
        assertFalse(AccountManager.with().isAuthToken());
        assertNull(success);
    }

    @Test
    public void aServerNotYetOpenShowsItsTimeAndExits() {
        // The open time is set in seconds. The dialog shows it formatted in the default time zone,
        // so expected formats the same value times 1000 as milliseconds.
        backend.serverOpenTime = "1893456000";
        accountLogin("player21", "abc12345");
        await("failure", () -> failure != null);
        assertEquals("游戏暂未开服，敬请期待", failure);
        UnopenedServiceDialog dialog = awaitShown(UnopenedServiceDialog.class);
        String expected = new java.text.SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(1893456000000L);
        assertEquals(expected, text(dialog, "xt_tv_time"));
        assertEquals("游戏暂未开服，敬请期待", text(dialog, "xt_tv_content"));
        // Confirming the dialog must call the game's exit callback.
        click(dialog, "xt_tv_confirm_submit");
        await("exit", () -> exited);
    }

    @Test
    public void anExpiredLoginLogsOut() throws Exception {
        // player22's only secondary account is not the default, so the login stops at the list
        // dialog. Tokens expire before the player submits, so submitting fails with the
        // expired-login message, logs out once and clears the token; the token dialog closes on
        // confirm.
        secondary(account("player22", "abc12345"), "二号", false);
        accountLogin("player22", "abc12345");
        SecondaryAccountListDialog list = listShown();
        backend.expireTokens();
        click(list, "xt_tv_submit");
        await("failure", () -> failure != null);
        assertEquals("登录已失效，请重新登录", failure);
        TokenExceedAlertDialog alert = awaitShown(TokenExceedAlertDialog.class);
        await("logout", () -> logouts == 1);
        assertFalse(AccountManager.with().isAuthToken());
        click(alert, "token_exceed_confirm");
        assertNull(shown(TokenExceedAlertDialog.class));
        assertNull(success);
    }
}
