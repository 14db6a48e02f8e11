/*
 * Converts ReceivedMessage objects to and from rows of the RECEIVED_MESSAGE table for greenDAO's
 * AbstractDao, which drives these hooks on insert, update, load and delete. Properties,
 * createTable, bindValues and the readEntity methods share one column order: column k is Property
 * ordinal k, bound as statement parameter k+1 and read from cursor column offset+k. Each row holds
 * a required VEHICLE_ID and an optional MESSAGING_HISTORY_ID. _queryVehicle_ReceivedMessage
 * returns the rows for one vehicle id, and attached entities receive the DAO session.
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
 * DAO for table RECEIVED_MESSAGE.
*/
public class ReceivedMessageDao extends AbstractDao<ReceivedMessage, Long> {

    public static final String TABLENAME = "RECEIVED_MESSAGE";

    /**
     * Properties of entity ReceivedMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ResponseType = new Property(1, String.class, "responseType", false, "RESPONSE_TYPE");
        public final static Property ResponseDate = new Property(2, java.util.Date.class, "responseDate", false, "RESPONSE_DATE");
        public final static Property VehicleId = new Property(3, long.class, "vehicleId", false, "VEHICLE_ID");
        /**
         * MessagingHistoryId is a Long, so it may be null; its column has no NOT NULL constraint,
         * unlike VEHICLE_ID.
         */
        public final static Property MessagingHistoryId = new Property(4, Long.class, "messagingHistoryId", false, "MESSAGING_HISTORY_ID");
    };

    /**
     * Handed to each entity in attachEntity.
     */
    private DaoSession daoSession;

    /**
     * Cached by _queryVehicle_ReceivedMessage after its first call and reused for every later
     * vehicle id.
     */
    private Query<ReceivedMessage> vehicle_ReceivedMessageQuery;

    
    public ReceivedMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ifNotExists chooses between CREATE TABLE IF NOT EXISTS, which does nothing when the
        // table exists, and a plain CREATE TABLE, which then fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' is INTEGER PRIMARY KEY, so SQLite uses it as the rowid and assigns it when the
        // entity's id is null.
        db.execSQL("CREATE TABLE " + constraint + "'RECEIVED_MESSAGE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'RESPONSE_TYPE' TEXT," + // 1: responseType
                "'RESPONSE_DATE' INTEGER," + // 2: responseDate
                "'VEHICLE_ID' INTEGER NOT NULL ," + // 3: vehicleId
                "'MESSAGING_HISTORY_ID' INTEGER );"); // 4: messagingHistoryId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without IF EXISTS the statement fails when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RECEIVED_MESSAGE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ReceivedMessage entity) {
        // Nullable values are bound only when non-null, so the reused statement is cleared first.
        stmt.clearBindings();
 
        // Leaving parameter 1 unbound for a null id makes SQLite assign the rowid on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String responseType = entity.getResponseType();
        if (responseType != null) {
            stmt.bindString(2, responseType);
        }
 
        java.util.Date responseDate = entity.getResponseDate();
        if (responseDate != null) {
            // Stored as epoch milliseconds; a Date of 5000 ms is saved as 5000 and read back as
            // new Date(5000).
            stmt.bindLong(3, responseDate.getTime());
        }
        // Always bound because vehicleId is primitive; its parameter number 4 comes from its
        // column position, between the two nullable columns.
        stmt.bindLong(4, entity.getVehicleId());
 
        Long messagingHistoryId = entity.getMessagingHistoryId();
        if (messagingHistoryId != null) {
            // A null messagingHistoryId leaves parameter 5 NULL after clearBindings.
            stmt.bindLong(5, messagingHistoryId);
        }
    }

    @Override
    protected void attachEntity(ReceivedMessage entity) {
        // Base tracking happens first, then the session is given to the entity.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Only the '_id' column at offset is read; NULL yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ReceivedMessage readEntity(Cursor cursor, int offset) {
        // Values are read in constructor order; the NOT NULL VEHICLE_ID at offset+3 needs no
        // isNull check, while MESSAGING_HISTORY_ID at offset+4 does.
        ReceivedMessage entity = new ReceivedMessage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // responseType
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // responseDate
            cursor.getLong(offset + 3), // vehicleId
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // messagingHistoryId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ReceivedMessage entity, int offset) {
        // Refills an existing entity from the row; a NULL column resets the matching field to
        // null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setResponseType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setResponseDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setVehicleId(cursor.getLong(offset + 3));
        entity.setMessagingHistoryId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ReceivedMessage entity, long rowId) {
        // rowId is the value SQLite gave '_id', as that column aliases the rowid; storing it in
        // the entity ties the object to its row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ReceivedMessage entity) {
        // Returns null for a null entity instead of throwing.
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
    
    /** Internal query to resolve the "receivedMessage" to-many relationship of Vehicle. */
    public List<ReceivedMessage> _queryVehicle_ReceivedMessage(long vehicleId) {
        // The query is built once with a placeholder and reused; forCurrentThread gives this
        // thread its own copy, so setting the parameter does not disturb other threads.
        synchronized (this) {
            // Built once under the DAO's lock, so concurrent first calls do not both build it.
            if (vehicle_ReceivedMessageQuery == null) {
                QueryBuilder<ReceivedMessage> queryBuilder = queryBuilder();
                // eq(null) holds parameter slot 0 open for the vehicle id.
                queryBuilder.where(Properties.VehicleId.eq(null));
                vehicle_ReceivedMessageQuery = queryBuilder.build();
            }
        }
        Query<ReceivedMessage> query = vehicle_ReceivedMessageQuery.forCurrentThread();
        // For vehicleId 3, every row with VEHICLE_ID 3 is returned; no match gives an empty list.
        query.setParameter(0, vehicleId);
        return query.list();
    }

}
