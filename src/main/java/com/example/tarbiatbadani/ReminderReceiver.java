/*
 * Handles the reminder broadcasts set by ReminderHelper and decides whether NotificationHelper
 * shows a notification. Both reminder kinds are skipped when "workout_prefs" records a workout on
 * today's date, and the streak reminder also needs a positive streak. Other actions are ignored.
 */
package com.example.tarbiatbadani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ReminderReceiver - BroadcastReceiver to handle scheduled notifications
 */
public class ReminderReceiver extends BroadcastReceiver {
    private static final String TAG = "ReminderReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "Received broadcast: " + action);
        
        // The method returns here before building NotificationHelper.
        if (action == null) return;
        
        NotificationHelper notificationHelper = new NotificationHelper(context);
        
        switch (action) {
            case "com.example.tarbiatbadani.DAILY_WORKOUT_REMINDER":
                // Check if user has already worked out today
                if (!hasWorkedOutToday(context)) {
                    notificationHelper.showDailyWorkoutReminder();
                }
                break;
                
            case "com.example.tarbiatbadani.STREAK_REMINDER":
                // A missing extra gives 0, which suppresses the streak notification.
                int currentStreak = intent.getIntExtra("current_streak", 0);
                // Check if user has already worked out today
                if (!hasWorkedOutToday(context) && currentStreak > 0) {
                    notificationHelper.showStreakReminder(currentStreak);
                }
                break;
        }
    }
    
    /**
     * Check if user has already completed a workout today
     */
    private boolean hasWorkedOutToday(Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences(
            "workout_prefs",
            Context.MODE_PRIVATE
        );
        
        // The timestamp is read as epoch milliseconds, and 0 means no workout has been recorded.
        long lastWorkoutTimestamp = prefs.getLong("last_workout_date", 0);
        if (lastWorkoutTimestamp == 0) {
            return false;
        }
        
        // Both times are turned into calendar dates in the default time zone and compared as
        // strings. For example, a workout at 23:50 yesterday formats to yesterday's date, so the
        // result is false.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String today = sdf.format(new Date());
        String lastWorkoutDate = sdf.format(new Date(lastWorkoutTimestamp));
        
        return today.equals(lastWorkoutDate);
    }
}
