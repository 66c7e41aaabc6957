/*
 * A consumer of one value that returns nothing and declares no checked exceptions.
 */
package com.cylanex.sdk.core.callback;

public interface OnConsumer<T> {

    void accept(T t);
}
