/*
 * The contract for entity persistence. Tables come from classes marked with Table and their Column
 * fields, and every operation reports failure as DbException. DaoConfig carries the database name,
 * the version (default 1) and an optional listener. DbManagerImpl.getInstance turns a DaoConfig
 * into a manager and calls the listener once that database is first opened.
 */
package com.cylanex.sdk.core.db;

import android.database.sqlite.SQLiteDatabase;

import com.cylanex.sdk.core.db.sqlite.WhereBuilder;
import com.cylanex.sdk.core.ex.DbException;
import com.cylanex.sdk.core.util.KeyValue;

import java.util.List;

/**
 * 数据库操作, 实体类由 @Table / @Column 描述
 */
public interface DbManager {

    SQLiteDatabase getDatabase();

    <T> List<T> findAll(Class<T> entityType) throws DbException;

    /**
     * In DbManagerImpl this inserts the row, or replaces the one with the same primary key, so one
     * call covers both insert and update.
     */
    void saveOrUpdate(Object entity) throws DbException;

    void deleteById(Class<?> entityType, Object idValue) throws DbException;

    void delete(Class<?> entityType) throws DbException;

    /**
     * Returns the number of rows removed by the condition.
     */
    int delete(Class<?> entityType, WhereBuilder where) throws DbException;

    /**
     * Each KeyValue names a column and its new value. Returns the number of rows changed.
     */
    int update(Class<?> entityType, WhereBuilder where, KeyValue... values) throws DbException;

    <T> Selector<T> selector(Class<T> entityType) throws DbException;

    interface DbOpenListener {
        void onDbOpened(DbManager db);
    }

    class DaoConfig {
        private String dbName;
        private int dbVersion = 1;
        private DbOpenListener dbOpenListener;

        public DaoConfig setDbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public DaoConfig setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
            return this;
        }

        public DaoConfig setDbOpenListener(DbOpenListener dbOpenListener) {
            this.dbOpenListener = dbOpenListener;
            return this;
        }

        public String getDbName() {
            return dbName;
        }

        public int getDbVersion() {
            return dbVersion;
        }

        public DbOpenListener getDbOpenListener() {
            return dbOpenListener;
        }
    }
}
