/*
 * Marks a method with a request code; default CLASS retention hides it from runtime reflection.
 */
package com.cylanex.sdk.core.permissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * 标记该请求码的权限授予后要做的事（结果由 PermissionCallbacks 回调，运行时不读取本注解）
 */
@Target(ElementType.METHOD)
public @interface PermissionGranted {

    int value();
}
