/*
 * Shows and edits one user's health profile: birth date and derived age, height and weight pickers
 * with a live BMI readout and range bar, gender, medical conditions, personal and activity
 * details, and an IQ score. After wiring the views, it resolves a user identifier from the
 * launching intent or the login_prefs store. It then fetches the profile on a background thread
 * and applies the JSON reply to the widgets through runOnUiThread. Saving reverses that path:
 * widget state becomes English codes, the Persian birth date becomes Gregorian, and everything is
 * posted as a form. login_prefs is shared state for the identifier, cached birth date and IQ
 * score.
 */
package com.example.tarbiatbadani;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the view fields, the only state is currentIdentifier and isRefreshing. The view
 * fields are filled by initializeViews, so any method that touches a view must run after it.
 */
public class ProfileActivity extends AppCompatActivity {
    
    /**
     * The birth date holds a Persian date as yyyy/MM/dd text. The age field is written by
     * calculateAndDisplayAge, including message text when the date is missing or malformed.
     */
    private TextInputEditText birthDateEditText, ageEditText;
    /**
     * Both spinners hold labels that begin with an integer, in centimetres or kilograms. Positions
     * map linearly to values, so the index arithmetic in updateProfileUI and setDefaultValues
     * depends on the start values 80 and 15.
     */
    private Spinner heightSpinner, weightSpinner;
    private RadioGroup genderRadioGroup;
    private MaterialButton saveProfileButton, backToHomeButton, settingsMenuButton, startIQTestButton, submitIQScoreButton;
    private TextView userNameTextView, successTextView, bmiValueTextView, bmiStatusTextView, bmiDescriptionTextView;
    /**
     * The background is shown only when no BMI is available. The four band segments and the
     * indicator are shown only when one is. updateBMIRangeBar and hideBMIRangeBar switch between
     * these two sets.
     */
    private View bmiRangeBackground, bmiUnderweightRange, bmiNormalRange, bmiOverweightRange, bmiObeseRange, bmiIndicator;
    private ImageView profileAvatar;
    private CardView profileHeaderCard;
    /**
     * Overlay shown while a load or save request is running. It may be absent from the layout,
     * hence the null checks wherever it is toggled.
     */
    private View loadingContainer;
    private NestedScrollView scrollView;
    private TextView iqScoreTextView, iqTestDateTextView;
    private View iqScoreContainer;
    
    // Medical history UI
    private MaterialCheckBox checkHypertension, checkDiabetes, checkHeartDisease, checkAsthma, checkArthritis;
    private MaterialCheckBox checkOsteoporosis, checkHighCholesterol, checkBackPain, checkKneePain, checkGout;
    /**
     * checkNone is the None option that setupMedicalConditionsLogic keeps exclusive with the
     * thirteen specific condition boxes.
     */
    private MaterialCheckBox checkThyroid, checkAllergy, checkKidneyDisease, checkNone;
    private TextInputEditText medicalNotesEditText;
    
    // Personal information UI
    private RadioGroup maritalStatusRadioGroup, residenceTypeRadioGroup, economicStatusRadioGroup, exerciseDaysRadioGroup;
    private Spinner educationLevelSpinner;
    private TextInputEditText occupationEditText, familyMembersEditText;
    
    
    // Activity preferences UI
    private MaterialCheckBox activityWalking, activityCycling, activityGaming, activityExercise, activityYoga, activityOther;
    /**
     * The other-activity input layout is shown while activityOther is ticked, by the listener set
     * in initializeViews and by loadAdditionalInfoFromData.
     */
    private TextInputLayout otherActivityInputLayout;
    private TextInputEditText otherActivityEditText;
    private RadioGroup currentActivityLevelRadioGroup;
    
    /**
     * User key sent with every profile request and passed to the account and password screens.
     * loadUserData sets it from the intent or login_prefs, and onResume replaces it when the saved
     * username differs.
     */
    private String currentIdentifier;
    /**
     * Guards the pull-to-refresh gesture against starting a second load. The touch handler sets
     * it, and it is cleared on the UI thread when any profile load finishes, whether it succeeded
     * or failed.
     */
    private boolean isRefreshing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initializeViews, because findViewById only searches the
        // current content view. Every later setup step in turn dereferences the fields that
        // initializeViews fills.
        setContentView(R.layout.activity_profile);
        
        // Setup fullscreen
        setupFullscreen();
        
        // Initialize UI components
        initializeViews();
        
        // Setup animations
        setupAnimations();
        
        // Setup date picker
        setupBirthDatePicker();
        
        // Setup height and weight spinners
        setupHeightSpinner();
        // Both spinners need adapters before setupBMICalculation runs, because calculateBMI reads
        // their selected items. getSelectedItem returns null on a spinner without an adapter, so
        // the toString call would throw. calculateAndDisplayAge below runs before the server reply
        // arrives, so it first shows the enter-a-date prompt.
        setupWeightSpinner();
        
        // Setup BMI calculation
        setupBMICalculation();
        
        // Setup click listeners
        setupClickListeners();
        
        // Setup back pressed callback
        setupBackPressedCallback();
        
        // Load user data and profile from server
        loadUserData();
        
        // Calculate and display age
        calculateAndDisplayAge();
        
        // Load IQ score
        loadIQScore();
        
