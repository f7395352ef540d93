/*
 * Tests the IQ flow that starts from the profile screen. One button opens the external test page.
 * The other starts IQScoreActivity for a result with request code 1001; submitting a number there
 * saves it in "login_prefs" with today's date and on the backend, and the profile shows it once
 * the result comes back. A second test checks that empty and non-numeric input is refused with a
 * toast and the submit button stays enabled.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IQScoreActivityTest {
    @Before
    public void setUp() {
        backend.Backend.start();
    }

    private static void submit(IQScoreActivity a, String score) {
        ((TextView) a.findViewById(R.id.scoreEditText)).setText(score);
        a.findViewById(R.id.submitScoreButton).performClick();
    }

    @Test
    public void profileOpensTheTestAndShowsTheSubmittedScore() throws Exception {
        String u = ProfileActivityTest.newUser();
        ProfileActivity p = ProfileActivityTest.open(null);
        p.findViewById(R.id.startIQTestButton).performClick();
        // Runs anything the click posted on the main looper before the started intent is read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent web = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://ucheck.ir/survey-templates/wechsler-intelligence-scale/", web.getDataString());

        p.findViewById(R.id.submitIQScoreButton).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        ShadowActivity.IntentForResult request = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(1001, request.requestCode);
        // The score screen is built from the exact intent the profile asked for, just as the
        // system would deliver it.
        IQScoreActivity a = Robolectric.buildActivity(IQScoreActivity.class, request.intent).setup().get();
        submit(a, "115");
        Ui.waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        SharedPreferences prefs = a.getSharedPreferences("login_prefs", 0);
        assertEquals("115", prefs.getString("iq_score", null));
        // The date is stored in ISO form, which is the same as LocalDate.toString().
        assertEquals(LocalDate.now().toString(), prefs.getString("iq_score_date", null));
        assertEquals("115", Ui.api("get_profile", "identifier", u).getJSONObject("profile").getString("iq_score"));

        // The container stays hidden until the result arrives. receiveResult hands RESULT_OK to
        // the profile's onActivityResult, which shows the score.
        assertEquals(View.GONE, p.findViewById(R.id.iqScoreContainer).getVisibility());
        shadowOf(p).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, p.findViewById(R.id.iqScoreContainer).getVisibility());
        assertEquals("115", Ui.text(p, R.id.iqScoreTextView));
    }

    @Test
    public void emptyOrNonNumericScoreIsRefusedWithoutRequest() throws Exception {
        ProfileActivityTest.newUser();
        IQScoreActivity a = Robolectric.buildActivity(IQScoreActivity.class).setup().get();
        submit(a, "");
        // Empty input gets the shared empty_fields string. Input with a letter, such as "12a",
        // gets its own message.
        assertEquals(a.getString(R.string.empty_fields), ShadowToast.getTextOfLatestToast());
        submit(a, "12a");
        assertEquals("لطفاً یک عدد معتبر وارد کنید", ShadowToast.getTextOfLatestToast());
        // The button is still enabled, consistent with no request having been sent for either
        // input.
        assertTrue(a.findViewById(R.id.submitScoreButton).isEnabled());
    }
}
