/*
 * Robolectric tests for the badges grid. The first reaches it from Home's button, checks the
 * earned count, percentage, grid shape and per-badge look, then saves another workout and
 * refreshes. The second checks the error shown for a missing and an unknown identifier.
 */
package com.example.tarbiatbadani;

import static com.example.tarbiatbadani.Ui.api;
import static com.example.tarbiatbadani.DashboardActivityTest.fromHome;
import static com.example.tarbiatbadani.DashboardActivityTest.login;
import static com.example.tarbiatbadani.Ui.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BadgesActivityTest {
    @Before
    public void setUp() {
        backend.Backend.start();
    }

    /** Name and whether the earned mark shows, for the badge at a grid position. */
    private static String badge(RecyclerView grid, int position) {
        // The view holder is null until that position is laid out, which is why callers wait for
        // it first. The result also appends the item's alpha, for example "name true 1.0".
        View v = grid.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) v.findViewById(R.id.badgeNameTextView)).getText() + " "
                + (v.findViewById(R.id.earnedBadge).getVisibility() == View.VISIBLE) + " " + v.getAlpha();
    }

    @Test
    public void homeOpensBadgesGridWithEarnedAndUnearnedBadgesAndRefresh() throws Exception {
        String user = login("2017-01-01");
        // One workout with score 100 earns the first badge only.
        api("save_workout", "identifier", user, "score", 100, "duration_minutes", 3);
        BadgesActivity a = fromHome(R.id.viewBadgesButton, BadgesActivity.class);

        RecyclerView grid = a.findViewById(R.id.badgesRecyclerView);
        // The grid is shown only after data loads, and position 1 must be bound before badge() can
        // read it.
        Ui.waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.findViewHolderForAdapterPosition(1) != null);
        assertEquals("شما 1 از 5 Badge را دریافت کرده\u200cاید", text(a, R.id.statsTextView));
        // One of five badges earned gives 1/5 = 20.0%.
        assertEquals("20.0%", text(a, R.id.progressTextView));
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(5, grid.getAdapter().getItemCount());
        assertEquals("اولین قدم true 1.0", badge(grid, 0));
        // An unearned badge hides the earned mark and is drawn at alpha 0.4.
        assertEquals("ورزشکار پرتلاش false 0.4", badge(grid, 1));

        // A second workout with score 500 brings the count to 2 of 5, or 40.0%, once refresh
        // reloads from the server.
        api("save_workout", "identifier", user, "score", 500, "duration_minutes", 3);
        a.findViewById(R.id.refreshButton).performClick();
        Ui.waitFor(() -> text(a, R.id.statsTextView).startsWith("شما 2 از 5"));
        assertEquals("40.0%", text(a, R.id.progressTextView));
    }

    @Test
    public void missingOrUnknownUserShowsAnError() {
        // With no identifier in login_prefs, the error shows synchronously, so no wait is needed.
        BadgesActivity a = Robolectric.buildActivity(BadgesActivity.class).setup().get();
        assertEquals("شناسه کاربر یافت نشد", text(a, R.id.errorTextView));

        // commit writes synchronously, so the next activity built reads "nobody". The server
        // answers with an error and the grid is hidden.
        RuntimeEnvironment.getApplication().getSharedPreferences("login_prefs", 0).edit().putString("identifier", "nobody").commit();
        BadgesActivity b = Robolectric.buildActivity(BadgesActivity.class).setup().get();
        Ui.waitFor(() -> b.findViewById(R.id.errorTextView).getVisibility() == View.VISIBLE);
        assertEquals("کاربر یافت نشد", text(b, R.id.errorTextView));
        assertEquals(View.GONE, b.findViewById(R.id.badgesRecyclerView).getVisibility());
    }
}
