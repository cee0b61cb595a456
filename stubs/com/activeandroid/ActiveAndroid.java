// Stand-in for ActiveAndroid: owns the SQLite database ("berries.db") behind Model, Select and Delete.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {
    private static final String DB_NAME = "berries.db";
    private static Context sContext;
    private static SQLiteOpenHelper sHelper;
    private static final Set<Class<?>> sCreated = new HashSet<>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app == sContext) return;
        if (sHelper != null) sHelper.close();
        sContext = app;
        sCreated.clear();
        // In this stub onCreate and onUpgrade do nothing and tables are created per type in
        // database(), unlike ActiveAndroid, whose helper creates every model table in onCreate.
        sHelper = new SQLiteOpenHelper(app, DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** The database with the table of type created if it is not there yet. */
    public static synchronized SQLiteDatabase database(TableInfo table) {
        if (sHelper == null) throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
        SQLiteDatabase db = sHelper.getWritableDatabase();
        if (sCreated.add(table.type)) db.execSQL(table.createSql());
        return db;
    }
}
