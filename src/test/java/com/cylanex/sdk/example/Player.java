/*
 * Drives the SDK's login screens for a game Activity, in a fixed order that the game must have
 * started by asking for a login. Each step waits through screen() until a fragment of the given
 * class is added and has a view, searching nested fragment managers, then clicks or fills views
 * found by resource-id name through the game's resources. press() and waitFor() both pump the main
 * looper, so queued UI work and callbacks run on the test thread. waitFor() is public so that
 * tests can also wait for the game's own result.
 */
package com.cylanex.sdk.example;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cylanex.sdk.ui.auth.AuthSwitchDialog;
import com.cylanex.sdk.ui.auth.CreateSecondaryAccountDialog;
import com.cylanex.sdk.ui.auth.QuickLoginFragment;
import com.cylanex.sdk.ui.auth.SecondaryAccountListDialog;
import com.cylanex.sdk.ui.common.PermissionsPromptDialog;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player's part on the SDK's screens once a game has asked for a login: grants the permissions, ticks the
 * agreement, registers quickly, makes a first secondary account and enters with it.
 */
public final class Player {

    /**
     * All screen and view lookups go through this Activity's fragment manager, resources and
     * package name.
     */
    private final Activity game;

    private Player(Activity game) {
        this.game = game;
    }

    public static void entersAsNewPlayer(Activity game) {
        new Player(game).play();
    }

    /** Runs the main looper until the condition holds (requests to the stand-in run in the background). */
    public static boolean waitFor(java.util.function.BooleanSupplier condition) {
        // This runs at most 1500 rounds, each idling the main looper and then sleeping 10 ms, so
        // it gives up after about 15 s of sleep; the condition is checked once more for the
        // returned value.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            idle(10);
        }
        return condition.getAsBoolean();
    }

    private void play() {
        // The permissions are granted on the shadow application before the consent screen is
        // pressed.
        shadowOf(game.getApplication()).grantPermissions(PermissionsPromptDialog.PERMISSION);
        Fragment consent = screen(PermissionsPromptDialog.class);
        press(consent, "xt_privacy_policy_check");
        press(consent, "xt_permissions_prompt_confirm");
        press(screen(AuthSwitchDialog.class), "yx_auth_switch_register_tab");
        Fragment quick = screen(QuickLoginFragment.class);
        // By the time this runs, screen() has waited until the account field has text.
        System.out.println("[player] account offered: " + field(quick, "xt_edit_account").getText());
        field(quick, "xt_edit_password").setText("abc12345");
        press(quick, "xt_tv_register");
        press(screen(SecondaryAccountListDialog.class), "xt_tv_add_account");
        Fragment create = screen(CreateSecondaryAccountDialog.class);
        field(create, "xt_et_nickname").setText("小号一");
        press(create, "xt_tv_submit");
        // The same list screen is awaited again after the new account is submitted, and its submit
        // button enters the game with that account.
        press(screen(SecondaryAccountListDialog.class), "xt_tv_submit");
    }

    /** Waits until the SDK shows this screen. */
    private Fragment screen(final Class<? extends Fragment> type) {
        // The one-element array lets the lambda hand back the fragment it last found.
        final Fragment[] shown = new Fragment[1];
        if (!waitFor(() -> {
            Fragment fragment = find(game.getFragmentManager(), type);
            shown[0] = fragment;
            // A QuickLoginFragment counts as shown only once its account field is filled, so the
            // value it offers can be read right away.
            return fragment != null && fragment.getView() != null && !(fragment instanceof QuickLoginFragment
                    && field(fragment, "xt_edit_account").getText().length() == 0);
        })) {
            fail("the SDK did not show " + type.getSimpleName());
        }
        System.out.println("[sdk] shows " + type.getSimpleName());
        return shown[0];
    }

    /**
     * Searches depth-first through the child managers of added fragments and returns the first
     * added match; a fragment that is not added is skipped together with its children.
     */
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
        // Running the queued main-looper work once lets the click's effects happen before the next
        // screen is looked up.
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted sleep is rethrown unchecked so that callers need not declare it.
            throw new IllegalStateException(e);
        }
    }
}
