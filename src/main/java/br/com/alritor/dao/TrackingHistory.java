/*
 * Holds one TRACKING_HISTORY row as a greenDAO entity and lazily resolves its Vehicle through the
 * DAO session. The session and the DAO reference are set by __setDaoSession when
 * TrackingHistoryDao attaches the entity; until then getVehicle, delete and update throw
 * DaoException. vehicleId is the stored link, and the cached vehicle stays valid only while
 * vehicle__resolvedKey equals it.
 */
package br.com.alritor.dao;

import de.greenrobot.dao.DaoException;

/**
 * One known position of a vehicle: latitude and longitude in degrees, speed in km/h and the date
 * the position was stored.
 */
public class TrackingHistory {

    private Long id;
    private double latitude;
    private double longitude;
    private float speed;
    private java.util.Date date;
    private long vehicleId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient TrackingHistoryDao myDao;

    /**
     * Cache of the last loaded Vehicle; it goes stale if vehicleId changes, which getVehicle
     * detects through vehicle__resolvedKey.
     */
    private Vehicle vehicle;
    /**
     * The vehicleId the cached vehicle belongs to; null means nothing has been resolved yet.
     */
    private Long vehicle__resolvedKey;

    public TrackingHistory() {
    }

    public TrackingHistory(Long id, double latitude, double longitude, float speed, java.util.Date date, long vehicleId) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.date = date;
        this.vehicleId = vehicleId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, which makes delete and update throw.
        myDao = daoSession != null ? daoSession.getTrackingHistoryDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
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
        // Loads again only when nothing was resolved or vehicleId changed since; for example,
        // after setVehicleId(4) with key 2 cached, the next call loads vehicle 4.
        if (vehicle__resolvedKey == null || !vehicle__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            VehicleDao targetDao = daoSession.getVehicleDao();
            // load returns null when no vehicle has that id; the null is cached against the key,
            // so it is not looked up again until vehicleId changes.
            Vehicle vehicleNew = targetDao.load(__key);
            // The lock makes the cached vehicle and its key change together; the load itself runs
            // outside it.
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
            // Keeps vehicleId in step with the new vehicle and marks it resolved, so getVehicle
            // returns it without a database load.
            vehicleId = vehicle.getId();
            vehicle__resolvedKey = vehicleId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Removes the row whose '_id' matches this entity's id.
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
