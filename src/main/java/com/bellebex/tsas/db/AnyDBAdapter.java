package com.bellebex.tsas.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Keeps the "tsas_db" database of DatabaseHandler open for the screens; VehiclesData creates the
 * survey tables in it.
 */
public class AnyDBAdapter {

    private final SQLiteDatabase db;

    public AnyDBAdapter(Context context) {
        db = new DatabaseHandler(context).getWritableDatabase();
    }

    public SQLiteDatabase getDbObject() {
        return db;
    }
}
