/*
 * Robolectric tests for the change-password screen. The first opens it from the profile menu,
 * changes the password and proves through the login API that only the new one works. The second
 * shows that empty, mismatched and wrong-current inputs are refused and the old password keeps
 * working.
 */
package com.example.tarbiatbadani;

import static com.example.tarbiatbadani.ProfileActivityTest.PW;
import static com.example.tarbiatbadani.Ui.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {
    @Before
    public void setUp() {
        backend.Backend.start();
    }

    /**
     * Fills the current, new and confirm fields and taps change. It does not wait, so callers wait
     * for any server answer themselves.
     */
    private static void change(ChangePasswordActivity a, String current, String password, String confirm) {
        ((TextView) a.findViewById(R.id.currentPasswordEditText)).setText(current);
        ((TextView) a.findViewById(R.id.newPasswordEditText)).setText(password);
        ((TextView) a.findViewById(R.id.confirmPasswordEditText)).setText(confirm);
        a.findViewById(R.id.changeButton).performClick();
    }

    @Test
    public void profileMenuChangesThePasswordUsedAtLogin() throws Exception {
        String u = ProfileActivityTest.newUser();
        Intent intent = ProfileActivityTest.menu(ProfileActivityTest.open(null), R.id.menu_change_password);
        // The profile menu passes the logged-in username as the identifier extra.
        assertEquals(u, intent.getStringExtra("identifier"));
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        change(a, PW, "newpass99", "newpass99");
        Ui.waitFor(a::isFinishing);
        assertEquals("رمز عبور با موفقیت تغییر کرد", ShadowToast.getTextOfLatestToast());
        assertEquals("success", api("login", "identifier", u, "password", "newpass99").getString("status"));
        assertEquals("error", api("login", "identifier", u, "password", PW).getString("status"));
    }

    @Test
    public void refusalsLeaveThePasswordUnchanged() throws Exception {
        String u = ProfileActivityTest.newUser();
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class,
                new Intent().putExtra("identifier", u)).setup().get();
        // The empty and mismatch cases are refused locally and synchronously, and the button stays
        // enabled.
        change(a, PW, "", "");
        assertEquals(a.getString(R.string.empty_fields), ShadowToast.getTextOfLatestToast());
        change(a, PW, "newpass99", "newpass98");
        assertEquals(a.getString(R.string.password_mismatch), ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.changeButton).isEnabled());
        // A wrong current password is refused by the server, so the toast arrives later. The
        // activity stays open and the old password still logs in.
        change(a, "wrong", "newpass99", "newpass99");
        Ui.waitFor(() -> "رمز عبور فعلی اشتباه است".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertEquals("success", api("login", "identifier", u, "password", PW).getString("status"));
    }
}
