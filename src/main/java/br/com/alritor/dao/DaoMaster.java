/*
 * Ties the ten DAO classes together. Static helpers create or drop all of their tables in one
 * pass, the constructor registers each DAO class against an open database, and newSession passes
 * the collected configs to a new DaoSession. OpenHelper creates every table the first time Android
 * opens a database file. It is abstract, so a subclass must supply onUpgrade. The same
 * SCHEMA_VERSION goes to both the helper and the master, and the two must agree.
 */
package br.com.alritor.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/** 
 * Master of DAO (schema version 1): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file to decide
     * whether onCreate or onUpgrade runs.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        UserDao.createTable(db, ifNotExists);
        VehicleDao.createTable(db, ifNotExists);
        TrackingHistoryDao.createTable(db, ifNotExists);
        MessagingHistoryDao.createTable(db, ifNotExists);
        AlertNumberDao.createTable(db, ifNotExists);
        AutoTestingScheduleDao.createTable(db, ifNotExists);
        AutoTrackingScheduleDao.createTable(db, ifNotExists);
        TrackerStatusDao.createTable(db, ifNotExists);
        ReceivedMessageDao.createTable(db, ifNotExists);
        BlockingCommandDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        // If ifExists is false and a table is missing, execSQL throws and the drops after it do
        // not run.
        UserDao.dropTable(db, ifExists);
        VehicleDao.dropTable(db, ifExists);
        TrackingHistoryDao.dropTable(db, ifExists);
        MessagingHistoryDao.dropTable(db, ifExists);
        AlertNumberDao.dropTable(db, ifExists);
        AutoTestingScheduleDao.dropTable(db, ifExists);
        AutoTrackingScheduleDao.dropTable(db, ifExists);
        TrackerStatusDao.dropTable(db, ifExists);
        ReceivedMessageDao.dropTable(db, ifExists);
        BlockingCommandDao.dropTable(db, ifExists);
    }
    
    /**
     * Subclasses must implement onUpgrade, which SQLiteOpenHelper leaves abstract.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false is safe here because onCreate runs only for a database that has no tables yet.
            createAllTables(db, false);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        // db must already be open. Every session made by this master uses it.
        super(db, SCHEMA_VERSION);
        // Each registered DAO class gets its DaoConfig in daoConfigMap, which DaoSession clones.
        registerDaoClass(UserDao.class);
        registerDaoClass(VehicleDao.class);
        registerDaoClass(TrackingHistoryDao.class);
        registerDaoClass(MessagingHistoryDao.class);
        registerDaoClass(AlertNumberDao.class);
        registerDaoClass(AutoTestingScheduleDao.class);
        registerDaoClass(AutoTrackingScheduleDao.class);
        registerDaoClass(TrackerStatusDao.class);
        registerDaoClass(ReceivedMessageDao.class);
        registerDaoClass(BlockingCommandDao.class);
    }
    
    public DaoSession newSession() {
        // The Session scope makes loads of the same key within one session return the same object
        // instance.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        // Lets callers choose another identity scope, for example IdentityScopeType.None, which
        // creates a new object on every load.
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
