/*
 * Shows the user ranking loaded once in onCreate. A worker thread sends a GET with the saved
 * identifier. On success it turns the reply's "ranking" array into a list and, on the UI thread,
 * swaps it into the shared ranking list that the inner adapter reads. It then fills the
 * current-user card if the reply includes one. A failure reply or an exception only shows a toast.
 */
package com.example.tarbiatbadani;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class RankingActivity extends BaseScreenActivity {
    private static final String TAG = "RankingActivity";
    /**
     * Read by the adapter and replaced only on the UI thread, so binding never sees a half-filled
     * list.
     */
    private final List<JSONObject> ranking = new ArrayList<>();
    private RecyclerView rankingRecyclerView;
    private View currentUserRankCard;
    private TextView currentUserRankTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);
        setupFullscreen();

        rankingRecyclerView = findViewById(R.id.rankingRecyclerView);
        currentUserRankCard = findViewById(R.id.currentUserRankCard);
        currentUserRankTextView = findViewById(R.id.currentUserRankTextView);
        rankingRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        rankingRecyclerView.setAdapter(new RankingAdapter());

        findViewById(R.id.backButton).setOnClickListener(v -> finishWithAnim());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishWithAnim();
            }
        });
        loadRanking(getSharedPreferences("login_prefs", MODE_PRIVATE).getString("identifier", ""));
    }

    private void loadRanking(String identifier) {
        new Thread(() -> {
            try {
                Uri uri = Uri.parse("https://backend.example/api/get_ranking.php").buildUpon()
                        .appendQueryParameter("identifier", identifier).build();
                // Null params makes callApi send a GET with the identifier in the query string.
                JSONObject json = callApi(uri.toString(), null);
                // On a failure reply the list stays as it was and only the message is shown.
                if (!isSuccess(json)) {
                    String message = json.optString("message", "خطا در دریافت رتبه‌بندی");
                    runOnUiThread(() -> toast(message));
                    return;
                }
                JSONArray array = json.optJSONArray("ranking");
                List<JSONObject> items = new ArrayList<>();
                // A missing array gives an empty ranking. An element that is not an object throws,
                // and the catch below reports it as a server error.
                for (int i = 0; array != null && i < array.length(); i++) items.add(array.getJSONObject(i));
                JSONObject me = json.optJSONObject("current_user");
                runOnUiThread(() -> {
                    ranking.clear();
                    ranking.addAll(items);
                    rankingRecyclerView.getAdapter().notifyDataSetChanged();
                    // The card is only ever made visible here; a reply without current_user leaves
                    // it as it is.
                    if (me != null) {
                        currentUserRankTextView.setText("رتبه شما: " + me.optInt("rank") + "  |  امتیاز: " + me.optString("total_score", "0"));
                        currentUserRankCard.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Error loading ranking: " + e.getMessage());
                runOnUiThread(() -> toast("خطا در ارتباط با سرور"));
            }
        }).start();
    }

    /**
     * An inner class so it can read the activity's ranking list directly.
     */
    private class RankingAdapter extends RecyclerView.Adapter<RankingAdapter.Holder> {
        class Holder extends RecyclerView.ViewHolder {
            final TextView rank, medal, username, score, workouts;

            Holder(View v) {
                super(v);
                rank = v.findViewById(R.id.rankTextView);
                medal = v.findViewById(R.id.medalTextView);
                username = v.findViewById(R.id.usernameTextView);
                score = v.findViewById(R.id.scoreTextView);
                workouts = v.findViewById(R.id.workoutsTextView);
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ranking, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder h, int position) {
            JSONObject item = ranking.get(position);
            // Falls back to the row position when the server gives no rank, so the fifth row shows
            // 5.
            int rank = item.optInt("rank", position + 1);
            h.rank.setText(String.valueOf(rank));
            h.medal.setText(rank == 1 ? "🥇" : rank == 2 ? "🥈" : rank == 3 ? "🥉" : "");
            // Only ranks 1 to 3 get a medal; any other rank, including 0 or a negative value,
            // hides the medal view.
            h.medal.setVisibility(rank >= 1 && rank <= 3 ? View.VISIBLE : View.GONE);
            h.username.setText(item.optString("username"));
            // A missing score shows as 0, and a missing workout count does too, through optInt's
            // default.
            h.score.setText(item.optString("total_score", "0") + " امتیاز");
            h.workouts.setText(item.optInt("workouts_count") + " تمرین");
        }

        @Override
        public int getItemCount() {
            return ranking.size();
        }
    }
}
