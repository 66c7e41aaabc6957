package com.cylanex.sdk.core.util;

import android.os.CountDownTimer;

/**
 * <p>扩展 {@link CountDownTimer} 倒计时工具类</p>
 */
public class CustomCountDownTimer extends CountDownTimer {

    private Callback callback;

    /**
     * 构造器
     *
     * @param millisInFuture    倒计时时间
     * @param countDownInterval 时间间隔
     */
    public CustomCountDownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    /**
     * 计时过程
     *
     * @param millisUntilFinished 剩余时间
     */
    @Override
    public void onTick(long millisUntilFinished) {
        if (callback != null) {
            // Integer division truncates: 2999 ms reports 2, and the last sub-second tick reports
            // 0.
            callback.onTick(millisUntilFinished / 1000);
        }
    }

    /**
     * 结束
     */
    @Override
    public void onFinish() {
        if (callback != null) {
            callback.onFinish();
        }
    }

    /**
     * 设置回调
     *
     * @param callback 回调
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * The methods are empty defaults so a subclass overrides only the events it needs.
     */
    public static abstract class Callback {

        /**
         * 计时过程
         *
         * @param secondsUntilFinished 剩余时间(秒)
         */
        public void onTick(long secondsUntilFinished) {
        }

        /**
         * 结束
         */
        public void onFinish() {
        }

    }

}
