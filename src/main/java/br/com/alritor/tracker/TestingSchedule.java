package br.com.alritor.tracker;

import android.content.Context;

import br.com.alritor.dao.AutoTestingSchedule;
import br.com.alritor.dao.DB;
import br.com.alritor.dao.MessagingHistory;
import br.com.alritor.dao.MessagingHistoryDao;
import br.com.alritor.dao.ReceivedMessage;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.tracker.utils.AutoTestingScheduleHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers for the automatic test schedule of each vehicle.
 */
public class TestingSchedule {

	@SuppressWarnings("unused")
	private static final String TAG = "TestingSchedule";

	//Lists the vehicles with a testing schedule that have no message sent after the scheduled test date
	public static List<Vehicle> getVehiclesTestingSchedule() {

		List<Vehicle> vehicles = new ArrayList<Vehicle>();	
		List<AutoTestingSchedule> autoTestingSchedules = DB.TestingSchedules.loadAll();	

		for (AutoTestingSchedule t : autoTestingSchedules) {
			long vId = t.getVehicleId();
			Date testSchedule = getLastTestSchedule(t.getWeekdays(), t.getTime());

			// A vehicle is listed when none of its sent messages has a send date later than the
			// date from getLastTestSchedule.
			long count = DB.MessagingHistories.queryBuilder().where(MessagingHistoryDao.Properties.VehicleId.eq(t.getVehicleId())).where(MessagingHistoryDao.Properties.SendDate.gt(testSchedule)).count();

			if (count <= 0)
				vehicles.add(DB.Vehicles.load(vId));			
		}
		return vehicles;
	}
	

	//Returns the latest scheduled date that is not after now, starting from today at the given minute of the day.
	public static Date getLastTestSchedule(int weekDays, int time) {

		SimpleDateFormat dayNameFormat = new SimpleDateFormat("EEEE", Locale.ENGLISH);
		Date date = new Date();
		// The day name is formatted in English so it can be looked up by name in WeekDays. Enum
		// valueOf throws when no constant has that name.
		int wStart = WeekDays.valueOf(dayNameFormat.format(date)).ordinal(); //gets a number between 0-6 of the day of the week

		// Midnight today. time is minutes after midnight, so 510 gives 08:30.
		Calendar c = new GregorianCalendar(
				Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		c.add(Calendar.MINUTE, time);
		// At most nine days are tried, stepping back one day after each, a skipped one too. With no
		// matching weekday, for example a mask of 0, the loop returns today minus nine days at the
		// given time.
		for (int i = 0; i <= 8; i++, c.add(Calendar.DATE, -1)) { // try again on the day before
			// The modulo wraps past the start of the week, so starting on the first weekday with i =
			// 1 checks the last.
			if ((weekDays & WeekDays.values()[(wStart + 14 - i) % 7].getValue()) != 0) { // check if the day is set in the week schedule mask
				if ((i == 0) && (c.compareTo(Calendar.getInstance()) > 0)) //today's test is still to come
					continue;
				if (c.getTimeInMillis() - Calendar.getInstance().getTimeInMillis() <= 0) // if the difference is not positive, return the date
					break;
			}
		}		
		return c.getTime();
	}
	
	//cancels the auto testing alarm registered for the given vehicle
	public static void uncheckSchedules(Context context, int vehicleId) {

		// The alarms are armed per weekday of the vehicle's schedule, so the schedule must still
		// be stored here.
		AutoTestingSchedule test = AutoTestingSchedule.getByVehicle(vehicleId);
		if (test != null)
			AutoTestingScheduleHelper.cancel(test, context);
	}
	
	

	//Calculates the resource to display the icon the status of the latest test in the previous 7 days
	//Check if the command received after the request.
	//If the answer was received after the request is a checkmark, otherwise an exclamation mark
	//Returns -1 when no icon applies
	public static int getResourceStatusTest(Vehicle vehicle){

		ReceivedMessage lastReceive  = ReceivedMessage.getReceiveMessageLastSevenDays(vehicle);
		MessagingHistory lastSent = MessagingHistory.getMessagingHistoryLastSevenDays(vehicle);

		//broadcasting and not receiving

		MessagingHistory lastNotResponse = MessagingHistory.getMessagingHistoryNotResponseLastSevenDays(vehicle);
		//sending did not receive an answer
		//1- somente venda|instalado:                       unknown
		//2- envio|!receive:                                noReceive
		//3- envio|receive|precedente ao envio solicitado:  noReceive
		//4- venda|instalado|!envio:                        unknown
		//5- envio|receive(suced da msg):                   receive
		//6- envio|receive(preced da msg):                  receive

		if((lastReceive == null) && (lastSent == null))
			return R.drawable.testing_schedule_unknown;//Do not have news received from the device's last seven days unknown
		else if (lastNotResponse == null) //no unanswered message in the last seven days
			return -1;
		
		// When nothing arrived after the unanswered message, the icon depends only on whether that
		// message has a delivered date.
		if (ReceivedMessage.getReceiveMessageAfterDate(lastNotResponse.getSendDate(), vehicle) == null) // no answer received from the device after the unanswered message
			return (lastNotResponse.getDeliveredDate() != null) ? R.drawable.testing_schedule_received:R.drawable.testing_schedule_not_received;
		return -1;
	}
}
