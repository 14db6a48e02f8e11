/*
 * An entity that stores one vehicle's schedule as a time, a weekday value and a creation date,
 * linked to the vehicle by vehicleId, using the greenDAO active-entity pattern. Once
 * __setDaoSession attaches an instance, getVehicle loads the linked vehicle lazily, and delete,
 * update and refresh go through the session's dao. A detached instance throws DaoException on
 * those calls. The custom methods at the end use the static DB.TestingSchedules dao instead, so
 * DB.initialize must run first. They treat vehicleId as the lookup key: save inserts when no row
 * has this vehicleId and otherwise copies time and weekdays onto the stored row.
 */
package br.com.alritor.dao;

import de.greenrobot.dao.DaoException;

import java.util.Date;

public class AutoTestingSchedule {

    private Long id;
    private java.util.Date created;
    private int time;
    private int weekdays;
    private long vehicleId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;
    /** Used for active entity operations. */
    private transient AutoTestingScheduleDao myDao;

    private Vehicle vehicle;
    /**
     * Holds the vehicleId value that vehicle was loaded for, or null if the vehicle was never
     * resolved; comparing it with the current vehicleId makes getVehicle reload after
     * setVehicleId.
     */
    private Long vehicle__resolvedKey;

    public AutoTestingSchedule() {
    }

    public AutoTestingSchedule(Long id) {
        this.id = id;
    }

    public AutoTestingSchedule(Long id, java.util.Date created, int time, int weekdays, long vehicleId) {
        this.id = id;
        this.created = created;
        this.time = time;
        this.weekdays = weekdays;
        this.vehicleId = vehicleId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getAutoTestingScheduleDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public java.util.Date getCreated() {
        return created;
    }

    public void setCreated(java.util.Date created) {
        this.created = created;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getWeekdays() {
        return weekdays;
    }

    public void setWeekdays(int weekdays) {
        this.weekdays = weekdays;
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
        // Reloads when the vehicle was never resolved or vehicleId changed since. For example, a
        // resolved key of 5 with vehicleId now 7 loads vehicle 7. If no row exists, vehicle
        // becomes null but the key is still recorded, so later calls return null without querying
        // again.
        if (vehicle__resolvedKey == null || !vehicle__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            VehicleDao targetDao = daoSession.getVehicleDao();
            Vehicle vehicleNew = targetDao.load(__key);
            // The load runs outside the lock; only the paired assignment is synchronized, so
            // vehicle and its key are replaced together.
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

    // KEEP METHODS - put your custom methods here
    public static AutoTestingSchedule getByVehicle(long vehicleId){
        // Runs the same filtered query twice, once to count and once to fetch, and returns null
        // when no row matches; greenDAO's unique() throws DaoException if more than one row has
        // this vehicleId.
        return DB.TestingSchedules.queryBuilder().where(AutoTestingScheduleDao.Properties.VehicleId.eq(vehicleId)).count()>0?DB.TestingSchedules.queryBuilder().where(AutoTestingScheduleDao.Properties.VehicleId.eq(vehicleId)).unique():null;
    }

    public void save(){
        // The decision rests only on vehicleId; this instance's own id is never consulted, so a
        // second schedule object for the same vehicle updates the stored row instead of inserting.
        if (DB.TestingSchedules.queryBuilder().where(AutoTestingScheduleDao.Properties.VehicleId.eq(this.getVehicleId())).count()<=0){
            DB.TestingSchedules.insert(this);
        } else {
            updateByVehicleId();
        }
    }

    public void updateByVehicleId(){
        // unique() yields null when no row exists, so this must only run when a row is present, as
        // save ensures. The row is loaded through the dao and is therefore attached, so update()
        // has a session. Its created date is reset to now, and this instance's created and id are
        // not copied.
        AutoTestingSchedule teste = DB.TestingSchedules.queryBuilder().where(AutoTestingScheduleDao.Properties.VehicleId.eq(this.getVehicleId())).unique();
        teste.setTime(this.getTime());
        teste.setCreated(new Date());
        teste.setWeekdays(this.getWeekdays());
        teste.update();
    }

    public void deleteByVehicleId(){
        AutoTestingSchedule teste = DB.TestingSchedules.queryBuilder().where(AutoTestingScheduleDao.Properties.VehicleId.eq(this.getVehicleId())).unique();
        // Does nothing when the vehicle has no stored schedule.
        if (teste!=null)
            teste.delete();

    }
    // KEEP METHODS END

}
