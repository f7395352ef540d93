/*
 * Checks the ranking screen reached from home. After a workout with a huge score is saved, the
 * logged-in user must rank first, the own-rank card must show rank and score, and list rows must
 * render rank, medal, name, score and workout count. The second test opens the screen with no
 * login and expects the server's refusal as a toast, with the rank card left hidden.
 */
package com.example.tarbiatbadani;

import static com.example.tarbiatbadani.Ui.api;
import static com.example.tarbiatbadani.DashboardActivityTest.fromHome;
import static com.example.tarbiatbadani.DashboardActivityTest.login;
import static com.example.tarbiatbadani.Ui.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RankingActivityTest {
    @Before
    public void setUp() {
        backend.Backend.start();
    }

    /**
     * Joins the row's five texts with single spaces. findViewHolderForAdapterPosition returns null
     * until the row is bound, so callers wait for it first.
     */
    private static String row(RecyclerView list, int position) {
        View v = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) v.findViewById(R.id.rankTextView)).getText() + " " + ((TextView) v.findViewById(R.id.medalTextView)).getText()
                + " " + ((TextView) v.findViewById(R.id.usernameTextView)).getText() + " " + ((TextView) v.findViewById(R.id.scoreTextView)).getText()
                + " " + ((TextView) v.findViewById(R.id.workoutsTextView)).getText();
    }

    @Test
    public void homeOpensRankingWithTheListAndTheUsersOwnRank() throws Exception {
        String user = login("2017-01-01");
        // A score of 2000000000 sits just under Integer.MAX_VALUE, so this user outranks every
        // other user the shared backend may hold.
        api("save_workout", "identifier", user, "score", 2000000000, "duration_minutes", 5);
        RankingActivity a = fromHome(R.id.viewRankingButton, RankingActivity.class);

        Ui.waitFor(() -> a.findViewById(R.id.currentUserRankCard).getVisibility() == View.VISIBLE);
        assertEquals("رتبه شما: 1  |  امتیاز: 2000000000", text(a, R.id.currentUserRankTextView));
        RecyclerView list = a.findViewById(R.id.rankingRecyclerView);
        // Waiting for position 1 ensures at least two rows are bound before both are read.
        Ui.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        assertEquals("1 🥇 " + user + " 2000000000 امتیاز 1 تمرین", row(list, 0));
        // Four chars cover "2", a space and the medal, which takes two UTF-16 chars as a surrogate
        // pair. The rest of the row depends on whichever user is second.
        assertEquals("2 🥈", row(list, 1).substring(0, 4));
    }

    @Test
    public void refusedRequestShowsTheServersMessageAndNoRank() {
        // No login in this test, so the server refuses the ranking request.
        RankingActivity a = Robolectric.buildActivity(RankingActivity.class).setup().get();
        Ui.waitFor(() -> "کاربر یافت نشد".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, a.findViewById(R.id.currentUserRankCard).getVisibility());
    }
}
