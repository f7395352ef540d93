/*
 * Runs one game-style workout on screen. A worker thread fetches the workout named by the intent's
 * id, and the UI thread then steps through its phases one at a time. Each phase is driven by a
 * CountDownTimer, with optional background music streamed for that phase and animations styled for
 * either the children or the seniors category. The skip, pause, finish and back controls all
 * change shared state: the current phase index, the seconds left, the pause flag, the score and
 * the completed count. When the last phase ends or is skipped, the result is stored in
 * SharedPreferences and posted to a server from another thread, and the reply can open a badge
 * dialog and badge notifications.
 */
package com.example.tarbiatbadani;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.tarbiatbadani.GameBasedWorkout.WorkoutPhase;
import com.google.android.material.button.MaterialButton;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Workout state lives in plain fields that the UI thread updates; the load thread and the save
 * thread only read some of them, such as the cancel flag, the ids, the score and the counters.
 */
public class GameBasedWorkoutExecutionActivity extends AppCompatActivity {

    private MaterialButton backButton;
    private TextView workoutNameTextView, phaseNameTextView, phaseDescriptionTextView;
    private TextView timerTextView;
    private ProgressBar progressBar;
    private MaterialButton skipButton, pauseButton, finishButton;
    private CardView phaseCard;
    private TextView scoreTextView, gamificationTextView;
    private TextView phaseProgressTextView;
    private TextView totalTimeRemainingTextView;
    private ImageView exerciseImageView;
    private androidx.viewpager2.widget.ViewPager2 exerciseImagesViewPager;
    private LinearLayout imageIndicatorLayout;
    /**
     * Dots currently inside imageIndicatorLayout, one per image of the current phase.
     * setupImageIndicators rebuilds them and updateImageIndicators recolors them; the list is
     * empty when a phase has one image or none.
     */
    private List<View> indicatorDots = new ArrayList<>();

    /**
     * Both come from the intent extras "workout_id" and "workout_name" and may be null.
     * saveWorkoutToServer falls back to the loaded workout's own id and name when either is null
     * or empty.
     */
    private String workoutId, workoutName;
    private GameBasedWorkout currentWorkout;
    /**
     * Stays null until the loader succeeds. It is then assigned on the UI thread from the API
     * result, which the loader has already checked holds at least one phase.
     */
    private List<WorkoutPhase> phases;
    /**
     * Zero-based index of the running phase. The first timer's finish, the skip button and the
     * resumed timer's finish each increment it, and reaching phases.size() leads to
     * completeWorkout instead of another phase.
     */
    private int currentPhaseIndex = 0;
    /**
     * The timer of the running phase. startPhase cancels the previous one before building the
     * next, pause cancels it, and resume replaces it with a fresh timer covering only the seconds
     * left.
     */
    private CountDownTimer currentTimer;
    /**
     * True between a pause press and the following resume press. While it is set, timer ticks and
     * finishes do nothing, startPhase builds its timer without starting it, and the music's
     * prepared listener holds off playback.
     */
    private boolean isPaused = false;
    /**
     * Grows by 100 for each phase whose timer runs out and by 50 for each skipped phase; for
     * example, two finished phases and one skipped give 250.
     */
    private int totalScore = 0;
    private Vibrator vibrator;
    /**
     * Whole seconds left in the current phase as of the last tick, reset to the full length by
     * startPhase. It feeds the resumed timer, the rescheduled music stop and the total-remaining
     * display.
     */
    private int currentPhaseTimeRemaining = 0;
    private int currentPhaseDurationSeconds; // nominal length of the running phase
    private androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback imagePageCallback; // the pager's one callback
    private int totalWorkoutTimeSeconds = 0; // Total workout time in seconds
    private String userIdentifier; // User identifier for saving progress
    private long workoutStartTime; // Start time in milliseconds
    /**
     * Seconds credited by the phases themselves: the full nominal length for a finished phase and
     * half for a skipped one. It is saved locally, while the server receives the wall-clock
     * duration instead.
     */
    private long totalWorkoutDuration = 0; // Track total workout duration
    /**
     * Skipped phases count here just like finished ones.
     */
    private int phasesCompleted = 0; // Track completed phases
    /**
     * Set in setupWorkoutUI when the category is exactly "children". It selects the animation
     * style, theme colors, vibration lengths and the delay before the next phase.
     */
    private boolean isChildrenWorkout = false;
    /**
     * Set by the loading dialog's cancel button and by onDestroy. The loader thread checks it
     * before and after the API call, so a late result closes the screen instead of building the
     * UI.
     */
    private boolean isWorkoutLoadingCancelled = false;
    /**
     * Non-null only while the loading dialog exists; it is created and cleared on the UI thread.
     */
    private AlertDialog loadingDialog;
    private MediaPlayer backgroundMusicPlayer; // For phase background music
    /**
     * Together with musicStopRunnable, schedules the pause of phase music at the end of the phase.
     * stopBackgroundMusic removes the callback and clears both fields, while pauseBackgroundMusic
     * only removes the pending callback.
     */
    private Handler musicHandler; // Handler to stop music after phase duration
    private Runnable musicStopRunnable; // Runnable to stop music

    /**
     * Views are bound and the vibrator fetched before any method that uses them. loadWorkout
     * returns at once, and its results arrive later on the UI thread, after the click listeners
     * and back callback are already in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_based_workout_execution);

        // Get workout data from intent
        workoutId = getIntent().getStringExtra("workout_id");
        workoutName = getIntent().getStringExtra("workout_name");

        // Set fullscreen
        setupFullscreen();

        initializeViews();
        initializeVibrator();
        loadWorkout();
        setupClickListeners();
        setupBackPressedCallback();
    }

    /**
     * On API 30 and later the insets controller hides the status and navigation bars, and a swipe
     * shows them temporarily; content draws edge to edge because the decor no longer fits system
     * windows. Older versions only let the window extend past the screen limits with
     * FLAG_LAYOUT_NO_LIMITS and leave the bars visible.
     */
    private void setupFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Each view is looked up once here. Several later methods still null-check them, so a layout
     * without one of the image or progress views simply skips that part.
     */
    private void initializeViews() {
        backButton = findViewById(R.id.backButton);
        workoutNameTextView = findViewById(R.id.workoutNameTextView);
        phaseNameTextView = findViewById(R.id.phaseNameTextView);
        phaseDescriptionTextView = findViewById(R.id.phaseDescriptionTextView);
        timerTextView = findViewById(R.id.timerTextView);
        progressBar = findViewById(R.id.progressBar);
        skipButton = findViewById(R.id.skipButton);
        pauseButton = findViewById(R.id.pauseButton);
        finishButton = findViewById(R.id.finishButton);
        phaseCard = findViewById(R.id.phaseCard);
        scoreTextView = findViewById(R.id.scoreTextView);
        gamificationTextView = findViewById(R.id.gamificationTextView);
        phaseProgressTextView = findViewById(R.id.phaseProgressTextView);
        totalTimeRemainingTextView = findViewById(R.id.totalTimeRemainingTextView);
        exerciseImageView = findViewById(R.id.exerciseImageView);
        exerciseImagesViewPager = findViewById(R.id.exerciseImagesViewPager);
        imageIndicatorLayout = findViewById(R.id.imageIndicatorLayout);
    }