        // Load medical history
        loadMedicalHistory();
    }
    
    /**
     * On API 30 and later the window draws behind the system bars and hides both the status and
     * navigation bars; a swipe reveals them temporarily. Older releases only get
     * FLAG_LAYOUT_NO_LIMITS, which lets content extend under the bars but does not itself hide
     * them.
     */
    private void setupFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            );
        }
    }
    
    /**
     * Looks up each view by id, then installs the listeners that depend only on views: the
     * education options, the rule that shows or hides the other-activity field, the None rule and
     * the pull gesture. The spinners, gender group and BMI views are later used without null
     * checks, so the layout must provide them.
     */
    private void initializeViews() {
        birthDateEditText = findViewById(R.id.birthDateEditText);
        ageEditText = findViewById(R.id.ageEditText);
        heightSpinner = findViewById(R.id.heightSpinner);
        weightSpinner = findViewById(R.id.weightSpinner);
        genderRadioGroup = findViewById(R.id.genderRadioGroup);
        saveProfileButton = findViewById(R.id.saveProfileButton);
        backToHomeButton = findViewById(R.id.backToHomeButton);
        settingsMenuButton = findViewById(R.id.settingsMenuButton);
        userNameTextView = findViewById(R.id.userNameTextView);
        successTextView = findViewById(R.id.successTextView);
        bmiValueTextView = findViewById(R.id.bmiValueTextView);
        bmiStatusTextView = findViewById(R.id.bmiStatusTextView);
        bmiDescriptionTextView = findViewById(R.id.bmiDescriptionTextView);
        
        // BMI Chart Views
        bmiRangeBackground = findViewById(R.id.bmiRangeBackground);
        bmiUnderweightRange = findViewById(R.id.bmiUnderweightRange);
        bmiNormalRange = findViewById(R.id.bmiNormalRange);
        bmiOverweightRange = findViewById(R.id.bmiOverweightRange);
        bmiObeseRange = findViewById(R.id.bmiObeseRange);
        bmiIndicator = findViewById(R.id.bmiIndicator);
        profileAvatar = findViewById(R.id.profileAvatar);
        
        // Set the profile avatar image
        if (profileAvatar != null) {
            profileAvatar.setImageResource(R.drawable.ic_avatar_circle);
        }
        profileHeaderCard = findViewById(R.id.profileHeaderCard);
        loadingContainer = findViewById(R.id.loadingContainer);
        scrollView = findViewById(R.id.scrollView);
        
        // IQ score
        startIQTestButton = findViewById(R.id.startIQTestButton);
        submitIQScoreButton = findViewById(R.id.submitIQScoreButton);
        iqScoreTextView = findViewById(R.id.iqScoreTextView);
        iqTestDateTextView = findViewById(R.id.iqTestDateTextView);
        iqScoreContainer = findViewById(R.id.iqScoreContainer);
        
        // Medical history UI
        checkHypertension = findViewById(R.id.checkHypertension);
        checkDiabetes = findViewById(R.id.checkDiabetes);
        checkHeartDisease = findViewById(R.id.checkHeartDisease);
        checkAsthma = findViewById(R.id.checkAsthma);
        checkArthritis = findViewById(R.id.checkArthritis);
        checkOsteoporosis = findViewById(R.id.checkOsteoporosis);
        checkHighCholesterol = findViewById(R.id.checkHighCholesterol);
        checkBackPain = findViewById(R.id.checkBackPain);
        checkKneePain = findViewById(R.id.checkKneePain);
        checkGout = findViewById(R.id.checkGout);
        checkThyroid = findViewById(R.id.checkThyroid);
        checkAllergy = findViewById(R.id.checkAllergy);
        checkKidneyDisease = findViewById(R.id.checkKidneyDisease);
        checkNone = findViewById(R.id.checkNone);
        medicalNotesEditText = findViewById(R.id.medicalNotesEditText);
        
        // Personal information UI
        maritalStatusRadioGroup = findViewById(R.id.maritalStatusRadioGroup);
        educationLevelSpinner = findViewById(R.id.educationLevelSpinner);
        residenceTypeRadioGroup = findViewById(R.id.residenceTypeRadioGroup);
        occupationEditText = findViewById(R.id.occupationEditText);
        familyMembersEditText = findViewById(R.id.familyMembersEditText);
        economicStatusRadioGroup = findViewById(R.id.economicStatusRadioGroup);
        exerciseDaysRadioGroup = findViewById(R.id.exerciseDaysRadioGroup);
        
        // Activity preferences UI
        activityWalking = findViewById(R.id.activityWalking);
        activityCycling = findViewById(R.id.activityCycling);
        activityGaming = findViewById(R.id.activityGaming);
        activityExercise = findViewById(R.id.activityExercise);
        activityYoga = findViewById(R.id.activityYoga);
        activityOther = findViewById(R.id.activityOther);
        otherActivityEditText = findViewById(R.id.otherActivityEditText);
        otherActivityInputLayout = findViewById(R.id.otherActivityInputLayout);
        currentActivityLevelRadioGroup = findViewById(R.id.currentActivityLevelRadioGroup);
        
        // Setup education level spinner
        setupEducationLevelSpinner();
        
        // Setup "Other" activity checkbox to show/hide edit text
        if (activityOther != null && otherActivityInputLayout != null) {
            // Unchecking Other also clears its text, so a hidden other-activity value is not kept.
            // saveProfile additionally reads that text only while Other is checked.
            activityOther.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    otherActivityInputLayout.setVisibility(View.VISIBLE);
                } else {
                    otherActivityInputLayout.setVisibility(View.GONE);
                    if (otherActivityEditText != null) {
                        otherActivityEditText.setText("");
                    }
                }
            });
        }
        
        // Setup medical conditions logic
        setupMedicalConditionsLogic();
        
        // Setup pull-to-refresh for ScrollView
        setupPullToRefresh();
    }
    
    /**
     * Implements a manual pull-to-refresh. A drag that starts with the scroll view at the top and
     * moves down more than 100 pixels reloads the profile, provided an identifier is known and no
     * refresh is already running.
     */
    private void setupPullToRefresh() {
        if (scrollView == null) return;
        
        // Reaching the top by scrolling alone does not refresh; the touch listener below handles the pull
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (scrollY == 0 && !isRefreshing && currentIdentifier != null && !currentIdentifier.isEmpty()) {
            }
        });
        
        // Use touch events to detect a pull-down from the top
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            // Gesture state kept in this listener instance across events: where the finger went
            // down, and whether the view was scrolled to the top at that moment.
            private float startY = 0;
            private boolean isAtTop = true;
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startY = event.getY();
                        // Being at the top is sampled only at ACTION_DOWN. A drag that begins
                        // mid-list and then reaches the top does not count as a pull.
                        isAtTop = (scrollView.getScrollY() == 0);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The threshold is in raw view pixels, not dp. For example, a down at
                        // y=200 needs a move beyond y=300 before a refresh starts.
                        if (isAtTop && event.getY() > startY + 100) {
                            // User pulled down from top, trigger refresh
                            if (!isRefreshing && currentIdentifier != null && !currentIdentifier.isEmpty()) {
                                isRefreshing = true;
                                loadProfileFromServer(currentIdentifier);
                                // Returning true consumes this move so the scroll view does not
                                // also scroll. Once isRefreshing is set, later moves in the same
                                // drag fail the guard above and fall through to normal scrolling.
                                return true;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Clearing isAtTop on release or cancel ends the gesture, so moves without
                        // a fresh ACTION_DOWN cannot trigger a reload.
                        isAtTop = false;
                        break;
                }
                // All other events are left unconsumed, so the scroll view keeps its normal
                // scrolling and fling behaviour.
                return false;
            }
        });
    }
    
    /**
     * Starts the header card transparent and 50 pixels lower. After a 200 ms delay it fades and
     * slides into place over 600 ms. The start values set here match the animators' from-values,
     * so the card does not jump when the animation begins.
     */
    private void setupAnimations() {
        // Initialize profile header with fade in animation
        profileHeaderCard.setAlpha(0f);
        profileHeaderCard.setTranslationY(50f);
        
        // Handler() with no looper argument binds to the calling thread's looper. Here that is the
        // main thread, since onCreate runs on it.
        new Handler().postDelayed(() -> {
            ObjectAnimator headerFadeIn = ObjectAnimator.ofFloat(profileHeaderCard, "alpha", 0f, 1f);
            ObjectAnimator headerSlideUp = ObjectAnimator.ofFloat(profileHeaderCard, "translationY", 50f, 0f);
            
            AnimatorSet headerAnimatorSet = new AnimatorSet();
            headerAnimatorSet.playTogether(headerFadeIn, headerSlideUp);
            headerAnimatorSet.setDuration(600);
            headerAnimatorSet.start();
        }, 200);
    }
    
    /**
     * Each button plays a short scale pulse and performs its action in the same click, without
     * waiting for the animation to end. The save and back buttons are used without null checks,
     * while the settings button and both IQ buttons are optional.
     */
    private void setupClickListeners() {
        // Save profile button with press animation
        saveProfileButton.setOnClickListener(v -> {
            // Button press animation
            ObjectAnimator buttonScaleX = ObjectAnimator.ofFloat(saveProfileButton, "scaleX", 1f, 1.05f, 1f);
            ObjectAnimator buttonScaleY = ObjectAnimator.ofFloat(saveProfileButton, "scaleY", 1f, 1.05f, 1f);
            
            AnimatorSet buttonAnimatorSet = new AnimatorSet();
            buttonAnimatorSet.playTogether(buttonScaleX, buttonScaleY);
            buttonAnimatorSet.setDuration(200);
            buttonAnimatorSet.start();
            
            saveProfile();
        });
        
        // Back to home button with press animation
        backToHomeButton.setOnClickListener(v -> {
            // Button press animation
            ObjectAnimator buttonScaleX = ObjectAnimator.ofFloat(backToHomeButton, "scaleX", 1f, 1.05f, 1f);
            ObjectAnimator buttonScaleY = ObjectAnimator.ofFloat(backToHomeButton, "scaleY", 1f, 1.05f, 1f);
            
            AnimatorSet buttonAnimatorSet = new AnimatorSet();
            buttonAnimatorSet.playTogether(buttonScaleX, buttonScaleY);
            buttonAnimatorSet.setDuration(200);
            buttonAnimatorSet.start();
            
            navigateToHome();
        });
        
        // Settings menu button
        if (settingsMenuButton != null) {
            settingsMenuButton.setOnClickListener(v -> {
                // Create popup menu
                PopupMenu popupMenu = new PopupMenu(this, settingsMenuButton);
                popupMenu.getMenuInflater().inflate(R.menu.profile_settings_menu, popupMenu.getMenu());
                
                popupMenu.setOnMenuItemClickListener(item -> {
                    // Each matched branch returns true to mark the item handled. Unknown ids
                    // return false so the menu can fall back to its default handling.
                    int itemId = item.getItemId();
                    if (itemId == R.id.menu_edit_account) {
                        // Animate button
                        ObjectAnimator buttonScaleX = ObjectAnimator.ofFloat(settingsMenuButton, "scaleX", 1f, 1.1f, 1f);
                        ObjectAnimator buttonScaleY = ObjectAnimator.ofFloat(settingsMenuButton, "scaleY", 1f, 1.1f, 1f);
                        
                        AnimatorSet buttonAnimatorSet = new AnimatorSet();
                        buttonAnimatorSet.playTogether(buttonScaleX, buttonScaleY);
                        buttonAnimatorSet.setDuration(200);
                        buttonAnimatorSet.start();
                        
                        // Navigate to account settings
                        Intent intent = new Intent(ProfileActivity.this, AccountSettingsActivity.class);
                        // The account and password screens receive the current identifier as the
                        // identifier extra. It is null if loadUserData resolved none.
                        intent.putExtra("identifier", currentIdentifier);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        return true;
                    } else if (itemId == R.id.menu_change_password) {
                        // Animate button
                        ObjectAnimator buttonScaleX = ObjectAnimator.ofFloat(settingsMenuButton, "scaleX", 1f, 1.1f, 1f);
                        ObjectAnimator buttonScaleY = ObjectAnimator.ofFloat(settingsMenuButton, "scaleY", 1f, 1.1f, 1f);
                        
                        AnimatorSet buttonAnimatorSet = new AnimatorSet();
                        buttonAnimatorSet.playTogether(buttonScaleX, buttonScaleY);
                        buttonAnimatorSet.setDuration(200);
                        buttonAnimatorSet.start();
                        
                        // Navigate to change password
                        Intent intent = new Intent(ProfileActivity.this, ChangePasswordActivity.class);
                        intent.putExtra("identifier", currentIdentifier);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        return true;
                    } else if (itemId == R.id.menu_reminder_settings) {
                        // Animate button
                        ObjectAnimator buttonScaleX = ObjectAnimator.ofFloat(settingsMenuButton, "scaleX", 1f, 1.1f, 1f);
                        ObjectAnimator buttonScaleY = ObjectAnimator.ofFloat(settingsMenuButton, "scaleY", 1f, 1.1f, 1f);
                        
                        AnimatorSet buttonAnimatorSet = new AnimatorSet();
                        buttonAnimatorSet.playTogether(buttonScaleX, buttonScaleY);
                        buttonAnimatorSet.setDuration(200);
                        buttonAnimatorSet.start();
                        
                        // Show reminder settings dialog
                        showReminderSettingsDialog();
                        return true;
                    }
                    return false;
                });
                
                popupMenu.show();
            });
        }
        
        // Start IQ test button
        if (startIQTestButton != null) {
            startIQTestButton.setOnClickListener(v -> {
                // Button press animation
                ObjectAnimator buttonScaleX = ObjectAnimator.ofFloat(startIQTestButton, "scaleX", 1f, 0.95f, 1.05f, 1f);
                ObjectAnimator buttonScaleY = ObjectAnimator.ofFloat(startIQTestButton, "scaleY", 1f, 0.95f, 1.05f, 1f);
                
                AnimatorSet buttonAnimatorSet = new AnimatorSet();
                buttonAnimatorSet.playTogether(buttonScaleX, buttonScaleY);
                buttonAnimatorSet.setDuration(300);
                buttonAnimatorSet.setInterpolator(new android.view.animation.OvershootInterpolator(1.5f));
                buttonAnimatorSet.start();
                
                navigateToIQTest();
            });
        }
        
        // Submit IQ score button
        if (submitIQScoreButton != null) {
            submitIQScoreButton.setOnClickListener(v -> {
                // Button press animation
                ObjectAnimator buttonScaleX = ObjectAnimator.ofFloat(submitIQScoreButton, "scaleX", 1f, 0.95f, 1.05f, 1f);
                ObjectAnimator buttonScaleY = ObjectAnimator.ofFloat(submitIQScoreButton, "scaleY", 1f, 0.95f, 1.05f, 1f);
                
                AnimatorSet buttonAnimatorSet = new AnimatorSet();
                buttonAnimatorSet.playTogether(buttonScaleX, buttonScaleY);
                buttonAnimatorSet.setDuration(300);
                buttonAnimatorSet.setInterpolator(new android.view.animation.OvershootInterpolator(1.5f));
                buttonAnimatorSet.start();
                
                navigateToSubmitIQScore();
            });
        }
        
    }
    
    private void setupBirthDatePicker() {
        // Tapping the birth-date field opens the Persian picker. The picker writes its choice back
        // in the same yyyy/MM/dd shape that the server path produces.
        birthDateEditText.setOnClickListener(v -> showPersianDatePicker());
    }
    
    private void showPersianDatePicker() {
        try {
            PersianDatePickerDialog datePickerDialog = new PersianDatePickerDialog(this, new PersianDatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(int year, int month, int day) {
                    // Pads to the yyyy/MM/dd shape that calculateAndDisplayAge and saveProfile
                    // split on slashes. A month of 5 and a day of 9 become 05 and 09.
                    String selectedDate = String.format("%04d/%02d/%02d", year, month, day);
                    birthDateEditText.setText(selectedDate);
                    
                    // Calculate and display age when birth date changes
                    calculateAndDisplayAge();
                }
            });
            
            datePickerDialog.show();
            
        } catch (Exception e) {
            Log.e("ProfileActivity", "Error showing date picker: " + e.getMessage());
        }
    }
    
    /**
     * Builds 141 labels, 80 to 220 cm inclusive, each an integer followed by a Persian unit word.
     * Position p therefore stands for 80 + p cm, the mapping updateProfileUI relies on.
     */
    private void setupHeightSpinner() {
        try {
            // Create height options from 80 to 220 cm
            List<String> heightOptions = new ArrayList<>();
            for (int i = 80; i <= 220; i++) {
                heightOptions.add(i + " سانتی‌متر");
            }
            
            CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(this, R.layout.spinner_item_fixed, heightOptions);
            
            heightSpinner.setAdapter(adapter);
            
            // Set default height to 120 cm
            heightSpinner.setSelection(40); // 80 + 40 = 120 cm
            
            // Add listener to recalculate BMI when height changes
            heightSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                    // Every selection change recomputes BMI from both spinners, including changes
                    // made by setSelection during setup, profile load and reset.
                    calculateBMI();
                }
                
                @Override
                public void onNothingSelected(android.widget.AdapterView<?> parent) {
                }
            });
            
            Log.d("ProfileActivity", "Height spinner setup completed with " + heightOptions.size() + " items");
            
        } catch (Exception e) {
            Log.e("ProfileActivity", "Error setting up height spinner: " + e.getMessage());
        }
    }
    
    /**
     * Five Persian labels in a fixed order. loadAdditionalInfoFromData and getEducationLevel map
     * by the same strings and positions, so reordering or renaming an entry here must be mirrored
     * in both.
     */
    private void setupEducationLevelSpinner() {
        try {
            // Create education level options
            List<String> educationOptions = new ArrayList<>();
            educationOptions.add("بی‌سواد");
            educationOptions.add("ابتدایی");
            educationOptions.add("دبیرستان");
            educationOptions.add("دیپلم");
            educationOptions.add("دانشگاه");
            
            CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(this, R.layout.spinner_item_fixed, educationOptions);
            
            educationLevelSpinner.setAdapter(adapter);
            
        } catch (Exception e) {
            Log.e("ProfileActivity", "Error setting up education level spinner: " + e.getMessage());
        }
    }
    
    /**
     * Builds 136 labels for 15 to 150 kg inclusive, so position p stands for 15 + p kg. The
     * default position 15 therefore shows 30 kg.
     */
    private void setupWeightSpinner() {
        try {
            // Create weight options from 15 to 150 kg
            List<String> weightOptions = new ArrayList<>();
            for (int i = 15; i <= 150; i++) {
                weightOptions.add(i + " کیلوگرم");
            }
            
            CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(this, R.layout.spinner_item_fixed, weightOptions);
            
            weightSpinner.setAdapter(adapter);
            
            // Set default weight to 30 kg
            weightSpinner.setSelection(15); // 15 + 15 = 30 kg
            
            // Add listener to recalculate BMI when weight changes
            weightSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                    calculateBMI();
                }
                
                @Override
                public void onNothingSelected(android.widget.AdapterView<?> parent) {
                }
            });
            
            Log.d("ProfileActivity", "Weight spinner setup completed with " + weightOptions.size() + " items");
            
        } catch (Exception e) {
            Log.e("ProfileActivity", "Error setting up weight spinner: " + e.getMessage());
        }
    }
    
    /**
     * Computes BMI once from the default spinner selections, so the card is filled before any
     * listener fires or server data arrives.
     */
    private void setupBMICalculation() {
        // Initial BMI calculation
        calculateBMI();
    }
    
    /**
     * Derives whole years of age from the yyyy/MM/dd Persian birth date. It subtracts the birth
     * year from the current Persian year given by PersianCalendar, then takes one off if this
     * year's birthday is still ahead. Empty text or a wrong part count writes a message into the
     * age field instead of a number.
     */
    private void calculateAndDisplayAge() {
        try {
            String birthDateStr = birthDateEditText.getText().toString().trim();
            
            if (TextUtils.isEmpty(birthDateStr)) {
                ageEditText.setText("تاریخ تولد را وارد کنید");
                return;
            }
            
            // Splitting on slashes must give exactly three parts. A non-numeric part throws
            // NumberFormatException, which the catch below turns into the calculation-error text.
            String[] parts = birthDateStr.split("/");
            if (parts.length == 3) {
                int birthYear = Integer.parseInt(parts[0]);
                int birthMonth = Integer.parseInt(parts[1]);
                int birthDay = Integer.parseInt(parts[2]);
                
                // Get current date in Persian calendar
                PersianCalendar.PersianDate currentPersian = PersianCalendar.getCurrentPersianDate();
                int currentYear = currentPersian.year;
                int currentMonth = currentPersian.month;
                int currentDay = currentPersian.day;
                
                // Calculate age
                int age = currentYear - birthYear;
                
                // Adjust age if birthday hasn't occurred this year
                if (birthMonth > currentMonth || (birthMonth == currentMonth && birthDay > currentDay)) {
                    // With a 23-year difference, birth month 5 and current month 3, the age
                    // becomes 22. Equal months fall back to comparing days, so a birthday on the
                    // current day counts as already reached. The display below clamps negative
                    // ages to 0; the log keeps the raw value.
                    age--;
                }
                
                // Display age
                ageEditText.setText(String.valueOf(Math.max(0, age)) + " سال");
                
                Log.d("ProfileActivity", "Calculated age: " + age + " years from birth date: " + birthDateStr);
            } else {
                ageEditText.setText("تاریخ نامعتبر");
            }
            
        } catch (Exception e) {
            Log.e("ProfileActivity", "Error calculating age: " + e.getMessage());
            ageEditText.setText("خطا در محاسبه");
        }
    }
    
    /**
     * Helper method to extract numeric value from string (handles Persian text)
     */
    private double extractNumericValue(String str) {
        try {
            // Remove all non-numeric characters except decimal point
            String numericStr = str.replaceAll("[^0-9.]", "");
            // Keeps only ASCII digits and dots, so a label such as 170 followed by the unit word
            // becomes 170.0. An empty result, or one with several dots such as 1.2.3, throws
            // inside parseDouble and is turned into 0. Callers treat 0 as invalid.
            return Double.parseDouble(numericStr);
        } catch (Exception e) {
            Log.e("ProfileActivity", "Error extracting numeric value from: " + str);
            return 0;
        }
    }
    
    /**
     * Reads both spinner labels, converts them to cm and kg, and computes weight over height in
     * metres squared, rounded to one decimal. It then classifies the result into four bands with
     * cut-offs 18.5, 25 and 30. For example, 120 cm and 30 kg give 30 / 1.44 = 20.83, shown as
     * 20.8 and classed normal. Non-positive values or empty labels show a message and hide the
     * range bar.
     */
    private void calculateBMI() {
        // getSelectedItem is null until a spinner has an adapter, so this method must not run
        // before the spinner setup methods.
        String heightStr = heightSpinner.getSelectedItem().toString();
        String weightStr = weightSpinner.getSelectedItem().toString();
        
        Log.d("ProfileActivity", "BMI Calculation - Height: " + heightStr + ", Weight: " + weightStr);
        
        if (!TextUtils.isEmpty(heightStr) && !TextUtils.isEmpty(weightStr)) {
            try {
                // Extract numeric values from the selected items (handle Persian text)
                double height = extractNumericValue(heightStr); // in cm
                double weight = extractNumericValue(weightStr); // in kg
                
                Log.d("ProfileActivity", "Extracted values - Height: " + height + "cm, Weight: " + weight + "kg");
                
                if (height > 0 && weight > 0) {
                    // Calculate BMI: weight (kg) / (height (m))^2
                    double heightInMeters = height / 100.0;
                    double bmi = weight / (heightInMeters * heightInMeters);
                    // Math.round on bmi*10, then division by 10, rounds half up to one decimal:
                    // 20.833 becomes 208 and then 20.8. The bands below test this rounded value,
                    // so 24.96 rounds to 25.0 and is classed overweight.
                    double roundedBMI = Math.round(bmi * 10.0) / 10.0; // Round to 1 decimal place
                    
                    // Display BMI
                    bmiValueTextView.setText(String.valueOf(roundedBMI));
                    
                    // Determine status and color based on BMI value
                    String status;
                    int statusColor;
                    String description;
                    
                    // The earlier branches already exclude lower values, so each later range check
                    // acts as a single upper bound. Anything from 30 up, however large, falls to
                    // the last branch.
                    if (roundedBMI < 18.5) {
                        status = "کم‌وزن";
                        statusColor = getResources().getColor(R.color.primary_blue);
                        description = "وزن شما کمتر از حد طبیعی است. بهتر است با پزشک مشورت کنید.";
                    } else if (roundedBMI >= 18.5 && roundedBMI < 25) {
                        status = "طبیعی";
                        statusColor = getResources().getColor(R.color.success_green);
                        description = "وزن شما در محدوده طبیعی است. عالی!";
                    } else if (roundedBMI >= 25 && roundedBMI < 30) {
                        status = "اضافه وزن";
                        statusColor = getResources().getColor(R.color.accent_orange);
                        description = "وزن شما کمی بیشتر از حد طبیعی است. ورزش منظم توصیه می‌شود.";
                    } else {
                        status = "چاقی";
                        statusColor = getResources().getColor(R.color.error_red);
                        description = "وزن شما بیشتر از حد طبیعی است. بهتر است با پزشک مشورت کنید.";
                    }
                    
                    // Update status display
                    bmiStatusTextView.setText(status);
                    bmiStatusTextView.setTextColor(statusColor);
                    bmiDescriptionTextView.setText(description);
                    // The description is made visible here and hidden in both failure branches.
                    // Its visibility therefore follows whether calculateBMI found a usable BMI.
                    bmiDescriptionTextView.setVisibility(View.VISIBLE);
                    
                    // Update BMI range bar indicator
                    updateBMIRangeBar(roundedBMI);
                    
                } else {
                    // With the labels built by the spinner setup methods, a height or weight that
                    // is not positive only happens when a label fails to parse and
                    // extractNumericValue returns 0.
                    bmiValueTextView.setText("--");
                    bmiStatusTextView.setText("قد و وزن باید بزرگتر از صفر باشد");
                    bmiStatusTextView.setTextColor(getResources().getColor(R.color.error_red));
                    bmiDescriptionTextView.setVisibility(View.GONE);
                    
                    // Hide BMI range bar
                    hideBMIRangeBar();
                }
            } catch (NumberFormatException e) {
                bmiValueTextView.setText("--");
                bmiStatusTextView.setText("لطفاً اعداد معتبر وارد کنید");
                bmiStatusTextView.setTextColor(getResources().getColor(R.color.error_red));
                bmiDescriptionTextView.setVisibility(View.GONE);
                
                // Hide BMI range bar
                hideBMIRangeBar();
            }
        } else {
            bmiValueTextView.setText("--");
            bmiStatusTextView.setText("لطفاً قد و وزن خود را وارد کنید");
            bmiStatusTextView.setTextColor(getResources().getColor(R.color.text_secondary));
            bmiDescriptionTextView.setVisibility(View.GONE);
            
            // Hide BMI range bar
            hideBMIRangeBar();
        }
    }
    
    /**
     * Divides the parent RelativeLayout's width into four equal segments, one per band. The
     * indicator is placed by linear interpolation inside the band that holds the BMI, so on-screen
     * widths do not match the bands' BMI spans. The parent must be a RelativeLayout, and each
     * part's layout params RelativeLayout.LayoutParams, or the casts fail.
     */
    private void updateBMIRangeBar(double bmi) {
        // Show the range segments
        bmiRangeBackground.setVisibility(View.GONE);
        bmiUnderweightRange.setVisibility(View.VISIBLE);
        bmiNormalRange.setVisibility(View.VISIBLE);
        bmiOverweightRange.setVisibility(View.VISIBLE);
        bmiObeseRange.setVisibility(View.VISIBLE);
        bmiIndicator.setVisibility(View.VISIBLE);
        
        // Get the parent layout width
        RelativeLayout parentLayout = (RelativeLayout) bmiRangeBackground.getParent();
        // The width is zero before the first layout pass, as when this runs during onCreate
        // through calculateBMI.
        int totalWidth = parentLayout.getWidth();
        
        // If width is not available yet, use a post to get it later
        if (totalWidth == 0) {
            // Re-posting the same call on the parent defers it until after layout. The visibility
            // changes above are already applied, so only sizing and positioning wait.
            parentLayout.post(() -> updateBMIRangeBar(bmi));
            return;
        }
        
        // Each of the 4 ranges takes an equal share of the bar
        int segmentWidth = totalWidth / 4;
        
        RelativeLayout.LayoutParams underweightParams = 
            (RelativeLayout.LayoutParams) bmiUnderweightRange.getLayoutParams();
        // Each segment gets the same computed width, 100 pixels for a 400-pixel parent. Their
        // horizontal placement comes from the layout's own rules, since only widths are set here.
        underweightParams.width = segmentWidth;
        bmiUnderweightRange.setLayoutParams(underweightParams);
        
        RelativeLayout.LayoutParams normalParams = 
            (RelativeLayout.LayoutParams) bmiNormalRange.getLayoutParams();
        normalParams.width = segmentWidth;
        bmiNormalRange.setLayoutParams(normalParams);
        
        RelativeLayout.LayoutParams overweightParams = 
            (RelativeLayout.LayoutParams) bmiOverweightRange.getLayoutParams();
        overweightParams.width = segmentWidth;
        bmiOverweightRange.setLayoutParams(overweightParams);
        
        RelativeLayout.LayoutParams obeseParams = 
            (RelativeLayout.LayoutParams) bmiObeseRange.getLayoutParams();
        obeseParams.width = segmentWidth;
        bmiObeseRange.setLayoutParams(obeseParams);
        
        // Calculate indicator position within its segment
        double indicatorPosition;
        
        // With 100-pixel segments, BMI 20.8 lies in the normal band, giving 100 + (2.3 / 6.5) *
        // 100, about 135.4 pixels. BMI 17 gives 17 / 18.5 * 100, about 91.9, inside the first
        // segment.
        if (bmi < 18.5) {
            // Underweight range: 0-18.5 BMI maps to first segment
            indicatorPosition = (bmi / 18.5) * segmentWidth;
        } else if (bmi < 25) {
            // Normal range: 18.5-25 BMI maps to second segment
            indicatorPosition = segmentWidth + ((bmi - 18.5) / (25 - 18.5)) * segmentWidth;
        } else if (bmi < 30) {
            // Overweight range: 25-30 BMI maps to third segment
            indicatorPosition = (segmentWidth * 2) + ((bmi - 25) / (30 - 25)) * segmentWidth;
        } else {
            // Obese range: 30+ BMI maps to fourth segment
            double remainingBMI = bmi - 30;
            double scaleFactor = Math.min(remainingBMI / 10.0, 1.0); // Cap at 40 BMI for visualization
            // For BMI 35 the scale is 0.5, so the position is 300 + 50 = 350 with 100-pixel
            // segments. Every BMI of 40 or more lands at the far edge, 400.
            indicatorPosition = (segmentWidth * 3) + (scaleFactor * segmentWidth);
        }
        
        // Position the indicator using margin
        RelativeLayout.LayoutParams indicatorParams = 
            (RelativeLayout.LayoutParams) bmiIndicator.getLayoutParams();
        // ALIGN_PARENT_START and a start margin are both relative to layout direction. In a
        // right-to-left layout the indicator is therefore measured from the right edge.
        indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        indicatorParams.setMarginStart((int) (indicatorPosition - 6)); // Center the indicator on the position
        // Setting the params requests a new layout so the rule and margin take effect. For a
        // position of 135.4, the margin set above is (int) 129.4 = 129 pixels.
        bmiIndicator.setLayoutParams(indicatorParams);
        
        Log.d("ProfileActivity", "BMI Chart - BMI: " + bmi + ", Position: " + indicatorPosition +
                          ", BarWidth: " + totalWidth + ", SegmentWidth: " + segmentWidth);
    }
    
    /**
     * Reverses the visibility half of updateBMIRangeBar: shows the plain background and hides the
     * four segments and the indicator. Widths and margins set earlier are left as they were.
     */
    private void hideBMIRangeBar() {
        // Show the background
        bmiRangeBackground.setVisibility(View.VISIBLE);
        
        // Hide the range segments
        bmiUnderweightRange.setVisibility(View.GONE);
        bmiNormalRange.setVisibility(View.GONE);
        bmiOverweightRange.setVisibility(View.GONE);
        bmiObeseRange.setVisibility(View.GONE);
        bmiIndicator.setVisibility(View.GONE);
    }
    
    /**
     * Resolves the identifier. The intent's username wins when non-empty; otherwise saved_username
     * from login_prefs is used. With neither, a placeholder name is shown, an error is reported
     * and no request is made.
     */
    private void loadUserData() {
        // Get user info from intent
        String username = getIntent().getStringExtra("username");
        // The intent value is the default here, so a missing saved_username gives the same
        // possibly null or empty username. The check below still treats that as absent.
        String savedIdentifier = getSharedPreferences("login_prefs", MODE_PRIVATE)
                .getString("saved_username", username);
        
        // Use identifier from intent or saved username
        String identifier = (username != null && !username.isEmpty()) ? username : savedIdentifier;
        currentIdentifier = identifier;
        
        if (identifier != null && !identifier.isEmpty()) {
            userNameTextView.setText(identifier);
            
            // Load profile from server
            loadProfileFromServer(identifier);
        } else {
            userNameTextView.setText("کاربر تست");
            showError("نام کاربری یافت نشد");
        }
    }
    
    /**
     * Fetches the profile with a GET carrying the identifier on a new thread and applies the reply
     * on the UI thread. The save button is disabled and the overlay shown for the whole request.
     * Each outcome re-enables the button and hides the overlay: success, a server error status, or
     * an exception. The failure paths also reset the form through setDefaultValues.
     */
    private void loadProfileFromServer(String identifier) {
        // runOnUiThread runs the block at once when called on the main thread, as from onCreate,
        // onResume or the touch handler. The button is therefore disabled before the worker
        // starts.
        runOnUiThread(() -> {
            saveProfileButton.setText("در حال بارگذاری...");
            saveProfileButton.setEnabled(false);
            if (loadingContainer != null) {
                loadingContainer.setVisibility(View.VISIBLE);
            }
        });
        
        new Thread(() -> {
            // Declared outside the try so the finally block can disconnect it even when an
            // exception is thrown after the connection opens.
            HttpURLConnection conn = null;
            try {
                // Build API URL
                Uri.Builder uriBuilder = new Uri.Builder()
                    .scheme("https")
                    .authority("app-backend.example")
                    .appendPath("api")
                    .appendPath("get_profile.php")
                    .appendQueryParameter("identifier", identifier);
                
                // Uri.Builder percent-encodes the identifier, so spaces or non-ASCII usernames are
                // encoded in the query string.
                URL url = new URL(uriBuilder.build().toString());
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Connect and read timeouts of 15 seconds each bound how long the overlay can stay
                // up before the exception path restores the button.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setUseCaches(false);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "TarbiatBadani/1.0 (Android)");
                
                // getResponseCode sends the request and blocks until the status line arrives or a
                // timeout fires.
                int code = conn.getResponseCode();
                // A 4xx or 5xx reply is still read, from the error stream, and parsed as JSON so
                // the server's message can be shown. A null stream means there is no body, and the
                // throw below routes that to the catch block.
                InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
                
                if (is != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are appended without separators. This does not affect JSON
                        // parsing, since newlines between tokens are only whitespace.
                        sb.append(line);
                    }
                    reader.close();
                    
                    String response = sb.toString();
                    Log.d("ProfileActivity", "Profile API Response: " + response);
                    
                    JSONObject resp = new JSONObject(response);
                    // Any status other than success, in any letter case, takes the error branch. A
                    // body that is not JSON throws in the constructor above and goes to the catch.
                    String status = resp.optString("status", "");
                    
                    if ("success".equalsIgnoreCase(status)) {
                        // getJSONObject throws if profile is missing or not an object. A success
                        // status with no profile therefore takes the generic connection-error
                        // path.
                        JSONObject profile = resp.getJSONObject("profile");
                        
                        // Extract profile data
                        String birthDate = profile.optString("birth_date", "");
                        // optDouble returns the fallback 0 for a missing or non-numeric value.
                        // Zero then means not set in updateProfileUI.
                        double heightCm = profile.optDouble("height_cm", 0);
                        double weightKg = profile.optDouble("weight_kg", 0);
                        String gender = profile.optString("gender", "unknown");
                        double bmi = profile.optDouble("bmi", 0);
                        String medicalConditionsRaw = profile.optString("medical_conditions", "");
                        String medicalNotesRaw = profile.optString("medical_notes", "");
                        String iqScoreRaw = profile.optString("iq_score", "");
                        String iqScoreDateRaw = profile.optString("iq_score_date", "");
                        String maritalStatusRaw = profile.optString("marital_status", "");
                        String educationLevelRaw = profile.optString("education_level", "");
                        String residenceTypeRaw = profile.optString("residence_type", "");
                        String occupationRaw = profile.optString("occupation", "");
                        String familyMembersRaw = profile.optString("family_members", "");
                        String economicStatusRaw = profile.optString("economic_status", "");
                        String exerciseDaysRaw = profile.optString("exercise_days_per_week", "");
                        String preferredActivitiesRaw = profile.optString("preferred_activities", "");
                        String otherActivityRaw = profile.optString("other_activity", "");
                        String currentActivityLevelRaw = profile.optString("current_activity_level", "");
                        
                        // Handle "null" strings
                        String medicalConditions = (medicalConditionsRaw != null && !"null".equalsIgnoreCase(medicalConditionsRaw)) 
                            ? medicalConditionsRaw : "";
                        // Android's org.json optString turns a JSON null into the text null. Each
                        // raw value is therefore compared with that text, ignoring case, and
                        // replaced by an empty string, which the loaders treat as not set.
                        String medicalNotes = (medicalNotesRaw != null && !"null".equalsIgnoreCase(medicalNotesRaw)) ? medicalNotesRaw : "";
                        String iqScore = (iqScoreRaw != null && !"null".equalsIgnoreCase(iqScoreRaw)) ? iqScoreRaw : "";
                        String iqScoreDate = (iqScoreDateRaw != null && !"null".equalsIgnoreCase(iqScoreDateRaw)) ? iqScoreDateRaw : "";
                        String maritalStatus = (maritalStatusRaw != null && !"null".equalsIgnoreCase(maritalStatusRaw)) ? maritalStatusRaw : "";
                        String educationLevel = (educationLevelRaw != null && !"null".equalsIgnoreCase(educationLevelRaw)) ? educationLevelRaw : "";
                        String residenceType = (residenceTypeRaw != null && !"null".equalsIgnoreCase(residenceTypeRaw)) ? residenceTypeRaw : "";
                        String occupation = (occupationRaw != null && !"null".equalsIgnoreCase(occupationRaw)) ? occupationRaw : "";
                        String familyMembers = (familyMembersRaw != null && !"null".equalsIgnoreCase(familyMembersRaw)) ? familyMembersRaw : "";
                        String economicStatus = (economicStatusRaw != null && !"null".equalsIgnoreCase(economicStatusRaw)) ? economicStatusRaw : "";
                        String exerciseDays = (exerciseDaysRaw != null && !"null".equalsIgnoreCase(exerciseDaysRaw)) ? exerciseDaysRaw : "";
                        String preferredActivities = (preferredActivitiesRaw != null && !"null".equalsIgnoreCase(preferredActivitiesRaw)) ? preferredActivitiesRaw : "";
                        String otherActivity = (otherActivityRaw != null && !"null".equalsIgnoreCase(otherActivityRaw)) ? otherActivityRaw : "";
                        String currentActivityLevel = (currentActivityLevelRaw != null && !"null".equalsIgnoreCase(currentActivityLevelRaw)) ? currentActivityLevelRaw : "";
                        
                        // The displayed name prefers the server's username but keeps the request
                        // identifier when that field is absent. currentIdentifier itself is not
                        // changed.
                        String profileUsername = profile.optString("username", identifier);
                        
                        // Save a valid birth_date to SharedPreferences
                        if (birthDate != null && !birthDate.isEmpty() && !birthDate.equals("0000-00-00") && !birthDate.equals("null")) {
                            // Only a real date is cached: empty text, the all-zero placeholder and
                            // the null text are skipped. A previously stored birth_date therefore
                            // survives a profile without one. The stored value is the server's
                            // Gregorian form, not the Persian display form.
                            SharedPreferences loginPrefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
                            SharedPreferences.Editor prefsEditor = loginPrefs.edit();
                            prefsEditor.putString("birth_date", birthDate);
                            prefsEditor.apply();
                        }
                        
                        // All widget updates run as one UI-thread task. updateProfileUI may call
                        // calculateBMI, which reads the spinner positions it has just set, since
                        // setSelection updates the selected item at once.
                        runOnUiThread(() -> {
                            // Update username
                            userNameTextView.setText(profileUsername);
                            
                            // Update profile data
                            updateProfileUI(birthDate, heightCm, weightKg, gender, bmi);
                            
                            // Update medical history UI
                            loadMedicalHistoryFromData(medicalConditions, medicalNotes);
                            
                            // Update IQ score
                            showIQScore(iqScore, iqScoreDate);
                            
                            // Update additional info
                            loadAdditionalInfoFromData(maritalStatus, educationLevel, residenceType, occupation, 
                                familyMembers, economicStatus, exerciseDays, preferredActivities, otherActivity, currentActivityLevel);
                            
                            saveProfileButton.setText("ذخیره پروفایل");
                            saveProfileButton.setEnabled(true);
                            if (loadingContainer != null) {
                                loadingContainer.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // The server's message is shown when present, otherwise a default text.
                        // setDefaultValues then resets only height, weight and gender; other
                        // fields keep whatever they showed before.
                        final String message = resp.optString("message", "خطا در دریافت پروفایل");
                        runOnUiThread(() -> {
                            showError(message);
                            setDefaultValues();
                            saveProfileButton.setText("ذخیره پروفایل");
                            saveProfileButton.setEnabled(true);
                            if (loadingContainer != null) {
                                loadingContainer.setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    throw new Exception("No response from server");
                }
                
            } catch (Exception ex) {
                Log.e("ProfileActivity", "Error loading profile: " + ex.getMessage());
                ex.printStackTrace();
                runOnUiThread(() -> {
                    showError("خطا در اتصال به سرور");
                    setDefaultValues();
                    saveProfileButton.setText("ذخیره پروفایل");
                    saveProfileButton.setEnabled(true);
                    if (loadingContainer != null) {
                        loadingContainer.setVisibility(View.GONE);
                    }
                });
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                // Posted to the UI thread so isRefreshing is only written on the thread that reads
                // it in the touch handler. It runs after every outcome, including one that threw.
                runOnUiThread(() -> isRefreshing = false);
            }
        }).start();
    }
    
    /**
     * Pushes the server's core values into the widgets. It converts the Gregorian birth date for
     * display and recomputes age, selects spinner positions by value and checks a gender button.
     * It then either recomputes BMI from height and weight or, lacking those, shows the server's
     * BMI directly. Any exception stops the remaining updates and is only logged.
     */
    private void updateProfileUI(String birthDate, double heightCm, double weightKg, String gender, double bmi) {
        try {
            // Update birth date
            if (birthDate != null && !birthDate.isEmpty() && !birthDate.equals("0000-00-00")) {
                // Convert Gregorian date to Persian date
                String persianDate = convertGregorianToPersian(birthDate);
                // A date that fails to convert gives null, leaving the field and the age text as
                // they were.
                if (persianDate != null && !persianDate.isEmpty()) {
                    birthDateEditText.setText(persianDate);
                    // Calculate and display age
                    calculateAndDisplayAge();
                }
            }
            
            // Update height
            if (heightCm > 0) {
                // Fractions are truncated, so 170.7 cm selects index 90, which is 170 cm. Values
                // outside 80 to 220 fail the bounds check and leave the current selection.
                int heightIndex = (int) heightCm - 80; // 80 is the minimum, so index = height - 80
                if (heightIndex >= 0 && heightIndex < heightSpinner.getCount()) {
                    heightSpinner.setSelection(heightIndex);
                }
            }
            
            // Update weight
            if (weightKg > 0) {
                // Weight is truncated the same way: 64.9 kg selects index 49, which is 64 kg.
                // Values outside 15 to 150 are ignored.
                int weightIndex = (int) weightKg - 15; // 15 is the minimum, so index = weight - 15
                if (weightIndex >= 0 && weightIndex < weightSpinner.getCount()) {
                    weightSpinner.setSelection(weightIndex);
                }
            }
            
            // Update gender
            if ("male".equalsIgnoreCase(gender) || "مرد".equals(gender)) {
                // Both the English code and the Persian label are accepted. Any other value,
                // including the loader's default unknown, leaves the gender group unchanged.
                genderRadioGroup.check(R.id.maleRadioButton);
            } else if ("female".equalsIgnoreCase(gender) || "زن".equals(gender)) {
                genderRadioGroup.check(R.id.femaleRadioButton);
            }
            
            // Recalculate BMI if we have height and weight
            if (heightCm > 0 && weightKg > 0) {
                // When both height and weight are usable, BMI is recomputed from the spinners. The
                // server's bmi field is used only when either one is missing.
                calculateBMI();
            } else if (bmi > 0) {
                // Use BMI from server if available
                bmiValueTextView.setText(String.valueOf(Math.round(bmi * 10.0) / 10.0));
                // Unlike calculateBMI, the bands below test the unrounded server value. A BMI of
                // 24.96 is therefore classed normal here, although it displays as 25.0.
                updateBMIRangeBar(bmi);
                
                // Determine status color based on BMI
                String status;
                int statusColor;
                String description;
                
                if (bmi < 18.5) {
                    status = "کم‌وزن";
                    statusColor = getResources().getColor(R.color.primary_blue);
                    description = "وزن شما کمتر از حد طبیعی است. بهتر است با پزشک مشورت کنید.";
                } else if (bmi >= 18.5 && bmi < 25) {
                    status = "طبیعی";
                    statusColor = getResources().getColor(R.color.success_green);
                    description = "وزن شما در محدوده طبیعی است. عالی!";
                } else if (bmi >= 25 && bmi < 30) {
                    status = "اضافه وزن";
                    statusColor = getResources().getColor(R.color.accent_orange);
                    description = "وزن شما کمی بیشتر از حد طبیعی است. ورزش منظم توصیه می‌شود.";
                } else {
                    status = "چاقی";
                    statusColor = getResources().getColor(R.color.error_red);
                    description = "وزن شما بیشتر از حد طبیعی است. بهتر است با پزشک مشورت کنید.";
                }
                
                bmiStatusTextView.setText(status);
                bmiStatusTextView.setTextColor(statusColor);
                bmiDescriptionTextView.setText(description);
                bmiDescriptionTextView.setVisibility(View.VISIBLE);
            }
            
            Log.d("ProfileActivity", "Profile UI updated successfully");
            
        } catch (Exception e) {
            Log.e("ProfileActivity", "Error updating profile UI: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Parses a hyphenated yyyy-MM-dd Gregorian string and formats the Persian result as
     * yyyy/MM/dd, with ASCII digits fixed by Locale.US. A wrong part count or a non-numeric part
     * returns null, so text with a trailing time, or slashes as separators, is rejected.
     */
    private String convertGregorianToPersian(String gregorianDate) {
        try {
            String[] parts = gregorianDate.split("-");
            if (parts.length == 3) {
                int gy = Integer.parseInt(parts[0]);
                int gm = Integer.parseInt(parts[1]);
                int gd = Integer.parseInt(parts[2]);
                
                int[] persianParts = convertGregorianToPersian(gy, gm, gd);
                return String.format(Locale.US, "%04d/%02d/%02d", persianParts[0], persianParts[1], persianParts[2]);
            }
        } catch (Exception e) {
            Log.e("ProfileActivity", "Error converting date: " + e.getMessage());
        }
        return null;
    }
    
    /**
     * Convert IQ test date from Gregorian (YYYY-MM-DD or YYYY/MM/DD) to Persian date (YYYY/MM/DD)
     */
    private String convertIQDateToPersian(String gregorianDate) {
        // Accepts either hyphens or slashes between the three parts. Unlike the birth-date
        // variant, it returns the input unchanged when conversion fails, so the date label still
        // shows something.
        try {
            // Try to parse different date formats
            String[] parts = gregorianDate.split("[-/]");
            if (parts.length == 3) {
                int gy = Integer.parseInt(parts[0]);
                int gm = Integer.parseInt(parts[1]);
                int gd = Integer.parseInt(parts[2]);
                
                int[] persianParts = convertGregorianToPersian(gy, gm, gd);
                return String.format(Locale.US, "%04d/%02d/%02d", persianParts[0], persianParts[1], persianParts[2]);
            }
        } catch (Exception e) {
            Log.e("ProfileActivity", "Error converting IQ date: " + e.getMessage());
        }
        return gregorianDate; // Return original if conversion fails
    }
    
    /**
     * Convert Gregorian date to Persian date
     */
    static int[] convertGregorianToPersian(int gy, int gm, int gd) {
        // Counts days from the start of Gregorian year 1600 to the given date, subtracts 79 to get
        // a day count on the Persian side starting at year 979, then peels off 33-year cycles,
        // four-year blocks, single years and months. Inputs are 1-based year, month and day; the
        // result is {year, month, day}, also 1-based.
        int[] gdm_arr = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int[] jdm_arr = {31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};
        
        gy -= 1600;
        gm -= 1;
        gd -= 1;
        
        // Counts leap days before shifted year gy, where year 0 is 1600 and itself a leap year.
        // (gy+3)/4 counts years divisible by four below gy, (gy+99)/100 removes century years, and
        // (gy+399)/400 restores 400-year ones. For gy = 4 this gives 1460 + 1 - 1 + 1 = 1461 days.
        int gDayNo = 365 * gy + (gy + 3) / 4 - (gy + 99) / 100 + (gy + 399) / 400;
        for (int i = 0; i < gm; i++) {
            gDayNo += gdm_arr[i];
        }
        // Adds the leap day when the month is March or later. Testing the shifted gy gives the
        // same answer as testing the real year, because 1600 is a multiple of 400.
        if (gm > 1 && ((gy % 4 == 0 && gy % 100 != 0) || (gy % 400 == 0))) {
            gDayNo++;
        }
        gDayNo += gd;
        
        int jDayNo = gDayNo - 79;
        // 12053 is 33*365 + 8, the length of a 33-year cycle with the eight leap years that the
        // reverse converter also assumes. The quotient counts whole cycles and the remainder is
        // the day within the current one.
        int jNp = jDayNo / 12053;
        jDayNo %= 12053;
        
        // Within a cycle, blocks of 1461 days are four years. The first year of each block is
        // treated as the 366-day one, which the branch below relies on.
        int jy = 979 + 33 * jNp + 4 * (jDayNo / 1461);
        jDayNo %= 1461;
        
        // Days from 366 on belong to the second, third or fourth year of the block. Subtracting
        // one removes the long first year's extra day before dividing by 365. For example, day 400
        // becomes year offset 399 / 365 = 1 and day 399 % 365 = 34.
        if (jDayNo >= 366) {
            jy += (jDayNo - 1) / 365;
            jDayNo = (jDayNo - 1) % 365;
        }
        
        int jm;
        // The first six months have 31 days and the next five have 30. Stopping at index 11 lets
        // the last month take whatever remains, including a 30th day in a long year.
        for (jm = 0; jm < 11 && jDayNo >= jdm_arr[jm]; jm++) {
            jDayNo -= jdm_arr[jm];
        }
        int jd = jDayNo + 1;
        
        return new int[]{jy, jm + 1, jd};
    }
    
    /**
     * Fallback state after a failed load: 120 cm, 30 kg and male, with BMI recomputed from those
     * picks. The birth date, medical and personal fields are left untouched.
     */
    private void setDefaultValues() {
        // Set default values for UI when server data is not available
        heightSpinner.setSelection(40); // 120 cm
        weightSpinner.setSelection(15); // 30 kg
        genderRadioGroup.check(R.id.maleRadioButton);
        calculateBMI();
    }
    
    /**
     * Convert Persian date to Gregorian date for server storage
     */
    static int[] convertPersianToGregorian(int jy, int jm, int jd) {
        // Reverses the Gregorian-to-Persian converter. It counts days from the start of Persian
        // year 979 with 8 leap years per 33-year cycle, adds 79 to reach the Gregorian count from
        // 1600, then peels off 400-year, 100-year, 4-year and single-year spans. The leap flag
        // records whether the resulting year has a February 29 for the month table at the end.
        jy -= 979;
        jm -= 1;
        jd -= 1;
        
        // For shifted jy = 4 this gives 1460 + 0 + (4+3)/4 = 1461, meaning one leap year among
        // years 0 to 3 of the cycle.
        int jDayNo = 365 * jy + (jy / 33) * 8 + (jy % 33 + 3) / 4;
        
        int[] jdm_arr = {31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};
        for (int i = 0; i < jm; i++) {
            jDayNo += jdm_arr[i];
        }
        
        jDayNo += jd;
        int gDayNo = jDayNo + 79;
        
        // 146097 is 400*365 + 97, the number of days in a full 400-year Gregorian cycle, so the
        // quotient adds whole multiples of 400 years.
        int gy = 1600 + 400 * (gDayNo / 146097);
        gDayNo %= 146097;
        
        boolean leap = true;
        // The first century of a 400-year cycle has 36525 days because its first year is a leap
        // year; the later centuries have 36524. Past that first century one day is removed before
        // dividing. A remainder below 365 then lies in a century's first year, which is not a leap
        // year, so the flag is cleared; otherwise the day is put back.
        if (gDayNo >= 36525) {
            gDayNo--;
            gy += 100 * (gDayNo / 36524);
            gDayNo %= 36524;
            
            if (gDayNo >= 365) {
                gDayNo++;
            } else {
                leap = false;
            }
        }
        
        // Splits off whole four-year blocks of 1461 days. As in the forward direction, the first
        // year of each block is the long one.
        gy += 4 * (gDayNo / 1461);
        gDayNo %= 1461;
        
        // Days from 366 on fall in one of the block's three short years. One day is removed and
        // the rest divided by 365, the same scheme as the forward converter.
        if (gDayNo >= 366) {
            leap = false;
            gDayNo--;
            gy += gDayNo / 365;
            gDayNo %= 365;
        }
        
        int[] gdm_arr = {31, leap ? 29 : 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int gm;
        // The loop leaves the day within the month in gDayNo. For 0-based day 59 in a leap year,
        // subtracting January's 31 leaves 28, which is below February's 29, so the result is month
        // 2, day 29.
        for (gm = 0; gm < 12 && gDayNo >= gdm_arr[gm]; gm++) {
            gDayNo -= gdm_arr[gm];
        }
        int gd = gDayNo + 1;
        
        return new int[]{gy, gm + 1, gd};
    }
    
    /**
     * Validates the spinners, reads gender and converts the Persian birth date to Gregorian on the
     * UI thread. It then posts every form field as URL-encoded form data from a worker thread and
     * reports the outcome. Empty optional values are left out of the body rather than sent blank.
     */
    private void saveProfile() {
        String birthDate = birthDateEditText.getText().toString().trim();
        String height = heightSpinner.getSelectedItem().toString();
        String weight = weightSpinner.getSelectedItem().toString();
        
        // Hide any previous success message
        successTextView.setVisibility(View.GONE);
        
        // Validate required fields
        if (TextUtils.isEmpty(height) || TextUtils.isEmpty(weight)) {
            showError("قد و وزن را انتخاب کنید");
            return;
        }
        
        // Extract numeric values for validation
        double heightValue = extractNumericValue(height);
        double weightValue = extractNumericValue(weight);
        
        // With labels built by the spinner setup methods, both values are positive unless parsing
        // fails, because extractNumericValue maps a failure to 0.
        if (heightValue <= 0 || weightValue <= 0) {
            showError("مقادیر قد و وزن نامعتبر است");
            return;
        }
        
        // Get selected gender
        String selectedGender = null;
        // With no button checked, getCheckedRadioButtonId returns -1. Gender then stays null and
        // the parameter is omitted.
        int selectedGenderId = genderRadioGroup.getCheckedRadioButtonId();
        if (selectedGenderId == R.id.maleRadioButton) {
            selectedGender = "male";
        } else if (selectedGenderId == R.id.femaleRadioButton) {
            selectedGender = "female";
        }
        
        // Convert Persian birth date to Gregorian for server storage
        String birthDateGregorian = null;
        // The field must hold three slash-separated integers. Malformed text leaves
        // birthDateGregorian null, so birth_date is not sent and the server keeps its stored
        // value.
        if (!TextUtils.isEmpty(birthDate)) {
            try {
                String[] parts = birthDate.split("/");
                if (parts.length == 3) {
                    int jy = Integer.parseInt(parts[0]);
                    int jm = Integer.parseInt(parts[1]);
                    int jd = Integer.parseInt(parts[2]);
                    
                    // Convert Persian date to Gregorian
                    int[] gregorianDate = convertPersianToGregorian(jy, jm, jd);
                    // Locale.US keeps ASCII digits in the yyyy-MM-dd text the server receives.
                    birthDateGregorian = String.format(Locale.US, "%04d-%02d-%02d", 
                        gregorianDate[0], gregorianDate[1], gregorianDate[2]);
                }
            } catch (Exception e) {
                // If conversion fails, leave as null
            }
        }
        
        // Calculate BMI
        double bmi = weightValue / Math.pow(heightValue / 100.0, 2);
        // Rounded to two decimals for sending: 30 kg at 120 cm gives 20.833, then 2083, then
        // 20.83. The screen shows one decimal.
        final double bmiToSend = Math.round(bmi * 100.0) / 100.0;
        
        saveProfileButton.setText("در حال ذخیره...");
        saveProfileButton.setEnabled(false);
        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.VISIBLE);
        }
        
        // Copied into final locals because the worker lambda can only capture effectively final
        // variables. currentIdentifier is read once here, so a later change does not affect this
        // request.
        final String identifier = currentIdentifier;
        final String gender = selectedGender;
        final String birthDateGregorianFinal = birthDateGregorian;
        
        // Save profile to server (includes medical history)
        Thread thread = new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://app-backend.example/api/update_profile.php");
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
                
                // Get medical history
                String medicalConditions = getMedicalConditionsAsString();
                // The rest of the form state is collected inside the worker just before the body
                // is built: medical notes and the personal and activity fields.
                String medicalNotes = medicalNotesEditText != null ? medicalNotesEditText.getText().toString().trim() : "";
                String maritalStatus = getMaritalStatus();
                String educationLevel = getEducationLevel();
                String residenceType = getResidenceType();
                String occupation = occupationEditText != null ? occupationEditText.getText().toString().trim() : "";
                String familyMembers = familyMembersEditText != null ? familyMembersEditText.getText().toString().trim() : "";
                String economicStatus = getEconomicStatus();
                String exerciseDays = getExerciseDays();
                String preferredActivities = getPreferredActivities();
                String otherActivity = (activityOther != null && activityOther.isChecked() && otherActivityEditText != null) 
                        ? otherActivityEditText.getText().toString().trim() : "";
                String currentActivityLevel = getCurrentActivityLevel();
                
                
                // Treat literal "null" strings as empty
                if (medicalNotes != null && "null".equalsIgnoreCase(medicalNotes)) {
                    // A field holding just the word null, in any case, is blanked so it is left
                    // out of the body. This mirrors how the loader treats that text.
                    medicalNotes = "";
                }
                if (medicalConditions != null && "null".equalsIgnoreCase(medicalConditions)) {
                    medicalConditions = "";
                }
                if (occupation != null && "null".equalsIgnoreCase(occupation)) {
                    occupation = "";
                }
                if (familyMembers != null && "null".equalsIgnoreCase(familyMembers)) {
                    familyMembers = "";
                }
                if (otherActivity != null && "null".equalsIgnoreCase(otherActivity)) {
                    otherActivity = "";
                }
                
                // Build form data
                Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("identifier", identifier)
                    .appendQueryParameter("height_cm", String.valueOf(heightValue))
                    .appendQueryParameter("weight_kg", String.valueOf(weightValue))
                    .appendQueryParameter("bmi", String.valueOf(bmiToSend));
                
                // The identifier and the three numbers are always included, with String.valueOf
                // giving forms such as 120.0 and 20.83. Every field from here on is appended only
                // when non-empty.
                if (!TextUtils.isEmpty(gender)) {
                    builder.appendQueryParameter("gender", gender);
                }
                if (!TextUtils.isEmpty(birthDateGregorianFinal)) {
                    builder.appendQueryParameter("birth_date", birthDateGregorianFinal);
                }
                if (!TextUtils.isEmpty(medicalConditions)) {
                    builder.appendQueryParameter("medical_conditions", medicalConditions);
                }
                if (!TextUtils.isEmpty(medicalNotes)) {
                    builder.appendQueryParameter("medical_notes", medicalNotes);
                }
                if (!TextUtils.isEmpty(maritalStatus)) {
                    builder.appendQueryParameter("marital_status", maritalStatus);
                }
                if (!TextUtils.isEmpty(educationLevel)) {
                    builder.appendQueryParameter("education_level", educationLevel);
                }
                if (!TextUtils.isEmpty(residenceType)) {
                    builder.appendQueryParameter("residence_type", residenceType);
                }
                if (!TextUtils.isEmpty(occupation)) {
                    builder.appendQueryParameter("occupation", occupation);
                }
                if (!TextUtils.isEmpty(familyMembers)) {
                    builder.appendQueryParameter("family_members", familyMembers);
                }
                if (!TextUtils.isEmpty(economicStatus)) {
                    builder.appendQueryParameter("economic_status", economicStatus);
                }
                if (!TextUtils.isEmpty(exerciseDays)) {
                    builder.appendQueryParameter("exercise_days_per_week", exerciseDays);
                }
                if (!TextUtils.isEmpty(preferredActivities)) {
                    builder.appendQueryParameter("preferred_activities", preferredActivities);
                }
                if (!TextUtils.isEmpty(otherActivity)) {
                    builder.appendQueryParameter("other_activity", otherActivity);
                }
                if (!TextUtils.isEmpty(currentActivityLevel)) {
                    builder.appendQueryParameter("current_activity_level", currentActivityLevel);
                }
                
                // getEncodedQuery gives the percent-encoded key=value pairs joined by &, without a
                // leading question mark. That is the x-www-form-urlencoded body format the
                // Content-Type header declares.
                String body = builder.build().getEncodedQuery();
                
                OutputStream os = conn.getOutputStream();
                // The body is written as UTF-8, matching the charset declared in the Content-Type
                // header.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The body must be fully written and the stream closed before getResponseCode,
                // which completes the request and waits for the reply.
                writer.write(body);
                writer.flush();
                writer.close();
                os.close();
                
                int code = conn.getResponseCode();
                InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
                if (is == null) is = new java.io.ByteArrayInputStream(new byte[0]); // an error with no body
                
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                
                String resp = sb.toString();
                String msg = null;
                String statusVal = null;
                double serverBmi = bmiToSend; // Default to calculated BMI
                // A parse failure is ignored. status then stays null, so the save counts as failed
                // with the default message, and the BMI falls back to the value computed locally.
                try {
                    JSONObject obj = new JSONObject(resp);
                    statusVal = obj.optString("status", null);
                    msg = obj.optString("message", null);
                    serverBmi = obj.optDouble("bmi", bmiToSend);
                } catch (JSONException ignored) {}
                
                // Success needs both a 2xx code and a success status. A 200 with an error status,
                // or a success status on a 500, is reported as a failure.
                final boolean ok = code >= 200 && code < 300 && "success".equalsIgnoreCase(statusVal);
                final String finalMsg = TextUtils.isEmpty(msg) 
                        ? (ok ? "پروفایل با موفقیت به‌روزرسانی شد." : "خطا در ذخیره پروفایل") 
                        : msg;
                final double finalBmi = serverBmi;
                
                runOnUiThread(() -> {
                    if (ok) {
                        showSuccessAnimation();
                        showSuccess(finalMsg);
                        
                        // Update BMI from server response
                        bmiValueTextView.setText(String.valueOf(Math.round(finalBmi * 10.0) / 10.0));
                        // On success the BMI figure and indicator take the server's value. The
                        // status text, colour and description from the last local calculation are
                        // left as they were.
                        updateBMIRangeBar(finalBmi);
                    } else {
                        showError(finalMsg);
                    }
                    saveProfileButton.setText("ذخیره پروفایل");
                    saveProfileButton.setEnabled(true);
                    if (loadingContainer != null) {
                        loadingContainer.setVisibility(View.GONE);
                    }
                });
                
            } catch (Exception ex) {
                // Any exception from opening the connection to reading the reply lands here. The
                // message is generic, and the button and overlay are restored as in the normal
                // path.
                runOnUiThread(() -> {
                    showError("خطا در اتصال به سرور");
                    saveProfileButton.setText("ذخیره پروفایل");
                    saveProfileButton.setEnabled(true);
                    if (loadingContainer != null) {
                        loadingContainer.setVisibility(View.GONE);
                    }
                });
            } finally {
                // Disconnect runs whether the request succeeded or threw, releasing the
                // connection.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
        
        thread.start();
    }
    
    /**
     * A 300 ms pulse on the header card: scale rises 5 percent and alpha dips to 0.8, both
     * returning to 1, so the card ends in its resting state.
     */
    private void showSuccessAnimation() {
        // Animate the profile header card to show success
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(profileHeaderCard, "scaleX", 1f, 1.05f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(profileHeaderCard, "scaleY", 1f, 1.05f, 1f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(profileHeaderCard, "alpha", 1f, 0.8f, 1f);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY, alpha);
        animatorSet.setDuration(300);
        animatorSet.start();
    }
    
    /**
     * Shrinks and dims the whole window for 200 ms. After the same delay it starts the home screen
     * with the displayed name as the username extra and finishes this activity, so Back from home
     * does not return here. The back gesture is routed here as well.
     */
    private void navigateToHome() {
        // Exit animation
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "alpha", 1f, 0.8f);
        ObjectAnimator scaleOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleX", 1f, 0.95f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleY", 1f, 0.95f);
        
        AnimatorSet exitAnimatorSet = new AnimatorSet();
        exitAnimatorSet.playTogether(fadeOut, scaleOut, scaleOutY);
        exitAnimatorSet.setDuration(200);
        exitAnimatorSet.start();
        
        // Navigate after animation
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(this, HomeActivity.class);
            // Sends the name currently shown. After a load that is the server's username, not
            // necessarily currentIdentifier.
            intent.putExtra("username", userNameTextView.getText().toString());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            finish();
        }, 200);
    }
    
    /**
     * Reports validation, network and server errors as a long Toast carrying the given message.
     */
    private void showError(String message) {
        TextView errorTextView = new TextView(this);
        errorTextView.setText(message);
        errorTextView.setTextColor(getResources().getColor(R.color.error_red));
        errorTextView.setTextSize(14);
        errorTextView.setGravity(Gravity.CENTER);
        errorTextView.setPadding(16, 16, 16, 16);
        
        // Show error as toast instead
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Shows the message in the persistent success label, fading and scaling it in over 400 ms. The
     * label stays visible until saveProfile hides it at the start of the next save.
     */
    private void showSuccess(String message) {
        // Show success message
        successTextView.setText(message);
        successTextView.setVisibility(View.VISIBLE);
        
        // Animate success message appearance
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(successTextView, "alpha", 0f, 1f);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(successTextView, "scaleX", 0.8f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(successTextView, "scaleY", 0.8f, 1f);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(fadeIn, scaleX, scaleY);
        animatorSet.setDuration(400);
        animatorSet.start();
    }
    
    /**
     * An always-enabled callback tied to this activity's lifecycle replaces the default back
     * behaviour. Back therefore goes through navigateToHome's animation and explicit finish.
     */
    private void setupBackPressedCallback() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Navigate to home page instead of closing the app
                navigateToHome();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
    
    /**
     * Plays the same exit animation as navigateToHome, then opens the external test page in a
     * browser. This activity stays on the stack.
     */
    private void navigateToIQTest() {
        // Exit animation
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "alpha", 1f, 0.8f);
        ObjectAnimator scaleOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleX", 1f, 0.95f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleY", 1f, 0.95f);
        
        AnimatorSet exitAnimatorSet = new AnimatorSet();
        exitAnimatorSet.playTogether(fadeOut, scaleOut, scaleOutY);
        exitAnimatorSet.setDuration(200);
        exitAnimatorSet.start();
        
        // Navigate after animation
        new Handler().postDelayed(() -> {
            // Open external IQ test website, preferably in Chrome
            String iqTestUrl = "https://ucheck.ir/survey-templates/wechsler-intelligence-scale/";
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(iqTestUrl));
            
            try {
                // Try to open with Chrome
                browserIntent.setPackage("com.android.chrome");
                startActivity(browserIntent);
            } catch (android.content.ActivityNotFoundException e) {
                // If Chrome is not available, open with default browser
                browserIntent.setPackage(null);
                startActivity(browserIntent);
            }
            
            // Don't finish ProfileActivity - user can come back after the test
        }, 200);
    }
    
    /**
     * Opens the score entry screen for a result with request code 1001. onActivityResult matches
     * that code to reload the score.
     */
    private void navigateToSubmitIQScore() {
        // Exit animation
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "alpha", 1f, 0.8f);
        ObjectAnimator scaleOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleX", 1f, 0.95f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleY", 1f, 0.95f);
        
        AnimatorSet exitAnimatorSet = new AnimatorSet();
        exitAnimatorSet.playTogether(fadeOut, scaleOut, scaleOutY);
        exitAnimatorSet.setDuration(200);
        exitAnimatorSet.start();
        
        // Navigate after animation
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(ProfileActivity.this, IQScoreActivity.class);
            startActivityForResult(intent, 1001);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }, 200);
    }
    
    /**
     * Reads the cached score and date from login_prefs and shows them only when a score exists.
     * When none is cached, the current display is left as is rather than hidden.
     */
    private void loadIQScore() {
        try {
            SharedPreferences prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
            String iqScore = prefs.getString("iq_score", null);
            String iqScoreDate = prefs.getString("iq_score_date", null);
            
            if (iqScore != null && !iqScore.isEmpty()) {
                showIQScore(iqScore, iqScoreDate);
            }
            
        } catch (Exception e) {
            Log.e("ProfileActivity", "Error loading IQ score: " + e.getMessage());
        }
    }
    
    /**
     * Shows a score and its date, converted to Persian for the label, and writes both back to
     * login_prefs so loadIQScore can restore them later. An empty score, or one holding the null
     * text, hides the container. It leaves any previously cached score in login_prefs.
     */
    private void showIQScore(String iqScore, String iqScoreDate) {
        try {
            // Update IQ score display if provided from server
            if (iqScore != null && !iqScore.isEmpty() && !iqScore.equals("null")) {
                if (iqScoreTextView != null) {
                    iqScoreTextView.setText(iqScore);
                }
                if (iqScoreContainer != null) {
                    iqScoreContainer.setVisibility(View.VISIBLE);
                }
                
                // Display test date
                if (iqTestDateTextView != null && iqScoreDate != null && !iqScoreDate.isEmpty() && !iqScoreDate.equals("null")) {
                    // The date line is shown only when a date is present. Otherwise it keeps its
                    // earlier text and visibility.
                    String persianDate = convertIQDateToPersian(iqScoreDate);
                    iqTestDateTextView.setText("تاریخ تست: " + persianDate);
                    iqTestDateTextView.setVisibility(View.VISIBLE);
                }
                
                // Update SharedPreferences
                SharedPreferences prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("iq_score", iqScore);
                // A missing date does not overwrite the cached one, so the stored date may come
                // from an earlier score.
                if (iqScoreDate != null && !iqScoreDate.isEmpty()) {
                    editor.putString("iq_score_date", iqScoreDate);
                }
                editor.apply();
            } else {
                // Hide IQ score container if no score
                if (iqScoreContainer != null) {
                    iqScoreContainer.setVisibility(View.GONE);
                }
                if (iqTestDateTextView != null) {
                    iqTestDateTextView.setVisibility(View.GONE);
                }
            }
            
        } catch (Exception e) {
            Log.e("ProfileActivity", "Error loading IQ score from server: " + e.getMessage());
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only RESULT_OK from the score screen triggers a reload. A cancel leaves the display
        // unchanged.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            // IQ score submitted successfully, reload it
            loadIQScore();
        }
    }
    
    @Override
    protected void onResume() {
        // Runs after onCreate and on every return to this screen. If login_prefs holds a
        // saved_username different from currentIdentifier, that username takes over and the
        // profile is fetched again. This includes the first resume when the intent carried a
        // different username. The IQ score is then reread from login_prefs. Any exception is
        // swallowed.
        super.onResume();
        // Ensure correct identifier from SharedPreferences
        try {
            SharedPreferences prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
            String savedIdentifier = prefs.getString("saved_username", null);
            
            if (savedIdentifier != null && !savedIdentifier.isEmpty()) {
                // If current identifier doesn't match saved one, update and reload profile
                if (currentIdentifier == null || !currentIdentifier.equals(savedIdentifier)) {
                    currentIdentifier = savedIdentifier;
                    if (userNameTextView != null) {
                        userNameTextView.setText(savedIdentifier);
                    }
                    loadProfileFromServer(currentIdentifier);
                }
            }
            
            // Reload IQ score if returning from submit screen
            loadIQScore();
        } catch (Exception ignored) {
        }
    }
    
    /**
     * Keeps None exclusive with the thirteen specific conditions. Ticking None clears the others
     * through a checked-change listener, which also fires on programmatic setChecked calls. The
     * other boxes clear None through click listeners, which fire only on user taps.
     */
    private void setupMedicalConditionsLogic() {
        // Setup "None" checkbox to be mutually exclusive with other conditions
        if (checkNone != null) {
            checkNone.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    // Uncheck all other conditions
                    uncheckAllMedicalConditions();
                    checkNone.setChecked(true);
                }
            });
        }
        
        // Setup other checkboxes to uncheck "None" when any other condition is checked
        View.OnClickListener uncheckNoneListener = v -> {
            // Shared by all thirteen condition boxes: any tap on one of them, whether it checks or
            // unchecks the box, clears None.
            if (checkNone != null && checkNone.isChecked()) {
                checkNone.setChecked(false);
            }
        };
        
        if (checkHypertension != null) checkHypertension.setOnClickListener(uncheckNoneListener);
        if (checkDiabetes != null) checkDiabetes.setOnClickListener(uncheckNoneListener);
        if (checkHeartDisease != null) checkHeartDisease.setOnClickListener(uncheckNoneListener);
        if (checkAsthma != null) checkAsthma.setOnClickListener(uncheckNoneListener);
        if (checkArthritis != null) checkArthritis.setOnClickListener(uncheckNoneListener);
        if (checkOsteoporosis != null) checkOsteoporosis.setOnClickListener(uncheckNoneListener);
        if (checkHighCholesterol != null) checkHighCholesterol.setOnClickListener(uncheckNoneListener);
        if (checkBackPain != null) checkBackPain.setOnClickListener(uncheckNoneListener);
        if (checkKneePain != null) checkKneePain.setOnClickListener(uncheckNoneListener);
        if (checkGout != null) checkGout.setOnClickListener(uncheckNoneListener);
        if (checkThyroid != null) checkThyroid.setOnClickListener(uncheckNoneListener);
        if (checkAllergy != null) checkAllergy.setOnClickListener(uncheckNoneListener);
        if (checkKidneyDisease != null) checkKidneyDisease.setOnClickListener(uncheckNoneListener);
    }
    
    /**
     * Clears the thirteen specific boxes and leaves None alone; callers decide None's state.
     */
    private void uncheckAllMedicalConditions() {
        if (checkHypertension != null) checkHypertension.setChecked(false);
        if (checkDiabetes != null) checkDiabetes.setChecked(false);
        if (checkHeartDisease != null) checkHeartDisease.setChecked(false);
        if (checkAsthma != null) checkAsthma.setChecked(false);
        if (checkArthritis != null) checkArthritis.setChecked(false);
        if (checkOsteoporosis != null) checkOsteoporosis.setChecked(false);
        if (checkHighCholesterol != null) checkHighCholesterol.setChecked(false);
        if (checkBackPain != null) checkBackPain.setChecked(false);
        if (checkKneePain != null) checkKneePain.setChecked(false);
        if (checkGout != null) checkGout.setChecked(false);
        if (checkThyroid != null) checkThyroid.setChecked(false);
        if (checkAllergy != null) checkAllergy.setChecked(false);
        if (checkKidneyDisease != null) checkKidneyDisease.setChecked(false);
    }
    
    /**
     * Joins the English codes of ticked boxes with commas in the fixed order below. Diabetes and
     * gout give diabetes,gout; nothing ticked gives an empty string, which saveProfile omits. The
     * codes must match the cases in loadMedicalHistoryFromData.
     */
    private String getMedicalConditionsAsString() {
        List<String> conditions = new ArrayList<>();
        
        if (checkHypertension != null && checkHypertension.isChecked()) {
            conditions.add("hypertension");
        }
        if (checkDiabetes != null && checkDiabetes.isChecked()) {
            conditions.add("diabetes");
        }
        if (checkHeartDisease != null && checkHeartDisease.isChecked()) {
            conditions.add("heart_disease");
        }
        if (checkAsthma != null && checkAsthma.isChecked()) {
            conditions.add("asthma");
        }
        if (checkArthritis != null && checkArthritis.isChecked()) {
            conditions.add("arthritis");
        }
        if (checkOsteoporosis != null && checkOsteoporosis.isChecked()) {
            conditions.add("osteoporosis");
        }
        if (checkHighCholesterol != null && checkHighCholesterol.isChecked()) {
            conditions.add("high_cholesterol");
        }
        if (checkBackPain != null && checkBackPain.isChecked()) {
            conditions.add("back_pain");
        }
        if (checkKneePain != null && checkKneePain.isChecked()) {
            conditions.add("knee_pain");
        }
        if (checkGout != null && checkGout.isChecked()) {
            conditions.add("gout");
        }
        if (checkThyroid != null && checkThyroid.isChecked()) {
            conditions.add("thyroid");
        }
        if (checkAllergy != null && checkAllergy.isChecked()) {
            conditions.add("allergy");
        }
        if (checkKidneyDisease != null && checkKidneyDisease.isChecked()) {
            conditions.add("kidney_disease");
        }
        if (checkNone != null && checkNone.isChecked()) {
            conditions.add("none");
        }
        
        return TextUtils.join(",", conditions);
    }
    
    private void loadMedicalHistory() {
        // Medical history is filled in by loadMedicalHistoryFromData once the profile is loaded
    }
    
    /**
     * Resets every box, then ticks one for each recognised comma-separated code, trimming spaces
     * so diabetes, gout works. Codes are matched exactly and case-sensitively, and unknown codes
     * are skipped. An empty list ticks None, so a profile with no recorded conditions shows None.
     */
    private void loadMedicalHistoryFromData(String medicalConditions, String medicalNotes) {
        try {
            // Reset all checkboxes
            uncheckAllMedicalConditions();
            if (checkNone != null) {
                checkNone.setChecked(false);
            }
            
            // Parse medical conditions and check corresponding checkboxes
            if (!TextUtils.isEmpty(medicalConditions)) {
                String[] conditions = medicalConditions.split(",");
                
                for (String condition : conditions) {
                    condition = condition.trim();
                    
                    switch (condition) {
                        case "hypertension":
                            if (checkHypertension != null) checkHypertension.setChecked(true);
                            break;
                        case "diabetes":
                            if (checkDiabetes != null) checkDiabetes.setChecked(true);
                            break;
                        case "heart_disease":
                            if (checkHeartDisease != null) checkHeartDisease.setChecked(true);
                            break;
                        case "asthma":
                            if (checkAsthma != null) checkAsthma.setChecked(true);
                            break;
                        case "arthritis":
                            if (checkArthritis != null) checkArthritis.setChecked(true);
                            break;
                        case "osteoporosis":
                            if (checkOsteoporosis != null) checkOsteoporosis.setChecked(true);
                            break;
                        case "high_cholesterol":
                            if (checkHighCholesterol != null) checkHighCholesterol.setChecked(true);
                            break;
                        case "back_pain":
                            if (checkBackPain != null) checkBackPain.setChecked(true);
                            break;
                        case "knee_pain":
                            if (checkKneePain != null) checkKneePain.setChecked(true);
                            break;
                        case "gout":
                            if (checkGout != null) checkGout.setChecked(true);
                            break;
                        case "thyroid":
                            if (checkThyroid != null) checkThyroid.setChecked(true);
                            break;
                        case "allergy":
                            if (checkAllergy != null) checkAllergy.setChecked(true);
                            break;
                        case "kidney_disease":
                            if (checkKidneyDisease != null) checkKidneyDisease.setChecked(true);
                            break;
                        case "none":
                            if (checkNone != null) checkNone.setChecked(true);
                            break;
                    }
                }
            } else {
                // No medical conditions - set None checkbox
                if (checkNone != null) {
                    checkNone.setChecked(true);
                }
            }
            
            // Load medical notes
            // If medical_notes is empty or null, set empty string
            if (medicalNotesEditText != null) {
                // TextUtils.isEmpty covers null and empty text. The null text in any case also
                // counts as no notes, and the field is cleared rather than keeping older text.
                if (!TextUtils.isEmpty(medicalNotes) && !medicalNotes.equals("null") && !medicalNotes.equalsIgnoreCase("NULL")) {
                    medicalNotesEditText.setText(medicalNotes);
                } else {
                    medicalNotesEditText.setText("");
                }
            }
            
        } catch (Exception e) {
            Log.e("ProfileActivity", "Error loading medical history: " + e.getMessage());
        }
    }
    
    /**
     * Applies the personal and activity fields, accepting either the English code the getters
     * below send or the Persian label. An empty value or unmatched code leaves its widget as it
     * was. Nothing here clears an earlier selection; preferred activities are only ever ticked.
     */
    private void loadAdditionalInfoFromData(String maritalStatus, String educationLevel, String residenceType,
                                            String occupation, String familyMembers, String economicStatus,
                                            String exerciseDays, String preferredActivities, String otherActivity,
                                            String currentActivityLevel) {
        try {
            // Load marital status
            if (!TextUtils.isEmpty(maritalStatus) && maritalStatusRadioGroup != null) {
                if ("single".equalsIgnoreCase(maritalStatus) || "مجرد".equals(maritalStatus)) {
                    maritalStatusRadioGroup.check(R.id.maritalStatusSingle);
                } else if ("married".equalsIgnoreCase(maritalStatus) || "متاهل".equals(maritalStatus)) {
                    maritalStatusRadioGroup.check(R.id.maritalStatusMarried);
                } else if ("widowed".equalsIgnoreCase(maritalStatus) || "بیوه".equals(maritalStatus)) {
                    maritalStatusRadioGroup.check(R.id.maritalStatusWidowed);
                }
            }
            
            // Load education level
            if (!TextUtils.isEmpty(educationLevel) && educationLevelSpinner != null) {
                // Index i of both arrays is the spinner position, so both must stay in the order
                // used by setupEducationLevelSpinner.
                String[] educationOptions = {"بی‌سواد", "ابتدایی", "دبیرستان", "دیپلم", "دانشگاه"};
                String[] educationCodes = {"illiterate", "elementary", "high_school", "diploma", "university"};
                for (int i = 0; i < educationOptions.length; i++) {
                    if (educationOptions[i].equals(educationLevel) || educationCodes[i].equalsIgnoreCase(educationLevel)) {
                        educationLevelSpinner.setSelection(i);
                        break;
                    }
                }
            }
            
            // Load residence type
            if (!TextUtils.isEmpty(residenceType) && residenceTypeRadioGroup != null) {
                if ("urban".equalsIgnoreCase(residenceType) || "شهری".equals(residenceType)) {
                    residenceTypeRadioGroup.check(R.id.residenceTypeUrban);
                } else if ("rural".equalsIgnoreCase(residenceType) || "روستایی".equals(residenceType)) {
                    residenceTypeRadioGroup.check(R.id.residenceTypeRural);
                }
            }
            
            // Load occupation
            if (occupationEditText != null && !TextUtils.isEmpty(occupation) && !occupation.equals("null")) {
                occupationEditText.setText(occupation);
            }
            
            // Load family members
            if (familyMembersEditText != null && !TextUtils.isEmpty(familyMembers) && !familyMembers.equals("null")) {
                familyMembersEditText.setText(familyMembers);
            }
            
            // Load economic status
            if (!TextUtils.isEmpty(economicStatus) && economicStatusRadioGroup != null) {
                if ("low".equalsIgnoreCase(economicStatus) || "پایین".equals(economicStatus)) {
                    economicStatusRadioGroup.check(R.id.economicStatusLow);
                } else if ("medium".equalsIgnoreCase(economicStatus) || "متوسط".equals(economicStatus)) {
                    economicStatusRadioGroup.check(R.id.economicStatusMedium);
                } else if ("high".equalsIgnoreCase(economicStatus) || "بالا".equals(economicStatus)) {
                    economicStatusRadioGroup.check(R.id.economicStatusHigh);
                }
            }
            
            // Load exercise days
            if (!TextUtils.isEmpty(exerciseDays) && exerciseDaysRadioGroup != null) {
                if ("0".equals(exerciseDays)) {
                    exerciseDaysRadioGroup.check(R.id.exerciseDays0);
                } else if ("1-2".equals(exerciseDays)) {
                    exerciseDaysRadioGroup.check(R.id.exerciseDays1to2);
                } else if ("3-4".equals(exerciseDays)) {
                    exerciseDaysRadioGroup.check(R.id.exerciseDays3to4);
                } else if ("5+".equals(exerciseDays) || "+5".equals(exerciseDays)) {
                    // Accepts both 5+ and +5 for the top bucket; getExerciseDays sends 5+.
                    exerciseDaysRadioGroup.check(R.id.exerciseDays5plus);
                }
            }
            
            // Load preferred activities
            if (!TextUtils.isEmpty(preferredActivities)) {
                // Codes are split on commas and trimmed. Matching ignores case for English codes
                // but is exact for Persian labels.
                String[] activities = preferredActivities.split(",");
                for (String activity : activities) {
                    activity = activity.trim();
                    if ("walking".equalsIgnoreCase(activity) || "پیاده روی".equals(activity)) {
                        if (activityWalking != null) activityWalking.setChecked(true);
                    } else if ("cycling".equalsIgnoreCase(activity) || "دوچرخه‌سواری".equals(activity)) {
                        if (activityCycling != null) activityCycling.setChecked(true);
                    } else if ("gaming".equalsIgnoreCase(activity) || "بازی".equals(activity)) {
                        if (activityGaming != null) activityGaming.setChecked(true);
                    } else if ("exercise".equalsIgnoreCase(activity) || "نرمش".equals(activity)) {
                        if (activityExercise != null) activityExercise.setChecked(true);
                    } else if ("yoga".equalsIgnoreCase(activity) || "یوگا".equals(activity)) {
                        if (activityYoga != null) activityYoga.setChecked(true);
                    } else if ("other".equalsIgnoreCase(activity) || "سایر".equals(activity)) {
                        if (activityOther != null) {
                            activityOther.setChecked(true);
                            if (otherActivityInputLayout != null) {
                                otherActivityInputLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
            
            // Load other activity
            if (otherActivityEditText != null && !TextUtils.isEmpty(otherActivity) && !otherActivity.equals("null")) {
                // The other-activity text is filled whether or not Other was ticked above.
                otherActivityEditText.setText(otherActivity);
            }
            
            // Load current activity level
            if (!TextUtils.isEmpty(currentActivityLevel) && currentActivityLevelRadioGroup != null) {
                if ("low".equalsIgnoreCase(currentActivityLevel) || "کم".equals(currentActivityLevel)) {
                    currentActivityLevelRadioGroup.check(R.id.activityLevelLow);
                } else if ("medium".equalsIgnoreCase(currentActivityLevel) || "متوسط".equals(currentActivityLevel)) {
                    currentActivityLevelRadioGroup.check(R.id.activityLevelMedium);
                } else if ("high".equalsIgnoreCase(currentActivityLevel) || "زیاد".equals(currentActivityLevel)) {
                    currentActivityLevelRadioGroup.check(R.id.activityLevelHigh);
                }
            }
            
        } catch (Exception e) {
            Log.e("ProfileActivity", "Error loading additional info: " + e.getMessage());
        }
    }
    
    /**
     * Maps the checked radio button to the English code the loader accepts. No selection, or a
     * missing group, gives an empty string, which saveProfile omits.
     */
    private String getMaritalStatus() {
        if (maritalStatusRadioGroup == null) return "";
        int selectedId = maritalStatusRadioGroup.getCheckedRadioButtonId();
        if (selectedId == R.id.maritalStatusSingle) return "single";
        else if (selectedId == R.id.maritalStatusMarried) return "married";
        else if (selectedId == R.id.maritalStatusWidowed) return "widowed";
        return "";
    }
    
    /**
     * Maps the selected Persian label to its English code and passes an unknown label through
     * unchanged. A spinner with items normally has position 0 selected, so the first level is sent
     * even if the user never chose one.
     */
    private String getEducationLevel() {
        if (educationLevelSpinner == null) return "";
        Object selectedItem = educationLevelSpinner.getSelectedItem();
        if (selectedItem != null) {
            String level = selectedItem.toString();
            // Convert Persian to English for server
            if ("بی‌سواد".equals(level)) return "illiterate";
            else if ("ابتدایی".equals(level)) return "elementary";
            else if ("دبیرستان".equals(level)) return "high_school";
            else if ("دیپلم".equals(level)) return "diploma";
            else if ("دانشگاه".equals(level)) return "university";
            return level;
        }
        return "";
    }
    
    /**
     * Gives the urban or rural code for the checked button, or empty text when none is checked.
     */
    private String getResidenceType() {
        if (residenceTypeRadioGroup == null) return "";
        int selectedId = residenceTypeRadioGroup.getCheckedRadioButtonId();
        if (selectedId == R.id.residenceTypeUrban) return "urban";
        else if (selectedId == R.id.residenceTypeRural) return "rural";
        return "";
    }
    
    /**
     * Gives the low, medium or high code for the checked economic button, or empty text when none
     * is checked.
     */
    private String getEconomicStatus() {
        if (economicStatusRadioGroup == null) return "";
        int selectedId = economicStatusRadioGroup.getCheckedRadioButtonId();
        if (selectedId == R.id.economicStatusLow) return "low";
        else if (selectedId == R.id.economicStatusMedium) return "medium";
        else if (selectedId == R.id.economicStatusHigh) return "high";
        return "";
    }
    
    /**
     * Returns the bucket text 0, 1-2, 3-4 or 5+, the same strings loadAdditionalInfoFromData
     * matches.
     */
    private String getExerciseDays() {
        if (exerciseDaysRadioGroup == null) return "";
        int selectedId = exerciseDaysRadioGroup.getCheckedRadioButtonId();
        if (selectedId == R.id.exerciseDays0) return "0";
        else if (selectedId == R.id.exerciseDays1to2) return "1-2";
        else if (selectedId == R.id.exerciseDays3to4) return "3-4";
        else if (selectedId == R.id.exerciseDays5plus) return "5+";
        return "";
    }
    
    /**
     * Comma-joined codes of ticked activities in fixed order, for example walking,yoga,other. The
     * free text for Other is sent separately as other_activity.
     */
    private String getPreferredActivities() {
        List<String> activities = new ArrayList<>();
        if (activityWalking != null && activityWalking.isChecked()) activities.add("walking");
        if (activityCycling != null && activityCycling.isChecked()) activities.add("cycling");
        if (activityGaming != null && activityGaming.isChecked()) activities.add("gaming");
        if (activityExercise != null && activityExercise.isChecked()) activities.add("exercise");
        if (activityYoga != null && activityYoga.isChecked()) activities.add("yoga");
        if (activityOther != null && activityOther.isChecked()) activities.add("other");
        return TextUtils.join(",", activities);
    }
    
    /**
     * Same empty-when-unset rule. The codes low, medium and high match those of economic status
     * but come from a different group and field.
     */
    private String getCurrentActivityLevel() {
        if (currentActivityLevelRadioGroup == null) return "";
        int selectedId = currentActivityLevelRadioGroup.getCheckedRadioButtonId();
        if (selectedId == R.id.activityLevelLow) return "low";
        else if (selectedId == R.id.activityLevelMedium) return "medium";
        else if (selectedId == R.id.activityLevelHigh) return "high";
        return "";
    }
    
    /**
     * Show reminder settings dialog
     */
    private void showReminderSettingsDialog() {
        // Builds a dialog from its own layout and pre-fills the three switches and the time label
        // from ReminderHelper. On Save it writes the switch states back and schedules the enabled
        // reminders. Cancel only dismisses, but a time chosen in the picker is saved to
        // ReminderHelper as soon as it is picked, before Save.
        android.view.LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent because the dialog attaches the view itself through setView.
        View dialogView = inflater.inflate(R.layout.dialog_reminder_settings, null);
        
        ReminderHelper reminderHelper = new ReminderHelper(this);
        
        SwitchMaterial dailyReminderSwitch = dialogView.findViewById(R.id.dailyReminderSwitch);
        SwitchMaterial streakReminderSwitch = dialogView.findViewById(R.id.streakReminderSwitch);
        SwitchMaterial achievementNotificationsSwitch = dialogView.findViewById(R.id.achievementNotificationsSwitch);
        TextView dailyReminderTimeTextView = dialogView.findViewById(R.id.dailyReminderTimeTextView);
        MaterialButton changeTimeButton = dialogView.findViewById(R.id.changeTimeButton);
        MaterialButton saveButton = dialogView.findViewById(R.id.saveButton);
        MaterialButton cancelButton = dialogView.findViewById(R.id.cancelButton);
        
        // Load current settings
        dailyReminderSwitch.setChecked(reminderHelper.isDailyReminderEnabled());
        streakReminderSwitch.setChecked(reminderHelper.isStreakReminderEnabled());
        achievementNotificationsSwitch.setChecked(reminderHelper.isAchievementNotificationsEnabled());
        
        // Update time text
        int hour = reminderHelper.getDailyReminderHour();
        int minute = reminderHelper.getDailyReminderMinute();
        dailyReminderTimeTextView.setText(String.format(Locale.getDefault(), 
            "ساعت: %02d:%02d", hour, minute));
        
        // Time picker for change time button
        changeTimeButton.setOnClickListener(v -> {
            // The picker opens at the hour and minute read when the dialog was built, not at a
            // time picked since then. The true argument selects 24-hour mode.
            android.app.TimePickerDialog timePickerDialog = new android.app.TimePickerDialog(
                this,
                (view, selectedHour, selectedMinute) -> {
                    dailyReminderTimeTextView.setText(String.format(Locale.getDefault(), 
                        "ساعت: %02d:%02d", selectedHour, selectedMinute));
                    reminderHelper.saveDailyReminderTime(selectedHour, selectedMinute);
                },
                hour, minute, true
            );
            timePickerDialog.show();
        });
        
        // The dialog is created before the Save and Cancel listeners are set, because both lambdas
        // dismiss it and must capture the reference.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create();
        
        saveButton.setOnClickListener(v -> {
            // Save settings
            reminderHelper.setDailyReminderEnabled(dailyReminderSwitch.isChecked());
            reminderHelper.setStreakReminderEnabled(streakReminderSwitch.isChecked());
            reminderHelper.setAchievementNotificationsEnabled(achievementNotificationsSwitch.isChecked());
            
            // Schedule daily reminder if enabled
            if (dailyReminderSwitch.isChecked()) {
                // The time is read back from ReminderHelper rather than from the label, so it
                // includes any picker choice already saved there.
                int newHour = reminderHelper.getDailyReminderHour();
                int newMinute = reminderHelper.getDailyReminderMinute();
                reminderHelper.scheduleDailyWorkoutReminder(newHour, newMinute);
            }
            
            // Schedule streak reminder if enabled
            if (streakReminderSwitch.isChecked()) {
                // Only enabled reminders are scheduled here. Turning a switch off just stores the
                // flag through the setters above.
                reminderHelper.scheduleStreakReminder(1);
            }
            
            Toast.makeText(this, "تنظیمات ذخیره شد", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        });
        
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        
        dialog.show();
    }
    
}
