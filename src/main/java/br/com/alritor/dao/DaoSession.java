/*
 * Builds one dao per entity type over a shared SQLiteDatabase, as greenDAO's session requires. For
 * each dao it clones the config from the map passed in, gives the clone an identity scope of the
 * requested type, constructs the dao with that config and this session, and registers the dao
 * under its entity class. clear empties all ten identity caches. The getters return the same dao
 * instances for the whole life of the session.
 */
package br.com.alritor.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig userDaoConfig;
    private final DaoConfig vehicleDaoConfig;
    private final DaoConfig trackingHistoryDaoConfig;
    private final DaoConfig messagingHistoryDaoConfig;
    private final DaoConfig alertNumberDaoConfig;
    private final DaoConfig autoTestingScheduleDaoConfig;
    private final DaoConfig autoTrackingScheduleDaoConfig;
    private final DaoConfig trackerStatusDaoConfig;
    private final DaoConfig receivedMessageDaoConfig;
    private final DaoConfig blockingCommandDaoConfig;

    private final UserDao userDao;
    private final VehicleDao vehicleDao;
    private final TrackingHistoryDao trackingHistoryDao;
    private final MessagingHistoryDao messagingHistoryDao;
    private final AlertNumberDao alertNumberDao;
    private final AutoTestingScheduleDao autoTestingScheduleDao;
    private final AutoTrackingScheduleDao autoTrackingScheduleDao;
    private final TrackerStatusDao trackerStatusDao;
    private final ReceivedMessageDao receivedMessageDao;
    private final BlockingCommandDao blockingCommandDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // The base class keeps this database, and DB.getCurrentSize later reads its path through
        // getDatabase().
        super(db);

        // Cloning gives this session its own copy of the config and identity scope, so two
        // sessions built from the same map do not share cached entities. If the map lacks a dao
        // class, get returns null and the clone call throws NullPointerException.
        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        vehicleDaoConfig = daoConfigMap.get(VehicleDao.class).clone();
        vehicleDaoConfig.initIdentityScope(type);

        trackingHistoryDaoConfig = daoConfigMap.get(TrackingHistoryDao.class).clone();
        trackingHistoryDaoConfig.initIdentityScope(type);

        messagingHistoryDaoConfig = daoConfigMap.get(MessagingHistoryDao.class).clone();
        messagingHistoryDaoConfig.initIdentityScope(type);

        alertNumberDaoConfig = daoConfigMap.get(AlertNumberDao.class).clone();
        alertNumberDaoConfig.initIdentityScope(type);

        autoTestingScheduleDaoConfig = daoConfigMap.get(AutoTestingScheduleDao.class).clone();
        autoTestingScheduleDaoConfig.initIdentityScope(type);

        autoTrackingScheduleDaoConfig = daoConfigMap.get(AutoTrackingScheduleDao.class).clone();
        autoTrackingScheduleDaoConfig.initIdentityScope(type);

        trackerStatusDaoConfig = daoConfigMap.get(TrackerStatusDao.class).clone();
        trackerStatusDaoConfig.initIdentityScope(type);

        receivedMessageDaoConfig = daoConfigMap.get(ReceivedMessageDao.class).clone();
        receivedMessageDaoConfig.initIdentityScope(type);

        blockingCommandDaoConfig = daoConfigMap.get(BlockingCommandDao.class).clone();
        blockingCommandDaoConfig.initIdentityScope(type);

        // Each dao is created only after its config has an identity scope, because greenDAO's
        // AbstractDao copies the config's scope in its constructor; reversing these blocks would
        // leave the daos without a cache.
        userDao = new UserDao(userDaoConfig, this);
        vehicleDao = new VehicleDao(vehicleDaoConfig, this);
        trackingHistoryDao = new TrackingHistoryDao(trackingHistoryDaoConfig, this);
        messagingHistoryDao = new MessagingHistoryDao(messagingHistoryDaoConfig, this);
        alertNumberDao = new AlertNumberDao(alertNumberDaoConfig, this);
        autoTestingScheduleDao = new AutoTestingScheduleDao(autoTestingScheduleDaoConfig, this);
        autoTrackingScheduleDao = new AutoTrackingScheduleDao(autoTrackingScheduleDaoConfig, this);
        trackerStatusDao = new TrackerStatusDao(trackerStatusDaoConfig, this);
        receivedMessageDao = new ReceivedMessageDao(receivedMessageDaoConfig, this);
        blockingCommandDao = new BlockingCommandDao(blockingCommandDaoConfig, this);

        // Maps each entity class to its dao, so the base session's generic insert, update, delete
        // and load calls can find the right dao from an object or class.
        registerDao(User.class, userDao);
        registerDao(Vehicle.class, vehicleDao);
        registerDao(TrackingHistory.class, trackingHistoryDao);
        registerDao(MessagingHistory.class, messagingHistoryDao);
        registerDao(AlertNumber.class, alertNumberDao);
        registerDao(AutoTestingSchedule.class, autoTestingScheduleDao);
        registerDao(AutoTrackingSchedule.class, autoTrackingScheduleDao);
        registerDao(TrackerStatus.class, trackerStatusDao);
        registerDao(ReceivedMessage.class, receivedMessageDao);
        registerDao(BlockingCommand.class, blockingCommandDao);
    }
    
    /**
     * After this, loads build new instances even for rows already seen. The objects returned
     * earlier stay usable, but they are no longer the ones the session hands out for those keys.
     */
    public void clear() {
        // Relies on every config having a scope; with IdentityScopeType.None greenDAO sets no
        // scope, so the session must be built with a type that creates one for this method to
        // work.
        userDaoConfig.getIdentityScope().clear();
        vehicleDaoConfig.getIdentityScope().clear();
        trackingHistoryDaoConfig.getIdentityScope().clear();
        messagingHistoryDaoConfig.getIdentityScope().clear();
        alertNumberDaoConfig.getIdentityScope().clear();
        autoTestingScheduleDaoConfig.getIdentityScope().clear();
        autoTrackingScheduleDaoConfig.getIdentityScope().clear();
        trackerStatusDaoConfig.getIdentityScope().clear();
        receivedMessageDaoConfig.getIdentityScope().clear();
        blockingCommandDaoConfig.getIdentityScope().clear();
    }

    /**
     * Each getter returns the single instance built in the constructor, so callers such as the
     * static fields in DB share its identity cache.
     */
    public UserDao getUserDao() {
        return userDao;
    }

    public VehicleDao getVehicleDao() {
        return vehicleDao;
    }

    public TrackingHistoryDao getTrackingHistoryDao() {
        return trackingHistoryDao;
    }

    public MessagingHistoryDao getMessagingHistoryDao() {
        return messagingHistoryDao;
    }

    public AlertNumberDao getAlertNumberDao() {
        return alertNumberDao;
    }

    public AutoTestingScheduleDao getAutoTestingScheduleDao() {
        return autoTestingScheduleDao;
    }

    public AutoTrackingScheduleDao getAutoTrackingScheduleDao() {
        return autoTrackingScheduleDao;
    }

    public TrackerStatusDao getTrackerStatusDao() {
        return trackerStatusDao;
    }

    public ReceivedMessageDao getReceivedMessageDao() {
        return receivedMessageDao;
    }

    public BlockingCommandDao getBlockingCommandDao() {
        return blockingCommandDao;
    }

}
