/*
 * Drives the questionnaire flow under Robolectric against the backend started before each test.
 * Home shows a prompt dialog; accepting it starts BREQ3 for a result, and BREQ3 chains into ESES
 * with the result forwarded back to home. Only after both are submitted does the backend clear the
 * status and home enable its workout button. answerAndSubmit builds the activity from a given
 * intent, taps one option on each of the first count questions and submits, so each test chooses
 * how complete the answers are. The other tests cover a cancelled questionnaire being asked for
 * again, and refusal of partial answers and of an unknown user.
 */
package com.example.tarbiatbadani;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.example.tarbiatbadani.HomeActivityTest.freshUser;
import static com.example.tarbiatbadani.HomeActivityTest.login;
import static com.example.tarbiatbadani.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class QuestionnaireActivityTest {
    @Before
    public void setUp() {
        // Each test relies on the backend answering both the app's requests and the Ui.api calls
        // made here.
        backend.Backend.start();
    }

    /** Picks the last option of the first {@code count} questions and presses submit. */
    private static QuestionnaireActivity answerAndSubmit(Intent intent, int count) {
        // setup() runs create, start and resume, so the question cards already exist when the loop
        // clicks them.
        QuestionnaireActivity q = Robolectric.buildActivity(QuestionnaireActivity.class, intent).setup().get();
        ViewGroup cards = q.findViewById(R.id.questionsContainer);
        for (int i = 0; i < count; i++) {
            // Depends on the card layout: the card's first child holds the option group as its
            // second child. If that nesting changes, this cast chain fails.
            ViewGroup options = (ViewGroup) ((ViewGroup) ((ViewGroup) cards.getChildAt(i)).getChildAt(0)).getChildAt(1);
            // The last option is as good an answer as any; only that each question has one chosen
            // matters.
            options.getChildAt(options.getChildCount() - 1).performClick();
        }
        q.findViewById(R.id.submitButton).performClick();
        return q;
    }

    @Test
    public void freshUserAnswersBreq3ThenEsesAndHomeUnlocks() throws Exception {
        String u = freshUser(false);
        login(u);
        // Granted up front, since home otherwise requests this permission on setup (see
        // StepCounterTest).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home learns in the background that a questionnaire is owed; waitFor pumps the main
        // looper until the prompt dialog appears.
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        View start = home.findViewById(R.id.startWorkoutProgramButton);
        // The workout button stays disabled while the questionnaire is owed.
        assertFalse(start.isEnabled());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click, so the started activity can be read.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult first = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1001, first.requestCode);
        assertEquals("BREQ3", first.intent.getStringExtra("questionnaire_type"));

        // 24 answers lets BREQ3 submit and finish, which triggers the chain to ESES.
        QuestionnaireActivity breq3 = answerAndSubmit(first.intent, 24);
        Ui.waitFor(breq3::isFinishing);
        Intent chained = shadowOf(breq3).getNextStartedActivity();
        assertEquals("ESES", chained.getStringExtra("questionnaire_type"));
        // With FLAG_ACTIVITY_FORWARD_RESULT, ESES's result goes to home under BREQ3's request
        // code. That is why the result below is delivered with first.requestCode.
        assertTrue((chained.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);

        QuestionnaireActivity eses = answerAndSubmit(chained, 10);
        Ui.waitFor(eses::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(eses).getResultCode());
        assertFalse(Ui.api("check_questionnaire_status", "identifier", u).getBoolean("needs_questionnaire"));
        // Robolectric does not route results back by itself, so the result is handed to home by
        // hand.
        home.onActivityResult(first.requestCode, shadowOf(eses).getResultCode(), null);
        assertTrue(start.isEnabled());
    }

    @Test
    public void aQuestionnaireLeftUnfinishedIsAskedForAgain() throws Exception {
        login(freshUser(false));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog first = ShadowDialog.getLatestDialog();
        ((AlertDialog) first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pause, cancelled result, resume: this mimics backing out of the questionnaire and
        // returning to home, which must prompt again.
        home.pause();
        home.get().onActivityResult(1001, Activity.RESULT_CANCELED, null);
        home.resume();
        Ui.waitFor(() -> {
            // idleFor advances the looper clock 100 ms per round, so delayed posts such as a
            // re-shown dialog get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing();
        });
        assertFalse(home.get().findViewById(R.id.startWorkoutProgramButton).isEnabled());
    }

    @Test
    public void refusesIncompleteAnswersAndShowsServerErrors() {
        // A name made unique by the clock is not registered, so the backend refuses the
        // submission.
        login("nobody" + System.nanoTime());
        Intent intent = new Intent().putExtra("questionnaire_type", "ESES").putExtra("needs_eses", true);
        // 9 of ESES's 10 questions answered: refused on the device, with submit left enabled.
        QuestionnaireActivity q = answerAndSubmit(intent, 9);
        assertEquals("لطفاً به تمام سوالات پاسخ دهید.", text(q, R.id.errorTextView));
        assertEquals(View.VISIBLE, q.findViewById(R.id.errorTextView).getVisibility());
        assertTrue(q.findViewById(R.id.submitButton).isEnabled());

        q = answerAndSubmit(intent, 10);
        View submit = q.findViewById(R.id.submitButton);
        // Submit is disabled while the request is in flight and re-enabled when the server's error
        // comes back.
        assertFalse(submit.isEnabled());
        Ui.waitFor(submit::isEnabled);
        assertEquals("کاربر یافت نشد", text(q, R.id.errorTextView));
        assertFalse(q.isFinishing());
    }
}
