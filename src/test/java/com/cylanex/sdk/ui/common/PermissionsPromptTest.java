/*
 * Drives YCSDKApi.showPrivacyAgreementDialog against the test activity and records each callback
 * in answers, so every test checks the exact order of onGranted and onDenied calls. The dialog's
 * runtime permission request is caught as the activity it starts for result, and
 * answerPermissionRequest replies to it with results that are either all granted or all denied.
 * Other tests check that the shouldShowRequestPermissionRationale flags decide between keeping the
 * prompt and offering the app's settings, and follow the privacy policy link and back.
 */
package com.cylanex.sdk.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.ListView;

import com.cylanex.sdk.SdkTestCase;
import com.cylanex.sdk.core.permissions.RationaleDialogFragment;
import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.open.api.OnAuthorizeCallbacks;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The consent prompt with its runtime permission request, and the privacy policy it links to. */
public class PermissionsPromptTest extends SdkTestCase {

    /**
     * Callback names in call order; JUnit makes a new test instance for each test, so the list
     * starts empty every time.
     */
    private final List<String> answers = new ArrayList<>();

    private final OnAuthorizeCallbacks callbacks = new OnAuthorizeCallbacks() {
        @Override
        public void onGranted() {
            answers.add("granted");
        }

        @Override
        public void onDenied() {
            answers.add("denied");
        }
    };

    /**
     * Calls the public entry point, then waits until the prompt fragment is on screen.
     */
    private PermissionsPromptDialog showPrompt() {
        YCSDKApi.with().showPrivacyAgreementDialog(activity, callbacks);
        return awaitShown(PermissionsPromptDialog.class);
    }

    /** The system's permission screen answers the dialog's request: all granted, or all denied. */
    private void answerPermissionRequest(boolean grant) {
        // The permission request shows up as an activity started for result; if none was started,
        // the assertion fails with this message.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no permission request", request);
        String[] perms = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The dialog must ask for exactly PERMISSION, in the same order.
        assertEquals(Arrays.asList(PermissionsPromptDialog.PERMISSION), Arrays.asList(perms));
        int[] results = new int[perms.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // A grant also updates the app's permission state, so later permission checks agree
            // with the reply sent below.
            grantPermissions();
        }
        // Sends the reply back as the result of that same request, with the names and one result
        // code for each name.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Lets the work posted by the result handler run before the caller asserts.
        settle();
    }

    @Test
    public void consentWithPermissionsGrantedReportsOnGrantedAndIsNotAskedAgain() {
        PermissionsPromptDialog prompt = showPrompt();
        // Not cancelable, so the back key cannot dismiss it without an answer.
        assertFalse(prompt.isCancelable());
        ListView permissions = view(prompt.getView().getRootView(), "permissions_description_list");
        // One row for each permission described.
        assertEquals(2, permissions.getAdapter().getCount());
        click(prompt, "xt_privacy_policy_check");
        click(prompt, "xt_permissions_prompt_confirm");
        answerPermissionRequest(true);
        assertEquals(Arrays.asList("granted"), answers);
        assertNull(shown(PermissionsPromptDialog.class));

        // Once permissions are granted, a second call reports onGranted again and shows no prompt.
        YCSDKApi.with().showPrivacyAgreementDialog(activity, callbacks);
        settle();
        assertEquals(Arrays.asList("granted", "granted"), answers);
        assertNull(shown(PermissionsPromptDialog.class));
    }

    @Test
    public void consentNotTickedShowsToastAndRefusedReportsOnDenied() {
        PermissionsPromptDialog prompt = showPrompt();
        click(prompt, "xt_permissions_prompt_confirm");
        // Confirm without the consent tick gives a toast and starts no permission request.
        assertEquals("请先阅读隐私协议并同意授权!", toast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Cancel reports onDenied once and dismisses the prompt.
        click(prompt, "xt_permissions_prompt_cancel");
        settle();
        assertEquals(Arrays.asList("denied"), answers);
        assertNull(shown(PermissionsPromptDialog.class));
    }

    @Test
    public void permissionsDeniedKeepTheDialogAndPermanentDenialOffersTheSettings() {
        PermissionsPromptDialog prompt = showPrompt();
        click(prompt, "xt_privacy_policy_check");
        for (String perm : PermissionsPromptDialog.PERMISSION) {
            // A rationale flag of true marks the denial as not permanent, so the prompt stays and
            // no settings dialog appears.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(perm, true);
        }
        click(prompt, "xt_permissions_prompt_confirm");
        answerPermissionRequest(false);
        assertNull(shown(RationaleDialogFragment.class));
        assertTrue(prompt.isAdded());

        for (String perm : PermissionsPromptDialog.PERMISSION) {
            // A false flag after a denial counts as permanent, so the rationale dialog offers to
            // open the settings instead.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(perm, false);
        }
        click(prompt, "xt_permissions_prompt_confirm");
        answerPermissionRequest(false);
        RationaleDialogFragment rationale = shown(RationaleDialogFragment.class);
        android.app.AlertDialog dialog = (android.app.AlertDialog) rationale.getDialog();
        assertEquals("您已禁止了相关权限的获取，请点击【去设置】-【权限】 开启相关权限",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.cylanex.sdk", settings.getDataString());
        // Neither callback fires while permissions stay denied.
        assertTrue(answers.isEmpty());
    }

    @Test
    public void privacyPolicyLinkLoadsThePolicyAndConfirmReturnsToTheTickedPrompt() {
        // The policy link replaces the prompt with the policy dialog.
        click(showPrompt(), "xt_privacy_policy");
        PrivacyPolicyDialog policy = awaitShown(PrivacyPolicyDialog.class);
        assertNull(shown(PermissionsPromptDialog.class));
        assertFalse(policy.isCancelable());
        assertEquals("https://sdk-portal.example/registertreatyframe.html",
                shadowOf((android.webkit.WebView) view(policy, "xt_privacy_policy")).getLastLoadedUrl());
        click(policy, "xt_privacy_policy_confirm");
        // Confirming the policy brings back a new prompt.
        PermissionsPromptDialog prompt = awaitShown(PermissionsPromptDialog.class);
        assertNull(shown(PrivacyPolicyDialog.class));
        grantPermissions();
        // No tick is clicked here: the box is already ticked after the policy's confirm, and with
        // permissions granted the confirm reports onGranted without a reply to a request.
        click(prompt, "xt_permissions_prompt_confirm");
        settle();
        assertEquals(Arrays.asList("granted"), answers);
    }
}
