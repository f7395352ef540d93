/*
 * Tests for the login screen: logging in by phone with remember-me, refusing bad input, and the
 * update dialog shown when Backend.versionCode or Backend.forceUpdate is changed. Those two static
 * fields are copied into instance fields when each test instance is created and restored in
 * @After, so a test that changes them does not affect the ones after it. type, logIn, next, fresh
 * and newUser are package-level helpers: newUser registers "u" + digits with phone "09" + digits,
 * and next runs the looper clock until the activity finishes.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit creates a new instance for each test, so these fields hold the backend's values from
     * before the test changed them.
     */
    private final int versionCode = Backend.versionCode;
    private final boolean forceUpdate = Backend.forceUpdate;

    @Before
    public void setUp() {
        Backend.start();
    }

    @After
    public void restoreVersion() {
        Backend.versionCode = versionCode;
        Backend.forceUpdate = forceUpdate;
    }

    @Test
    public void logInByPhoneRemembersUserAndOpensHome() throws Exception {
        String d = newUser();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((CompoundButton) a.findViewById(R.id.rememberMeCheckBox)).setChecked(true);
        // Logging in with the phone "09" + d should resolve to the username "u" + d.
        Intent home = logIn(a, "09" + d, "pass1234");
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("u" + d, home.getStringExtra("username"));
        // No alert, either an error or an update offer, was shown during a normal login.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        SharedPreferences p = a.getSharedPreferences("login_prefs", 0);
        assertEquals("u" + d, p.getString("identifier", null));
        assertEquals("u" + d, p.getString("saved_username", null));
        assertTrue(p.getBoolean("remember_me", false));
        // The password must not be stored under any key in "login_prefs".
        assertFalse(p.getAll().containsValue("pass1234"));
        // On a second launch, remember-me fills in the username but leaves the password empty.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("u" + d, text(again, R.id.usernameEditText));
        assertEquals("", text(again, R.id.passwordEditText));
    }

    @Test
    public void logInRefusesEmptyFieldsAndWrongPassword() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.loginButton).performClick();
        // Empty fields are refused before any request is made.
        assertEquals("لطفاً همه فیلدها را پر کنید", popup());
        type(a, "demo", "wrong");
        // The login button is enabled again once the request with the wrong password has returned.
        Ui.waitFor(() -> a.findViewById(R.id.loginButton).isEnabled());
        assertEquals("نام کاربری یا رمز عبور اشتباه است", popup());
        assertNull(a.getSharedPreferences("login_prefs", 0).getString("identifier", null));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void otherVersionOffersUpdateAtStartAndAfterLogIn() throws Exception {
        // A server version code of 2 makes the app offer an update, and the dialog shows "(کد:
        // 2)".
        Backend.versionCode = 2;
        String d = newUser();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog start = updateDialog(null);
        assertTrue(text(start, android.R.id.message).contains("(کد: 2)"));
        start.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Ui.waitFor(() -> !start.isShowing());
        type(a, "u" + d, "pass1234");
        // The offer appears again after login as a separate dialog. Declining it lets the login
        // carry on to the home screen.
        updateDialog(start).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(HomeActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void forcedUpdateOffersOnlyTheSiteThenCloses() {
        Backend.versionCode = 2;
        Backend.forceUpdate = true;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = updateDialog(null);
        // A forced update cannot be cancelled and has no negative button, so the only way out is
        // the site button, after which the activity finishes.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent site = next(a);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://app-site.example", site.getDataString());
    }

    private static AlertDialog updateDialog(Dialog previous) {
        // The previous dialog is passed in, so a second offer is not confused with the first one
        // still registered as the latest.
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != previous);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String popup() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String text(Object screen, int id) {
        // Accepts either an Activity or a Dialog. Any other object fails the cast.
        View v = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    static void type(MainActivity a, String identifier, String password) {
        ((TextView) a.findViewById(R.id.usernameEditText)).setText(identifier);
        ((TextView) a.findViewById(R.id.passwordEditText)).setText(password);
        a.findViewById(R.id.loginButton).performClick();
    }

    /** Logs in on the screen and returns the started activity's intent. */
    static Intent logIn(MainActivity a, String identifier, String password) {
        type(a, identifier, password);
        return next(a);
    }

    /** Runs the main looper, clock included, until the activity finishes; returns what it started. */
    static Intent next(Activity a) {
        Ui.waitFor(() -> {
            // Each poll moves the clock 100 ms, so navigation that is posted with a delay still
            // runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return a.isFinishing();
        });
        // The result is null if the activity finished without starting anything.
        return shadowOf(a).getNextStartedActivity();
    }

    /** Unique digits: user "u" + digits, phone "09" + digits. */
    static String fresh() {
        // The remainder of nanoTime is padded to 9 digits. For example, 1234567 gives "001234567",
        // which makes the phone "09001234567" with 11 digits.
        return String.format("%09d", System.nanoTime() % 1_000_000_000L);
    }

    /** Registers a fresh user with password pass1234 on the backend; returns its digits. */
    static String newUser() throws Exception {
        String d = fresh();
        // A collision with an existing user fails here, not later in the test.
        assertEquals("success", Ui.api("register", "username", "u" + d, "phone", "09" + d, "password", "pass1234").getString("status"));
        return d;
    }
}
