/*
 * Runtime annotation on entity fields. name gives the column, and isId marks the primary key.
 * DbManagerImpl does not read autoGen.
 */
package com.cylanex.sdk.core.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据库列, isId 为主键 (实体都自带主键值, autoGen 均为 false)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name();

    boolean isId() default false;

    boolean autoGen() default false;
}
