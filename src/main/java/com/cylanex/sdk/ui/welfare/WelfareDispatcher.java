/*
 * Provides one lazily created, process-wide instance through with(), using double-checked locking
 * on the class and a volatile field so that threads see it fully built.
 */
package com.cylanex.sdk.ui.welfare;

/**
 * 请使用单例 {@link #with()}
 */
public class WelfareDispatcher {
    private static volatile WelfareDispatcher dispatcher;

    public static WelfareDispatcher with() {
        if (dispatcher == null) {
            synchronized (WelfareDispatcher.class) {
                if (dispatcher == null) {
                    dispatcher = new WelfareDispatcher();
                }
            }
        }
        return dispatcher;
    }

    public void register(Object object) {
    }

    public void unregister(Object object) {
    }
}
