package com.cylanex.sdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.cylanex.sdk.stub.BackendStub;
import com.quicksdk.QuickSDK;
import com.quicksdk.apiadapter.youchenshouyou.SdkAdapter;
import com.quicksdk.apiadapter.youchenshouyou.UserAdapter;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.utility.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

/**
 * The start for the QuickSDK channel: the QuickSDK framework's part (a stand-in in stubs/quicksdk) done by a host
 * Activity, run under Robolectric against the backend stand-in. The host hands the adapter its config values and
 * notifiers, calls SdkAdapter.init and, once init succeeds, UserAdapter.login; it prints what the notifiers
 * receive. The test then plays the player's part on the SDK's screens (consent, quick register, a secondary
 * account). Run it with: mvn -B test -Dtest=QuickSdkExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.quicksdk") // a sandbox of its own: the host starts in a fresh process
public class QuickSdkExample {

    /** The host's Activity, doing what the QuickSDK framework does. */
    public static class HostActivity extends Activity {
        /**
         * Set only by the login notifier's onSuccess, so it stays null after a failed or cancelled
         * login and the test's wait then fails.
         */
        UserInfo player;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The same instance is used for the version line and for init at the end of onCreate.
            final SdkAdapter sdkAdapter = SdkAdapter.getInstance();
            System.out.println("[quicksdk] channel SDK " + sdkAdapter.getChannelSdkVersion() + "."
                    + sdkAdapter.getSdkSubVersion());
            // The config values are set before init is called at the end of onCreate.
            AppConfig config = AppConfig.getInstance();
            config.setConfigValue("gameID", "1001");
            config.setConfigValue("gameName", "示例游戏");
            config.setConfigValue("secretKey", "example-key");
            config.setConfigValue("sdkAddress", "");
            config.setConfigValue("AutoLogin", "false");
            // Both notifiers are registered before init, so init's result and the login that
            // follows it always reach a listener.
            QuickSDK.getInstance().setInitNotifier(new InitNotifier() {
                @Override
                public void onSuccess() {
                    System.out.println("[quicksdk] init onSuccess, asking for login");
                    // Login is asked for only from init's success, so a failed init never opens
                    // the login screens.
                    UserAdapter.getInstance().login(HostActivity.this);
                }

                @Override
                public void onFailed(String message, String trace) {
                    System.out.println("[quicksdk] init onFailed: " + message);
                }
            }).setLoginNotifier(new LoginNotifier() {
                @Override
                public void onSuccess(UserInfo userInfo) {
                    System.out.println("[quicksdk] login onSuccess: uid=" + userInfo.getUID() + ", userName="
                            + userInfo.getUserName() + ", token=" + userInfo.getToken() + ", age=" + userInfo.getAge());
                    player = userInfo;
                }

                @Override
                public void onFailed(String message, String trace) {
                    System.out.println("[quicksdk] login onFailed: " + message);
                }

                @Override
                public void onCancel() {
                    System.out.println("[quicksdk] login onCancel");
                }
            });
            // Init comes last, after the config and the notifiers are in place.
            sdkAdapter.init(this);
        }
    }

    private HostActivity host;

    @Test
    public void hostInitsTheAdapterAndLogsIn() {
        BackendStub backend = BackendStub.start();
        // Set before the Activity is built: setup() runs onCreate, which starts init at once.
        System.setProperty("cylanex.sdk.host", backend.host());
        try {
            // setup() takes the Activity through create, start and resume, so init and the login
            // request happen here.
            host = Robolectric.buildActivity(HostActivity.class).setup().get();

            Player.entersAsNewPlayer(host);
            assertTrue("the login notifier received no user", Player.waitFor(() -> host.player != null));
        } finally {
            // Stopped even when the wait fails, so the next test is not left with a running
            // backend.
            backend.stop();
        }
    }
}
