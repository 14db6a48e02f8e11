/*
 * Holds a single process-wide DaoSession over an SQLite file named by DB_NAME and exposes each
 * entity's dao as a public static field. initialize must run before anything here is used: until
 * then the dao fields are null, and the methods throw NullPointerException on daoSession.
 * Entities' custom query methods reach the database through these fields.
 */
package br.com.alritor.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Date;

public class DB {

    private static final String DB_NAME = "tracker-db";

    public static final double DB_MAX_OCCUPATION = .20d;

    public static UserDao Users;
    public static VehicleDao Vehicles;
    public static TrackingHistoryDao TrackingHistories;
    public static MessagingHistoryDao MessagingHistories;
    public static AlertNumberDao AlertNumbers;
    public static AutoTestingScheduleDao TestingSchedules;
    public static AutoTrackingScheduleDao TrackingSchedules;
    public static BlockingCommandDao BlockingCommands;
    public static TrackerStatusDao TrackerStatus;
    public static ReceivedMessageDao ReceivedMessages;

    private static Context context;

    private static DaoSession daoSession;

    public static void initialize (Context context) {
        // The guard tests context, which is set before the database is opened, so if opening fails
        // afterwards the context stays set and a second initialize call also throws.
        if (DB.context!=null) throw new IllegalStateException("O contexto já foi setado");
        DB.context = context;
        UpgradeHelper helper = new UpgradeHelper(context, DB_NAME, null);
        // Opens or creates the database file on the calling thread.
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();

        Users = daoSession.getUserDao();
        Vehicles = daoSession.getVehicleDao();
        TrackingHistories = daoSession.getTrackingHistoryDao();
        MessagingHistories = daoSession.getMessagingHistoryDao();
        AlertNumbers = daoSession.getAlertNumberDao();
        TestingSchedules  = daoSession.getAutoTestingScheduleDao();
        TrackingSchedules  = daoSession.getAutoTrackingScheduleDao();
        BlockingCommands = daoSession.getBlockingCommandDao();
        TrackerStatus = daoSession.getTrackerStatusDao();
        ReceivedMessages = daoSession.getReceivedMessageDao();
    }

    /**
     * Each call inserts a real user row and then queries by the password property.
     */
    public static void usageSampleToNotCopyInThisClass() {
        User u1 = new User(null, "1234", new Date(), null);
        Users.insert(u1);

        User user = Users.queryBuilder().where(UserDao.Properties.Password.eq(1234)).unique();
    }

    public static void runOnTx (Runnable runnable){
        // greenDAO commits when the runnable returns normally; if it throws, the transaction is
        // rolled back and the exception is rethrown.
        daoSession.runInTx(runnable);
    }

    public static void clearCache() {
        // Empties the identity caches so later loads read fresh rows; entity objects already held
        // by callers keep their current field values.
        daoSession.clear();
    }

    /** Size in bytes of the database file. */
    public static long getCurrentSize() {
        // Measures only the main database file; File.length() gives 0 if the path does not exist.
        String dbPath = daoSession.getDatabase().getPath();
        return new File(dbPath).length();
    }

}
