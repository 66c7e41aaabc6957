/*
 * Gathers an optional where condition and sort order for one entity class, and passes both to
 * DbManagerImpl.query when findAll runs. Setting either one again replaces the earlier value.
 */
package com.cylanex.sdk.core.db;

import com.cylanex.sdk.core.db.sqlite.WhereBuilder;
import com.cylanex.sdk.core.ex.DbException;

import java.util.List;

/**
 * 查询: selector(...).orderBy(...).where(...).findAll()
 */
public class Selector<T> {

    private final DbManagerImpl db;
    private final Class<T> entityType;
    private WhereBuilder where;
    private String orderBy;

    Selector(DbManagerImpl db, Class<T> entityType) {
        this.db = db;
        this.entityType = entityType;
    }

    public Selector<T> orderBy(String columnName, boolean desc) {
        // Example: orderBy("time", true) gives "time" DESC. Only one sort column is kept.
        this.orderBy = "\"" + columnName + "\"" + (desc ? " DESC" : " ASC");
        return this;
    }

    public Selector<T> where(WhereBuilder where) {
        this.where = where;
        return this;
    }

    public List<T> findAll() throws DbException {
        return db.query(entityType, where, orderBy);
    }
}
