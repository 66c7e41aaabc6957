package com.cylanex.sdk.example;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.open.api.OnAuthCallbacks;
import com.cylanex.sdk.open.api.OnInitCallbacks;
import com.cylanex.sdk.open.data.AuthResult;
import com.cylanex.sdk.open.data.Option;
import com.cylanex.sdk.stub.BackendStub;
import com.cylanex.sdk.ui.auth.AuthSwitchDialog;
import com.cylanex.sdk.ui.auth.CreateSecondaryAccountDialog;
import com.cylanex.sdk.ui.auth.QuickLoginFragment;
import com.cylanex.sdk.ui.auth.SecondaryAccountListDialog;
import com.cylanex.sdk.ui.common.PermissionsPromptDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: a game that uses the SDK, run under Robolectric (which stands in for Android) against the backend
 * stand-in. The game registers the SDK with its Option and, once init succeeds, asks it to log in; it prints what
 * the SDK hands back. The test then plays the player's part on the SDK's screens (consent, quick register, a
 * secondary account). Run it with: mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.cylanex.sdk.example") // a sandbox of its own: the game starts in a fresh process
public class GameExample {

    /** The game's Activity. */
    public static class GameActivity extends Activity {
        AuthResult player;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            System.out.println("[game] CylaNex SDK " + YCSDKApi.with().getVersion());
            Option option = Option.newBuilder().setGameId("1001").setGameName("示例游戏").setAccessKey("example-key")
                    .setPromoteId("0").setPromoteAccount("自然注册").setDebug(false).build();
            YCSDKApi.with().register(this, option, new OnInitCallbacks() {
                @Override
                public void onInitSuccess() {
                    System.out.println("[game] onInitSuccess, asking for login");
                    YCSDKApi.with().login(new OnAuthCallbacks() {
                        @Override
                        public void onAuthSuccess(AuthResult authResult) {
                            System.out.println("[game] onAuthSuccess: " + authResult);
                            player = authResult;
                        }

                        @Override
                        public void onAuthFailure(String errorMsg) {
                            System.out.println("[game] onAuthFailure: " + errorMsg);
                        }

                        @Override
                        public void onDeclinePrivacyAgreement() {
                            System.out.println("[game] onDeclinePrivacyAgreement");
                        }
                    });
                }

                @Override
                public void onInitFailure(String msg) {
                    System.out.println("[game] onInitFailure: " + msg);
                }
            });
        }
    }

    private GameActivity game;

    @Test
    public void gameRegistersAndLogsIn() {
        BackendStub backend = BackendStub.start();
        System.setProperty("cylanex.sdk.host", backend.host());
        try {
            game = Robolectric.buildActivity(GameActivity.class).setup().get();

            // The player: grants the permissions, ticks the agreement, registers quickly, makes a secondary account.
            shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            Fragment consent = screen(PermissionsPromptDialog.class);
            press(consent, "xt_privacy_policy_check");
            press(consent, "xt_permissions_prompt_confirm");
            press(screen(AuthSwitchDialog.class), "yx_auth_switch_register_tab");
            Fragment quick = screen(QuickLoginFragment.class);
            System.out.println("[player] account offered: " + field(quick, "xt_edit_account").getText());
            field(quick, "xt_edit_password").setText("abc12345");
            press(quick, "xt_tv_register");
            press(screen(SecondaryAccountListDialog.class), "xt_tv_add_account");
            Fragment create = screen(CreateSecondaryAccountDialog.class);
            field(create, "xt_et_nickname").setText("小号一");
            press(create, "xt_tv_submit");
            idle(300);
            press(screen(SecondaryAccountListDialog.class), "xt_tv_submit");
            for (int i = 0; i < 1500 && game.player == null; i++) {
                idle(10);
            }
            assertNotNull("the SDK handed back no login", game.player);
        } finally {
            backend.stop();
        }
    }

    /** Waits until the SDK shows this screen (requests to the stand-in run in the background). */
    private Fragment screen(Class<? extends Fragment> type) {
        for (int i = 0; i < 1500; i++) {
            idle(10);
            Fragment fragment = find(game.getFragmentManager(), type);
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
        return fragment.getView().findViewById(game.getResources().getIdentifier(id, "id", game.getPackageName()));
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
