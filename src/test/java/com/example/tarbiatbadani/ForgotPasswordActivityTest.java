/*
 * Robolectric tests for password reset by SMS code. Standard output is copied into a buffer during
 * each test, so the code the backend prints for a phone can be read back and typed into the
 * screen. One test runs the whole path from the login screen to logging in with the new password.
 * The other covers an unknown phone, a mismatch, a wrong code and the resend wait.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {
    /**
     * The real stream is kept so output still reaches the console and can be restored after each
     * test.
     */
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream sms = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        Backend.start();
        // Every byte goes to both the console and the buffer that code() searches. Autoflush keeps
        // the console output timely.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                sms.write(b);
            }
        }, true));
    }

    @After
    public void restoreOut() {
        System.setOut(out);
    }

    @Test
    public void resetFromLogInScreenWithSmsCodeThenLogIn() throws Exception {
        // The returned digits d identify a user "u"+d with phone "09"+d and password pass1234, as
        // the login check in the second test relies on.
        String d = MainActivityTest.newUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.forgotPasswordButton).performClick();
        ForgotPasswordActivity f = Robolectric.buildActivity(ForgotPasswordActivity.class, MainActivityTest.next(main)).setup().get();
        send(f, "09" + d);
        assertEquals(f.getString(R.string.code_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, f.findViewById(R.id.verificationCard).getVisibility());
        verify(f, code("09" + d), "newpass1", "newpass1");
        // A successful reset starts the login screen with a success toast, and the new password
        // then leads to Home.
        MainActivity login = Robolectric.buildActivity(MainActivity.class, MainActivityTest.next(f)).setup().get();
        assertEquals("رمز عبور با موفقیت تغییر کرد", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeActivity.class.getName(),
                MainActivityTest.logIn(login, "u" + d, "newpass1").getComponent().getClassName());
    }

    @Test
    public void resetRefusesUnknownPhoneMismatchAndWrongCodeAndWaitsToResend() throws Exception {
        ForgotPasswordActivity f = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        // Digits from fresh() have no account, so the server refuses and the code card stays
        // hidden.
        send(f, "09" + MainActivityTest.fresh());
        assertEquals("کاربری با این شماره تلفن یافت نشد", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, f.findViewById(R.id.verificationCard).getVisibility());
        String d = MainActivityTest.newUser();
        send(f, "09" + d);
        String code = code("09" + d);
        verify(f, code, "newpass1", "newpass2");
        assertEquals(f.getString(R.string.password_mismatch), ShadowToast.getTextOfLatestToast());
        // Picks a six-digit value guaranteed to differ from the real code, so the wrong-code case
        // can never match by chance.
        verify(f, code.equals("000000") ? "111111" : "000000", "newpass1", "newpass1");
        // The toast joins the local invalid-code text and the server's message on a second line.
        assertEquals(f.getString(R.string.invalid_code) + "\nکد وارد شده نادرست است", ShadowToast.getTextOfLatestToast());
        assertFalse(f.isFinishing());
        assertEquals("success", Ui.api("login", "identifier", "u" + d, "password", "pass1234").getString("status"));
        View resend = f.findViewById(R.id.resendCodeButton);
        // Resend stays disabled after a send. Advancing the main looper 61 seconds re-enables it
        // and restores its label.
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(resend.isEnabled());
        assertEquals(f.getString(R.string.resend_code), ((TextView) resend).getText().toString());
    }

    private static void send(ForgotPasswordActivity f, String phone) {
        ((TextView) f.findViewById(R.id.phoneEditText)).setText(phone);
        f.findViewById(R.id.sendCodeButton).performClick();
        // Re-enabling of the send button marks that the request has finished and its toast has
        // been shown.
        Ui.waitFor(() -> f.findViewById(R.id.sendCodeButton).isEnabled());
    }

    private static void verify(ForgotPasswordActivity f, String code, String password, String confirm) {
        ((TextView) f.findViewById(R.id.codeEditText)).setText(code);
        ((TextView) f.findViewById(R.id.newPasswordEditText)).setText(password);
        ((TextView) f.findViewById(R.id.confirmPasswordEditText)).setText(confirm);
        f.findViewById(R.id.verifyCodeButton).performClick();
        Ui.waitFor(() -> f.findViewById(R.id.verifyCodeButton).isEnabled());
    }

    /** The code the backend "texted" to the phone, read from its log. */
    private String code(String phone) {
        // Searches everything printed so far and returns the first code logged for that phone. It
        // fails the test if none was printed.
        Matcher m = Pattern.compile("reset code for " + phone + ": (\\d+)").matcher(sms.toString());
        assertTrue(m.find());
        return m.group(1);
    }
}
