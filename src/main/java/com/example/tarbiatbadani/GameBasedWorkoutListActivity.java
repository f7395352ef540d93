/*
 * Shows the list of game-based workouts that fits the logged-in user's age group, and lets the
 * user sort it or open a workout. onCreate sets up the window, views and listeners, then
 * determineUserCategory reads a stored identifier. A background thread fetches the profile, works
 * out the age from birth_date and sets userCategory on the UI thread. loadWorkouts then runs a
 * second thread that asks WorkoutAPIHelper for that category and shows either the list or an empty
 * state. The fields workouts, adapter and userCategory are shared across these steps. They are
 * only assigned on the UI thread, and sorting swaps in a reordered copy with a fresh adapter.
 */
package com.example.tarbiatbadani;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Not reusable: it depends on the login_prefs keys, the profile endpoint and the layout ids it
 * binds.
 */
public class GameBasedWorkoutListActivity extends AppCompatActivity {

    private MaterialButton backButton;
    private MaterialButton sortButton;
    private TextView titleTextView;
    private TextView categoryTextView;
    private RecyclerView workoutRecyclerView;
    private LinearLayout emptyStateLayout;
    private TextView emptyStateTextView;

    /**
     * Stays null until the first loadWorkouts callback runs. It is then replaced as a whole list
     * by loading, sorting and removeSorting, never changed in place.
     */
    private List<GameBasedWorkout> workouts;
    /**
     * Rebuilt each time the list changes instead of being notified. updateAdapter depends on it
     * being non-null to know that a list has been shown.
     */
    private WorkoutListAdapter adapter;
    /**
     * Only "children" and "seniors" trigger a workout fetch. "adults" and "none" always end in the
     * empty state with different messages.
     */
    private String userCategory; // "children", "seniors", "adults" or "none"
    private String currentSortType = "none"; // "none", "time", "difficulty"

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initializeViews must run before setupClickListeners and
        // determineUserCategory, because both use the view fields it fills.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_based_workout_list);

