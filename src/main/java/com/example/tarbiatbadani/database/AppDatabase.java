/*
 * Room database with the single step_counts table. It is built lazily once and shared process-wide
 * through getDatabase.
 */
package com.example.tarbiatbadani.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {StepCountEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase instance;

    public abstract StepCountDao stepCountDao();

    // synchronized stops two threads from each building an instance on first use. The application
    // context keeps the singleton from holding an activity. Because allowMainThreadQueries is not
    // set, Room rejects queries on the main thread.
    public static synchronized AppDatabase getDatabase(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "tarbiat_badani_db").build();
        }
        return instance;
    }
}
