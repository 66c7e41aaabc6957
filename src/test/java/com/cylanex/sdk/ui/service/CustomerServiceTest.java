/*
 * Opens the customer service tab of the float menu for a new logged-in player and walks its
 * screens. The path runs from the category list to a category's questions and on to one question's
 * detail, then back again level by level. The online service dialog copies the WeChat account and
 * opens QQ through a VIEW intent after a confirm dialog. backend.expireTokens makes the next
 * request that needs a login come back as expired, and that brings up TokenExceedAlertDialog.
 * openService returns only after both categories have loaded, so tests can tap the list at once.
 */
package com.cylanex.sdk.ui.service;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.cylanex.sdk.SdkTestCase;
import com.cylanex.sdk.ui.common.MsgAlertDialog;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CustomerServiceTest extends SdkTestCase {

    @Test
    public void questionsByTypeAndAQuestionsDetail() {
        CustomerServiceFragment service = openService();
        assertEquals("常见问题", toolbarTitle(service, "service_toolbar"));
        // The back arrow is hidden on the top level, where there is nothing to go back to.
        assertEquals(View.INVISIBLE, ((ViewGroup) view(service, "service_toolbar")).getChildAt(0).getVisibility());
        // Row 1 is the second category; row 0, opened below, is the account category.
        assertEquals("充值问题", text(row(view(service, "service_list"), 1), "xt_tv_service_question_name"));
        clickRow(view(service, "service_list"), 0);

        final QuestionListFragment questions = awaitShown(QuestionListFragment.class);
        // The category list container is hidden while the question list shows over it.
        assertEquals(View.GONE, view(service, "service_container").getVisibility());
        assertEquals("账号问题", toolbarTitle(questions, "question_toolbar"));
        // Questions load after the screen opens, so the test waits for the single question.
        await("questions", () -> ((ListView) view(questions, "question_list_view")).getCount() == 1);
        assertEquals("忘记密码怎么办？", text(row(view(questions, "question_list_view"), 0), "xt_tv_question_title"));
        clickRow(view(questions, "question_list_view"), 0);

        final QuestionDetailFragment detail = awaitShown(QuestionDetailFragment.class);
        await("detail", () -> "忘记密码怎么办？".equals(text(detail, "question_detail_title")));
        assertEquals("问题详情", toolbarTitle(detail, "question_detail_toolbar"));
        assertEquals("2024-01-01 10:00:00", text(detail, "question_detail_time"));
        WebView content = view(detail, "question_detail_content");
        // The detail's content is loaded as a page under the backend's host, not as inline HTML.
        assertEquals(backend.host() + "/files/question-51.html", shadowOf(content).getLastLoadedUrl());

        // Each back step through a toolbar must show the level below it again, and leaving the
        // questions removes their fragment.
        back(detail, "question_detail_toolbar");
        assertEquals(View.VISIBLE, view(questions, "question_list_container").getVisibility());
        back(questions, "question_toolbar");
        assertEquals(View.VISIBLE, view(service, "service_container").getVisibility());
        assertNull(shown(QuestionListFragment.class));
    }

    /** A question list answered "login expired" brings up the login-expired dialog. */
    @Test
    public void questionListOnAnExpiredLoginAsksToLogInAgain() {
        CustomerServiceFragment service = openService();
        // Tokens expire after the categories have loaded, so only the question list request gets
        // the expired answer.
        backend.expireTokens();
        clickRow(view(service, "service_list"), 0);
        awaitShown(TokenExceedAlertDialog.class);
    }

    @Test
    public void onlineServiceCopiesTheWeChatAccountAndOpensQq() {
        click(openService(), "service_online");
        OnlineServiceDialog online = awaitShown(OnlineServiceDialog.class);
        assertEquals("QQ客服", text(online, "yc_qq_title"));
        assertEquals("800012345", text(online, "yc_qq_account"));
        assertEquals("CylaNexGame", text(online, "yc_wechat_account"));

        // Tapping the WeChat row copies its account to the clipboard and confirms with a toast.
        click(online, "yc_wechat_container");
        assertEquals("复制成功!", toast());
        assertEquals("CylaNexGame", clipboard());

        // Tapping the QQ row closes the online dialog and asks for confirmation first.
        click(online, "yc_qq_container");
        MsgAlertDialog alert = awaitShown(MsgAlertDialog.class);
        assertNull(shown(OnlineServiceDialog.class));
        assertEquals("即将打开QQ联系客服", text(alert, "msg_alert_message"));
        click(alert, "msg_alert_confirm");
        // The QQ intent is started through the application, so it is read from the application's
        // shadow.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The QQ account shown in the dialog goes into the uin parameter.
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=800012345&version=1", intent.getDataString());
    }

    @Test
    public void feedbackFormChecksItsTextAndToken() {
        CustomerServiceFragment service = openService();
        click(service, "service_problem_feedback");
        // Cancelling the form closes it with no request.
        click(awaitShown(ProblemFeedbackDialog.class), "xt_tv_feedback_cancel");
        assertNull(shown(ProblemFeedbackDialog.class));

        // the form has one field (no type to choose): empty or blank text is refused before any request, which
        // with the tokens expired would bring up the login-expired dialog
        tap(service, "service_problem_feedback");
        ProblemFeedbackDialog form = awaitShown(ProblemFeedbackDialog.class);
        // Tokens expire before any submit, so any request made from here on would bring up the
        // login-expired dialog.
        backend.expireTokens();
        click(form, "xt_tv_feedback_submit");
        assertEquals("请输入想反馈的问题", toast());
        // Spaces alone count as empty.
        type(form, "xt_et_feedback", "   ");
        tap(form, "xt_tv_feedback_submit");
        assertEquals("请输入想反馈的问题", toast());
        settle();
        // No login-expired dialog and the form still open prove neither submit sent a request.
        assertNull(shown(TokenExceedAlertDialog.class));
        assertNotNull(shown(ProblemFeedbackDialog.class));

        // Real text is sent; the expired answer closes the form and shows the login-expired
        // dialog.
        type(form, "xt_et_feedback", "游戏闪退");
        tap(form, "xt_tv_feedback_submit");
        awaitShown(TokenExceedAlertDialog.class);
        assertNull(shown(ProblemFeedbackDialog.class));
    }

    private CustomerServiceFragment openService() {
        loginNewPlayer();
        // The service tab is opened from the float menu of the logged-in player.
        final CustomerServiceFragment service = openMenuTab("menu_tab_service", CustomerServiceFragment.class);
        // The backend answers with two categories.
        await("categories", () -> ((ListView) view(service, "service_list")).getCount() == 2);
        return service;
    }
}
