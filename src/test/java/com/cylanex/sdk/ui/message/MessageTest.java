/*
 * Covers the menu's messages tab: its notice, activity and feedback sub-tabs, the unread badges on
 * the tab and on the menu, the detail screens opened from list rows, and the way back from a
 * detail to the tab's container. Each test logs a new player in and opens the tab through
 * openMenuTab. Opening a detail loads its content into a WebView and marks the message read, which
 * clears the matching badge. Request counts are read from the backend's served list.
 */
package com.cylanex.sdk.ui.message;

import android.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.cylanex.sdk.SdkTestCase;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.menu.MenuFragment;
import com.cylanex.sdk.ui.service.CustomerServiceFragment;
import com.cylanex.sdk.ui.service.ProblemFeedbackDialog;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageTest extends SdkTestCase {

    @Test
    public void messageTabShowsUnreadBadgesAndSwitchesTabs() {
        MessageFragment messages = openMessages();
        // A fresh player starts with one unread notice and one unread activity message. The
        // feedback badge stays hidden because no feedback has been sent yet.
        assertEquals("1", text(messages, "xt_message_bubble_notice"));
        assertEquals(View.VISIBLE, view(messages, "xt_iv_notice_dot").getVisibility());
        assertEquals("1", text(messages, "xt_message_bubble_active"));
        assertEquals(View.GONE, view(messages, "xt_message_bubble_feedback").getVisibility());
        // The menu's dot is also shown while the tab has unread messages.
        assertEquals(View.VISIBLE, view(shown(MenuFragment.class), "menu_message_dot").getVisibility());

        click(messages, "xt_message_tab_feedback_ll");
        assertTrue(view(messages, "xt_message_tab_feedback_ll").isSelected());
        CommentMessageListFragment feedback = awaitShown(CommentMessageListFragment.class);
        // The selected tab's list has its user-visible hint set.
        assertTrue(feedback.getUserVisibleHint());
        // An empty list shows the state view and its empty message instead of rows.
        await("empty feedback list", () -> view(feedback, "state_view_container").getVisibility() == View.VISIBLE);
        assertEquals("暂无相关消息", text(feedback, "state_view_text"));
    }

    /** A notice and an activity message open their details, turn read, and the badges fall. */
    @Test
    public void noticeAndActivityMessagesOpenTheirDetailsAndTurnRead() {
        final MessageFragment messages = openMessages();
        View menuDot = view(shown(MenuFragment.class), "menu_message_dot");
        NoticeMessageListFragment notices = shown(NoticeMessageListFragment.class);
        assertEquals("停服维护公告", text(row(list(notices), 0), "xt_notice_tv_title"));
        assertEquals("未读", text(row(list(notices), 0), "xt_notice_tv_status"));
        clickRow(list(notices), 0);
        final NoticeMessageDetailFragment noticeDetail = awaitShown(NoticeMessageDetailFragment.class);
        // The detail fills asynchronously, so a non-empty title marks that its answer has arrived.
        await("notice", () -> !text(noticeDetail, "xt_notice_det_tv_title").isEmpty());
        assertEquals("公告消息详情", toolbarTitle(noticeDetail, "notice_message_toolbar"));
        assertEquals("2024-06-01 10:00:00", text(noticeDetail, "xt_notice_det_tv_time"));
        WebView content = view(noticeDetail, "xt_notice_det_tv_content");
        // The content is loaded as a URL under the backend host, not as inline HTML.
        assertEquals(backend.host() + "/files/notice-41.html", shadowOf(content).getLastLoadedUrl());
        // The list row turns read, the notice badge and dot disappear, and the activity count is
        // untouched.
        await("notice read", () -> "已读".equals(text(row(list(notices), 0), "xt_notice_tv_status")));
        await("notice badge", () -> view(messages, "xt_message_bubble_notice").getVisibility() == View.GONE);
        assertEquals(View.GONE, view(messages, "xt_iv_notice_dot").getVisibility());
        assertEquals("1", text(messages, "xt_message_bubble_active"));
        // The menu dot stays because one activity message is still unread.
        assertEquals(View.VISIBLE, menuDot.getVisibility());

        // Going back swaps the containers: the tab's list container shows again, the detail
        // container hides and the detail fragment is removed.
        back(noticeDetail, "notice_message_toolbar");
        assertEquals(View.VISIBLE, view(messages, "message_container").getVisibility());
        assertEquals(View.GONE, view(messages, "message_detail_container").getVisibility());
        assertNull(shown(NoticeMessageDetailFragment.class));

        click(messages, "xt_message_tab_active_ll");
        ActivityMessageListFragment activities = awaitShown(ActivityMessageListFragment.class);
        assertEquals("登录即送粽子礼包", text(row(list(activities), 0), "xt_active_tv_desc"));
        clickRow(list(activities), 0);
        final ActivityMessageDetailFragment activityDetail = awaitShown(ActivityMessageDetailFragment.class);
        await("activity", () -> "端午活动开启".equals(text(activityDetail, "xt_notice_det_tv_title")));
        assertEquals("活动消息详情", toolbarTitle(activityDetail, "notice_message_toolbar"));
        content = view(activityDetail, "xt_notice_det_tv_content");
        assertEquals(backend.host() + "/files/activity-42.html", shadowOf(content).getLastLoadedUrl());
        await("activity read", () -> view(messages, "xt_message_bubble_active").getVisibility() == View.GONE);
        // With both messages read, the menu dot is gone as well.
        assertEquals(View.GONE, menuDot.getVisibility());
        back(activityDetail, "notice_message_toolbar");
        assertEquals(View.VISIBLE, view(messages, "message_container").getVisibility());
    }

    /** Feedback sent from the service tab, then its reply in the feedback tab. */
    @Test
    public void feedbackReplyShowsInTheFeedbackTab() {
        loginNewPlayer();
        // The feedback is sent through the service tab's problem-feedback form, as a player would.
        click(openMenuTab("menu_tab_service", CustomerServiceFragment.class), "service_problem_feedback");
        ProblemFeedbackDialog form = awaitShown(ProblemFeedbackDialog.class);
        type(form, "xt_et_feedback", "充值后元宝没有到账");
        click(form, "xt_tv_feedback_submit");
        // A successful submit closes the form and shows a toast.
        await("sent", () -> shown(ProblemFeedbackDialog.class) == null);
        assertEquals("反馈成功!", toast());

        // The menu is closed and reopened so that the messages tab fetches its counts after the
        // reply exists.
        click(shown(MenuFragment.class), "menu_close");
        final MessageFragment messages = openMenuTab("menu_tab_message", MessageFragment.class);
        await("reply badge", () -> view(messages, "xt_message_bubble_feedback").getVisibility() == View.VISIBLE);
        assertEquals("1", text(messages, "xt_message_bubble_feedback"));
        click(messages, "xt_message_tab_feedback_ll");
        CommentMessageListFragment feedback = awaitShown(CommentMessageListFragment.class);
        await("feedback list", () -> list(feedback).getCount() > 0);
        assertEquals("充值后元宝没有到账", text(row(list(feedback), 0), "xt_feedback_tv_message"));
        assertEquals("已回复", text(row(list(feedback), 0), "xt_feedback_tv_status"));

        clickRow(list(feedback), 0);
        final CommentMessageDetailFragment detail = awaitShown(CommentMessageDetailFragment.class);
        await("detail", () -> !text(detail, "xt_feedback_det_tv_replymessage").isEmpty());
        assertEquals("回复详情", toolbarTitle(detail, "comment_message_toolbar"));
        assertEquals("充值后元宝没有到账", text(detail, "xt_feedback_det_tv_message"));
        assertEquals("您好，您的反馈已收到，客服会尽快为您处理。", text(detail, "xt_feedback_det_tv_replymessage"));
        // Opening the reply's detail marks it read and clears the feedback badge.
        await("reply read", () -> view(messages, "xt_message_bubble_feedback").getVisibility() == View.GONE);
        back(detail, "comment_message_toolbar");
        assertEquals(View.VISIBLE, view(messages, "message_container").getVisibility());
    }

    /** Once the menu is closed, its feedback list is gone: reading a reply reloads only the open one. */
    @Test
    public void closedFeedbackListNoLongerReloads() {
        loginNewPlayer();
        // The feedback is posted straight to the backend with the player's token, skipping the
        // form.
        post("subOpinion", "token", AccountManager.with().getToken(), "message", "充值后元宝没有到账");
        click(openMenuTab("menu_tab_message", MessageFragment.class), "xt_message_tab_feedback_ll");
        await("feedback list", () -> list(awaitShown(CommentMessageListFragment.class)).getCount() > 0);
        // The first menu is closed and settled so its feedback list is torn down before the second
        // one opens.
        click(shown(MenuFragment.class), "menu_close");
        settle();

        click(openMenuTab("menu_tab_message", MessageFragment.class), "xt_message_tab_feedback_ll");
        CommentMessageListFragment feedback = awaitShown(CommentMessageListFragment.class);
        await("feedback list", () -> list(feedback).getCount() > 0);
        settle();
        // The baseline number of list loads is taken only after the reopened list has settled.
        int loads = Collections.frequency(backend.served(), "getCommentMessageList");
        clickRow(list(feedback), 0);
        CommentMessageDetailFragment detail = awaitShown(CommentMessageDetailFragment.class);
        // Opening a reply triggers a list reload. The exact count below shows that only the open
        // list reloaded; a list left over from the closed menu would add another load.
        await("list reloaded", () -> Collections.frequency(backend.served(), "getCommentMessageList") > loads);
        settle();
        assertEquals(loads + 1, Collections.frequency(backend.served(), "getCommentMessageList"));
        back(detail, "comment_message_toolbar");
    }

    /** A new player logs in and opens the menu's messages tab; waits for the first counts. */
    private MessageFragment openMessages() {
        loginNewPlayer();
        final MessageFragment messages = openMenuTab("menu_tab_message", MessageFragment.class);
        await("badges", () -> view(messages, "xt_message_bubble_notice").getVisibility() == View.VISIBLE
                && view(messages, "xt_message_bubble_active").getVisibility() == View.VISIBLE);
        await("lists", () -> shown(NoticeMessageListFragment.class) != null
                && list(shown(NoticeMessageListFragment.class)).getCount() > 0);
        return messages;
    }

    /**
     * Every message list in these tests uses the same list view id.
     */
    private ListView list(Fragment messageList) {
        return view(messageList, "message_list_view");
    }
}
