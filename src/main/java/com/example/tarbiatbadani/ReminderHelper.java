/*
 * Schedules workout and streak reminder alarms that broadcast to ReminderReceiver, and keeps the
 * reminder switches and time in the "reminder_prefs" SharedPreferences. The daily reminder uses
 * two PendingIntents, an exact one-shot alarm at the next occurrence of the time and a 24-hour
 * repeating alarm that starts one day later. The streak reminder is a single exact alarm at 18:00
 * with no repeat, so it must be scheduled again for each later day. Cancel methods rebuild the
 * same action, target and request code so AlarmManager matches the alarms set earlier. Turning a
 * switch off cancels its alarms, but turning it on does not schedule anything.
 */
package com.example.tarbiatbadani;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

/**
 * ReminderHelper - Helper class to schedule and manage reminders
 */
public class ReminderHelper {
    private static final String TAG = "ReminderHelper";
    /**
     * Request codes keep the PendingIntents apart: 2001 is the exact daily alarm, 2001 + 1000 =
     * 3001 is the repeating one, and 2002 is the streak alarm, so these three must stay distinct.
     */
    private static final int REQUEST_CODE_DAILY_WORKOUT = 2001;
    private static final int REQUEST_CODE_STREAK_REMINDER = 2002;
 
    
    // SharedPreferences keys
    private static final String PREFS_NAME = "reminder_prefs";
    private static final String KEY_DAILY_REMINDER_ENABLED = "daily_reminder_enabled";
    private static final String KEY_DAILY_REMINDER_HOUR = "daily_reminder_hour";
    private static final String KEY_DAILY_REMINDER_MINUTE = "daily_reminder_minute";
    private static final String KEY_STREAK_REMINDER_ENABLED = "streak_reminder_enabled";
    /**
     * This class only stores and returns this flag and never reads it to decide anything.
     */
    private static final String KEY_ACHIEVEMENT_NOTIFICATIONS_ENABLED = "achievement_notifications_enabled";
    
    private Context context;
    private SharedPreferences prefs;
    private AlarmManager alarmManager;
    
    public ReminderHelper(Context context) {
        this.context = context;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * Schedule daily workout reminder
     * @param hour Hour of day (0-23)
     * @param minute Minute of hour (0-59)
     */
    public void scheduleDailyWorkoutReminder(int hour, int minute) {
        // When the daily reminder is off, both daily alarms are cancelled and the given time is
        // not saved.
        if (!isDailyReminderEnabled()) {
            cancelDailyWorkoutReminder();
            return;
        }
        
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        
        // If time has passed today, schedule for tomorrow
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            // For example, calling at 19:30 with hour 18 gives 18:00 today, which has passed, so
            // the alarm is set for 18:00 tomorrow. An exactly equal time also moves to tomorrow,
            // and adding to DAY_OF_YEAR rolls over into the next month or year.
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction("com.example.tarbiatbadani.DAILY_WORKOUT_REMINDER");
        
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent, so rescheduling replaces the
        // earlier alarm instead of adding one. Android 12 and later require a mutability flag such
        // as FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_DAILY_WORKOUT,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        
        // Schedule exact alarm
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            calendar.getTimeInMillis(),
            pendingIntent
        );
        
        // Also set repeating alarm (24 hours)
        PendingIntent repeatingPendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_DAILY_WORKOUT + 1000,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        
        long intervalMillis = AlarmManager.INTERVAL_DAY;
        // On Android 4.4 and later, setRepeating is inexact, so repeats may drift from the chosen
        // minute. It starts a day after the exact alarm, which covers the first day.
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP,
            calendar.getTimeInMillis() + intervalMillis,
            intervalMillis,
            repeatingPendingIntent
        );
        
        // Save the reminder time
        saveDailyReminderTime(hour, minute);
        
