/*
 * Drives the SDK's floating ball and menu through YCSDKApi on a Robolectric activity. Each test
 * acts through a login, a ball tap, tab clicks, the account tab's switch or accelerometer shakes,
 * and then checks which fragments and dialogs are shown. The ball is found by walking the decor
 * view tree. Shakes are delivered to the listeners of the shadow SensorManager, so the sensor is
 * added before login. The base class's await and settle helpers wait for screens that open
 * asynchronously.
 */
package com.cylanex.sdk.ui.menu;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;

import com.cylanex.sdk.SdkTestCase;
import com.cylanex.sdk.core.util.PreferencesHelper;
import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.ui.account.AccountFragment;
import com.cylanex.sdk.ui.auth.AuthSwitchDialog;
import com.cylanex.sdk.ui.common.FloatView;
import com.cylanex.sdk.ui.common.MsgAlertDialog;
import com.cylanex.sdk.ui.common.PermissionsPromptDialog;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.message.NoticeMessageListFragment;
import com.cylanex.sdk.ui.service.CustomerServiceFragment;
import com.cylanex.sdk.ui.welfare.DiscountListFragment;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends SdkTestCase {

    @Test
    public void floatBallTapOpensTheMenuAndEachTabReachesItsFirstScreen() {
        loginNewPlayer();
        await("float ball", () -> YCSDKApi.with().isShowingFloatWindow());
        floatBall().performClick();
        // Opening the menu shows its account tab first, without any tab click.
        final MenuFragment menu = awaitShown(MenuFragment.class);
        final AccountFragment account = awaitShown(AccountFragment.class);
        // The username field fills only once the profile answer has arrived.
        await("profile", () -> !text(account, "xt_tv_username").isEmpty());
        click(menu, "menu_tab_welfare");
        final DiscountListFragment discounts = awaitShown(DiscountListFragment.class);
        await("coupons", () -> rows(discounts, "refresh_list_view") > 0);
        click(menu, "menu_tab_message");
        final NoticeMessageListFragment notices = awaitShown(NoticeMessageListFragment.class);
        await("notices", () -> rows(notices, "message_list_view") > 0);
        // The menu's own unread dot is awaited separately from the notice rows, since it is set
        // asynchronously.
        await("unread dot", () -> view(menu, "menu_message_dot").getVisibility() == View.VISIBLE);
        click(menu, "menu_tab_service");
        final CustomerServiceFragment service = awaitShown(CustomerServiceFragment.class);
        await("questions", () -> rows(service, "service_list") > 0);
        // Switching tabs leaves only the selected tab's fragment visible; the account fragment is
        // hidden, not kept on screen.
        assertTrue(service.isVisible() && !account.isVisible());
        YCSDKApi.with().showMenu(false);
        // settle lets the menu's closing finish before the check that it is gone.
        settle();
        assertNull(shown(MenuFragment.class));
        YCSDKApi.with().showFloatWindow(false);
        assertFalse(YCSDKApi.with().isShowingFloatWindow());
        // Hiding the float window sets the ball's parent container to GONE, while the FloatView
        // itself stays in the tree, since floatBall still finds it.
        assertEquals(View.GONE, ((View) floatBall().getParent()).getVisibility());
        YCSDKApi.with().showFloatWindow(true);
        assertTrue(YCSDKApi.with().isShowingFloatWindow());
    }

    @Test
    public void beforeInitNothingOpensAndBeforeLoginTheMenuAsksForALogin() {
        YCSDKApi.with().showFloatWindow(true);
        YCSDKApi.with().showMenu(true);
        settle();
        // Before register, both calls are ignored: no ball is in the view tree and no menu is
        // shown.
        assertFalse(YCSDKApi.with().isShowingFloatWindow());
        assertNull(find(activity.getWindow().getDecorView()));
        assertNull(shown(MenuFragment.class));
        register();
        // After register but without a login, asking for the menu opens the auth switch dialog
        // instead, and no permissions prompt appears.
        YCSDKApi.with().showMenu(false);
        YCSDKApi.with().showMenu(true);
        awaitShown(AuthSwitchDialog.class);
        assertNull(shown(PermissionsPromptDialog.class));
        assertNull(shown(MenuFragment.class));
        // Showing the ball needs only registration, not a login.
        YCSDKApi.with().showFloatWindow(true);
        assertTrue(YCSDKApi.with().isShowingFloatWindow());
    }

    @Test
    public void shakingTheDeviceTogglesTheFloatBall() {
        Sensor accelerometer = addAccelerometer();
        loginNewPlayer();
        await("float ball", () -> YCSDKApi.with().isShowingFloatWindow());
        // A force of 5 on the x axis is too weak to count as a shake, so the ball stays shown.
        shake(accelerometer, 5);
        assertTrue(YCSDKApi.with().isShowingFloatWindow());
        // A force of 25 counts as a shake and toggles the ball off.
        shake(accelerometer, 25);
        assertFalse(YCSDKApi.with().isShowingFloatWindow());
        shake(accelerometer, 25);
        assertFalse("at most one shake every 2 s", YCSDKApi.with().isShowingFloatWindow());
        sleep(2100); // SensorHelper counts the 2 s on the wall clock
        shake(accelerometer, 25);
        assertTrue(YCSDKApi.with().isShowingFloatWindow());
        // After logout, a shake past the 2 s gap no longer brings the ball back.
        YCSDKApi.with().logout();
        await("logged out", () -> !AccountManager.with().isAuthToken());
        sleep(2100);
        shake(accelerometer, 25);
        assertFalse("not shown to a logged-out player", YCSDKApi.with().isShowingFloatWindow());
    }

    @Test
    public void accountTabSwitchTurnsTheFloatBallOffAfterConfirming() {
        Sensor accelerometer = addAccelerometer();
        loginNewPlayer();
        await("float ball", () -> YCSDKApi.with().isShowingFloatWindow());
        YCSDKApi.with().showMenu(true);
        AccountFragment account = awaitShown(AccountFragment.class);
        Switch floatSwitch = view(account, "xt_sw_float_window");
        assertTrue(floatSwitch.isChecked());
        // Turning the switch off first asks for confirmation. Cancelling leaves both the switch
        // and the ball on.
        floatSwitch.performClick();
        MsgAlertDialog alert = awaitShown(MsgAlertDialog.class);
        assertEquals("关闭后不再展示，游戏重启后可恢复。", text(alert, "msg_alert_message"));
        click(alert, "msg_alert_cancel");
        assertTrue(floatSwitch.isChecked());
        assertTrue(YCSDKApi.with().isShowingFloatWindow());
        floatSwitch.performClick();
        // Confirming hides the ball, stores false under the float window preference and closes the
        // menu.
        click(awaitShown(MsgAlertDialog.class), "msg_alert_confirm");
        settle();
        assertFalse(YCSDKApi.with().isShowingFloatWindow());
        // The default is true, so a missing key would fail this check; only a stored false passes.
        assertFalse(PreferencesHelper.getDefault().getBoolean("xian_tu_float_window_action", true));
        assertNull(shown(MenuFragment.class));
        // Once the ball is switched off here, a shake that would otherwise toggle it no longer
        // shows it.
        shake(accelerometer, 25);
        assertFalse("shaking is off too", YCSDKApi.with().isShowingFloatWindow());
    }

    /** The device's accelerometer, there before the game registers the SDK. */
    private Sensor addAccelerometer() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Adding the sensor to the shadow SensorManager makes it available to the code that looks
        // up the default accelerometer.
        shadowOf(activity.getSystemService(SensorManager.class)).addSensor(sensor);
        return sensor;
    }

    private void shake(Sensor sensor, float force) {
        // Values are x, y and z: z holds roughly gravity at 9.8, and x carries the shake force.
        shadowOf(activity.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{force, 0, 9.8f}).build());
    }

    private int rows(android.app.Fragment fragment, String listId) {
        ListView list = view(fragment, listId);
        // getCount includes header and footer views, so they are subtracted to leave data rows
        // only. For example, a count of 7 with one header and one footer gives 5 rows.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private FloatView floatBall() {
        FloatView ball = find(activity.getWindow().getDecorView());
        assertNotNull(ball);
        return ball;
    }

    /**
     * Depth-first search that returns the first FloatView in child order, or null when the tree
     * has none.
     */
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
