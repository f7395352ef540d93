/*
 * Dialog for picking a Persian date with year, month and day spinners, starting at today. Spinner
 * positions map straight to values: the year is 1300 plus the position, and the month and day are
 * the position plus 1. A change to the year or month rebuilds the day list for the new month
 * length and keeps the chosen day where it still fits. Each change refreshes the preview text.
 * Confirm hands the year, month and day to the listener and closes.
 */
package com.example.tarbiatbadani;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PersianDatePickerDialog extends Dialog {
    private static final String[] MONTHS = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
    /**
     * The year list runs from this year up to the current Persian year, so position 0 is 1300.
     */
    private static final int FIRST_YEAR = 1300;

    public interface OnDateSetListener {
        void onDateSet(int year, int month, int day);
    }

    private final OnDateSetListener listener;
    private Spinner yearSpinner, monthSpinner, daySpinner;
    private TextView selectedDateTextView;

    public PersianDatePickerDialog(Context context, OnDateSetListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.persian_date_picker);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        yearSpinner = findViewById(R.id.yearSpinner);
        monthSpinner = findViewById(R.id.monthSpinner);
        daySpinner = findViewById(R.id.daySpinner);
        selectedDateTextView = findViewById(R.id.selectedDateTextView);

        PersianCalendar.PersianDate today = PersianCalendar.getCurrentPersianDate();
        List<String> years = new ArrayList<>();
        for (int y = FIRST_YEAR; y <= today.year; y++) {
            years.add(String.valueOf(y));
        }
        yearSpinner.setAdapter(adapter(years));
        // For example, 1403 maps to position 103.
        yearSpinner.setSelection(today.year - FIRST_YEAR);
        monthSpinner.setAdapter(adapter(Arrays.asList(MONTHS)));
        monthSpinner.setSelection(today.month - 1);
        // The day spinner has no adapter yet, so its position is -1 here. That gives day 0, which
        // Math.max lifts to 1 before the list is built.
        updateDays();
        daySpinner.setSelection(today.day - 1);
        updateText();

        AdapterView.OnItemSelectedListener onSelected = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only year and month changes can alter the month length, so a day change just
                // refreshes the text.
                if (parent != daySpinner) {
                    updateDays();
                }
                updateText();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        yearSpinner.setOnItemSelectedListener(onSelected);
        monthSpinner.setOnItemSelectedListener(onSelected);
        daySpinner.setOnItemSelectedListener(onSelected);

        findViewById(R.id.confirmButton).setOnClickListener(v -> {
            // The day is the position plus 1, and the month and year come from the helpers, so the
            // listener gets 1-based values.
            listener.onDateSet(year(), month(), daySpinner.getSelectedItemPosition() + 1);
            dismiss();
        });
        findViewById(R.id.cancelButton).setOnClickListener(v -> dismiss());
    }

    private CustomSpinnerAdapter adapter(List<String> items) {
        return new CustomSpinnerAdapter(getContext(), R.layout.spinner_item_fixed, items);
    }

    private int year() {
        return FIRST_YEAR + yearSpinner.getSelectedItemPosition();
    }

    private int month() {
        return monthSpinner.getSelectedItemPosition() + 1;
    }

    private void updateDays() {
        int month = month();
        // Months 1 to 6 have 31 days and 7 to 11 have 30. The last month has 30 in a leap year and
        // 29 otherwise, so Esfand 1403 has 30.
        int days = month <= 6 ? 31 : month <= 11 ? 30 : PersianCalendar.isLeapYear(year()) ? 30 : 29;
        // An unchanged length skips the rebuild, which keeps the current selection untouched.
        if (daySpinner.getCount() == days) {
            return;
        }
        // A day past the new month's end is clamped; day 31 becomes 30 when switching to a 30-day
        // month.
        int day = Math.min(daySpinner.getSelectedItemPosition() + 1, days);
        List<String> items = new ArrayList<>();
        for (int d = 1; d <= days; d++) {
            items.add(String.valueOf(d));
        }
        daySpinner.setAdapter(adapter(items));
        daySpinner.setSelection(Math.max(day, 1) - 1);
    }

    private void updateText() {
        selectedDateTextView.setText(String.format("%d %s %d",
                daySpinner.getSelectedItemPosition() + 1, MONTHS[month() - 1], year()));
    }
}