        // The minute is not zero-padded, so 9:05 is logged as "9:5".
        Log.d(TAG, "Daily workout reminder scheduled for " + hour + ":" + minute);
    }
    
    /**
     * Schedule streak reminder at 6 PM if user hasn't completed workout
     * @param currentStreak Current streak value
     */
    public void scheduleStreakReminder(int currentStreak) {
        // A zero or negative streak cancels any pending streak alarm, so there is nothing to
        // protect.
        if (!isStreakReminderEnabled() || currentStreak <= 0) {
            cancelStreakReminder();
            return;
        }
        
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 18); // 6 PM
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        
        // If time has passed today, schedule for tomorrow
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction("com.example.tarbiatbadani.STREAK_REMINDER");
        // The receiver reads this extra under the same key and shows nothing when the value is 0.
        intent.putExtra("current_streak", currentStreak);
        
        // Because of FLAG_UPDATE_CURRENT, scheduling again replaces the streak count carried by
        // the pending alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_STREAK_REMINDER,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            calendar.getTimeInMillis(),
            pendingIntent
        );
        
        Log.d(TAG, "Streak reminder scheduled for streak: " + currentStreak);
    }
    
    /**
     * Cancel daily workout reminder
     */
    public void cancelDailyWorkoutReminder() {
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction("com.example.tarbiatbadani.DAILY_WORKOUT_REMINDER");
        
        // Matching ignores extras, so this intent matches an alarm set with a streak extra as
        // well. If no matching PendingIntent exists, one is created and cancelling it does
        // nothing.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_DAILY_WORKOUT,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        
        alarmManager.cancel(pendingIntent);
        
        PendingIntent repeatingPendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_DAILY_WORKOUT + 1000,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        
        alarmManager.cancel(repeatingPendingIntent);
        
        Log.d(TAG, "Daily workout reminder cancelled");
    }
    
    /**
     * Cancel streak reminder
     */
    public void cancelStreakReminder() {
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction("com.example.tarbiatbadani.STREAK_REMINDER");
        
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_STREAK_REMINDER,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        
        alarmManager.cancel(pendingIntent);
        
        Log.d(TAG, "Streak reminder cancelled");
    }
    
    // SharedPreferences getters and setters
    
    public boolean isDailyReminderEnabled() {
        // Defaults to true, so reminders count as on until they are turned off.
        return prefs.getBoolean(KEY_DAILY_REMINDER_ENABLED, true);
    }
    
    public void setDailyReminderEnabled(boolean enabled) {
        // apply() writes to disk in the background, but later reads through prefs see the new
        // value right away.
        prefs.edit().putBoolean(KEY_DAILY_REMINDER_ENABLED, enabled).apply();
        if (!enabled) {
            cancelDailyWorkoutReminder();
        }
    }
    
    public int getDailyReminderHour() {
        // With no saved time, the reminder time is 18:00.
        return prefs.getInt(KEY_DAILY_REMINDER_HOUR, 18);
    }
    
    public int getDailyReminderMinute() {
        return prefs.getInt(KEY_DAILY_REMINDER_MINUTE, 0);
    }
    
    /**
     * The values are stored without a range check, so callers must pass an hour from 0 to 23 and a
     * minute from 0 to 59.
     */
    public void saveDailyReminderTime(int hour, int minute) {
        prefs.edit()
            .putInt(KEY_DAILY_REMINDER_HOUR, hour)
            .putInt(KEY_DAILY_REMINDER_MINUTE, minute)
            .apply();
    }
    
    public boolean isStreakReminderEnabled() {
        return prefs.getBoolean(KEY_STREAK_REMINDER_ENABLED, true);
    }
    
    public void setStreakReminderEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_STREAK_REMINDER_ENABLED, enabled).apply();
        if (!enabled) {
            cancelStreakReminder();
        }
    }
    
    public boolean isAchievementNotificationsEnabled() {
        return prefs.getBoolean(KEY_ACHIEVEMENT_NOTIFICATIONS_ENABLED, true);
    }
    
    public void setAchievementNotificationsEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_ACHIEVEMENT_NOTIFICATIONS_ENABLED, enabled).apply();
    }
}
