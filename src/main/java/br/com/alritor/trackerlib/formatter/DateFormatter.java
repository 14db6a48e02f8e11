package br.com.alritor.trackerlib.formatter;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateFormatter {
    /**
     * These are non-final ints. DAY_MILLIS is 86,400,000, but 30 * DAY_MILLIS in int arithmetic
     * overflows (2,592,000,000 > 2,147,483,647).
     */
    public static int SECOND_MILLIS = 1000;
    public static int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    public static int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    public static int DAY_MILLIS = 24 * HOUR_MILLIS;

    public static String DATE_FORMAT = "dd/MM/yyyy";

    /**
     * Format date to dd/MM/yyyy
     * @param date Date to be formatted
     * @return String formatted as dd/MM/yyyy
     */
    public static String format(Date date){
        if (date == null) return null;

        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        return format(cal);
    }

    /**
     * Format date to dd/MM/yyyy
     * @param year
     * @param month
     * @param day
     * @return Formatted date
     */
    public static String format(int year, int month, int day){
        GregorianCalendar gc = new GregorianCalendar(year, month, day);
        return format(gc);
    }

    /**
     * Format date to dd/MM/yyyy
     * @param calendar
     * @return Formatted date
     */
    public static String format(GregorianCalendar calendar) {
        // A new SimpleDateFormat is created per call because instances are not thread-safe.
        SimpleDateFormat fmt = new SimpleDateFormat(DATE_FORMAT);
        // The caller's calendar is used, so its time zone decides the printed day.
        fmt.setCalendar(calendar);
        return fmt.format(calendar.getTime());
    }

    /**
     * Create a date object from date parameters. Note that month is 0-based.
     * @param year
     * @param month
     * @param day
     * @return
     */
    public static Date create(int year, int month, int day){
        GregorianCalendar c = new GregorianCalendar(year, month, day);
        return c.getTime();
    }

    /***
     * Parse String to Date (dd/MM/yyyy)
     * @param target String to parse
     * @return
     */
    public static Date tryParse(String target) {
        // Returns null for null, empty or unparsable input instead of throwing.
        Date date = null;
        try {
            if (!TextUtils.isEmpty(target))
                date = parse(target);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static Date parse(String target) throws ParseException{
        Date date = null;
        if (!TextUtils.isEmpty(target)) {
            SimpleDateFormat df = new SimpleDateFormat(DateFormatter.DATE_FORMAT);
            // The parser is lenient by default, so a day of 32 rolls into the next month. Text
            // after the date is ignored.
            date = df.parse(target);
        }
        return date;
    }

    /**
     * Get current Date
     * @return
     */
    public static Date getNowDate(){
        Calendar cal = Calendar.getInstance();
        return cal.getTime();
    }
}
