/*
 * Turns a birthday text into an age in whole years against the current clock.
 */
package com.eltenix.core.utils.config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AgeParser {

    /**
     * Whole years since a "yyyy-MM-dd" birthday; 0 when it cannot be read.
     */
    public int parseAge(String birthday) {
        Calendar born = Calendar.getInstance();
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Strict parsing rejects values such as month 13 rather than rolling them over, and
            // the ParseException then gives 0.
            format.setLenient(false);
            born.setTime(format.parse(birthday));
        } catch (ParseException e) {
            return 0;
        }
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        // Born on day 160 of its year and checked 30 years later on day 100, the age is 30 - 1 =
        // 29.
        if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return age;
    }
}
