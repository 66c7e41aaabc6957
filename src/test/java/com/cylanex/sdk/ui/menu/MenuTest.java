package com.cylanex.sdk.ui.menu;

import android.view.View;
import android.view.ViewGroup;

import com.cylanex.sdk.SdkTestCase;
import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.ui.account.AccountFragment;
import com.cylanex.sdk.ui.common.FloatView;
import com.cylanex.sdk.ui.message.NoticeMessageListFragment;
import com.cylanex.sdk.ui.service.CustomerServiceFragment;
import com.cylanex.sdk.ui.welfare.DiscountListFragment;
import com.cylanex.sdk.ui.welfare.WelfareFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MenuTest extends SdkTestCase {

    @Test
    public void tappingTheFloatBallOpensTheMenuWithItsFourTabs() {
        long t = System.currentTimeMillis();
        System.out.println("CLOCK0 " + android.os.SystemClock.uptimeMillis());
        loginNewPlayer();
        System.out.println("LOGIN TOOK " + (System.currentTimeMillis() - t) + " clock " + android.os.SystemClock.uptimeMillis());
        await("float ball", () -> YCSDKApi.with().isShowingFloatWindow());
        System.out.println("CLOCK2 " + android.os.SystemClock.uptimeMillis());
        floatBall().performClick();
        System.out.println("CLOCK3 " + android.os.SystemClock.uptimeMillis());
        MenuFragment menu = awaitShown(MenuFragment.class);
        final AccountFragment account = awaitShown(AccountFragment.class);
        await("profile", () -> !text(account, "xt_tv_username").isEmpty());
        click(menu, "menu_tab_welfare");
        awaitShown(DiscountListFragment.class);
        click(menu, "menu_tab_message");
        awaitShown(NoticeMessageListFragment.class);
        click(menu, "menu_tab_service");
        CustomerServiceFragment service = awaitShown(CustomerServiceFragment.class);
        settle();
        click(menu, "menu_close");
        assertEquals(null, shown(MenuFragment.class));
    }

    private FloatView floatBall() {
        FloatView ball = find(activity.getWindow().getDecorView());
        assertNotNull(ball);
        return ball;
    }

    private static FloatView find(View view) {
        if (view instanceof FloatView) {
            return (FloatView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                FloatView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
