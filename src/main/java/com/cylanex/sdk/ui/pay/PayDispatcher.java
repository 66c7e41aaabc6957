/*
 * Holds the listeners that receive payment outcomes and hands them a result code through
 * TaskControllerImpl, with separate sets for in-game recharge and platform coin recharge. The one
 * shared instance comes from with(). Callers register first with setCallback or
 * setRechargeCallback, then call notifyResult or notifyRechargeResult once the outcome is known.
 */
package com.cylanex.sdk.ui.pay;

import com.cylanex.sdk.core.task.TaskControllerImpl;
import com.cylanex.sdk.open.api.OnRechargeResultCallbacks;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * @name PayDispatcher
 * @describe 支付结果分发
 */
public class PayDispatcher {
    public static String PAYMENT_METHOD_ALIPAY = "alipay";
    public static String PAYMENT_METHOD_WECHAT = "wxpay";

    // 支付成功
    public static final int PAYMENT_SUCCESS = 1;
    // 支付失败
    public static final int PAYMENT_FAILURE = 0;

    /**
     * Game recharge listeners; setCallback clears the set before adding, so it holds at most one
     * listener.
     */
    private final CopyOnWriteArraySet<OnRechargeResultCallbacks> callbacks = new CopyOnWriteArraySet<>();
    /**
     * Platform coin listeners; they pile up across setRechargeCallback calls until the next
     * notifyRechargeResult task empties the set.
     */
    private final CopyOnWriteArraySet<OnRechargeResultCallbacks> rechargeCallbacks = new CopyOnWriteArraySet<>();

    private static volatile PayDispatcher dispatcher;

    /**
     * Double-checked locking: the volatile field plus the second null check inside the lock ensure
     * only one instance is created even when several threads call with() at once.
     */
    public static PayDispatcher with() {
        if (dispatcher == null) {
            synchronized (PayDispatcher.class) {
                if (dispatcher == null) {
                    dispatcher = new PayDispatcher();
                }
            }
        }
        return dispatcher;
    }

    /**
     * 绑定游戏内点击充值回调
     */
    public void setCallback(final OnRechargeResultCallbacks callback) {
        callbacks.clear();
        callbacks.add(callback);
    }

    /**
     * 回调游戏充值结果
     *
     * @param code 支付结果（支付成功 1，失败 0）
     */
    public synchronized void notifyResult(final int code) {
        // The loop runs later inside the posted task, not during this call; the synchronized
        // modifier only serializes the posting.
        TaskControllerImpl.with().post(new Runnable() {
            @Override
            public void run() {
                for (OnRechargeResultCallbacks callback : callbacks) {
                    callback.onResult(code);
                }
            }
        });
    }

    /**
     * 绑定平台币充值回调
     */
    public void setRechargeCallback(final OnRechargeResultCallbacks callback) {
        rechargeCallbacks.add(callback);
    }

    /**
     * 回调平台币充值结果
     *
     * @param code 支付结果（支付成功 1，失败 0）
     */
    public synchronized void notifyRechargeResult(final int code) {
        TaskControllerImpl.with().post(new Runnable() {
            @Override
            public void run() {
                // Clearing after the loop means each registered listener hears one result and must
                // register again for the next recharge.
                for (OnRechargeResultCallbacks callback : rechargeCallbacks) {
                    callback.onResult(code);
                }
                // 回调结束释放回调
                rechargeCallbacks.clear();
            }
        });
    }
}
