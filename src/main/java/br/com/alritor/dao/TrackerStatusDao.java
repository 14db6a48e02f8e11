/*
 * Maps TrackerStatus to the TRACKER_STATUS table, storing the flags as 0 or 1 integers and created
 * as epoch milliseconds, with the vehicle id as primary key. bindValues writes an entity into a
 * statement, and the two readEntity methods read it back from a cursor at a column offset. The
 * deep methods build one SELECT that LEFT JOINs VEHICLE, read the status columns first and the
 * vehicle columns after them, and fill the relation without a second query. The deep methods need
 * the DaoSession supplied by the two-argument constructor.
 */
package br.com.alritor.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;

import java.util.ArrayList;
import java.util.List;

/** 
 * DAO for table TRACKER_STATUS.
*/
public class TrackerStatusDao extends AbstractDao<TrackerStatus, Long> {

    public static final String TABLENAME = "TRACKER_STATUS";

    /**
     * Properties of entity TrackerStatus.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column index used by the cursor reads and, plus one, by the
         * bind indexes; true marks VEHICLE_ID as the primary key.
         */
        public final static Property VehicleId = new Property(0, long.class, "vehicleId", true, "VEHICLE_ID");
        public final static Property VehicleBlocked = new Property(1, boolean.class, "vehicleBlocked", false, "VEHICLE_BLOCKED");
        public final static Property PerimeterEnabled = new Property(2, boolean.class, "perimeterEnabled", false, "PERIMETER_ENABLED");
        public final static Property BlockLocateEnabled = new Property(3, boolean.class, "blockLocateEnabled", false, "BLOCK_LOCATE_ENABLED");
        public final static Property TrackingEnabled = new Property(4, boolean.class, "trackingEnabled", false, "TRACKING_ENABLED");
        public final static Property FenceEnabled = new Property(5, boolean.class, "fenceEnabled", false, "FENCE_ENABLED");
        public final static Property BatteryStatus = new Property(6, String.class, "batteryStatus", false, "BATTERY_STATUS");
        public final static Property Created = new Property(7, java.util.Date.class, "created", false, "CREATED");
    };

    /**
     * Stays null with the one-argument constructor, which leaves attached entities detached and
     * the deep-query methods without a Vehicle DAO.
     */
    private DaoSession daoSession;


    public TrackerStatusDao(DaoConfig config) {
        super(config);
    }
    
    public TrackerStatusDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY makes VEHICLE_ID an alias of the SQLite rowid. All columns except
        // BATTERY_STATUS are NOT NULL.
        db.execSQL("CREATE TABLE " + constraint + "'TRACKER_STATUS' (" + //
                "'VEHICLE_ID' INTEGER PRIMARY KEY NOT NULL UNIQUE ," + // 0: vehicleId
                "'VEHICLE_BLOCKED' INTEGER NOT NULL ," + // 1: vehicleBlocked
                "'PERIMETER_ENABLED' INTEGER NOT NULL ," + // 2: perimeterEnabled
                "'BLOCK_LOCATE_ENABLED' INTEGER NOT NULL ," + // 3: blockLocateEnabled
                "'TRACKING_ENABLED' INTEGER NOT NULL ," + // 4: trackingEnabled
                "'FENCE_ENABLED' INTEGER NOT NULL ," + // 5: fenceEnabled
                "'BATTERY_STATUS' TEXT," + // 6: batteryStatus
                "'CREATED' INTEGER NOT NULL );"); // 7: created
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TRACKER_STATUS'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TrackerStatus entity) {
        // The statement is reused between entities, so clearing it ensures that a null
        // batteryStatus binds as NULL rather than a previous entity's value.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getVehicleId());
        // Each boolean is written as 1 or 0; the readEntity methods turn any non-zero value back
        // into true.
        stmt.bindLong(2, entity.getVehicleBlocked() ? 1l: 0l);
        stmt.bindLong(3, entity.getPerimeterEnabled() ? 1l: 0l);
        stmt.bindLong(4, entity.getBlockLocateEnabled() ? 1l: 0l);
        stmt.bindLong(5, entity.getTrackingEnabled() ? 1l: 0l);
        stmt.bindLong(6, entity.getFenceEnabled() ? 1l: 0l);
 
        String batteryStatus = entity.getBatteryStatus();
        if (batteryStatus != null) {
            stmt.bindString(7, batteryStatus);
        }
        // Stores epoch milliseconds; a null created throws a NullPointerException here.
        stmt.bindLong(8, entity.getCreated().getTime());
    }

    @Override
    protected void attachEntity(TrackerStatus entity) {
        super.attachEntity(entity);
        // Passing the session lets the loaded entity resolve its vehicle and use delete, update
        // and refresh.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TrackerStatus readEntity(Cursor cursor, int offset) {
        // The offset lets the same reader take columns that begin partway through a joined row, as
        // loadCurrentDeep does.
        TrackerStatus entity = new TrackerStatus( //
            cursor.getLong(offset + 0), // vehicleId
            cursor.getShort(offset + 1) != 0, // vehicleBlocked
            cursor.getShort(offset + 2) != 0, // perimeterEnabled
            cursor.getShort(offset + 3) != 0, // blockLocateEnabled
            cursor.getShort(offset + 4) != 0, // trackingEnabled
            cursor.getShort(offset + 5) != 0, // fenceEnabled
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // batteryStatus
            new java.util.Date(cursor.getLong(offset + 7)) // created
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TrackerStatus entity, int offset) {
        // Overwrites an existing instance in place, column by column in the same order as the
        // constructor above.
        entity.setVehicleId(cursor.getLong(offset + 0));
        entity.setVehicleBlocked(cursor.getShort(offset + 1) != 0);
        entity.setPerimeterEnabled(cursor.getShort(offset + 2) != 0);
        entity.setBlockLocateEnabled(cursor.getShort(offset + 3) != 0);
        entity.setTrackingEnabled(cursor.getShort(offset + 4) != 0);
        entity.setFenceEnabled(cursor.getShort(offset + 5) != 0);
        entity.setBatteryStatus(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCreated(new java.util.Date(cursor.getLong(offset + 7)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TrackerStatus entity, long rowId) {
        // Since VEHICLE_ID aliases the rowid, the returned rowId equals the vehicle id that was
        // inserted.
        entity.setVehicleId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TrackerStatus entity) {
        if(entity != null) {
            return entity.getVehicleId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Entities carry their own key and state, so the DAO can update them in place.
        return true;
    }
    
    /**
     * Deep SELECT prefix, built once on first use and reused afterwards.
     */
    private String selectDeep;
    
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Status columns come first under alias T, then the vehicle columns under T0, which
            // fixes the offsets loadCurrentDeep relies on.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getVehicleDao().getAllColumns());
            builder.append(" FROM TRACKER_STATUS T");
            // A LEFT JOIN keeps status rows even when no vehicle matches; in that case the T0
            // columns are NULL.
            builder.append(" LEFT JOIN VEHICLE T0 ON T.'VEHICLE_ID'=T0.'_id'");
            // The trailing space lets callers append a WHERE clause directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected TrackerStatus loadCurrentDeep(Cursor cursor, boolean lock) {
        TrackerStatus entity = loadCurrent(cursor, 0, lock);
        // The vehicle columns begin after the 8 status columns, so with this schema the offset is
        // 8.
        int offset = getAllColumns().length;

        Vehicle vehicle = loadCurrentOther(daoSession.getVehicleDao(), cursor, offset);
        // Checked because setVehicle throws on null, and a LEFT JOIN without a match yields no
        // vehicle.
        if(vehicle != null) {
            entity.setVehicle(vehicle);
        }

        return entity;    
    }

    public TrackerStatus loadDeep(Long key) {
        // Fails unless the entity has exactly one primary-key column.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends a T.VEHICLE_ID = ? condition; the key is bound as its string form.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // A single load takes the identity-scope lock itself.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new TrackerStatus objects. */
    public List<TrackerStatus> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<TrackerStatus> list = new ArrayList<TrackerStatus>(count);
        
        // An empty cursor skips the loop and returns an empty list sized zero.
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // The scope is locked once for the whole loop and sized for all rows, so each
                // loadCurrentDeep call passes false and does not lock again.
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // The unlock sits in finally so that a failing row does not leave the scope
                // locked.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<TrackerStatus> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<TrackerStatus> queryDeep(String where, String... selectionArg) {
        // The where string is appended raw after the JOIN, so it must start with its own keyword
        // and use the T or T0 aliases. For example, queryDeep("WHERE T.'FENCE_ENABLED'=?", "1")
        // returns every status that has the fence enabled.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
