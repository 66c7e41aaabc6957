// Stands in for the QuickSDK framework (com.quicksdk), which is not served here.
package com.quicksdk;

import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

public class QuickSDK {

    private static final QuickSDK instance = new QuickSDK();

    private InitNotifier initNotifier;
    private LoginNotifier loginNotifier;
    private LogoutNotifier logoutNotifier;
    private SwitchAccountNotifier switchAccountNotifier;
    private ExitNotifier exitNotifier;

    public static QuickSDK getInstance() {
        return instance;
    }

    /**
     * In this stub each notifier is only stored for its getter and never invoked, whereas the real
     * QuickSDK calls these notifiers back when init, login, logout, account switch or exit
     * completes.
     */
    public QuickSDK setInitNotifier(InitNotifier initNotifier) {
        this.initNotifier = initNotifier;
        return this;
    }

    public QuickSDK setLoginNotifier(LoginNotifier loginNotifier) {
        this.loginNotifier = loginNotifier;
        return this;
    }

    public QuickSDK setLogoutNotifier(LogoutNotifier logoutNotifier) {
        this.logoutNotifier = logoutNotifier;
        return this;
    }

    public QuickSDK setSwitchAccountNotifier(SwitchAccountNotifier switchAccountNotifier) {
        this.switchAccountNotifier = switchAccountNotifier;
        return this;
    }

    public QuickSDK setExitNotifier(ExitNotifier exitNotifier) {
        this.exitNotifier = exitNotifier;
        return this;
    }

    public InitNotifier getInitNotifier() {
        return initNotifier;
    }

    public LoginNotifier getLoginNotifier() {
        return loginNotifier;
    }

    public LogoutNotifier getLogoutNotifier() {
        return logoutNotifier;
    }

    public SwitchAccountNotifier getSwitchAccountNotifier() {
        return switchAccountNotifier;
    }

    public ExitNotifier getExitNotifier() {
        return exitNotifier;
    }
}
