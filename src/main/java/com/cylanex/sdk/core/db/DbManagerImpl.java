/*
 * Implements DbManager with one SQLiteDatabase per database name, cached in a static map. The
 * first time an entity class is used, reflection over its Table and Column annotations builds a
 * CREATE TABLE IF NOT EXISTS statement, and the resulting layout is cached per class. Writes turn
 * field values into ContentValues through put. Reads rebuild entities through a no-argument
 * constructor and assign fields by column name. Every caught exception is rethrown as DbException.
 */
package com.cylanex.sdk.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cylanex.sdk.core.db.annotation.Column;
import com.cylanex.sdk.core.db.annotation.Table;
import com.cylanex.sdk.core.db.sqlite.WhereBuilder;
import com.cylanex.sdk.core.ex.DbException;
import com.cylanex.sdk.core.provider.ApplicationWrapper;
import com.cylanex.sdk.core.util.KeyValue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SQLite 实现: 每个数据库名一个实例, 实体类的表在第一次使用时创建
 */
public class DbManagerImpl implements DbManager {

    /**
     * Keyed by database name. It is only read and written inside the synchronized getInstance.
     */
    private static final Map<String, DbManagerImpl> INSTANCES = new HashMap<>();

    private final SQLiteDatabase database;

    /**
     * Per-class table layouts, filled and read only by table(), which is synchronized on this
     * manager.
     */
    private final Map<Class<?>, TableInfo> tables = new HashMap<>();

