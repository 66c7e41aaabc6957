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
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SQLite 实现: 每个数据库名一个实例, 实体类的表在第一次使用时创建
 */
public class DbManagerImpl implements DbManager {

    private static final Map<String, DbManagerImpl> INSTANCES = new HashMap<>();

    private static final Map<Class<?>, TableInfo> TABLES = new HashMap<>();

    private final SQLiteDatabase database;

    private final Set<Class<?>> createdTables = new HashSet<>();

    private DbManagerImpl(SQLiteDatabase database) {
        this.database = database;
    }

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
                manager = new DbManagerImpl(helper.getWritableDatabase());
            } catch (Exception e) {
                throw dbException(e);
            }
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
        TableInfo table = table(entity.getClass());
        try {
            ContentValues values = new ContentValues();
            for (Field field : table.fields) {
                Column column = field.getAnnotation(Column.class);
                Object value = field.get(entity);
                if (column.autoGen() && (value == null || ((Number) value).longValue() == 0)) {
                    continue;
                }
                put(values, column.name(), value);
            }
            database.insertWithOnConflict(table.name, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            throw dbException(e);
        }
    }

    @Override
    public void deleteById(Class<?> entityType, Object idValue) throws DbException {
        TableInfo table = table(entityType);
        if (table.id == null) {
            throw new DbException(entityType.getName() + " 没有主键");
        }
        delete(entityType, WhereBuilder.b(table.id.getAnnotation(Column.class).name(), "=", idValue));
    }

    @Override
    public void delete(Class<?> entityType) throws DbException {
        TableInfo table = table(entityType);
        try {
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
                put(contentValues, keyValue.key, keyValue.value);
            }
            return database.update(table.name, contentValues, where.getWhereClause(), where.getWhereArgs());
        } catch (Exception e) {
            throw dbException(e);
        }
    }

    @Override
    public <T> Selector<T> selector(Class<T> entityType) throws DbException {
        table(entityType);
        return new Selector<>(this, entityType);
    }

    <T> List<T> query(Class<T> entityType, WhereBuilder where, String orderBy) throws DbException {
        TableInfo table = table(entityType);
        List<T> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query(table.name, null,
                    where != null ? where.getWhereClause() : null,
                    where != null ? where.getWhereArgs() : null, null, null, orderBy);
            Constructor<T> constructor = entityType.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T entity = constructor.newInstance();
                for (Field field : table.fields) {
                    int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
                    if (index < 0) {
                        continue;
                    }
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
        TableInfo table = tableInfo(entityType);
        if (!createdTables.contains(entityType)) {
            try {
                database.execSQL(table.createSql);
            } catch (Exception e) {
                throw dbException(e);
            }
            createdTables.add(entityType);
        }
        return table;
    }

    private static synchronized TableInfo tableInfo(Class<?> entityType) throws DbException {
        TableInfo table = TABLES.get(entityType);
        if (table != null) {
            return table;
        }
        Table annotation = entityType.getAnnotation(Table.class);
        if (annotation == null) {
            throw new DbException(entityType.getName() + " 缺少 @Table");
        }
        table = new TableInfo("\"" + annotation.name() + "\"");
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table.name).append(" (");
        for (Field field : entityType.getDeclaredFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column == null || Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            Class<?> type = field.getType();
            boolean integer = type == int.class || type == long.class || type == Integer.class || type == Long.class;
            if (!table.fields.isEmpty()) {
                sql.append(", ");
            }
            sql.append('"').append(column.name()).append("\" ").append(integer ? "INTEGER" : "TEXT");
            if (column.isId()) {
                table.id = field;
                sql.append(column.autoGen() ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            }
            table.fields.add(field);
        }
        table.createSql = sql.append(')').toString();
        TABLES.put(entityType, table);
        return table;
    }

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
        return new DbException(e.getMessage(), e);
    }

    private static class TableInfo {
        final String name;
        final List<Field> fields = new ArrayList<>();
        Field id;
        String createSql;

        TableInfo(String name) {
            this.name = name;
        }
    }
}
