// Stand-in for ActiveAndroid: a query on one table; where() clauses are ANDed and '?' args are bound.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * There is no join, groupBy, limit or offset, all of which ActiveAndroid's From has.
 */
public final class From {
    private final TableInfo table;
    private final boolean delete;
    private final StringBuilder where = new StringBuilder();
    private final List<String> args = new ArrayList<>();
    private String orderBy;

    From(Class<? extends Model> type, boolean delete) {
        this.table = TableInfo.of(type);
        this.delete = delete;
    }

    public From where(String clause, Object... whereArgs) {
        if (where.length() > 0) where.append(" AND ");
        where.append('(').append(clause).append(')');
        if (whereArgs != null) {
            for (Object a : whereArgs) {
                if (a == null) throw new IllegalArgumentException("null where argument");
                args.add(a instanceof Boolean ? ((Boolean) a ? "1" : "0") : a.toString());
            }
        }
        return this;
    }

    public From orderBy(String order) {
        orderBy = order;
        return this;
    }

    private String whereSql() {
        return where.length() > 0 ? " WHERE " + where : "";
    }

    private String[] argArray() {
        return args.toArray(new String[0]);
    }

    private <T extends Model> List<T> query(String limit) {
        SQLiteDatabase db = ActiveAndroid.database(table);
        String sql = "SELECT * FROM " + table.quotedName + whereSql()
                + (orderBy != null ? " ORDER BY " + orderBy : "") + (limit != null ? " LIMIT " + limit : "");
        List<T> result = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, argArray())) {
            while (c.moveToNext()) result.add(table.<T>fromCursor(c));
        }
        return result;
    }

    /** Rows of a Select; for a Delete, deletes the matching rows and returns an empty list. */
    public <T extends Model> List<T> execute() {
        if (delete) {
            ActiveAndroid.database(table).delete(table.quotedName, where.length() > 0 ? where.toString() : null, argArray());
            // An empty list is returned here, where ActiveAndroid's From gives null after a
            // Delete.
            return new ArrayList<>();
        }
        return query(null);
    }

    public <T extends Model> T executeSingle() {
        List<T> rows = query("1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    public boolean exists() {
        SQLiteDatabase db = ActiveAndroid.database(table);
        try (Cursor c = db.rawQuery("SELECT EXISTS(SELECT 1 FROM " + table.quotedName + whereSql() + ")", argArray())) {
            return c.moveToFirst() && c.getInt(0) != 0;
        }
    }
}