    /**
     * API 31 and later go through VibratorManager's default vibrator, and older versions use the
     * legacy vibrator service. The field may stay null, which vibrate checks before use.
     */
    private void initializeVibrator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = vibratorManager.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    /**
     * Plays a one-shot at default amplitude on API 26 and later, or uses the legacy millisecond
     * call on older versions. A missing vibrator does nothing, and a SecurityException (no VIBRATE
     * permission) or any other error is only logged, so haptics can never interrupt the workout
     * flow.
     */
    private void vibrate(long milliseconds) {
        try {
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(milliseconds);
                }
            }
        } catch (SecurityException e) {
            // Vibration permission not granted
            Log.w("GameBasedWorkoutExecution", "Vibration permission not granted: " + e.getMessage());
        } catch (Exception e) {
            // Other vibration errors - log but don't crash
            Log.w("GameBasedWorkoutExecution", "Error vibrating: " + e.getMessage());
        }
    }
    
    /**
     * Sets the start values before building the animators so the timer never shows a frame at full
     * size. For children, the timer goes from invisible, 30% size and tilted -15° up to 120% and
     * 5°, then settles over 600 ms with an overshoot; the image goes from 50% to 110% to 100% over
     * 500 ms. For seniors, the timer fades in while growing from 80% over 400 ms, and the image
     * only fades.
     */
    private void animatePhaseEntry() {
        if (isChildrenWorkout) {
            // Fun, bouncy entry for children
            timerTextView.setAlpha(0f);
            timerTextView.setScaleX(0.3f);
            timerTextView.setScaleY(0.3f);
            timerTextView.setRotation(-15f);
            
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(timerTextView, "alpha", 0f, 1f);
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(timerTextView, "scaleX", 0.3f, 1.2f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(timerTextView, "scaleY", 0.3f, 1.2f, 1f);
            ObjectAnimator rotate = ObjectAnimator.ofFloat(timerTextView, "rotation", -15f, 5f, 0f);
            
            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(fadeIn, scaleX, scaleY, rotate);
            animSet.setDuration(600);
            animSet.setInterpolator(new OvershootInterpolator(2f));
            animSet.start();
            
            // Animate image if present
            if (exerciseImageView != null) {
                exerciseImageView.setAlpha(0f);
                exerciseImageView.setScaleX(0.5f);
                exerciseImageView.setScaleY(0.5f);
                
                ObjectAnimator imgFade = ObjectAnimator.ofFloat(exerciseImageView, "alpha", 0f, 1f);
                ObjectAnimator imgScaleX = ObjectAnimator.ofFloat(exerciseImageView, "scaleX", 0.5f, 1.1f, 1f);
                ObjectAnimator imgScaleY = ObjectAnimator.ofFloat(exerciseImageView, "scaleY", 0.5f, 1.1f, 1f);
                
                AnimatorSet imgAnim = new AnimatorSet();
                imgAnim.playTogether(imgFade, imgScaleX, imgScaleY);
                imgAnim.setDuration(500);
                imgAnim.setInterpolator(new OvershootInterpolator(1.5f));
                imgAnim.start();
            }
        } else {
            // Subtle, smooth entry for seniors
            timerTextView.setAlpha(0f);
            timerTextView.setScaleX(0.8f);
            timerTextView.setScaleY(0.8f);
            
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(timerTextView, "alpha", 0f, 1f);
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(timerTextView, "scaleX", 0.8f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(timerTextView, "scaleY", 0.8f, 1f);
            
            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(fadeIn, scaleX, scaleY);
            animSet.setDuration(400);
            animSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animSet.start();
            
            // Animate image if present
            if (exerciseImageView != null) {
                exerciseImageView.setAlpha(0f);
                ObjectAnimator imgFade = ObjectAnimator.ofFloat(exerciseImageView, "alpha", 0f, 1f);
                imgFade.setDuration(400);
                imgFade.setInterpolator(new AccelerateDecelerateInterpolator());
                imgFade.start();
            }
        }
    }
    
    /**
     * Works in two steps: a fade-and-shrink out lasting 150 ms for children or 200 ms for seniors,
     * then a fade back in posted after that same delay so it begins as the first step ends.
     * Children go from alpha 0.2 and scale 0.7 through 1.15 with a -10° to 5° wobble over 400 ms,
     * and the image pulses to 120%. Seniors fade from 0.4 and grow from 95% over 300 ms.
     */
    private void animatePhaseTransition() {
        if (isChildrenWorkout) {
            // Fun transition for children - bounce and spin
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(timerTextView, "alpha", 1f, 0.2f);
            ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(timerTextView, "scaleX", 1f, 0.7f);
            ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(timerTextView, "scaleY", 1f, 0.7f);
            
            AnimatorSet outSet = new AnimatorSet();
            outSet.playTogether(fadeOut, scaleOutX, scaleOutY);
            outSet.setDuration(150);
            outSet.start();
            
            // Animate new phase in with bounce
            new Handler().postDelayed(() -> {
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(timerTextView, "alpha", 0.2f, 1f);
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(timerTextView, "scaleX", 0.7f, 1.15f, 1f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(timerTextView, "scaleY", 0.7f, 1.15f, 1f);
                ObjectAnimator rotate = ObjectAnimator.ofFloat(timerTextView, "rotation", -10f, 5f, 0f);
                
                AnimatorSet animSet = new AnimatorSet();
                animSet.playTogether(fadeIn, scaleX, scaleY, rotate);
                animSet.setDuration(400);
                animSet.setInterpolator(new OvershootInterpolator(1.5f));
                animSet.start();
            }, 150);
            
            // Animate image change
            if (exerciseImageView != null) {
                ObjectAnimator imgBounce = ObjectAnimator.ofFloat(exerciseImageView, "scaleX", 1f, 1.2f, 1f);
                ObjectAnimator imgBounceY = ObjectAnimator.ofFloat(exerciseImageView, "scaleY", 1f, 1.2f, 1f);
                
                AnimatorSet imgAnim = new AnimatorSet();
                imgAnim.playTogether(imgBounce, imgBounceY);
                imgAnim.setDuration(300);
                imgAnim.setInterpolator(new OvershootInterpolator(1.3f));
                imgAnim.start();
            }
        } else {
            // Smooth transition for seniors
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(timerTextView, "alpha", 1f, 0.4f);
            fadeOut.setDuration(200);
            fadeOut.start();
            
            new Handler().postDelayed(() -> {
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(timerTextView, "alpha", 0.4f, 1f);
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(timerTextView, "scaleX", 0.95f, 1f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(timerTextView, "scaleY", 0.95f, 1f);
                
                AnimatorSet animSet = new AnimatorSet();
                animSet.playTogether(fadeIn, scaleX, scaleY);
                animSet.setDuration(300);
                animSet.setInterpolator(new AccelerateDecelerateInterpolator());
                animSet.start();
            }, 200);
            
            // Animate image change
            if (exerciseImageView != null) {
                ObjectAnimator imgFade = ObjectAnimator.ofFloat(exerciseImageView, "alpha", 0.7f, 1f);
                imgFade.setDuration(300);
                imgFade.setInterpolator(new AccelerateDecelerateInterpolator());
                imgFade.start();
            }
        }
    }
    
    /**
     * Called only for children workouts when a phase's timer runs out. The timer scales to 130%
     * and wobbles 10° each way over 400 ms, while the image pulses to 120% over 300 ms.
     */
    private void animatePhaseCompletion() {
        // Celebration animation for phase completion
        if (timerTextView != null) {
            ObjectAnimator bounceX = ObjectAnimator.ofFloat(timerTextView, "scaleX", 1f, 1.3f, 1f);
            ObjectAnimator bounceY = ObjectAnimator.ofFloat(timerTextView, "scaleY", 1f, 1.3f, 1f);
            ObjectAnimator rotate = ObjectAnimator.ofFloat(timerTextView, "rotation", 0f, 10f, -10f, 0f);
            
            AnimatorSet celebration = new AnimatorSet();
            celebration.playTogether(bounceX, bounceY, rotate);
            celebration.setDuration(400);
            celebration.setInterpolator(new OvershootInterpolator(1.5f));
            celebration.start();
        }
        
        // Celebrate with image too
        if (exerciseImageView != null) {
            ObjectAnimator imgBounce = ObjectAnimator.ofFloat(exerciseImageView, "scaleX", 1f, 1.2f, 1f);
            ObjectAnimator imgBounceY = ObjectAnimator.ofFloat(exerciseImageView, "scaleY", 1f, 1.2f, 1f);
            
            AnimatorSet imgCelebration = new AnimatorSet();
            imgCelebration.playTogether(imgBounce, imgBounceY);
            imgCelebration.setDuration(300);
            imgCelebration.setInterpolator(new OvershootInterpolator(1.3f));
            imgCelebration.start();
        }
    }


    /**
     * Shows the one-based step against the total as Persian text; for example, index 2 of five
     * phases shows 3 and 5. It then refreshes the total time left.
     */
    private void updatePhaseProgress() {
        // Update phase progress text
        if (phases != null && phases.size() > 0 && phaseProgressTextView != null) {
            String progressText = String.format(Locale.getDefault(), 
                "مرحله %d از %d", 
                currentPhaseIndex + 1,
                phases.size());
            phaseProgressTextView.setText(progressText);
        }
        
        // Update total time remaining
        updateTotalTimeRemaining();
    }
    
    /**
     * Adds the seconds left in the current phase to the full length of every later phase, then
     * formats the result as minutes and seconds. For example, with phases of 2, 1.5 and 0.5
     * minutes at index 0 and 75 s left, the sum is 75 + 90 + 30 = 195, shown as 03:15. Failures
     * are logged so a bad phase never breaks the tick that called this.
     */
    private void updateTotalTimeRemaining() {
        if (totalTimeRemainingTextView == null || phases == null || phases.isEmpty()) {
            return;
        }
        
        try {
            int totalRemaining = 0;
            
            // Add current phase remaining time
            if (currentPhaseIndex < phases.size() && currentPhaseTimeRemaining >= 0) {
                totalRemaining += currentPhaseTimeRemaining;
            }
            
            // Add remaining phases duration
            for (int i = currentPhaseIndex + 1; i < phases.size(); i++) {
                WorkoutPhase phase = phases.get(i);
                // Later phases use their raw duration rounded to whole seconds, without the
                // one-minute fallback that startPhase applies; 1.25 minutes adds 75.
                totalRemaining += (int) Math.round(phase.getDuration() * 60);
            }
            
            // Clamping keeps the display at 00:00 or above even if a phase reports a negative
            // duration.
            if (totalRemaining < 0) totalRemaining = 0;
            
            int minutes = totalRemaining / 60;
            int seconds = totalRemaining % 60;
            
            String timeText = String.format(Locale.getDefault(), 
                "زمان باقیمانده: %02d:%02d", minutes, seconds);
            totalTimeRemainingTextView.setText(timeText);
        } catch (Exception e) {
            Log.e("GameBasedWorkoutExecution", "Error updating total time: " + e.getMessage());
        }
    }
    
    /**
     * Reads the images from the phase at currentPhaseIndex. The first usable choice wins: a list
     * with at least one usable URL goes to the pager, with dots when there is more than one;
     * otherwise a single legacy URL goes to the plain ImageView; otherwise all three image views
     * are hidden. A URL is usable only if it is non-empty, not the literal "null" or "nullnull",
     * and starts with "http". Any exception hides all three views.
     */
    private void setExerciseImage(String phaseName) {
        try {
            // Try to get images from API phase data
            String imageUrl = null;
            List<GameBasedWorkout.WorkoutPhase.PhaseImage> phaseImages = null;
            
            if (phases != null && currentPhaseIndex < phases.size()) {
                WorkoutPhase currentPhase = phases.get(currentPhaseIndex);
                if (currentPhase != null) {
                    // Get images array
                    phaseImages = currentPhase.getImages();
                    // Get single image URL for backward compatibility
                    imageUrl = currentPhase.getImageUrl();
                }
            }
            
            // Handle multiple images with ViewPager2
            if (phaseImages != null && !phaseImages.isEmpty()) {
                // Filter valid images
                List<GameBasedWorkout.WorkoutPhase.PhaseImage> validImages = new ArrayList<>();
                for (GameBasedWorkout.WorkoutPhase.PhaseImage img : phaseImages) {
                    String url = img.getImageUrl();
                    if (url != null && !url.isEmpty() && !url.equals("null") && 
                        !url.equals("nullnull") && url.startsWith("http")) {
                        validImages.add(img);
                    }
                }
                
                // Returning here keeps the legacy single-image branch below from also running when
                // the pager is in use.
                if (!validImages.isEmpty()) {
                    if (exerciseImagesViewPager != null) {
                        // Show ViewPager2 for multiple images
                        exerciseImagesViewPager.setVisibility(View.VISIBLE);
                        setupImagePager(validImages);
                        setupImageIndicators(validImages.size());
                        
                        // Show indicators only if more than 1 image
                        imageIndicatorLayout.setVisibility(validImages.size() > 1 ? 
                            View.VISIBLE : View.GONE);
                    }
                    
                    // Hide single image view
                    if (exerciseImageView != null) {
                        exerciseImageView.setVisibility(View.GONE);
                    }
                    
                    Log.d("GameBasedWorkoutExecution", 
                        "Loading " + validImages.size() + " images for phase");
                    return;
                }
            }
            
            // Fallback to single image (backward compatibility)
            if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equals("null") && 
                !imageUrl.equals("nullnull") && imageUrl.startsWith("http")) {
                // Hide ViewPager2, show single ImageView
                if (exerciseImagesViewPager != null) {
                    exerciseImagesViewPager.setVisibility(View.GONE);
                }
                if (imageIndicatorLayout != null) {
                    imageIndicatorLayout.setVisibility(View.GONE);
                }
                
                if (exerciseImageView != null) {
                    // Glide loads asynchronously, center-cropped to at most 600×600 px.
                    // Transparent placeholder, error and fallback leave an empty area instead of a
                    // broken-image icon while loading or on failure.
                    exerciseImageView.setVisibility(View.VISIBLE);
                    // Load from URL - ONLY load if URL is valid (not null, not empty, not "nullnull")
                    Glide.with(this)
                            .load(imageUrl)
                            .centerCrop()
                            .override(600, 600)
                            .placeholder(android.R.color.transparent)
                            .error(android.R.color.transparent)
                            .fallback(android.R.color.transparent)
                            .into(exerciseImageView);
                    Log.d("GameBasedWorkoutExecution", "Loading legacy single image from URL: " + imageUrl);
                }
            } else {
                // Hide all image views if no valid image
                if (exerciseImageView != null) {
                    exerciseImageView.setVisibility(View.GONE);
                }
                if (exerciseImagesViewPager != null) {
                    exerciseImagesViewPager.setVisibility(View.GONE);
                }
                if (imageIndicatorLayout != null) {
                    imageIndicatorLayout.setVisibility(View.GONE);
                }
                Log.d("GameBasedWorkoutExecution", "No images for phase, hiding all image views");
            }
        } catch (Exception e) {
            Log.e("GameBasedWorkoutExecution", "Error setting exercise images: " + e.getMessage());
            if (exerciseImageView != null) {
                exerciseImageView.setVisibility(View.GONE);
            }
            if (exerciseImagesViewPager != null) {
                exerciseImagesViewPager.setVisibility(View.GONE);
            }
            if (imageIndicatorLayout != null) {
                imageIndicatorLayout.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Builds a fresh adapter for each phase. The previous page-change callback is unregistered
     * before the new one is registered, so each swipe reaches updateImageIndicators once no matter
     * how many phases have shown images.
     */
    private void setupImagePager(List<GameBasedWorkout.WorkoutPhase.PhaseImage> images) {
        if (exerciseImagesViewPager == null || images == null || images.isEmpty()) {
            return;
        }
        
        ImagePagerAdapter adapter = new ImagePagerAdapter(images);
        exerciseImagesViewPager.setAdapter(adapter);
        if (imagePageCallback != null) exerciseImagesViewPager.unregisterOnPageChangeCallback(imagePageCallback);
        exerciseImagesViewPager.registerOnPageChangeCallback(imagePageCallback = new androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                updateImageIndicators(position);
            }
        });
    }
    
    /**
     * Clears the old dots first so a phase with fewer images keeps none of the previous ones, and
     * leaves no dots for one image or none. Dots are 8 dp converted with the screen density; at
     * density 2.0 that is a 16 px square with 8 px side margins. The first dot starts highlighted
     * to match the pager's first page.
     */
    private void setupImageIndicators(int count) {
        if (imageIndicatorLayout == null) {
            return;
        }
        
        imageIndicatorLayout.removeAllViews();
        indicatorDots.clear();
        
        if (count <= 1) {
            return;
        }
        
        for (int i = 0; i < count; i++) {
            View dot = new View(this);
            int size = (int) (8 * getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                size, size);
            params.setMargins((int)(4 * getResources().getDisplayMetrics().density), 0, 
                            (int)(4 * getResources().getDisplayMetrics().density), 0);
            dot.setLayoutParams(params);
            dot.setBackgroundResource(android.R.drawable.presence_invisible);
            imageIndicatorLayout.addView(dot);
            indicatorDots.add(dot);
        }
        
        updateImageIndicators(0);
    }
    
    /**
     * Gives the dot at position the presence_online drawable and every other dot
     * presence_invisible. A position outside the list leaves all dots dim.
     */
    private void updateImageIndicators(int position) {
        for (int i = 0; i < indicatorDots.size(); i++) {
            View dot = indicatorDots.get(i);
            if (i == position) {
                dot.setBackgroundResource(android.R.drawable.presence_online);
            } else {
                dot.setBackgroundResource(android.R.drawable.presence_invisible);
            }
        }
    }
    
    private String getImageNameForPhase(String phaseName) {
        if (phaseName == null) return null;
        
        String phaseLower = phaseName.toLowerCase();
        
        // Map phase names to image names
        if (phaseLower.contains("دویدن") || phaseLower.contains("running") || phaseLower.contains("jog")) {
            return "exercise_running";
        } else if (phaseLower.contains("پرش") || phaseLower.contains("jump") || phaseLower.contains("خرگوش")) {
            return "exercise_jump";
        } else if (phaseLower.contains("خرچنگ") || phaseLower.contains("crab")) {
            return "exercise_crab";
        } else if (phaseLower.contains("خرس") || phaseLower.contains("bear")) {
            return "exercise_bear";
        } else if (phaseLower.contains("تعادل") || phaseLower.contains("balance") || phaseLower.contains("پل")) {
            return "exercise_balance";
        } else if (phaseLower.contains("بالا") || phaseLower.contains("تپه") || phaseLower.contains("step") || phaseLower.contains("climb")) {
            return "exercise_climb";
        } else if (phaseLower.contains("جمع") || phaseLower.contains("برداشت") || phaseLower.contains("میوه") || phaseLower.contains("گل")) {
            return "exercise_collect";
        } else if (phaseLower.contains("کشش") || phaseLower.contains("stretch")) {
            return "exercise_stretch";
        } else if (phaseLower.contains("تنفس") || phaseLower.contains("breath")) {
            return "exercise_breath";
        } else if (phaseLower.contains("خزیدن") || phaseLower.contains("crawl") || phaseLower.contains("تونل")) {
            return "exercise_crawl";
        } else if (phaseLower.contains("پرتاب") || phaseLower.contains("throw")) {
            return "exercise_throw";
        } else if (phaseLower.contains("اسکات") || phaseLower.contains("squat")) {
            return "exercise_squat";
        } else if (phaseLower.contains("پلانک") || phaseLower.contains("plank")) {
            return "exercise_plank";
        } else if (phaseLower.contains("لانج") || phaseLower.contains("lunge")) {
            return "exercise_lunge";
        } else if (phaseLower.contains("قدم") || phaseLower.contains("پیاده") || phaseLower.contains("walk")) {
            return "exercise_walk";
        } else if (phaseLower.contains("همزدن") || phaseLower.contains("آشپز") || phaseLower.contains("cook")) {
            return "exercise_cook";
        }
        
        return null;
    }
    
    private int getResourceId(String resourceName, String resourceType) {
        if (resourceName == null || resourceName.isEmpty()) {
            return 0;
        }
        try {
            return getResources().getIdentifier(resourceName, resourceType, getPackageName());
        } catch (Exception e) {
            return 0;
        }
    }
    
    private int getDrawableForPhase(String phaseName) {
        if (phaseName == null) return 0;
        
        String phaseNameLower = phaseName.toLowerCase();
        
        // Map based on exercise type
        if (phaseNameLower.contains("دویدن") || phaseNameLower.contains("running") || phaseNameLower.contains("jog")) {
            return R.drawable.ic_steps; // Running
        } else if (phaseNameLower.contains("پرش") || phaseNameLower.contains("jump") || phaseNameLower.contains("خرگوش")) {
            return R.drawable.ic_jump; // Jumping
        } else if (phaseNameLower.contains("خرچنگ") || phaseNameLower.contains("crab")) {
            return R.drawable.ic_person; // Crab walk
        } else if (phaseNameLower.contains("خرس") || phaseNameLower.contains("bear")) {
            return R.drawable.ic_person; // Bear crawl
        } else if (phaseNameLower.contains("تعادل") || phaseNameLower.contains("balance") || phaseNameLower.contains("پل")) {
            return R.drawable.ic_balance; // Balance
        } else if (phaseNameLower.contains("بالا") || phaseNameLower.contains("تپه") || phaseNameLower.contains("step") || phaseNameLower.contains("climb")) {
            return R.drawable.ic_steps; // Climbing
        } else if (phaseNameLower.contains("جمع") || phaseNameLower.contains("برداشت") || phaseNameLower.contains("میوه") || phaseNameLower.contains("گل") || phaseNameLower.contains("collect")) {
            return R.drawable.ic_person; // Collecting
        } else if (phaseNameLower.contains("کشش") || phaseNameLower.contains("stretch")) {
            return R.drawable.ic_stretch; // Stretching
        } else if (phaseNameLower.contains("تنفس") || phaseNameLower.contains("breath")) {
            return R.drawable.ic_person; // Breathing
        } else if (phaseNameLower.contains("خزیدن") || phaseNameLower.contains("crawl") || phaseNameLower.contains("تونل")) {
            return R.drawable.ic_crawl; // Crawling
        } else if (phaseNameLower.contains("پرتاب") || phaseNameLower.contains("throw")) {
            return R.drawable.ic_person; // Throwing
        } else if (phaseNameLower.contains("اسکات") || phaseNameLower.contains("squat")) {
            return R.drawable.ic_person; // Squat
        } else if (phaseNameLower.contains("پلانک") || phaseNameLower.contains("plank")) {
            return R.drawable.ic_person; // Plank
        } else if (phaseNameLower.contains("لانج") || phaseNameLower.contains("lunge")) {
            return R.drawable.ic_person; // Lunge
        } else if (phaseNameLower.contains("قدم") || phaseNameLower.contains("پیاده") || phaseNameLower.contains("walk")) {
            return R.drawable.ic_steps; // Walking
        } else if (phaseNameLower.contains("همزدن") || phaseNameLower.contains("آشپز") || phaseNameLower.contains("cook") || phaseNameLower.contains("stir")) {
            return R.drawable.ic_person; // Cooking
        }
        
        // No matching drawable
        return 0;
    }
    
    /**
     * Paints every themed view from either the children_* or the seniors_* color resources,
     * depending on isChildrenWorkout, so it must run after setupWorkoutUI sets that flag. The
     * progress drawable is tinted with SRC_IN so its fill takes the color while keeping its shape.
     * An exception is logged, and views painted before it keep their new colors.
     */
    private void applyThemeForCategory() {
        if (currentWorkout == null) return;
        
        try {
            if (isChildrenWorkout) {
                // Apply children theme colors
                if (phaseCard != null) {
                    phaseCard.setCardBackgroundColor(getResources().getColor(R.color.children_card, null));
                }
                if (timerTextView != null) {
                    timerTextView.setTextColor(getResources().getColor(R.color.children_primary, null));
                }
                if (phaseNameTextView != null) {
                    phaseNameTextView.setTextColor(getResources().getColor(R.color.children_text_primary, null));
                }
                if (phaseDescriptionTextView != null) {
                    phaseDescriptionTextView.setTextColor(getResources().getColor(R.color.children_text_secondary, null));
                }
                if (skipButton != null) {
                    skipButton.setBackgroundColor(getResources().getColor(R.color.children_button, null));
                    skipButton.setTextColor(getResources().getColor(R.color.children_button_text, null));
                }
                if (pauseButton != null) {
                    pauseButton.setBackgroundColor(getResources().getColor(R.color.children_button, null));
                    pauseButton.setTextColor(getResources().getColor(R.color.children_button_text, null));
                }
                if (progressBar != null) {
                    progressBar.getProgressDrawable().setColorFilter(
                        getResources().getColor(R.color.children_primary, null),
                        android.graphics.PorterDuff.Mode.SRC_IN);
                }
                if (scoreTextView != null) {
                    scoreTextView.setTextColor(getResources().getColor(R.color.children_primary, null));
                }
                if (gamificationTextView != null) {
                    gamificationTextView.setTextColor(getResources().getColor(R.color.children_secondary, null));
                }
                if (phaseProgressTextView != null) {
                    phaseProgressTextView.setTextColor(getResources().getColor(R.color.children_text_secondary, null));
                }
                if (totalTimeRemainingTextView != null) {
                    totalTimeRemainingTextView.setTextColor(getResources().getColor(R.color.children_primary, null));
                }
                if (workoutNameTextView != null) {
                    workoutNameTextView.setTextColor(getResources().getColor(R.color.children_text_primary, null));
                }
            } else {
                // Apply seniors theme colors
                if (phaseCard != null) {
                    phaseCard.setCardBackgroundColor(getResources().getColor(R.color.seniors_card, null));
                }
                if (timerTextView != null) {
                    timerTextView.setTextColor(getResources().getColor(R.color.seniors_primary, null));
                }
                if (phaseNameTextView != null) {
                    phaseNameTextView.setTextColor(getResources().getColor(R.color.seniors_text_primary, null));
                }
                if (phaseDescriptionTextView != null) {
                    phaseDescriptionTextView.setTextColor(getResources().getColor(R.color.seniors_text_secondary, null));
                }
                if (skipButton != null) {
                    skipButton.setBackgroundColor(getResources().getColor(R.color.seniors_button, null));
                    skipButton.setTextColor(getResources().getColor(R.color.seniors_button_text, null));
                }
                if (pauseButton != null) {
                    pauseButton.setBackgroundColor(getResources().getColor(R.color.seniors_button, null));
                    pauseButton.setTextColor(getResources().getColor(R.color.seniors_button_text, null));
                }
                if (progressBar != null) {
                    progressBar.getProgressDrawable().setColorFilter(
                        getResources().getColor(R.color.seniors_primary, null),
                        android.graphics.PorterDuff.Mode.SRC_IN);
                }
                if (scoreTextView != null) {
                    scoreTextView.setTextColor(getResources().getColor(R.color.seniors_primary, null));
                }
                if (gamificationTextView != null) {
                    gamificationTextView.setTextColor(getResources().getColor(R.color.seniors_text_secondary, null));
                }
                if (phaseProgressTextView != null) {
                    phaseProgressTextView.setTextColor(getResources().getColor(R.color.seniors_text_secondary, null));
                }
                if (totalTimeRemainingTextView != null) {
                    totalTimeRemainingTextView.setTextColor(getResources().getColor(R.color.seniors_primary, null));
                }
                if (workoutNameTextView != null) {
                    workoutNameTextView.setTextColor(getResources().getColor(R.color.seniors_text_primary, null));
                }
            }
        } catch (Exception e) {
            Log.e("GameBasedWorkoutExecution", "Error applying theme: " + e.getMessage());
        }
    }

    /**
     * Load workout from API
     */
    private void loadWorkout() {
        // Show loading indicator
        showLoadingDialog();
        
        // Load from API in background thread
        new Thread(() -> {
            // Runs on the worker thread. The loading dialog was already shown by the call above,
            // because showLoadingDialog runs immediately when called on the UI thread.
            try {
                // Check if cancelled before making API call
                if (isWorkoutLoadingCancelled) {
                    runOnUiThread(() -> {
                        dismissLoadingDialog();
                        finish();
                    });
                    return;
                }
                
                // This call blocks the worker thread. The cancel flag is checked again after it
                // returns because the cancel button may be pressed while it runs.
                GameBasedWorkout apiWorkout = WorkoutAPIHelper.getWorkoutDetailsFromAPI(workoutId);
                
                // Check again after API call
                if (isWorkoutLoadingCancelled) {
                    runOnUiThread(() -> {
                        dismissLoadingDialog();
                        finish();
                    });
                    return;
                }
                
                // Success needs a non-null workout with at least one phase. Anything else shows a
                // not-found message whose OK button closes the screen.
                if (apiWorkout != null && apiWorkout.getPhases() != null && !apiWorkout.getPhases().isEmpty()) {
                    Log.d("GameBasedWorkoutExecution", 
                        "Loaded workout from API: " + workoutId);
                    
                    // The fields are assigned inside runOnUiThread, so the timer, buttons and
                    // views that read them all see the loaded workout from here on.
                    runOnUiThread(() -> {
                        dismissLoadingDialog();
                        currentWorkout = apiWorkout;
                        phases = apiWorkout.getPhases();
                        setupWorkoutUI();
                    });
                } else {
                    Log.w("GameBasedWorkoutExecution", 
                        "API returned empty workout: " + workoutId);
                    
                    runOnUiThread(() -> {
                        dismissLoadingDialog();
                        showErrorDialog("برنامه تمرینی در دیتابیس یافت نشد", () -> {
                            finish();
                        });
                    });
                }
            } catch (Exception e) {
                Log.e("GameBasedWorkoutExecution", 
                    "Error loading from API: " + e.getMessage());
                runOnUiThread(() -> {
                    dismissLoadingDialog();
                    String errorMessage = "خطا در بارگذاری برنامه تمرینی از سرور";
                    // Picks the message by substring of the exception text: "timeout" gives a
                    // slow-connection message, "network" gives a connection-error message, and
                    // anything else gives a generic load failure. Every case ends the screen once
                    // OK is pressed.
                    if (e.getMessage() != null && e.getMessage().contains("timeout")) {
                        errorMessage = "اتصال به سرور زمان‌بر است. لطفاً اتصال اینترنت خود را بررسی کنید.";
                    } else if (e.getMessage() != null && e.getMessage().contains("network")) {
                        errorMessage = "خطا در اتصال به اینترنت. لطفاً اتصال خود را بررسی کنید.";
                    }
                    showErrorDialog(errorMessage, () -> {
                        finish();
                    });
                });
            }
        }).start();
    }
    
    
    /**
     * Show loading dialog with cancel option
     */
    private void showLoadingDialog() {
        // Can be called from any thread; runOnUiThread runs the block at once when already on the
        // UI thread. An already showing dialog is kept instead of stacking a second one. The
        // dialog cannot be cancelled or closed by an outside touch, so only its cancel button or
        // the load result ends it.
        runOnUiThread(() -> {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                return;
            }
            
            // Create custom dialog with animated icon
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_loading_workout, null);
            
            TextView messageTextView = dialogView.findViewById(R.id.loadingMessageTextView);
            ProgressBar progressBar = dialogView.findViewById(R.id.loadingProgressBar);
            MaterialButton cancelButton = dialogView.findViewById(R.id.cancelLoadingButton);
            
            messageTextView.setText("در حال بارگذاری برنامه تمرینی...\nلطفاً منتظر بمانید");
            
            // Cancelling raises the flag that the loader thread checks, then closes the dialog and
            // the screen without waiting for the API call.
            cancelButton.setOnClickListener(v -> {
                isWorkoutLoadingCancelled = true;
                dismissLoadingDialog();
                finish();
            });
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setCancelable(false);
            
            loadingDialog = builder.create();
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        });
    }
    
    /**
     * Dismiss loading dialog
     */
    private void dismissLoadingDialog() {
        // The field is cleared even when the dialog is no longer showing, so the next
        // showLoadingDialog builds a new one instead of returning early.
        runOnUiThread(() -> {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        });
    }
    
    /**
     * Show error dialog with OK button
     */
    private void showErrorDialog(String message, Runnable onDismiss) {
        // Callers invoke this inside runOnUiThread because it builds and shows a dialog. The
        // dialog cannot be cancelled, so onDismiss, which closes the screen for every caller here,
        // runs only after the OK button dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("خطا");
        builder.setMessage(message);
        builder.setPositiveButton("باشه", (dialog, which) -> {
            dialog.dismiss();
            if (onDismiss != null) {
                onDismiss.run();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Runs once on the UI thread after a successful load. It sets the title and feature text,
     * chooses the theme and sums every phase's length rounded to seconds, where 2 and 1.5 minutes
     * make 210. It then plays the entry animation and starts the first phase 500 ms later through
     * a posted callback.
     */
    private void setupWorkoutUI() {
        if (currentWorkout == null) return;

        workoutNameTextView.setText(currentWorkout.getName());
        gamificationTextView.setText("🎮 " + currentWorkout.getGamificationFeature());

        // Determine if this is a children workout
        String category = currentWorkout.getCategory();
        // Comparing from the literal side tolerates a null category. Any value other than
        // "children", including null, gets the seniors styling.
        isChildrenWorkout = "children".equals(category);
        
        // Apply appropriate theme
        applyThemeForCategory();

        // Calculate total workout time
        totalWorkoutTimeSeconds = 0;
        if (phases != null && !phases.isEmpty()) {
            for (WorkoutPhase phase : phases) {
                totalWorkoutTimeSeconds += (int) Math.round(phase.getDuration() * 60);
            }
        }
        updateTotalTimeRemaining();

        // Animate phase entry
        animatePhaseEntry();

        // Start workout after animation
        new Handler().postDelayed(() -> {
            startWorkout();
        }, 500);
    }

    /**
     * Start background music for current phase based on phase duration
     * @param phaseDurationSeconds Duration of the current phase in seconds
     */
    private void startPhaseBackgroundMusic(int phaseDurationSeconds) {
        if (currentWorkout == null) return;

        // Stop any existing music
        stopBackgroundMusic();

        // Uses the same usability test as phase images: empty strings, the literals "null" and
        // "nullnull", and anything not starting with "http" mean the phase plays silently.
        String musicUrl = currentWorkout.getBackgroundMusicUrl();
        if (musicUrl == null || musicUrl.isEmpty() || 
            musicUrl.equals("null") || musicUrl.equals("nullnull") ||
            !musicUrl.startsWith("http")) {
            Log.d("GameBasedWorkoutExecution", "No music URL for this workout");
            return;
        }

        try {
            Log.d("GameBasedWorkoutExecution", "Starting phase music: " + musicUrl + " for " + phaseDurationSeconds + " seconds");
            // A new MediaPlayer is built for every phase after stopBackgroundMusic has released
            // the previous one, and it plays at 40% volume on both channels.
            backgroundMusicPlayer = new MediaPlayer();
            backgroundMusicPlayer.setDataSource(musicUrl);
            
            // Default volume (40%)
            float volume = 0.4f;
            backgroundMusicPlayer.setVolume(volume, volume);
            
            // prepareAsync returns at once and streaming happens off the UI thread; playback
            // begins only in the prepared listener below.
            backgroundMusicPlayer.prepareAsync();
            
            backgroundMusicPlayer.setOnPreparedListener(mp -> {
                try {
                    // Check if music duration is less than phase duration
                    int musicDuration = mp.getDuration() / 1000; // Convert to seconds
                    Log.d("GameBasedWorkoutExecution", "Music duration: " + musicDuration + "s, Phase duration: " + phaseDurationSeconds + "s");
                    
                    if (musicDuration < phaseDurationSeconds) {
                        // Music is shorter than phase, enable looping
                        mp.setLooping(true);
                        Log.d("GameBasedWorkoutExecution", "Music is shorter than phase, looping enabled");
                    } else {
                        // Music is longer than or equal to phase, no looping
                        mp.setLooping(false);
                        Log.d("GameBasedWorkoutExecution", "Music is longer than phase, no looping");
                    }
                    
                    // Skipped to while paused: resumeBackgroundMusic starts it with the time left.
                    if (isPaused) return;
                    mp.start();
                    Log.d("GameBasedWorkoutExecution", "Phase background music started: " + musicUrl);
                    
                    // Schedule stop after phase duration
                    musicHandler = new Handler(android.os.Looper.getMainLooper());
                    musicStopRunnable = () -> {
                        if (backgroundMusicPlayer != null && backgroundMusicPlayer.isPlaying()) {
                            try {
                                backgroundMusicPlayer.pause();
                                backgroundMusicPlayer.seekTo(0); // Reset to beginning
                                Log.d("GameBasedWorkoutExecution", "Phase music stopped after phase duration");
                            } catch (Exception e) {
                                Log.e("GameBasedWorkoutExecution", "Error stopping phase music: " + e.getMessage());
                            }
                        }
                    };
                    musicHandler.postDelayed(musicStopRunnable, phaseDurationSeconds * 1000L);
                    
                } catch (Exception e) {
                    Log.e("GameBasedWorkoutExecution", "Error in onPrepared: " + e.getMessage());
                }
            });

            backgroundMusicPlayer.setOnCompletionListener(mp -> {
                // Music ended naturally
                Log.d("GameBasedWorkoutExecution", "Phase music completed naturally");
            });

            // A playback error releases the player through stopBackgroundMusic. Returning false
            // reports the error to MediaPlayer as unhandled.
            backgroundMusicPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e("GameBasedWorkoutExecution", "Error playing phase music: what=" + what + ", extra=" + extra);
                stopBackgroundMusic();
                return false;
            });

        } catch (Exception e) {
            Log.e("GameBasedWorkoutExecution", "Error starting phase background music: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Legacy method - kept for compatibility
     * @deprecated Use startPhaseBackgroundMusic(int) instead
     */
    @Deprecated
    private void startBackgroundMusic() {
        if (currentWorkout == null) return;

        String musicUrl = currentWorkout.getBackgroundMusicUrl();
        if (musicUrl == null || musicUrl.isEmpty()) {
            return;
        }

        try {
            stopBackgroundMusic();
            backgroundMusicPlayer = new MediaPlayer();
            backgroundMusicPlayer.setDataSource(musicUrl);
            backgroundMusicPlayer.setLooping(true);
            float volume = 0.3f;
            backgroundMusicPlayer.setVolume(volume, volume);
            backgroundMusicPlayer.prepareAsync();
            backgroundMusicPlayer.setOnPreparedListener(mp -> {
                mp.start();
                Log.d("GameBasedWorkoutExecution", "Background music started: " + musicUrl);
            });
            backgroundMusicPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e("GameBasedWorkoutExecution", "Error playing music: " + what + ", " + extra);
                return false;
            });
        } catch (Exception e) {
            Log.e("GameBasedWorkoutExecution", "Error starting background music: " + e.getMessage());
        }
    }

    /**
     * Cancels the pending stop and clears its handler and runnable, then stops the player if it is
     * playing and releases it. With nothing to stop, it does nothing. A failure while stopping is
     * logged, and the field is still nulled so no later call touches a released player.
     */
    private void stopBackgroundMusic() {
        // Cancel scheduled stop
        if (musicHandler != null && musicStopRunnable != null) {
            musicHandler.removeCallbacks(musicStopRunnable);
            musicHandler = null;
            musicStopRunnable = null;
        }
        
        if (backgroundMusicPlayer != null) {
            try {
                if (backgroundMusicPlayer.isPlaying()) {
                    backgroundMusicPlayer.stop();
                }
                backgroundMusicPlayer.release();
            } catch (Exception e) {
                Log.e("GameBasedWorkoutExecution", "Error stopping music: " + e.getMessage());
            }
            backgroundMusicPlayer = null;
        }
    }

    /**
     * Removes the pending stop but keeps the handler and runnable fields; resumeBackgroundMusic
     * schedules a new stop from the seconds left. Both the pause button and onPause call this.
     */
    private void pauseBackgroundMusic() {
        // Cancel scheduled stop when pausing
        if (musicHandler != null && musicStopRunnable != null) {
            musicHandler.removeCallbacks(musicStopRunnable);
        }
        
        if (backgroundMusicPlayer != null && backgroundMusicPlayer.isPlaying()) {
            backgroundMusicPlayer.pause();
        }
    }

    /**
     * Restarts a paused player and schedules a new stop after the phase's remaining seconds; for
     * example, 35 s left gives 35000 ms. With no seconds left, the music restarts with no stop
     * scheduled. Errors from start are logged rather than thrown.
     */
    private void resumeBackgroundMusic() {
        if (backgroundMusicPlayer != null && !backgroundMusicPlayer.isPlaying()) {
            try {
                backgroundMusicPlayer.start();
                // Reschedule stop for remaining phase time
                if (currentPhaseTimeRemaining > 0) {
                    musicHandler = new Handler(android.os.Looper.getMainLooper());
                    musicStopRunnable = () -> {
                        if (backgroundMusicPlayer != null && backgroundMusicPlayer.isPlaying()) {
                            try {
                                backgroundMusicPlayer.pause();
                                backgroundMusicPlayer.seekTo(0);
                            } catch (Exception e) {
                                Log.e("GameBasedWorkoutExecution", "Error stopping phase music: " + e.getMessage());
                            }
                        }
                    };
                    musicHandler.postDelayed(musicStopRunnable, currentPhaseTimeRemaining * 1000L);
                }
            } catch (Exception e) {
                Log.e("GameBasedWorkoutExecution", "Error resuming music: " + e.getMessage());
            }
        }
    }

    /**
     * Ends the screen when there are no phases. It reads the user identifier from "login_prefs",
     * trying "identifier", then "saved_username", then "username", and the first non-empty value
     * wins. With none found, the workout still runs but the server save is skipped. The counters
     * are reset and the wall-clock start is recorded for the duration sent at completion.
     */
    private void startWorkout() {
        if (phases == null || phases.isEmpty()) {
            finish();
            return;
        }

        // Load user identifier from SharedPreferences
        SharedPreferences prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
        userIdentifier = prefs.getString("identifier", null);
        Log.d("WorkoutExecution", "Loaded identifier from 'identifier': " + (userIdentifier != null ? userIdentifier : "NULL"));
        if (userIdentifier == null || userIdentifier.isEmpty()) {
            userIdentifier = prefs.getString("saved_username", null);
            Log.d("WorkoutExecution", "Loaded identifier from 'saved_username': " + (userIdentifier != null ? userIdentifier : "NULL"));
        }
        if (userIdentifier == null || userIdentifier.isEmpty()) {
            userIdentifier = prefs.getString("username", null);
            Log.d("WorkoutExecution", "Loaded identifier from 'username': " + (userIdentifier != null ? userIdentifier : "NULL"));
        }
        if (userIdentifier == null || userIdentifier.isEmpty()) {
            Log.e("WorkoutExecution", "⚠️ WARNING: No user identifier found! Workout will not be saved to server.");
        } else {
            Log.d("WorkoutExecution", "✅ User identifier loaded: " + userIdentifier);
        }

        // Initialize workout tracking
        workoutStartTime = System.currentTimeMillis();
        currentPhaseIndex = 0;
        phasesCompleted = 0;
        totalWorkoutDuration = 0;

        updateTotalTimeRemaining();
        startPhase(0);
        
        // Don't start background music here - it will start in startPhase() based on phase duration
    }

    private void startPhase(int phaseIndex) {
        // A start delayed past leaving the screen builds no timer or music that nothing would stop.
        if (isFinishing() || isDestroyed()) return;
        // Asking for an index past the last phase completes the workout instead of starting a
        // phase.
        if (phaseIndex >= phases.size()) {
            completeWorkout();
            return;
        }

        // Animate phase transition
        animatePhaseTransition();
        vibrate(100);

        WorkoutPhase phase = phases.get(phaseIndex);
        
        // Update phase name
        String phaseName = phase.getName();
        // A phase without a name shows a one-based step label.
        phaseNameTextView.setText(phaseName != null ? phaseName : "مرحله " + (phaseIndex + 1));

        // Update phase description/instructions
        String phaseDescription = phase.getDescription();
        // The text shown is the description if there is one, otherwise the instructions after a
        // clipboard emoji, otherwise a step-of-total label. The view is made visible in every
        // case.
        if (phaseDescription != null && !phaseDescription.isEmpty()) {
            phaseDescriptionTextView.setText(phaseDescription);
            phaseDescriptionTextView.setVisibility(View.VISIBLE);
        } else {
            String instructions = phase.getInstructions();
            if (instructions != null && !instructions.isEmpty()) {
                phaseDescriptionTextView.setText("📋 " + instructions);
                phaseDescriptionTextView.setVisibility(View.VISIBLE);
            } else {
                // Show default instructions based on phase
                phaseDescriptionTextView.setText("مرحله " + (phaseIndex + 1) + " از " + phases.size());
                phaseDescriptionTextView.setVisibility(View.VISIBLE);
            }
        }

        // Load exercise image
        setExerciseImage(phase.getName());

        // Set timer - a non-positive duration falls back to 1 minute
        double phaseDurationMinutes = phase.getDuration();
        if (phaseDurationMinutes <= 0) {
            phaseDurationMinutes = 1.0;
        }
        // Converts the duration to whole seconds: 1.5 minutes gives 90, and 0.33 minutes gives
        // 19.8, which rounds to 20.
        int phaseDurationSeconds = (int) Math.round(60 * phaseDurationMinutes);
        currentPhaseDurationSeconds = phaseDurationSeconds;
        
        // Start background music for this phase
        startPhaseBackgroundMusic(phaseDurationSeconds);
        currentPhaseTimeRemaining = phaseDurationSeconds;
        // The bar's maximum is the phase length, and it starts full. Each tick then sets it to the
        // seconds left, so it empties as the phase runs.
        progressBar.setMax(phaseDurationSeconds);
        progressBar.setProgress(phaseDurationSeconds);
        
        // Update phase progress and total time
        updatePhaseProgress();
        updateTotalTimeRemaining();

        // Cancel previous timer if running
        if (currentTimer != null) {
            currentTimer.cancel();
        }

        // Start new timer
        currentTimer = new CountDownTimer(phaseDurationSeconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (!isPaused) {
                    // The seconds left are truncated, so 59,400 ms shows as 00:59. The bar uses
                    // the same truncated value.
                    currentPhaseTimeRemaining = (int) (millisUntilFinished / 1000);
                    int minutes = currentPhaseTimeRemaining / 60;
                    int seconds = currentPhaseTimeRemaining % 60;
                    timerTextView.setText(String.format("%02d:%02d", minutes, seconds));
                    
                    int progress = (int) (millisUntilFinished / 1000);
                    progressBar.setProgress(progress);
                    
                    // Update total time remaining
                    updateTotalTimeRemaining();
                }
            }

            @Override
            public void onFinish() {
                if (!isPaused) {
                    // Stop background music when phase completes
                    stopBackgroundMusic();
                    
                    // Completion order: the music stops, the device vibrates for 300 ms for
                    // children or 200 ms for seniors, the score gains 100, the phase counts as
                    // completed, and its full nominal length is credited.
                    vibrate(isChildrenWorkout ? 300 : 200);
                    totalScore += 100;
                    phasesCompleted++;
                    totalWorkoutDuration += phaseDurationSeconds; // Add this phase duration
                    updateScore();
                    
                    // Celebrate phase completion for children
                    if (isChildrenWorkout) {
                        animatePhaseCompletion();
                    }
                    
                    // Update phase progress immediately
                    updateTotalTimeRemaining();
                    
                    // Move to next phase with fun transition
                    currentPhaseIndex++;
                    // The next phase starts 500 ms later for children or 300 ms later for seniors,
                    // leaving room for the celebration. After the last phase comes a longer
                    // vibration (700 or 500 ms) and completeWorkout.
                    if (currentPhaseIndex < phases.size()) {
                        new Handler().postDelayed(() -> {
                            startPhase(currentPhaseIndex);
                        }, isChildrenWorkout ? 500 : 300);
                    } else {
                        vibrate(isChildrenWorkout ? 700 : 500);
                        completeWorkout();
                    }
                }
            }
        };
        
        // A phase entered by skipping during a pause builds its timer but does not start it. The
        // resume handler then builds its own timer from currentPhaseTimeRemaining, which here
        // holds the full phase length.
        if (!isPaused) {
            currentTimer.start();
        }

        // Update skip button text
        if (skipButton != null) {
            skipButton.setVisibility(View.VISIBLE);
            // On the last phase the label says skip-and-finish, because skipping it leads straight
            // to completeWorkout.
            if (phaseIndex == phases.size() - 1) {
                skipButton.setText("رد کردن و پایان");
            } else {
                skipButton.setText("رد کردن");
            }
        }
    }

    private void updateScore() {
        scoreTextView.setText("امتیاز: " + totalScore);
    }

    /**
     * Reached from startPhase past the end, from either timer's finish, or from skipping the last
     * phase. It stops the music and timer, derives the wall-clock duration, saves locally first
     * and then starts the asynchronous server save, and finally turns the screen into a summary.
     */
    private void completeWorkout() {
        Log.d("WorkoutExecution", "=== completeWorkout() called ===");
        
        // Stop background music
        stopBackgroundMusic();
        
        if (currentTimer != null) {
            currentTimer.cancel();
        }

        // Calculate total workout duration
        long workoutEndTime = System.currentTimeMillis();
        // Whole seconds, truncated; a start at 10:00:00 and an end at 10:12:30 give 750 s, shown
        // as 12 minutes and 30 seconds.
        long actualDuration = (workoutEndTime - workoutStartTime) / 1000; // Convert to seconds
        
        Log.d("WorkoutExecution", "Workout completed!");
        Log.d("WorkoutExecution", "Duration: " + actualDuration + " seconds");
        Log.d("WorkoutExecution", "Total score: " + totalScore);
        Log.d("WorkoutExecution", "Phases completed: " + phasesCompleted);
        Log.d("WorkoutExecution", "User identifier: " + (userIdentifier != null ? userIdentifier : "NULL"));
        
        // Save to local SharedPreferences immediately
        saveWorkoutProgressLocally();
        Log.d("WorkoutExecution", "Local save completed, now saving to server...");

        // Save workout log via API
        saveWorkoutToServer(actualDuration);

        // Show completion message
        long minutes = actualDuration / 60;
        long seconds = actualDuration % 60;
        
        phaseNameTextView.setText("🎉 تبریک! تمرین تمام شد");
        // The summary lists the score, completed phases against the total, and a calorie estimate
        // of actualDuration × 0.1 truncated to an int, so 750 s gives 75.
        phaseDescriptionTextView.setText(
            "شما " + totalScore + " امتیاز کسب کردید!" +
            "\n\n📊 آمار تمرین:" +
            "\n• مراحل تکمیل شده: " + phasesCompleted + " از " + (phases != null ? phases.size() : 0) +
            "\n• زمان کل: " + minutes + " دقیقه و " + seconds + " ثانیه" +
            "\n• کالری تخمینی: ~" + (int)(actualDuration * 0.1) + " کیلوکالری"
        );
        timerTextView.setText("00:00");
        progressBar.setProgress(0);
        // Only the finish button remains, besides system back, once the workout is over.
        skipButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);
        finishButton.setVisibility(View.VISIBLE);
    }

    /**
     * Counts workouts per calendar day by formatting the last saved timestamp and today in the
     * same pattern: if an earlier workout today left the count at 2, it becomes 3, while a count
     * left from yesterday restarts at 1. The running total score is updated, and
     * previous_total_score keeps the total from before this workout. apply() writes in the
     * background without blocking the UI.
     */
    private void saveWorkoutProgressLocally() {
        SharedPreferences prefs = getSharedPreferences("workout_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String today = sdf.format(new Date());
        long lastTs = prefs.getLong("last_workout_date", 0);
        String lastDate = lastTs > 0 ? sdf.format(new Date(lastTs)) : "";

        int todayCount = today.equals(lastDate) ? prefs.getInt("today_workouts_count", 0) + 1 : 1;
        int previousTotal = prefs.getInt("total_workout_score", 0);
        int updatedTotal = previousTotal + totalScore;

        editor.putInt("last_workout_score", totalScore);
        editor.putString("last_workout_id", workoutId);
        editor.putString("last_workout_name", workoutName != null ? workoutName : "");
        editor.putInt("last_workout_phases_completed", phasesCompleted);
        // This is the phase-credited duration, not the wall-clock time sent to the server.
        editor.putInt("last_workout_duration", (int) totalWorkoutDuration);
        editor.putLong("last_workout_date", System.currentTimeMillis());
        editor.putInt("today_workouts_count", todayCount);
        editor.putInt("total_workout_score", updatedTotal);
        editor.putInt("previous_total_score", previousTotal);
        editor.apply();
    }

    /**
     * Save workout log to server via API
     */
    private void saveWorkoutToServer(long actualDurationSeconds) {
        Log.d("WorkoutExecution", "=== Starting saveWorkoutToServer ===");
        Log.d("WorkoutExecution", "userIdentifier: " + (userIdentifier != null ? userIdentifier : "NULL"));
        Log.d("WorkoutExecution", "actualDurationSeconds: " + actualDurationSeconds);
        Log.d("WorkoutExecution", "workoutId: " + workoutId);
        Log.d("WorkoutExecution", "workoutName: " + workoutName);
        Log.d("WorkoutExecution", "totalScore: " + totalScore);
        Log.d("WorkoutExecution", "phasesCompleted: " + phasesCompleted);
        
        // Without an identifier no request is made; the local save has already happened.
        if (userIdentifier == null || userIdentifier.isEmpty()) {
            Log.e("WorkoutExecution", "❌ User identifier not found, skipping server save");
            Log.e("WorkoutExecution", "Available SharedPreferences keys: identifier, saved_username, username");
            return;
        }

        // Send the request on a background thread
        new Thread(() -> {
            // Runs on a worker thread and sends a form-encoded UTF-8 POST with 15 s connect and
            // read timeouts. The connection is disconnected in the finally block on every exit
            // path.
            HttpURLConnection conn = null;
            try {
                Log.d("WorkoutExecution", "Connecting to server...");
                URL url = new URL("https://app-server.example/api/save_workout.php");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "TarbiatBadani/1.0 (Android)");

                // Calculate date and time
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                
                // One instant is used for the date, the time and all the end fields so they agree;
                // the start fields come from workoutStartTime.
                Date now = new Date();
                String workoutDate = dateFormat.format(now);
                String workoutTime = timeFormat.format(now);
                String workoutDateTime = datetimeFormat.format(now);
                
                // Calculate start time (workout start time)
                Date startTime = new Date(workoutStartTime);
                String startDateTime = datetimeFormat.format(startTime);
                String startTimeOnly = timeFormat.format(startTime);
                
                // End time is current time
                Log.d("WorkoutExecution", "Start time: " + startDateTime + " (from workoutStartTime: " + workoutStartTime + ")");
                Log.d("WorkoutExecution", "End time: " + workoutDateTime + " (current time)");
                Log.d("WorkoutExecution", "Calculated duration: " + actualDurationSeconds + " seconds");

                // Build request parameters
                // Always include workout_id and workout_name (required fields)
                String finalWorkoutId = workoutId;
                // The intent values are preferred, and the loaded workout's id and name fill in
                // when either is null or empty.
                String finalWorkoutName = workoutName;
                
                // Double-check: if workout_id is missing, try to get from currentWorkout
                if ((finalWorkoutId == null || finalWorkoutId.isEmpty()) && currentWorkout != null) {
                    finalWorkoutId = currentWorkout.getId();
                    Log.d("WorkoutExecution", "Using workout_id from currentWorkout: " + finalWorkoutId);
                }
                if ((finalWorkoutName == null || finalWorkoutName.isEmpty()) && currentWorkout != null) {
                    finalWorkoutName = currentWorkout.getName();
                    Log.d("WorkoutExecution", "Using workout_name from currentWorkout: " + finalWorkoutName);
                }
                
                // Get workout category - try multiple sources
                String workoutCategory = null;
                // The category comes from the workout, then from the id prefix "child" or
                // "senior", then from the children flag. For example, a null category with id
                // "child_3" becomes "children", while a null category with id "x1" for a seniors
                // workout ends as "unknown" and the save is abandoned.
                if (currentWorkout != null) {
                    workoutCategory = currentWorkout.getCategory();
                    Log.d("WorkoutExecution", "Category from currentWorkout.getCategory(): " + workoutCategory);
                }
                
                // If still missing, try to determine from workoutId
                if (workoutCategory == null || workoutCategory.isEmpty() || "unknown".equals(workoutCategory)) {
                    if (finalWorkoutId != null && finalWorkoutId.startsWith("child")) {
                        workoutCategory = "children";
                        Log.d("WorkoutExecution", "Determined category from workout_id (child*): children");
                    } else if (finalWorkoutId != null && finalWorkoutId.startsWith("senior")) {
                        workoutCategory = "seniors";
                        Log.d("WorkoutExecution", "Determined category from workout_id (senior*): seniors");
                    }
                }
                
                // If still missing, try to determine from isChildrenWorkout flag
                if (workoutCategory == null || workoutCategory.isEmpty() || "unknown".equals(workoutCategory)) {
                    // The flag can only supply "children". A non-children workout with no usable
                    // category and no matching id prefix falls to "unknown".
                    if (isChildrenWorkout) {
                        workoutCategory = "children";
                        Log.d("WorkoutExecution", "Determined category from isChildrenWorkout flag: children");
                    } else if (workoutCategory == null || workoutCategory.isEmpty()) {
                        workoutCategory = "unknown";
                        Log.w("WorkoutExecution", "⚠️ Could not determine workout category, using 'unknown'");
                    }
                }
                
                // Validate required fields
                Log.d("WorkoutExecution", "Final workout_category: '" + workoutCategory + "'");
                
                // If the id, the name or a real category is missing, the thread returns without
                // sending anything; the finally block still runs.
                if (finalWorkoutId == null || finalWorkoutId.isEmpty()) {
                    Log.e("WorkoutExecution", "❌ Cannot save workout: workout_id is missing");
                    return;
                }
                if (finalWorkoutName == null || finalWorkoutName.isEmpty()) {
                    Log.e("WorkoutExecution", "❌ Cannot save workout: workout_name is missing");
                    return;
                }
                if (workoutCategory == null || workoutCategory.isEmpty() || "unknown".equals(workoutCategory)) {
                    Log.e("WorkoutExecution", "❌ Cannot save workout: workout_category is missing or invalid");
                    Log.e("WorkoutExecution", "workoutCategory value: '" + workoutCategory + "'");
                    Log.e("WorkoutExecution", "finalWorkoutId: '" + finalWorkoutId + "'");
                    Log.e("WorkoutExecution", "currentWorkout: " + (currentWorkout != null ? "exists" : "null"));
                    if (currentWorkout != null) {
                        Log.e("WorkoutExecution", "currentWorkout.getCategory(): '" + currentWorkout.getCategory() + "'");
                    }
                    return;
                }
                
                Log.d("WorkoutExecution", "Final values - workout_id: " + finalWorkoutId + ", workout_name: " + finalWorkoutName);
                Log.d("WorkoutExecution", "Building request parameters...");
                Log.d("WorkoutExecution", "identifier: " + userIdentifier);
                Log.d("WorkoutExecution", "workout_id: " + finalWorkoutId);
                Log.d("WorkoutExecution", "workout_name: " + finalWorkoutName);
                Log.d("WorkoutExecution", "workout_category: " + workoutCategory);
                Log.d("WorkoutExecution", "workout_date: " + workoutDate);
                
                StringBuilder postData = new StringBuilder();
                // Each value is URL-encoded as UTF-8 and joined with "&", with nulls sent as empty
                // strings. The end fields reuse the "now" values, duration_minutes uses integer
                // division (750 s sends 12), and completed is always 1.
                postData.append("identifier=").append(java.net.URLEncoder.encode(userIdentifier != null ? userIdentifier : "", "UTF-8"));
                postData.append("&workout_id=").append(java.net.URLEncoder.encode(finalWorkoutId != null ? finalWorkoutId : "", "UTF-8"));
                postData.append("&workout_name=").append(java.net.URLEncoder.encode(finalWorkoutName != null ? finalWorkoutName : "", "UTF-8"));
                // Always send workout_category, ensuring it's not empty
                String encodedCategory = java.net.URLEncoder.encode(workoutCategory != null ? workoutCategory : "", "UTF-8");
                Log.d("WorkoutExecution", "Encoding workout_category: '" + workoutCategory + "' -> '" + encodedCategory + "'");
                postData.append("&workout_category=").append(encodedCategory);
                postData.append("&workout_date=").append(java.net.URLEncoder.encode(workoutDate != null ? workoutDate : "", "UTF-8"));
                postData.append("&workout_time=").append(java.net.URLEncoder.encode(workoutTime != null ? workoutTime : "", "UTF-8"));
                postData.append("&workout_datetime=").append(java.net.URLEncoder.encode(workoutDateTime != null ? workoutDateTime : "", "UTF-8"));
                postData.append("&start_time=").append(java.net.URLEncoder.encode(startTimeOnly != null ? startTimeOnly : "", "UTF-8"));
                postData.append("&start_datetime=").append(java.net.URLEncoder.encode(startDateTime != null ? startDateTime : "", "UTF-8"));
                postData.append("&end_time=").append(java.net.URLEncoder.encode(workoutTime != null ? workoutTime : "", "UTF-8"));
                postData.append("&end_datetime=").append(java.net.URLEncoder.encode(workoutDateTime != null ? workoutDateTime : "", "UTF-8"));
                postData.append("&duration_seconds=").append(java.net.URLEncoder.encode(String.valueOf(actualDurationSeconds), "UTF-8"));
                postData.append("&duration_minutes=").append(java.net.URLEncoder.encode(String.valueOf(actualDurationSeconds / 60), "UTF-8"));
                postData.append("&score=").append(java.net.URLEncoder.encode(String.valueOf(totalScore), "UTF-8"));
                postData.append("&phases_completed=").append(java.net.URLEncoder.encode(String.valueOf(phasesCompleted), "UTF-8"));
                postData.append("&total_phases=").append(java.net.URLEncoder.encode(String.valueOf(phases != null ? phases.size() : 0), "UTF-8"));
                postData.append("&completed=1");

                String body = postData.toString();
                Log.d("WorkoutExecution", "Request body length: " + (body != null ? body.length() : 0));
                Log.d("WorkoutExecution", "Request body (first 500 chars): " + (body != null && body.length() > 500 ? body.substring(0, 500) : body));
                
                // The body is written through a UTF-8 writer that is closed before
                // getResponseCode, which completes the request and waits for the status.
                OutputStream os = conn.getOutputStream();
                java.io.BufferedWriter writer = new java.io.BufferedWriter(
                    new java.io.OutputStreamWriter(os, "UTF-8"));
                writer.write(body);
                writer.flush();
                writer.close();
                os.close();
                Log.d("WorkoutExecution", "Request sent successfully");

                Log.d("WorkoutExecution", "Request sent, waiting for response...");
                
                int responseCode = conn.getResponseCode();
                Log.d("WorkoutExecution", "Response code: " + responseCode);
                
                InputStream is;
                // For a non-2xx status the body is read from the error stream, which can be null;
                // that case is logged below.
                if (responseCode < 200 || responseCode >= 300) {
                    is = conn.getErrorStream();
                } else {
                    is = conn.getInputStream();
                }
                
                if (is != null) {
                    java.io.BufferedReader reader = new java.io.BufferedReader(
                        new java.io.InputStreamReader(is, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // Lines are joined without separators, which is enough for parsing a JSON
                    // reply.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                    String responseBody = sb.toString();
                    Log.d("WorkoutExecution", "=== Server Response ===");
                    Log.d("WorkoutExecution", "Response code: " + responseCode);
                    Log.d("WorkoutExecution", "Response body: " + responseBody);
                    
                    // Parse response
                    try {
                        // A reply counts as success when its status equals "success", ignoring
                        // case. A non-empty new_badges array is handed to the UI thread, because
                        // dialogs and notifications are built from there. Unparseable replies are
                        // only logged.
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        String status = jsonResponse.optString("status", "");
                        String message = jsonResponse.optString("message", "");
                        
                        // Check if request was successful
                        if ("success".equalsIgnoreCase(status)) {
                            Log.d("WorkoutExecution", "✅ Workout saved successfully to server!");
                            Log.d("WorkoutExecution", "Message: " + message);
                            if (jsonResponse.has("workout_log_id")) {
                                Log.d("WorkoutExecution", "Workout log ID: " + jsonResponse.optInt("workout_log_id", -1));
                            }
                            
                            // Check for new badges
                            if (jsonResponse.has("new_badges")) {
                                JSONArray newBadgesArray = jsonResponse.getJSONArray("new_badges");
                                if (newBadgesArray.length() > 0) {
                                    runOnUiThread(() -> {
                                        showNewBadgesDialog(newBadgesArray);
                                        // Also show notification
                                        showBadgeNotifications(newBadgesArray);
                                    });
                                }
                            }
                        } else {
                            Log.e("WorkoutExecution", "❌ Server returned error status: " + status);
                            Log.e("WorkoutExecution", "Error message: " + message);
                        }
                    } catch (Exception e) {
                        Log.e("WorkoutExecution", "❌ Error parsing response: " + e.getMessage());
                        Log.e("WorkoutExecution", "Response was: " + responseBody);
                    }
                } else {
                    Log.e("WorkoutExecution", "❌ Response InputStream is null");
                }

            } catch (UnsupportedEncodingException e) {
                Log.e("WorkoutExecution", "❌ Encoding error: " + e.getMessage());
            } catch (Exception e) {
                Log.e("WorkoutExecution", "❌ Error saving workout to server: " + e.getMessage());
                Log.e("WorkoutExecution", "Exception type: " + e.getClass().getName());
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                Log.d("WorkoutExecution", "=== saveWorkoutToServer finished ===");
            }
        }).start();
    }

    /**
     * The back button cancels the timer and closes with a slide transition; the music is stopped
     * later in onDestroy.
     */
    private void setupClickListeners() {
        backButton.setOnClickListener(v -> {
            if (currentTimer != null) {
                currentTimer.cancel();
            }
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        skipButton.setOnClickListener(v -> {
            // Bounce animation for skip button
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(skipButton, "scaleX", 1f, 0.95f, 1.05f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(skipButton, "scaleY", 1f, 0.95f, 1.05f, 1f);
            AnimatorSet bounceSet = new AnimatorSet();
            bounceSet.playTogether(scaleX, scaleY);
            bounceSet.setDuration(300);
            bounceSet.start();
            
            vibrate(150);
            
            // Skip to next phase with animation
            if (currentTimer != null) {
                currentTimer.cancel();
            }
            // A skip earns 50 points, counts as completed, and credits half the phase's raw length
            // rounded to seconds: 1.25 minutes gives 37.5, which rounds to 38.
            totalScore += 50; // Partial points for skipping
            phasesCompleted++;
            
            // Count half of the skipped phase's duration
            if (phases != null && currentPhaseIndex < phases.size()) {
                WorkoutPhase skippedPhase = phases.get(currentPhaseIndex);
                totalWorkoutDuration += (int) Math.round(skippedPhase.getDuration()* 60 / 2);
            }
            
            updateScore();
            currentPhaseIndex++;
            
            // Small delay before starting next phase
            if (currentPhaseIndex < phases.size()) {
                // After the last phase the workout completes at once; otherwise the next phase
                // starts in 300 ms. That startPhase replaces the skipped phase's music.
                new Handler().postDelayed(() -> {
                    startPhase(currentPhaseIndex);
                }, 300);
            } else {
                completeWorkout();
            }
        });

        pauseButton.setOnClickListener(v -> {
            // The button toggles between resume and pause and swaps its label to match.
            if (isPaused) {
                // Resume
                isPaused = false;
                pauseButton.setText("توقف");
                // Resume music
                resumeBackgroundMusic();
                // The timer is rebuilt only if seconds remain. The bar is rescaled to the
                // remaining time, so it is full at resume and empties over the rest of the phase;
                // for example, pausing with 40 of 90 s left gives a maximum of 40.
                if (currentPhaseTimeRemaining > 0) {
                    int remainingTime = currentPhaseTimeRemaining;
                    progressBar.setMax(remainingTime);
                    progressBar.setProgress(remainingTime);
                    
                    currentTimer = new CountDownTimer(remainingTime * 1000L, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (!isPaused) {
                                currentPhaseTimeRemaining = (int) (millisUntilFinished / 1000);
                                int minutes = currentPhaseTimeRemaining / 60;
                                int seconds = currentPhaseTimeRemaining % 60;
                                timerTextView.setText(String.format("%02d:%02d", minutes, seconds));
                                
                                int progress = (int) (millisUntilFinished / 1000);
                                progressBar.setProgress(progress);
                                updateTotalTimeRemaining();
                            }
                        }

                        @Override
                        public void onFinish() {
                            if (!isPaused) {
                                totalScore += 100;
                                phasesCompleted++;
                                // The finish credits the full nominal phase through
                                // currentPhaseDurationSeconds, since startPhase's local length is
                                // out of reach here. It then goes straight to the next phase
                                // without the delay, vibration or celebration of startPhase's own
                                // timer; the next startPhase replaces the music, or
                                // completeWorkout stops it.
                                totalWorkoutDuration += currentPhaseDurationSeconds;
                                updateScore();
                                currentPhaseIndex++;
                                if (currentPhaseIndex < phases.size()) {
                                    startPhase(currentPhaseIndex);
                                } else {
                                    completeWorkout();
                                }
                            }
                        }
                    }.start();
                }
            } else {
                // Pause
                isPaused = true;
                pauseButton.setText("ادامه");
                // The flag is set before cancelling, so callbacks that check it ignore any tick or
                // finish still arriving.
                if (currentTimer != null) {
                    currentTimer.cancel();
                }
                // Pause music
                pauseBackgroundMusic();
            }
        });

        // This button becomes visible only after completeWorkout.
        finishButton.setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
    }

    /**
     * Back behaves like the back button. Registering with the activity as owner ties the callback
     * to its lifecycle.
     */
    private void setupBackPressedCallback() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (currentTimer != null) {
                    currentTimer.cancel();
                }
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Adds one row per badge. The image comes from the badge's image path appended to the server
     * base address, loaded by Glide with the badge drawable as placeholder and error; otherwise
     * from its text icon; otherwise from the default badge drawable. Rows pop in 100 ms apart, so
     * the third starts at 200 ms. Any exception is logged and no dialog appears.
     */
    private void showNewBadgesDialog(JSONArray newBadgesArray) {
        try {
            // Create dialog content
            View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_new_badges, null);
            
            TextView titleTextView = dialogView.findViewById(R.id.dialogTitle);
            TextView messageTextView = dialogView.findViewById(R.id.dialogMessage);
            LinearLayout badgesContainer = dialogView.findViewById(R.id.badgesContainer);
            MaterialButton closeButton = dialogView.findViewById(R.id.closeButton);
            
            // Set title and message
            int badgeCount = newBadgesArray.length();
            titleTextView.setText("🎉 تبریک!");
            // Uses a singular message for one badge and otherwise includes the count.
            if (badgeCount == 1) {
                messageTextView.setText("شما یک Badge جدید دریافت کردید!");
            } else {
                messageTextView.setText("شما " + badgeCount + " Badge جدید دریافت کردید!");
            }
            
            // Add badges to container
            for (int i = 0; i < newBadgesArray.length(); i++) {
                JSONObject badgeObj = newBadgesArray.getJSONObject(i);
                View badgeItemView = LayoutInflater.from(this)
                    .inflate(R.layout.item_badge_dialog, null);
                
                ImageView badgeImageView = badgeItemView.findViewById(R.id.badgeImage);
                TextView badgeIconTextView = badgeItemView.findViewById(R.id.badgeIconText);
                TextView badgeNameTextView = badgeItemView.findViewById(R.id.badgeName);
                TextView badgeDescriptionTextView = badgeItemView.findViewById(R.id.badgeDescription);
                
                String badgeName = badgeObj.optString("badge_name", "");
                String badgeDescription = badgeObj.optString("badge_description", "");
                String badgeImageUrl = badgeObj.optString("badge_image_url", "");
                String badgeIcon = badgeObj.optString("badge_icon", "");
                
                badgeNameTextView.setText(badgeName);
                badgeDescriptionTextView.setText(badgeDescription);
                
                // Load image or use icon
                if (!badgeImageUrl.isEmpty()) {
                    // Load from server
                    String fullImageUrl = "https://app-server.example" + badgeImageUrl;
                    badgeImageView.setVisibility(View.VISIBLE);
                    if (badgeIconTextView != null) {
                        badgeIconTextView.setVisibility(View.GONE);
                    }
                    Glide.with(this)
                        .load(fullImageUrl)
                        .placeholder(R.drawable.ic_badge)
                        .error(R.drawable.ic_badge)
                        .into(badgeImageView);
                } else if (!badgeIcon.isEmpty() && badgeIconTextView != null) {
                    // Use emoji/text icon
                    badgeImageView.setVisibility(View.GONE);
                    badgeIconTextView.setVisibility(View.VISIBLE);
                    badgeIconTextView.setText(badgeIcon);
                } else {
                    // Default icon
                    badgeImageView.setVisibility(View.VISIBLE);
                    if (badgeIconTextView != null) {
                        badgeIconTextView.setVisibility(View.GONE);
                    }
                    badgeImageView.setImageResource(R.drawable.ic_badge);
                }
                
                badgesContainer.addView(badgeItemView);
                
                // Add animation
                badgeItemView.setAlpha(0f);
                badgeItemView.setScaleX(0.5f);
                badgeItemView.setScaleY(0.5f);
                badgeItemView.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(300)
                    .setStartDelay(i * 100)
                    .setInterpolator(new OvershootInterpolator())
                    .start();
            }
            
            // Create and show dialog
            AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create();
            
            // Make dialog background transparent
            dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            
            // The dialog cannot be cancelled, so the close button is its only way out. The
            // transparent window lets the layout's own background shape show.
            closeButton.setOnClickListener(v -> dialog.dismiss());
            
            dialog.show();
            
            // Vibrate to celebrate
            vibrate(200);
        } catch (Exception e) {
            Log.e("WorkoutExecution", "Error showing badges dialog: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Does nothing when achievement notifications are turned off in ReminderHelper. Otherwise it
     * posts one notification per badge and skips any badge without a name.
     */
    private void showBadgeNotifications(JSONArray newBadgesArray) {
        try {
            ReminderHelper reminderHelper = new ReminderHelper(this);
            
            // Check if achievement notifications are enabled
            if (!reminderHelper.isAchievementNotificationsEnabled()) {
                return;
            }
            
            NotificationHelper notificationHelper = new NotificationHelper(this);
            
            // Show notification for each new badge
            for (int i = 0; i < newBadgesArray.length(); i++) {
                JSONObject badgeObj = newBadgesArray.getJSONObject(i);
                String badgeName = badgeObj.optString("badge_name", "");
                String badgeDescription = badgeObj.optString("badge_description", "");
                
                if (!badgeName.isEmpty()) {
                    notificationHelper.showBadgeEarnedNotification(badgeName, badgeDescription);
                }
            }
        } catch (Exception e) {
            Log.e("WorkoutExecution", "Error showing badge notifications: " + e.getMessage());
        }
    }
    
    // Adapter for ViewPager2 to display multiple images
    private class ImagePagerAdapter extends RecyclerView.Adapter<ImagePagerAdapter.ImageViewHolder> {
        
        /**
         * Holds the list setExerciseImage passed in, in which every URL starts with "http".
         */
        private List<GameBasedWorkout.WorkoutPhase.PhaseImage> images;
        
        public ImagePagerAdapter(List<GameBasedWorkout.WorkoutPhase.PhaseImage> images) {
            this.images = images;
        }
        
        @Override
        public ImageViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
            // ViewPager2 needs every page to fill the pager, hence MATCH_PARENT on both sides. The
            // 8 dp padding insets the picture within its rounded background.
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundResource(R.drawable.image_rounded_background);
            imageView.setPadding(
                (int)(8 * getResources().getDisplayMetrics().density),
                (int)(8 * getResources().getDisplayMetrics().density),
                (int)(8 * getResources().getDisplayMetrics().density),
                (int)(8 * getResources().getDisplayMetrics().density));
            return new ImageViewHolder(imageView);
        }
        
        @Override
        public void onBindViewHolder(ImageViewHolder holder, int position) {
            GameBasedWorkout.WorkoutPhase.PhaseImage image = images.get(position);
            String imageUrl = image.getImageUrl();
            
            if (imageUrl != null && !imageUrl.isEmpty()) {
                // Each bind loads through the holder's own context with the same crop, size and
                // transparent fallbacks as the single-image view.
                Glide.with(holder.imageView.getContext())
                    .load(imageUrl)
                    .centerCrop()
                    .override(600, 600)
                    .placeholder(android.R.color.transparent)
                    .error(android.R.color.transparent)
                    .fallback(android.R.color.transparent)
                    .into(holder.imageView);
            }
        }
        
        @Override
        public int getItemCount() {
            // A null list shows no pages.
            return images != null ? images.size() : 0;
        }
        
        class ImageViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            
            public ImageViewHolder(ImageView itemView) {
                super(itemView);
                this.imageView = itemView;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The loading dialog is dismissed first so its window does not outlive the activity. The
        // cancel flag keeps a pending load from building the UI, and the timer and music are
        // stopped and released.
        dismissLoadingDialog();
        isWorkoutLoadingCancelled = true;
        if (currentTimer != null) {
            currentTimer.cancel();
        }
        stopBackgroundMusic();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground pauses the music and its scheduled stop, but the phase timer
        // keeps counting.
        pauseBackgroundMusic();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Music restarts only if the user has not paused the workout; otherwise the pause button's
        // resume restarts it. On the first resume no player exists yet, so nothing happens.
        if (!isPaused && backgroundMusicPlayer != null) {
            resumeBackgroundMusic();
        }
    }
}
