/* Stand-in for the ahibernate library's BaseDaoImpl (not served by any registry): maps the @Column
 * fields of an entity class to the rows of its @Table over Android's SQLite. Values always go in as
 * parameters; SQL errors are logged, never thrown, and lists are never null. */
package com.tgb.lk.ahibernate.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.tgb.lk.ahibernate.annotation.Column;
import com.tgb.lk.ahibernate.annotation.Id;
import com.tgb.lk.ahibernate.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BaseDaoImpl<T> {
    private static final String TAG = "BaseDaoImpl";

    private final SQLiteOpenHelper dbHelper;
    private final Class<T> clazz;
    private final String tableName;
    /** column name -> field, for the @Column fields. */
    private final Map<String, Field> columns = new LinkedHashMap<>();
    private Field idField;
    private String idColumn;

    public BaseDaoImpl(SQLiteOpenHelper dbHelper) {
        this(dbHelper, null);
    }

    @SuppressWarnings("unchecked")
    public BaseDaoImpl(SQLiteOpenHelper dbHelper, Class<T> clazz) {
        this.dbHelper = dbHelper;
        this.clazz = clazz != null ? clazz : (Class<T>) entityClassFromGenericSuperclass(getClass());
        Table table = this.clazz.getAnnotation(Table.class);
        this.tableName = table != null ? table.name() : this.clazz.getSimpleName();
        for (Class<?> k = this.clazz; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                Column column = f.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                columns.put(column.name(), f);
                if (f.isAnnotationPresent(Id.class)) {
                    idField = f;
                    idColumn = column.name();
                }
            }
        }
    }

    private static Class<?> entityClassFromGenericSuperclass(Class<?> daoClass) {
        for (Class<?> c = daoClass; c != null && c != Object.class; c = c.getSuperclass()) {
            Type t = c.getGenericSuperclass();
            if (t instanceof ParameterizedType
                    && ((ParameterizedType) t).getRawType() == BaseDaoImpl.class) {
                Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
                if (arg instanceof Class) {
                    return (Class<?>) arg;
                }
            }
        }
        throw new IllegalArgumentException("entity class of " + daoClass + " is unknown; pass it to the constructor");
    }

    /** Inserts without the @Id column (the database assigns it); returns the row id, or -1. */
    public long insert(T entity) {
        return insert(entity, true);
    }

    /** Inserts the entity; with autoId false the entity's own @Id value is written too. */
    public long insert(T entity, boolean autoId) {
        return withDb("insert into " + tableName, -1L,
                db -> db.insertOrThrow(tableName, null, toValues(entity, !autoId, true)));
    }

    /** Writes every @Column field except null ones to the row whose @Id equals the entity's. */
    public void update(T entity) {
        if (idField == null) {
            Log.e(TAG, "update: " + clazz.getName() + " has no @Id");
            return;
        }
        withDb("update of " + tableName, 0, db -> db.update(tableName, toValues(entity, false, false),
                idColumn + " = ?", new String[]{String.valueOf(idField.get(entity))}));
    }

    public void delete(int... ids) {
        if (idField == null) {
            Log.e(TAG, "delete: " + clazz.getName() + " has no @Id");
            return;
        }
        withDb("delete from " + tableName, 0, db -> {
            int n = 0;
            for (int id : ids) {
                n += db.delete(tableName, idColumn + " = ?", new String[]{String.valueOf(id)});
            }
            return n;
        });
    }

    public List<T> find() {
        return find(null, null, null, null, null, null, null);
    }

    /** Reads the given columns (all when null) of the matching rows into entities. */
    public List<T> find(String[] columns, String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy, String limit) {
        return withDb("find in " + tableName, new ArrayList<T>(), db -> {
            try (Cursor cursor = db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit)) {
                return toEntities(cursor);
            }
        });
    }

    /** Runs a query and fills one entity per row, matching result columns to fields by name. */
    public List<T> rawQuery(String sql, String[] selectionArgs) {
        return withDb("rawQuery " + sql, new ArrayList<T>(), db -> {
            try (Cursor cursor = db.rawQuery(sql, selectionArgs)) {
                return toEntities(cursor);
            }
        });
    }

    /** Runs a query and returns one map per row, keyed by the lower-cased column name or alias. */
    public List<Map<String, String>> query2MapList(String sql, String[] selectionArgs) {
        return withDb("query2MapList " + sql, new ArrayList<Map<String, String>>(), db -> {
            List<Map<String, String>> rows = new ArrayList<>();
            try (Cursor cursor = db.rawQuery(sql, selectionArgs)) {
                String[] names = cursor.getColumnNames();
                while (cursor.moveToNext()) {
                    Map<String, String> row = new HashMap<>();
                    for (int i = 0; i < names.length; i++) {
                        row.put(names[i].toLowerCase(Locale.ROOT), cursor.isNull(i) ? null : cursor.getString(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        });
    }

    /** Executes a statement; args are bound to its ? placeholders and may be null. */
    public void execSql(String sql, Object[] selectionArgs) {
        withDb("execSql " + sql, 0, db -> {
            if (selectionArgs == null) {
                db.execSQL(sql);
            } else {
                db.execSQL(sql, selectionArgs);
            }
            return 0;
        });
    }

    private interface DbWork<R> {
        R run(SQLiteDatabase db) throws Exception;
    }

    /** Runs one operation on an open database and closes it again; errors are logged. */
    private <R> R withDb(String what, R onError, DbWork<R> work) {
        synchronized (dbHelper) {
            try {
                return work.run(dbHelper.getWritableDatabase());
            } catch (Exception e) {
                Log.e(TAG, what + " failed", e);
                return onError;
            } finally {
                dbHelper.close();
            }
        }
    }

    private ContentValues toValues(T entity, boolean withId, boolean withNulls) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Field> e : columns.entrySet()) {
            Field f = e.getValue();
            if (f == idField && !withId) {
                continue;
            }
            Object v = f.get(entity);
            String name = e.getKey();
            if (v == null) {
                if (withNulls) {
                    values.putNull(name);
                }
            } else if (v instanceof String) {
                values.put(name, (String) v);
            } else if (v instanceof Integer) {
                values.put(name, (Integer) v);
            } else if (v instanceof Long) {
                values.put(name, (Long) v);
            } else if (v instanceof Short) {
                values.put(name, (Short) v);
            } else if (v instanceof Byte) {
                values.put(name, (Byte) v);
            } else if (v instanceof Boolean) {
                values.put(name, ((Boolean) v) ? 1 : 0);
            } else if (v instanceof Float) {
                values.put(name, (Float) v);
            } else if (v instanceof Double) {
                values.put(name, (Double) v);
            } else if (v instanceof byte[]) {
                values.put(name, (byte[]) v);
            } else {
                values.put(name, v.toString());
            }
        }
        return values;
    }

    private List<T> toEntities(Cursor cursor) throws ReflectiveOperationException {
        List<T> list = new ArrayList<>();
        String[] names = cursor.getColumnNames();
        Field[] targets = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            targets[i] = fieldFor(names[i]);
        }
        Constructor<T> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        while (cursor.moveToNext()) {
            T entity = constructor.newInstance();
            for (int i = 0; i < names.length; i++) {
                if (targets[i] != null) {
                    setField(entity, targets[i], cursor, i);
                }
            }
            list.add(entity);
        }
        return list;
    }

    /** The @Column field of that name, else a field of that name (both ignoring case), else null. */
    private Field fieldFor(String column) {
        for (Map.Entry<String, Field> e : columns.entrySet()) {
            if (e.getKey().equalsIgnoreCase(column)) {
                return e.getValue();
            }
        }
        for (Class<?> k = clazz; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                        && f.getName().equalsIgnoreCase(column)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    private static void setField(Object entity, Field f, Cursor c, int i) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (c.isNull(i)) {
            if (!t.isPrimitive()) {
                f.set(entity, null);
            }
            return;
        }
        if (t == String.class) {
            f.set(entity, c.getString(i));
        } else if (t == int.class || t == Integer.class) {
            f.set(entity, c.getInt(i));
        } else if (t == long.class || t == Long.class) {
            f.set(entity, c.getLong(i));
        } else if (t == short.class || t == Short.class) {
            f.set(entity, c.getShort(i));
        } else if (t == byte.class || t == Byte.class) {
            f.set(entity, (byte) c.getInt(i));
        } else if (t == boolean.class || t == Boolean.class) {
            f.set(entity, c.getInt(i) != 0);
        } else if (t == float.class || t == Float.class) {
            f.set(entity, c.getFloat(i));
        } else if (t == double.class || t == Double.class) {
            f.set(entity, c.getDouble(i));
        } else if (t == byte[].class) {
            f.set(entity, c.getBlob(i));
        }
    }
}
