/*
 * Gives today's date in the Persian calendar, converting through ProfileActivity, and a leap-year
 * test used by the date picker.
 */
package com.example.tarbiatbadani;

import java.util.Calendar;

public class PersianCalendar {

    public static class PersianDate {
        public int year, month, day;

        PersianDate(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }
    }

    public static PersianDate getCurrentPersianDate() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence +1. The converter returns year, month and day in
        // that order.
        int[] p = ProfileActivity.convertGregorianToPersian(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        return new PersianDate(p[0], p[1], p[2]);
    }

    // 33-year cycle rule, exact for the years this app deals with.
    static boolean isLeapYear(int year) {
        // For example, 1403 gives (35075 + 11) % 33 = 7, so it is leap, while 1402 gives 15, so it
        // is not.
        return (25 * year + 11) % 33 < 8;
    }
}
