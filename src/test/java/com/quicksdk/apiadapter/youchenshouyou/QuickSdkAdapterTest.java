/*
 * Drives the channel adapter through the QuickSDK entry points (SdkAdapter init, exit and
 * checkUpdate; UserAdapter login, logout and setGameRoleInfo) and checks what reaches the host's
 * notifiers. setUpQuickSdk fills AppConfig and registers notifiers that append one tag per
 * callback to events and keep the last login and switch UserInfo, so each test can assert the
 * exact order of callbacks. The login helper plays the whole new-player flow through the SDK's
 * dialogs and fragments, and most tests start from it. After that flow, the tests compare the
 * notifier output with the state held by AccountManager, OptionManager, UserApiDispatcher and
 * YCSDKApi.
 */
package com.quicksdk.apiadapter.youchenshouyou;

import android.widget.ListView;

import com.cylanex.sdk.SdkTestCase;
import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.ui.account.AccountFragment;
import com.cylanex.sdk.ui.account.SecondaryAccountListFragment;
import com.cylanex.sdk.ui.auth.AuthSwitchDialog;
import com.cylanex.sdk.ui.auth.CreateSecondaryAccountDialog;
import com.cylanex.sdk.ui.auth.QuickLoginFragment;
import com.cylanex.sdk.ui.auth.SecondaryAccountListDialog;
import com.cylanex.sdk.ui.auth.UserApiDispatcher;
import com.cylanex.sdk.ui.common.MsgAlertDialog;
import com.cylanex.sdk.ui.common.PermissionsPromptDialog;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.db.OptionManager;
import com.cylanex.sdk.ui.data.model.SecondaryAccount;
import com.cylanex.sdk.ui.data.model.SecondaryAccountLoginResult;
import com.quicksdk.QuickSDK;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;
import com.quicksdk.utility.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The QuickSDK adapter driven as the QuickSDK framework drives it, against the backend stand-in. */
public class QuickSdkAdapterTest extends SdkTestCase {

    /** What the host's notifiers received, in order ("init:ok", "login:ok", "login:failed <msg>", ...). */
    private final List<String> events = new ArrayList<>();
    /**
     * Set by the login notifier's onSuccess; the login test compares its fields with the secondary
     * account AccountManager holds afterwards.
     */
    private UserInfo loginInfo;
    /**
     * Set only by the switch notifier's onSuccess, so it stays null until a switch completes; the
     * menu-switch test polls for it becoming non-null.
     */
    private UserInfo switchInfo;

