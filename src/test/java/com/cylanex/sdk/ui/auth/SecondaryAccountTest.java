/*
 * Drives the secondary-account step of login from start to finish. Each test creates an account
 * and its secondaries through helpers from AuthTestCase, logs in with the account's name and
 * password, then either checks which uid the auth callback gets or works the list and create
 * dialogs by view id and toast text. The server's own record, read back with post("getSubList",
 * ...), confirms that a dialog's action was stored as well as shown. The remembered uid lives in
 * the default PreferencesHelper, which is shared state outside any single dialog.
 */
package com.cylanex.sdk.ui.auth;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cylanex.sdk.core.util.PreferencesHelper;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SecondaryAccountTest extends AuthTestCase {

    /** The row of the dialog's list at position. */
    private View row(SecondaryAccountListDialog dialog, int position) {
        // Finds the list by its resource name and hands it to the inherited row(ListView, int);
        // the cast fails if that view is not a ListView.
        return row((ListView) view(dialog, "xt_list_view"), position);
    }

    /** The uid remembered by a switch of secondary account wins over the default one. */
    @Test
    public void aRememberedSecondaryAccountIsEnteredBeforeTheDefault() throws Exception {
        String token = account("player11", "abc12345");
        // A default secondary exists here, so the test shows that a remembered uid beats it.
        secondary(token, "默认号", true);
        String remembered = secondary(token, "上次号", false);
        // Written before login so that the login path finds it.
        PreferencesHelper.getDefault().put("secondary_account_uid", remembered);
        accountLogin("player11", "abc12345");
        await("auth", () -> success != null);
        assertEquals(remembered, success.getUid());
        // The remembered uid is used only once: login resets it to empty, so a later login falls
        // back to the default.
        assertEquals("", PreferencesHelper.getDefault().getString("secondary_account_uid", ""));
    }

    @Test
    public void thePlayerChoosesASecondaryAccount() throws Exception {
        String token = account("player12", "abc12345");
        secondary(token, "一号", false);
        String second = secondary(token, "二号", false);
        accountLogin("player12", "abc12345");
        // With no default and nothing remembered, login stops at the list, and rows keep creation
        // order.
        SecondaryAccountListDialog list = listShown();
        assertEquals("一号", text(row(list, 0), "xt_tv_nickname"));
        // A row must be picked before submit; the next test shows that submitting with none gives
        // a toast.
        row(list, 1).performClick();
        click(list, "xt_tv_submit");
        await("auth", () -> success != null);
        assertEquals(second, success.getUid());
        assertEquals("二号", success.getNickname());
    }

    @Test
    public void listAndCreateChecksAndTheirWaysBack() throws Exception {
        account("player13", "abc12345");
        accountLogin("player13", "abc12345");
        SecondaryAccountListDialog list = listShown();
        // With no row selected, submit is refused and the list stays open.
        click(list, "xt_tv_submit");
        assertEquals("请选择要登录的小号", toast());
        click(list, "xt_tv_add_account");
        CreateSecondaryAccountDialog create = awaitShown(CreateSecondaryAccountDialog.class);
        click(create, "xt_tv_submit");
        assertEquals("请输入昵称", toast());
        // The counter reads 2 for "小 号", so the space is not counted, and 2 falls below the 3-12
        // range checked at submit.
        type(create, "xt_et_nickname", "小 号");
        assertEquals("2/12", text(create, "xt_tv_count"));
        click(create, "xt_tv_submit");
        assertEquals("请输入3-12位的名字", toast());
        click(create, "xt_tv_cancel");
        list = listShown();
        // Cancelling the list goes back to the switch dialog, and no login success is reported.
        click(list, "xt_tv_cancel");
        assertNotNull(awaitShown(AuthSwitchDialog.class));
        assertNull(success);
    }

    @Test
    public void aRowIsMadeTheDefault() throws Exception {
        String token = account("player14", "abc12345");
        secondary(token, "一号", false);
        String second = secondary(token, "二号", false);
        accountLogin("player14", "abc12345");
        SecondaryAccountListDialog list = listShown();
        view(row(list, 1), "xt_tv_default").performClick();
        // The change goes through the server first, so the test waits for row 1's label to flip.
        await("default", () -> "默认".equals(text(row(list, 1), "xt_tv_default")));
        assertEquals("设为默认", text(row(list, 0), "xt_tv_default"));
        // The server's list must agree: only the chosen row has is_default 1.
        JSONArray subs = post("getSubList", "token", token).getJSONArray("subList");
        assertEquals(second, subs.getJSONObject(1).getString("uid"));
        assertEquals(1, subs.getJSONObject(1).getInt("is_default"));
        assertEquals(0, subs.getJSONObject(0).getInt("is_default"));
    }

    @Test
    public void tipsShowOnTheFirstVisitAndATapMarksThemSeen() throws Exception {
        String token = account("player15", "abc12345");
        accountLogin("player15", "abc12345");
        SecondaryAccountListDialog list = listShown();
        // The tips popup opens on its own on the first visit to the list.
        PopupWindow tips = latestPopup();
        assertTrue(tips.isShowing());
        view(tips.getContentView(), "popwind_account_tips_close").performClick();
        assertFalse(tips.isShowing());
        // Closing the popup does not mark the tips as seen; first_user_play stays 0.
        assertEquals(0, post("getSubList", "token", token).getInt("first_user_play"));
        click(list, "xt_tv_tips");
        assertTrue(latestPopup().isShowing());
        // Tapping the tips label is what sets first_user_play to 1; optInt reads 0 while the key
        // is missing.
        await("seen", () -> post("getSubList", "token", token).optInt("first_user_play") == 1);
    }
}
