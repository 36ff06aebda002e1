package com.gallarel.cleardoc.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Converts a date string from one pattern to another.
 */
public class DateFormatter {

    /**
     * For example ("yyyy-MM-dd HH-mm-ss", "dd-MMM-yyyy hh:mm a", "2019-05-04 13-05-00") gives
     * "04-May-2019 01:05 PM". Throws ParseException when the value does not match inputFormat.
     */
    public static String getFormattedTime(String inputFormat, String outputFormat, String value) throws ParseException {
        Date date = new SimpleDateFormat(inputFormat).parse(value);
        return new SimpleDateFormat(outputFormat).format(date);
    }
}
