/*
 * Checked exception for database failures. DbManagerImpl wraps each caught exception as the cause.
 */
package com.cylanex.sdk.core.ex;

/**
 * 数据库操作异常
 */
public class DbException extends Exception {

    public DbException(String detailMessage) {
        super(detailMessage);
    }

    public DbException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