    private DbManagerImpl(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Static and synchronized, so callers asking for the same name get one shared manager. The
     * helper's onCreate and onUpgrade do nothing: tables are created lazily by table(), and a
     * version change leaves existing tables as they are.
     */
    public static synchronized DbManager getInstance(DaoConfig config) throws DbException {
        DbManagerImpl manager = INSTANCES.get(config.getDbName());
        if (manager == null) {
            try {
                SQLiteOpenHelper helper = new SQLiteOpenHelper(ApplicationWrapper.context(),
                        config.getDbName(), null, config.getDbVersion()) {
                    @Override
                    public void onCreate(SQLiteDatabase db) {
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    }
                };
                // getWritableDatabase opens or creates the file. If it throws, nothing is cached,
                // so the next call tries again.
                manager = new DbManagerImpl(helper.getWritableDatabase());
            } catch (Exception e) {
                throw dbException(e);
            }
            // The manager is cached before the listener runs. A getInstance call made from inside
            // the listener on the same thread re-enters the lock and gets this same manager.
            INSTANCES.put(config.getDbName(), manager);
            if (config.getDbOpenListener() != null) {
                config.getDbOpenListener().onDbOpened(manager);
            }
        }
        return manager;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return query(entityType, null, null);
    }

    @Override
    public void saveOrUpdate(Object entity) throws DbException {
        // Every Column field is written, the key included. CONFLICT_REPLACE turns a clash on the
        // primary key into delete-then-insert.
        TableInfo table = table(entity.getClass());
        try {
            ContentValues values = new ContentValues();
            for (Field field : table.fields) {
                // field.get works on private fields because table() made each Column field
                // accessible.
                put(values, field.getAnnotation(Column.class).name(), field.get(entity));
            }
            database.insertWithOnConflict(table.name, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            throw dbException(e);
        }
    }

    @Override
    public void deleteById(Class<?> entityType, Object idValue) throws DbException {
        TableInfo table = table(entityType);
        // Matches on the id column's name, with the value bound as text. For example, id 7 gives
        // "id" = ? with the argument "7".
        delete(entityType, WhereBuilder.b(table.id.getAnnotation(Column.class).name(), "=", idValue));
    }

    @Override
    public void delete(Class<?> entityType) throws DbException {
        TableInfo table = table(entityType);
        try {
            // A null where clause deletes every row; the table itself stays.
            database.delete(table.name, null, null);
        } catch (Exception e) {
            throw dbException(e);
        }
    }

    @Override
    public int delete(Class<?> entityType, WhereBuilder where) throws DbException {
        TableInfo table = table(entityType);
        try {
            return database.delete(table.name, where.getWhereClause(), where.getWhereArgs());
        } catch (Exception e) {
            throw dbException(e);
        }
    }

    @Override
    public int update(Class<?> entityType, WhereBuilder where, KeyValue... values) throws DbException {
        TableInfo table = table(entityType);
        try {
            ContentValues contentValues = new ContentValues();
            for (KeyValue keyValue : values) {
                // KeyValue keys are used directly as column names, and put chooses how each value
                // is stored.
                put(contentValues, keyValue.key, keyValue.value);
            }
            return database.update(table.name, contentValues, where.getWhereClause(), where.getWhereArgs());
        } catch (Exception e) {
            throw dbException(e);
        }
    }

    @Override
    public <T> Selector<T> selector(Class<T> entityType) throws DbException {
        // Called only for its side effect: the table exists and its layout is cached before the
        // selector runs a query.
        table(entityType);
        return new Selector<>(this, entityType);
    }

    <T> List<T> query(Class<T> entityType, WhereBuilder where, String orderBy) throws DbException {
        // The shared read path for findAll and Selector. A null where selects all rows, and a null
        // orderBy leaves them unordered.
        TableInfo table = table(entityType);
        List<T> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query(table.name, null,
                    where != null ? where.getWhereClause() : null,
                    where != null ? where.getWhereArgs() : null, null, null, orderBy);
            // Entities need a no-argument constructor. Any visibility works, because setAccessible
            // is applied.
            Constructor<T> constructor = entityType.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T entity = constructor.newInstance();
                for (Field field : table.fields) {
                    // Only int and long fields are read as numbers. Every other Column field is
                    // assigned the column's text, so its type must accept a String.
                    int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
                    if (field.getType() == int.class) {
                        field.setInt(entity, cursor.getInt(index));
                    } else if (field.getType() == long.class) {
                        field.setLong(entity, cursor.getLong(index));
                    } else {
                        field.set(entity, cursor.getString(index));
                    }
                }
                result.add(entity);
            }
        } catch (Exception e) {
            throw dbException(e);
        } finally {
            // Closed in finally, so the cursor is released even when building an entity throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 实体类对应的表, 不存在时创建
     */
    private synchronized TableInfo table(Class<?> entityType) throws DbException {
        TableInfo table = tables.get(entityType);
        if (table != null) {
            return table;
        }
        // The table name is wrapped in double quotes so SQL treats it as an identifier. This
        // quoted form is reused by every later statement.
        table = new TableInfo("\"" + entityType.getAnnotation(Table.class).name() + "\"");
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table.name).append(" (");
        // Only fields carrying Column become columns, in getDeclaredFields order. Inherited fields
        // are not included.
        for (Field field : entityType.getDeclaredFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column == null) {
                continue;
            }
            field.setAccessible(true);
            // int and long map to INTEGER and everything else to TEXT, which matches what put
            // stores and query reads.
            boolean integer = field.getType() == int.class || field.getType() == long.class;
            // A separator goes before every column except the first, judged by the fields already
            // collected.
            if (!table.fields.isEmpty()) {
                sql.append(", ");
            }
            sql.append('"').append(column.name()).append("\" ").append(integer ? "INTEGER" : "TEXT");
            // Example: a class with Table "user", an int id marked isId and a String name gives
            // CREATE TABLE IF NOT EXISTS "user" ("id" INTEGER PRIMARY KEY, "name" TEXT).
            if (column.isId()) {
                table.id = field;
                sql.append(" PRIMARY KEY");
            }
            table.fields.add(field);
        }
        try {
            database.execSQL(sql.append(')').toString());
        } catch (Exception e) {
            throw dbException(e);
        }
        // Cached only after CREATE succeeds, so a failed create is tried again on the next use.
        tables.put(entityType, table);
        return table;
    }

    /**
     * Null becomes SQL NULL, Integer and Long stay numeric, and any other value is stored as its
     * toString text.
     */
    private static void put(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Integer) {
            values.put(key, (Integer) value);
        } else if (value instanceof Long) {
            values.put(key, (Long) value);
        } else {
            values.put(key, value.toString());
        }
    }

    private static DbException dbException(Exception e) {
        // Keeps the original exception as the cause and reuses its message.
        return new DbException(e.getMessage(), e);
    }

    /**
     * name is already quoted. fields follows declaration order. id stays null when no Column has
     * isId set.
     */
    private static class TableInfo {
        final String name;
        final List<Field> fields = new ArrayList<>();
        Field id;

        TableInfo(String name) {
            this.name = name;
        }
    }
}
