/*
 * Exercises the secondary-account management screen opened from the account tab: listing, adding,
 * renaming, deleting behind an image code, and switching. Each test starts from openManagement,
 * which waits for the list to fill. Adapter items are then read as SecondaryAccount to check the
 * state after each action. Switching is tested twice: once with auto-login after a switch turned
 * off, so only the game's switch callback fires, and once without that setting, where the SDK logs
 * in again with the chosen account.
 */
package com.cylanex.sdk.ui.account;

import android.view.View;
import android.widget.ListView;

import com.cylanex.sdk.core.util.BitmapCodeHelper;
import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.open.data.AuthResult;
import com.cylanex.sdk.ui.auth.AutoLoginDialog;
import com.cylanex.sdk.ui.common.MsgAlertDialog;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.SecondaryAccount;
import com.cylanex.sdk.ui.menu.MenuFragment;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SecondaryAccountTest extends AccountTestCase {

    private SecondaryAccountListFragment openManagement() {
        SecondaryAccountListFragment manage = open(openAccountTab(), "xt_rl_trumpet_manage", SecondaryAccountListFragment.class);
        // The list fills asynchronously, so this waits for at least one row; for a fresh player
        // that row is the account currently in use.
        await("list", () -> count(list(manage)) > 0);
        return manage;
    }

    private ListView list(SecondaryAccountListFragment manage) {
        return view(manage, "refresh_list_view");
    }

    private SecondaryAccount account(SecondaryAccountListFragment manage, int position) {
        return (SecondaryAccount) list(manage).getAdapter().getItem(position);
    }

    /** Adding an account as the player does it: the add screen, a nickname, confirm; back on the refreshed list. */
    private void add(SecondaryAccountListFragment manage, String nickname) {
        // The row count is taken before the add screen opens, so the wait below sees exactly one
        // new row; for example, with 1 row before, it waits for 2.
        final int before = count(list(manage));
        SecondaryAccountModifyFragment add = open(manage, "secondary_account_list_add", SecondaryAccountModifyFragment.class);
        type(add, "xt_et_small", nickname);
        tap(add, "xt_tv_determine");
        await("added", () -> count(list(manage)) == before + 1);
        assertEquals("添加成功", toast());
    }

    private void confirm() {
        MsgAlertDialog alert = awaitShown(MsgAlertDialog.class);
        tap(alert, "msg_alert_confirm");
    }

    @Test
    public void managementListsTheAccountsWithTheCurrentOneSelected() {
        SecondaryAccountListFragment manage = openManagement();
        // A fresh player has exactly one secondary account. It is the one in use, so it is shown
        // selected with its uid, and clicking its row toggles the selection off.
        assertEquals(1, count(list(manage)));
        assertEquals("小号一", account(manage, 0).getNickname());
        assertEquals(AccountManager.with().getUid(), account(manage, 0).getUid());
        assertTrue(account(manage, 0).isSelected());
        assertEquals("UID:" + AccountManager.with().getUid(), text(row(list(manage), 0), "xt_tv_uid"));
        clickRow(list(manage), 0);
        assertFalse(account(manage, 0).isSelected());
    }

    @Test
    public void addingAnAccountWithANicknameOfThreeToTwelveCharacters() {
        SecondaryAccountListFragment manage = openManagement();
        SecondaryAccountModifyFragment add = open(manage, "secondary_account_list_add", SecondaryAccountModifyFragment.class);
        // Empty, blank and two-letter nicknames are all refused, including '  ab  ', so
        // surrounding spaces do not count toward the three-character minimum.
        for (String name : new String[]{"", "   ", "ab", "  ab  "}) {
            type(add, "xt_et_small", name);
            tap(add, "xt_tv_determine");
            assertEquals("小号昵称格式不符", toast());
        }
        // Input is cut at twelve characters: typing thirteen leaves twelve, and the counter reads
        // 12/12.
        type(add, "xt_et_small", "一二三四五六七八九十甲乙丙");
        assertEquals("一二三四五六七八九十甲乙", text(add, "xt_et_small"));
        assertEquals("12/12", text(add, "xt_tv_length"));
        // The counter leaves spaces out: ' a b ' has five characters but counts as 2.
        type(add, "xt_et_small", " a b ");
        assertEquals("2/12", text(add, "xt_tv_length"));
        type(add, "xt_et_small", "abc");
        tap(add, "xt_tv_determine");
        await("added", () -> count(list(manage)) == 2);
        assertEquals("添加成功", toast());
        assertEquals("abc", account(manage, 1).getNickname());
        // With two accounts listed, the account container is visible and the other container is
        // gone.
        assertEquals(View.VISIBLE, view(manage, "secondary_account_container").getVisibility());
        assertEquals(View.GONE, view(manage, "secondary_container").getVisibility());
    }

    @Test
    public void renamingAnAccount() {
        SecondaryAccountListFragment manage = openManagement();
        // The row's modify button opens the modify screen with the current nickname already filled
        // in; confirming a new name updates the row in place.
        view(row(list(manage), 0), "xt_tv_modify").performClick();
        SecondaryAccountModifyFragment modify = awaitShown(SecondaryAccountModifyFragment.class);
        assertEquals("小号一", text(modify, "xt_et_small"));
        type(modify, "xt_et_small", "新名字");
        tap(modify, "xt_tv_determine");
        await("renamed", () -> "新名字".equals(account(manage, 0).getNickname()));
        assertEquals("修改成功", toast());
    }

    @Test
    public void deletingAnAccountAfterTheImageCode() {
        SecondaryAccountListFragment manage = openManagement();
        add(manage, "小号二");
        // Deleting the second row asks for confirmation, then opens a dialog that needs the image
        // code. An empty code and a wrong code are each refused by a toast, and the dialog stays
        // open.
        view(row(list(manage), 1), "xt_tv_delete").performClick();
        confirm();
        SecondaryAccountDeleteDialog delete = awaitShown(SecondaryAccountDeleteDialog.class);
        tap(delete, "xt_tv_confirm_submit");
        assertEquals("请输入验证码", toast());
        type(delete, "xt_edit_code", "0000");
        tap(delete, "xt_tv_confirm_submit");
        assertEquals("验证码错误", toast());
        // The right code is read from BitmapCodeHelper and typed in upper case, and the dialog
        // accepts it.
        type(delete, "xt_edit_code", BitmapCodeHelper.with().getVerifyCode().toUpperCase());
        tap(delete, "xt_tv_confirm_submit");
        await("deleted", () -> count(list(manage)) == 1);
        assertEquals("删除成功", toast());
        assertEquals("小号一", account(manage, 0).getNickname());
        assertNull(shown(SecondaryAccountDeleteDialog.class));
    }

    @Test
    public void switchingReachesTheGamesSwitchCallback() {
        final AuthResult[] switched = new AuthResult[1];
        SecondaryAccountListFragment manage = openManagement();
        // Turning off auto-login after a switch means the switch is only reported through the
        // game's callback registered on the next line.
        YCSDKApi.with().setAfterSwitchAccountAutoLogin(false);
        YCSDKApi.with().setOnSecondAccountSwitchCallbacks(result -> switched[0] = result);
        add(manage, "小号二");
        // Clicking row 0 clears the selection of the current account, so pressing the switcher
        // with nothing selected is refused.
        clickRow(list(manage), 0);
        tap(manage, "secondary_account_list_switcher");
        assertEquals("请选择要切换的小号", toast());

        clickRow(list(manage), 1);
        String uid = account(manage, 1).getUid();
        tap(manage, "secondary_account_list_switcher");
        confirm();
        await("switch callback", () -> switched[0] != null);
        // The callback gets code 2, the chosen uid and a non-empty token. The stored account then
        // changes to that uid, and both the menu and the floating window close.
        assertEquals(2, switched[0].getCode());
        assertEquals(uid, switched[0].getUid());
        assertFalse(switched[0].getToken().isEmpty());
        await("saved", () -> uid.equals(AccountManager.with().getUid()));
        assertNull(shown(MenuFragment.class));
        assertFalse(YCSDKApi.with().isShowingFloatWindow());
    }

    @Test
    public void switchingWithAutoLoginLogsInAgainWithTheChosenAccount() {
        SecondaryAccountListFragment manage = openManagement();
        add(manage, "小号二");
        clickRow(list(manage), 1);
        String uid = account(manage, 1).getUid();
        assertNotEquals(uid, AccountManager.with().getUid());
        tap(manage, "secondary_account_list_switcher");
        confirm();
        awaitShown(AutoLoginDialog.class);
        // Three seconds of main-looper time let the auto-login dialog's wait run out. It then logs
        // in with the chosen uid, and the floating ball returns.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await("logged in with the chosen account", () -> uid.equals(AccountManager.with().getUid()));
        await("float ball back", () -> YCSDKApi.with().isShowingFloatWindow());
        assertNull(shown(MenuFragment.class));
    }
}
