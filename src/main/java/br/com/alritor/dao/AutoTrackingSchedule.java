package br.com.alritor.dao;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * Schedule with a begin time, an end time and a weekdays value, tied to one vehicle through
 * vehicleId. save and the ByVehicleId methods expect one row per vehicle, while the load methods
 * below return lists.
 */
public class AutoTrackingSchedule {

    private Long id;
    private int beginTime;
    private int endTime;
    private int weekdays;
    private long vehicleId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;
    /** Used for active entity operations. */
    private transient AutoTrackingScheduleDao myDao;

    private Vehicle vehicle;
    private Long vehicle__resolvedKey;

    public AutoTrackingSchedule() {
    }

    public AutoTrackingSchedule(Long id) {
        this.id = id;
    }

    public AutoTrackingSchedule(Long id, int beginTime, int endTime, int weekdays, long vehicleId) {
        this.id = id;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.weekdays = weekdays;
        this.vehicleId = vehicleId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getAutoTrackingScheduleDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(int beginTime) {
        this.beginTime = beginTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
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
        // The cached vehicle is reused only while vehicle__resolvedKey equals vehicleId. A missing
        // vehicle is cached as null under that key, so it is not queried again.
        long __key = this.vehicleId;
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
            // The vehicle must already have an id, because unboxing a null id into the primitive
            // vehicleId throws NullPointerException.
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
    public static AutoTrackingSchedule getByVehicle(long vehicleId){
        // Returns null when the vehicle has no schedule. unique() throws DaoException when it has
        // more than one.
        return DB.TrackingSchedules.queryBuilder().where(AutoTrackingScheduleDao.Properties.VehicleId.eq(vehicleId)).count()>0?DB.TrackingSchedules.queryBuilder().where(AutoTrackingScheduleDao.Properties.VehicleId.eq(vehicleId)).unique():null;

    }

    /**
     * Upsert keyed by vehicleId. A first save inserts this object. Later saves copy beginTime,
     * endTime and weekdays onto the stored row and leave this object unsaved.
     */
    public void save(){
        if (DB.TrackingSchedules.queryBuilder().where(AutoTrackingScheduleDao.Properties.VehicleId.eq(this.getVehicleId())).count()<=0){
            DB.TrackingSchedules.insert(this);
        } else {
            updateByVehicleId();
        }
    }

    public void updateByVehicleId(){
        AutoTrackingSchedule trackingSchedule = DB.TrackingSchedules.queryBuilder().where(AutoTrackingScheduleDao.Properties.VehicleId.eq(this.getVehicleId())).unique();
        trackingSchedule.setBeginTime(this.getBeginTime());
        trackingSchedule.setEndTime(this.getEndTime());
        trackingSchedule.setWeekdays(this.getWeekdays());
        trackingSchedule.update();
    }

    public void deleteByVehicleId(){
        AutoTrackingSchedule trackingSchedule = DB.TrackingSchedules.queryBuilder().where(AutoTrackingScheduleDao.Properties.VehicleId.eq(this.getVehicleId())).unique();
        if (trackingSchedule!=null)
            trackingSchedule.delete();
    }

    public static List<AutoTrackingSchedule> loadAllByVehicleId (Vehicle v){
        // v must be non-null. A vehicle with no schedules gives an empty list.
        return DB.TrackingSchedules.queryBuilder().where(AutoTrackingScheduleDao.Properties.VehicleId.eq(v.getId())).list();
    }

    /** Schedules of the vehicle whose period shares at least a minute with [begin, end], optionally excluding one schedule. */
    public static List<AutoTrackingSchedule> loadAllOverlapping(Vehicle v, int begin, int end, AutoTrackingSchedule autoTrackingSchedule){
        // The where calls are joined with AND: same vehicle, a stored period that starts no later
        // than end and ends no earlier than begin, and, if a schedule was passed, a different id.
        // Both ends count. Example with begin=600, end=720: a stored 700 to 800 matches, a stored
        // 500 to 600 matches, a stored 500 to 800 matches, and a stored 730 to 800 does not.
        QueryBuilder<AutoTrackingSchedule> qb = DB.TrackingSchedules.queryBuilder();
        qb.where(AutoTrackingScheduleDao.Properties.VehicleId.eq(v.getId()));
        qb.where(AutoTrackingScheduleDao.Properties.BeginTime.le(end), AutoTrackingScheduleDao.Properties.EndTime.ge(begin));
        // Passing a stored schedule keeps that row out of the result, so it is not found against
        // itself. Passing null checks every schedule of the vehicle.
        if(autoTrackingSchedule!=null) {
            qb.where(AutoTrackingScheduleDao.Properties.Id.notEq(autoTrackingSchedule.getId()));
        }
        return qb.list();
    }
    // KEEP METHODS END

}
