/*
 * Tests the account tab's overview and the actions it offers. These cover a new player's profile
 * and balances, changing the nickname, and the money-saving card, which opens an external app or,
 * failing that, a browser page. They also cover the auto-login switch and logging out. Each test
 * starts from openAccountTab and checks both the screen and the state kept in AccountManager or
 * PreferencesHelper.
 */
package com.cylanex.sdk.ui.account;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Switch;

import com.cylanex.sdk.core.util.PreferencesHelper;
import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.ui.auth.AuthSwitchDialog;
import com.cylanex.sdk.ui.auth.AutoLoginDialog;
import com.cylanex.sdk.ui.common.MsgAlertDialog;
import com.cylanex.sdk.ui.data.api.Constant;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.menu.MenuFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AccountTestCase {

    @Test
    public void overviewShowsProfileAndBalances() {
        final AccountFragment account = openAccountTab();
        // The balances load after the tab opens; the overage text turns non-empty once they have
        // arrived.
        await("totals", () -> !text(account, "xt_tv_overage").isEmpty());
        assertEquals(AccountManager.with().getUsername(), text(account, "xt_tv_username"));
        assertEquals("未绑定", text(account, "tv_bind_flag"));
        assertEquals("去认证", text(account, "tv_verified_flag"));
        assertEquals("小号一", text(account, "xt_tv_sub_account"));
        assertEquals("0.00", text(account, "xt_tv_overage"));
        assertEquals("0", text(account, "xt_tv_ticket_count"));
        // The version label carries the SDK version with a v prefix.
        assertEquals("版本号：v2.2.0", text(account, "xt_account_tv_version_code"));
        // A long press on the username copies it to the clipboard and confirms with a toast.
        view(account, "xt_tv_username").performLongClick();
        settle();
        assertEquals("账号复制成功!", toast());
        assertEquals(AccountManager.with().getUsername(), clipboard());
    }

    @Test
    public void nicknameIsChangedAndKept() {
        AccountFragment account = openAccountTab();
        click(account, "xt_tv_nick_name");
        ModifyNickNameDialog dialog = awaitShown(ModifyNickNameDialog.class);
        // Two spaces count as no nickname.
        type(dialog, "xt_et_nickname", "  ");
        assertEquals("请输入昵称", submit(dialog, "xt_tv_submit"));
        type(dialog, "xt_et_nickname", "新的 昵称");
        // Five characters are typed, but the counter reads 4 of 8 and the saved name is 新的昵称. The
        // space is therefore dropped before counting and saving.
        assertEquals("4/8", text(dialog, "xt_tv_count"));
        assertEquals("昵称修改成功", submit(dialog, "xt_tv_submit"));
        settle();
        assertNull(shown(ModifyNickNameDialog.class));
        assertEquals("新的昵称", text(account, "xt_tv_nick_name"));
        assertEquals("新的昵称", AccountManager.with().getAccount().getNickname());
        // Reopening the menu shows the new name outlives the dialog.
        YCSDKApi.with().showMenu(true);
        final AccountFragment reopened = awaitShown(AccountFragment.class);
        await("profile", () -> "新的昵称".equals(text(reopened, "xt_tv_nick_name")));
    }

    @Test
    public void moneySavingCardOpensTheApp() {
        AccountFragment account = openAccountTab();
        click(account, "xt_rl_money_saving_navigation");
        MsgAlertDialog alert = awaitShown(MsgAlertDialog.class);
        assertEquals("跳转APP内进行开通", text(alert, "msg_alert_message"));
        click(alert, "msg_alert_confirm");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The intent targets the app's main activity, and the host's package name is sent as
        // accesskey.
        assertEquals("com.youcsy.gameapp.ui.activity.MainActivity", intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("jumpType", 0));
        assertEquals(activity.getPackageName(), intent.getStringExtra("accesskey"));
        assertEquals("0", intent.getStringExtra("tabPosition"));

        // the app not installed: the page opens in a browser
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Constant.getAppAuthUrl(), "homepage")));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        browser.activityInfo.name = "com.android.browser.BrowserActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(page, browser);
        click(account, "xt_rl_money_saving_navigation");
        click(awaitShown(MsgAlertDialog.class), "msg_alert_confirm");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(page.getData(), intent.getData());
        // No package is set, so the page goes to whichever browser resolves it.
        assertNull(intent.getPackage());
    }

    @Test
    public void autoLoginSwitchDecidesTheNextLogin() {
        AccountFragment account = openAccountTab();
        // The auto-login flag is stored per account, under its id plus _auto_login.
        String key = AccountManager.with().getId() + "_auto_login";
        Switch autoLogin = view(account, "xt_sw_auto_login");
        assertTrue(autoLogin.isChecked());
        assertTrue(PreferencesHelper.getDefault().getBoolean(key));
        autoLogin.performClick();
        // The default of true makes this fail unless false was actually stored.
        assertFalse(PreferencesHelper.getDefault().getBoolean(key, true));
        // With auto-login off, the next login shows the account switch dialog instead of the
        // auto-login one.
        YCSDKApi.with().autoLogin();
        awaitShown(AuthSwitchDialog.class);
        assertNull(shown(AutoLoginDialog.class));
    }

    @Test
    public void switchAccountLogsOut() {
        final List<Integer> logouts = new ArrayList<>();
        AccountFragment account = openAccountTab();
        // Each logout callback is recorded by the integer it passes.
        YCSDKApi.with().setOnLogoutCallback(logouts::add);
        click(account, "xt_iv_change_sub_account");
        MsgAlertDialog alert = awaitShown(MsgAlertDialog.class);
        assertEquals("是否退出当前账号?", text(alert, "msg_alert_message"));
        click(alert, "msg_alert_confirm");
        settle();
        // Confirming logs out once with the value 1, clears the token and closes the menu.
        assertEquals(1, logouts.size());
        assertEquals(1, (int) logouts.get(0));
        assertFalse(AccountManager.with().isAuthToken());
        assertNull(shown(MenuFragment.class));
    }
}
