/*
 * Checks the step statistics screen opened by tapping the step count on home. Rows are written
 * through StepStatsRepository into a cleared database. The weekly tab must show total, average and
 * maximum over the last seven days, with seven chart points. The monthly tab must do the same over
 * thirty days. off, shared with StepCounterTest, runs Room calls on one background thread and
 * blocks until each finishes.
 */
package com.example.tarbiatbadani;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.example.tarbiatbadani.database.AppDatabase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.example.tarbiatbadani.Ui.text;
import static com.example.tarbiatbadani.StepCounterTest.day;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StepStatsActivityTest {
    /**
     * A single static thread shared by all tests, so Room calls made through off run one at a
     * time.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs Room work off the main thread, as Room demands. */
    static <T> T off(Callable<T> work) {
        try {
            // Blocks until the work is done; any failure, including ExecutionException, is
            // rethrown unchecked.
            return worker.submit(work).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Before
    public void setUp() {
        backend.Backend.start();
    }

    private static void awaitStats(Activity a, String total, String average, String max) {
        Ui.waitFor(() -> {
            // Advances the looper clock 100 ms per round, so delayed posts from the stats loading
            // can run.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return text(a, R.id.totalStepsTextView).equals(total) && text(a, R.id.averageStepsTextView).equals(average)
                    && text(a, R.id.maxStepsTextView).equals(max);
        });
    }

    @Test
    public void stepCountOnHomeOpensWeeklyAndMonthlyStats() {
        off(() -> {
            // An empty database ensures the totals come only from the rows below.
            AppDatabase.getDatabase(app).clearAllTables();
            return null;
        });
        StepStatsRepository repository = new StepStatsRepository(app);
        // Pairs of day offset and steps. Week, offsets 0 to -6: 4000 + 2000 + 6000 = 12,000,
        // average 12,000 / 3 = 4,000 over days with data, max 6,000. Month adds -7 and -29:
        // 22,000, average 22,000 / 5 = 4,400, max 9,000; -30 falls outside.
        int[][] rows = {{0, 4000}, {-3, 2000}, {-6, 6000}, {-7, 9000}, {-29, 1000}, {-30, 50000}};
        for (int[] r : rows) repository.saveSteps(r[1], day(r[0]));
        AtomicBoolean saved = new AtomicBoolean();
        repository.getTodaySteps(steps -> saved.set(true));
        // Waits for a repository callback before the screen is opened.
        Ui.waitFor(saved::get);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.stepsCountTextView).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        StepStatsActivity stats = Robolectric.buildActivity(StepStatsActivity.class, next).setup().get();
        awaitStats(stats, "12,000", "4,000", "6,000");
        ILineDataSet line = ((LineChart) stats.findViewById(R.id.lineChart)).getData().getDataSets().get(0);
        assertEquals(7, line.getEntryCount());
        // Entries run oldest first: index 0 is six days ago (6000) and index 6 is today (4000).
        assertEquals(6000f, line.getEntryForIndex(0).getY(), 0);
        assertEquals(4000f, line.getEntryForIndex(6).getY(), 0);

        ((TabLayout) stats.findViewById(R.id.tabLayout)).getTabAt(1).select();
        awaitStats(stats, "22,000", "4,400", "9,000");
        // The monthly chart has one entry per day of the 30-day range.
        assertEquals(30, ((LineChart) stats.findViewById(R.id.lineChart)).getData().getDataSets().get(0).getEntryCount());
    }
}
