/*
 * Tests for the profile screen: loading and saving the form through the backend, mapping the
 * stored education code to its label and back, and the BMI status and indicator bar at the edges
 * between ranges. newUser registers a user with a known birth date, height and weight and stores
 * them as logged in. open waits until loading has finished. select sets a spinner and lets its
 * listener run, and pick drives the birth-date dialog through select. menu clicks an item in the
 * settings popup and returns the activity it started.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    static final String PW = "pass1234";

    @Before
    public void setUp() {
        backend.Backend.start();
    }

    /** Registers a fresh user (born 2016-03-20, 150 cm, 45 kg) and stores them as logged in. */
    static String newUser() throws Exception {
        // The username comes from nanoTime. The phone is "09" plus nine digits taken from
        // nanoTime.
        String u = "u" + System.nanoTime();
        Ui.api("register", "username", u, "phone", String.format("09%09d", System.nanoTime() % 1000000000L), "password", PW,
                "birth_date", "2016-03-20", "height_cm", "150", "weight_kg", "45");
        RuntimeEnvironment.getApplication().getSharedPreferences("login_prefs", 0).edit()
                .putString("identifier", u).putString("saved_username", u).commit();
        return u;
    }

    static ProfileActivity open(Intent intent) {
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // The save button only becomes enabled once loading has finished, so the test waits for
        // it.
        Ui.waitFor(p.findViewById(R.id.saveProfileButton)::isEnabled);
        return p;
    }

    static Intent menu(ProfileActivity p, int item) {
        p.findViewById(R.id.settingsMenuButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item's click listener is called directly with the chosen menu item, without showing
        // the popup on screen.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        return shadowOf(p).getNextStartedActivity();
    }

    static void select(Object parent, int id, int position) {
        Spinner s = parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((Activity) parent).findViewById(id);
        s.setSelection(position);
        // The selection listener runs through the main looper, so it is idled before anything is
        // read.
        ShadowLooper.idleMainLooper();
    }

    /** Opens the birth-date picker, picks the Persian date and confirms. */
    static Dialog pick(ProfileActivity p, int y, int m, int d) {
        p.findViewById(R.id.birthDateEditText).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Year positions start at 1300, so 1399 is position 99. Months and days are 1-based, so 1
        // is subtracted from each.
        select(dialog, R.id.yearSpinner, y - 1300);
        select(dialog, R.id.monthSpinner, m - 1);
        select(dialog, R.id.daySpinner, d - 1);
        dialog.findViewById(R.id.confirmButton).performClick();
        return dialog;
    }

    @Test
    public void homeOpensProfileWhichLoadsAndSavesTheForm() throws Exception {
        String u = newUser();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.profileButton).performClick();
        ProfileActivity p = open(shadowOf(home).getNextStartedActivity());
        // 2016-03-20 is 1395/01/01. BMI is 45 / 1.5² = 20.0, which is in the normal range.
        assertEquals("1395/01/01", Ui.text(p, R.id.birthDateEditText));
        assertEquals("150 سانتی‌متر", ((Spinner) p.findViewById(R.id.heightSpinner)).getSelectedItem());
        assertEquals("20.0", Ui.text(p, R.id.bmiValueTextView));
        assertEquals("طبیعی", Ui.text(p, R.id.bmiStatusTextView));

        // 1399/12/30 is the last day of a leap year and is saved as 2021-03-20. Weight positions
        // start at 15, so 60 - 15 selects 60 kg, giving a BMI of 60 / 2.25 = 26.67, shown as 26.7.
        pick(p, 1399, 12, 30);
        select(p, R.id.weightSpinner, 60 - 15);
        // Education position 3 is saved as the code "diploma".
        select(p, R.id.educationLevelSpinner, 3);
        p.findViewById(R.id.checkDiabetes).performClick();
        ((TextView) p.findViewById(R.id.occupationEditText)).setText("معلم");
        p.findViewById(R.id.saveProfileButton).performClick();
        Ui.waitFor(() -> p.findViewById(R.id.successTextView).getVisibility() == View.VISIBLE);
        assertEquals("26.7", Ui.text(p, R.id.bmiValueTextView));
        JSONObject s = Ui.api("get_profile", "identifier", u).getJSONObject("profile");
        assertEquals("2021-03-20", s.getString("birth_date"));
        assertEquals(60, s.getDouble("weight_kg"), 0);
        assertEquals(26.67, s.getDouble("bmi"), 0);
        assertEquals("diploma", s.getString("education_level"));
        assertEquals("diabetes", s.getString("medical_conditions"));
        assertEquals("معلم", s.getString("occupation"));
    }

    @Test
    public void savedEducationCodeComesBackSelectedAndIsKept() throws Exception {
        String u = newUser();
        // The stored code "diploma" should show up as the label "دیپلم". Saving without changes
        // must write back the code, not the label.
        Ui.api("update_profile", "identifier", u, "height_cm", "150", "weight_kg", "45", "education_level", "diploma");
        ProfileActivity p = open(null);
        assertEquals("دیپلم", ((Spinner) p.findViewById(R.id.educationLevelSpinner)).getSelectedItem());
        p.findViewById(R.id.saveProfileButton).performClick();
        Ui.waitFor(() -> p.findViewById(R.id.successTextView).getVisibility() == View.VISIBLE);
        assertEquals("diploma", Ui.api("get_profile", "identifier", u).getJSONObject("profile").getString("education_level"));
    }

    @Test
    public void bmiStatusAndBarFollowTheRanges() {
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Height positions start at 80, so position 120 is 200 cm. BMI is then weight / 4.
        select(p, R.id.heightSpinner, 200 - 80);
        View bar = p.findViewById(R.id.bmiIndicator);
        // Each row is {weight, status, bar step}. 73 kg is a BMI of 18.25 and 74 kg is 18.5; 99 kg
        // is 24.75 and 100 kg is 25; 119 kg is 29.75 and 120 kg is 30. These pairs pin the edges
        // at 18.5, 25 and 30.
        Object[][] cases = {{73, "کم‌وزن", -1}, {74, "طبیعی", 1}, {99, "طبیعی", -1}, {100, "اضافه وزن", 2},
                {119, "اضافه وزن", -1}, {120, "چاقی", 3}};
        for (Object[] c : cases) {
            select(p, R.id.weightSpinner, (int) c[0] - 15);
            assertEquals("weight " + c[0], c[1], Ui.text(p, R.id.bmiStatusTextView));
            // The bar's parent is split into four equal segments. At each lower edge the
            // indicator's start margin is k segments minus 6. A step of -1 skips this check.
            int segment = ((View) bar.getParent()).getWidth() / 4, k = (int) c[2];
            if (k > 0) assertEquals(k * segment - 6, ((RelativeLayout.LayoutParams) bar.getLayoutParams()).getMarginStart());
        }
    }
}
