/*
 * Tests the login dialog end to end. It covers account, mobile-code, quick-register and
 * companion-app login, then auto-login, saved login records and the forgotten-password path.
 * Accounts are created first with the base class's account and secondary helpers, which post to
 * the backend directly. A successful entry is checked in three places: the game's auth callback,
 * the stored auth_mode preference, and the login record saved under that AuthType. Tests that
 * leave the game or destroy it first build their own activity with gameActivity, so they can drive
 * its lifecycle.
 */
package com.cylanex.sdk.ui.auth;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cylanex.sdk.core.util.PreferencesHelper;
import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.open.api.OnRealNameAuthCallbacks;
import com.cylanex.sdk.open.data.AuthResult;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.SecondaryAccountLoginResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AuthTestCase {

    /**
     * Reads a string from the default preferences; the tests use it for auth_mode.
     */
    private static String pref(String key) {
        return PreferencesHelper.getDefault().getString(key);
    }

    /**
     * Returns the account of the first record stored for the given login type. On an empty list
     * get(0) throws, so each call also checks that a record was saved.
     */
    private static String record(AuthType type) {
        return AccountManager.with().findLoginRecordByType(type).get(0).getAccount();
    }

    /** The game's activity, kept to be paused, resumed or destroyed as the system does. */
    private ActivityController<Activity> gameActivity() {
        // setup() takes the activity through create, start and resume. The shared activity field
        // is replaced, so later steps use this activity.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        return controller;
    }

    /** The player leaves the game and comes back while the code countdown runs: the send button is offered again. */
    private void leaveAndReturn(ActivityController<Activity> game, Fragment form, String sendButton) {
        // Pause and stop, then restart and resume, as leaving the game and coming back does;
        // idling then runs whatever was posted in between. The send button must read 重新获取 and be
        // clickable again.
        game.pause().stop();
        game.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("重新获取", text(form, sendButton));
        assertTrue(view(form, sendButton).isClickable());
    }

    @Test
    public void loginOpensTheSwitcherOnTheMobileTabWithoutTheApp() {
        // Without the companion app installed, the quick tab is hidden and the mobile tab is
        // selected, and the dialog cannot be cancelled.
        AuthSwitchDialog dialog = startLogin();
        assertNotNull(awaitShown(MobileLoginFragment.class));
        assertTrue(view(dialog, "yx_auth_switch_mobile_tab").isSelected());
        assertEquals(View.GONE, view(dialog, "yx_auth_switch_quick_tab").getVisibility());
        assertFalse(dialog.isCancelable());
    }

    @Test
    public void accountLoginEntersWithTheDefaultSecondaryAccount() throws Exception {
        // player01 has a default secondary account, so the login enters straight away with that
        // uid. ACCOUNT is saved as the mode, and player01 is saved as both the record and the
        // username.
        String uid = secondary(account("player01", "abc12345"), "大号", true);
        accountLogin("player01", "abc12345");
        await("auth", () -> success != null);
        assertEquals(uid, success.getUid());
        assertEquals("ACCOUNT", pref("auth_mode"));
        assertEquals("player01", record(AuthType.ACCOUNT));
        assertEquals("player01", AccountManager.with().getUsername());
    }

    @Test
    public void accountFormChecksAndAWrongPasswordKeepTheDialog() throws Exception {
        account("player01", "abc12345");
        click(startLogin(), "yx_auth_switch_account_tab");
        AccountLoginFragment form = awaitShown(AccountLoginFragment.class);
        // An empty account, then an empty password, are refused by toast. A wrong password reaches
        // the backend and calls onAuthFailure, but the dialog stays open and no token is stored.
        expectToast(form, "xt_tv_login", "请输入游尘账号或手机号!");
        type(form, "xt_edit_account", "player01");
        expectToast(form, "xt_tv_login", "请输入账号密码!");
        type(form, "xt_edit_password", "abc99999");
        tap(form, "xt_tv_login");
        await("failure", () -> failure != null);
        assertEquals("账号或密码错误", failure);
        assertNotNull(shown(AuthSwitchDialog.class));
        assertFalse(AccountManager.with().isAuthToken());
    }

    @Test
    public void mobileLoginOfANewNumberSetsAPasswordThenListsSecondaryAccounts() throws Exception {
        ActivityController<Activity> game = gameActivity();
        startLogin();
        MobileLoginFragment form = awaitShown(MobileLoginFragment.class);
        type(form, "xt_edit_phone", "13800138000");
        System.gc(); // the countdown timer must outlive a collection
        tap(form, "xt_send_code");
        await("code", () -> "发送验证码成功!".equals(toast()));
        // While the countdown runs, the send button shows the seconds left, such as '42s'.
        await("countdown", () -> text(form, "xt_send_code").matches("\\d+s"));
        leaveAndReturn(game, form, "xt_send_code");
        // The code is the one the backend last recorded for that number.
        type(form, "xt_edit_verification_code", backend.lastCode("13800138000"));
        tap(form, "xt_tv_login");
        // A new number has no password yet, so the login asks for one. An empty password is
        // refused, then the all-digit 12345678; abc12345 is accepted and leads to the
        // secondary-account list, with MOBILE saved as the mode.
        SettingPasswordDialog setting = awaitShown(SettingPasswordDialog.class);
        expectToast(setting, "xt_tv_submit", "请输入密码");
        type(setting, "xt_et_again_new_password", "12345678");
        expectToast(setting, "xt_tv_submit", "密码格式不正确");
        type(setting, "xt_et_again_new_password", "abc12345");
        tap(setting, "xt_tv_submit");
        awaitShown(SecondaryAccountListDialog.class);
        assertEquals("MOBILE", pref("auth_mode"));
        assertEquals("13800138000", record(AuthType.MOBILE));
        // Logs in on the backend with the number and the password just set.
        post("login", "username", "13800138000", "password", "abc12345");
    }

    @Test
    public void mobileFormChecksAndAWrongCode() {
        startLogin();
        MobileLoginFragment form = awaitShown(MobileLoginFragment.class);
        // Both buttons check the phone number first: an empty number, then the ten-digit
        // 1380013800 as badly formatted. The login button also needs a code, and a wrong code
        // fails through the backend while the dialog stays open.
        expectToast(form, "xt_send_code", "请输入手机号码");
        expectToast(form, "xt_tv_login", "请输入手机号码");
        type(form, "xt_edit_phone", "1380013800");
        expectToast(form, "xt_send_code", "手机号码格式不正确");
        expectToast(form, "xt_tv_login", "手机号码格式不正确");
        type(form, "xt_edit_phone", "13800138000");
        expectToast(form, "xt_tv_login", "请输入验证码");
        type(form, "xt_edit_verification_code", "000000");
        tap(form, "xt_tv_login");
        await("failure", () -> failure != null);
        assertEquals("验证码错误", failure);
        assertNotNull(shown(AuthSwitchDialog.class));
    }

    @Test
    public void quickRegisterEntersTheGameWithTheNewSecondaryAccount() {
        // A new player also triggers the real-name callback; here it arrives with code 0, the same
        // token and the stored nickname.
        final AuthResult[] realName = new AuthResult[1];
        YCSDKApi.with().setOnRealNameAuthCallbacks(new OnRealNameAuthCallbacks() {
            @Override
            public void onCallback(AuthResult result) {
                realName[0] = result;
            }
        });
        // loginNewPlayer goes through quick register. Its result must carry code 1, the uid of the
        // secondary account AccountManager stored, the nickname 小号一, and the same play token.
        AuthResult result = loginNewPlayer();
        SecondaryAccountLoginResult played = AccountManager.with().getSecondaryAccount();
        assertEquals(1, result.getCode());
        assertEquals(played.getUid(), result.getUid());
        assertEquals("小号一", result.getNickname());
        assertFalse(result.getToken().isEmpty());
        assertEquals(played.getUserPlayToken(), result.getToken());
        await("real-name callback", () -> realName[0] != null);
        assertEquals(0, realName[0].getCode());
        assertEquals(result.getToken(), realName[0].getToken());
        assertEquals(AccountManager.with().getNickname(), realName[0].getNickname());
        // After entry the floating ball shows. QUICK is saved as the mode, with the stored
        // username as its record, and both the switch dialog and the list dialog close.
        await("float ball", () -> YCSDKApi.with().isShowingFloatWindow());
        assertEquals("QUICK", pref("auth_mode"));
        assertEquals(AccountManager.with().getUsername(), record(AuthType.QUICK));
        await("dialogs closed", () -> shown(AuthSwitchDialog.class) == null);
        assertNull(shown(SecondaryAccountListDialog.class));
    }

    @Test
    public void quickRegisterFormChecksAndATakenName() throws Exception {
        account("player02", "abc12345");
        click(startLogin(), "yx_auth_switch_register_tab");
        final QuickLoginFragment form = awaitShown(QuickLoginFragment.class);
        // The form fills in a generated username asynchronously, so the test waits for it and then
        // clears the field to check the empty case.
        await("generated name", () -> !text(form, "xt_edit_account").isEmpty());
        type(form, "xt_edit_account", "");
        expectToast(form, "xt_tv_register", "用户名不能为空");
        // The all-digit 12345678 fails the username rule shown in the toast. player02 passes the
        // form but is already registered, so the backend's refusal comes as a toast and
        // onAuthFailure is never called.
        type(form, "xt_edit_account", "12345678");
        expectToast(form, "xt_tv_register", "用户名为字母开头的6-15位数字、字母组合");
        type(form, "xt_edit_account", "player02");
        expectToast(form, "xt_tv_register", "请设置密码");
        // abcdefgh, letters only, is refused like the all-digit passwords in other forms, while
        // abc12345 mixes both and passes.
        type(form, "xt_edit_password", "abcdefgh");
        expectToast(form, "xt_tv_register", "密码格式不正确");
        type(form, "xt_edit_password", "abc12345");
        tap(form, "xt_tv_register");
        await("refused", () -> "该账号已被注册".equals(toast()));
        assertNull(failure);
    }

    @Test
    public void companionAppAuthorisesTheLogin() throws Exception {
        // Installing a package with the companion app's name is what makes the quick tab visible
        // in the dialog.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.youcsy.gameapp";
        shadowOf(activity.getPackageManager()).installPackage(app);
        String token = account("player03", "abc12345");
        String uid = secondary(token, "应用号", true);
        // The numeric account id is fetched beforehand, because the success broadcast below must
        // carry it along with the username and token.
        int id = post("getUserInfo", "token", token).getJSONObject("userInfo").getInt("id");
        AuthSwitchDialog dialog = startLogin();
        assertEquals(View.VISIBLE, view(dialog, "yx_auth_switch_quick_tab").getVisibility());
        click(awaitShown(AppAuthLoginFragment.class), "yc_app_auth_login");
        // The authorise button starts an intent for the app's package, whose data holds an
        // /authorization? link.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.youcsy.gameapp", open.getPackage());
        assertTrue(open.getDataString().contains("/authorization?"));

        shadowOf(activity.getApplication()).grantPermissions(AuthBroadcastReceiver.PERMISSION_AUTH_SENDER); // as the app holds it
        // A broadcast with code 101 reaches the game as a cancelled login. A later broadcast with
        // code 200, the id, the username and the token completes the login with the default uid,
        // and APP_AUTH is saved as the mode.
        activity.sendBroadcast(new Intent("com.youcsy.gameapp.authorization").putExtra("code", 101));
        await("cancel", () -> failure != null);
        assertEquals("取消登录", failure);
        activity.sendBroadcast(new Intent("com.youcsy.gameapp.authorization").putExtra("code", 200)
                .putExtra("id", id).putExtra("username", "player03").putExtra("token", token));
        await("auth", () -> success != null);
        assertEquals(uid, success.getUid());
        assertEquals("APP_AUTH", pref("auth_mode"));
        assertEquals("player03", record(AuthType.APP_AUTH));
    }

    @Test
    public void autoLoginWaitsThreeSecondsAndCanSwitchAccount() throws Exception {
        // After one normal login, the account's auto_login preference is set; its key is built
        // from the account id. autoLogin then shows a dialog with the game's name and a loading
        // message.
        String uid = secondary(account("player04", "abc12345"), "自动号", true);
        accountLogin("player04", "abc12345");
        await("auth", () -> success != null);
        success = null;
        PreferencesHelper.getDefault().put(AccountManager.with().getId() + "_auto_login", true); // as the account centre's auto-login switch does
        YCSDKApi.with().autoLogin();
        AutoLoginDialog auto = awaitShown(AutoLoginDialog.class);
        assertEquals("测试游戏，登录中...", text(auto, "xt_tv_switch_account_loading"));
        // Nothing is reported after settling. Only after three seconds of main-looper time is the
        // default uid reported and the dialog closed.
        settle();
        assertNull(success);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await("auto login", () -> success != null);
        assertEquals(uid, success.getUid());
        await("dialog closed", () -> shown(AutoLoginDialog.class) == null);

        // Pressing switch account during the wait cancels it. The account form shows, no success
        // arrives even four seconds later, and the token is cleared.
        success = null;
        YCSDKApi.with().autoLogin();
        click(awaitShown(AutoLoginDialog.class), "xt_btn_switch_account");
        awaitShown(AccountLoginFragment.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        settle();
        assertNull(success);
        assertFalse(AccountManager.with().isAuthToken());
    }

    @Test
    public void autoLoginStopsWithTheGameActivity() throws Exception {
        ActivityController<Activity> game = gameActivity();
        secondary(account("player08", "abc12345"), "自动号", true);
        accountLogin("player08", "abc12345");
        await("auth", () -> success != null);
        success = null;
        PreferencesHelper.getDefault().put(AccountManager.with().getId() + "_auto_login", true);
        YCSDKApi.with().autoLogin();
        awaitShown(AutoLoginDialog.class);
        // Counts the getSubList requests served so far. Destroying the game's activity during the
        // wait must add none, and must report neither success nor failure.
        int lists = Collections.frequency(backend.served(), "getSubList");
        game.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        settle();
        assertEquals(lists, Collections.frequency(backend.served(), "getSubList"));
        assertNull(success);
        assertNull(failure);
    }

    @Test
    public void loginRecordsFillTheAccountFieldAndCanBeDeleted() throws Exception {
        secondary(account("player05", "abc12345"), "记录号", true);
        accountLogin("player05", "abc12345");
        await("auth", () -> success != null);
        // After logout and a second login the account field starts empty, and the record icon
        // opens a popup listing the one saved record.
        YCSDKApi.with().logout();
        YCSDKApi.with().login(game);
        AccountLoginFragment form = awaitShown(AccountLoginFragment.class);
        assertEquals("", text(form, "xt_edit_account"));
        tap(form, "xt_rl_record_icon");
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        ListView list = view(popup.getContentView(), "list");
        assertEquals(1, list.getAdapter().getCount());
        // Picking the row fills the field and closes the popup. Deleting the record with the row's
        // delete icon empties the stored records and also closes the popup.
        clickRow(list, 0);
        assertEquals("player05", text(form, "xt_edit_account"));
        assertFalse(popup.isShowing());

        tap(form, "xt_rl_record_icon");
        view(row(list, 0), "xt_iv_record_delete").performClick();
        settle();
        assertTrue(AccountManager.with().getLoginRecord().isEmpty());
        assertFalse(popup.isShowing());
    }

    @Test
    public void forgottenPasswordIsResetByPhone() throws Exception {
        ActivityController<Activity> game = gameActivity();
        // player06 was registered with a mobile number, so once the number is typed the form shows
        // it masked as 139****9000.
        account("player06", "abc12345", "13900139000");
        click(startLogin(), "yx_auth_switch_account_tab");
        AccountLoginFragment form = awaitShown(AccountLoginFragment.class);
        tap(form, "xt_forget_password");
        ForgetPasswordDialog forget = awaitShown(ForgetPasswordDialog.class);
        type(forget, "xt_et_account", "13900139000");
        assertTrue(text(forget, "xt_tv_phone").contains("139****9000"));
        System.gc();
        tap(forget, "xt_tv_send");
        await("code", () -> "发送验证成功".equals(toast()));
        await("countdown", () -> text(forget, "xt_tv_send").matches("\\d+s"));
        leaveAndReturn(game, forget, "xt_tv_send");
        // Once the button is offered again, the next send gets a 200 answer without data, and the
        // form still reports the code as sent.
        backend.withoutData("manySendCode"); // sent again; the answer is 200 without its data object
        tap(forget, "xt_tv_send");
        await("answer", () -> "验证码已发送".equals(toast()));
        type(forget, "xt_et_code", backend.lastCode("13900139000"));
        // A correct code replaces the forget dialog with the reset dialog. A successful reset
        // closes it and leaves the account form, and the final post logs in with the new password.
        tap(forget, "xt_tv_next");
        ResetPasswordDialog reset = awaitShown(ResetPasswordDialog.class);
        assertNull(shown(ForgetPasswordDialog.class));
        type(reset, "xt_et_new_password", "abc54321");
        type(reset, "xt_et_again_new_password", "abc54321");
        tap(reset, "xt_tv_submit");
        await("reset", () -> "重置密码成功".equals(toast()));
        assertNull(shown(ResetPasswordDialog.class));
        assertNotNull(shown(AccountLoginFragment.class));
        post("login", "username", "player06", "password", "abc54321");
    }

    @Test
    public void forgotAndResetPasswordFormChecks() throws Exception {
        account("player07", "abc12345", "13900139007");
        click(startLogin(), "yx_auth_switch_account_tab");
        tap(awaitShown(AccountLoginFragment.class), "xt_forget_password");
        ForgetPasswordDialog forget = awaitShown(ForgetPasswordDialog.class);
        // Send and next check the same number but toast different messages; for example, send's
        // empty-number message ends with an exclamation mark and next's does not. A ten-digit
        // number also puts a format note in the phone field.
        expectToast(forget, "xt_tv_send", "请输入手机号码!");
        expectToast(forget, "xt_tv_next", "请输入手机号码");
        type(forget, "xt_et_account", "1390013900");
        assertEquals("手机号格式不正确", text(forget, "xt_tv_phone"));
        expectToast(forget, "xt_tv_send", "输入的手机号格式不正确!");
        expectToast(forget, "xt_tv_next", "手机号码格式不正确");
        type(forget, "xt_et_account", "13900139008");
        // A well-formed number that no account is bound to is refused by the backend. With the
        // right number, a wrong code is refused on next, and the code last sent opens the reset
        // dialog.
        tap(forget, "xt_tv_send");
        await("unbound", () -> "该手机号未绑定账号".equals(toast()));
        type(forget, "xt_et_account", "13900139007");
        expectToast(forget, "xt_tv_next", "请输入验证码");
        tap(forget, "xt_tv_send");
        await("code", () -> "发送验证成功".equals(toast()));
        type(forget, "xt_et_code", "000000");
        tap(forget, "xt_tv_next");
        await("wrong code", () -> "验证码错误".equals(toast()));
        type(forget, "xt_et_code", backend.lastCode("13900139007"));
        tap(forget, "xt_tv_next");

        ResetPasswordDialog reset = awaitShown(ResetPasswordDialog.class);
        // The reset dialog checks an empty password, then two entries that differ, then the
        // all-digit format; its back button closes it.
        expectToast(reset, "xt_tv_submit", "请输入新密码");
        type(reset, "xt_et_new_password", "abc54321");
        type(reset, "xt_et_again_new_password", "abc54322");
        expectToast(reset, "xt_tv_submit", "两次密码输入不一致");
        type(reset, "xt_et_new_password", "12345678");
        type(reset, "xt_et_again_new_password", "12345678");
        expectToast(reset, "xt_tv_submit", "密码格式不正确");
        click(reset, "xt_tv_back");
        assertNull(shown(ResetPasswordDialog.class));
    }
}
