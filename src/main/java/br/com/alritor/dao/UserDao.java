/*
 * Maps User objects to the USER table and back for greenDAO's AbstractDao. Properties,
 * createTable, bindValues and the readEntity methods share one column order: column k is Property
 * ordinal k, statement parameter k+1 and cursor column offset+k. Every column other than '_id' is
 * nullable, and the two dates are kept as epoch milliseconds. Attached entities receive the
 * session their delete and update methods rely on.
 */
package br.com.alritor.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table USER.
*/
public class UserDao extends AbstractDao<User, Long> {

    /**
     * Table name for this DAO; createTable and dropTable repeat it as literal text, so a rename
     * must change them too.
     */
    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * User's helper queries filter on this property's PASSWORD column.
         */
        public final static Property Password = new Property(1, String.class, "password", false, "PASSWORD");
        public final static Property Created = new Property(2, java.util.Date.class, "created", false, "CREATED");
        public final static Property Accessed = new Property(3, java.util.Date.class, "accessed", false, "ACCESSED");
    };

    /**
     * Given to each User in attachEntity.
     */
    private DaoSession daoSession;

    
    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ifNotExists decides whether an existing table makes the statement do nothing or fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' is INTEGER PRIMARY KEY, so SQLite uses it as the rowid and assigns it when the
        // entity's id is null.
        db.execSQL("CREATE TABLE " + constraint + "'USER' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'PASSWORD' TEXT," + // 1: password
                "'CREATED' INTEGER," + // 2: created
                "'ACCESSED' INTEGER );"); // 3: accessed
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, a missing table makes this fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, User entity) {
        // Nullable values are bound only when non-null, so the reused statement is cleared first.
        stmt.clearBindings();
 
        // With a null id, '_id' stays unbound and SQLite assigns the rowid on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String password = entity.getPassword();
        if (password != null) {
            // A null password stays NULL in the row; User.isInserted and validateByPassword never
            // match such a row.
            stmt.bindString(2, password);
        }
 
        java.util.Date created = entity.getCreated();
        if (created != null) {
            // Epoch milliseconds; created = new Date(2000) is stored as 2000 and read back as new
            // Date(2000).
            stmt.bindLong(3, created.getTime());
        }
 
        java.util.Date accessed = entity.getAccessed();
        if (accessed != null) {
            stmt.bindLong(4, accessed.getTime());
        }
    }

    @Override
    protected void attachEntity(User entity) {
        super.attachEntity(entity);
        // Gives the session to User so its delete and update methods can reach this DAO.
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
    public User readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order; every column is nullable, so each one is
        // checked with isNull.
        User entity = new User( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // password
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // created
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)) // accessed
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        // Refills an existing User; NULL columns set fields back to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPassword(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCreated(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setAccessed(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(User entity, long rowId) {
        // rowId equals the new '_id' because that column aliases the rowid; User.save relies on
        // this to give an inserted object its id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(User entity) {
        // A null entity gives a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // true lets User.update and save write changes back.
        return true;
    }
    
}
