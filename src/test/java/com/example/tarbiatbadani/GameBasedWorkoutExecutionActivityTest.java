/*
 * Robolectric tests that drive the workout execution screen against the backend started before
 * each test, moving the main looper's clock by hand so the phase countdowns fire on demand. open
 * builds the activity, waits for the workout to load and checks that it starts on phase one with
 * no score; seconds and until then move the clock in whole seconds or in 100 ms steps. The tests
 * cover a run started from the list, a pause and resume, leaving right after a skip, and an
 * unknown workout id. Results are checked in the "workout_prefs" preferences, the badge dialog,
 * the posted notification and the backend's stats API.
 */
package com.example.tarbiatbadani;

import static com.example.tarbiatbadani.Ui.api;
import static com.example.tarbiatbadani.DashboardActivityTest.login;
import static com.example.tarbiatbadani.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // room for every workout card
public class GameBasedWorkoutExecutionActivityTest {
    @Before
    public void setUp() {
        // Runs before every test, because both the activity and the api helper send their requests
        // to this backend.
        backend.Backend.start();
    }

    /** Advances the clock that drives the phase timers and runs what falls due. */
    private static void seconds(int n) {
        // Robolectric keeps the main looper paused, so nothing posted with a delay runs until this
        // call moves its clock forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    /** Advances the clock in small steps until the phase timer shows the given time. */
    private static void until(Activity a, String timer) {
        // The cap of 1000 steps of 100 ms limits the wait to 100 simulated seconds. The small
        // steps stop the clock right after the display changes, so later seconds() calls count
        // from a known point.
        for (int i = 0; i < 1000 && !text(a, R.id.timerTextView).equals(timer); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // If the loop ran out without a match, this assert reports the time that was last shown.
        assertEquals(timer, text(a, R.id.timerTextView));
    }

    /**
     * Both tests that use this helper reach workout child_2, named "مسابقه قهرمانان". Loading is
     * asynchronous, so the helper waits for that name and then runs one more second before
     * checking the first phase and the zero score.
     */
    private static GameBasedWorkoutExecutionActivity open(Intent intent) {
        GameBasedWorkoutExecutionActivity a = Robolectric.buildActivity(GameBasedWorkoutExecutionActivity.class, intent).setup().get();
        Ui.waitFor(() -> text(a, R.id.workoutNameTextView).equals("مسابقه قهرمانان"));
        seconds(1);
        assertEquals("مرحله 1 از 2", text(a, R.id.phaseProgressTextView));
        assertEquals("امتیاز: 0", text(a, R.id.scoreTextView));
        return a;
    }

    private static SharedPreferences workoutPrefs(Context c) {
        // Mode 0 is Context.MODE_PRIVATE. The activity stores its last result in this file, and
        // the tests read it back from here.
        return c.getSharedPreferences("workout_prefs", 0);
    }

    @Test
    public void startedFromTheListTheWorkoutRunsScoresSavesAndAwardsABadge() throws Exception {
        // A birth date eight years ago puts the user in the children's age group, which covers
        // ages 7 to 10 in the list tests.
        String user = login(LocalDate.now().minusYears(8).toString());
        GameBasedWorkoutListActivity list = Robolectric.buildActivity(GameBasedWorkoutListActivity.class).setup().get();
        RecyclerView cards = list.findViewById(R.id.workoutRecyclerView);
        // The adapter fills in asynchronously. Position 1 in server order is child_2.
        Ui.waitFor(() -> cards.findViewHolderForAdapterPosition(1) != null);
        cards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.startButton).performClick();
        GameBasedWorkoutExecutionActivity a = open(shadowOf(list).getNextStartedActivity());

        assertEquals("دویدن درجا", text(a, R.id.phaseNameTextView));
        // A skip awards half of a phase's 100 points. The skipped first phase therefore brings the
        // score to 50.
        a.findViewById(R.id.skipButton).performClick();
        assertEquals("امتیاز: 50", text(a, R.id.scoreTextView));
        // Once the phase timer shows 00:50, only the second 60-second phase is left: it is 10
        // seconds in, and the total remaining time equals its own time.
        until(a, "00:50");
        assertEquals("پرش ستاره", text(a, R.id.phaseNameTextView));
        assertEquals("زمان باقیمانده: 00:50", text(a, R.id.totalTimeRemainingTextView));
        // 51 seconds covers the last 50 plus one tick to finish. The score becomes 50 + 100 = 150.
        seconds(51);
        assertEquals("امتیاز: 150", text(a, R.id.scoreTextView));
        assertTrue(text(a, R.id.phaseDescriptionTextView).contains("مراحل تکمیل شده: 2 از 2"));
        assertEquals(150, workoutPrefs(a).getInt("last_workout_score", 0));
        assertEquals(90, workoutPrefs(a).getInt("last_workout_duration", 0)); // half of the skipped phase + the whole one

        // The badge dialog opens after the save, and other dialogs may come first, so the test
        // waits until the latest dialog holds a badge name.
        Ui.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.badgeName) != null);
        Dialog badges = ShadowDialog.getLatestDialog();
        assertEquals("اولین قدم", ((TextView) badges.findViewById(R.id.badgeName)).getText().toString());
        // "android.title" is the key of Notification.EXTRA_TITLE.
        assertEquals("🏆 Badge جدید: اولین قدم", shadowOf(a.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0).extras.getString("android.title"));
        // The backend's stats show that the run was also saved on the server: one workout today
        // and a total score of 150.
        JSONObject stats = api("get_user_workout_stats", "identifier", user).getJSONObject("stats");
        assertEquals(1, stats.getInt("today_workouts_count"));
        assertEquals(150, stats.getInt("total_score"));
    }

    @Test
    public void aResumedPhaseKeepsCountingDownAndIsCounted() {
        GameBasedWorkoutExecutionActivity a = open(new Intent().putExtra("workout_id", "child_2"));
        // Phase one is 10 seconds in. The total of 01:50 is 50 seconds left in this phase plus the
        // whole 60-second second phase.
        until(a, "00:50");
        assertEquals("زمان باقیمانده: 01:50", text(a, R.id.totalTimeRemainingTextView));
        // The first click pauses. Over the next 5 seconds neither countdown moves.
        a.findViewById(R.id.pauseButton).performClick();
        seconds(5);
        assertEquals("00:50", text(a, R.id.timerTextView));
        assertEquals("زمان باقیمانده: 01:50", text(a, R.id.totalTimeRemainingTextView));
        // The second click resumes. 10 seconds later, both countdowns have dropped by exactly 10.
        a.findViewById(R.id.pauseButton).performClick();
        seconds(10);
        assertEquals("00:40", text(a, R.id.timerTextView));
        assertEquals("زمان باقیمانده: 01:40", text(a, R.id.totalTimeRemainingTextView));
        // 120 seconds is more than the 100 seconds still left, so both phases complete at 100
        // points each.
        seconds(120);
        assertTrue(text(a, R.id.phaseDescriptionTextView).contains("مراحل تکمیل شده: 2 از 2"));
        assertEquals(200, workoutPrefs(a).getInt("last_workout_score", 0));
        assertEquals(2, workoutPrefs(a).getInt("last_workout_phases_completed", 0));
        // The duration of 120 is two whole 60-second phases, and the 5 paused seconds do not
        // appear in it.
        assertEquals(120, workoutPrefs(a).getInt("last_workout_duration", 0));
    }

    @Test
    public void leavingRightAfterASkipStartsNoOtherPhase() {
        GameBasedWorkoutExecutionActivity a = open(new Intent().putExtra("workout_id", "child_2"));
        // Back is pressed straight after the skip. Five seconds later the first phase's name is
        // still shown, which means the move to the next phase did not run after leaving.
        a.findViewById(R.id.skipButton).performClick();
        a.findViewById(R.id.backButton).performClick();
        seconds(5);
        assertEquals("دویدن درجا", text(a, R.id.phaseNameTextView));
    }

    @Test
    public void unknownWorkoutShowsAnErrorAndCloses() {
        // The id "none" has no matching workout on the backend.
        GameBasedWorkoutExecutionActivity a = Robolectric.buildActivity(GameBasedWorkoutExecutionActivity.class,
                new Intent().putExtra("workout_id", "none")).setup().get();
        Ui.waitFor(() -> ShadowDialog.getShownDialogs().size() == 2); // the loading dialog, then the error
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals("برنامه تمرینی در دیتابیس یافت نشد", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // The positive button of the error dialog is what finishes the activity.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor(a::isFinishing);
    }
}
