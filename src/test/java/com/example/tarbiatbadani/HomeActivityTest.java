/*
 * Tests that the home screen shows the user's workout stats from the backend, greets by time of
 * day and logs out. They also check that it falls back to the counters saved in "workout_prefs"
 * when the server refuses the user. freshUser, answers, prefs and login are package-level helpers:
 * freshUser registers through Ui.api and can also submit both questionnaires, while login stores
 * the user's id in "login_prefs" before an activity is built.
 */
package com.example.tarbiatbadani;

import static com.example.tarbiatbadani.Ui.text;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Before
    public void setUp() {
        backend.Backend.start();
    }

    /**
     * Builds answers that map "1" to "n" onto the value 2. For n = 3 it gives {"1":2,"2":2,"3":2}.
     * The callers ask for 24 answers for BREQ3 and 10 for ESES.
     */
    static String answers(int n) throws Exception {
        JSONObject a = new JSONObject();
        for (int i = 1; i <= n; i++) a.put(String.valueOf(i), 2);
        return a.toString();
    }

    /** Registers a new user on the backend, with both questionnaires answered if asked. */
    static String freshUser(boolean questionnairesDone) throws Exception {
        // nanoTime keeps each username unique across tests that share one backend. The phone is
        // the same name with a "p" in front.
        String u = "u" + System.nanoTime();
        Ui.api("register", "username", u, "phone", "p" + u, "password", "secret1");
        if (questionnairesDone) {
            Ui.api("submit_questionnaire", "identifier", u, "questionnaire_type", "BREQ3", "answers", answers(24));
            Ui.api("submit_questionnaire", "identifier", u, "questionnaire_type", "ESES", "answers", answers(10));
        }
        return u;
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    static void login(String id) {
        // commit writes synchronously, so an activity built right after this call already sees
        // both keys.
        prefs("login_prefs").edit().putString("identifier", id).putString("saved_username", id).commit();
    }

    @Test
    public void showsServerStatsAfterSavedWorkoutAndLogsOut() throws Exception {
        String u = freshUser(true);
        // A saved workout worth 150 points, so the home screen should show a total of 150 and one
        // workout today.
        Ui.api("save_workout", "identifier", u, "workout_id", "child_1", "score", 150, "duration_minutes", 3, "completed", 1);
        login(u);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("username", u)).setup().get();
        Ui.waitFor(() -> text(home, R.id.totalScoreTextView).equals("150"));
        assertEquals("1", text(home, R.id.todayWorkoutsCountTextView));
        assertEquals(u, text(home, R.id.userNameTextView));
        // The local hour decides the greeting: before 12, before 18, or later. For example, 17
        // gives "ظهر بخیر".
        int h = new Date().getHours();
        assertEquals(h < 12 ? "صبح بخیر" : h < 18 ? "ظهر بخیر" : "عصر بخیر", text(home, R.id.greetingTextView));

        home.findViewById(R.id.logoutButton).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
        // The default here is true, so the assert only passes if logout explicitly stored false.
        assertFalse(prefs("login_prefs").getBoolean("is_logged_in", true));
        assertNull(prefs("login_prefs").getString("saved_username", null));
    }

    @Test
    public void fallsBackToLocalStatsWhenServerRefuses() {
        // The backend does not know this identifier, so the stats request is refused and the
        // screen falls back to local data.
        login("nobody" + System.nanoTime());
        Calendar c = Calendar.getInstance();
        SharedPreferences w = prefs("workout_prefs");
        // A last-workout date of right now makes the count of 3 apply to today.
        w.edit().putLong("last_workout_date", c.getTimeInMillis()).putInt("today_workouts_count", 3)
                .putInt("total_workout_score", 420).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Ui.waitFor(() -> text(home, R.id.totalScoreTextView).equals("420"));
        assertEquals("3", text(home, R.id.todayWorkoutsCountTextView));

        // Moving the last workout to yesterday and refreshing should reset today's count to 0,
        // while the total of 420 stays.
        c.add(Calendar.DAY_OF_YEAR, -1);
        w.edit().putLong("last_workout_date", c.getTimeInMillis()).commit();
        home.findViewById(R.id.refreshButton).performClick();
        Ui.waitFor(() -> text(home, R.id.todayWorkoutsCountTextView).equals("0"));
        assertEquals("420", text(home, R.id.totalScoreTextView));
    }
}
