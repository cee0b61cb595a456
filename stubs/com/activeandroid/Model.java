// Stand-in for ActiveAndroid: a row object; save() inserts or updates it, delete() removes it.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    public Long save() {
        TableInfo table = TableInfo.of(getClass());
        SQLiteDatabase db = ActiveAndroid.database(table);
        ContentValues values = table.toValues(this);
        // ActiveAndroid only updates once an id is set; here, an update that matches no row falls
        // through to an insert that keeps that id.
        if (mId != null && db.update(table.quotedName, values, TableInfo.ID + " = ?", new String[]{mId.toString()}) > 0) {
            return mId;
        }
        if (mId != null) values.put(TableInfo.ID, mId);
        long id = db.insert(table.quotedName, null, values);
        mId = id == -1 ? null : id;
        return mId;
    }

    public void delete() {
        if (mId == null) return;
        TableInfo table = TableInfo.of(getClass());
        ActiveAndroid.database(table).delete(table.quotedName, TableInfo.ID + " = ?", new String[]{mId.toString()});
    }
}
