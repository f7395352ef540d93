/*
 * Covers registration from the login screen through to a working log-in, and the form's refusals.
 * The date is chosen in the app's own Jalali picker through pick; the backend profile must then
 * hold it converted to Gregorian, along with the height and weight fill typed. register taps the
 * button and returns the toast, which carries either a local validation message or the server's
 * reply. The refusal test checks the rules in order: password mismatch, missing date, age under 7,
 * age over 100, then a taken name. Ages of exactly 100 and exactly 7 get past the age check.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    @Before
    public void setUp() {
        Backend.start();
    }

    @Test
    public void registerFromLogInScreenThenLogIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.registerButton).performClick();
        // MainActivityTest.next returns the intent main started, so register is launched exactly
        // as the login screen launches it.
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, MainActivityTest.next(main)).setup().get();
        String d = MainActivityTest.fresh();
        fill(r, "u" + d, "09" + d, "pass1234");
        pick(r, 1396, 2, 20);
        // The field shows the picked Jalali date as year/month/day with zero-padded parts.
        assertEquals("1396/02/20", ((TextView) r.findViewById(R.id.birthDateEditText)).getText().toString());
        r.findViewById(R.id.registerButton).performClick();
        Intent back = MainActivityTest.next(r);
        assertEquals(r.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
        JSONObject profile = Ui.api("get_profile", "identifier", "u" + d).getJSONObject("profile");
        // The backend stores the Gregorian equivalent of the picked Jalali date.
        assertEquals("2017-05-10", profile.getString("birth_date"));
        assertEquals(150, profile.getDouble("height_cm"), 0);
        assertEquals(40, profile.getDouble("weight_kg"), 0);
        // back is the intent register started on success, so login opens as it would after
        // registering.
        MainActivity login = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        assertEquals(HomeActivity.class.getName(),
                MainActivityTest.logIn(login, "u" + d, "pass1234").getComponent().getClassName());
    }

    @Test
    public void registerRefusesMismatchMissingDateAgeOutsideSevenToHundredAndTakenName() throws Exception {
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        String d = MainActivityTest.fresh();
        fill(r, "u" + d, "09" + d, "pass1234");
        ((TextView) r.findViewById(R.id.confirmPasswordEditText)).setText("pass12345");
        // The mismatch is reported before the missing date, so the password check runs first.
        assertEquals(r.getString(R.string.password_mismatch), register(r));
        ((TextView) r.findViewById(R.id.confirmPasswordEditText)).setText("pass1234");
        // No date has been picked yet.
        assertEquals(r.getString(R.string.invalid_birth_date), register(r));
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        // Today plus one day, converted to Jalali; seven years before that is one day short of age
        // 7.
        int[] tomorrow = ProfileActivity.convertGregorianToPersian(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        pick(r, tomorrow[0] - 7, tomorrow[1], tomorrow[2]);
        assertEquals(r.getString(R.string.age_too_young), register(r));
        PersianCalendar.PersianDate now = PersianCalendar.getCurrentPersianDate();
        // The first day of the year 101 years back is past age 100.
        pick(r, now.year - 101, 1, 1);
        assertEquals(r.getString(R.string.age_too_old), register(r));
        ((TextView) r.findViewById(R.id.usernameEditText)).setText("u" + MainActivityTest.newUser());
        // Exactly 100 years today gets past the age check, so this refusal comes from the taken
        // name.
        pick(r, now.year - 100, now.month, now.day);
        assertEquals("این نام کاربری یا شماره تلفن قبلاً ثبت شده است", register(r));
        assertFalse(r.isFinishing());
        ((TextView) r.findViewById(R.id.usernameEditText)).setText("u" + d);
        // Exactly 7 years today is accepted, so age 7 counts as old enough.
        pick(r, now.year - 7, now.month, now.day);
        assertEquals(r.getString(R.string.register_success), register(r));
    }

    /**
     * Fills every text field, with the same password in both boxes. Height and weight are reached
     * through their TextInputLayouts' EditTexts.
     */
    private static void fill(RegisterActivity r, String username, String phone, String password) {
        ((TextView) r.findViewById(R.id.usernameEditText)).setText(username);
        ((TextView) r.findViewById(R.id.phoneEditText)).setText(phone);
        ((TextView) r.findViewById(R.id.passwordEditText)).setText(password);
        ((TextView) r.findViewById(R.id.confirmPasswordEditText)).setText(password);
        ((TextInputLayout) r.findViewById(R.id.heightInputLayout)).getEditText().setText("150");
        ((TextInputLayout) r.findViewById(R.id.weightInputLayout)).getEditText().setText("40");
    }

    /** Picks a Jalali date in the app's date picker dialog. */
    private static void pick(RegisterActivity r, int year, int month, int day) {
        r.findViewById(R.id.birthDateEditText).performClick();
        // The picker is the latest dialog. Its spinners are indexed from year 1300 and from month
        // 1 and day 1, so 1396/02/20 selects indices 96, 1 and 19.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((Spinner) picker.findViewById(R.id.yearSpinner)).setSelection(year - 1300);
        ((Spinner) picker.findViewById(R.id.monthSpinner)).setSelection(month - 1);
        ((Spinner) picker.findViewById(R.id.daySpinner)).setSelection(day - 1);
        picker.findViewById(R.id.confirmButton).performClick();
    }

    /** Clicks register, waits for the answer and returns the toast shown. */
    private static String register(RegisterActivity r) {
        // Clears old toasts, so a toast from an earlier call is not mistaken for this answer.
        ShadowToast.reset();
        r.findViewById(R.id.registerButton).performClick();
        // The answer arrives asynchronously, so this waits until some toast shows.
        Ui.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
