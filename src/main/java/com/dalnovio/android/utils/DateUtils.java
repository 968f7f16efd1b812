package com.dalnovio.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the screens write them: "yyyy-MM-dd" days, "yyyy-MM" months, ASCII digits.
 */
public class DateUtils {

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Now, in the given pattern.
     */
    public static String getStringDate(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /**
     * Re-formats a "yyyy-MM-dd" date (anything after the day is ignored) with outPattern; text
     * that is no such date is returned as it is.
     */
    public static String getDateConversion(String date, String outPattern) {
        try {
            Date parsed = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
            return new SimpleDateFormat(outPattern, Locale.US).format(parsed);
        } catch (ParseException | NullPointerException e) {
            return date;
        }
    }

    /**
     * The number of days of a "yyyy-MM" month.
     */
    public static int getMonthLastDay(String yearMonth) {
        Calendar calendar = monthStart(yearMonth);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * The weekday of the first day of a "yyyy-MM" month: 0 (Sunday) to 6 when sundayFirst, else
     * 1 (Monday) to 7.
     */
    public static int getDayWeek(String yearMonth, boolean sundayFirst) {
        int dayOfWeek = monthStart(yearMonth).get(Calendar.DAY_OF_WEEK);
        return sundayFirst ? dayOfWeek - 1 : chinaWeek(dayOfWeek);
    }

    /**
     * Today as 1 (Monday) to 7 (Sunday).
     */
    public static int getDateChinaWeekInt() {
        return chinaWeek(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
    }

    /**
     * Turns the server's timestamp (ISO-8601 in UTC, or "yyyy-MM-dd HH:mm:ss") into local time
     * in outPattern; other text is returned as it is.
     */
    public static String dealDateFormat(String date, String outPattern) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (SimpleDateFormat in : new SimpleDateFormat[]{iso, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)}) {
            try {
                return new SimpleDateFormat(outPattern, Locale.US).format(in.parse(date));
            } catch (ParseException e) {
                // try the next form
            }
        }
        return date;
    }

    private static Calendar monthStart(String yearMonth) {
        String[] parts = yearMonth.split("-");
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, 1);
        return calendar;
    }

    private static int chinaWeek(int dayOfWeek) {
        return dayOfWeek == Calendar.SUNDAY ? 7 : dayOfWeek - 1;
    }
}
