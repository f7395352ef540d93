/*
 * Fetches the current user's badges and progress stats from a server and shows them in a
 * two-column grid. onCreate builds the views and an empty adapter, reads the user identifier from
 * login preferences, then starts the first load; the refresh button runs the same load again. Each
 * load sends a GET on a new thread, parses the JSON reply into BadgeItem objects, and posts either
 * the list and stats or an error message back to the UI thread. The screen switches between
 * loading text, error text and the grid by changing view visibility.
 */
package com.example.tarbiatbadani;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BadgesActivity extends AppCompatActivity {
    private static final String TAG = "BadgesActivity";
    private static final String BASE_URL = "https://api.example/api/";
    
    private TextView titleTextView;
    private TextView statsTextView;
    private TextView progressTextView;
    private RecyclerView badgesRecyclerView;
    private TextView loadingTextView;
    private TextView errorTextView;
    
    private String userIdentifier;
    /**
     * Replaced as a whole on the UI thread after each successful load, with the same list passed
     * to the adapter through updateBadges.
     */
    private List<BadgeItem> badgeList = new ArrayList<>();
    private BadgesAdapter badgesAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_badges);
        
        initializeViews();
        getUserInfo();
        loadBadges();
    }
    
    private void initializeViews() {
        titleTextView = findViewById(R.id.titleTextView);
        statsTextView = findViewById(R.id.statsTextView);
        progressTextView = findViewById(R.id.progressTextView);
        badgesRecyclerView = findViewById(R.id.badgesRecyclerView);
        loadingTextView = findViewById(R.id.loadingTextView);
        errorTextView = findViewById(R.id.errorTextView);
        
        // Set up RecyclerView with grid layout
        badgesRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        // The adapter starts with an empty list so the grid can be attached before the first
        // response arrives.
        badgesAdapter = new BadgesAdapter(new ArrayList<>());
        badgesRecyclerView.setAdapter(badgesAdapter);
        
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        // Each tap calls loadBadges again, which starts a further background request.
        findViewById(R.id.refreshButton).setOnClickListener(v -> loadBadges());
    }
    
    private void getUserInfo() {
        SharedPreferences prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
        // The "identifier" key is preferred and "saved_username" is the fallback. Both can be
        // missing, which leaves userIdentifier null.
        userIdentifier = prefs.getString("identifier", null);
        if (userIdentifier == null || userIdentifier.isEmpty()) {
            userIdentifier = prefs.getString("saved_username", null);
        }
    }
    
    private void loadBadges() {
        // Without an identifier no request is made and the error text is shown directly.
        if (userIdentifier == null || userIdentifier.isEmpty()) {
            showError("شناسه کاربر یافت نشد");
            return;
        }
        
        // Switches to the loading state before the thread starts.
        loadingTextView.setVisibility(android.view.View.VISIBLE);
        errorTextView.setVisibility(android.view.View.GONE);
        badgesRecyclerView.setVisibility(android.view.View.GONE);
        
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // Use GET request
                Uri.Builder uriBuilder = Uri.parse(BASE_URL + "get_user_badges.php").buildUpon();
                uriBuilder.appendQueryParameter("identifier", userIdentifier);
                
                URL url = new URL(uriBuilder.build().toString());
                
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                
                int responseCode = conn.getResponseCode();
                
                // Only code 200 uses the normal stream; other codes use the error stream, which
                // can be null and then reaches the else branch.
                InputStream inputStream = (responseCode == 200) ? conn.getInputStream() : conn.getErrorStream();
                
                if (inputStream != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    
                    String responseString = response.toString();
                    
                    // An empty body gets its own message. The return still runs finally, which
                    // disconnects and hides the loading text.
                    if (responseString.isEmpty()) {
                        runOnUiThread(() -> {
                            showError("پاسخ خالی از سرور دریافت شد");
                        });
                        return;
                    }
                    
                    // Parse JSON response
                    try {
                        JSONObject jsonResponse = new JSONObject(responseString);
                        String status = jsonResponse.optString("status", "");
                        
                        // On success, "badges" and "stats" are required: getJSONArray and
                        // getJSONObject throw if either is missing, which lands in the parse
                        // catch. Each badge field has a default: "" for text, "#3B82F6" for
                        // colour, 0 for the requirement, false for isEarned and null for earnedAt.
                        if ("success".equalsIgnoreCase(status)) {
                            JSONArray badgesArray = jsonResponse.getJSONArray("badges");
                            JSONObject stats = jsonResponse.getJSONObject("stats");
                            
                            // The list is filled off the UI thread and handed over in one step, so
                            // the adapter never sees a partly filled list.
                            List<BadgeItem> tempBadgeList = new ArrayList<>();
                            
                            for (int i = 0; i < badgesArray.length(); i++) {
                                JSONObject badgeObj = badgesArray.getJSONObject(i);
                                
                                BadgeItem badge = new BadgeItem();
                                badge.badgeId = badgeObj.optString("badge_id", "");
                                badge.badgeName = badgeObj.optString("badge_name", "");
                                badge.badgeDescription = badgeObj.optString("badge_description", "");
                                badge.badgeType = badgeObj.optString("badge_type", "");
                                badge.badgeIcon = badgeObj.optString("badge_icon", "");
                                badge.badgeImageUrl = badgeObj.optString("badge_image_url", "");
                                badge.badgeColor = badgeObj.optString("badge_color", "#3B82F6");
                                badge.requirementValue = badgeObj.optInt("requirement_value", 0);
                                badge.isEarned = badgeObj.optBoolean("is_earned", false);
                                badge.earnedAt = badgeObj.optString("earned_at", null);
                                
                                tempBadgeList.add(badge);
                            }
                            
                            // Extract stats
                            final int earnedCount = stats.optInt("earned_count", 0);
                            final int totalCount = stats.optInt("total_count", 0);
                            final double progressPercentage = stats.optDouble("progress_percentage", 0.0);
                            
                            runOnUiThread(() -> {
                                badgeList = tempBadgeList;
                                badgesAdapter.updateBadges(tempBadgeList);
                                badgesRecyclerView.setVisibility(android.view.View.VISIBLE);
                                loadingTextView.setVisibility(android.view.View.GONE);
                                
                                // Update stats
                                statsTextView.setText(String.format("شما %d از %d Badge را دریافت کرده\u200cاید", 
                                    earnedCount, totalCount));
                                progressTextView.setText(String.format("%.1f%%", progressPercentage));
                            });
                            
                        } else {
                            // A non-success status shows the server's "message", or a fixed
                            // default when that key is absent.
                            String message = jsonResponse.optString("message", "خطا در دریافت Badgeها");
                            runOnUiThread(() -> showError(message));
                        }
                        
                    } catch (Exception e) {
                        // Malformed JSON or a missing required key is logged and shown as a
                        // processing error.
                        Log.e(TAG, "Error parsing JSON: " + e.getMessage());
                        runOnUiThread(() -> {
                            showError("خطا در پردازش پاسخ سرور");
                        });
                    }
                } else {
                    runOnUiThread(() -> {
                        showError("خطا در ارتباط با سرور");
                    });
                }
                
            } catch (Exception e) {
                // Network and I/O failures, including a connect or read timeout after 10 s, show
                // the connection error.
                Log.e(TAG, "Error loading badges: " + e.getMessage());
                runOnUiThread(() -> {
                    showError("خطا در ارتباط با سرور");
                });
            } finally {
                // finally runs on every path, so its runnable is queued after any result runnable
                // and the loading text ends up hidden.
                if (conn != null) conn.disconnect();
                runOnUiThread(() -> {
                    loadingTextView.setVisibility(android.view.View.GONE);
                });
            }
        }).start();
    }
    
    /**
     * The error state hides the grid and the loading text but leaves the adapter's data in place;
     * a later successful load shows the grid again.
     */
    private void showError(String message) {
        errorTextView.setText(message);
        errorTextView.setVisibility(android.view.View.VISIBLE);
        badgesRecyclerView.setVisibility(android.view.View.GONE);
        loadingTextView.setVisibility(android.view.View.GONE);
    }
    
    // Badge item class
    public static class BadgeItem {
        /**
         * Plain data holder filled field by field from one JSON badge object in loadBadges; every
         * field is public and mutable.
         */
        public String badgeId;
        public String badgeName;
        public String badgeDescription;
        public String badgeType;
        public String badgeIcon;
        public String badgeImageUrl;
        public String badgeColor;
        public int requirementValue;
        public boolean isEarned;
        public String earnedAt;
    }
}
