/*
 * Tests for the workout list screen: which programmes and headers appear for the profile's age
 * group, how the sort dialog reorders the cards, and how a card's start button launches the
 * execution screen with its workout id. names reads the card titles in adapter order. screen opens
 * a new list and joins the title with either the count line or the empty-state text. sort picks a
 * dialog option and waits for the order it should produce. Age groups are set through the
 * backend's update_profile call, with one case falling back to the birth date cached on the
 * device.
 */
package com.example.tarbiatbadani;

import static com.example.tarbiatbadani.Ui.api;
import static com.example.tarbiatbadani.DashboardActivityTest.fromHome;
import static com.example.tarbiatbadani.DashboardActivityTest.login;
import static com.example.tarbiatbadani.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // room for every card
public class GameBasedWorkoutListActivityTest {
    /**
     * Expected results of screen(). KIDS and SENIORS end with the category count line, while
     * ADULTS and NONE end with the empty-state message.
     */
    private static final String KIDS = "برنامه‌های تمرینی کودکان | تعداد برنامه‌های کودکان: 3";
    private static final String SENIORS = "برنامه‌های تمرینی سالمندان | تعداد برنامه‌های سالمندان: 3";
    private static final String ADULTS = "برنامه‌های تمرینی | برنامه‌های تمرینی برای گروه سنی شما (۱۱ تا ۵۹ سال) در حال آماده‌سازی است. به زودی اضافه خواهد شد.";
    private static final String NONE = "برنامه‌های تمرینی | برنامه تمرینی برای گروه سنی شما در حال آماده‌سازی است.";

    @Before
    public void setUp() {
        backend.Backend.start();
    }

    /**
     * A card with no laid-out holder adds null, so the string then contains "null" and never
     * matches an expected order. The tall screen qualifier exists to prevent that.
     */
    static String names(RecyclerView list) {
        List<CharSequence> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            names.add(h == null ? null : ((TextView) h.itemView.findViewById(R.id.workoutNameTextView)).getText());
        }
        // List.toString gives the "[a, b, c]" form that the tests compare against.
        return names.toString();
    }

    /** Opens the list and returns its title and the list count or empty-state text once loading is over. */
    private static String screen() {
        GameBasedWorkoutListActivity a = Robolectric.buildActivity(GameBasedWorkoutListActivity.class).setup().get();
        // matches needs the whole string to match, hence the ".*" after "تعداد". The other branch
        // is the category text shown when nothing was found.
        Ui.waitFor(() -> text(a, R.id.categoryTextView).matches("تعداد.*|برنامه‌ای یافت نشد"));
        // When the empty-state layout is visible, its message is used; otherwise the category line
        // with the count is.
        return text(a, R.id.titleTextView) + " | " + (a.findViewById(R.id.emptyStateLayout).getVisibility() == View.VISIBLE
                ? text(a, R.id.emptyStateTextView) : text(a, R.id.categoryTextView));
    }

    private static void sort(int option, String expected, RecyclerView list) {
        list.getRootView().findViewById(R.id.sortButton).performClick();
        // clickOnItem selects by position in the sort dialog's item list. The callers note what
        // each position does.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        // The new order shows up asynchronously, so the test polls until the titles read exactly
        // as expected.
        Ui.waitFor(() -> names(list).equals(expected));
    }

    @Test
    public void homeOpensChildrensWorkoutsSortsThemAndStartsOne() throws Exception {
        login(LocalDate.now().minusYears(8).toString());
        // fromHome is given the start button's id on the home screen and the activity class it
        // should open.
        GameBasedWorkoutListActivity a = fromHome(R.id.startWorkoutProgramButton, GameBasedWorkoutListActivity.class);
        RecyclerView list = a.findViewById(R.id.workoutRecyclerView);
        Ui.waitFor(() -> names(list).equals("[ماجراجویی در جنگل, مسابقه قهرمانان, رقص رنگ‌ها]"));
        assertEquals("برنامه‌های تمرینی کودکان", text(a, R.id.titleTextView));

        sort(3, "[مسابقه قهرمانان, ماجراجویی در جنگل, رقص رنگ‌ها]", list); // intensity high to low
        sort(0, "[مسابقه قهرمانان, رقص رنگ‌ها, ماجراجویی در جنگل]", list); // duration short to long, stable
        sort(4, "[ماجراجویی در جنگل, مسابقه قهرمانان, رقص رنگ‌ها]", list); // server order again

        // After the server order is restored, position 1 is "مسابقه قهرمانان", which carries the
        // id child_2.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.startButton).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(GameBasedWorkoutExecutionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("child_2", next.getStringExtra("workout_id"));
    }

    @Test
    public void ageGroupFollowsTheProfileBirthDate() throws Exception {
        // The birth date given at login does not matter here, because every case below overwrites
        // it on the backend.
        String user = login("2000-01-01");
        LocalDate today = LocalDate.now();
        // Each pair sits on either side of an age-group edge. Exactly 7 is a child but one day
        // short of 7 gets nothing. One day short of 11 is still a child, while exactly 11 is an
        // adult. One day short of 60 is an adult, while exactly 60 is a senior. The all-zero date
        // matches no group.
        Object[][] cases = {{today.minusYears(7), KIDS}, {today.minusYears(7).plusDays(1), NONE},
                {today.minusYears(11).plusDays(1), KIDS}, {today.minusYears(11), ADULTS},
                {today.minusYears(60).plusDays(1), ADULTS}, {today.minusYears(60), SENIORS}, {"0000-00-00", NONE}};
        for (Object[] c : cases) {
            api("update_profile", "identifier", user, "birth_date", c[0]);
            // The case's date is used as the assert message, so a failure names the date that
            // broke.
            assertEquals(String.valueOf(c[0]), c[1], screen());
        }
        // A refused profile request falls back to the birth date cached on the device.
        RuntimeEnvironment.getApplication().getSharedPreferences("login_prefs", 0).edit()
                .putString("saved_username", "nobody").putString("birth_date", "1950-01-01").commit();
        assertEquals(SENIORS, screen());
    }
}
