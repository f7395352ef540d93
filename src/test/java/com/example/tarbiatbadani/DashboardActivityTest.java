/*
 * Robolectric tests for the statistics dashboard. Workouts are saved through the backend API, the
 * dashboard is opened, and the y values of its three charts, the period comparison texts, the
 * monthly tab and the suggestion buttons are read back. Shared helpers here are reused by other
 * screen tests. The second test uses the backend's class lock to hold one answer back and checks
 * that a late reply for a tab already left does not overwrite the chart.
 */
package com.example.tarbiatbadani;

import static com.example.tarbiatbadani.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    @Before
    public void setUp() {
        backend.Backend.start();
    }

    /** Registers a fresh user, logs it in on the device and returns its username. */
    static String login(String birthDate) throws Exception {
        // nanoTime gives a fresh name per call so tests do not collide on the shared backend. The
        // name doubles as the phone number.
        String name = "u" + System.nanoTime();
        Ui.api("register", "username", name, "phone", name, "password", "pw123456", "birth_date", birthDate);
        RuntimeEnvironment.getApplication().getSharedPreferences("login_prefs", 0).edit()
                .putString("identifier", name).putString("saved_username", name).commit();
        return name;
    }

    static void save(String user, LocalDate date, int score, int minutes) throws Exception {
        Ui.api("save_workout", "identifier", user, "workout_date", date, "score", score, "duration_minutes", minutes);
    }

    /** Clicks a button of Home and builds the activity it starts. */
    static <T extends Activity> T fromHome(int buttonId, Class<T> type) {
        // The activity-recognition permission is granted before Home is built, so Home starts with
        // it already held. The started intent's class is asserted before that activity is built
        // from it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(buttonId).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Returns each data set's y values as a nested list text, for example "[[100.0, 200.0],
     * [50.0]]" for two sets. It returns null while the chart has no data yet, which callers poll
     * on.
     */
    private static String ys(Activity a, int chartId) {
        Chart<?> chart = a.findViewById(chartId);
        if (chart.getData() == null) return null;
        List<List<Float>> sets = new ArrayList<>();
        for (IDataSet<? extends Entry> set : chart.getData().getDataSets()) {
            List<Float> ys = new ArrayList<>();
            for (int i = 0; i < set.getEntryCount(); i++) ys.add(set.getEntryForIndex(i).getY());
            sets.add(ys);
        }
        return sets.toString();
    }

    @Test
    public void homeOpensDashboardChartingSavedWorkoutsWithTabsAndSuggestions() throws Exception {
        String user = login("2017-01-01");
        LocalDate today = LocalDate.now();
        // Two workouts land in the current week and one eight days ago. The weekly charts
        // therefore show a current set and an earlier set.
        save(user, today.minusDays(2), 100, 5);
        save(user, today.minusDays(1), 200, 10);
        save(user, today.minusDays(8), 50, 20);
        DashboardActivity a = fromHome(R.id.viewStatsButton, DashboardActivity.class);

        Ui.waitFor(() -> ys(a, R.id.scoreChart) != null);
        assertEquals("[[100.0, 200.0], [50.0]]", ys(a, R.id.scoreChart));
        assertEquals("[[1.0, 1.0], [1.0]]", ys(a, R.id.workoutsChart));
        assertEquals("[[5.0, 10.0], [20.0]]", ys(a, R.id.durationChart));
        // The week holds 2 workouts against 1, or +100%, and a score of 300 against 50, or +500%.
        // Minutes are 15 against 20, or -25%, and that decrease is shown in the error colour.
        assertEquals("+100.0%", text(a, R.id.workoutsComparisonTextView));
        assertEquals("+500.0%", text(a, R.id.scoreComparisonTextView));
        assertEquals("-25.0%", text(a, R.id.minutesComparisonTextView));
        assertEquals(ContextCompat.getColor(a, R.color.error_red),
                ((TextView) a.findViewById(R.id.minutesComparisonTextView)).getCurrentTextColor());

        ((TabLayout) a.findViewById(R.id.periodTabLayout)).getTabAt(1).select();
        // The monthly tab merges all three workouts into one set in date order: 50 from eight days
        // ago, then 100 and 200.
        Ui.waitFor(() -> "[[50.0, 100.0, 200.0]]".equals(ys(a, R.id.scoreChart)));
        assertEquals("دوره ماهانه", text(a, R.id.periodInfoTextView));
        assertEquals("[[20.0, 5.0, 10.0]]", ys(a, R.id.durationChart));

        // No workout today: start_workout, view_stats, view_badges, view_ranking, in the server's order.
        ViewGroup suggestions = a.findViewById(R.id.suggestionsContainer);
        // Each suggestion is clicked in turn. view_stats starts nothing because the dashboard is
        // already showing, and that slot is recorded as "-".
        Ui.waitFor(() -> suggestions.getChildCount() == 4);
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            suggestions.getChildAt(i).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            opened.add(next == null ? "-" : next.getComponent().getClassName());
        }
        assertEquals(Arrays.asList(GameBasedWorkoutListActivity.class.getName(), "-",
                BadgesActivity.class.getName(), RankingActivity.class.getName()), opened);
    }

    @Test
    public void aLateAnswerForTheTabLeftIsDropped() throws Exception {
        String user = login("2017-01-01");
        save(user, LocalDate.now().minusDays(1), 200, 10);
        save(user, LocalDate.now().minusDays(8), 50, 20);
        DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Ui.waitFor(() -> ys(a, R.id.scoreChart) != null);
        assertEquals("[[200.0], [50.0]]", ys(a, R.id.scoreChart));
        TabLayout tabs = a.findViewById(R.id.periodTabLayout);
        tabs.getTabAt(1).select();
        // By now the monthly reply is queued on the main looper but has not yet been run.
        Thread.sleep(1500); // the monthly answer arrives and waits on the main looper
        synchronized (backend.Backend.class) { // the backend holds the weekly answer back
            // Switching back to the weekly tab, then idling, runs the queued monthly reply. The
            // weekly values must remain, so the reply for the tab left is ignored.
            tabs.getTabAt(0).select();
            ShadowLooper.idleMainLooper();
            assertEquals("[[200.0], [50.0]]", ys(a, R.id.scoreChart));
        }
    }
}
