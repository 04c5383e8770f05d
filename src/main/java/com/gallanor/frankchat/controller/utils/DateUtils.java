/*
 * Converts between the server's UTC "yyyy-MM-dd HH:mm:ss" strings and Date. It also builds display
 * labels in the device's time zone. Message labels are chosen by day: today gives a clock time
 * like "04:30 PM", yesterday gives the literal YESTERDAY, and anything older gives "dd/MM/yy".
 * Each call creates its own SimpleDateFormat, so no formatter is shared between threads.
 */
package com.gallanor.frankchat.controller.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    private static final String SERVER_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String MESSAGE_TIME_PATTERN = "hh:mm a";
    private static final String MESSAGE_SHORT_DATE_PATTERN = "dd/MM/yy";
    private static final String YESTERDAY = "YESTERDAY";

    /**
     * The string is read as UTC, so server "14:30:00" today shown on a UTC+2 device gives "04:30
     * PM".
     */
    public static String formatMessageTime(String time) {
        SimpleDateFormat sdf = new SimpleDateFormat(SERVER_PATTERN, Locale.ENGLISH);

        String finalDate;
        try {
            Date parsedDate;
            sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // server timezone
            parsedDate = sdf.parse(time);
            // Formatting and re-parsing in the device zone keeps the same instant, which the day
            // checks below then judge in local terms.
            sdf.setTimeZone(TimeZone.getDefault()); // android timezone
            parsedDate = sdf.parse(sdf.format(parsedDate));
            if(android.text.format.DateUtils.isToday(parsedDate.getTime())){
                finalDate = new SimpleDateFormat(MESSAGE_TIME_PATTERN, Locale.ENGLISH).format(parsedDate);
            } else {
                finalDate = isYesterday(parsedDate.getTime()) ?
                        YESTERDAY :
                        new SimpleDateFormat(MESSAGE_SHORT_DATE_PATTERN, Locale.ENGLISH).format(parsedDate);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            // If parsing fails, the caller gets the server string back unchanged.
            finalDate = time;
        }

        return finalDate;
    }

    /**
     * Same day classification as the string overload, but starting from an in-memory Date. If
     * parsing fails, it falls back to the full server pattern in the device zone.
     */
    public static String formatMessageTime(Date time) {
        SimpleDateFormat sdf = new SimpleDateFormat(SERVER_PATTERN, Locale.ENGLISH);

        String finalDate;
        try {
            Date parsedDate;
            sdf.setTimeZone(TimeZone.getDefault()); // android timezone
            parsedDate = sdf.parse(sdf.format(time));
            if(android.text.format.DateUtils.isToday(parsedDate.getTime())){
                finalDate = new SimpleDateFormat(MESSAGE_TIME_PATTERN, Locale.ENGLISH).format(parsedDate);
            } else {
                finalDate = isYesterday(parsedDate.getTime()) ?
                        YESTERDAY :
                        new SimpleDateFormat(MESSAGE_SHORT_DATE_PATTERN, Locale.ENGLISH).format(parsedDate);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            finalDate = sdf.format(time);
        }

        return finalDate;
    }

    /**
     * Produces a server-format UTC string from a local Date. On a UTC+2 device, 16:30 local gives
     * "14:30:00".
     */
    public static String formatChatTime(Date time) {
        SimpleDateFormat sdf = new SimpleDateFormat(SERVER_PATTERN, Locale.ENGLISH);

        String finalDate;
        try {
            // A new SimpleDateFormat already uses the default zone, so this first format is in
            // local time.
            String dateInLocal = sdf.format(time);
            sdf.setTimeZone(TimeZone.getDefault()); // android timezone
            Date parsedDate = sdf.parse(dateInLocal);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // server timezone
            finalDate = sdf.format(parsedDate);
        } catch (ParseException e) {
            e.printStackTrace();
            finalDate = sdf.format(time);
        }

        return finalDate;
    }

    /**
     * Calendar fields are compared in the default zone. add(DATE, -1) handles month and year
     * rollover, so on the 1st the previous month's last day counts as yesterday.
     */
    public static boolean isYesterday(long dateInMillis){
        Calendar yesterday = Calendar.getInstance();
        Calendar otherDay = Calendar.getInstance();
        otherDay.setTimeInMillis(dateInMillis);

        yesterday.add(Calendar.DATE, -1);

        return yesterday.get(Calendar.YEAR) == otherDay.get(Calendar.YEAR) &&
                yesterday.get(Calendar.MONTH) == otherDay.get(Calendar.MONTH) &&
                yesterday.get(Calendar.DATE) == otherDay.get(Calendar.DATE);
    }

    // From server string to date
    public static Date toDate(String date) {

        SimpleDateFormat sdf = new SimpleDateFormat(SERVER_PATTERN, Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // server timezone

        Date parsedDate;
        try {
            parsedDate = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparseable server string silently becomes the current time.
            parsedDate = new Date();
        }

        return parsedDate;
    }

    // From date to server String
    public static String fromDate(Date date) {
        // Inverse of toDate, always in UTC.
        SimpleDateFormat sdf = new SimpleDateFormat(SERVER_PATTERN, Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

}
