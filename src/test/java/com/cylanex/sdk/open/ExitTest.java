package com.cylanex.sdk.open;

import android.app.Activity;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Process;

import com.cylanex.sdk.SdkTestCase;
import com.cylanex.sdk.open.api.OnUserPlayerCharactersCallbacks;
import com.cylanex.sdk.open.data.RoleBody;
import com.cylanex.sdk.ui.common.MsgAlertDialog;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.menu.MenuFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class ExitTest extends SdkTestCase {

    /**
     * Holds logout codes, the "exit" marker or report results in the order they arrive; JUnit
     * creates a new instance for each test, so each test starts with an empty list.
     */
    private final List<Object> events = new ArrayList<>();

    @Test
    public void logoutClearsTheAccountTellsTheGameAndTheBackend() throws Exception {
        loginNewPlayer();
        YCSDKApi.with().setOnLogoutCallback(code -> events.add(code));
        YCSDKApi.with().showMenu(true);
        awaitShown(MenuFragment.class);
        String token = AccountManager.with().getToken();
        YCSDKApi.with().logout();
        // The wait covers both the token and the secondary account, so the callback is checked
        // only after the logout has fully cleared them.
        await("account cleared", () -> !AccountManager.with().isAuthToken()
                && AccountManager.with().getSecondaryAccount() == null);
        assertEquals(1, events.get(0));
        assertNull(shown(MenuFragment.class));
        assertFalse(YCSDKApi.with().isShowingFloatWindow());
        // Advancing the main looper clock by 500 ms lets delayed work run before the backend is
        // polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        await("backend logout", () -> answer("getUserInfo", "token", token).optInt("code") == 1001);
        // A second logout, with no one logged in, must still call the game back with code 1.
        YCSDKApi.with().logout();
        await("second logout", () -> events.size() == 2);
        assertEquals(1, events.get(1));
    }

    @Test
    public void exitGameDialogCallsTheGameBackOnlyOnConfirm() {
        YCSDKApi.with().showExitGameAlertDialog(() -> events.add("exit"));
        // Before register() the call shows no dialog.
        settle();
        assertNull(shown(MsgAlertDialog.class));
        register();
        YCSDKApi.with().showExitGameAlertDialog(() -> events.add("exit"));
        MsgAlertDialog dialog = awaitShown(MsgAlertDialog.class);
        assertEquals("退出游戏", text(dialog, "msg_alert_title"));
        assertEquals("是否退出游戏", text(dialog, "msg_alert_message"));
        // Cancel must close the dialog without running the game's callback.
        click(dialog, "msg_alert_cancel");
        assertTrue(events.isEmpty());
        YCSDKApi.with().showExitGameAlertDialog(() -> events.add("exit"));
        click(awaitShown(MsgAlertDialog.class), "msg_alert_confirm");
        assertEquals(1, events.size());
    }

    @Test
    public void exitGoesHomeFinishesTheActivitiesAndEndsTheProcess() {
        register();
        SecurityManager previous = System.getSecurityManager();
        // The manager allows every permission but turns System.exit into a SecurityException, so
        // the test JVM keeps running and the exit status can be read from the message.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            YCSDKApi.with().exit();
            fail("System.exit not called");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous manager is restored in finally so that later tests do not run with exit
            // blocked.
            System.setSecurityManager(previous);
        }
        // These checks run after the exit call was stopped, so the steps exit takes before
        // System.exit must already have happened: the home intent was started, the activity is
        // finishing and the process is marked as killed.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void roleInfoIsReportedOnlyForALoggedInPlayer() {
        OnUserPlayerCharactersCallbacks callbacks = new OnUserPlayerCharactersCallbacks() {
            @Override
            public void onSuccess() {
                events.add("ok");
            }

            @Override
            public void onFailure(String errorMsg) {
                events.add(errorMsg);
            }
        };
        RoleBody role = new RoleBody();
        role.setServerId("1");
        role.setServerName("一区");
        role.setRoleId("r1");
        role.setRoleName("勇者");
        role.setRoleLevel("10");
        // This call comes before login and must add nothing, since the wait below expects exactly
        // one event.
        YCSDKApi.with().setUserPlayerCharacters(role, callbacks);
        loginNewPlayer();
        YCSDKApi.with().setUserPlayerCharacters(role, callbacks);
        await("report", () -> events.size() == 1);
        assertEquals("ok", events.get(0));
        backend.expireTokens();
        YCSDKApi.with().setUserPlayerCharacters(role, callbacks);
        await("refused", () -> events.size() == 2);
        assertEquals("角色信息回传失败!", events.get(1));
        YCSDKApi.with().logout();
        await("logged out", () -> AccountManager.with().getSecondaryAccount() == null);
        // After logout the call reports nothing, so the count must stay at two.
        YCSDKApi.with().setUserPlayerCharacters(role, callbacks);
        settle();
        assertEquals(2, events.size());
    }

    @Test
    public void destroyingTheGameActivityLogsThePlayerOut() {
        // The test builds its own controller so that it can drive this Activity through pause,
        // stop and destroy.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        loginNewPlayer();
        YCSDKApi.with().setOnLogoutCallback(code -> events.add(code));
        YCSDKApi.with().showMenu(true);
        awaitShown(MenuFragment.class);
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        // Showing the menu registers a sensor listener, and destroying the Activity must remove
        // it.
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        // Destroying the Activity is what must log the player out, with code 1 sent to the game.
        controller.pause().stop().destroy();
        await("account cleared", () -> !AccountManager.with().isAuthToken());
        assertEquals(1, events.get(0));
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
