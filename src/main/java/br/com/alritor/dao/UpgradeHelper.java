/*
 * Opens the database through DaoMaster.OpenHelper and answers any schema version change by
 * dropping every table and running onCreate again, so all stored rows are lost on upgrade.
 */
package br.com.alritor.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.util.Log;

/**
 * Opens the app database. Tables are created by DaoMaster.OpenHelper.onCreate.
 */
public class UpgradeHelper extends DaoMaster.OpenHelper {

    public UpgradeHelper(Context context, String name, CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only schema version 1 exists, so there is no Migration to apply: drop and re-create all tables.
        Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
        DaoMaster.dropAllTables(db, true);
        // onCreate builds the empty tables again on the same connection, leaving the database at
        // the new version with no data.
        onCreate(db);
    }
}
