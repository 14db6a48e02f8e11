/*
 * Deletes received messages, messaging histories and tracking positions dated more than one
 * calendar month before now. Each table is cleared in its own try block, so a failure in one does
 * not stop the others. Each delete is followed by clearing the DAO cache. populateFakeDataForTest
 * inserts two-month-old rows that such a cleanup removes.
 */
package br.com.alritor.trackerlib;

import br.com.alritor.dao.DB;
import br.com.alritor.dao.MessagingHistory;
import br.com.alritor.dao.MessagingHistoryDao;
import br.com.alritor.dao.ReceivedMessage;
import br.com.alritor.dao.ReceivedMessageDao;
import br.com.alritor.dao.TrackingHistoryDao;

import java.util.Calendar;
import java.util.Date;

public class DataCollector {

    public static void cleanUpOldData() {

        //Calculate 1 month ago date
        Calendar lastMonth = Calendar.getInstance();
        // Calendar.add moves back one month and clamps the day to the end of a shorter month.
        lastMonth.add(Calendar.MONTH, -1);

        Date olderAgeToKeep = lastMonth.getTime();

        // Received messages, which can point to a messaging history, are deleted before the
        // histories.
        clearReceivedMessages(olderAgeToKeep);
        clearMessagingHistories(olderAgeToKeep);
        clearTrackingHistories(olderAgeToKeep);

    }

    /**
     * Uses a date two months back, so both rows fall before the one-month cutoff.
     */
    private static void populateFakeDataForTest() {

        //Set older dates
        Calendar oldDate = Calendar.getInstance();
        oldDate.add(Calendar.MONTH, -2);

        MessagingHistory mh = new MessagingHistory();
        mh.setCommand("ABC");
        mh.setCommandText("123");
        mh.setResponseDate(oldDate.getTime());
        DB.MessagingHistories.insert(mh);
        DB.clearCache();

        ReceivedMessage rm = new ReceivedMessage();
        rm.setResponseType("XYZ");
        rm.setResponseDate(oldDate.getTime());
        rm.setMessagingHistory(mh);

        DB.ReceivedMessages.insert(rm);
        DB.clearCache();

    }

    private static void clearReceivedMessages(Date olderAgeToKeep) {

        try {
            // A bulk delete that leaves cached entities in place, so clearCache is needed
            // afterwards or deleted rows could still be returned from the cache.
            DB.ReceivedMessages.queryBuilder().where(
                    ReceivedMessageDao.Properties.ResponseDate.lt(olderAgeToKeep)).buildDelete()
                    .executeDeleteWithoutDetachingEntities();
            DB.clearCache();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void clearMessagingHistories(Date olderAgeToKeep) {

        try {
            // Rows with a null ResponseDate, meaning still unanswered, never satisfy the less-than
            // test, so pending sends are kept.
            DB.MessagingHistories.queryBuilder().where(
                    MessagingHistoryDao.Properties.ResponseDate.lt(olderAgeToKeep)).buildDelete()
                    .executeDeleteWithoutDetachingEntities();
            DB.clearCache();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void clearTrackingHistories(Date olderAgeToKeep) {

        try {
            // Positions are cut by their Date, which logTrackingHistory sets on every insert and
            // update.
            DB.TrackingHistories.queryBuilder().where(
                    TrackingHistoryDao.Properties.Date.lt(olderAgeToKeep)).buildDelete()
                    .executeDeleteWithoutDetachingEntities();
            DB.clearCache();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
