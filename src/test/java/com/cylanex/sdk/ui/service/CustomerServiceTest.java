package com.cylanex.sdk.ui.service;

import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylanex.sdk.SdkTestCase;
import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.ui.common.MsgAlertDialog;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.menu.MenuFragment;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CustomerServiceTest extends SdkTestCase {

    @Test
    public void questionsByTypeAndAQuestionsDetail() {
        CustomerServiceFragment service = openService();
        assertEquals("常见问题", toolbarTitle(service, "service_toolbar"));
        assertEquals(View.INVISIBLE, ((ViewGroup) view(service, "service_toolbar")).getChildAt(0).getVisibility());
        assertEquals("充值问题", rowText(service, "service_list", 1, "xt_tv_service_question_name"));
        tapRow(service, "service_list", 0);

        final QuestionListFragment questions = awaitShown(QuestionListFragment.class);
        assertEquals(View.GONE, view(service, "service_container").getVisibility());
        assertEquals("账号问题", toolbarTitle(questions, "question_toolbar"));
        await("questions", () -> ((ListView) view(questions, "question_list_view")).getCount() == 1);
        assertEquals("忘记密码怎么办？", rowText(questions, "question_list_view", 0, "xt_tv_question_title"));
        tapRow(questions, "question_list_view", 0);

        final QuestionDetailFragment detail = awaitShown(QuestionDetailFragment.class);
        await("detail", () -> "忘记密码怎么办？".equals(text(detail, "question_detail_title")));
        assertEquals("问题详情", toolbarTitle(detail, "question_detail_toolbar"));
        assertEquals("2024-01-01 10:00:00", text(detail, "question_detail_time"));
        WebView content = view(detail, "question_detail_content");
        assertEquals(backend.host() + "/files/question-51.html", shadowOf(content).getLastLoadedUrl());

        back(detail, "question_detail_toolbar");
        assertEquals(View.VISIBLE, view(questions, "question_list_container").getVisibility());
        back(questions, "question_toolbar");
        assertEquals(View.VISIBLE, view(service, "service_container").getVisibility());
        assertNull(shown(QuestionListFragment.class));
    }

    @Test
    public void onlineServiceCopiesTheWeChatAccountAndOpensQq() {
        click(openService(), "service_online");
        OnlineServiceDialog online = awaitShown(OnlineServiceDialog.class);
        assertEquals("QQ客服", text(online, "yc_qq_title"));
        assertEquals("800012345", text(online, "yc_qq_account"));
        assertEquals("CylaNexGame", text(online, "yc_wechat_account"));

        click(online, "yc_wechat_container");
        assertEquals("复制成功!", toast());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CylaNexGame", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        click(online, "yc_qq_container");
        MsgAlertDialog alert = awaitShown(MsgAlertDialog.class);
        assertNull(shown(OnlineServiceDialog.class));
        assertEquals("即将打开QQ联系客服", text(alert, "msg_alert_message"));
        click(alert, "msg_alert_confirm");
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=800012345&version=1", intent.getDataString());
    }

    @Test
    public void problemFeedbackIsSent() {
        click(openService(), "service_problem_feedback");
        ProblemFeedbackDialog form = awaitShown(ProblemFeedbackDialog.class);
        type(form, "xt_et_feedback", "游戏闪退");
        click(form, "xt_tv_feedback_submit");
        await("sent", () -> shown(ProblemFeedbackDialog.class) == null);
        assertEquals("反馈成功!", toast());
    }

    @Test
    public void feedbackFormChecksItsTextAndToken() {
        CustomerServiceFragment service = openService();
        click(service, "service_problem_feedback");
        click(awaitShown(ProblemFeedbackDialog.class), "xt_tv_feedback_cancel");
        assertNull(shown(ProblemFeedbackDialog.class));

        // the form has one field (no type to choose): empty or blank text is refused before any request, which
        // with the tokens expired would bring up the login-expired dialog
        later();
        click(service, "service_problem_feedback");
        ProblemFeedbackDialog form = awaitShown(ProblemFeedbackDialog.class);
        backend.expireTokens();
        click(form, "xt_tv_feedback_submit");
        assertEquals("请输入想反馈的问题", toast());
        type(form, "xt_et_feedback", "   ");
        later();
        click(form, "xt_tv_feedback_submit");
        assertEquals("请输入想反馈的问题", toast());
        settle();
        assertNull(shown(TokenExceedAlertDialog.class));
        assertNotNull(shown(ProblemFeedbackDialog.class));

        type(form, "xt_et_feedback", "游戏闪退");
        later();
        click(form, "xt_tv_feedback_submit");
        awaitShown(TokenExceedAlertDialog.class);
        assertNull(shown(ProblemFeedbackDialog.class));
    }

    private CustomerServiceFragment openService() {
        loginNewPlayer();
        YCSDKApi.with().showMenu(true);
        click(awaitShown(MenuFragment.class), "menu_tab_service");
        final CustomerServiceFragment service = awaitShown(CustomerServiceFragment.class);
        await("categories", () -> ((ListView) view(service, "service_list")).getCount() == 2);
        return service;
    }

    /** The player waits a moment between taps (the buttons ignore a second tap within 500 ms). */
    private void later() {
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    private void tapRow(Fragment fragment, String listId, int position) {
        ListView listView = view(fragment, listId);
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String rowText(Fragment fragment, String listId, int position, String id) {
        ListView listView = view(fragment, listId);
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
