/*
 * Models one command sent to a vehicle, recording the command, its text, send time, a sent code,
 * delivery time and any response with its time. The vehicle link is stored as the primitive
 * vehicleId and turned into a Vehicle object lazily through the DaoSession. That session is handed
 * in by __setDaoSession when the entity is attached, so getVehicle, delete, update and refresh all
 * throw until then. The static helpers query through DB.MessagingHistories, and a row counts as
 * pending while its ResponseDate is still null.
 */
package br.com.alritor.dao;

import de.greenrobot.dao.DaoException;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class MessagingHistory {

    private Long id;
    private String command;
    private String commandText;
    private java.util.Date sendDate;
    private Integer sentCode;
    private java.util.Date deliveredDate;
    private String response;
    private java.util.Date responseDate;
    /**
     * Primitive long, so a row always has a vehicle key; setVehicle enforces the same rule by
     * refusing null.
     */
    private long vehicleId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient MessagingHistoryDao myDao;

    /**
     * Cached Vehicle, valid only while vehicle__resolvedKey equals vehicleId.
     */
    private Vehicle vehicle;
    /**
     * Key the cached vehicle was loaded for; null means nothing has been resolved yet.
     */
    private Long vehicle__resolvedKey;


    public MessagingHistory() {
    }

    public MessagingHistory(Long id) {
        this.id = id;
    }

    public MessagingHistory(Long id, String command, String commandText, java.util.Date sendDate, Integer sentCode, java.util.Date deliveredDate, String response, java.util.Date responseDate, long vehicleId) {
        this.id = id;
        this.command = command;
        this.commandText = commandText;
        this.sendDate = sendDate;
        this.sentCode = sentCode;
        this.deliveredDate = deliveredDate;
        this.response = response;
        this.responseDate = responseDate;
        this.vehicleId = vehicleId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so the active-entity methods below throw instead of
        // using a stale DAO.
        myDao = daoSession != null ? daoSession.getMessagingHistoryDao() : null;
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

    public String getCommandText() {
        return commandText;
    }

    public void setCommandText(String commandText) {
        this.commandText = commandText;
    }

    public java.util.Date getSendDate() {
        return sendDate;
    }

    public void setSendDate(java.util.Date sendDate) {
        this.sendDate = sendDate;
    }

    public Integer getSentCode() {
        return sentCode;
    }

    public void setSentCode(Integer sentCode) {
        this.sentCode = sentCode;
    }

    public java.util.Date getDeliveredDate() {
        return deliveredDate;
    }

    public void setDeliveredDate(java.util.Date deliveredDate) {
        this.deliveredDate = deliveredDate;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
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

    /** To-one relationship, resolved on first access. */
    public Vehicle getVehicle() {
        long __key = this.vehicleId;
        // Reloads when nothing is cached yet or vehicleId changed afterwards. For example, with a
        // resolved key of 5, setVehicleId(7) forces a load(7) on the next call.
        if (vehicle__resolvedKey == null || !vehicle__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            VehicleDao targetDao = daoSession.getVehicleDao();
            // load returns null when no VEHICLE row has this key; the null is cached under the
            // key, so it is not fetched again until vehicleId changes.
            Vehicle vehicleNew = targetDao.load(__key);
            // The query runs outside the lock; only the paired write of cache and key is guarded,
            // so a reader never sees one without the other.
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
            // Keeps the foreign key and the cache in step, so the next getVehicle returns this
            // object without a query.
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

	public static List<MessagingHistory> getPendingMessagesByPhoneNumber(String number){
		
		// Returns null, not an empty list, when no vehicle has this phone number, so callers must
		// check for null before iterating.
		Vehicle vehicleFound = Vehicle.loadByPhoneNumber(number);
		
		// Both where conditions are ANDed: this vehicle's rows that still have no response,
		// ordered by ascending Id.
		return vehicleFound == null ? null : 
				DB.MessagingHistories.queryBuilder()
				.where(MessagingHistoryDao.Properties.VehicleId.eq(vehicleFound.getId()))
				.where(MessagingHistoryDao.Properties.ResponseDate.isNull()).orderAsc(MessagingHistoryDao.Properties.Id).list();
	}
	
	public static MessagingHistory getMessagingHistoryLastSevenDays(Vehicle vehicle) {

		// Last 7 days
		Calendar today = Calendar.getInstance();
		// Building the calendar from year, month and day alone drops the time of day, so the
		// cutoff falls at local midnight. A call on Thursday at 15:30 yields a cutoff of the
		// previous Thursday at 00:00.
		Calendar lastSevendays = new GregorianCalendar(today.get(Calendar.YEAR), 
		                              today.get(Calendar.MONTH),
		                              today.get(Calendar.DATE));
		// Calendar.add rolls across month and year boundaries; 3 March gives 24 February, or 25
		// February in a leap year.
		lastSevendays.add(Calendar.DATE, -7);
		
		// Newest send strictly after the cutoff. With limit 1, unique returns that row, or null
		// when the vehicle sent nothing in the window.
		return DB.MessagingHistories
				.queryBuilder()
				.where(MessagingHistoryDao.Properties.VehicleId.eq(vehicle.getId()))
				.where(MessagingHistoryDao.Properties.SendDate.gt(lastSevendays.getTime()))
				.orderDesc(MessagingHistoryDao.Properties.SendDate)
				.limit(1).unique();
	}
	
	/**
	 * Same window and ordering as above, but only sends whose ResponseDate is still null. A where
	 * added after orderDesc is still ANDed with the other conditions.
	 */
	public static MessagingHistory getMessagingHistoryNotResponseLastSevenDays(Vehicle vehicle) {

		// Last 7 days
		Calendar today = Calendar.getInstance();
		// Same midnight-based cutoff as getMessagingHistoryLastSevenDays.
		Calendar lastSevendays = new GregorianCalendar(today.get(Calendar.YEAR), 
		                              today.get(Calendar.MONTH),
		                              today.get(Calendar.DATE));
		lastSevendays.add(Calendar.DATE, -7);

		return DB.MessagingHistories
				.queryBuilder()
				.where(MessagingHistoryDao.Properties.VehicleId.eq(vehicle.getId()))
				.where(MessagingHistoryDao.Properties.SendDate.gt(lastSevendays.getTime()))
				.orderDesc(MessagingHistoryDao.Properties.SendDate)
				.where(MessagingHistoryDao.Properties.ResponseDate.isNull())
				.limit(1).unique();
	}
	
}
