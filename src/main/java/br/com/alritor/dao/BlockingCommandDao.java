/*
 * Maps BlockingCommand objects to rows of the BLOCKING_COMMAND table for greenDAO's AbstractDao.
 * AbstractDao writes rows through bindValues, reads them through readEntity and readKey, and
 * copies the new rowid back through updateKeyAfterInsert. The command text and the expiration Date
 * may be null. The Date is stored as INTEGER epoch milliseconds and rebuilt when read. The
 * Properties ordinals, table columns, bind indexes and cursor offsets share one order and must
 * change together. _queryVehicle_BlockingCommands lists the commands that reference one vehicle,
 * for that vehicle's to-many relation.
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
 * DAO for table BLOCKING_COMMAND.
*/
public class BlockingCommandDao extends AbstractDao<BlockingCommand, Long> {

    public static final String TABLENAME = "BLOCKING_COMMAND";

    /**
     * Properties of entity BlockingCommand.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Command = new Property(1, String.class, "command", false, "COMMAND");
        /**
         * A Date in Java and an INTEGER of epoch milliseconds in the table.
         */
        public final static Property ExpirationDateTime = new Property(2, java.util.Date.class, "expirationDateTime", false, "EXPIRATION_DATE_TIME");
        public final static Property VehicleId = new Property(3, long.class, "vehicleId", false, "VEHICLE_ID");
    };

    /**
     * Kept so that attachEntity can pass the session on to each entity.
     */
    private DaoSession daoSession;

    /**
     * Built on first use and then reused. It is guarded by synchronizing on this DAO.
     */
    private Query<BlockingCommand> vehicle_BlockingCommandsQuery;

    
    public BlockingCommandDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left unchanged instead of causing an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' is INTEGER PRIMARY KEY, so SQLite uses it as the rowid and assigns it when the
        // entity's id is null.
        db.execSQL("CREATE TABLE " + constraint + "'BLOCKING_COMMAND' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'COMMAND' TEXT," + // 1: command
                "'EXPIRATION_DATE_TIME' INTEGER," + // 2: expirationDateTime
                "'VEHICLE_ID' INTEGER NOT NULL );"); // 3: vehicleId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'BLOCKING_COMMAND'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, BlockingCommand entity) {
        // Nullable values are bound only when non-null, so the reused statement is cleared first.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String command = entity.getCommand();
        if (command != null) {
            // A null command leaves index 2 unbound, so after clearBindings the column is written
            // as SQL NULL.
            stmt.bindString(2, command);
        }
 
        java.util.Date expirationDateTime = entity.getExpirationDateTime();
        if (expirationDateTime != null) {
            // Stores getTime(). For example, a Date 5000 ms after the epoch binds 5000.
            stmt.bindLong(3, expirationDateTime.getTime());
        }
        // vehicleId is a primitive and is always bound, matching its NOT NULL column.
        stmt.bindLong(4, entity.getVehicleId());
    }

    @Override
    protected void attachEntity(BlockingCommand entity) {
        super.attachEntity(entity);
        // Gives the entity the session that getVehicle, delete and update need.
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
    public BlockingCommand readEntity(Cursor cursor, int offset) {
        // SQL NULLs in COMMAND and EXPIRATION_DATE_TIME become nulls, while a stored 0 gives a
        // Date at the epoch.
        BlockingCommand entity = new BlockingCommand( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // command
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // expirationDateTime
            cursor.getLong(offset + 3) // vehicleId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BlockingCommand entity, int offset) {
        // Refreshes an existing instance field by field instead of creating a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCommand(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setExpirationDateTime(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setVehicleId(cursor.getLong(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(BlockingCommand entity, long rowId) {
        // Copies the SQLite-assigned rowid into the entity after an insert that had a null id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(BlockingCommand entity) {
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
    
    /** Internal query to resolve the "blockingCommands" to-many relationship of Vehicle. */
    public List<BlockingCommand> _queryVehicle_BlockingCommands(long vehicleId) {
        // The query is built once with a placeholder and reused; forCurrentThread gives this
        // thread its own copy, so setting the parameter does not disturb other threads.
        synchronized (this) {
            if (vehicle_BlockingCommandsQuery == null) {
                QueryBuilder<BlockingCommand> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0. The vehicle id is set on each call.
                queryBuilder.where(Properties.VehicleId.eq(null));
                vehicle_BlockingCommandsQuery = queryBuilder.build();
            }
        }
        Query<BlockingCommand> query = vehicle_BlockingCommandsQuery.forCurrentThread();
        query.setParameter(0, vehicleId);
        // Returns an empty list when the vehicle has no blocking commands.
        return query.list();
    }

}
