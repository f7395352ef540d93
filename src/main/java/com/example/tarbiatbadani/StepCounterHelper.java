package com.example.tarbiatbadani;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helper class to manage device step counter sensor
 * Handles real-time step counting with baseline tracking per day
 */
public class StepCounterHelper implements SensorEventListener {
    private static final String TAG = "StepCounterHelper";
    private static final String PREFS_NAME = "step_counter_prefs";
    private static final String KEY_BASELINE_STEPS = "baseline_steps";
    private static final String KEY_BASELINE_DATE = "baseline_date";
    private static final String KEY_LAST_STEPS = "last_steps";

    private Context context;
    private SensorManager sensorManager;
    private Sensor stepCounterSensor;
    private StepStatsRepository repository;

    // Callback interface
    public interface OnStepsUpdateListener {
        void onStepsUpdate(long todaySteps, long totalStepsSinceReboot);
    }

    private OnStepsUpdateListener listener;
    /**
     * Sensor total at the start of today. Today's steps are the current reading minus this value.
     */
    private long baselineSteps = 0;
    /**
     * Set in the constructor and again on each sensor event and getTodaySteps, so a day change is
     * noticed by a running instance too.
     */
    private String todayDate;

    public StepCounterHelper(Context context) {
        this.context = context;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Null when the sensor service or a step counter is absent. isAvailable and startCounting
        // rely on this.
        this.stepCounterSensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) : null;

        // Get today's date in YYYY-MM-DD format
        this.todayDate = currentDate();

        // Initialize repository for database persistence
        this.repository = new StepStatsRepository(context);

