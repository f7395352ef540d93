/*
 * Tests the workout reminders. The first test goes through home's settings dialog: it turns the
 * streak reminder off, sets 07:30, saves, and checks the stored preferences, the alarms left and
 * the notification raised when one fires. The other tests call ReminderReceiver directly through
 * receive. A workout logged today silences both reminders, and a streak reminder needs a streak
 * above zero.
 */
package com.example.tarbiatbadani;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * Application and notification shadow are shared by the tests, so notifications are read from
     * the same manager the receiver posts to.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    public void setUp() {
        backend.Backend.start();
    }

    private void receive(String action, int streak) {
        // Builds the broadcast by prefixing the package name to the action, and puts the streak
        // count in current_streak.
        new ReminderReceiver().onReceive(app, new Intent("com.example.tarbiatbadani." + action).putExtra("current_streak", streak));
    }

    @Test
    public void reminderDialogSchedulesDailyAlarmThatNotifies() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
        // Home schedules three alarms on setup; waiting for all three keeps the later count
        // meaningful.
        Ui.waitFor(() -> alarms.getScheduledAlarms().size() == 3);

        home.findViewById(R.id.reminderSettingsButton).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((SwitchMaterial) settings.findViewById(R.id.streakReminderSwitch)).setChecked(false);
        settings.findViewById(R.id.changeTimeButton).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settings.findViewById(R.id.saveButton).performClick();
        // Saving also closes the dialog.
        assertFalse(settings.isShowing());

        SharedPreferences p = app.getSharedPreferences("reminder_prefs", 0);
        assertEquals(7, p.getInt("daily_reminder_hour", 0));
        assertEquals(30, p.getInt("daily_reminder_minute", 0));
        assertTrue(p.getBoolean("daily_reminder_enabled", false));
        assertFalse(p.getBoolean("streak_reminder_enabled", true));
        List<ShadowAlarmManager.ScheduledAlarm> left = alarms.getScheduledAlarms();
        // Turning the streak reminder off removed its alarm, leaving two, and each must now
        // trigger at 07:30.
        assertEquals(2, left.size());
        Calendar at = Calendar.getInstance();
        for (ShadowAlarmManager.ScheduledAlarm alarm : left) {
            at.setTimeInMillis(alarm.triggerAtTime);
            // Compared as minutes of the day: 7 * 60 + 30 = 450.
            assertEquals(7 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        }

        alarms.fireAlarm(left.get(0));
        // Lets the fired alarm's broadcast run, so its notification is posted.
        ShadowLooper.idleMainLooper();
        assertEquals("وقت ورزش است! 💪", notifications.getNotification(1001).extras.getString("android.title"));
    }

    @Test
    public void noReminderOnceWorkedOutToday() {
        // The last workout time is set to now, so the receiver treats today as done.
        app.getSharedPreferences("workout_prefs", 0).edit().putLong("last_workout_date", Calendar.getInstance().getTimeInMillis()).commit();
        receive("DAILY_WORKOUT_REMINDER", 0);
        receive("STREAK_REMINDER", 5);
        assertEquals(0, notifications.size());
    }

    @Test
    public void streakReminderNeedsPositiveStreak() {
        // A streak of 0 raises nothing.
        receive("STREAK_REMINDER", 0);
        assertEquals(0, notifications.size());
        receive("STREAK_REMINDER", 4);
        assertEquals("🔥 4 روز پشت سر هم!", notifications.getNotification(1002).extras.getString("android.title"));
    }
}
