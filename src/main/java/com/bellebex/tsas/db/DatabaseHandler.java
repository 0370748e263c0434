/*
 * Wraps the app's SQLite database through the platform open helper, creating device_master and
 * user_master on first open and offering string-based query helpers. getDetails returns rows as
 * lists of column strings, and the other helpers run statements without returning results. Every
 * helper opens the writable database, runs its SQL and closes the connection again, so callers
 * never hold a database handle themselves.
 */
package com.bellebex.tsas.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "tsas_db";

    /**
     * Bumping DATABASE_VERSION is what makes the helper call onUpgrade on an existing install.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql="";

        // IF NOT EXISTS lets onUpgrade call this method again without failing on tables that are
        // still present.
        sql = "CREATE TABLE IF NOT EXISTS device_master  (sno INTEGER PRIMARY KEY, login_password VARCHAR UNIQUE);";
        db.execSQL(sql);

        sql = "CREATE TABLE IF NOT EXISTS user_master  (sno INTEGER PRIMARY KEY, name VARCHAR,email_id VARCHAR,mobile_no VARCHAR,organization VARCHAR,login_password VARCHAR);";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql;
        // Drop older table if existed
        sql = "DROP TABLE IF EXISTS device_master";
        // Only device_master is dropped, so onCreate rebuilds it empty while user_master keeps its
        // rows, since its CREATE is skipped when the table exists.
        db.execSQL(sql);
        // Create tables again
        onCreate(db);
    }

    /**
     * Each result row becomes a list of that row's column values read with getString, in column
     * order; a two-row, two-column result gives [["1","a"],["2","b"]]. Returns null both when the
     * query yields no rows and when an SQLException is raised. Failures to open the database also
     * land in that catch, because SQLiteException extends SQLException.
     */
    public ArrayList<List<String>> getDetails(String query) {
        ArrayList<List<String>> returnData = new ArrayList<List<String>>();

        try {
            SQLiteDatabase db;
            {
                db = this.getWritableDatabase();
            }
            Cursor cursor = null;
            if (db != null) {
                cursor = db.rawQuery(query, null);
            }
            if (cursor != null) {
                int noOfColoumn = cursor.getColumnCount();
                while (cursor.moveToNext()) {
                    List<String> data = new ArrayList<String>();
                    for (int i = 0; i < noOfColoumn; i++) {
                        data.add(cursor.getString(i));
                    }
                    returnData.add(data);
                }
                // The cursor is closed before its database, since it reads through that
                // connection.
                cursor.close();
                db.close();
            }
        } catch (SQLException e) {
            Log.d("DBEXCEPTION", e.getMessage());
            return null;
        }
        if (returnData != null && returnData.size() == 0) {
            return returnData = null;
        } else
            return returnData;
    }

    /**
     * Deletes every row but keeps the table and its schema; an SQL error is logged and otherwise
     * ignored.
     */
    public void clearData(String tableName) {

        try {
            SQLiteDatabase db = null;
            if (this != null) {
                db = this.getWritableDatabase();
            } else {
                db = null;
            }
            if (db != null) {
                db.execSQL("delete from '" + tableName + "'");
                db.close();
                Log.d("QUERY", "delete from '" + tableName + "'");
            }
        } catch (SQLException e) {
            Log.d("DD", "DD");

        }

    }

    /**
     * Runs one statement that returns no rows; SQL errors are logged, and the connection is still
     * closed afterwards.
     */
    public void updateValues(final String query) {
        try {
            SQLiteDatabase db;
            {
                db = this.getWritableDatabase();
            }
            if (db != null) {
                try {
                    db.execSQL(query);
                } catch (SQLException e) {
                    Log.d("SQL ERROR", e.getMessage());

                }
                db.close();
            }
        } catch (SQLException e) {

        }
    }

    /**
     * Same flow as updateValues: run a statement that returns no rows, log any SQL error, then
     * close the database.
     */
    public void executeQuery(final String query) {
        try {
            SQLiteDatabase db;
            {
                db = this.getWritableDatabase();
            }
            if (db != null) {
                try {
                    db.execSQL(query);
                } catch (SQLException e) {
                    Log.d("SQL ERROR", e.getMessage());

                }
                db.close();
            }
        } catch (SQLException e) {

        }
    }
}