    /**
     * Runs before every test, so each one starts from the same AppConfig values and a fresh set of
     * notifiers writing into this instance's events list.
     */
    @Before
    public void setUpQuickSdk() {
        AppConfig config = AppConfig.getInstance();
        // The values 1001, the game name and key are the ones
        // initRegistersTheSdkWithTheConfigValues expects to find again in OptionManager.
        config.setConfigValue("gameID", "1001");
        config.setConfigValue("gameName", "测试游戏");
        config.setConfigValue("secretKey", "key");
        config.setConfigValue("sdkAddress", "");
        // With this value, the init test expects UserApiDispatcher to report no auto login after
        // an account switch.
        config.setConfigValue("AutoLogin", "false");
        // Each notifier method only appends a tag to events; failure tags carry the message but
        // not the trace. This keeps both whether a callback arrived and its order visible to a
        // single list assertion.
        QuickSDK.getInstance().setInitNotifier(new InitNotifier() {
            @Override
            public void onSuccess() {
                events.add("init:ok");
            }

            @Override
            public void onFailed(String message, String trace) {
                events.add("init:failed " + message);
            }
        }).setLoginNotifier(new LoginNotifier() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                loginInfo = userInfo;
                events.add("login:ok");
            }

            @Override
            public void onFailed(String message, String trace) {
                events.add("login:failed " + message);
            }

            @Override
            public void onCancel() {
                events.add("login:cancel");
            }
        }).setLogoutNotifier(new LogoutNotifier() {
            @Override
            public void onSuccess() {
                events.add("logout:ok");
            }

            @Override
            public void onFailed(String message, String trace) {
                events.add("logout:failed " + message);
            }
        }).setSwitchAccountNotifier(new SwitchAccountNotifier() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                switchInfo = userInfo;
                events.add("switch:ok");
            }

            @Override
            public void onFailed(String message, String trace) {
                events.add("switch:failed " + message);
            }

            @Override
            public void onCancel() {
                events.add("switch:cancel");
            }
        }).setExitNotifier(new ExitNotifier() {
            @Override
            public void onSuccess() {
                events.add("exit:ok");
            }

            @Override
            public void onFailed(String message, String trace) {
                events.add("exit:failed " + message);
            }
        });
    }

    /**
     * Returns only once the init notifier has reported success, so every caller starts from an
     * initialised SDK.
     */
    private void init() {
        SdkAdapter.getInstance().init(activity);
        await("init", () -> events.contains("init:ok"));
    }

    /** The login as a new player plays it: consent, quick register, two secondary accounts created, the first chosen. */
    private void login() {
        init();
        grantPermissions();
        UserAdapter.getInstance().login(activity);
        PermissionsPromptDialog prompt = awaitShown(PermissionsPromptDialog.class);
        click(prompt, "xt_privacy_policy_check");
        click(prompt, "xt_permissions_prompt_confirm");
        click(awaitShown(AuthSwitchDialog.class), "yx_auth_switch_register_tab");
        final QuickLoginFragment quick = awaitShown(QuickLoginFragment.class);
        // Waits until the register form shows a non-empty account name before it types the
        // password and registers.
        await("generated name", () -> !text(quick, "xt_edit_account").isEmpty());
        type(quick, "xt_edit_password", "abc12345");
        click(quick, "xt_tv_register");
        // Creates two secondary accounts so the menu-switch test has a second one to switch to.
        // Each round waits for the list dialog again before pressing add.
        for (String nickname : new String[]{"小号一", "小号二"}) {
            click(awaitShown(SecondaryAccountListDialog.class), "xt_tv_add_account");
            CreateSecondaryAccountDialog create = awaitShown(CreateSecondaryAccountDialog.class);
            type(create, "xt_et_nickname", nickname);
            click(create, "xt_tv_submit");
            settle();
        }
        // Submitting the list dialog logs in with the account it has selected. The helper returns
        // only after login:ok has arrived.
        click(awaitShown(SecondaryAccountListDialog.class), "xt_tv_submit");
        await("login notifier", () -> events.contains("login:ok"));
    }

    @Test
    public void initRegistersTheSdkWithTheConfigValues() {
        init();
        // Joins game id, name, access key, promote id and promote account with a bar, so one
        // assertion shows all five values at once.
        assertEquals("1001|测试游戏|key|0|自然注册", OptionManager.with().getGameId() + "|"
                + OptionManager.with().getGameName() + "|" + OptionManager.with().getAccessKey() + "|"
                + OptionManager.with().getPromoteId() + "|" + OptionManager.with().getPromoteAccount());
        assertFalse(UserApiDispatcher.with().isAfterSwitchAccountAutoLogin());
        // Exactly one event is expected: init reports success once and no other notifier fires.
        assertEquals(Arrays.asList("init:ok"), events);
    }

    @Test
    public void loginHandsTheSecondaryAccountToTheLoginNotifier() {
        login();
        SecondaryAccountLoginResult sub = AccountManager.with().getSecondaryAccount();
        // The notifier's UserInfo carries the chosen secondary account's uid, nickname and user
        // play token; age is expected as the string 0.
        assertEquals(sub.getUid(), loginInfo.getUID());
        assertEquals(sub.getNickname(), loginInfo.getUserName());
        assertEquals(sub.getUserPlayToken(), loginInfo.getToken());
        assertEquals("0", loginInfo.getAge());
        // getUserInfo must return the very object the notifier received, not an equal copy.
        assertSame(loginInfo, UserAdapter.getInstance().getUserInfo(activity));
        assertTrue(UserAdapter.loggedIn);
        assertTrue(YCSDKApi.with().isShowingFloatWindow());
        assertEquals(Arrays.asList("init:ok", "login:ok"), events);
    }

    @Test
    public void logoutReachesTheLogoutNotifierAndForgetsTheUser() {
        login();
        UserAdapter.getInstance().logout(activity);
        settle();
        assertEquals(Arrays.asList("init:ok", "login:ok", "logout:ok"), events);
        assertNull(UserAdapter.getInstance().getUserInfo(activity));
        assertFalse(UserAdapter.loggedIn);
        // Besides the notifier and the adapter's own state, logout must also clear the auth token
        // held by AccountManager.
        assertFalse(AccountManager.with().isAuthToken());
    }

    /** With AutoLogin=false the player switches to the other secondary account from the menu. */
    @Test
    public void switchingSecondaryAccountFromTheMenuReachesTheSwitchNotifier() {
        login();
        String first = loginInfo.getUID();
        YCSDKApi.with().showMenu(true);
        click(awaitShown(AccountFragment.class), "xt_rl_trumpet_manage");
        SecondaryAccountListFragment manage = awaitShown(SecondaryAccountListFragment.class);
        final ListView list = view(manage, "refresh_list_view");
        await("secondary accounts", () -> list.getAdapter().getCount() == 2);
        // Makes no assumption about the list order. Row 0 is picked unless it holds the account
        // already logged in; in that case row 1 is picked.
        int other = ((SecondaryAccount) list.getAdapter().getItem(0)).getUid().equals(first) ? 1 : 0;
        clickRow(list, other);
        click(manage, "secondary_account_list_switcher");
        click(awaitShown(MsgAlertDialog.class), "msg_alert_confirm");
        await("switch notifier", () -> switchInfo != null);
        assertNotEquals(first, switchInfo.getUID());
        assertEquals(AccountManager.with().getSecondaryAccount().getUid(), switchInfo.getUID());
        assertEquals(AccountManager.with().getSecondaryAccount().getUserPlayToken(), switchInfo.getToken());
        // Unlike the login result, the UserInfo given on a switch carries no user name.
        assertNull(switchInfo.getUserName());
        assertSame(switchInfo, UserAdapter.getInstance().getUserInfo(activity));
        assertTrue(YCSDKApi.with().isShowingFloatWindow());
        assertEquals(Arrays.asList("init:ok", "login:ok", "switch:ok"), events);
    }

    @Test
    public void gameRoleInfoIsReportedToTheBackend() {
        login();
        GameRoleInfo role = new GameRoleInfo();
        role.setServerID("s1");
        role.setServerName("一区");
        role.setGameRoleID("r1");
        role.setGameRoleName("剑客");
        role.setGameRoleLevel("10");
        role.setVipLevel("2");
        role.setGameBalance("500");
        role.setProfession("战士");
        role.setGameRolePower("9000");
        UserAdapter.getInstance().setGameRoleInfo(activity, role, true);
        // Success shows only in the adapter's log under ActivityAdapter.logTag, checked through
        // logged(). The backend's served list then confirms that setUserPlayInfo was actually
        // posted.
        await("role report", () -> logged("角色信息上传成功"));
        assertTrue(backend.served().contains("setUserPlayInfo"));
    }

    @Test
    public void exitConfirmedReachesTheExitNotifierAndCancelledDoesNothing() {
        init();
        SdkAdapter.getInstance().exit(activity);
        MsgAlertDialog dialog = awaitShown(MsgAlertDialog.class);
        assertEquals("是否退出游戏", text(dialog, "msg_alert_message"));
        // Cancel comes first: the dialog must close and no exit event may appear. A second exit,
        // this time confirmed, must then reach the exit notifier.
        click(dialog, "msg_alert_cancel");
        settle();
        assertNull(shown(MsgAlertDialog.class));
        assertEquals(Arrays.asList("init:ok"), events);
        SdkAdapter.getInstance().exit(activity);
        click(awaitShown(MsgAlertDialog.class), "msg_alert_confirm");
        // Asserted right after the confirm click, with no await in between.
        assertEquals(Arrays.asList("init:ok", "exit:ok"), events);
    }

    @Test
    public void adapterAnswers() {
        SdkAdapter adapter = SdkAdapter.getInstance();
        // Both version strings are fixed values the adapter reports without calling anything.
        assertEquals("2.2.0", adapter.getChannelSdkVersion());
        assertEquals("12", adapter.getSdkSubVersion());
        assertTrue(adapter.isShowExitDialog());
        // checkUpdate must neither notify the host nor post anything to the backend, as the two
        // empty-list assertions check.
        adapter.checkUpdate(activity);
        settle();
        assertTrue(events.isEmpty());
        assertTrue(backend.served().isEmpty());
    }

    /** A missing gameName stops init; a missing AutoLogin reads as false and the callbacks are still set. */
    @Test
    public void initWithAMissingConfigValueReportsFailure() {
        // With gameName null, init must fail through the init notifier with a message naming the
        // missing key, and nothing else may fire.
        AppConfig.getInstance().setConfigValue("gameName", null);
        SdkAdapter.getInstance().init(activity);
        settle();
        assertEquals(Arrays.asList("init:failed 初始化SDK时缺少gameName值!"), events);

        events.clear();
        AppConfig.getInstance().setConfigValue("gameName", "测试游戏");
        // Second round: with the game name restored, a null AutoLogin must read as false, which
        // the isAfterSwitchAccountAutoLogin check confirms.
        AppConfig.getInstance().setConfigValue("AutoLogin", null);
        SdkAdapter.getInstance().init(activity);
        await("init", () -> events.contains("init:ok"));
        settle();
        assertEquals(Arrays.asList("init:ok"), events);
        assertFalse(UserApiDispatcher.with().isAfterSwitchAccountAutoLogin());
        // Logging out through YCSDKApi directly must still reach the host's logout notifier. This
        // shows the SDK callbacks were installed even with AutoLogin missing.
        YCSDKApi.with().logout();
        await("logout", () -> events.contains("logout:ok"));
    }

    @Test
    public void declinedAgreementReachesTheLoginNotifier() {
        init();
        UserAdapter.getInstance().login(activity);
        click(awaitShown(PermissionsPromptDialog.class), "xt_permissions_prompt_cancel");
        // Waits for any second event rather than for the failure tag itself. A wrong tag still
        // ends the wait and is then caught by the equality check below.
        await("login notifier", () -> events.size() == 2);
        assertEquals(Arrays.asList("init:ok", "login:failed 拒绝SDK授权与隐私协议"), events);
        assertFalse(UserAdapter.loggedIn);
    }

    /**
     * Scans the Robolectric ShadowLog entries for the adapter's tag and matches each message
     * whole; a message that only contains the text does not count.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ActivityAdapter.logTag)) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }
}