        setupFullscreen();
        initializeViews();
        setupClickListeners();
        setupBackPressedCallback();
        determineUserCategory();
    }

    private void setupFullscreen() {
        // On API 30 and later, the insets controller hides the status and navigation bars, and a
        // swipe shows them only for a moment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // Older versions have no insets controller, so FLAG_LAYOUT_NO_LIMITS lets the layout
            // extend under the system bars instead.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            );
        }
    }

    private void initializeViews() {
        backButton = findViewById(R.id.backButton);
        sortButton = findViewById(R.id.sortButton);
        titleTextView = findViewById(R.id.titleTextView);
        categoryTextView = findViewById(R.id.categoryTextView);
        workoutRecyclerView = findViewById(R.id.workoutRecyclerView);
        emptyStateLayout = findViewById(R.id.emptyStateLayout);
        emptyStateTextView = findViewById(R.id.emptyStateTextView);
    }

    /**
     * Picks where the age comes from. With a stored identifier it goes to the network path;
     * without one it falls back to the children list at once.
     */
    private void determineUserCategory() {
        // Get the logged-in user's identifier from SharedPreferences
        SharedPreferences prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
        // Keys are tried in order: saved_username, then identifier, then username. An empty string
        // counts as missing, so the next key is tried.
        String identifier = prefs.getString("saved_username", null);
        
        if (identifier == null || identifier.isEmpty()) {
            identifier = prefs.getString("identifier", null);
            if (identifier == null || identifier.isEmpty()) {
                identifier = prefs.getString("username", null);
            }
        }
        
        if (identifier != null && !identifier.isEmpty()) {
            // Load profile from API to get birth_date
            loadProfileAndDetermineCategory(identifier);
        } else {
            // No logged-in user: ask to log in
            userCategory = "children"; // Default fallback
            // Title and login prompt set here are replaced by loadWorkouts' own loading text and
            // then by the count or not-found text.
            titleTextView.setText("برنامه‌های تمرینی");
            categoryTextView.setText("لطفاً ابتدا وارد شوید");
            
            // Load workouts with default category
            loadWorkouts();
            setupRecyclerView();
        }
    }
    
    /**
     * All three outcomes (success, a status other than success, an exception) set userCategory and
     * then call loadWorkouts on the UI thread, so the screen always moves on.
     */
    private void loadProfileAndDetermineCategory(String identifier) {
        // Placeholder shown while the profile request is in flight. The UI callback replaces it.
        categoryTextView.setText("در حال بررسی...");
        
        // Network work runs off the main thread because Android throws
        // NetworkOnMainThreadException for blocking network calls there. Views are touched only
        // through runOnUiThread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // Uri.Builder percent-encodes the identifier, so spaces or non-ASCII characters in
                // a username stay a valid query value.
                Uri.Builder uriBuilder = new Uri.Builder()
                        .scheme("https")
                        .authority("fitness-api.example")
                        .appendPath("api")
                        .appendPath("get_profile.php")
                        .appendQueryParameter("identifier", identifier);
                
                URL url = new URL(uriBuilder.build().toString());
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Ten-second connect and read limits. When one is hit, the exception lands in the
                // catch block, which falls back to the saved birth date.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setUseCaches(false);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "TarbiatBadani/1.0 (Android)");
                
                // getResponseCode sends the request and waits for the status line. The body is
                // read afterwards from the matching stream.
                int responseCode = conn.getResponseCode();
                
                java.io.InputStream is;
                // Non-2xx replies are read from the error stream, so a JSON error body still
                // parses. Its status is then not success, which takes the saved-birth-date branch.
                if (responseCode >= 200 && responseCode < 300) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }
                
                // getErrorStream can return null when the server sent no body. Throwing sends that
                // case to the same fallback as a network failure.
                if (is == null) {
                    throw new Exception("No response from server");
                }
                
                java.io.BufferedReader rd = new java.io.BufferedReader(
                        new java.io.InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine strips line breaks. Joining the lines without them is harmless for
                // JSON.
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                rd.close();
                
                String responseBody = sb.toString();
                // A body that is not JSON, such as an HTML error page, throws a JSONException here
                // and ends in the catch fallback.
                JSONObject jsonResponse = new JSONObject(responseBody);
                String status = jsonResponse.optString("status", "");
                
                if ("success".equalsIgnoreCase(status)) {
                    // getJSONObject throws when profile is missing, unlike optString, so a success
                    // reply without a profile also uses the saved birth date.
                    JSONObject profile = jsonResponse.getJSONObject("profile");
                    String birthDate = profile.optString("birth_date", "");
                    
                    // Save birth date to SharedPreferences
                    SharedPreferences prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Only a usable date is stored. Later runs whose request fails then reuse the
                    // last good value instead of a placeholder.
                    if (!birthDate.isEmpty() && !birthDate.equals("0000-00-00") && !birthDate.equals("null")) {
                        editor.putString("birth_date", birthDate);
                        editor.apply();
                    }
                    
                    // Calculate age and determine category
                    int age = calculateAge(birthDate);
                    
                    // The lambda captures age, which is effectively final. userCategory is
                    // assigned here on the UI thread before loadWorkouts reads it.
                    runOnUiThread(() -> {
                        Log.d("GameBasedWorkoutList", "Age calculated: " + age);
                        
                        // Determine category based on age
                        // Children: age 7-10 (inclusive)
                        // Seniors: age 60+ (no maximum)
                        // Adults: age 11-59 (between children and seniors)
                        if (age >= 7 && age <= 10) {
                            // Ages 7 through 10 inclusive. An age of 10 stays here because the
                            // adult branch starts above 10.
                            userCategory = "children";
                            titleTextView.setText("برنامه‌های تمرینی کودکان");
                            categoryTextView.setText("سن: " + age + " سال (۷ تا ۱۰ سال)");
                            Log.d("GameBasedWorkoutList", "✅ Category set to: children (age: " + age + ")");
                        } else if (age >= 60) {
                            userCategory = "seniors";
                            titleTextView.setText("برنامه‌های تمرینی سالمندان");
                            categoryTextView.setText("سن: " + age + " سال (۶۰ سال به بالا)");
                            Log.d("GameBasedWorkoutList", "✅ Category set to: seniors (age: " + age + ")");
                        } else if (age > 10 && age < 60) {
                            // Age 11-59: adults - currently no workouts available for them
                            userCategory = "adults";
                            titleTextView.setText("برنامه‌های تمرینی");
                            categoryTextView.setText("سن: " + age + " سال");
                            Log.d("GameBasedWorkoutList", "⚠️ Category set to: adults (age: " + age + ")");
                            // No workouts available for adults yet - will show empty state when loadWorkouts() is called
                        } else if (age > 0 && age < 7) {
                            // Age less than 7: too young, no workouts
                            userCategory = "none";
                            titleTextView.setText("برنامه‌های تمرینی");
                            categoryTextView.setText("سن: " + age + " سال - حداقل سن مورد نیاز: ۷ سال");
                            Log.d("GameBasedWorkoutList", "⚠️ Category set to: none (age: " + age + " - too young)");
                        } else {
                            // Age is 0 or invalid: show message to update age in profile
                            userCategory = "none";
                            titleTextView.setText("برنامه‌های تمرینی");
                            categoryTextView.setText("لطفاً تاریخ تولد خود را در پروفایل ثبت کنید");
                            Log.d("GameBasedWorkoutList", "⚠️ Category set to: none (age: " + age + " - not determined)");
                        }
                        
                        // loadWorkouts is called for every category. For adults and none it
                        // fetches nothing, and that is what shows the empty-state message.
                        Log.d("GameBasedWorkoutList", "Calling loadWorkouts() with category: " + userCategory);
                        // Always call loadWorkouts() - it will check userCategory and load appropriate workouts
                        loadWorkouts();
                        // Setup RecyclerView with any workouts already present
                        setupRecyclerView();
                    });
                } else {
                    // Failed to load profile, use saved birth_date if available
                    SharedPreferences prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
                    // With no saved value, getString returns null and calculateAge turns that into
                    // 0.
                    String birthDate = prefs.getString("birth_date", null);
                    int age = calculateAge(birthDate);
                    
                    runOnUiThread(() -> {
                        // Same ranges as the success branch, except that the final else also takes
                        // negative ages and ages 1 to 6.
                        if (age >= 7 && age <= 10) {
                            userCategory = "children";
                            titleTextView.setText("برنامه‌های تمرینی کودکان");
                            categoryTextView.setText("سن: " + age + " سال (۷ تا ۱۰ سال)");
                        } else if (age >= 60) {
                            userCategory = "seniors";
                            titleTextView.setText("برنامه‌های تمرینی سالمندان");
                            categoryTextView.setText("سن: " + age + " سال (۶۰ سال به بالا)");
                        } else if (age > 10 && age < 60) {
                            // Age 11-59: adults - currently no workouts available for them
                            userCategory = "adults";
                            titleTextView.setText("برنامه‌های تمرینی");
                            categoryTextView.setText("سن: " + age + " سال");
                        } else {
                            // Age 0 means no usable birth date and gets the profile prompt. Any
                            // other age reaching here, 1 to 6 or negative, gets the minimum-age
                            // text.
                            userCategory = "none";
                            titleTextView.setText("برنامه‌های تمرینی");
                            if (age == 0) {
                                categoryTextView.setText("لطفاً تاریخ تولد خود را در پروفایل ثبت کنید");
                            } else {
                                categoryTextView.setText("سن: " + age + " سال - حداقل سن مورد نیاز: ۷ سال");
                            }
                        }
                        
                        // Always call loadWorkouts() - it will check userCategory and load appropriate workouts
                        loadWorkouts();
                        // Setup RecyclerView with any workouts already present
                        setupRecyclerView();
                    });
                }
            } catch (Exception e) {
                // Catches network errors, timeouts, a null stream and JSON errors alike. Every one
                // of them falls back to the birth date saved by an earlier success.
                Log.e("GameBasedWorkoutList", "Error loading profile: " + e.getMessage());
                // Fallback to saved birth date
                SharedPreferences prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
                String birthDate = prefs.getString("birth_date", null);
                int age = calculateAge(birthDate);
                
                runOnUiThread(() -> {
                    // This branch sends negative ages to the profile prompt, because only ages 1
                    // to 6 match the too-young test.
                    if (age >= 7 && age <= 10) {
                        userCategory = "children";
                        titleTextView.setText("برنامه‌های تمرینی کودکان");
                        categoryTextView.setText("سن: " + age + " سال (۷ تا ۱۰ سال)");
                    } else if (age >= 60) {
                        userCategory = "seniors";
                        titleTextView.setText("برنامه‌های تمرینی سالمندان");
                        categoryTextView.setText("سن: " + age + " سال (۶۰ سال به بالا)");
                    } else if (age > 10 && age < 60) {
                        // Age 11-59: adults - currently no workouts available for them
                        userCategory = "adults";
                        titleTextView.setText("برنامه‌های تمرینی");
                        categoryTextView.setText("سن: " + age + " سال");
                    } else if (age > 0 && age < 7) {
                        // Age less than 7: too young, no workouts
                        userCategory = "none";
                        titleTextView.setText("برنامه‌های تمرینی");
                        categoryTextView.setText("سن: " + age + " سال - حداقل سن مورد نیاز: ۷ سال");
                    } else {
                        // Age is 0 or invalid: show message to update age in profile
                        userCategory = "none";
                        titleTextView.setText("برنامه‌های تمرینی");
                        categoryTextView.setText("لطفاً تاریخ تولد خود را در پروفایل ثبت کنید");
                    }
                    
                    // Always call loadWorkouts() - it will check userCategory and load appropriate workouts
                    loadWorkouts();
                    // Setup RecyclerView with any workouts already present
                    setupRecyclerView();
                });
            } finally {
                // Runs after every outcome. The UI callbacks were only posted, so disconnecting
                // here does not affect them.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }
    
    /**
     * Returns whole years from a YYYY-MM-DD string, or 0 when the input is null, empty, the zero
     * date, not three parts or not numeric. A birth year after the current year gives a negative
     * result.
     */
    private int calculateAge(String birthDateStr) {
        if (birthDateStr == null || birthDateStr.isEmpty() || birthDateStr.equals("0000-00-00")) {
            return 0;
        }
        try {
            // Parse birth date (expected format: YYYY-MM-DD)
            String[] parts = birthDateStr.split("-");
            if (parts.length == 3) {
                int birthYear = Integer.parseInt(parts[0]);
                int birthMonth = Integer.parseInt(parts[1]);
                int birthDay = Integer.parseInt(parts[2]);
                
                java.util.Calendar today = java.util.Calendar.getInstance();
                int currentYear = today.get(java.util.Calendar.YEAR);
                // Calendar.MONTH counts from 0, so adding 1 lines it up with the month in the
                // string.
                int currentMonth = today.get(java.util.Calendar.MONTH) + 1;
                int currentDay = today.get(java.util.Calendar.DAY_OF_MONTH);
                
                // Example: born in month 5, day 20, and the current date is in month 3. The
                // birthday has not come yet, so the age is the year difference minus one.
                int age = currentYear - birthYear;
                
                // Adjust if birthday hasn't occurred this year
                if (currentMonth < birthMonth || (currentMonth == birthMonth && currentDay < birthDay)) {
                    age--;
                }
                
                return age;
            }
        } catch (Exception e) {
            Log.e("GameBasedWorkoutList", "Error calculating age: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Fetches the list for the current userCategory in the background, then either binds a new
     * adapter or shows the empty state. It is the main place the adapter is created.
     */
    private void loadWorkouts() {
        // Replaces any age text the caller just set. The count or not-found text overwrites it
        // once the thread finishes.
        categoryTextView.setText("در حال بارگذاری برنامه‌ها...");

        Log.d("GameBasedWorkoutList", "=== loadWorkouts() called ===");
        Log.d("GameBasedWorkoutList", "userCategory: " + userCategory);

        // Load workouts from API - if API fails or returns empty, show empty state
        new Thread(() -> {
            // Starts as an empty list, so a null result, an empty result or an exception all reach
            // the UI as empty rather than null.
            List<GameBasedWorkout> loadedWorkouts = new ArrayList<>();
            List<GameBasedWorkout> apiWorkouts = null;
            
            try {
                // Only these two categories call the API. For adults or none, apiWorkouts stays
                // null and the empty path is taken.
                if ("children".equals(userCategory)) {
                    Log.d("GameBasedWorkoutList", "Loading children workouts from API...");
                    apiWorkouts = WorkoutAPIHelper.getWorkoutsFromAPI("children");
                } else if ("seniors".equals(userCategory)) {
                    Log.d("GameBasedWorkoutList", "Loading seniors workouts from API...");
                    apiWorkouts = WorkoutAPIHelper.getWorkoutsFromAPI("seniors");
                } else {
                    Log.w("GameBasedWorkoutList", "Unknown category: " + userCategory);
                }
                
                if (apiWorkouts != null && !apiWorkouts.isEmpty()) {
                    Log.d("GameBasedWorkoutList", "✅ Loaded from API: " + apiWorkouts.size() + " workouts");
                    loadedWorkouts = apiWorkouts;
                } else {
                    Log.w("GameBasedWorkoutList", "⚠️ API returned empty or null - no workouts found in database");
                    Log.w("GameBasedWorkoutList", "apiWorkouts is null: " + (apiWorkouts == null));
                    if (apiWorkouts != null) {
                        Log.w("GameBasedWorkoutList", "apiWorkouts size: " + apiWorkouts.size());
                    }
                }
            } catch (Exception e) {
                Log.e("GameBasedWorkoutList", "❌ Error loading from API: " + e.getMessage());
                e.printStackTrace();
            }
            
            Log.d("GameBasedWorkoutList", "Final loadedWorkouts size: " + loadedWorkouts.size());
            // A final copy is needed because loadedWorkouts is reassigned above and so cannot be
            // captured by the lambda.
            List<GameBasedWorkout> finalWorkouts = loadedWorkouts;
            
            runOnUiThread(() -> {
                // Assigned on the UI thread, so sorting and the click handlers always see a
                // complete list.
                workouts = finalWorkouts;
                Log.d("GameBasedWorkoutList", "UI Update - workouts size: " + (workouts != null ? workouts.size() : 0));
                
                if (workouts != null && !workouts.isEmpty()) {
                    Log.d("GameBasedWorkoutList", "✅ Displaying " + workouts.size() + " workouts");
                    emptyStateLayout.setVisibility(View.GONE);
                    workoutRecyclerView.setVisibility(View.VISIBLE);
                    
                    // Update category text with count
                    String countText = "تعداد برنامه‌ها: " + workouts.size();
                    if ("children".equals(userCategory)) {
                        countText = "تعداد برنامه‌های کودکان: " + workouts.size();
                    } else if ("seniors".equals(userCategory)) {
                        countText = "تعداد برنامه‌های سالمندان: " + workouts.size();
                    } else if ("adults".equals(userCategory)) {
                        countText = "تعداد برنامه‌ها: " + workouts.size();
                    }
                    categoryTextView.setText(countText);
                    
                    // Update adapter
                    adapter = new WorkoutListAdapter(workouts, workout -> {
                        Intent intent = new Intent(this, GameBasedWorkoutExecutionActivity.class);
                        intent.putExtra("workout_id", workout.getId());
                        intent.putExtra("workout_name", workout.getName());
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    });
                    
                    // Setup RecyclerView if not already set
                    if (workoutRecyclerView.getLayoutManager() == null) {
                        workoutRecyclerView.setLayoutManager(new LinearLayoutManager(this));
                    }
                    workoutRecyclerView.setAdapter(adapter);
                } else {
                    Log.w("GameBasedWorkoutList", "⚠️ No workouts to display - showing empty state");
                    // The empty-state message below depends on the category: adults, a supported
                    // group with no rows, or no group at all.
                    emptyStateLayout.setVisibility(View.VISIBLE);
                    workoutRecyclerView.setVisibility(View.GONE);
                    
                    // Show appropriate message based on the category
                    if ("adults".equals(userCategory)) {
                        // Age determined but no workouts available for adults
                        emptyStateTextView.setText("برنامه‌های تمرینی برای گروه سنی شما (۱۱ تا ۵۹ سال) در حال آماده‌سازی است. به زودی اضافه خواهد شد.");
                    } else if ("children".equals(userCategory) || "seniors".equals(userCategory)) {
                        // Category determined but no workouts in database
                        emptyStateTextView.setText("برنامه تمرینی در دیتابیس یافت نشد. لطفاً با پشتیبانی تماس بگیرید.");
                    } else {
                        // No supported category for this user
                        emptyStateTextView.setText("برنامه تمرینی برای گروه سنی شما در حال آماده‌سازی است.");
                    }
                    // Replaces the loading text. The earlier age line is not shown again on this
                    // path.
                    categoryTextView.setText("برنامه‌ای یافت نشد");
                }
            });
        }).start();
    }


    /**
     * Does nothing while workouts is null or empty, which is the usual state right after
     * loadWorkouts starts. The list from that load is bound by loadWorkouts' own UI callback.
     */
    private void setupRecyclerView() {
        if (workouts != null && !workouts.isEmpty()) {
            adapter = new WorkoutListAdapter(workouts, workout -> {
                // Start workout execution activity
                Intent intent = new Intent(this, GameBasedWorkoutExecutionActivity.class);
                intent.putExtra("workout_id", workout.getId());
                intent.putExtra("workout_name", workout.getName());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            });

            // Unlike loadWorkouts, this sets a new layout manager every time it runs.
            workoutRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            workoutRecyclerView.setAdapter(adapter);
        }
    }

    private void setupClickListeners() {
        // The bounce animation is started and finish is called right away. The activity then
        // closes with a slide transition that mirrors the one used to open a workout.
        backButton.setOnClickListener(v -> {
            // Bouncing animation for back button
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(backButton, "scaleX", 1.0f, 0.95f, 1.0f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(backButton, "scaleY", 1.0f, 0.95f, 1.0f);
            AnimatorSet bounceSet = new AnimatorSet();
            bounceSet.playTogether(scaleX, scaleY);
            bounceSet.setDuration(200);
            bounceSet.start();
            
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        // The press animation and the dialog start together. Sorting happens only when an option
        // is picked.
        sortButton.setOnClickListener(v -> {
            animateButtonPress(sortButton);
            showSortDialog();
        });
    }

    private void showSortDialog() {
        String[] sortOptions = {
            "زمان (کوتاه به بلند)",
            "زمان (بلند به کوتاه)",
            "سختی (کم به زیاد)",
            "سختی (زیاد به کم)",
            "حذف مرتب‌سازی"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("مرتب‌سازی بر اساس:");
        // which is the index into sortOptions, so reordering that array means reordering these
        // cases too.
        builder.setItems(sortOptions, (dialog, which) -> {
            switch (which) {
                case 0:
                    sortByTime(true);
                    break;
                case 1:
                    sortByTime(false);
                    break;
                case 2:
                    sortByDifficulty(true);
                    break;
                case 3:
                    sortByDifficulty(false);
                    break;
                case 4:
                    removeSorting();
                    break;
            }
            // Dismisses the dialog after any choice. removeSorting returns before its reload
            // finishes, so the list can update after the dialog has closed.
            dialog.dismiss();
        });
        builder.show();
    }

    private void sortByTime(boolean ascending) {
        // Nothing to sort before a list has loaded. This also leaves currentSortType unchanged.
        if (workouts == null || workouts.isEmpty()) return;

        // Sorts a copy and then swaps it in. Collections.sort is stable, so workouts with the same
        // duration keep their current relative order.
        List<GameBasedWorkout> sortedWorkouts = new ArrayList<>(workouts);
        // Descending order swaps the arguments instead of negating the result, which avoids
        // overflow from negating a compare value.
        Collections.sort(sortedWorkouts, (w1, w2) -> {
            if (ascending) {
                return Integer.compare(w1.getDuration(), w2.getDuration());
            } else {
                return Integer.compare(w2.getDuration(), w1.getDuration());
            }
        });

        workouts = sortedWorkouts;
        currentSortType = "time";
        updateAdapter();
    }

    /**
     * Orders workouts by mapping intensity to low=1, medium=2, high=3. Ties keep their current
     * relative order because the sort is stable.
     */
    private void sortByDifficulty(boolean ascending) {
        if (workouts == null || workouts.isEmpty()) return;

        List<GameBasedWorkout> sortedWorkouts = new ArrayList<>(workouts);
        Collections.sort(sortedWorkouts, (w1, w2) -> {
            int intensity1 = getIntensityValue(w1.getIntensity());
            int intensity2 = getIntensityValue(w2.getIntensity());
            if (ascending) {
                return Integer.compare(intensity1, intensity2);
            } else {
                return Integer.compare(intensity2, intensity1);
            }
        });

        workouts = sortedWorkouts;
        currentSortType = "difficulty";
        updateAdapter();
    }

    /**
     * Any other string, including different capitalisation such as "Low", maps to 0. Such entries
     * come before low when ascending and after high when descending.
     */
    private int getIntensityValue(String intensity) {
        switch (intensity) {
            case "low": return 1;
            case "medium": return 2;
            case "high": return 3;
            default: return 0;
        }
    }

    /**
     * The original order is brought back by fetching the list again rather than by keeping an
     * unsorted copy. Before the category is known it does nothing.
     */
    private void removeSorting() {
        if (userCategory == null) return;
        
        // Reload from API to restore the original order
        new Thread(() -> {
            List<GameBasedWorkout> reloadedWorkouts = new ArrayList<>();
            List<GameBasedWorkout> apiWorkouts = null;
            
            try {
                // For adults or none, nothing is fetched, so workouts becomes an empty list here.
                if ("children".equals(userCategory)) {
                    apiWorkouts = WorkoutAPIHelper.getWorkoutsFromAPI("children");
                } else if ("seniors".equals(userCategory)) {
                    apiWorkouts = WorkoutAPIHelper.getWorkoutsFromAPI("seniors");
                }
                
                if (apiWorkouts != null && !apiWorkouts.isEmpty()) {
                    reloadedWorkouts = apiWorkouts;
                }
            } catch (Exception e) {
                Log.e("GameBasedWorkoutList", "Error reloading from API: " + e.getMessage());
            }
            
            List<GameBasedWorkout> finalWorkouts = reloadedWorkouts;
            runOnUiThread(() -> {
                // The empty-state views are not changed here. An empty reload only rebinds an
                // adapter with no rows.
                workouts = finalWorkouts;
                currentSortType = "none";
                updateAdapter();
            });
        }).start();
    }

    private void updateAdapter() {
        // The adapter is null until loadWorkouts or setupRecyclerView has shown a non-empty list.
        // Until then, sorting and removeSorting only update fields.
        if (adapter != null && workouts != null) {
            // A new adapter is created instead of notifying the old one, because the sort methods
            // replace workouts with a new list object.
            adapter = new WorkoutListAdapter(workouts, workout -> {
                Intent intent = new Intent(this, GameBasedWorkoutExecutionActivity.class);
                intent.putExtra("workout_id", workout.getId());
                intent.putExtra("workout_name", workout.getName());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            });
            workoutRecyclerView.setAdapter(adapter);
        }
    }


    private void animateButtonPress(MaterialButton button) {
        // Scales down to 95%, up to 105%, then back to 100%. This happens in 300 ms, with the
        // overshoot interpolator adding extra spring.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(button, "scaleX", 1.0f, 0.95f, 1.05f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(button, "scaleY", 1.0f, 0.95f, 1.05f, 1.0f);
        AnimatorSet bounceSet = new AnimatorSet();
        bounceSet.playTogether(scaleX, scaleY);
        bounceSet.setDuration(300);
        bounceSet.setInterpolator(new android.view.animation.OvershootInterpolator(1.5f));
        bounceSet.start();
    }

    private void setupBackPressedCallback() {
        // Enabled from the start. The system back gesture or key then uses the same finish and
        // slide-out transition as the back button.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        };
        // Registering with this activity as the lifecycle owner removes the callback automatically
        // when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
}
