package br.com.alritor.dao;

import android.text.TextUtils;

import br.com.alritor.trackerlib.formatter.PhoneNumberFormatter;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity row for a tracked vehicle with lazily loaded relations. The relation getters, delete,
 * update and refresh need a session set through __setDaoSession; without one they throw
 * DaoException.
 */
public class Vehicle {

    private Long id;
    private String name;
    private String phoneNumber;
    private String trackerPassword;
    private java.util.Date rechargeExpiration;
    private java.util.Date rechargeDate;
    private boolean autoTracking;
    private boolean antiJamming;
    private Integer thresholdRadius;
    private Double thresholdCenterLatitude;
    private Double thresholdCenterLongitude;
    private long userId;
    private boolean autoTesting;
    private String firmwareVersion;
    private int icon;
    private int color;

    /**
     * Transient, so these are not part of the entity state. Both are null while the entity is
     * detached.
     */
    private transient DaoSession daoSession;

    private transient VehicleDao myDao;

    private User user;
    /**
     * Id that the cached user was loaded for; null means nothing has been loaded yet. getUser
     * compares it with userId on every call.
     */
    private Long user__resolvedKey;

    private List<TrackingHistory> trackingHistory;
    private List<MessagingHistory> messagingHistory;
    private List<AlertNumber> alertNumbers;
    private List<AutoTestingSchedule> testingSchedules;
    private List<AutoTrackingSchedule> trackingSchedules;
    private List<ReceivedMessage> receivedMessage;
    private List<BlockingCommand> blockingCommands;

    public Vehicle() {
    }

    public Vehicle(Long id) {
        this.id = id;
    }

