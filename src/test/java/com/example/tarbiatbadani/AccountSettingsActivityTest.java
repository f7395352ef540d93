/*
 * Robolectric tests for the account settings screen, run against the backend started before each
 * test. One test opens the screen from the profile menu, renames the account and checks the logout
 * plus the login effect on the server. The other checks that local and server refusals leave the
 * activity open and the login state untouched.
 */
package com.example.tarbiatbadani;

import static com.example.tarbiatbadani.Ui.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsActivityTest {
    @Before
    public void setUp() {
        backend.Backend.start();
    }

    /**
     * Fills the username and phone fields and taps save, then returns the same activity so a build
     * call can be wrapped inline.
     */
    private static AccountSettingsActivity save(AccountSettingsActivity a, String username, String phone) {
        ((TextView) a.findViewById(R.id.usernameEditText)).setText(username);
        ((TextView) a.findViewById(R.id.phoneEditText)).setText(phone);
        a.findViewById(R.id.saveButton).performClick();
        return a;
    }

    @Test
    public void profileMenuRenamesTheAccountAndLogsOut() throws Exception {
        String u = ProfileActivityTest.newUser();
        Intent intent = ProfileActivityTest.menu(ProfileActivityTest.open(null), R.id.menu_edit_account);
        // The new name is the old one plus "n", and the phone is left empty.
        AccountSettingsActivity a = save(Robolectric.buildActivity(AccountSettingsActivity.class, intent).setup().get(), u + "n", "");
        // Saving finishes asynchronously, so the test polls until the activity finishes before
        // reading its next intent.
        Ui.waitFor(a::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = a.getSharedPreferences("login_prefs", 0);
        // The default of true means this assertion passes only if the flag was explicitly written
        // false.
        assertFalse(prefs.getBoolean("is_logged_in", true));
        assertNull(prefs.getString("saved_username", null));
        // The same password now logs in under the new name, and the old name is rejected by the
        // server.
        assertEquals(u + "n", api("login", "identifier", u + "n", "password", ProfileActivityTest.PW).getString("username"));
        assertEquals("error", api("login", "identifier", u, "password", ProfileActivityTest.PW).getString("status"));
    }

    @Test
    public void refusalsKeepTheUserLoggedIn() throws Exception {
        String u = ProfileActivityTest.newUser();
        AccountSettingsActivity a = Robolectric.buildActivity(AccountSettingsActivity.class,
                new Intent().putExtra("identifier", u)).setup().get();
        // Both fields empty is refused locally with a prompt text. A nine-digit phone is refused
        // as invalid, and neither case disables the save button.
        save(a, "", "");
        assertEquals("نام کاربری یا شماره تلفن جدید را وارد کنید", ShadowToast.getTextOfLatestToast());
        save(a, "", "091234567");
        assertEquals("شماره تلفن نامعتبر است", ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.saveButton).isEnabled());
        // "demo" is a name the backend already holds, so this refusal comes from the server and
        // arrives later, hence the wait. The activity must stay open and the saved username must
        // be unchanged.
        save(a, "demo", "");
        Ui.waitFor(() -> "این نام کاربری یا شماره تلفن قبلاً ثبت شده است".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertEquals(u, a.getSharedPreferences("login_prefs", 0).getString("saved_username", null));
    }
}
