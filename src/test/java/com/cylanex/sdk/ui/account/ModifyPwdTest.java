/*
 * Drives the change-password form, reached from the account tab, through its views as a player
 * would. It checks that a successful change ends the session, and that each input the form rejects
 * leaves the login in place.
 */
package com.cylanex.sdk.ui.account;

import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.menu.MenuFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ModifyPwdTest extends AccountTestCase {

    /**
     * Opens the form by clicking the update-password row on the account tab, then waits for the
     * form to be shown; the returned fragment is the one later typing and submitting act on.
     */
    private ModifyPwdFragment openForm() {
        click(openAccountTab(), "xt_rl_update_password");
        return awaitShown(ModifyPwdFragment.class);
    }

    private void fill(ModifyPwdFragment form, String old, String password, String again) {
        type(form, "xt_old_pwd", old);
        type(form, "xt_new_pwd", password);
        type(form, "xt_re_new_pwd", again);
    }

    @Test
    public void changePasswordThenLoggedOut() {
        // Collects every code passed to the logout callback, so the test can count how many times
        // the session ended.
        final List<Integer> logouts = new ArrayList<>();
        ModifyPwdFragment form = openForm();
        YCSDKApi.with().setOnLogoutCallback(logouts::add);
        fill(form, "abc12345", "xyz98765", "xyz98765");
        assertEquals("修改密码成功请重新登录", submit(form, "xt_commit_change"));
        // Once pending work has run, the change must have ended the session: exactly one logout
        // was reported, the auth token was cleared and the menu is closed.
        settle();
        assertEquals(1, logouts.size());
        assertFalse(AccountManager.with().isAuthToken());
        assertNull(shown(MenuFragment.class));
    }

    @Test
    public void changePasswordRefusesBadInput() {
        ModifyPwdFragment form = openForm();
        // Messages come in the order the form checks its input: the old password is empty, then
        // the new one is empty, then the all-digit 12345678 is refused as badly formatted, then
        // the two new entries differ, then the server rejects a wrong old password; the token
        // survives all five.
        assertEquals("请输入原密码", submit(form, "xt_commit_change"));
        fill(form, "abc12345", "", "");
        assertEquals("请输入新密码", submit(form, "xt_commit_change"));
        fill(form, "abc12345", "12345678", "12345678");
        assertEquals("新密码格式不正确", submit(form, "xt_commit_change"));
        fill(form, "abc12345", "xyz98765", "xyz98766");
        assertEquals("两次输入的新密码不一致", submit(form, "xt_commit_change"));
        fill(form, "abc99999", "xyz98765", "xyz98765");
        assertEquals("修改密码失败:原密码错误", submit(form, "xt_commit_change"));
        assertTrue(AccountManager.with().isAuthToken());
    }
}
