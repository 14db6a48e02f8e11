/*
 * Models a response received from a vehicle: its type, when it arrived, the vehicle key and an
 * optional link to the MessagingHistory row it answers. Both links are resolved lazily through the
 * DaoSession set by __setDaoSession. The vehicle link cannot be null, but the history link can be
 * null or cleared. The static helpers read DB.ReceivedMessages to find the newest response in a
 * seven-day window or from a given send time onward.
 */
package br.com.alritor.dao;

import de.greenrobot.dao.DaoException;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ReceivedMessage {

    private Long id;
    private String responseType;
    private java.util.Date responseDate;
    private long vehicleId;
    /**
     * Boxed Long, so a response may exist without being tied to any sent command.
     */
    private Long messagingHistoryId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ReceivedMessageDao myDao;

    private Vehicle vehicle;
    /**
     * Key of the cached vehicle; a mismatch with vehicleId triggers a reload.
     */
    private Long vehicle__resolvedKey;

    private MessagingHistory messagingHistory;
    /**
     * Key of the cached history; null both before resolving and after resolving a null link.
     */
    private Long messagingHistory__resolvedKey;


    public ReceivedMessage() {
    }

    public ReceivedMessage(Long id) {
        this.id = id;
    }

    public ReceivedMessage(Long id, String responseType, java.util.Date responseDate, long vehicleId, Long messagingHistoryId) {
        this.id = id;
        this.responseType = responseType;
        this.responseDate = responseDate;
        this.vehicleId = vehicleId;
        this.messagingHistoryId = messagingHistoryId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getReceivedMessageDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public java.util.Date getResponseDate() {
        return responseDate;
    }

    public void setResponseDate(java.util.Date responseDate) {
        this.responseDate = responseDate;
    }

    public long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public Long getMessagingHistoryId() {
        return messagingHistoryId;
    }

    public void setMessagingHistoryId(Long messagingHistoryId) {
        this.messagingHistoryId = messagingHistoryId;
    }

    /** To-one relationship, resolved on first access. */
    public Vehicle getVehicle() {
        // Reloads only when never resolved or when vehicleId has changed since the last load.
        long __key = this.vehicleId;
        if (vehicle__resolvedKey == null || !vehicle__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            VehicleDao targetDao = daoSession.getVehicleDao();
            Vehicle vehicleNew = targetDao.load(__key);
            // Cache and key are written together under the lock; the load itself runs before the
            // lock is taken.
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
            // Keeps the foreign key and the cache aligned, so getVehicle returns this object
            // without querying.
            vehicleId = vehicle.getId();
            vehicle__resolvedKey = vehicleId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public MessagingHistory getMessagingHistory() {
        Long __key = this.messagingHistoryId;
        // When messagingHistoryId is null, the resolved key is also set to null, so this test is
        // true on every call; a detached entity therefore throws here even when there is no link
        // to follow.
        if (messagingHistory__resolvedKey == null || !messagingHistory__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MessagingHistoryDao targetDao = daoSession.getMessagingHistoryDao();
            MessagingHistory messagingHistoryNew = targetDao.load(__key);
            synchronized (this) {
                messagingHistory = messagingHistoryNew;
            	messagingHistory__resolvedKey = __key;
            }
        }
        return messagingHistory;
    }

    /**
     * Unlike setVehicle, null is accepted and clears both the link and messagingHistoryId.
     */
    public void setMessagingHistory(MessagingHistory messagingHistory) {
        synchronized (this) {
            this.messagingHistory = messagingHistory;
            // A history object with no id yet also leaves messagingHistoryId null.
            messagingHistoryId = messagingHistory == null ? null : messagingHistory.getId();
            messagingHistory__resolvedKey = messagingHistoryId;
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

	public static ReceivedMessage getReceiveMessageLastSevenDays(Vehicle vehicle) {

		// Last 7 days
		Calendar today = Calendar.getInstance();
		// Time of day is dropped, so the window starts at local midnight seven days back.
		Calendar lastSevendays = new GregorianCalendar(today.get(Calendar.YEAR), 
		                              today.get(Calendar.MONTH),
		                              today.get(Calendar.DATE));
		lastSevendays.add(Calendar.DATE, -7);
		
		// Newest response strictly after the cutoff for this vehicle, or null when none arrived in
		// the window.
		return DB.ReceivedMessages
				.queryBuilder()
				.where(ReceivedMessageDao.Properties.VehicleId.eq(vehicle.getId()))
				.where(ReceivedMessageDao.Properties.ResponseDate.gt(lastSevendays.getTime()))
				.orderDesc(ReceivedMessageDao.Properties.ResponseDate)
				.limit(1).unique();
	}


	/**
	 * Uses ge, so a response stamped exactly at dateSentCommand counts. The result is the newest
	 * such response, not the first after the send: with a send at 10:00 and responses at 10:05 and
	 * 10:20, the 10:20 one is returned.
	 */
	public static ReceivedMessage getReceiveMessageAfterDate (Date dateSentCommand, Vehicle vehicle) {

		return DB.ReceivedMessages
				.queryBuilder()
				.where(ReceivedMessageDao.Properties.VehicleId.eq(vehicle.getId()))
				.where(ReceivedMessageDao.Properties.ResponseDate.ge(dateSentCommand))
				.orderDesc(ReceivedMessageDao.Properties.ResponseDate)
				.limit(1).unique();
	}
}
