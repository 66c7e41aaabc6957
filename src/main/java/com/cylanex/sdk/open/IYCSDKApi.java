/*
 * Public contract a host game uses to drive the SDK. It covers registering with an activity and a
 * configuration, passing activity results in, and setting listeners for logout, real-name
 * authentication, account switching, anti-addiction and exit. It also covers login, role
 * reporting, recharge, and showing the menu, floating window and dialogs.
 */
package com.cylanex.sdk.open;

import android.app.Activity;
import android.content.Intent;

import com.cylanex.sdk.open.api.OnAntiAddictionCallbacks;
import com.cylanex.sdk.open.api.OnAuthCallbacks;
import com.cylanex.sdk.open.api.OnAuthorizeCallbacks;
import com.cylanex.sdk.open.api.OnExitGameCallbacks;
import com.cylanex.sdk.open.api.OnInitCallbacks;
import com.cylanex.sdk.open.api.OnLogoutCallbacks;
import com.cylanex.sdk.open.api.OnRealNameAuthCallbacks;
import com.cylanex.sdk.open.api.OnRechargeResultCallbacks;
import com.cylanex.sdk.open.api.OnSecondAccountSwitchCallbacks;
import com.cylanex.sdk.open.api.OnUserPlayerCharactersCallbacks;
import com.cylanex.sdk.open.data.Option;
import com.cylanex.sdk.open.data.OrderBody;
import com.cylanex.sdk.open.data.RoleBody;

public interface IYCSDKApi {

    /**
     * Reads the configuration from the named asset file. The Option overloads take it as an
     * object, and the overloads with OnInitCallbacks also report the initialisation result.
     */
    void register(Activity activity, String optionAssetFilename);

    void register(Activity activity, Option option);

    void register(Activity activity, String optionAssetFilename, OnInitCallbacks callbacks);

    void register(Activity activity, Option option, OnInitCallbacks callbacks);

    /**
     * Gives the SDK the result data the host activity received.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    /**
     * Sets whether a login happens automatically after an account switch.
     */
    void setAfterSwitchAccountAutoLogin(boolean value);

    void setOnLogoutCallback(OnLogoutCallbacks callback);

    void setOnRealNameAuthCallbacks(OnRealNameAuthCallbacks callbacks);

    void setOnSecondAccountSwitchCallbacks(OnSecondAccountSwitchCallbacks callbacks);

    void setOnAntiAddictionCallbacks(OnAntiAddictionCallbacks callbacks);

    void setOnExitGameCallback(OnExitGameCallbacks callback);

    /**
     * Sends the player's role data, and the outcome comes back through the callbacks.
     */
    void setUserPlayerCharacters(RoleBody info, OnUserPlayerCharactersCallbacks callbacks);

    void recharge(OrderBody info, OnRechargeResultCallbacks callbacks);

    /**
     * Unlike login, this takes no callbacks, so its result can only reach listeners set elsewhere.
     */
    void autoLogin();

    void login(OnAuthCallbacks callbacks);

    void logout();

    void exit();

    void showMenu(boolean value);

    void showFloatWindow(boolean value);

    /**
     * Matches the state last requested by showFloatWindow only as far as the implementation tracks
     * it.
     */
    boolean isShowingFloatWindow();

    void showExitGameAlertDialog(OnExitGameCallbacks callback);

    void showPrivacyAgreementDialog(Activity activity, OnAuthorizeCallbacks callbacks);

    String getVersion();
}
