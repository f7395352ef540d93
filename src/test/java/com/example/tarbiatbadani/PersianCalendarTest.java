/*
 * Checks the app's PersianCalendar against ICU's Persian calendar, and checks the profile's
 * birth-date picker. For the picker, the test confirms the number of days offered for months in
 * leap and non-leap years, and that the shown date and age follow from a picked date. jalali
 * builds the reference date with ICU, and pick (from ProfileActivityTest) drives the picker's
 * spinners.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.icu.util.Calendar;
import android.icu.util.GregorianCalendar;
import android.icu.util.ULocale;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class PersianCalendarTest {
    /** Today, moved by the given years and then days, in the Persian calendar by ICU. */
    private static Calendar jalali(int years, int days) {
        LocalDate d = LocalDate.now();
        // The calendar=persian keyword makes ICU use the Solar Hijri calendar.
        Calendar c = Calendar.getInstance(new ULocale("fa_IR@calendar=persian"));
        // Setting the time to noon keeps the instant away from midnight, so a time-zone offset
        // cannot shift the day.
        c.setTime(new GregorianCalendar(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth(), 12, 0).getTime());
        // Years are added before days, so jalali(-10, 1) is one day after the date exactly ten
        // Persian years ago.
        c.add(Calendar.YEAR, years);
        c.add(Calendar.DATE, days);
        return c;
    }

    @Test
    public void todayIsTheJalaliDate() {
        Calendar c = jalali(0, 0);
        PersianCalendar.PersianDate today = PersianCalendar.getCurrentPersianDate();
        // ICU months start at 0, hence the +1 to match the app's 1-based month.
        assertEquals(c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DATE),
                today.year + "/" + today.month + "/" + today.day);
    }

    @Test
    public void birthDatePickerKnowsMonthLengthsAndSetsTheAge() {
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Each row is {year, month, expected days}. Month 12 has 30 days in 1399 and 1403 but 29
        // in 1402 and 1404, month 7 has 30, and month 6 has 31.
        int[][] monthDays = {{1399, 12, 30}, {1402, 12, 29}, {1403, 12, 30}, {1404, 12, 29}, {1404, 7, 30}, {1404, 6, 31}};
        for (int[] m : monthDays) {
            Dialog d = ProfileActivityTest.pick(p, m[0], m[1], 1);
            assertEquals(m[0] + "/" + m[1], m[2], ((Spinner) d.findViewById(R.id.daySpinner)).getCount());
        }
        // days = 0 is exactly ten years, so the age is 10. days = 1 is one day short, so the age
        // is 9.
        for (int days = 0; days < 2; days++) {
            Calendar c = jalali(-10, days);
            ProfileActivityTest.pick(p, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
            assertEquals(String.format("%04d/%02d/%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE)),
                    Ui.text(p, R.id.birthDateEditText));
            assertEquals((10 - days) + " سال", Ui.text(p, R.id.ageEditText));
        }
    }
}
