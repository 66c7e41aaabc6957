package com.cylanex.sdk.example;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cylanex.sdk.stub.BackendStub;
import com.cylanex.sdk.ui.auth.AuthSwitchDialog;
import com.cylanex.sdk.ui.auth.CreateSecondaryAccountDialog;
import com.cylanex.sdk.ui.auth.QuickLoginFragment;
import com.cylanex.sdk.ui.auth.SecondaryAccountListDialog;
import com.cylanex.sdk.ui.common.PermissionsPromptDialog;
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

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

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
        UserInfo player;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            final SdkAdapter sdkAdapter = SdkAdapter.getInstance();
            System.out.println("[quicksdk] channel SDK " + sdkAdapter.getChannelSdkVersion() + "."
                    + sdkAdapter.getSdkSubVersion());
            AppConfig config = AppConfig.getInstance();
            config.setConfigValue("gameID", "1001");
            config.setConfigValue("gameName", "示例游戏");
            config.setConfigValue("secretKey", "example-key");
            config.setConfigValue("sdkAddress", "");
            config.setConfigValue("AutoLogin", "false");
            QuickSDK.getInstance().setInitNotifier(new InitNotifier() {
                @Override
                public void onSuccess() {
                    System.out.println("[quicksdk] init onSuccess, asking for login");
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
            sdkAdapter.init(this);
        }
    }

    private HostActivity host;

    @Test
    public void hostInitsTheAdapterAndLogsIn() {
        BackendStub backend = BackendStub.start();
        System.setProperty("cylanex.sdk.host", backend.host());
        try {
            host = Robolectric.buildActivity(HostActivity.class).setup().get();

            // The player: grants the permissions, ticks the agreement, registers quickly, makes a secondary account.
            shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            Fragment consent = screen(PermissionsPromptDialog.class);
            press(consent, "xt_privacy_policy_check");
            press(consent, "xt_permissions_prompt_confirm");
            press(screen(AuthSwitchDialog.class), "yx_auth_switch_register_tab");
            Fragment quick = screen(QuickLoginFragment.class);
            field(quick, "xt_edit_password").setText("abc12345");
            press(quick, "xt_tv_register");
            press(screen(SecondaryAccountListDialog.class), "xt_tv_add_account");
            Fragment create = screen(CreateSecondaryAccountDialog.class);
            field(create, "xt_et_nickname").setText("小号一");
            press(create, "xt_tv_submit");
            idle(300);
            press(screen(SecondaryAccountListDialog.class), "xt_tv_submit");
            for (int i = 0; i < 1500 && host.player == null; i++) {
                idle(10);
            }
            assertNotNull("the login notifier received no user", host.player);
        } finally {
            backend.stop();
        }
    }

    /** Waits until the SDK shows this screen (requests to the stand-in run in the background). */
    private Fragment screen(Class<? extends Fragment> type) {
        for (int i = 0; i < 1500; i++) {
            idle(10);
            Fragment fragment = find(host.getFragmentManager(), type);
            if (fragment != null && fragment.getView() != null && !(fragment instanceof QuickLoginFragment
                    && field(fragment, "xt_edit_account").getText().length() == 0)) {
                System.out.println("[sdk] shows " + type.getSimpleName());
                return fragment;
            }
        }
        fail("the SDK did not show " + type.getSimpleName());
        return null;
    }

    private static Fragment find(FragmentManager manager, Class<? extends Fragment> type) {
        for (Fragment fragment : manager.getFragments()) {
            Fragment found = type.isInstance(fragment) && fragment.isAdded() ? fragment
                    : fragment.isAdded() ? find(fragment.getChildFragmentManager(), type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private TextView field(Fragment fragment, String id) {
        return (TextView) view(fragment, id);
    }

    private View view(Fragment fragment, String id) {
        return fragment.getView().findViewById(host.getResources().getIdentifier(id, "id", host.getPackageName()));
    }

    private void press(Fragment fragment, String id) {
        view(fragment, id).performClick();
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
