/*
 * Drives the home screen: it greets the user by hour of day, shows today's steps from a
 * StepCounterHelper, and shows today's workout count and total score from a server, falling back
 * to values kept in the workout_prefs store. Network calls run on plain background threads and
 * hand their results back through runOnUiThread. On Android Q and later, step counting needs the
 * activity-recognition permission, so onCreate, onRequestPermissionsResult and onResume together
 * decide when the helper is built, started and stopped. A server check for unfinished
 * questionnaires can lock the buttons behind a non-dismissable dialog until QuestionnaireActivity
 * returns, with two flags coordinating the delayed re-checks.
 */
package com.example.tarbiatbadani;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * HomeActivity - صفحه اصلی
 *
 * ویژگی‌ها:
 * شمارش خودکار قدم‌ها
 * مشاهده تعداد تمریناهای امروز
 * مشاهده امتیاز کل
 * مدیریت یادآوری‌ها
 */
public class HomeActivity extends AppCompatActivity {

    private static final String TAG = "HomeActivity";
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; the
     * questionnaire launch uses the same literal 1001 as its activity request code.
     */
    private static final int PERMISSION_REQUEST_ACTIVITY_RECOGNITION = 1001;

    /**
     * Looked up once in initializeViews; the stats and step callbacks write into these text views
     * only from the UI thread.
     */
    private TextView userNameTextView;
    private TextView greetingTextView;
    private TextView stepsCountTextView;
    private TextView stepsStatusTextView;
    private TextView todayWorkoutsCountTextView;
    private TextView totalScoreTextView;
    private MaterialButton profileButton;
    private MaterialButton viewStatsButton;
    private MaterialButton logoutButton;
    private MaterialButton startWorkoutProgramButton;
    private MaterialButton viewRankingButton;
    private MaterialButton viewBadgesButton;
    private MaterialButton reminderSettingsButton;
    private FloatingActionButton refreshButton;

    /**
     * Stays null until initializeStepCounter runs, which on Android Q and later waits for the
     * permission to be granted; onResume, the refresh button, onPause and onDestroy all test for
     * null before using it.
     */
    private StepCounterHelper stepCounterHelper;

    /**
     * True from the moment the mandatory questionnaire dialog is shown until the questionnaire
     * activity returns or a check finds nothing due; it keeps a second dialog from stacking and
     * makes onResume skip its delayed check.
     */
    private boolean isQuestionnairePending = false;
    /**
     * Set only by a RESULT_OK questionnaire result, and cleared by the 5-second re-check or by a
     * check that finds nothing due; while set, onResume's delayed check does nothing, leaving the
     * single re-check to the timer in onActivityResult.
     */
    private boolean justCompletedQuestionnaire = false;  // فلگ برای جلوگیری از loop

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        setupFullscreen();
        // Views must be looked up before the animation, listener and greeting steps touch them, so
        // this runs ahead of them; it also starts the first stats load and the reminder
        // scheduling.
        initializeViews();
        setupAnimations();
        setupClickListeners();
        setupBackPressedCallback();
        updateGreeting();

