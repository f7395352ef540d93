/*
 * Tests home's step counter fed by a fake TYPE_STEP_COUNTER sensor. Each reading is the total
 * since reboot; home keeps a baseline per day in step_counter_prefs and shows total minus
 * baseline. The first reading of a day, or a saved baseline from another day, sets a new baseline.
 * A reading below the last one is treated as a reboot and added on top. Daily totals also go to
 * the Room table, read off the main thread through StepStatsActivityTest.off. Without the
 * permission nothing is counted until it is granted.
 */
package com.example.tarbiatbadani;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.example.tarbiatbadani.database.AppDatabase;
import com.example.tarbiatbadani.database.StepCountEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static com.example.tarbiatbadani.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StepCounterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * Passed both to grantPermissions and to the permission result callback.
     */
    private final String[] permission = {Manifest.permission.ACTIVITY_RECOGNITION};

    @Before
    public void setUp() {
        backend.Backend.start();
        // Registered before each test, so home finds a step counter sensor when it starts.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
    }

    /**
     * Sends a cumulative count since reboot, not a delta.
     */
    private void walk(float totalSinceReboot) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)).setValues(new float[]{totalSinceReboot}).build());
    }

    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, offset);
        // Uses the current default time zone, which the midnight test changes.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime());
    }

    @Test
    public void sensorStepsShowOnHomeAndAreStored() {
        shadowOf(app).grantPermissions(permission);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The first reading, 1000, becomes the baseline; 1250 then shows 1250 - 1000 = 250.
        walk(1000);
        walk(1250);
        assertEquals("250", text(home, R.id.stepsCountTextView));
        assertEquals("قدم‌های امروز", text(home, R.id.stepsStatusTextView));
        SharedPreferences p = app.getSharedPreferences("step_counter_prefs", 0);
        assertEquals(day(0), p.getString("baseline_date", ""));
        assertEquals(1000, p.getLong("baseline_steps", 0));
        assertEquals(1250, p.getLong("last_steps", 0));
        Ui.waitFor(() -> {
            // Room must not be queried on the main thread, and the row is written asynchronously,
            // hence off and the wait.
            StepCountEntity row = StepStatsActivityTest.off(() -> AppDatabase.getDatabase(app).stepCountDao().getByDate(day(0)));
            return row != null && row.steps == 250;
        });
    }

    @Test
    public void savedBaselineCountsOnlyForItsOwnDay() {
        shadowOf(app).grantPermissions(permission);
        SharedPreferences p = app.getSharedPreferences("step_counter_prefs", 0);
        // Seeds today's baseline, so home shows 1600 - 1000 = 600 before any sensor event, and 700
        // after the reading 1700.
        p.edit().putString("baseline_date", day(0)).putLong("baseline_steps", 1000).putLong("last_steps", 1600).commit();
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals("600", text(first.get(), R.id.stepsCountTextView));
        walk(1700);
        assertEquals("700", text(first.get(), R.id.stepsCountTextView));
        // Destroys the first activity, so it no longer listens to the sensor.
        first.pause().stop().destroy();

        // A baseline dated yesterday is dropped; 1800 becomes the new baseline, so 1900 shows 100.
        p.edit().putString("baseline_date", day(-1)).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        walk(1800);
        walk(1900);
        assertEquals("100", text(home, R.id.stepsCountTextView));
    }

    @Test
    public void aNewDayStartsFromZeroAndARebootKeepsTheDaysSteps() {
        shadowOf(app).grantPermissions(permission);
        TimeZone zone = TimeZone.getDefault();
        try {
            // Moving from GMT-12 to GMT+14 moves the local clock 26 hours ahead, so the date
            // changes without waiting.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
            // The date before the jump, under which the first readings are stored.
            String yesterday = day(0);
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            walk(1000);
            walk(1500);
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00")); // the clock passes midnight
            walk(1600);
            // The first reading on the new day, 1600, becomes its baseline, so today starts at 0.
            assertEquals("0", text(home, R.id.stepsCountTextView));
            walk(1700);
            walk(40); // the phone restarted and its sensor counts from 0 again
            // 1700 gives 100; then 40, below the last reading, counts as a reboot and adds its 40,
            // for 140.
            assertEquals("140", text(home, R.id.stepsCountTextView));
            // Yesterday keeps 1500 - 1000 = 500.
            Ui.waitFor(() -> steps(day(0)) == 140 && steps(yesterday) == 500);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private long steps(String date) {
        StepCountEntity row = StepStatsActivityTest.off(() -> AppDatabase.getDatabase(app).stepCountDao().getByDate(date));
        // Returns -1 when no row exists for the date, so the wait keeps going.
        return row == null ? -1 : row.steps;
    }

    @Test
    public void deniedPermissionStopsCountingUntilGranted() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With no permission granted, home asks for ACTIVITY_RECOGNITION on setup.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(permission[0], request.requestedPermissions[0]);
        home.onRequestPermissionsResult(request.requestCode, permission, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("برای استفاده از قدم‌شمار، مجوز دسترسی لازم است", text(home, R.id.stepsStatusTextView));
        assertEquals("بدون مجوز، قدم‌شمار کار نمی‌کند", ShadowToast.getTextOfLatestToast());
        walk(500);
        // While denied, readings are ignored and the count keeps its placeholder.
        assertEquals("--", text(home, R.id.stepsCountTextView));

        shadowOf(app).grantPermissions(permission);
        home.onRequestPermissionsResult(request.requestCode, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("✅ مجوز داده شد. قدم‌شمار فعال شد", ShadowToast.getTextOfLatestToast());
        walk(500);
        walk(800);
        // After the grant, the first reading, 500, is the baseline, so 800 shows 300.
        assertEquals("300", text(home, R.id.stepsCountTextView));
    }
}
