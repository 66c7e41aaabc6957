/*
 * A single instance for the whole process that holds the game's listeners for login, logout, exit
 * and secondary-account switching, and passes SDK events on to them. Each add method clears its
 * set before adding, so only the most recent listener of each kind gets events. Each notify method
 * posts its loop as a task through TaskControllerImpl instead of calling the listeners on the
 * caller's thread. The copy-on-write sets let that loop run while another thread replaces a
 * listener.
 */
package com.cylanex.sdk.ui.auth;

import com.cylanex.sdk.core.task.TaskControllerImpl;
import com.cylanex.sdk.open.api.OnAuthCallbacks;
import com.cylanex.sdk.open.api.OnExitGameCallbacks;
import com.cylanex.sdk.open.api.OnLogoutCallbacks;
import com.cylanex.sdk.open.api.OnSecondAccountSwitchCallbacks;
import com.cylanex.sdk.open.data.AuthResult;
import com.cylanex.sdk.open.data.ResultCode;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public class UserApiDispatcher {
    /**
     * volatile makes the double-checked creation in with() hand other threads a fully constructed
     * instance.
     */
    private static volatile UserApiDispatcher dispatcher;

    /**
     * Starts as true until setAfterSwitchAccountAutoLogin changes it; this class only stores and
     * returns the value.
     */
    private final AtomicBoolean isAfterSwitchAccountAutoLogin = new AtomicBoolean(true);
    private final CopyOnWriteArraySet<OnAuthCallbacks> onAuthCallbacks = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<OnLogoutCallbacks> onLogoutCallbacks = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<OnExitGameCallbacks> onExitGameCallbacks = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<OnSecondAccountSwitchCallbacks> secondAccountSwitchCallbacks = new CopyOnWriteArraySet<>();

    public static UserApiDispatcher with() {
        if (dispatcher == null) {
            synchronized (UserApiDispatcher.class) {
                if (dispatcher == null) {
                    dispatcher = new UserApiDispatcher();
                }
            }
        }
        return dispatcher;
    }

    public void setAfterSwitchAccountAutoLogin(boolean enable) {
        isAfterSwitchAccountAutoLogin.set(enable);
    }


    public boolean isAfterSwitchAccountAutoLogin() {
        return isAfterSwitchAccountAutoLogin.get();
    }

    /**
     * Replaces rather than adds: registering a second listener drops the first.
     */
    public void addOnLoginCallback(OnAuthCallbacks callbacks) {
        onAuthCallbacks.clear();
        onAuthCallbacks.add(callbacks);
    }

    public void notifyLoginSuccess(final AuthResult result) {
        // The argument is captured as final and delivered by the posted task, so the listeners
        // that get it are whatever the set holds when the task runs, not when notify was called.
        TaskControllerImpl.with().post(new Runnable() {
            @Override
            public void run() {
                for (OnAuthCallbacks callback : onAuthCallbacks) {
                    callback.onAuthSuccess(result);
                }
            }
        });
    }

    public void notifyLoginFailure(final String msg) {
        TaskControllerImpl.with().post(new Runnable() {
            @Override
            public void run() {
                for (OnAuthCallbacks callback : onAuthCallbacks) {
                    callback.onAuthFailure(msg);
                }
            }
        });
    }

    public void notifyDeclinePrivacyAgreement() {
        TaskControllerImpl.with().post(new Runnable() {
            @Override
            public void run() {
                for (OnAuthCallbacks callback : onAuthCallbacks) {
                    callback.onDeclinePrivacyAgreement();
                }
            }
        });
    }

    public void addSecondAccountSwitchCallbacks(OnSecondAccountSwitchCallbacks callbacks) {
        secondAccountSwitchCallbacks.clear();
        secondAccountSwitchCallbacks.add(callbacks);
    }

    public void notifyOnSecondAccountSwitchCallback(final AuthResult result) {
        TaskControllerImpl.with().post(new Runnable() {
            @Override
            public void run() {
                for (OnSecondAccountSwitchCallbacks callback : secondAccountSwitchCallbacks) {
                    callback.onResult(result);
                }
            }
        });
    }

    public void addLogoutCallback(OnLogoutCallbacks callback) {
        onLogoutCallbacks.clear();
        onLogoutCallbacks.add(callback);
    }

    public void notifyOnLogoutCallbacks() {
        TaskControllerImpl.with().post(new Runnable() {
            @Override
            public void run() {
                for (OnLogoutCallbacks callbacks : onLogoutCallbacks) {
                    // Logout always reports ResultCode.LOGOUT_SUCCESS; no other code can be passed
                    // through this method.
                    callbacks.onCallback(ResultCode.LOGOUT_SUCCESS);
                }
            }
        });
    }

    public void addOnExitGameCallback(OnExitGameCallbacks onExitGameCallback) {
        onExitGameCallbacks.clear();
        onExitGameCallbacks.add(onExitGameCallback);
    }

    public void notifyOnExitGameCallbacks() {
        TaskControllerImpl.with().post(new Runnable() {
            @Override
            public void run() {
                for (OnExitGameCallbacks callbacks : onExitGameCallbacks) {
                    callbacks.onCallback();
                }
            }
        });
    }

    /**
     * Clears all four listener sets but keeps the instance and the auto-login flag, so with()
     * returns the same object afterwards and later notify calls reach no one until listeners are
     * added again.
     */
    public void destroy() {
        onAuthCallbacks.clear();
        onLogoutCallbacks.clear();
        secondAccountSwitchCallbacks.clear();
        onExitGameCallbacks.clear();
    }
}
