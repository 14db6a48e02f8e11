/*
 * Holds one status snapshot per vehicle: block, perimeter, block-locate, tracking and fence flags,
 * a battery status string and a creation time. vehicleId serves as both the entity key and the
 * link to Vehicle, so there is no separate id and there is at most one status per vehicle. The
 * Vehicle object is loaded lazily through the DaoSession attached by __setDaoSession, and the
 * active methods need that session too.
 */
package br.com.alritor.dao;

import de.greenrobot.dao.DaoException;

public class TrackerStatus {

    /**
     * Primary key in TrackerStatusDao as well as the relation key; changing it changes which row
     * update and delete act on.
     */
    private long vehicleId;
    private boolean vehicleBlocked;
    private boolean perimeterEnabled;
    private boolean blockLocateEnabled;
    private boolean trackingEnabled;
    private boolean fenceEnabled;
    private String batteryStatus;
    /**
     * Must be non-null before insert or update, because TrackerStatusDao calls getTime on it
     * unconditionally.
     */
    private java.util.Date created;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient TrackerStatusDao myDao;

    private Vehicle vehicle;
    private Long vehicle__resolvedKey;


    public TrackerStatus() {
    }

    /**
     * Sets only the key; the boolean flags keep their default false, and batteryStatus and created
     * stay null.
     */
    public TrackerStatus(long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public TrackerStatus(long vehicleId, boolean vehicleBlocked, boolean perimeterEnabled, boolean blockLocateEnabled, boolean trackingEnabled, boolean fenceEnabled, String batteryStatus, java.util.Date created) {
        this.vehicleId = vehicleId;
        this.vehicleBlocked = vehicleBlocked;
        this.perimeterEnabled = perimeterEnabled;
        this.blockLocateEnabled = blockLocateEnabled;
        this.trackingEnabled = trackingEnabled;
        this.fenceEnabled = fenceEnabled;
        this.batteryStatus = batteryStatus;
        this.created = created;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // With a null session the active methods throw, because myDao is cleared with it.
        myDao = daoSession != null ? daoSession.getTrackerStatusDao() : null;
    }

    public long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public boolean getVehicleBlocked() {
        return vehicleBlocked;
    }

    public void setVehicleBlocked(boolean vehicleBlocked) {
        this.vehicleBlocked = vehicleBlocked;
    }

    public boolean getPerimeterEnabled() {
        return perimeterEnabled;
    }

    public void setPerimeterEnabled(boolean perimeterEnabled) {
        this.perimeterEnabled = perimeterEnabled;
    }

    public boolean getBlockLocateEnabled() {
        return blockLocateEnabled;
    }

    public void setBlockLocateEnabled(boolean blockLocateEnabled) {
        this.blockLocateEnabled = blockLocateEnabled;
    }

    public boolean getTrackingEnabled() {
        return trackingEnabled;
    }

    public void setTrackingEnabled(boolean trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
    }

    public boolean getFenceEnabled() {
        return fenceEnabled;
    }

    public void setFenceEnabled(boolean fenceEnabled) {
        this.fenceEnabled = fenceEnabled;
    }

    public String getBatteryStatus() {
        return batteryStatus;
    }

    public void setBatteryStatus(String batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public java.util.Date getCreated() {
        return created;
    }

    public void setCreated(java.util.Date created) {
        this.created = created;
    }

    /** To-one relationship, resolved on first access. */
    public Vehicle getVehicle() {
        long __key = this.vehicleId;
        // The lookup key is this entity's own primary key, so the Vehicle loaded shares the id of
        // this status row.
        if (vehicle__resolvedKey == null || !vehicle__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            VehicleDao targetDao = daoSession.getVehicleDao();
            // load returns null when no VEHICLE row matches; that null is cached until vehicleId
            // changes.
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
            // Because vehicleId is also this entity's key, setting a different vehicle on an
            // attached entity makes later update, delete and refresh calls address the other
            // vehicle's status row.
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

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
