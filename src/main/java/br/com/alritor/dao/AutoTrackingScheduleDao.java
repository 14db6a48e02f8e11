/*
 * Maps AutoTrackingSchedule objects to rows of the AUTO_TRACKING_SCHEDULE table for greenDAO's
 * AbstractDao. AbstractDao writes rows through bindValues, reads them through readEntity and
 * readKey, and copies the new rowid back through updateKeyAfterInsert. Every column except _id is
 * NOT NULL and maps to a primitive, so only the id can be missing. The Properties ordinals, table
 * columns, bind indexes and cursor offsets share one order and must change together.
 * _queryVehicle_TrackingSchedules returns the schedules that reference one vehicle, for that
 * vehicle's to-many relation.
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
 * DAO for table AUTO_TRACKING_SCHEDULE.
*/
public class AutoTrackingScheduleDao extends AbstractDao<AutoTrackingSchedule, Long> {

    public static final String TABLENAME = "AUTO_TRACKING_SCHEDULE";

    /**
     * Properties of entity AutoTrackingSchedule.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 and the primary-key flag tie this property to the _id column. The other
         * ordinals give the cursor offsets used by readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property BeginTime = new Property(1, int.class, "beginTime", false, "BEGIN_TIME");
        public final static Property EndTime = new Property(2, int.class, "endTime", false, "END_TIME");
        public final static Property Weekdays = new Property(3, int.class, "weekdays", false, "WEEKDAYS");
        public final static Property VehicleId = new Property(4, long.class, "vehicleId", false, "VEHICLE_ID");
    };

    /**
     * Kept so that attachEntity can pass the session on to each entity.
     */
    private DaoSession daoSession;

    /**
     * Built on first use and shared by later calls. It is guarded by synchronizing on this DAO.
     */
    private Query<AutoTrackingSchedule> vehicle_TrackingSchedulesQuery;

    
    public AutoTrackingScheduleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing table and its rows are left as they are.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' is INTEGER PRIMARY KEY, so SQLite uses it as the rowid and assigns it when the
        // entity's id is null.
        db.execSQL("CREATE TABLE " + constraint + "'AUTO_TRACKING_SCHEDULE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'BEGIN_TIME' INTEGER NOT NULL ," + // 1: beginTime
                "'END_TIME' INTEGER NOT NULL ," + // 2: endTime
                "'WEEKDAYS' INTEGER NOT NULL ," + // 3: weekdays
                "'VEHICLE_ID' INTEGER NOT NULL );"); // 4: vehicleId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'AUTO_TRACKING_SCHEDULE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, AutoTrackingSchedule entity) {
        // Nullable values are bound only when non-null, so the reused statement is cleared first.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The remaining fields are primitives and are always bound. Only the id may be left
        // unbound, so that SQLite assigns it.
        stmt.bindLong(2, entity.getBeginTime());
        stmt.bindLong(3, entity.getEndTime());
        stmt.bindLong(4, entity.getWeekdays());
        stmt.bindLong(5, entity.getVehicleId());
    }

    @Override
    protected void attachEntity(AutoTrackingSchedule entity) {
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
    public AutoTrackingSchedule readEntity(Cursor cursor, int offset) {
        // beginTime, endTime and weekdays are read directly with getInt because their columns are
        // NOT NULL. Only the id is checked for NULL.
        AutoTrackingSchedule entity = new AutoTrackingSchedule( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // beginTime
            cursor.getInt(offset + 2), // endTime
            cursor.getInt(offset + 3), // weekdays
            cursor.getLong(offset + 4) // vehicleId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AutoTrackingSchedule entity, int offset) {
        // Overwrites every field of an existing instance, so a cached entity can be refreshed in
        // place.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBeginTime(cursor.getInt(offset + 1));
        entity.setEndTime(cursor.getInt(offset + 2));
        entity.setWeekdays(cursor.getInt(offset + 3));
        entity.setVehicleId(cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(AutoTrackingSchedule entity, long rowId) {
        // Copies the rowid that SQLite assigned into the entity after an insert that had a null
        // id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(AutoTrackingSchedule entity) {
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
    
    /** Internal query to resolve the "trackingSchedules" to-many relationship of Vehicle. */
    public List<AutoTrackingSchedule> _queryVehicle_TrackingSchedules(long vehicleId) {
        // The query is built once with a placeholder and reused; forCurrentThread gives this
        // thread its own copy, so setting the parameter does not disturb other threads.
        synchronized (this) {
            if (vehicle_TrackingSchedulesQuery == null) {
                QueryBuilder<AutoTrackingSchedule> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0. Each call sets the actual vehicle id.
                queryBuilder.where(Properties.VehicleId.eq(null));
                vehicle_TrackingSchedulesQuery = queryBuilder.build();
            }
        }
        Query<AutoTrackingSchedule> query = vehicle_TrackingSchedulesQuery.forCurrentThread();
        query.setParameter(0, vehicleId);
        // Returns an empty list when no schedule references the vehicle.
        return query.list();
    }

}
