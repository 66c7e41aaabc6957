/*
 * Shows a single button that hands login off to the platform app by starting it with an
 * authorization URL taken from Constant.
 */
package com.cylanex.sdk.ui.auth;

import android.view.View;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.ui.data.api.Constant;

public class AppAuthLoginFragment extends BaseFragment {

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_app_auth_login";
    }

    @Override
    protected void initView(View root) {
        findViewById(root, "yc_app_auth_login").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL from Constant.getAppAuthUrl is a format template; "authorization" is put
                // into it before the app is launched.
                Constant.startCylaNexApp(getActivity(), String.format(Constant.getAppAuthUrl(), "authorization"));
            }
        });
    }
}
