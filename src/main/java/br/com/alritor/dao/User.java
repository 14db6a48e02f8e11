/*
 * Represents the single app password row and wraps the queries that check, store, change and
 * remove it. UserDao maps the fields to USER columns and gives attached instances the session that
 * delete and update need. The helpers match rows by PASSWORD: validateByPassword checks a
 * candidate, and save upserts the one row. updatePassword and deleteByPassword act on the row
 * whose password equals this object's.
 */
package br.com.alritor.dao;

import de.greenrobot.dao.DaoException;

/**
 * The app password. The app keeps at most one row; no row, or a row with an empty password,
 * means that no password is set.
 */
public class User {

    private Long id;
    private String password;
    private java.util.Date created;
    private java.util.Date accessed;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient UserDao myDao;

    public User() {
    }

    public User(Long id, String password, java.util.Date created, java.util.Date accessed) {
        this.id = id;
        this.password = password;
        this.created = created;
        this.accessed = accessed;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Clearing the session also clears myDao, after which delete and update throw.
        myDao = daoSession != null ? daoSession.getUserDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public java.util.Date getCreated() {
        return created;
    }

    public void setCreated(java.util.Date created) {
        this.created = created;
    }

    public java.util.Date getAccessed() {
        return accessed;
    }

    public void setAccessed(java.util.Date accessed) {
        this.accessed = accessed;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Deletes by this entity's id.
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    // KEEP METHODS - put your custom methods here
    /** True when a password is set: a stored row whose password is neither null nor empty. */
    public static boolean isInserted(){
        // In SQL, NULL <> '' is not true, so a null password does not count either.
        return DB.Users.queryBuilder().where(UserDao.Properties.Password.notEq("")).count()>0;
    }

    /** True when the stored password equals this object's password. */
    public boolean validateByPassword(){
        // A null password yields PASSWORD = NULL in SQL, which is never true, so the result is
        // false; an empty password matches only rows whose password is empty.
        return DB.Users.queryBuilder().where(UserDao.Properties.Password.eq(this.getPassword())).count()>0;
    }

    /**
     * Upsert of the single row. With no stored row, this object is inserted and gets an id.
     * Otherwise the stored row takes this object's password and dates, and this object's id stays
     * as it was.
     */
    public void save(){
        // limit(1) keeps unique() from throwing when several rows exist; it returns the first row
        // found, or null.
        User stored = DB.Users.queryBuilder().limit(1).unique();
        if (stored == null){
            // The insert fills this object's id from the new rowid through
            // UserDao.updateKeyAfterInsert.
            DB.Users.insert(this);
        } else {
            stored.setPassword(this.getPassword());
            stored.setCreated(this.getCreated());
            stored.setAccessed(this.getAccessed());
            // stored came from a query, so it is attached and update() does not throw.
            stored.update();
        }
    }

    /**
     * Replaces the stored password that equals this object's password. This object then holds the
     * new password, so getPassword returns it. Call only after validateByPassword returned true.
     */
    public void updatePassword(String newPassword){
        // unique() returns null when no row has this password and throws DaoException when more
        // than one does.
        User stored = DB.Users.queryBuilder().where(UserDao.Properties.Password.eq(this.getPassword())).unique();
        stored.setPassword(newPassword);
        stored.update();
        // Keeps this object in step, so later validateByPassword or deleteByPassword calls match
        // the changed row.
        this.setPassword(newPassword);
    }

    /** Deletes the stored row whose password equals this object's password, leaving no password set. */
    public void deleteByPassword(){
        User stored = DB.Users.queryBuilder().where(UserDao.Properties.Password.eq(this.getPassword())).unique();
        // No matching row means there is nothing to delete, so the call does nothing.
        if (stored!=null)
            stored.delete();
    }
    // KEEP METHODS END

}
