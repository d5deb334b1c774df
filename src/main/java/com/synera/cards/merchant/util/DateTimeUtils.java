package com.synera.cards.merchant.util;

import android.content.Context;
import android.content.res.Configuration;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateTimeUtils {
    
    /**
     * Seconds, not milliseconds. Multiply by 1000 before passing the value to the formatters
     * below.
     */
    public static long unixNow() {
        return System.currentTimeMillis() / 1000L;
    }
    
    //convert unix time milliseconds to a readable date (e.g. 25 Aug 2016)
    public static String unixTimeToFormattedDate(long unixTime, Context context) {
        Configuration config = context.getResources().getConfiguration();
        Locale locale = config.locale;
    	SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy", locale);
        return format.format(new Date(unixTime));
    }

    //convert unix time to a readable time (e.g. 12:00:00)
    public static String unixTimeToFormattedTime(long unixTime, Context context) {
        Configuration config = context.getResources().getConfiguration();
        Locale locale = config.locale;
    	SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", locale);
        return format.format(new Date(unixTime));
    }
    
    //convert unix time milliseconds to a readable date (e.g. 25 Aug 2016 12:00:00)
    public static String unixTimeToFormattedDateTime(long unixTime, Context context) {
        Configuration config = context.getResources().getConfiguration();
        Locale locale = config.locale;
    	SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy HH:mm:ss", locale);
        return format.format(new Date(unixTime));
    }
    
    /**
     * Calculates the  days as the between two dates.
     * <p/>
     * Assumes that calendar year 1 comes before calendar year 2.
     * 
     * @param date1
     *            This date must take place first
     * @param date2
     *            This date must take place last
     * @return the  days between the two dates
     */
    public static int timeDiff(Date date1, Date date2) {
    	
        // Adds 365 days per year of difference, then the day-of-year gap. For example, day 10 to
        // day 15 of the same year gives 5. Within one year the result is negative when date1 falls
        // later.
        int daysBetween = 0;
        Calendar date1Calen = Calendar.getInstance();
        Calendar date2Calen = Calendar.getInstance();
        
        date1Calen.setTime(date1);
        date2Calen.setTime(date2);

        while (date1Calen.get(Calendar.YEAR) != date2Calen.get(Calendar.YEAR)) {
            int daysInDate1Year = 365 * (date2Calen.get(Calendar.YEAR) - date1Calen.get(Calendar.YEAR));

            daysBetween += daysInDate1Year;
            date1Calen.add(Calendar.DAY_OF_YEAR, daysInDate1Year);
        }
        // Both calendars are in the same year here, so subtracting day-of-year values gives the
        // remaining gap.
        if (date1Calen.get(Calendar.DAY_OF_YEAR) != date2Calen.get(Calendar.DAY_OF_YEAR)) {
            int daysInPartialDate2Year = date2Calen.get(Calendar.DAY_OF_YEAR)
                            - date1Calen.get(Calendar.DAY_OF_YEAR);

            daysBetween += daysInPartialDate2Year;
            date1Calen.add(Calendar.DAY_OF_YEAR, daysInPartialDate2Year);
        }

        return daysBetween;
    }

}