    public Vehicle(Long id, String name, String phoneNumber, String trackerPassword, java.util.Date rechargeExpiration, java.util.Date rechargeDate, boolean autoTracking, boolean antiJamming, Integer thresholdRadius, Double thresholdCenterLatitude, Double thresholdCenterLongitude, long userId, boolean autoTesting, String firmwareVersion, int icon, int color) {
        this.id = id;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.trackerPassword = trackerPassword;
        this.rechargeExpiration = rechargeExpiration;
        this.rechargeDate = rechargeDate;
        this.autoTracking = autoTracking;
        this.antiJamming = antiJamming;
        this.thresholdRadius = thresholdRadius;
        this.thresholdCenterLatitude = thresholdCenterLatitude;
        this.thresholdCenterLongitude = thresholdCenterLongitude;
        this.userId = userId;
        this.autoTesting = autoTesting;
        this.firmwareVersion = firmwareVersion;
        this.icon = icon;
        this.color = color;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity. Both fields become null, and later lazy loads, delete,
        // update and refresh all throw.
        myDao = daoSession != null ? daoSession.getVehicleDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getTrackerPassword() {
        return trackerPassword;
    }

    public void setTrackerPassword(String trackerPassword) {
        this.trackerPassword = trackerPassword;
    }

    public java.util.Date getRechargeExpiration() {
        return rechargeExpiration;
    }

    public void setRechargeExpiration(java.util.Date rechargeExpiration) {
        this.rechargeExpiration = rechargeExpiration;
    }

    public java.util.Date getRechargeDate() {
        return rechargeDate;
    }

    public void setRechargeDate(java.util.Date rechargeDate) {
        this.rechargeDate = rechargeDate;
    }

    public boolean getAutoTracking() {
        return autoTracking;
    }

    public void setAutoTracking(boolean autoTracking) {
        this.autoTracking = autoTracking;
    }

    public boolean getAntiJamming() {
        return antiJamming;
    }

    public void setAntiJamming(boolean antiJamming) {
        this.antiJamming = antiJamming;
    }

    public Integer getThresholdRadius() {
        return thresholdRadius;
    }

    public void setThresholdRadius(Integer thresholdRadius) {
        this.thresholdRadius = thresholdRadius;
    }

    public Double getThresholdCenterLatitude() {
        return thresholdCenterLatitude;
    }

    public void setThresholdCenterLatitude(Double thresholdCenterLatitude) {
        this.thresholdCenterLatitude = thresholdCenterLatitude;
    }

    public Double getThresholdCenterLongitude() {
        return thresholdCenterLongitude;
    }

    public void setThresholdCenterLongitude(Double thresholdCenterLongitude) {
        this.thresholdCenterLongitude = thresholdCenterLongitude;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public boolean getAutoTesting() {
        return autoTesting;
    }

    public void setAutoTesting(boolean autoTesting) {
        this.autoTesting = autoTesting;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** To-one relationship, resolved on first access. */
    public User getUser() {
        // The cache is checked against the current userId. After setUserId changes the id, the
        // next call loads again; an unchanged id skips the query.
        long __key = this.userId;
        if (user__resolvedKey == null || !user__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UserDao targetDao = daoSession.getUserDao();
            // The load runs outside the lock, so two threads may both load and the last assignment
            // wins. A missing row gives null, which is then cached for that key.
            User userNew = targetDao.load(__key);
            synchronized (this) {
                user = userNew;
            	user__resolvedKey = __key;
            }
        }
        return user;
    }

    public void setUser(User user) {
        // userId is a primitive long and cannot hold a null key, so a null user is refused.
        if (user == null) {
            throw new DaoException("To-one property 'userId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.user = user;
            // The user must already have an id, since a null id fails when unboxed into userId.
            // Setting the key here lets the next getUser return this object without a query.
            userId = user.getId();
            user__resolvedKey = userId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<TrackingHistory> getTrackingHistory() {
        if (trackingHistory == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TrackingHistoryDao targetDao = daoSession.getTrackingHistoryDao();
            // The query runs outside the lock. The second null check keeps whichever list was
            // stored first, so concurrent callers end up sharing the same list instance.
            List<TrackingHistory> trackingHistoryNew = targetDao._queryVehicle_TrackingHistory(id);
            synchronized (this) {
                if(trackingHistory == null) {
                    trackingHistory = trackingHistoryNew;
                }
            }
        }
        return trackingHistory;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetTrackingHistory() {
        // Only drops the cached list. The next getter queries again, which needs an attached
        // session.
        trackingHistory = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<MessagingHistory> getMessagingHistory() {
        if (messagingHistory == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MessagingHistoryDao targetDao = daoSession.getMessagingHistoryDao();
            List<MessagingHistory> messagingHistoryNew = targetDao._queryVehicle_MessagingHistory(id);
            synchronized (this) {
                if(messagingHistory == null) {
                    messagingHistory = messagingHistoryNew;
                }
            }
        }
        return messagingHistory;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetMessagingHistory() {
        messagingHistory = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<AlertNumber> getAlertNumbers() {
        if (alertNumbers == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AlertNumberDao targetDao = daoSession.getAlertNumberDao();
            List<AlertNumber> alertNumbersNew = targetDao._queryVehicle_AlertNumbers(id);
            synchronized (this) {
                if(alertNumbers == null) {
                    alertNumbers = alertNumbersNew;
                }
            }
        }
        return alertNumbers;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetAlertNumbers() {
        alertNumbers = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<AutoTestingSchedule> getTestingSchedules() {
        if (testingSchedules == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AutoTestingScheduleDao targetDao = daoSession.getAutoTestingScheduleDao();
            List<AutoTestingSchedule> testingSchedulesNew = targetDao._queryVehicle_TestingSchedules(id);
            synchronized (this) {
                if(testingSchedules == null) {
                    testingSchedules = testingSchedulesNew;
                }
            }
        }
        return testingSchedules;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetTestingSchedules() {
        testingSchedules = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<AutoTrackingSchedule> getTrackingSchedules() {
        if (trackingSchedules == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AutoTrackingScheduleDao targetDao = daoSession.getAutoTrackingScheduleDao();
            List<AutoTrackingSchedule> trackingSchedulesNew = targetDao._queryVehicle_TrackingSchedules(id);
            synchronized (this) {
                if(trackingSchedules == null) {
                    trackingSchedules = trackingSchedulesNew;
                }
            }
        }
        return trackingSchedules;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetTrackingSchedules() {
        trackingSchedules = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ReceivedMessage> getReceivedMessage() {
        if (receivedMessage == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ReceivedMessageDao targetDao = daoSession.getReceivedMessageDao();
            List<ReceivedMessage> receivedMessageNew = targetDao._queryVehicle_ReceivedMessage(id);
            synchronized (this) {
                if(receivedMessage == null) {
                    receivedMessage = receivedMessageNew;
                }
            }
        }
        return receivedMessage;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetReceivedMessage() {
        receivedMessage = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<BlockingCommand> getBlockingCommands() {
        if (blockingCommands == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            BlockingCommandDao targetDao = daoSession.getBlockingCommandDao();
            List<BlockingCommand> blockingCommandsNew = targetDao._queryVehicle_BlockingCommands(id);
            synchronized (this) {
                if(blockingCommands == null) {
                    blockingCommands = blockingCommandsNew;
                }
            }
        }
        return blockingCommands;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetBlockingCommands() {
        blockingCommands = null;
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
	public void removeAlertNumbers() {
		// Replaces the cached list with an empty in-memory one; nothing is deleted in the
		// database. Until resetAlertNumbers, getAlertNumbers returns this list without querying.
		alertNumbers = new ArrayList<AlertNumber>();
	}

	public void addAlertNumbers(AlertNumber numb) {
		// If nothing was loaded yet, a new list is started instead of querying, so stored numbers
		// are not in it. Nothing added here is persisted.
		if (alertNumbers == null) {
			alertNumbers = new ArrayList<AlertNumber>();
		}
		alertNumbers.add(numb);
	}
	
	public Boolean hasAntiJammingSupport() {
		// Three-valued: null when the firmware version is null or empty, otherwise whether it
		// contains "TLT".
		return TextUtils.isEmpty(getFirmwareVersion()) ? null : getFirmwareVersion().contains("TLT");
	}

	public String getNameNormalized() {
		// Falls back to the formatted phone number when the name is null or empty.
		return TextUtils.isEmpty(getName()) ? 
				PhoneNumberFormatter.toFriendlyDisplayFormat(getPhoneNumber()) 
			: getName();
	}
	
	public static Vehicle loadByPhoneNumber(String phoneNumber) {
		
		QueryBuilder<Vehicle> queryVehicle =
				   DB.Vehicles.queryBuilder().where(VehicleDao.Properties.PhoneNumber.eq(phoneNumber));
		
		// unique() returns null when no vehicle has this number and throws DaoException when more
		// than one does.
		return queryVehicle.unique();
	}
    // KEEP METHODS END
}
