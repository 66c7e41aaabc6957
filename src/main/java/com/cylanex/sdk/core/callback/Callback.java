/*
 * Callback contracts for the SDK. CommonCallback reports one of three outcomes: success, error or
 * cancellation. PrepareCallback first turns raw data into the result. Callable takes a single
 * value, and CancelledException is the unchecked error passed to onCancelled.
 */
package com.cylanex.sdk.core.callback;

/**
 * 通用回调
 */
public interface Callback {

    /**
     * 请求结果回调（主线程）
     */
    interface CommonCallback<ResultType> extends Callback {

        void onSuccess(ResultType result);

        void onError(Throwable ex, boolean isOnCallback);

        void onCancelled(CancelledException cex);
    }

    /**
     * 先在子线程把原始数据转换为结果，再回调结果
     */
    interface PrepareCallback<PrepareType, ResultType> extends CommonCallback<ResultType> {

        ResultType prepare(PrepareType rawData) throws Throwable;
    }

    /**
     * 单值回调
     */
    interface Callable<ResultType> {

        void call(ResultType result);
    }

    class CancelledException extends RuntimeException {

        public CancelledException(String detailMessage) {
            super(detailMessage);
        }
    }
}
