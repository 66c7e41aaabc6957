/*
 * Process-wide singleton that forwards real-name verification results to a listener registered
 * from the public API. with() creates the single instance once, using double-checked locking on a
 * volatile field. setCallbacks clears the set before adding, so at most one listener is held.
 * notifyResult calls it on the caller's thread and does nothing if none was registered.
 */
package com.cylanex.sdk.ui.account;

import com.cylanex.sdk.open.api.OnRealNameAuthCallbacks;
import com.cylanex.sdk.open.data.AuthResult;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 实名认证后回调API监听结果
 */
public class RealNameAuthDispatcher {

    private static volatile RealNameAuthDispatcher dispatcher;
    private final CopyOnWriteArraySet<OnRealNameAuthCallbacks> callbacks = new CopyOnWriteArraySet<>();

    public static RealNameAuthDispatcher with() {
        if (dispatcher == null) {
            synchronized (RealNameAuthDispatcher.class) {
                if (dispatcher == null) {
                    dispatcher = new RealNameAuthDispatcher();
                }
            }
        }
        return dispatcher;
    }

    public void setCallbacks(OnRealNameAuthCallbacks callbacks) {
        this.callbacks.clear();
        this.callbacks.add(callbacks);
    }

    public void notifyResult(AuthResult result) {
        for (OnRealNameAuthCallbacks callback : callbacks) {
            callback.onCallback(result);
        }
    }
}
