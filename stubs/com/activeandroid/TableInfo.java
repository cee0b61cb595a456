// Stand-in for ActiveAndroid: a Model class's table name and @Column fields, read by reflection.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {
    static final String ID = "Id";
    private static final Map<Class<?>, TableInfo> CACHE = new HashMap<>();

    final Class<? extends Model> type;
    /** The table name, quoted for SQL. */
    public final String quotedName;
    private final Map<String, Field> columns = new LinkedHashMap<>();

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        quotedName = "\"" + (table != null ? table.name() : type.getSimpleName()) + "\"";
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) chain.add(0, c);
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                Column column = f.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(f.getModifiers())) continue;
                sqlType(f.getType());
                f.setAccessible(true);
                columns.put(column.name().isEmpty() ? f.getName() : column.name(), f);
            }
        }
    }

    public static synchronized TableInfo of(Class<? extends Model> type) {
        TableInfo info = CACHE.get(type);
        if (info == null) CACHE.put(type, info = new TableInfo(type));
        return info;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == boolean.class || t == Boolean.class) return "INTEGER";
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) return "REAL";
        // ActiveAndroid also stores enums, byte arrays, Model references and serialized types such
        // as Date; any other field type is rejected here.
        throw new IllegalArgumentException("Unsupported column type " + t.getName());
    }

    String createSql() {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quotedName)
                .append(" (\"").append(ID).append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Field> e : columns.entrySet()) {
            sb.append(", \"").append(e.getKey()).append("\" ").append(sqlType(e.getValue().getType()));
        }
        return sb.append(')').toString();
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<String, Field> e : columns.entrySet()) {
                Object v = e.getValue().get(model);
                String key = e.getKey();
                if (v == null) values.putNull(key);
                else if (v instanceof Boolean) values.put(key, (Boolean) v ? 1 : 0);
                else if (v instanceof String) values.put(key, (String) v);
                else if (v instanceof Integer) values.put(key, (Integer) v);
                else if (v instanceof Long) values.put(key, (Long) v);
                else if (v instanceof Float) values.put(key, (Float) v);
                else values.put(key, (Double) v);
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
        return values;
    }

    public <T extends Model> T fromCursor(Cursor cursor) {
        try {
            // A new object is built for every row, while ActiveAndroid reuses the cached object it
            // already holds for that id.
            Constructor<? extends Model> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            @SuppressWarnings("unchecked")
            T model = (T) ctor.newInstance();
            model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
            for (Map.Entry<String, Field> e : columns.entrySet()) {
                int i = cursor.getColumnIndex(e.getKey());
                if (i < 0) continue;
                Field f = e.getValue();
                Class<?> t = f.getType();
                if (cursor.isNull(i)) {
                    if (!t.isPrimitive()) f.set(model, null);
                } else if (t == String.class) f.set(model, cursor.getString(i));
                else if (t == int.class || t == Integer.class) f.set(model, cursor.getInt(i));
                else if (t == long.class || t == Long.class) f.set(model, cursor.getLong(i));
                else if (t == boolean.class || t == Boolean.class) f.set(model, cursor.getInt(i) != 0);
                else if (t == float.class || t == Float.class) f.set(model, cursor.getFloat(i));
                else f.set(model, cursor.getDouble(i));
            }
            return model;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot load " + type.getName() + " (it needs a no-arg constructor)", ex);
        }
    }
}
