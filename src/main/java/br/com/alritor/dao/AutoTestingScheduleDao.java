/*
 * Maps AutoTestingSchedule objects to rows of the AUTO_TESTING_SCHEDULE table for greenDAO's
 * AbstractDao. AbstractDao writes rows through bindValues, reads them through readEntity and
 * readKey, and copies the new rowid back through updateKeyAfterInsert. The created Date is stored
 * as an INTEGER of epoch milliseconds and turned back into a Date when read. The Properties
 * ordinals, table columns, bind indexes and cursor offsets share one order and must change
 * together. _queryVehicle_TestingSchedules returns every schedule whose VEHICLE_ID matches a
 * vehicle, for that vehicle's to-many relation.
 */
package br.com.alritor.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/** 
 * DAO for table AUTO_TESTING_SCHEDULE.
*/
public class AutoTestingScheduleDao extends AbstractDao<AutoTestingSchedule, Long> {

    public static final String TABLENAME = "AUTO_TESTING_SCHEDULE";

    /**
     * Properties of entity AutoTestingSchedule.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Declared as java.util.Date, but the column is INTEGER and holds milliseconds since the
         * epoch.
         */
        public final static Property Created = new Property(1, java.util.Date.class, "created", false, "CREATED");
        public final static Property Time = new Property(2, int.class, "time", false, "TIME");
        public final static Property Weekdays = new Property(3, int.class, "weekdays", false, "WEEKDAYS");
        public final static Property VehicleId = new Property(4, long.class, "vehicleId", false, "VEHICLE_ID");
    };

    /**
     * Kept so that attachEntity can hand the session to each entity.
     */
    private DaoSession daoSession;

    /**
     * Built on first use and then reused for every vehicle. It is guarded by synchronizing on this
     * DAO.
     */
    private Query<AutoTestingSchedule> vehicle_TestingSchedulesQuery;

    
    public AutoTestingScheduleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, calling this on an existing database keeps the current table and
        // its rows.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' is INTEGER PRIMARY KEY, so SQLite uses it as the rowid and assigns it when the
        // entity's id is null.
        db.execSQL("CREATE TABLE " + constraint + "'AUTO_TESTING_SCHEDULE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'CREATED' INTEGER," + // 1: created
                "'TIME' INTEGER NOT NULL ," + // 2: time
                "'WEEKDAYS' INTEGER NOT NULL ," + // 3: weekdays
                "'VEHICLE_ID' INTEGER NOT NULL );"); // 4: vehicleId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'AUTO_TESTING_SCHEDULE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, AutoTestingSchedule entity) {
        // Nullable values are bound only when non-null, so the reused statement is cleared first.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        java.util.Date created = entity.getCreated();
        if (created != null) {
            // Stores the date as getTime(). For example, 1000 ms after the epoch binds 1000. A
            // null date leaves index 2 unbound, which writes SQL NULL after clearBindings.
            stmt.bindLong(2, created.getTime());
        }
        // time, weekdays and vehicleId are primitives, so they are always bound and match their
        // NOT NULL columns.
        stmt.bindLong(3, entity.getTime());
        stmt.bindLong(4, entity.getWeekdays());
        stmt.bindLong(5, entity.getVehicleId());
    }

    @Override
    protected void attachEntity(AutoTestingSchedule entity) {
        super.attachEntity(entity);
        // Gives the entity the session that its relation and update calls need.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the position of this entity's first column in the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public AutoTestingSchedule readEntity(Cursor cursor, int offset) {
        // A SQL NULL in CREATED gives a null Date, while a stored 0 gives a Date at the epoch. The
        // two cases stay distinct.
        AutoTestingSchedule entity = new AutoTestingSchedule( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // created
            cursor.getInt(offset + 2), // time
            cursor.getInt(offset + 3), // weekdays
            cursor.getLong(offset + 4) // vehicleId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AutoTestingSchedule entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // Refreshes an existing instance field by field, creating a new Date for created each
        // time.
        entity.setCreated(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setTime(cursor.getInt(offset + 2));
        entity.setWeekdays(cursor.getInt(offset + 3));
        entity.setVehicleId(cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(AutoTestingSchedule entity, long rowId) {
        // Copies the SQLite-assigned rowid into the entity after an insert that had a null id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(AutoTestingSchedule entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true allows updates of rows in this table.
        return true;
    }
    
    /** Internal query to resolve the "testingSchedules" to-many relationship of Vehicle. */
    public List<AutoTestingSchedule> _queryVehicle_TestingSchedules(long vehicleId) {
        // The query is built once with a placeholder and reused; forCurrentThread gives this
        // thread its own copy, so setting the parameter does not disturb other threads.
        synchronized (this) {
            if (vehicle_TestingSchedulesQuery == null) {
                QueryBuilder<AutoTestingSchedule> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0. Each call sets the real vehicle id before
                // listing.
                queryBuilder.where(Properties.VehicleId.eq(null));
                vehicle_TestingSchedulesQuery = queryBuilder.build();
            }
        }
        Query<AutoTestingSchedule> query = vehicle_TestingSchedulesQuery.forCurrentThread();
        query.setParameter(0, vehicleId);
        // Returns an empty list if no schedule references the vehicle.
        return query.list();
    }

}