        // درخواست مجوز قبل از فعال‌سازی سنسور
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android Q and later the helper is only built here when the permission is already
            // held; otherwise the request's result, handled in onRequestPermissionsResult, builds
            // it. Older versions grant the permission at install, so the helper is built at once.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION)
                    != PackageManager.PERMISSION_GRANTED) {
                requestActivityRecognitionPermission();
            } else {
                initializeStepCounter();
            }
        } else {
            initializeStepCounter();
        }

        // بررسی وضعیت پرسشنامه‌ها
        checkQuestionnaireStatus();
    }

    private void setupFullscreen() {
        // On Android R and later the window draws behind hidden status and navigation bars, which
        // come back briefly on a swipe; older versions only let the layout extend past the screen
        // edges without hiding the bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            final WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            );
        }
    }

    private void initializeViews() {
        userNameTextView = findViewById(R.id.userNameTextView);
        greetingTextView = findViewById(R.id.greetingTextView);
        stepsCountTextView = findViewById(R.id.stepsCountTextView);
        stepsStatusTextView = findViewById(R.id.stepsStatusTextView);
        todayWorkoutsCountTextView = findViewById(R.id.todayWorkoutsCountTextView);
        totalScoreTextView = findViewById(R.id.totalScoreTextView);
        profileButton = findViewById(R.id.profileButton);
        viewStatsButton = findViewById(R.id.viewStatsButton);
        logoutButton = findViewById(R.id.logoutButton);
        startWorkoutProgramButton = findViewById(R.id.startWorkoutProgramButton);
        viewRankingButton = findViewById(R.id.viewRankingButton);
        viewBadgesButton = findViewById(R.id.viewBadgesButton);
        reminderSettingsButton = findViewById(R.id.reminderSettingsButton);
        refreshButton = findViewById(R.id.refreshButton);

        // The name from the launching intent is shown first; onResume later replaces it with
        // saved_username from login_prefs whenever that key is set.
        String username = getIntent().getStringExtra("username");
        if (username != null) {
            userNameTextView.setText(username);
        }

        // بارگذاری آمار تمرینات
        loadWorkoutStats();

        // تنظیم یادآوری‌ها
        scheduleReminders();
    }

    /**
     * بارگذاری آمار تمرینات (تعداد تمریناهای امروز و امتیاز کل) از سرور
     */
    private void loadWorkoutStats() {
        // The server key is the stored identifier, falling back to saved_username when it is
        // missing or empty; checkQuestionnaireStatus chooses its key the same way.
        SharedPreferences loginPrefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
        String identifier = loginPrefs.getString("identifier", null);

        if (identifier == null || identifier.isEmpty()) {
            identifier = loginPrefs.getString("saved_username", null);
        }

        // With neither key present no request is made, and the counts come straight from local
        // storage on the calling thread, which is the UI thread for every caller here.
        if (identifier == null || identifier.isEmpty()) {
            // اگر کاربر وارد نشده، از SharedPreferences استفاده می‌کنیم
            loadWorkoutStatsFromLocal();
            return;
        }

        // Copied into a final local so the background lambda can capture it.
        final String finalIdentifier = identifier;

        // ارسال درخواست HTTP برای دریافت آمار
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // appendQueryParameter percent-encodes the identifier, so names with spaces or
                // non-ASCII letters reach the server intact.
                Uri.Builder uriBuilder = new Uri.Builder()
                        .scheme("https")
                        .authority("app-backend.example")
                        .appendPath("api")
                        .appendPath("get_user_workout_stats.php")
                        .appendQueryParameter("identifier", finalIdentifier);

                String urlString = uriBuilder.build().toString();
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Connect and read timeouts are 10 seconds each, so an unresponsive server can
                // delay the local fallback by about 20 seconds.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setUseCaches(false);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "TarbiatBadani/1.0 (Android)");

                int responseCode = conn.getResponseCode();
                InputStream is;
                // A non-2xx reply is still read, from the error stream, and parsed; after this
                // choice the HTTP code is not looked at again, and only the JSON status field
                // decides success.
                if (responseCode >= 200 && responseCode < 300) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }

                // getErrorStream can return null, in which case nothing is parsed and control
                // drops to the local fallback after the finally block.
                if (is != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined without separators, which JSON parsing does not need.
                        sb.append(line);
                    }
                    reader.close();

                    final String responseBody = sb.toString();
                    try {
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        String status = jsonResponse.optString("status", "");

                        // The match ignores case. Example:
                        // {"status":"SUCCESS","stats":{"today_workouts_count":3}} shows 3 workouts
                        // and a score of 0, because a missing total_score defaults to 0. A missing
                        // stats object makes getJSONObject throw, which the inner catch logs
                        // before the fallback runs.
                        if ("success".equalsIgnoreCase(status)) {
                            JSONObject stats = jsonResponse.getJSONObject("stats");
                            final int todayWorkouts = stats.optInt("today_workouts_count", 0);
                            final int totalScore = stats.optInt("total_score", 0);

                            // Views may only be changed on the UI thread, so the values are posted
                            // there; the return that follows skips the local fallback, while the
                            // finally block still disconnects.
                            runOnUiThread(() -> {
                                if (todayWorkoutsCountTextView != null) {
                                    todayWorkoutsCountTextView.setText(String.valueOf(todayWorkouts));
                                }
                                if (totalScoreTextView != null) {
                                    totalScoreTextView.setText(String.valueOf(totalScore));
                                }
                            });
                            return;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing stats JSON: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error loading stats from server: " + e.getMessage());
            } finally {
                // Runs on every path out of the try, including the early return after success.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // در صورت خطا یا پاسخ ناموفق، از SharedPreferences محلی استفاده می‌کنیم
            runOnUiThread(() -> loadWorkoutStatsFromLocal());
        }).start();
    }

    /**
     * بارگذاری آمار از SharedPreferences محلی (fallback)
     */
    private void loadWorkoutStatsFromLocal() {
        SharedPreferences workoutPrefs = getSharedPreferences("workout_prefs", MODE_PRIVATE);

        // بررسی تاریخ برای تعداد تمریناهای امروز
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Today and the stored last-workout timestamp are both rendered as yyyy-MM-dd in the
        // device's time zone and compared as strings, so only the calendar day matters.
        String today = sdf.format(new Date());

        long lastWorkoutTimestamp = workoutPrefs.getLong("last_workout_date", 0);
        String lastWorkoutDate = "";
        // A timestamp of 0 (key absent) leaves the date empty, which never equals today, so the
        // count stays 0.
        if (lastWorkoutTimestamp > 0) {
            lastWorkoutDate = sdf.format(new Date(lastWorkoutTimestamp));
        }

        int todayWorkouts = 0;
        // Example: a last workout at 09:00 today shows the stored today_workouts_count, or 1 if
        // that key is absent; a last workout yesterday shows 0 whatever count is stored.
        if (today.equals(lastWorkoutDate)) {
            todayWorkouts = workoutPrefs.getInt("today_workouts_count", 1);
        }

        // The total score is shown regardless of date and defaults to 0.
        int totalScore = workoutPrefs.getInt("total_workout_score", 0);

        // نمایش در UI
        if (todayWorkoutsCountTextView != null) {
            todayWorkoutsCountTextView.setText(String.valueOf(todayWorkouts));
        }

        if (totalScoreTextView != null) {
            totalScoreTextView.setText(String.valueOf(totalScore));
        }
    }

    private void initializeStepCounter() {
        // The helper is created even when the sensor is missing so that isAvailable can be asked;
        // in that case no listener is set and counting never starts, leaving the placeholder text.
        stepCounterHelper = new StepCounterHelper(this);

        if (!stepCounterHelper.isAvailable()) {
            stepsStatusTextView.setText("سنسور قدم‌شمار در این دستگاه موجود نیست");
            stepsCountTextView.setText("--");
            return;
        }

        // The helper reports negative sentinels instead of counts: -1 for an unavailable sensor,
        // and -2 for a refused permission, which also asks for the permission again; any other
        // value is shown as today's steps.
        stepCounterHelper.setOnStepsUpdateListener(new StepCounterHelper.OnStepsUpdateListener() {
            @Override
            public void onStepsUpdate(long todaySteps, long totalStepsSinceReboot) {
                // Posted with runOnUiThread so the views are updated on the UI thread whichever
                // thread the helper calls back on.
                runOnUiThread(() -> {
                    if (todaySteps == -1) {
                        // سنسور موجود نیست
                        stepsStatusTextView.setText("سنسور در دسترس نیست");
                        stepsCountTextView.setText("--");
                    } else if (todaySteps == -2) {
                        // مجوز رد شده
                        stepsStatusTextView.setText("لطفاً مجوز دسترسی را بدهید");
                        stepsCountTextView.setText("--");
                        requestActivityRecognitionPermission();
                    } else {
                        // نمایش تعداد قدم‌ها
                        stepsCountTextView.setText(String.format(Locale.getDefault(), "%d", todaySteps));
                        stepsStatusTextView.setText("قدم‌های امروز");
                    }
                });
            }
        });

        // بررسی و درخواست مجوز، سپس شروع شمارش
        if (checkAndRequestPermission()) {
            // Counting starts here only when the permission is already held; otherwise
            // checkAndRequestPermission has fired the request, and onRequestPermissionsResult
            // starts this existing helper.
            stepCounterHelper.startCounting();
        }
    }

    /**
     * Returns true when counting may start: always below Android Q, and on Q and later only when
     * the permission is held. A false result has already triggered a request, so callers must not
     * request again themselves.
     */
    private boolean checkAndRequestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION)
                    != PackageManager.PERMISSION_GRANTED) {
                requestActivityRecognitionPermission();
                return false;
            }
        }
        return true;
    }

    private void requestActivityRecognitionPermission() {
        // Does nothing below Android Q. When the system says a rationale should be shown, a
        // non-cancelable explanation dialog comes first; its positive button issues the same
        // request as the direct branch, and its negative button only updates the texts and shows a
        // toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.ACTIVITY_RECOGNITION)) {

                // نمایش دیالوگ توضیحی
                new AlertDialog.Builder(this)
                        .setTitle("مجوز قدم‌شمار")
                        .setMessage("برای شمارش قدم‌های شما، برنامه نیاز به دسترسی به سنسور فعالیت بدنی دارد. لطفاً مجوز را بدهید.")
                        .setPositiveButton("بله، مجوز می‌دهم", (dialog, which) -> {
                            ActivityCompat.requestPermissions(
                                    this,
                                    new String[]{Manifest.permission.ACTIVITY_RECOGNITION},
                                    PERMISSION_REQUEST_ACTIVITY_RECOGNITION
                            );
                        })
                        .setNegativeButton("نه", (dialog, which) -> {
                            // کاربر مجوز را رد کرد
                            stepsStatusTextView.setText("بدون مجوز، قدم‌شمار کار نمی‌کند");
                            stepsCountTextView.setText("--");
                            Toast.makeText(this,
                                    "بدون مجوز، قدم‌شمار غیرفعال است",
                                    Toast.LENGTH_LONG).show();
                        })
                        .setCancelable(false)
                        .show();
            } else {
                // درخواست مجوز بدون دیالوگ توضیحی
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.ACTIVITY_RECOGNITION},
                        PERMISSION_REQUEST_ACTIVITY_RECOGNITION
                );
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results are tied to this request by its code; an empty grantResults array, which the
        // system can return when the request is interrupted, is treated as a denial.
        if (requestCode == PERMISSION_REQUEST_ACTIVITY_RECOGNITION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // مجوز داده شد - شروع مجدد قدم‌شمار
                if (stepCounterHelper == null) {
                    initializeStepCounter();
                } else {
                    stepCounterHelper.startCounting();
                }

                Toast.makeText(this,
                        "✅ مجوز داده شد. قدم‌شمار فعال شد",
                        Toast.LENGTH_SHORT).show();
                Log.d(TAG, "Activity Recognition permission granted - step counter started");
            } else {
                // مجوز رد شد
                stepsStatusTextView.setText("برای استفاده از قدم‌شمار، مجوز دسترسی لازم است");
                stepsCountTextView.setText("--");

                // بررسی آیا باید دوباره درخواست کنیم یا به تنظیمات هدایت کنیم
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            this, Manifest.permission.ACTIVITY_RECOGNITION)) {
                        // کاربر "دوباره نپرس" را انتخاب کرده - باید از تنظیمات دسترسی بدهد
                        new AlertDialog.Builder(this)
                                .setTitle("مجوز لازم است")
                                .setMessage("برای استفاده از قدم‌شمار، باید مجوز را از تنظیمات برنامه بدهید.")
                                .setPositiveButton("رفتن به تنظیمات", (dialog, which) -> {
                                    // The settings screen is opened for this app through a
                                    // package: URI built from getPackageName; the second button
                                    // has no listener and only closes the dialog.
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    startActivity(intent);
                                })
                                .setNegativeButton("بعداً", null)
                                .show();
                    }
                }

                Toast.makeText(this,
                        "بدون مجوز، قدم‌شمار کار نمی‌کند",
                        Toast.LENGTH_LONG).show();
                Log.w(TAG, "Activity Recognition permission denied");
            }
        }
    }

    private void setupAnimations() {
        // The greeting starts transparent and 30 pixels low; after a 100 ms delay the fade and the
        // slide run together for 600 ms and bring it to full opacity at its layout position.
        greetingTextView.setAlpha(0f);
        greetingTextView.setTranslationY(30f);

        new android.os.Handler().postDelayed(() -> {
            ObjectAnimator greetingFadeIn = ObjectAnimator.ofFloat(
                    greetingTextView,
                    "alpha",
                    0f, 1f
            );

            ObjectAnimator greetingSlideUp = ObjectAnimator.ofFloat(
                    greetingTextView,
                    "translationY",
                    30f, 0f
            );

            AnimatorSet greetingAnimatorSet = new AnimatorSet();
            greetingAnimatorSet.playTogether(greetingFadeIn, greetingSlideUp);
            greetingAnimatorSet.setDuration(600);
            greetingAnimatorSet.start();
        }, 100);
    }

    private void setupClickListeners() {
        // Each button plays a short scale bounce and navigates in the same click; the animation is
        // not awaited before the next screen starts.
        profileButton.setOnClickListener(v -> {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(profileButton, "scaleX", 1f, 1.05f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(profileButton, "scaleY", 1f, 1.05f, 1f);
            AnimatorSet bounceSet = new AnimatorSet();
            bounceSet.playTogether(scaleX, scaleY);
            bounceSet.setDuration(200);
            bounceSet.start();

            navigateToProfile();
        });

        logoutButton.setOnClickListener(v -> {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(logoutButton, "scaleX", 1f, 1.05f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(logoutButton, "scaleY", 1f, 1.05f, 1f);
            AnimatorSet bounceSet = new AnimatorSet();
            bounceSet.playTogether(scaleX, scaleY);
            bounceSet.setDuration(200);
            bounceSet.start();

            performLogout();
        });

        refreshButton.setOnClickListener(v -> {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(refreshButton, "scaleX", 1f, 1.2f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(refreshButton, "scaleY", 1f, 1.2f, 1f);
            ObjectAnimator rotation = ObjectAnimator.ofFloat(refreshButton, "rotation", 0f, 360f);

            AnimatorSet bounceSet = new AnimatorSet();
            bounceSet.playTogether(scaleX, scaleY, rotation);
            bounceSet.setDuration(500);
            bounceSet.start();

            // رفرش داده‌ها
            if (stepCounterHelper != null && checkAndRequestPermission()) {
                stepCounterHelper.stopCounting();
                stepCounterHelper.startCounting();
                stepsStatusTextView.setText("در حال به‌روزرسانی...");
            }
            loadWorkoutStats();
        });

        viewStatsButton.setOnClickListener(v -> {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(viewStatsButton, "scaleX", 1f, 1.05f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(viewStatsButton, "scaleY", 1f, 1.05f, 1f);
            AnimatorSet bounceSet = new AnimatorSet();
            bounceSet.playTogether(scaleX, scaleY);
            bounceSet.setDuration(200);
            bounceSet.start();

            Intent intent = new Intent(HomeActivity.this, DashboardActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // Tapping the step count itself opens the step statistics screen, with the same slide
        // transition as the buttons.
        stepsCountTextView.setOnClickListener(v -> {
            startActivity(new Intent(HomeActivity.this, StepStatsActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // شروع برنامه تمرینی (انتخاب بازی و سطح)
        if (startWorkoutProgramButton != null) {
            // These four buttons are null-checked because they may be absent from the layout. The
            // scale path 1 → 0.95 → 1.05 → 1 with an overshoot interpolator gives a press-then-pop
            // effect over 300 ms.
            startWorkoutProgramButton.setOnClickListener(v -> {
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(startWorkoutProgramButton, "scaleX", 1f, 0.95f, 1.05f, 1f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(startWorkoutProgramButton, "scaleY", 1f, 0.95f, 1.05f, 1f);
                AnimatorSet bounceSet = new AnimatorSet();
                bounceSet.playTogether(scaleX, scaleY);
                bounceSet.setDuration(300);
                bounceSet.setInterpolator(new android.view.animation.OvershootInterpolator(1.5f));
                bounceSet.start();

                Intent intent = new Intent(HomeActivity.this, GameBasedWorkoutListActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            });
        }

        // مشاهده رتبه‌بندی
        if (viewRankingButton != null) {
            viewRankingButton.setOnClickListener(v -> {
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(viewRankingButton, "scaleX", 1f, 0.95f, 1.05f, 1f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(viewRankingButton, "scaleY", 1f, 0.95f, 1.05f, 1f);
                AnimatorSet bounceSet = new AnimatorSet();
                bounceSet.playTogether(scaleX, scaleY);
                bounceSet.setDuration(300);
                bounceSet.setInterpolator(new android.view.animation.OvershootInterpolator(1.5f));
                bounceSet.start();

                Intent intent = new Intent(HomeActivity.this, RankingActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            });
        }

        // مشاهده نشان‌ها (Badges)
        if (viewBadgesButton != null) {
            viewBadgesButton.setOnClickListener(v -> {
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(viewBadgesButton, "scaleX", 1f, 0.95f, 1.05f, 1f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(viewBadgesButton, "scaleY", 1f, 0.95f, 1.05f, 1f);
                AnimatorSet bounceSet = new AnimatorSet();
                bounceSet.playTogether(scaleX, scaleY);
                bounceSet.setDuration(300);
                bounceSet.setInterpolator(new android.view.animation.OvershootInterpolator(1.5f));
                bounceSet.start();

                Intent intent = new Intent(HomeActivity.this, BadgesActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            });
        }

        // تنظیمات یادآوری‌ها
        if (reminderSettingsButton != null) {
            reminderSettingsButton.setOnClickListener(v -> {
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(reminderSettingsButton, "scaleX", 1f, 0.95f, 1.05f, 1f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(reminderSettingsButton, "scaleY", 1f, 0.95f, 1.05f, 1f);
                AnimatorSet bounceSet = new AnimatorSet();
                bounceSet.playTogether(scaleX, scaleY);
                bounceSet.setDuration(300);
                bounceSet.setInterpolator(new android.view.animation.OvershootInterpolator(1.5f));
                bounceSet.start();

                showReminderSettingsDialog();
            });
        }
    }

    private void navigateToProfile() {
        Intent intent = new Intent(HomeActivity.this, ProfileActivity.class);
        // The name passed on is whatever the header shows, from the intent or from saved_username;
        // an empty header passes no extra.
        String username = userNameTextView.getText().toString();
        if (username != null && !username.isEmpty()) {
            intent.putExtra("username", username);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void performLogout() {
        // MainActivity.logout is handed the login_prefs store. The login screen is then started
        // with CLEAR_TOP and NEW_TASK, and this activity finishes so back does not return here.
        SharedPreferences prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
        MainActivity.logout(prefs);

        Intent intent = new Intent(HomeActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.scale_fade_in, R.anim.scale_fade_out);
        finish();
    }

    private void setupBackPressedCallback() {
        OnBackPressedCallback callback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    private void updateGreeting() {
        Date date = new Date();
        // Example: at 15:30 the hour is 15, which is not below 12 but is below 18, so the second
        // greeting is shown; hours 18 to 23 get the third. Date.getHours uses the device's default
        // time zone.
        int hour = date.getHours();

        String greeting;
        if (hour < 12) {
            greeting = "صبح بخیر";
        } else if (hour < 18) {
            greeting = "ظهر بخیر";
        } else {
            greeting = "عصر بخیر";
        }
        greetingTextView.setText(greeting);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // توقف شمارش قدم‌ها هنگام خروج از صفحه
        if (stepCounterHelper != null) {
            // Counting stops whenever the screen leaves the foreground; onResume starts it again.
            stepCounterHelper.stopCounting();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any failure while reading preferences is swallowed and leaves the current name on
        // screen.
        try {
            SharedPreferences prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
            String savedUsername = prefs.getString("saved_username", null);
            if (savedUsername != null && userNameTextView != null) {
                userNameTextView.setText(savedUsername);
            }
        } catch (Exception ignored) {
        }

        // بررسی وضعیت پرسشنامه‌ها (با کمی تأخیر تا اگر تازه بسته شده دوباره فراخوانی نشود)
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            // Runs 500 ms after resume on the main looper. On first launch onCreate has already
            // started a check, so two requests may be in flight; the pending test inside
            // checkQuestionnaireStatus's UI step keeps a second dialog from appearing.
            if (!justCompletedQuestionnaire && !isQuestionnairePending) {
                checkQuestionnaireStatus();
            }
        }, 500); // تأخیر 500ms برای جلوگیری از loop

        // بارگذاری آمار تمرینات
        loadWorkoutStats();

        // ادامه شمارش قدم‌ها
        if (stepCounterHelper != null && checkAndRequestPermission()) {
            // The last known count is shown at once so the view is not stale while counting
            // restarts; a negative value leaves the current text unchanged.
            long todaySteps = stepCounterHelper.getTodaySteps();
            if (todaySteps >= 0) {
                stepsCountTextView.setText(String.format(Locale.getDefault(), "%d", todaySteps));
                stepsStatusTextView.setText("قدم‌های امروز");
            }
            stepCounterHelper.startCounting();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // توقف کامل شمارش
        if (stepCounterHelper != null) {
            // Counting is stopped again here, since the activity can be destroyed without the
            // helper ever having been restarted.
            stepCounterHelper.stopCounting();
        }
    }

    /**
     * تنظیم یادآوری‌ها
     */
    private void scheduleReminders() {
        // Reminder scheduling runs on a background thread, and any exception is only logged, so a
        // failure does not reach the screen. The helper is given the activity as its context.
        new Thread(() -> {
            try {
                ReminderHelper reminderHelper = new ReminderHelper(this);

                // یادآوری روزانه
                if (reminderHelper.isDailyReminderEnabled()) {
                    int hour = reminderHelper.getDailyReminderHour();
                    int minute = reminderHelper.getDailyReminderMinute();
                    reminderHelper.scheduleDailyWorkoutReminder(hour, minute);
                }

                // یادآوری Streak
                if (reminderHelper.isStreakReminderEnabled()) {
                    int streak = 1;
                    reminderHelper.scheduleStreakReminder(streak);
                }

                Log.d(TAG, "Reminders scheduled");
            } catch (Exception e) {
                Log.e(TAG, "Error scheduling reminders: " + e.getMessage());
            }
        }).start();
    }

    /**
     * نمایش دیالوگ تنظیمات یادآوری
     */
    private void showReminderSettingsDialog() {
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies its own container through
        // setView.
        View dialogView = inflater.inflate(R.layout.dialog_reminder_settings, null);

        ReminderHelper reminderHelper = new ReminderHelper(this);

        SwitchMaterial dailyReminderSwitch = dialogView.findViewById(R.id.dailyReminderSwitch);
        SwitchMaterial streakReminderSwitch = dialogView.findViewById(R.id.streakReminderSwitch);
        SwitchMaterial achievementNotificationsSwitch = dialogView.findViewById(R.id.achievementNotificationsSwitch);
        TextView dailyReminderTimeTextView = dialogView.findViewById(R.id.dailyReminderTimeTextView);
        MaterialButton changeTimeButton = dialogView.findViewById(R.id.changeTimeButton);
        MaterialButton saveButton = dialogView.findViewById(R.id.saveButton);
        MaterialButton cancelButton = dialogView.findViewById(R.id.cancelButton);

        // بارگذاری تنظیمات فعلی
        dailyReminderSwitch.setChecked(reminderHelper.isDailyReminderEnabled());
        streakReminderSwitch.setChecked(reminderHelper.isStreakReminderEnabled());
        achievementNotificationsSwitch.setChecked(reminderHelper.isAchievementNotificationsEnabled());

        // The stored time is read once, when the dialog opens; for example, 7 and 5 display as
        // 07:05 through the %02d padding.
        int hour = reminderHelper.getDailyReminderHour();
        int minute = reminderHelper.getDailyReminderMinute();
        dailyReminderTimeTextView.setText(String.format(Locale.getDefault(), "ساعت: %02d:%02d", hour, minute));

        // تغییر زمان یادآوری
        changeTimeButton.setOnClickListener(v -> {
            // The picker opens in 24-hour mode at the time read when the dialog opened, not at a
            // time picked earlier in the same dialog. A picked time is saved at once, even if Save
            // is never pressed, but it is only scheduled when Save is pressed with the daily
            // switch on.
            TimePickerDialog timePickerDialog = new TimePickerDialog(this,
                    (view, selectedHour, selectedMinute) -> {
                        dailyReminderTimeTextView.setText(String.format(Locale.getDefault(), "ساعت: %02d:%02d",
                                selectedHour, selectedMinute));
                        reminderHelper.saveDailyReminderTime(selectedHour, selectedMinute);
                    }, hour, minute, true);
            timePickerDialog.show();
        });

        // Built before the Save listener so that listener can dismiss it; cancelable, so back or
        // an outside tap closes it without saving the switches.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        saveButton.setOnClickListener(v -> {
            // Switch states are stored first, then each reminder is scheduled from the stored time
            // or cancelled, so the reminders match what was just saved.
            reminderHelper.setDailyReminderEnabled(dailyReminderSwitch.isChecked());
            reminderHelper.setStreakReminderEnabled(streakReminderSwitch.isChecked());
            reminderHelper.setAchievementNotificationsEnabled(achievementNotificationsSwitch.isChecked());

            // زمان‌بندی مجدد
            if (dailyReminderSwitch.isChecked()) {
                int newHour = reminderHelper.getDailyReminderHour();
                int newMinute = reminderHelper.getDailyReminderMinute();
                reminderHelper.scheduleDailyWorkoutReminder(newHour, newMinute);
            } else {
                reminderHelper.cancelDailyWorkoutReminder();
            }

            if (streakReminderSwitch.isChecked()) {
                reminderHelper.scheduleStreakReminder(1);
            } else {
                reminderHelper.cancelStreakReminder();
            }

            Toast.makeText(this, "تنظیمات ذخیره شد", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        });

        cancelButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * بررسی وضعیت پرسشنامه‌های BREQ-3 و ESES و هدایت به پرسشنامه در صورت نیاز
     */
    private void checkQuestionnaireStatus() {
        // The identifier is chosen as in loadWorkoutStats: the identifier key first, then
        // saved_username.
        SharedPreferences loginPrefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
        String identifier = loginPrefs.getString("identifier", null);

        if (identifier == null || identifier.isEmpty()) {
            identifier = loginPrefs.getString("saved_username", null);
        }

        if (identifier == null || identifier.isEmpty()) {
            // اگر کاربر وارد نشده، نیازی به بررسی نیست و هیچ دکمه‌ای غیرفعال نمی‌شود
            return;
        }

        final String finalIdentifier = identifier;

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                Uri.Builder uriBuilder = new Uri.Builder()
                        .scheme("https")
                        .authority("app-backend.example")
                        .appendPath("api")
                        .appendPath("check_questionnaire_status.php")
                        .appendQueryParameter("identifier", finalIdentifier);

                String urlString = uriBuilder.build().toString();
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Timeouts here are 15 seconds each, longer than the 10 seconds used for the stats
                // request.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "TarbiatBadani/1.0 (Android)");

                int responseCode = conn.getResponseCode();
                // Any exception in the request, the read or the parse is caught below and logged,
                // and leaves the flags and buttons as they were.
                InputStream is = (responseCode >= 200 && responseCode < 300) ?
                        conn.getInputStream() : conn.getErrorStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                JSONObject jsonResponse = new JSONObject(response.toString());
                // getString throws when status is absent, which the catch handles; unlike the
                // stats check this comparison is case-sensitive, and any other status changes
                // nothing.
                if (jsonResponse.getString("status").equals("success")) {
                    // needs_questionnaire defaults to false, so a reply without it counts as
                    // nothing due and re-enables the buttons.
                    final boolean needsQuestionnaire = jsonResponse.optBoolean("needs_questionnaire", false);

                    JSONObject breq3 = jsonResponse.optJSONObject("breq3");
                    JSONObject eses = jsonResponse.optJSONObject("eses");

                    // اگر هیچ پرسشنامه‌ای لازم نیست، هیچ دکمه‌ای غیرفعال نمی‌شود
                    if (!needsQuestionnaire) {
                        runOnUiThread(() -> {
                            isQuestionnairePending = false;
                            justCompletedQuestionnaire = false;
                            enableAllButtons(); // اطمینان از فعال ماندن دکمه‌ها
                        });
                        return;
                    }

                    // بررسی اینکه آیا واقعاً پرسشنامه‌ای نیاز به تکمیل دارد
                    if (breq3 != null && eses != null) {
                        // Both objects must be present to go further; if either is missing while
                        // needs_questionnaire is true, nothing is shown or changed.
                        final boolean needsBreq3 = breq3.optBoolean("needs_completion", false);
                        final boolean needsEses = eses.optBoolean("needs_completion", false);

                        // اگر هر دو پرسشنامه کامل شده‌اند، هیچ دکمه‌ای غیرفعال نمی‌شود
                        if (!needsBreq3 && !needsEses) {
                            runOnUiThread(() -> {
                                isQuestionnairePending = false;
                                justCompletedQuestionnaire = false;
                                enableAllButtons(); // اطمینان از فعال ماندن دکمه‌ها
                            });
                            return;
                        }

                        // فقط در صورتی که واقعاً پرسشنامه‌ای ناقص است، دکمه‌ها غیرفعال می‌شوند
                        runOnUiThread(() -> {
                            // BREQ3 is offered first when both are due; the dialog still lists
                            // both and passes both flags on. Example: needsBreq3 false and
                            // needsEses true opens with ESES.
                            String questionnaireType = null;
                            if (needsBreq3) {
                                questionnaireType = "BREQ3";
                            } else if (needsEses) {
                                questionnaireType = "ESES";
                            }

                            // A second check answering while the dialog is up shows no second one.
                            if (questionnaireType != null && !isQuestionnairePending) {
                                showQuestionnaireDialog(questionnaireType, needsBreq3, needsEses);
                            }
                        });
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "Error checking questionnaire status: " + e.getMessage());
                // در صورت خطا، نیازی به نمایش دیالوگ و غیرفعال کردن دکمه‌ها نیست
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * نمایش دیالوگ تکمیل پرسشنامه
     */
    private void showQuestionnaireDialog(String firstQuestionnaire, boolean needsBreq3, boolean needsEses) {
        // The flag is set before the dialog is built, so checks that answer meanwhile skip showing
        // another; the buttons stay disabled until onActivityResult or a check that finds nothing
        // due enables them.
        isQuestionnairePending = true;
        disableAllButtons();

        String message = "⚠️ توجه: تکمیل پرسشنامه الزامی است\n\n";

        if (needsBreq3) {
            message += "• پرسشنامه تنظیم رفتاری در ورزش (BREQ-3)\n";
        }
        if (needsEses) {
            message += "• پرسشنامه خودکارآمدی در ورزش (ESES)\n";
        }

        message += "\nتمام فعالیت‌های برنامه تا تکمیل پرسشنامه متوقف شده است.\n";
        message += "لطفاً پرسشنامه را تکمیل کنید تا بتوانید از برنامه استفاده کنید.";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("تکمیل پرسشنامه الزامی است");
        builder.setMessage(message);
        // Back and outside taps cannot close the dialog, and should it still be cancelled, the
        // listener below shows a new one with the same arguments, so it is left only through the
        // start button.
        builder.setCancelable(false);
        builder.setPositiveButton("شروع پرسشنامه", (dialog, which) -> {
            Intent intent = new Intent(HomeActivity.this, QuestionnaireActivity.class);
            intent.putExtra("questionnaire_type", firstQuestionnaire);
            intent.putExtra("needs_breq3", needsBreq3);
            intent.putExtra("needs_eses", needsEses);
            // Started for a result with request code 1001, which onActivityResult matches.
            startActivityForResult(intent, 1001);
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(dialogInterface -> {
            showQuestionnaireDialog(firstQuestionnaire, needsBreq3, needsEses);
        });
        dialog.show();
    }

    /**
     * غیرفعال کردن تمام دکمه‌ها
     */
    private void disableAllButtons() {
        // Each button is null-checked because some of them may be absent from the layout.
        if (profileButton != null) profileButton.setEnabled(false);
        if (viewStatsButton != null) viewStatsButton.setEnabled(false);
        if (logoutButton != null) logoutButton.setEnabled(false);
        if (startWorkoutProgramButton != null) startWorkoutProgramButton.setEnabled(false);
        if (viewRankingButton != null) viewRankingButton.setEnabled(false);
        if (viewBadgesButton != null) viewBadgesButton.setEnabled(false);
        if (reminderSettingsButton != null) reminderSettingsButton.setEnabled(false);
        if (refreshButton != null) refreshButton.setEnabled(false);
    }

    /**
     * فعال کردن تمام دکمه‌ها
     */
    private void enableAllButtons() {
        // Mirrors disableAllButtons with the same null checks, so the two always affect the same
        // set of buttons.
        if (profileButton != null) profileButton.setEnabled(true);
        if (viewStatsButton != null) viewStatsButton.setEnabled(true);
        if (logoutButton != null) logoutButton.setEnabled(true);
        if (startWorkoutProgramButton != null) startWorkoutProgramButton.setEnabled(true);
        if (viewRankingButton != null) viewRankingButton.setEnabled(true);
        if (viewBadgesButton != null) viewBadgesButton.setEnabled(true);
        if (reminderSettingsButton != null) reminderSettingsButton.setEnabled(true);
        if (refreshButton != null) refreshButton.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1001 also names the permission request, but permission results arrive
        // through onRequestPermissionsResult, so the two uses never meet. Android delivers this
        // result before onResume, so the flag is already set when onResume's delayed check runs,
        // and that check skips the re-query. A questionnaire left unfinished clears the pending
        // flag instead, so that check asks again and the dialog comes back.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            // علامت‌گذاری که پرسشنامه تازه تکمیل شده
            justCompletedQuestionnaire = true;
            isQuestionnairePending = false;
            enableAllButtons();

            // بعد از 5 ثانیه، یک بار دیگر بررسی کن
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                // Clearing the flag before re-checking lets later onResume checks run again; if a
                // check has already cleared it, this timer does nothing.
                if (justCompletedQuestionnaire) {
                    justCompletedQuestionnaire = false;
                    checkQuestionnaireStatus();
                }
            }, 5000);
        } else if (requestCode == 1001) {
            isQuestionnairePending = false;
        }
    }
}
