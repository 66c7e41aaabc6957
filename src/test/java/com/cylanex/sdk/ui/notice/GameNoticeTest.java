/*
 * Checks the game notice dialog shown after login and the wallet switch set from the same login
 * answer, using AuthTestCase's login helpers. withData edits the backend's answer before login,
 * and enterGame waits for the auth result before the dialog is checked.
 */
package com.cylanex.sdk.ui.notice;

import android.webkit.WebView;

import com.cylanex.sdk.core.util.PayControlUtils;
import com.cylanex.sdk.ui.auth.AuthTestCase;

import org.junit.Test;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class GameNoticeTest extends AuthTestCase {

    /** The player enters the game; the stand-in answers the wallet switch off. */
    private void enterGame() throws Exception {
        backend.ifFracture = false;
        secondary(account("player31", "abc12345"), "公告号", true);
        accountLogin("player31", "abc12345");
        await("auth", () -> success != null);
    }

    @Test
    public void theGameNoticeShowsAfterLoginAndSetsTheWalletSwitch() throws Exception {
        // The {host} placeholder resolves to the backend host, as the loaded URL checked below
        // shows.
        withData(data -> data.getJSONObject("game_notice").put("href", "{host}/files/notice-41.html"));

        enterGame();
        GameNoticeDialog notice = awaitShown(GameNoticeDialog.class);
        assertEquals("游戏公告", text(notice, "xt_tv_title"));
        WebView page = view(notice, "xt_tv_content");
        assertEquals(backend.host() + "/files/notice-41.html", shadowOf(page).getLastLoadedUrl());
        // The wallet switch was set to off by this same login.
        assertFalse(PayControlUtils.getInstance().checkCanShow());
        click(notice, "xt_tv_confirm_submit");
        assertNull(shown(GameNoticeDialog.class));
    }

    @Test
    public void withoutANoticeOnlyTheWalletSwitchIsSet() throws Exception {
        enterGame();
        // With no notice, the test first waits for the wallet switch, then settles so that a
        // dialog appearing late would still be caught.
        await("wallet switch", () -> !PayControlUtils.getInstance().checkCanShow());
        settle();
        assertNull(shown(GameNoticeDialog.class));
    }
}