        // Load baseline from SharedPreferences
        loadBaseline();
    }

    /**
     * Check if step counter sensor is available on device
     */
    public boolean isAvailable() {
        return stepCounterSensor != null;
    }

    /**
     * Set callback listener for step updates
     */
    public void setOnStepsUpdateListener(OnStepsUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Start counting steps (register sensor listener)
     */
    public void startCounting() {
        if (stepCounterSensor == null) {
            Log.w(TAG, "Step counter sensor not available");
            if (listener != null) {
                listener.onStepsUpdate(-1, -1); // -1 indicates sensor unavailable
            }
            return;
        }

        // Check ACTIVITY_RECOGNITION permission for Android 10+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "ACTIVITY_RECOGNITION permission not granted");
                if (listener != null) {
                    listener.onStepsUpdate(-2, -2); // -2 indicates permission denied
                }
                return;
            }
        }

        // unregisterListener(this) in stopCounting removes this registration. Calling
        // startCounting again does not add a second listener object.
        sensorManager.registerListener(this, stepCounterSensor, SensorManager.SENSOR_DELAY_UI);
        Log.d(TAG, "Step counter listener registered");
    }

    /**
     * Stop counting steps (unregister sensor listener)
     */
    public void stopCounting() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            Log.d(TAG, "Step counter listener unregistered");
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            // TYPE_STEP_COUNTER reports a float total since the last reboot. The cast drops any
            // fraction.
            long totalStepsSinceReboot = (long) event.values[0];
            Log.d(TAG, "Total steps since reboot: " + totalStepsSinceReboot);
            todayDate = currentDate();

            // Check if date has changed and update baseline if needed
            updateBaselineIfNeeded(totalStepsSinceReboot);

            // Calculate today's steps
            long todaySteps = calculateTodaySteps(totalStepsSinceReboot);

            // Save the current total steps for next calculation
            saveLastSteps(totalStepsSinceReboot);

            // Save to database for persistence
            if (repository != null) {
                // Stored under the date of this event.
                repository.saveSteps(todaySteps, todayDate);
            }

            // Notify listener
            if (listener != null) {
                listener.onStepsUpdate(todaySteps, totalStepsSinceReboot);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d(TAG, "Sensor accuracy changed: " + accuracy);
    }

    /**
     * Load baseline steps from SharedPreferences if date matches
     */
    private void loadBaseline() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String savedDate = prefs.getString(KEY_BASELINE_DATE, "");

        // An empty or older saved date leaves the baseline at 0, so the first sensor reading sets
        // it.
        if (!savedDate.equals(todayDate)) {
            // New day - reset baseline
            baselineSteps = 0;
        } else {
            // Same day - load saved baseline
            baselineSteps = prefs.getLong(KEY_BASELINE_STEPS, 0);
        }

        Log.d(TAG, "Loaded baseline: " + baselineSteps + " for date: " + savedDate);
    }

    /**
     * Update baseline if date has changed (new day)
     * Handles reboot by checking if current reading is less than last saved reading
     */
    private void updateBaselineIfNeeded(long currentSteps) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String savedDate = prefs.getString(KEY_BASELINE_DATE, "");
        long lastSteps = prefs.getLong(KEY_LAST_STEPS, 0);

        // Both branches set the baseline to the current reading. The lastSteps comparison only
        // changes the log message.
        if (!savedDate.equals(todayDate)) {
            // New day detected

            // If current steps is less than last saved steps, phone was rebooted
            if (currentSteps < lastSteps) {
                // Reboot detected - set baseline to current steps
                baselineSteps = currentSteps;
                Log.d(TAG, "New day + reboot detected. Baseline reset to current steps: " + baselineSteps);
            } else {
                // Normal new day without reboot
                baselineSteps = currentSteps;
                Log.d(TAG, "New day detected. Baseline set to current steps: " + baselineSteps);
            }

            // Save new baseline and date
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(KEY_BASELINE_STEPS, baselineSteps);
            editor.putString(KEY_BASELINE_DATE, todayDate);
            editor.apply();
        } else if (baselineSteps == 0 && currentSteps > 0) {
            // First reading of the day but baseline wasn't initialized
            baselineSteps = currentSteps;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(KEY_BASELINE_STEPS, baselineSteps);
            editor.putString(KEY_BASELINE_DATE, todayDate);
            editor.apply();
            Log.d(TAG, "First reading today. Baseline set to: " + baselineSteps);
        } else if (currentSteps < lastSteps) {
            // Phone was rebooted during the same day: the sensor counts again from 0, so the
            // baseline moves down by the last reading and the steps before the reboot stay counted
            baselineSteps -= lastSteps;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(KEY_BASELINE_STEPS, baselineSteps);
            editor.apply();
            Log.d(TAG, "Reboot detected during same day. Baseline reset to: " + baselineSteps);
        }
    }

    /**
     * Calculate today's steps based on current reading and baseline
     */
    private long calculateTodaySteps(long totalStepsSinceReboot) {
        // After updateBaselineIfNeeded, a 0 baseline only remains when the reading is 0, or after a
        // reboot that had no steps before it today, when the reading is today's count.
        if (baselineSteps == 0) {
            // No baseline yet, use current value
            return totalStepsSinceReboot;
        }

        // Example: a reading of 12,500 against a baseline of 10,000 gives 2,500.
        long todaySteps = totalStepsSinceReboot - baselineSteps;

        // Ensure we don't return negative values (can happen after reboot)
        return Math.max(0, todaySteps);
    }

    /**
     * Save the last known total steps value
     */
    private void saveLastSteps(long steps) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_LAST_STEPS, steps);
        editor.apply();
    }

    /**
     * Get current day's steps without listening to sensor (useful for initialization)
     */
    public long getTodaySteps() {
        // Uses only the values saved by the last sensor event. Example: baseline 10,000 and last
        // reading 12,500 give 2,500. A missing date or a stale day gives 0.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        todayDate = currentDate();
        String savedDate = prefs.getString(KEY_BASELINE_DATE, "");
        long savedBaseline = prefs.getLong(KEY_BASELINE_STEPS, 0);
        long lastSteps = prefs.getLong(KEY_LAST_STEPS, 0);

        if (!savedDate.equals(todayDate)) {
            // New day, no steps yet
            return 0;
        }

        // A last reading at or below the baseline, as right after a reboot, yields 0 rather than a
        // negative count.
        if (lastSteps > savedBaseline) {
            return lastSteps - savedBaseline;
        }

        return 0;
    }

    private static String currentDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }
}
