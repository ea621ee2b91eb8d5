/*
 * Converts between Date and yyyy-MM-dd text, building a new SimpleDateFormat on each call so no
 * formatter instance is shared.
 */
package com.pridero.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    public static Date parse(String date) throws ParseException {
        return new SimpleDateFormat(DATE_PATTERN).parse(date);
    }

    public static String format(Date date) {
        return new SimpleDateFormat(DATE_PATTERN).format(date);
    }
}
