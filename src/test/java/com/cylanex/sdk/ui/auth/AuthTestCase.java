package com.cylanex.sdk.ui.auth;

import android.app.Fragment;
import android.os.Looper;

import com.cylanex.sdk.SdkTestCase;
import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.open.api.OnAuthCallbacks;
import com.cylanex.sdk.open.data.AuthResult;
import com.cylanex.sdk.ui.common.PermissionsPromptDialog;

import org.json.JSONObject;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the login tests share: the game's callbacks, the way to the login dialog, accounts made beforehand. */
public abstract class AuthTestCase extends SdkTestCase {

    /**
     * The game's callbacks write these fields, and tests wait on them with await. A test sets
     * success back to null before waiting for a later login.
     */
    protected AuthResult success;
    protected String failure;

    protected final OnAuthCallbacks game = new OnAuthCallbacks() {
        @Override
        public void onAuthSuccess(AuthResult authResult) {
            success = authResult;
        }

        @Override
        public void onAuthFailure(String errorMsg) {
            failure = errorMsg;
        }

        @Override
        public void onDeclinePrivacyAgreement() {
            // Declining is recorded as a failure, so a test waiting on failure also stops when the
            // player declines.
            failure = "declined";
        }
    };

    /** A login as a game starts it: register, login(), the player consents; returns the login dialog. */
    protected AuthSwitchDialog startLogin() {
        register();
        // With permissions already held, confirming the prompt gives consent at once and opens no
        // system permission request.
        grantPermissions();
        YCSDKApi.with().login(game);
        PermissionsPromptDialog prompt = awaitShown(PermissionsPromptDialog.class);
        // The policy box must be ticked first. Without the tick, confirm only shows a toast.
        click(prompt, "xt_privacy_policy_check");
        click(prompt, "xt_permissions_prompt_confirm");
        return awaitShown(AuthSwitchDialog.class);
    }

    /** The account and password login up to the press of the login button. */
    protected void accountLogin(String user, String password) {
        click(startLogin(), "yx_auth_switch_account_tab");
        AccountLoginFragment form = awaitShown(AccountLoginFragment.class);
        type(form, "xt_edit_account", user);
        type(form, "xt_edit_password", password);
        tap(form, "xt_tv_login");
    }

    /** The secondary-account list once its first-visit tips (300 ms after it opens) have had their turn. */
    protected SecondaryAccountListDialog listShown() {
        SecondaryAccountListDialog list = awaitShown(SecondaryAccountListDialog.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return list;
    }

    /** Presses the button and expects this toast. */
    protected void expectToast(Fragment fragment, String id, String toast) {
        tap(fragment, id);
        // Lets the toast appear before it is read.
        settle();
        assertEquals(toast, toast());
    }

    /** An account the player registered earlier (e.g. in another game), optionally with a mobile; returns its token. */
    protected String account(String user, String password, String... mobile) throws Exception {
        if (mobile.length > 0) {
            // Registering with a mobile needs a code sent first. The fake backend keeps the last
            // code it sent to each number.
            post("manySendCode", "mobile", mobile[0], "type", "register");
            post("register", "username", user, "password", password, "mobile", mobile[0], "sms_code", backend.lastCode(mobile[0]));
        } else {
            post("register", "username", user, "password", password);
        }
        // secondary() and the backend posts in the tests take this token.
        return post("login", "username", user, "password", password).getJSONObject("userInfo").getString("token");
    }

    /** A secondary account made earlier under this token; returns its uid. */
    protected String secondary(String token, String nickname, boolean isDefault) throws Exception {
        JSONObject sub = post("userPlayRegister", "token", token, "nickname", nickname);
        if (isDefault) {
            // The helper makes an account the default only when isDefault is set, and this
            // transfer call is how it does it.
            post("userPlayTransfer", "token", token, "id", sub.getString("id"), "is_all", "1");
        }
        return sub.getString("uid");
    }
}
