/*
 * Posts reminder and badge notifications on a single "workout_reminders" channel, which is created
 * in the constructor on Android 8 and later. The three public methods differ only in notification
 * ID and text. They share show, which builds a notification that opens MainActivity and clears
 * itself when tapped.
 */
package com.example.tarbiatbadani;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {
    private static final String CHANNEL_ID = "workout_reminders";
    private final Context context;
    private final NotificationManager manager;

    public NotificationHelper(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, so older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "یادآوری‌ها", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public void showDailyWorkoutReminder() {
        // The fixed ID 1001 means a new daily reminder replaces the one still showing; streak
        // reminders use 1002 the same way.
        show(1001, "وقت ورزش است! 💪", "امروز هنوز تمرین نکرده‌اید. بیایید شروع کنیم!");
    }

    public void showStreakReminder(int streak) {
        show(1002, "🔥 " + streak + " روز پشت سر هم!", "برای حفظ رکورد خود امروز هم تمرین کنید.");
    }

    public void showBadgeEarnedNotification(String badgeName, String badgeDescription) {
        // The badge name's hash is the ID, so each new badge name adds its own notification and
        // the same name replaces its earlier one.
        show(badgeName.hashCode(), "🏆 Badge جدید: " + badgeName, badgeDescription);
    }

    private void show(int id, String title, String text) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent. FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }
}
