/*
 * Maps MessagingHistory objects to rows of the MESSAGING_HISTORY table and back for greenDAO's
 * AbstractDao, which calls these hooks when it inserts, updates, loads or deletes. Properties,
 * createTable, bindValues and both readEntity methods must agree on one column order. Column k of
 * the table is Property ordinal k, statement parameter k+1 and cursor column offset+k. Dates are
 * kept as epoch milliseconds in INTEGER columns. Entities it attaches receive the DAO session, and
 * _queryVehicle_MessagingHistory lists the rows that share one VEHICLE_ID.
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
 * DAO for table MESSAGING_HISTORY.
*/
public class MessagingHistoryDao extends AbstractDao<MessagingHistory, Long> {

    /**
     * Table name for this DAO; createTable and dropTable spell it out again as literal text, so a
     * rename must change all three.
     */
    public static final String TABLENAME = "MESSAGING_HISTORY";

    /**
     * Properties of entity MessagingHistory.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property's first argument is its column position; id is the only primary key and
         * maps to the '_id' column rather than an upper-case name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Command = new Property(1, String.class, "command", false, "COMMAND");
        public final static Property CommandText = new Property(2, String.class, "commandText", false, "COMMAND_TEXT");
        public final static Property SendDate = new Property(3, java.util.Date.class, "sendDate", false, "SEND_DATE");
        public final static Property SentCode = new Property(4, Integer.class, "sentCode", false, "SENT_CODE");
        public final static Property DeliveredDate = new Property(5, java.util.Date.class, "deliveredDate", false, "DELIVERED_DATE");
        public final static Property Response = new Property(6, String.class, "response", false, "RESPONSE");
        public final static Property ResponseDate = new Property(7, java.util.Date.class, "responseDate", false, "RESPONSE_DATE");
        /**
         * VehicleId is primitive long, so it has no null state and its column is declared NOT
         * NULL.
         */
        public final static Property VehicleId = new Property(8, long.class, "vehicleId", false, "VEHICLE_ID");
    };

    /**
     * Kept so attachEntity can hand the same session to every MessagingHistory it attaches.
     */
    private DaoSession daoSession;

    /**
     * Built lazily by _queryVehicle_MessagingHistory under the DAO's lock and reused for every
     * vehicle id afterwards.
     */
    private Query<MessagingHistory> vehicle_MessagingHistoryQuery;

    
    public MessagingHistoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS and does nothing
        // when the table is already there; with false it fails in that case.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' is INTEGER PRIMARY KEY, so SQLite uses it as the rowid and assigns it when the
        // entity's id is null.
        db.execSQL("CREATE TABLE " + constraint + "'MESSAGING_HISTORY' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'COMMAND' TEXT," + // 1: command
                "'COMMAND_TEXT' TEXT," + // 2: commandText
                "'SEND_DATE' INTEGER," + // 3: sendDate
                "'SENT_CODE' INTEGER," + // 4: sentCode
                "'DELIVERED_DATE' INTEGER," + // 5: deliveredDate
                "'RESPONSE' TEXT," + // 6: response
                "'RESPONSE_DATE' INTEGER," + // 7: responseDate
                "'VEHICLE_ID' INTEGER NOT NULL );"); // 8: vehicleId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table fails; with true it does nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MESSAGING_HISTORY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, MessagingHistory entity) {
        // Nullable values are bound only when non-null, so the reused statement is cleared first.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 unbound, so the insert lets SQLite pick the rowid; a set id
        // is written as given.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String command = entity.getCommand();
        if (command != null) {
            stmt.bindString(2, command);
        }
 
        String commandText = entity.getCommandText();
        if (commandText != null) {
            stmt.bindString(3, commandText);
        }
 
        java.util.Date sendDate = entity.getSendDate();
        if (sendDate != null) {
            // Date.getTime() stores epoch milliseconds; for example new Date(1000) is written as
            // 1000, and readEntity turns 1000 back into new Date(1000).
            stmt.bindLong(4, sendDate.getTime());
        }
 
        Integer sentCode = entity.getSentCode();
        if (sentCode != null) {
            // The Integer is widened to long for binding and read back with getInt in readEntity.
            stmt.bindLong(5, sentCode);
        }
 
        java.util.Date deliveredDate = entity.getDeliveredDate();
        if (deliveredDate != null) {
            stmt.bindLong(6, deliveredDate.getTime());
        }
 
        String response = entity.getResponse();
        if (response != null) {
            stmt.bindString(7, response);
        }
 
        java.util.Date responseDate = entity.getResponseDate();
        if (responseDate != null) {
            stmt.bindLong(8, responseDate.getTime());
        }
        // vehicleId is primitive, so it is always bound, matching the NOT NULL constraint on
        // VEHICLE_ID; an entity that never set it stores 0.
        stmt.bindLong(9, entity.getVehicleId());
    }

    @Override
    protected void attachEntity(MessagingHistory entity) {
        // The base class tracks the entity first; the session is then injected so the entity's own
        // methods can use it.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column, which starts at offset; a NULL there yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MessagingHistory readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor's order, which is the column order; each nullable
        // column is checked with isNull first so NULL becomes null instead of 0.
        MessagingHistory entity = new MessagingHistory( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // command
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // commandText
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // sendDate
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // sentCode
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // deliveredDate
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // response
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)), // responseDate
            cursor.getLong(offset + 8) // vehicleId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MessagingHistory entity, int offset) {
        // Same mapping as the constructing readEntity but fills an existing object, so a reused
        // entity has every field overwritten, with NULL columns setting fields back to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCommand(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCommandText(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSendDate(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setSentCode(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setDeliveredDate(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setResponse(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setResponseDate(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
        // VEHICLE_ID is read without an isNull check because the column is NOT NULL.
        entity.setVehicleId(cursor.getLong(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(MessagingHistory entity, long rowId) {
        // Called after an insert with the rowid SQLite assigned; since '_id' is the rowid alias
        // this is the stored key, and writing it into the entity lets later update or delete find
        // the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MessagingHistory entity) {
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
        // Returning true lets update() write changed fields back to an existing row.
        return true;
    }
    
    /** Internal query to resolve the "messagingHistory" to-many relationship of Vehicle. */
    public List<MessagingHistory> _queryVehicle_MessagingHistory(long vehicleId) {
        // The query is built once with a placeholder and reused; forCurrentThread gives this
        // thread its own copy, so setting the parameter does not disturb other threads.
        synchronized (this) {
            // The first caller builds the query; the lock keeps two threads from building it at
            // the same time.
            if (vehicle_MessagingHistoryQuery == null) {
                QueryBuilder<MessagingHistory> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter slot 0; the real vehicle id is set on each call
                // below.
                queryBuilder.where(Properties.VehicleId.eq(null));
                vehicle_MessagingHistoryQuery = queryBuilder.build();
            }
        }
        Query<MessagingHistory> query = vehicle_MessagingHistoryQuery.forCurrentThread();
        // Parameter 0 is the slot reserved by eq(null); for vehicleId 7 the query returns every
        // row with VEHICLE_ID 7, or an empty list when there is none.
        query.setParameter(0, vehicleId);
        return query.list();
    }

}
