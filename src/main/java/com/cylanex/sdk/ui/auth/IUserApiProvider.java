/*
 * Declares the account operations the UI layer exposes: login with callbacks, logout with a
 * message, showing the auth dialog, submitting character data, an auth-completion listener and
 * teardown.
 */
package com.cylanex.sdk.ui.auth;

import com.cylanex.sdk.open.api.OnAuthCallbacks;
import com.cylanex.sdk.open.api.OnUserPlayerCharactersCallbacks;
import com.cylanex.sdk.open.data.RoleBody;
import com.cylanex.sdk.ui.auth.callback.OnAuthCompletedCallbacks;

public interface IUserApiProvider {

    void login(OnAuthCallbacks callbacks);

    void logout(String message);

    void showAuthDialog();

    void setUserPlayerCharacters(RoleBody body, OnUserPlayerCharactersCallbacks callbacks);

    void setOnAuthCompletedCallbacks(OnAuthCompletedCallbacks callbacks);

    void onDestroy();

}
