/*
 * Maps AlertNumber objects to rows of the ALERT_NUMBER table for greenDAO's AbstractDao.
 * AbstractDao calls bindValues to write a row, readEntity and readKey to read one, and
 * updateKeyAfterInsert to copy the new rowid back. Column order is fixed: the Properties ordinals,
 * the CREATE TABLE column list, the bind indexes (ordinal plus one) and the cursor offsets must
 * all agree, so adding a column means changing all four. attachEntity gives each loaded or
 * inserted entity the session, which its own relation and update calls need.
 * _queryVehicle_AlertNumbers serves the Vehicle side of the one-to-many link.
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
 * DAO for table ALERT_NUMBER.
*/
public class AlertNumberDao extends AbstractDao<AlertNumber, Long> {

    public static final String TABLENAME = "ALERT_NUMBER";

    /**
     * Properties of entity AlertNumber.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The ordinal is the column's position and matches the readEntity offsets. The last
         * argument is the SQL column name, and only Id is marked as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Position = new Property(1, int.class, "position", false, "POSITION");
        public final static Property PhoneNumber = new Property(2, String.class, "phoneNumber", false, "PHONE_NUMBER");
        public final static Property VehicleId = new Property(3, long.class, "vehicleId", false, "VEHICLE_ID");
    };

    /**
     * Kept so that attachEntity can pass the session on to each entity.
     */
    private DaoSession daoSession;

    /**
     * Built on first use and then reused for every vehicle. It is guarded by synchronizing on this
     * DAO.
     */
    private Query<AlertNumber> vehicle_AlertNumbersQuery;

    
    public AlertNumberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, running this on a database that already has the table leaves it
        // alone instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' is INTEGER PRIMARY KEY, so SQLite uses it as the rowid and assigns it when the
        // entity's id is null.
        db.execSQL("CREATE TABLE " + constraint + "'ALERT_NUMBER' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'POSITION' INTEGER NOT NULL ," + // 1: position
                "'PHONE_NUMBER' TEXT," + // 2: phoneNumber
                "'VEHICLE_ID' INTEGER NOT NULL );"); // 3: vehicleId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ALERT_NUMBER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, AlertNumber entity) {
        // Nullable values are bound only when non-null, so the reused statement is cleared first.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Position and vehicleId are primitives, so they are always bound. SQLite bind indexes
        // start at 1, so the column with ordinal 1 binds at index 2.
        stmt.bindLong(2, entity.getPosition());
 
        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(3, phoneNumber);
        }
        stmt.bindLong(4, entity.getVehicleId());
    }

    @Override
    protected void attachEntity(AlertNumber entity) {
        super.attachEntity(entity);
        // Runs after the superclass attaches the entity, and gives the entity the session that
        // getVehicle, delete and update need.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset lets the row start anywhere in a wider cursor. For example, with offset 3 the id
        // is read from column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public AlertNumber readEntity(Cursor cursor, int offset) {
        // A SQL NULL in PHONE_NUMBER becomes a null string. Position and vehicleId are read
        // directly as numbers because their columns are NOT NULL.
        AlertNumber entity = new AlertNumber( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // position
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // phoneNumber
            cursor.getLong(offset + 3) // vehicleId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AlertNumber entity, int offset) {
        // Overwrites every field of an existing instance instead of creating a new one, so a
        // cached entity can be refreshed in place.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPosition(cursor.getInt(offset + 1));
        entity.setPhoneNumber(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setVehicleId(cursor.getLong(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(AlertNumber entity, long rowId) {
        // Runs after an insert, so an entity whose id was null now holds the rowid that SQLite
        // assigned.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(AlertNumber entity) {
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
        // Returning true allows updates of rows in this table.
        return true;
    }
    
    /** Internal query to resolve the "alertNumbers" to-many relationship of Vehicle. */
    public List<AlertNumber> _queryVehicle_AlertNumbers(long vehicleId) {
        // The query is built once with a placeholder and reused; forCurrentThread gives this
        // thread its own copy, so setting the parameter does not disturb other threads.
        synchronized (this) {
            if (vehicle_AlertNumbersQuery == null) {
                QueryBuilder<AlertNumber> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0. setParameter below fills in the actual
                // vehicle id on each call.
                queryBuilder.where(Properties.VehicleId.eq(null));
                vehicle_AlertNumbersQuery = queryBuilder.build();
            }
        }
        Query<AlertNumber> query = vehicle_AlertNumbersQuery.forCurrentThread();
        query.setParameter(0, vehicleId);
        // Returns an empty list when the vehicle has no alert numbers.
        return query.list();
    }

}
