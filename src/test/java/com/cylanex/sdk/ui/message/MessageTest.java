package com.cylanex.sdk.ui.message;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylanex.sdk.SdkTestCase;
import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.ui.menu.MenuFragment;
import com.cylanex.sdk.ui.service.CustomerServiceFragment;
import com.cylanex.sdk.ui.service.ProblemFeedbackDialog;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageTest extends SdkTestCase {

    @Test
    public void messageTabShowsUnreadBadgesAndSwitchesTabs() {
        MessageFragment messages = openMessages();
        assertEquals("1", text(messages, "xt_message_bubble_notice"));
        assertEquals(View.VISIBLE, view(messages, "xt_iv_notice_dot").getVisibility());
        assertEquals("1", text(messages, "xt_message_bubble_active"));
        assertEquals(View.GONE, view(messages, "xt_message_bubble_feedback").getVisibility());
        assertEquals(View.VISIBLE, view(shown(MenuFragment.class), "menu_message_dot").getVisibility());

        click(messages, "xt_message_tab_feedback_ll");
        assertTrue(view(messages, "xt_message_tab_feedback_ll").isSelected());
        CommentMessageListFragment feedback = awaitShown(CommentMessageListFragment.class);
        assertTrue(feedback.getUserVisibleHint());
        assertEquals(View.VISIBLE, view(feedback, "state_view_container").getVisibility());
        assertEquals("暂无相关消息", text(feedback, "state_view_text"));
    }

    @Test
    public void noticeMessageOpensItsDetailAndTurnsRead() {
        openMessages();
        NoticeMessageListFragment list = shown(NoticeMessageListFragment.class);
        assertEquals("停服维护公告", rowText(list, 0, "xt_notice_tv_title"));
        assertEquals("未读", rowText(list, 0, "xt_notice_tv_status"));
        tapRow(list, 0);
        final NoticeMessageDetailFragment detail = awaitShown(NoticeMessageDetailFragment.class);
        await("detail", () -> !text(detail, "xt_notice_det_tv_title").isEmpty());
        assertEquals("公告消息详情", toolbarTitle(detail, "notice_message_toolbar"));
        assertEquals("2024-06-01 10:00:00", text(detail, "xt_notice_det_tv_time"));
        WebView content = view(detail, "xt_notice_det_tv_content");
        assertEquals(backend.host() + "/files/notice-41.html", shadowOf(content).getLastLoadedUrl());
        await("read", () -> "已读".equals(rowText(list, 0, "xt_notice_tv_status")));

        back(detail, "notice_message_toolbar");
        MessageFragment messages = shown(MessageFragment.class);
        assertEquals(View.VISIBLE, view(messages, "message_container").getVisibility());
        assertEquals(View.GONE, view(messages, "message_detail_container").getVisibility());
        assertNull(shown(NoticeMessageDetailFragment.class));
    }

    @Test
    public void activityMessageOpensItsDetail() {
        MessageFragment messages = openMessages();
        click(messages, "xt_message_tab_active_ll");
        ActivityMessageListFragment list = awaitShown(ActivityMessageListFragment.class);
        assertEquals("登录即送粽子礼包", rowText(list, 0, "xt_active_tv_desc"));
        tapRow(list, 0);
        final ActivityMessageDetailFragment detail = awaitShown(ActivityMessageDetailFragment.class);
        await("detail", () -> "端午活动开启".equals(text(detail, "xt_notice_det_tv_title")));
        assertEquals("活动消息详情", toolbarTitle(detail, "notice_message_toolbar"));
        WebView content = view(detail, "xt_notice_det_tv_content");
        assertEquals(backend.host() + "/files/activity-42.html", shadowOf(content).getLastLoadedUrl());
        back(detail, "notice_message_toolbar");
        assertEquals(View.VISIBLE, view(messages, "message_container").getVisibility());
    }

    @Test
    public void unreadCountFallsWhenAMessageIsRead() {
        final MessageFragment messages = openMessages();
        View menuDot = view(shown(MenuFragment.class), "menu_message_dot");
        tapRow(shown(NoticeMessageListFragment.class), 0);
        await("notice read", () -> view(messages, "xt_message_bubble_notice").getVisibility() == View.GONE);
        assertEquals(View.GONE, view(messages, "xt_iv_notice_dot").getVisibility());
        assertEquals("1", text(messages, "xt_message_bubble_active"));
        assertEquals(View.VISIBLE, menuDot.getVisibility());

        back(shown(NoticeMessageDetailFragment.class), "notice_message_toolbar");
        click(messages, "xt_message_tab_active_ll");
        tapRow(shown(ActivityMessageListFragment.class), 0);
        await("activity read", () -> view(messages, "xt_message_bubble_active").getVisibility() == View.GONE);
        assertEquals(View.GONE, menuDot.getVisibility());
    }

    @Test
    public void feedbackReplyShowsInTheFeedbackTab() {
        loginNewPlayer();
        YCSDKApi.with().showMenu(true);
        click(awaitShown(MenuFragment.class), "menu_tab_service");
        click(awaitShown(CustomerServiceFragment.class), "service_problem_feedback");
        ProblemFeedbackDialog form = awaitShown(ProblemFeedbackDialog.class);
        type(form, "xt_et_feedback", "充值后元宝没有到账");
        click(form, "xt_tv_feedback_submit");
        await("sent", () -> shown(ProblemFeedbackDialog.class) == null);

        click(shown(MenuFragment.class), "menu_close");
        final MessageFragment messages = openMenuMessages();
        await("reply badge", () -> view(messages, "xt_message_bubble_feedback").getVisibility() == View.VISIBLE);
        assertEquals("1", text(messages, "xt_message_bubble_feedback"));
        click(messages, "xt_message_tab_feedback_ll");
        CommentMessageListFragment list = awaitShown(CommentMessageListFragment.class);
        assertEquals("充值后元宝没有到账", rowText(list, 0, "xt_feedback_tv_message"));
        assertEquals("已回复", rowText(list, 0, "xt_feedback_tv_status"));

        tapRow(list, 0);
        final CommentMessageDetailFragment detail = awaitShown(CommentMessageDetailFragment.class);
        await("detail", () -> !text(detail, "xt_feedback_det_tv_replymessage").isEmpty());
        assertEquals("回复详情", toolbarTitle(detail, "comment_message_toolbar"));
        assertEquals("充值后元宝没有到账", text(detail, "xt_feedback_det_tv_message"));
        assertEquals("您好，您的反馈已收到，客服会尽快为您处理。", text(detail, "xt_feedback_det_tv_replymessage"));
        await("reply read", () -> view(messages, "xt_message_bubble_feedback").getVisibility() == View.GONE);
        back(detail, "comment_message_toolbar");
        assertEquals(View.VISIBLE, view(messages, "message_container").getVisibility());
    }

    /** A new player logs in and opens the menu's messages tab; waits for the first counts. */
    private MessageFragment openMessages() {
        loginNewPlayer();
        final MessageFragment messages = openMenuMessages();
        await("badges", () -> view(messages, "xt_message_bubble_notice").getVisibility() == View.VISIBLE
                && view(messages, "xt_message_bubble_active").getVisibility() == View.VISIBLE);
        await("lists", () -> shown(NoticeMessageListFragment.class) != null
                && ((ListView) view(shown(NoticeMessageListFragment.class), "message_list_view")).getCount() > 0);
        return messages;
    }

    private MessageFragment openMenuMessages() {
        YCSDKApi.with().showMenu(true);
        click(awaitShown(MenuFragment.class), "menu_tab_message");
        return awaitShown(MessageFragment.class);
    }

    private void tapRow(Fragment list, int position) {
        ListView listView = view(list, "message_list_view");
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String rowText(Fragment list, int position, String id) {
        ListView listView = view(list, "message_list_view");
        View row = listView.getAdapter().getView(position, null, listView);
        return ((TextView) view(row, id)).getText().toString();
    }

    /** The MaterialToolBar's children: navigation arrow, then title. */
    private String toolbarTitle(Fragment fragment, String id) {
        return ((TextView) ((ViewGroup) view(fragment, id)).getChildAt(1)).getText().toString();
    }

    private void back(Fragment fragment, String toolbarId) {
        ((ViewGroup) view(fragment, toolbarId)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
