/*
 * Converts TrackingHistory objects to and from TRACKING_HISTORY rows for greenDAO's AbstractDao.
 * Properties, createTable, bindValues and readEntity share one column order: column k is Property
 * ordinal k, statement parameter k+1 and cursor column offset+k. Latitude, longitude and speed are
 * primitives stored in NOT NULL REAL columns, the date is optional epoch milliseconds, and every
 * row carries a VEHICLE_ID. _queryVehicle_TrackingHistory lists the positions of one vehicle, and
 * attachEntity gives entities the session they need for getVehicle, delete and update.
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
 * DAO for table TRACKING_HISTORY.
*/
public class TrackingHistoryDao extends AbstractDao<TrackingHistory, Long> {

    public static final String TABLENAME = "TRACKING_HISTORY";

    /**
     * Properties of entity TrackingHistory.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Latitude = new Property(1, double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(2, double.class, "longitude", false, "LONGITUDE");
        /**
         * Speed is a float but its column is REAL, so it is written as a double and narrowed back
         * to float on read.
         */
        public final static Property Speed = new Property(3, float.class, "speed", false, "SPEED");
        public final static Property Date = new Property(4, java.util.Date.class, "date", false, "DATE");
        public final static Property VehicleId = new Property(5, long.class, "vehicleId", false, "VEHICLE_ID");
    };

    /**
     * Passed to entities in attachEntity.
     */
    private DaoSession daoSession;

    /**
     * Built on the first call of _queryVehicle_TrackingHistory and reused afterwards.
     */
    private Query<TrackingHistory> vehicle_TrackingHistoryQuery;

    
    public TrackingHistoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ifNotExists true makes the call harmless when the table exists; false makes it fail
        // then.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' is INTEGER PRIMARY KEY, so SQLite uses it as the rowid and assigns it when the
        // entity's id is null.
        db.execSQL("CREATE TABLE " + constraint + "'TRACKING_HISTORY' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'LATITUDE' REAL NOT NULL ," + // 1: latitude
                "'LONGITUDE' REAL NOT NULL ," + // 2: longitude
                "'SPEED' REAL NOT NULL ," + // 3: speed
                "'DATE' INTEGER," + // 4: date
                "'VEHICLE_ID' INTEGER NOT NULL );"); // 5: vehicleId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without IF EXISTS, dropping an absent table fails.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TRACKING_HISTORY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TrackingHistory entity) {
        // Nullable values are bound only when non-null, so the reused statement is cleared first.
        stmt.clearBindings();
 
        // A null id leaves '_id' unbound, so SQLite assigns the rowid on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The primitive coordinates and speed are always bound; an unset position is stored as
        // 0.0, not NULL.
        stmt.bindDouble(2, entity.getLatitude());
        stmt.bindDouble(3, entity.getLongitude());
        stmt.bindDouble(4, entity.getSpeed());
 
        java.util.Date date = entity.getDate();
        if (date != null) {
            // Epoch milliseconds; a Date of 60000 ms is stored as 60000 and read back as new
            // Date(60000).
            stmt.bindLong(5, date.getTime());
        }
        // VEHICLE_ID is primitive and NOT NULL, so it is always bound.
        stmt.bindLong(6, entity.getVehicleId());
    }

    @Override
    protected void attachEntity(TrackingHistory entity) {
        super.attachEntity(entity);
        // The entity needs the session before getVehicle can load its Vehicle.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL '_id' at offset gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TrackingHistory readEntity(Cursor cursor, int offset) {
        // Only '_id' and DATE are checked for NULL; the other columns are NOT NULL and read
        // directly into primitives.
        TrackingHistory entity = new TrackingHistory( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getDouble(offset + 1), // latitude
            cursor.getDouble(offset + 2), // longitude
            cursor.getFloat(offset + 3), // speed
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // date
            cursor.getLong(offset + 5) // vehicleId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TrackingHistory entity, int offset) {
        // Overwrites every field of an existing entity from the row; a NULL DATE resets date to
        // null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLatitude(cursor.getDouble(offset + 1));
        entity.setLongitude(cursor.getDouble(offset + 2));
        entity.setSpeed(cursor.getFloat(offset + 3));
        entity.setDate(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setVehicleId(cursor.getLong(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TrackingHistory entity, long rowId) {
        // rowId is the '_id' SQLite chose, since that column aliases the rowid; copying it into
        // the entity makes later updates target that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TrackingHistory entity) {
        // A null entity yields a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // true allows update() on stored entities.
        return true;
    }
    
    /** Internal query to resolve the "trackingHistory" to-many relationship of Vehicle. */
    public List<TrackingHistory> _queryVehicle_TrackingHistory(long vehicleId) {
        // The query is built once with a placeholder and reused; forCurrentThread gives this
        // thread its own copy, so setting the parameter does not disturb other threads.
        synchronized (this) {
            // The lock makes sure the query is built once, even with concurrent first calls.
            if (vehicle_TrackingHistoryQuery == null) {
                QueryBuilder<TrackingHistory> queryBuilder = queryBuilder();
                // eq(null) reserves parameter slot 0; it is filled per call below.
                queryBuilder.where(Properties.VehicleId.eq(null));
                vehicle_TrackingHistoryQuery = queryBuilder.build();
            }
        }
        Query<TrackingHistory> query = vehicle_TrackingHistoryQuery.forCurrentThread();
        // For vehicleId 9 this returns every position row with VEHICLE_ID 9, in no order set here,
        // or an empty list.
        query.setParameter(0, vehicleId);
        return query.list();
    }

}
