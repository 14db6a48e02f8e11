/*
 * Maps Vehicle entities to rows of the VEHICLE table for greenDAO's AbstractDao. Each column's
 * ordinal is fixed by its Properties entry, and four places use it in the same order: createTable
 * lays out the columns, bindValues writes into statement slot ordinal + 1, and both readEntity
 * forms read cursor column offset + ordinal. Adding or moving a column means changing all four
 * together. Dates are stored as epoch milliseconds and booleans as 1 or 0. Entities passing
 * through attachEntity receive the session this DAO was built with.
 */
package br.com.alritor.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table VEHICLE.
*/
public class VehicleDao extends AbstractDao<Vehicle, Long> {

    /**
     * Must match the table name quoted in createTable and dropTable.
     */
    public static final String TABLENAME = "VEHICLE";

    /**
     * Properties of entity Vehicle.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the ordinal that bindValues and readEntity rely on. Only Id is
         * flagged as primary key, and its column is '_id' rather than an upper-case name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property PhoneNumber = new Property(2, String.class, "phoneNumber", false, "PHONE_NUMBER");
        public final static Property TrackerPassword = new Property(3, String.class, "trackerPassword", false, "TRACKER_PASSWORD");
        /**
         * Date properties sit in INTEGER columns as the value of getTime(), and readEntity turns
         * them back with new Date(long).
         */
        public final static Property RechargeExpiration = new Property(4, java.util.Date.class, "rechargeExpiration", false, "RECHARGE_EXPIRATION");
        public final static Property RechargeDate = new Property(5, java.util.Date.class, "rechargeDate", false, "RECHARGE_DATE");
        /**
         * Primitive types (boolean, long, int) mark the NOT NULL columns, which bindValues always
         * binds. Wrapper types (Integer, Double, Long, String, Date) are nullable and bound only
         * when set.
         */
        public final static Property AutoTracking = new Property(6, boolean.class, "autoTracking", false, "AUTO_TRACKING");
        public final static Property AntiJamming = new Property(7, boolean.class, "antiJamming", false, "ANTI_JAMMING");
        public final static Property ThresholdRadius = new Property(8, Integer.class, "thresholdRadius", false, "THRESHOLD_RADIUS");
        public final static Property ThresholdCenterLatitude = new Property(9, Double.class, "thresholdCenterLatitude", false, "THRESHOLD_CENTER_LATITUDE");
        public final static Property ThresholdCenterLongitude = new Property(10, Double.class, "thresholdCenterLongitude", false, "THRESHOLD_CENTER_LONGITUDE");
        /**
         * userId is a primitive long, so a vehicle row always carries a user id and no null case
         * exists for it.
         */
        public final static Property UserId = new Property(11, long.class, "userId", false, "USER_ID");
        public final static Property AutoTesting = new Property(12, boolean.class, "autoTesting", false, "AUTO_TESTING");
        public final static Property FirmwareVersion = new Property(13, String.class, "firmwareVersion", false, "FIRMWARE_VERSION");
        public final static Property Icon = new Property(14, int.class, "icon", false, "ICON");
        /**
         * Color holds the index that VehicleColor.parse maps back to a constant.
         */
        public final static Property Color = new Property(15, int.class, "color", false, "COLOR");
    };

    /**
     * Kept only so that attachEntity can give it to each entity.
     */
    private DaoSession daoSession;

    
    /**
     * The session is passed to the base class and also kept in this class's own field.
     */
    public VehicleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, creating an existing table is a no-op instead of an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' is INTEGER PRIMARY KEY, so SQLite uses it as the rowid and assigns it when the
        // entity's id is null.
        db.execSQL("CREATE TABLE " + constraint + "'VEHICLE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'PHONE_NUMBER' TEXT," + // 2: phoneNumber
                "'TRACKER_PASSWORD' TEXT," + // 3: trackerPassword
                "'RECHARGE_EXPIRATION' INTEGER," + // 4: rechargeExpiration
                "'RECHARGE_DATE' INTEGER," + // 5: rechargeDate
                "'AUTO_TRACKING' INTEGER NOT NULL ," + // 6: autoTracking
                "'ANTI_JAMMING' INTEGER NOT NULL ," + // 7: antiJamming
                "'THRESHOLD_RADIUS' INTEGER," + // 8: thresholdRadius
                "'THRESHOLD_CENTER_LATITUDE' REAL," + // 9: thresholdCenterLatitude
                "'THRESHOLD_CENTER_LONGITUDE' REAL," + // 10: thresholdCenterLongitude
                "'USER_ID' INTEGER NOT NULL ," + // 11: userId
                "'AUTO_TESTING' INTEGER NOT NULL ," + // 12: autoTesting
                "'FIRMWARE_VERSION' TEXT," + // 13: firmwareVersion
                "'ICON' INTEGER NOT NULL ," + // 14: icon
                "'COLOR' INTEGER NOT NULL );"); // 15: color
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an SQL error from execSQL.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'VEHICLE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Vehicle entity) {
        // Nullable values are bound only when non-null, so the reused statement is cleared first.
        stmt.clearBindings();
 
        // Slot index is ordinal + 1, so Id (ordinal 0) goes to slot 1. An unbound slot 1 inserts
        // NULL, which lets SQLite pick the key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(3, phoneNumber);
        }
 
        String trackerPassword = entity.getTrackerPassword();
        if (trackerPassword != null) {
            stmt.bindString(4, trackerPassword);
        }
 
        java.util.Date rechargeExpiration = entity.getRechargeExpiration();
        if (rechargeExpiration != null) {
            // Only the millisecond value is stored, so the time zone is not kept; the Date read
            // back is the same instant.
            stmt.bindLong(5, rechargeExpiration.getTime());
        }
 
        java.util.Date rechargeDate = entity.getRechargeDate();
        if (rechargeDate != null) {
            stmt.bindLong(6, rechargeDate.getTime());
        }
        // Booleans are always bound, as 1 for true and 0 for false, because their columns are NOT
        // NULL.
        stmt.bindLong(7, entity.getAutoTracking() ? 1l: 0l);
        stmt.bindLong(8, entity.getAntiJamming() ? 1l: 0l);
 
        Integer thresholdRadius = entity.getThresholdRadius();
        // The Integer is unboxed into the long that bindLong takes. For example, a radius of 500
        // is stored as INTEGER 500.
        if (thresholdRadius != null) {
            stmt.bindLong(9, thresholdRadius);
        }
 
        Double thresholdCenterLatitude = entity.getThresholdCenterLatitude();
        if (thresholdCenterLatitude != null) {
            stmt.bindDouble(10, thresholdCenterLatitude);
        }
 
        Double thresholdCenterLongitude = entity.getThresholdCenterLongitude();
        if (thresholdCenterLongitude != null) {
            stmt.bindDouble(11, thresholdCenterLongitude);
        }
        // Always bound: the getter returns a primitive, so no null check is possible or needed
        // here.
        stmt.bindLong(12, entity.getUserId());
        stmt.bindLong(13, entity.getAutoTesting() ? 1l: 0l);
 
        String firmwareVersion = entity.getFirmwareVersion();
        if (firmwareVersion != null) {
            stmt.bindString(14, firmwareVersion);
        }
        // icon and color are always bound as plain ints.
        stmt.bindLong(15, entity.getIcon());
        stmt.bindLong(16, entity.getColor());
    }

    @Override
    protected void attachEntity(Vehicle entity) {
        super.attachEntity(entity);
        // Runs after the base attach, so the entity receives the session from this DAO.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, which allows joined queries;
        // a NULL _id gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Vehicle readEntity(Cursor cursor, int offset) {
        // The constructor arguments follow the ordinal order. Boolean columns are read as
        // getShort(...) != 0, so any non-zero stored value reads as true.
        Vehicle entity = new Vehicle( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // phoneNumber
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // trackerPassword
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // rechargeExpiration
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // rechargeDate
            cursor.getShort(offset + 6) != 0, // autoTracking
            cursor.getShort(offset + 7) != 0, // antiJamming
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // thresholdRadius
            cursor.isNull(offset + 9) ? null : cursor.getDouble(offset + 9), // thresholdCenterLatitude
            cursor.isNull(offset + 10) ? null : cursor.getDouble(offset + 10), // thresholdCenterLongitude
            cursor.getLong(offset + 11), // userId
            cursor.getShort(offset + 12) != 0, // autoTesting
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // firmwareVersion
            cursor.getInt(offset + 14), // icon
            cursor.getInt(offset + 15) // color
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Vehicle entity, int offset) {
        // Refills an existing entity in place with the same column mapping as the constructor
        // form. Both must change together when a column is added.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPhoneNumber(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTrackerPassword(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setRechargeExpiration(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setRechargeDate(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setAutoTracking(cursor.getShort(offset + 6) != 0);
        entity.setAntiJamming(cursor.getShort(offset + 7) != 0);
        entity.setThresholdRadius(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setThresholdCenterLatitude(cursor.isNull(offset + 9) ? null : cursor.getDouble(offset + 9));
        entity.setThresholdCenterLongitude(cursor.isNull(offset + 10) ? null : cursor.getDouble(offset + 10));
        entity.setUserId(cursor.getLong(offset + 11));
        entity.setAutoTesting(cursor.getShort(offset + 12) != 0);
        entity.setFirmwareVersion(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setIcon(cursor.getInt(offset + 14));
        entity.setColor(cursor.getInt(offset + 15));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Vehicle entity, long rowId) {
        // The rowid returned by the insert becomes the entity's id. For example, inserting with a
        // null id that SQLite stores as rowid 7 leaves getId() equal to 7.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Vehicle entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True lets the base class run UPDATEs for Vehicle rows rather than treating them as
        // insert-only.
        return true;
    }
    
}
