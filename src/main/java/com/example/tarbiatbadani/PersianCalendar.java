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
        return fromGregorian(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    // 33-year cycle rule, exact for the years this app deals with.
    static boolean isLeapYear(int year) {
        return (25 * year + 11) % 33 < 8;
    }

    static PersianDate fromGregorian(int gy, int gm, int gd) {
        // Days counted from 1 Farvardin 1400 = 2021-03-21.
        long days = dayNumber(gy, gm, gd) - dayNumber(2021, 3, 21);
        int year = 1400;
        while (days < 0) {
            year--;
            days += isLeapYear(year) ? 366 : 365;
        }
        while (days >= (isLeapYear(year) ? 366 : 365)) {
            days -= isLeapYear(year) ? 366 : 365;
            year++;
        }
        int d = (int) days;
        if (d < 186) {
            return new PersianDate(year, d / 31 + 1, d % 31 + 1);
        }
        d -= 186;
        return new PersianDate(year, d / 30 + 7, d % 30 + 1);
    }

    // Days since 0000-03-01 in the proleptic Gregorian calendar (years >= 1).
    private static long dayNumber(int y, int m, int d) {
        if (m <= 2) {
            y--;
            m += 12;
        }
        return 365L * y + y / 4 - y / 100 + y / 400 + (153 * (m - 3) + 2) / 5 + d - 1;
    }
}
