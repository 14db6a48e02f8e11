/*
 * Holds one alert-number row and, once a DAO session is attached, can load its owning Vehicle and
 * delete or update itself through AlertNumberDao. AlertNumberDao builds instances from cursor rows
 * and calls __setDaoSession when attaching them, which fills daoSession and myDao. Until that
 * happens, getVehicle, delete and update throw DaoException. The cached vehicle is tied to the
 * vehicleId it was loaded for, so changing vehicleId makes the next getVehicle load again.
 */
package br.com.alritor.dao;

import de.greenrobot.dao.DaoException;

/**
 * One alert number stored in a vehicle's tracker. position is the tracker's slot (1 to 4) and
 * phoneNumber the number kept in that slot.
 */
public class AlertNumber {

    private Long id;
    private int position;
    private String phoneNumber;
    /**
     * Foreign key to the Vehicle row. It is a primitive long, so it is never null and is 0 after
     * the no-argument constructor.
     */
    private long vehicleId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient AlertNumberDao myDao;

    private Vehicle vehicle;
    /**
     * Key the cached vehicle was loaded for, or null if nothing has been loaded yet. getVehicle
     * compares it with vehicleId to tell whether the cache still matches.
     */
    private Long vehicle__resolvedKey;

    public AlertNumber() {
    }

    /**
     * AlertNumberDao.readEntity calls this with the columns in table order. A null id means the
     * row has not been inserted yet.
     */
    public AlertNumber(Long id, int position, String phoneNumber, long vehicleId) {
        this.id = id;
        this.position = position;
        this.phoneNumber = phoneNumber;
        this.vehicleId = vehicleId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getAlertNumberDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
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
        // Example: the cache holds key 5 and setVehicleId(7) is called, so equals fails and
        // vehicle 7 is loaded. A load that returns null is cached with its key too, so a missing
        // vehicle is not queried again until vehicleId changes.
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
            // Sets vehicleId and the cache key together, so the next getVehicle returns this
            // object without loading from the database.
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
