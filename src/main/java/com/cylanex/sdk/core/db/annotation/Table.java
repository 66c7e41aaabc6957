/*
 * Runtime annotation that gives an entity class its table name. DbManagerImpl quotes the name in
 * its SQL.
 */
package com.cylanex.sdk.core.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据库表名
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    String name();
}
