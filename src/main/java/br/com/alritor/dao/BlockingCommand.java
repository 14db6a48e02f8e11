/*
 * Holds one blocking-command row and, once a DAO session is attached, can load its Vehicle and
 * delete or update itself through BlockingCommandDao. BlockingCommandDao builds instances from
 * cursor rows and calls __setDaoSession when attaching them. Until that happens, getVehicle,
 * delete and update throw DaoException. The cached vehicle is tied to the vehicleId it was loaded
 * for, so after setVehicleId the next getVehicle loads again.
 */
package br.com.alritor.dao;

import de.greenrobot.dao.DaoException;

/**
 * A command that locks a vehicle until expirationDateTime: while it is live, no other command
 * may be sent to that vehicle.
 */
public class BlockingCommand {

    private Long id;
    private String command;
    /**
     * May be null. BlockingCommandDao stores it as milliseconds since the epoch.
     */
    private java.util.Date expirationDateTime;
    /**
     * Foreign key to the Vehicle row. It is a primitive, so it defaults to 0 with the no-argument
     * constructor.
     */
    private long vehicleId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient BlockingCommandDao myDao;

    private Vehicle vehicle;
    /**
     * Key the cached vehicle belongs to, or null before the first load. getVehicle compares it
     * with vehicleId to tell whether the cache is stale.
     */
    private Long vehicle__resolvedKey;

    public BlockingCommand() {
    }

    /**
     * BlockingCommandDao.readEntity calls this with the columns in table order. A null id means
     * the row has not been inserted yet.
     */
    public BlockingCommand(Long id, String command, java.util.Date expirationDateTime, long vehicleId) {
        this.id = id;
        this.command = command;
        this.expirationDateTime = expirationDateTime;
        this.vehicleId = vehicleId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity, which makes delete and update throw again.
        myDao = daoSession != null ? daoSession.getBlockingCommandDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public java.util.Date getExpirationDateTime() {
        return expirationDateTime;
    }

    public void setExpirationDateTime(java.util.Date expirationDateTime) {
        this.expirationDateTime = expirationDateTime;
    }

    public long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(long vehicleId) {
        this.vehicleId = vehicleId;
    }

    /** To-one relationship, resolved on first access. */
    public Vehicle getVehicle() {
        long __key = this.vehicleId;
        // Example: the cache holds key 3 and vehicleId is now 8, so vehicle 8 is loaded. A null
        // result is cached with its key as well.
        if (vehicle__resolvedKey == null || !vehicle__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            VehicleDao targetDao = daoSession.getVehicleDao();
            Vehicle vehicleNew = targetDao.load(__key);
            synchronized (this) {
                vehicle = vehicleNew;
            	vehicle__resolvedKey = __key;
            }
        }
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        if (vehicle == null) {
            throw new DaoException("To-one property 'vehicleId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.vehicle = vehicle;
            // Sets the key and the cache together, so getVehicle returns this object without a
            // database load.
            vehicleId = vehicle.getId();
            vehicle__resolvedKey = vehicleId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

}
