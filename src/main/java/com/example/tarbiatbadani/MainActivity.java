/*
 * Runs the login screen. It animates the logo, title, login card and version label in on a
 * staggered timer, and refills a remembered username from the "login_prefs" preferences. The login
 * button sends the trimmed identifier and password as a form POST on a background thread, and the
 * JSON reply's status decides the outcome. Results come back through runOnUiThread: a failure
 * shows a one-at-a-time popup, while a success saves login flags and runs a version check that
 * either shows an update dialog or opens HomeActivity with the username. A separate version check
 * starts at launch and shows a dialog only when the server's version code differs from the
 * installed one.
 */
package com.example.tarbiatbadani;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity finishes itself on every forward navigation (home, register, forgot password) and
 * on back, so it never stays under the next screen.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * View fields are filled by initializeViews. They stay null until then, so setupAnimations,
     * setupClickListeners and loadSavedCredentials must run after it.
     */
    private TextInputEditText usernameEditText, passwordEditText;
    private MaterialButton loginButton, registerButton;
    private MaterialCheckBox rememberMeCheckBox;
    private TextView errorTextView;
    private CardView loginCard;
    private ImageView logoImageView;
    private View titleTextView;
    /**
     * Opened in onCreate before loadSavedCredentials reads it. Private mode keeps the file to this
     * app.
     */
    private SharedPreferences sharedPreferences;
    /**
     * These file and key names are shared by loadSavedCredentials, saveLoginCredentials,
     * isUserLoggedIn and logout. logout only affects them when its caller passes this same
     * "login_prefs" file.
     */
    private static final String PREFS_NAME = "login_prefs";
    private static final String KEY_REMEMBER_ME = "remember_me";
    private static final String KEY_USERNAME = "saved_username";
    private static final String KEY_PASSWORD = "saved_password";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";

    // Test credentials
    private static final String TEST_USERNAME = "test";
    private static final String TEST_PASSWORD = "test";
    private static final String TEST_PHONE = "09123456789";

    /**
     * Holds the popup created by showPopup so that a newer popup, navigateToHome, onPause and
     * onDestroy can close it. It is reset to null on button press, on dismissal and after those
     * closes.
     */
    private AlertDialog currentDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before initializeViews, because every findViewById there searches this layout;
        // without it each lookup would return null.
        setContentView(R.layout.activity_main);
        // Initialize SharedPreferences first
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        // Check for version updates
        checkAppVersion();
        
        // Setup fullscreen
        setupFullscreen();
        
        // Initialize views
        initializeViews();
        
        // Load saved credentials for user convenience
        loadSavedCredentials();
        
        // Setup animations
        setupAnimations();
        
        // Setup click listeners
        setupClickListeners();
        
        // Setup back pressed callback
        setupBackPressedCallback();
    }
    
    /**
     * بررسی نسخه جدید اپلیکیشن
     */
    private void checkAppVersion() {
        // The installed version is read here. API 33 and later take the PackageInfoFlags overload,
        // older releases the int-flag one. The check itself is asynchronous, so onCreate continues
        // with the views while it runs.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.PackageInfoFlags.of(0));
            } else {
                packageInfo = pm.getPackageInfo(getPackageName(), 0);
            }
            
            // The code and name are captured as finals so the anonymous callback and the lambda
            // inside it can compare against them later.
            final int currentVersionCode = packageInfo.versionCode;
            final String currentVersionName = packageInfo.versionName;
            
            // بررسی ورژن
            VersionChecker.checkVersion(this, currentVersionCode, new VersionChecker.VersionCheckCallback() {
                @Override
                public void onVersionChecked(VersionChecker.VersionInfo versionInfo) {
                    // runOnUiThread moves the dialog work onto the main thread whatever thread
                    // VersionChecker calls back on. Any code other than the installed one counts:
                    // with 12 installed, a server code of 13 gives the "new version" dialog, 11
                    // gives the "different version" dialog, and 12 gives nothing.
                    runOnUiThread(() -> {
                        // A screen already left shows no dialog.
                        if (versionInfo.versionCode != currentVersionCode && !isFinishing() && !isDestroyed()) {
                            showUpdateDialog(versionInfo, currentVersionCode, currentVersionName);
                        }
                    });
                }
                
                @Override
                public void onError(String error) {
                    // A failed check is only logged. The login form keeps working as if no check
                    // had been made.
                    Log.e("MainActivity", "Version check error: " + error);
                    // در صورت خطا، اجازه ادامه برنامه را بدهید
                }
            });
            
        } catch (Exception e) {
            // Catches failures from getPackageInfo or from checkVersion itself when it throws
            // synchronously. These are logged and launch continues.
            Log.e("MainActivity", "Error in version check: " + e.getMessage());
            // در صورت خطا، اجازه ادامه برنامه را بدهید
        }
    }
    
    /**
     * بررسی ورژن بعد از ورود کاربر - فقط در صورت تفاوت نمایش میده
     */
    private void checkVersionAfterLogin(String username) {
        // Runs only after a successful login, called from the main thread. Every path ends either
        // in showUpdateDialogAfterLogin or in navigateToHome, so a failed check never keeps the
        // user out of the home screen.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.PackageInfoFlags.of(0));
            } else {
                packageInfo = pm.getPackageInfo(getPackageName(), 0);
            }
            
            final int currentVersionCode = packageInfo.versionCode;
            final String currentVersionName = packageInfo.versionName;
            
            // بررسی ورژن
            VersionChecker.checkVersion(this, currentVersionCode, new VersionChecker.VersionCheckCallback() {
                @Override
                public void onVersionChecked(VersionChecker.VersionInfo versionInfo) {
                    runOnUiThread(() -> {
                        // فقط در صورت تفاوت نسخه، پنجره نمایش داده شود
                        if (versionInfo.versionCode != currentVersionCode) {
                            showUpdateDialogAfterLogin(versionInfo, currentVersionCode, currentVersionName, username);
                        } else {
                            // ورژن یکسان است، ناوبری مستقیم
                            navigateToHome(username);
                        }
                    });
                }
                
                @Override
                public void onError(String error) {
                    Log.e("MainActivity", "Version check error after login: " + error);
                    // در صورت خطا، ناوبری مستقیم
                    runOnUiThread(() -> navigateToHome(username));
                }
            });
            
        } catch (Exception e) {
            Log.e("MainActivity", "Error in version check after login: " + e.getMessage());
            // در صورت خطا، ناوبری مستقیم
            navigateToHome(username);
        }
    }
    
    /**
     * نمایش دیالوگ بروزرسانی بعد از ورود موفقیت‌آمیز
     */
    private void showUpdateDialogAfterLogin(VersionChecker.VersionInfo versionInfo, int currentVersionCode, String currentVersionName, String username) {
        // درباره ورژن‌ها
        String message;
        String title;
        
        // A strictly higher server code is announced as a new version. Equal codes never reach
        // this method, so the else branch covers only a lower server code and labels it the
        // required version.
        if (versionInfo.versionCode > currentVersionCode) {
            title = "ورژن جدید موجود است! 🎉";
            message = "ورژن فعلی شما: " + currentVersionName + " (کد: " + currentVersionCode + ")\n";
            message += "ورژن جدید: " + versionInfo.versionName + " (کد: " + versionInfo.versionCode + ")\n\n";
        } else {
            title = "ورژن برنامه متفاوت است! ⚠️";
            message = "ورژن فعلی شما: " + currentVersionName + " (کد: " + currentVersionCode + ")\n";
            message += "ورژن مورد نیاز: " + versionInfo.versionName + " (کد: " + versionInfo.versionCode + ")\n\n";
        }
        
        // اضافه کردن release notes
        if (versionInfo.releaseNotes != null && !versionInfo.releaseNotes.isEmpty()) {
            message += "تغییرات:\n" + versionInfo.releaseNotes + "\n\n";
        }
        
        message += "لطفاً برای استفاده از آخرین ویژگی‌ها، اپلیکیشن را از سایت بروزرسانی کنید.";
        
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(!versionInfo.isForceUpdate); // اگر force update است، نمی‌شود بست
        
        // The browser is tried first. A forced update then closes this screen without reaching
        // home, while an optional one continues home with the current build.
        builder.setPositiveButton("رفتن به سایت", (dialog, which) -> {
            // باز کردن سایت در مرورگر
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example"));
            // startActivity throws if no app can handle the link. The error is logged and a toast
            // shown, and the button still follows the force/continue branch below.
            try {
                startActivity(browserIntent);
            } catch (Exception e) {
                Log.e("MainActivity", "Error opening browser: " + e.getMessage());
                Toast.makeText(MainActivity.this, "خطا در باز کردن مرورگر", Toast.LENGTH_SHORT).show();
            }
            
            if (versionInfo.isForceUpdate) {
                finish(); // بستن برنامه
            } else {
                // ادامه با ورژن فعلی
                navigateToHome(username);
            }
        });
        
        // Without a force update a second button continues home. A forced dialog offers only the
        // site button, and with setCancelable(false) and no outside-touch cancel there is no other
        // way to close it.
        if (!versionInfo.isForceUpdate) {
            builder.setNegativeButton("ادامه با ورژن فعلی", (dialog, which) -> {
                // ادامه با ورژن فعلی
                navigateToHome(username);
            });
        }
        
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        // Outside-touch cancel follows the same force flag as setCancelable above, so a forced
        // dialog ignores both back and taps outside it.
        dialog.setCanceledOnTouchOutside(!versionInfo.isForceUpdate);
        dialog.show();
    }
    
    /**
     * نمایش دیالوگ بروزرسانی
     */
    private void showUpdateDialog(VersionChecker.VersionInfo versionInfo, int currentVersionCode, String currentVersionName) {
        // درباره ورژن‌ها
        String message;
        String title;
        
        // Same title and message rules as the after-login dialog: a higher server code means a new
        // version, a lower one a different required version.
        if (versionInfo.versionCode > currentVersionCode) {
            title = "ورژن جدید موجود است! 🎉";
            message = "ورژن فعلی شما: " + currentVersionName + " (کد: " + currentVersionCode + ")\n";
            message += "ورژن جدید: " + versionInfo.versionName + " (کد: " + versionInfo.versionCode + ")\n\n";
        } else {
            title = "ورژن برنامه متفاوت است! ⚠️";
            message = "ورژن فعلی شما: " + currentVersionName + " (کد: " + currentVersionCode + ")\n";
            message += "ورژن مورد نیاز: " + versionInfo.versionName + " (کد: " + versionInfo.versionCode + ")\n\n";
        }
        
        // اضافه کردن release notes
        if (versionInfo.releaseNotes != null && !versionInfo.releaseNotes.isEmpty()) {
            message += "تغییرات:\n" + versionInfo.releaseNotes + "\n\n";
        }
        
        message += "لطفاً برای استفاده از آخرین ویژگی‌ها، اپلیکیشن را از سایت بروزرسانی کنید.";
        
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(!versionInfo.isForceUpdate); // اگر force update است، نمی‌شود بست
        
        builder.setPositiveButton("بروزرسانی", (dialog, which) -> {
            // باز کردن سایت در مرورگر
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example"));
            try {
                startActivity(browserIntent);
            } catch (Exception e) {
                Log.e("MainActivity", "Error opening browser: " + e.getMessage());
                Toast.makeText(MainActivity.this, "خطا در باز کردن مرورگر", Toast.LENGTH_SHORT).show();
            }
            
            // At launch an optional update opens the browser and leaves the login screen as it is.
            // Only a forced update finishes the activity.
            if (versionInfo.isForceUpdate) {
                finish(); // بستن برنامه
            }
        });
        
        if (!versionInfo.isForceUpdate) {
            // "Later" just closes the dialog, and the login form stays usable.
            builder.setNegativeButton("بعداً", (dialog, which) -> {
                dialog.dismiss();
                // ادامه برنامه بدون بروزرسانی
            });
        }
        
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(!versionInfo.isForceUpdate);
        dialog.show();
    }
    
    /**
     * Hides the system bars for an edge-to-edge login screen. Which API is used depends on the OS
     * release.
     */
    private void setupFullscreen() {
        // Setup fullscreen mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later, content is laid out behind the system bars instead of being
            // inset by them.
            getWindow().setDecorFitsSystemWindows(false);
            final WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                // Hidden bars come back briefly when the user swipes from an edge, then hide
                // again.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // Before API 30 this flag only lets the window extend past the screen's bar areas. It
            // does not hide the bars.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }
    
    /**
     * Looks up every view used later. Ids missing from the layout come back as null, which is why
     * the version text and forgot-password button are null-checked here while the other fields are
     * used directly afterwards.
     */
    private void initializeViews() {
        usernameEditText = findViewById(R.id.usernameEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        loginButton = findViewById(R.id.loginButton);
        registerButton = findViewById(R.id.registerButton);
        rememberMeCheckBox = findViewById(R.id.rememberMeCheckBox);
        errorTextView = findViewById(R.id.errorTextView);
        loginCard = findViewById(R.id.loginCard);
        logoImageView = findViewById(R.id.logoImageView);
        titleTextView = findViewById(R.id.titleTextView);

        // Load logo
        loadLogo();
        
        // Set version information from the installed app's PackageInfo
        TextView versionTextView = findViewById(R.id.versionTextView);
        // The label shows the installed versionName followed by a fixed suffix. If the package
        // lookup throws, the static app_version string is shown instead.
        if (versionTextView != null) {
            try {
                PackageInfo packageInfo;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.PackageInfoFlags.of(0));
                } else {
                    packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                }
                
                String appVersionName = packageInfo.versionName;
                
                // Set text directly: "نسخه [versionName] – پژوهش بنیاد نخبگان"
                String versionText = "نسخه " + appVersionName + " – پژوهش بنیاد نخبگان";
                versionTextView.setText(versionText);
            } catch (Exception e) {
                // The fallback keeps the label filled even when the package lookup fails.
                Log.e("MainActivity", "Error getting version: " + e.getMessage());
                versionTextView.setText(getString(R.string.app_version));
            }
        }
        
        // Add focus animations to input fields
        setupInputFieldAnimations();
        MaterialButton forgotPasswordButton = findViewById(R.id.forgotPasswordButton);
        if (forgotPasswordButton != null) {
            // The 250 ms bounce runs while navigateToForgotPassword starts its own 200 ms window
            // fade and then finishes this activity.
            forgotPasswordButton.setOnClickListener(v -> {
                // Bounce animation
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(forgotPasswordButton, "scaleX", 1f, 1.08f, 1f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(forgotPasswordButton, "scaleY", 1f, 1.08f, 1f);
                AnimatorSet bounceSet = new AnimatorSet();
                bounceSet.playTogether(scaleX, scaleY);
                bounceSet.setDuration(250);
                bounceSet.setInterpolator(new OvershootInterpolator());
                bounceSet.start();
                navigateToForgotPassword();
            });
        }
    }
    
    /**
     * Each focus change builds a new animator from fixed start values: 1 to 1.02 on focus, 1.02 to
     * 1 on blur. A quick focus flip therefore jumps to the start value rather than continuing from
     * the current scale.
     */
    private void setupInputFieldAnimations() {
        if (usernameEditText != null) {
            usernameEditText.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    // Scale up when focused
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", 1f, 1.02f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", 1f, 1.02f);
                    AnimatorSet focusSet = new AnimatorSet();
                    focusSet.playTogether(scaleX, scaleY);
                    focusSet.setDuration(200);
                    focusSet.start();
                } else {
                    // Scale back when focus lost
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", 1.02f, 1f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", 1.02f, 1f);
                    AnimatorSet unfocusSet = new AnimatorSet();
                    unfocusSet.playTogether(scaleX, scaleY);
                    unfocusSet.setDuration(200);
                    unfocusSet.start();
                }
            });
        }

        if (passwordEditText != null) {
            passwordEditText.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    // Scale up when focused
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", 1f, 1.02f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", 1f, 1.02f);
                    AnimatorSet focusSet = new AnimatorSet();
                    focusSet.playTogether(scaleX, scaleY);
                    focusSet.setDuration(200);
                    focusSet.start();
                } else {
                    // Scale back when focus lost
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", 1.02f, 1f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", 1.02f, 1f);
                    AnimatorSet unfocusSet = new AnimatorSet();
                    unfocusSet.playTogether(scaleX, scaleY);
                    unfocusSet.setDuration(200);
                    unfocusSet.start();
                }
            });
        }
    }
    
    /**
     * Glide loads the bundled logo, tied to this activity's lifecycle. Disk caching is off because
     * the source is a local resource, and placeholder and error use the same drawable, so the same
     * image shows while loading and after a failed load.
     */
    private void loadLogo() {
        // Ensure view exists
        if (logoImageView == null) return;
        try {
            // Load without disk cache; memory cache stays enabled
            Glide.with(this)
                .load(R.drawable.logo)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .skipMemoryCache(false)
                .placeholder(R.drawable.logo)
                .error(R.drawable.logo)
                .fitCenter()
                .into(logoImageView);
        } catch (Exception e) {
            Log.e("MainActivity", "Error loading logo: " + e.getMessage());
            // If Glide throws, the drawable is set directly. A failure there is only logged,
            // leaving the view empty.
            try {
                // Fallback: set drawable directly
                logoImageView.setImageResource(R.drawable.logo);
            } catch (Exception ex) {
                Log.e("MainActivity", "Error setting logo drawable: " + ex.getMessage());
            }
        }
    }
    
    /**
     * Staggered entrance timeline: logo at 100 ms for 900 ms, title at 500 ms for 700 ms, card at
     * 800 ms for 900 ms, version label at 1300 ms for 500 ms. The last one ends at about 1800 ms.
     */
    private void setupAnimations() {
        // Entrance animations for logo with bounce and rotation
        View logoCard = findViewById(R.id.logoCard);
        View versionTextView = findViewById(R.id.versionTextView);
        
        // Logo entrance animation with bounce and rotation
        // Set initial states
        if (logoCard != null) {
            // Start states are applied synchronously in onCreate, before the first frame, so the
            // views don't flash at their final positions before the delayed animators start.
            logoCard.setAlpha(0f);
            logoCard.setScaleX(0.3f);
            logoCard.setScaleY(0.3f);
            logoCard.setRotation(-15f);
        }
        // logoImageView, titleTextView and loginCard are dereferenced without null checks, so the
        // layout must contain those ids. logoCard and versionTextView are optional.
        logoImageView.setAlpha(0f);
        logoImageView.setScaleX(0.3f);
        logoImageView.setScaleY(0.3f);
        logoImageView.setRotation(-15f);
        
        titleTextView.setAlpha(0f);
        titleTextView.setTranslationY(60f);
        titleTextView.setScaleX(0.8f);
        titleTextView.setScaleY(0.8f);
        
        if (versionTextView != null) {
            versionTextView.setAlpha(0f);
            versionTextView.setTranslationY(30f);
        }
        
        loginCard.setAlpha(0f);
        loginCard.setTranslationY(120f);
        loginCard.setScaleX(0.9f);
        loginCard.setScaleY(0.9f);
        
        // Start animations with delays
        new Handler().postDelayed(() -> {
            // Logo card animation if available
            if (logoCard != null) {
                ObjectAnimator logoCardFadeIn = ObjectAnimator.ofFloat(logoCard, "alpha", 0f, 1f);
                // The keyframes overshoot and settle: scale 0.3 to 1.1 to 1, rotation -15 to 5 to
                // 0 degrees. OvershootInterpolator(1.5f) adds a further push past the targets.
                ObjectAnimator logoCardScaleX = ObjectAnimator.ofFloat(logoCard, "scaleX", 0.3f, 1.1f, 1f);
                ObjectAnimator logoCardScaleY = ObjectAnimator.ofFloat(logoCard, "scaleY", 0.3f, 1.1f, 1f);
                ObjectAnimator logoCardRotate = ObjectAnimator.ofFloat(logoCard, "rotation", -15f, 5f, 0f);
                
                AnimatorSet logoCardSet = new AnimatorSet();
                logoCardSet.playTogether(logoCardFadeIn, logoCardScaleX, logoCardScaleY, logoCardRotate);
                logoCardSet.setDuration(900);
                logoCardSet.setInterpolator(new OvershootInterpolator(1.5f));
                logoCardSet.start();
            }
            
            // Logo animation with bounce and rotation
            ObjectAnimator logoFadeIn = ObjectAnimator.ofFloat(logoImageView, "alpha", 0f, 1f);
            // The inner image uses a smaller peak of 1.05 than the card's 1.1, while sharing the
            // card's timing and rotation.
            ObjectAnimator logoScaleX = ObjectAnimator.ofFloat(logoImageView, "scaleX", 0.3f, 1.05f, 1f);
            ObjectAnimator logoScaleY = ObjectAnimator.ofFloat(logoImageView, "scaleY", 0.3f, 1.05f, 1f);
            ObjectAnimator logoRotate = ObjectAnimator.ofFloat(logoImageView, "rotation", -15f, 5f, 0f);
            
            AnimatorSet logoAnimatorSet = new AnimatorSet();
            logoAnimatorSet.playTogether(logoFadeIn, logoScaleX, logoScaleY, logoRotate);
            logoAnimatorSet.setDuration(900);
            logoAnimatorSet.setInterpolator(new OvershootInterpolator(1.5f));
            logoAnimatorSet.start();
        }, 100);
        
        // Title animation with scale and slide
        new Handler().postDelayed(() -> {
            ObjectAnimator titleFadeIn = ObjectAnimator.ofFloat(titleTextView, "alpha", 0f, 1f);
            // The title rises 60 px back to its layout position while fading and scaling 0.8 to
            // 1.05 to 1, slowing toward the end.
            ObjectAnimator titleSlideUp = ObjectAnimator.ofFloat(titleTextView, "translationY", 60f, 0f);
            ObjectAnimator titleScaleX = ObjectAnimator.ofFloat(titleTextView, "scaleX", 0.8f, 1.05f, 1f);
            ObjectAnimator titleScaleY = ObjectAnimator.ofFloat(titleTextView, "scaleY", 0.8f, 1.05f, 1f);
            
            AnimatorSet titleAnimatorSet = new AnimatorSet();
            titleAnimatorSet.playTogether(titleFadeIn, titleSlideUp, titleScaleX, titleScaleY);
            titleAnimatorSet.setDuration(700);
            titleAnimatorSet.setInterpolator(new DecelerateInterpolator());
            titleAnimatorSet.start();
        }, 500);
        
        // Card animation with scale and slide
        new Handler().postDelayed(() -> {
            ObjectAnimator cardFadeIn = ObjectAnimator.ofFloat(loginCard, "alpha", 0f, 1f);
            // The card climbs 120 px with a 0.9 to 1.05 to 1 scale. Its tension of 1.3 overshoots
            // less than the logo's 1.5.
            ObjectAnimator cardSlideUp = ObjectAnimator.ofFloat(loginCard, "translationY", 120f, 0f);
            ObjectAnimator cardScaleX = ObjectAnimator.ofFloat(loginCard, "scaleX", 0.9f, 1.05f, 1f);
            ObjectAnimator cardScaleY = ObjectAnimator.ofFloat(loginCard, "scaleY", 0.9f, 1.05f, 1f);
            
            AnimatorSet cardAnimatorSet = new AnimatorSet();
            cardAnimatorSet.playTogether(cardFadeIn, cardSlideUp, cardScaleX, cardScaleY);
            cardAnimatorSet.setDuration(900);
            cardAnimatorSet.setInterpolator(new OvershootInterpolator(1.3f));
            cardAnimatorSet.start();
        }, 800);
        
        // Version text animation with slide and fade
        new Handler().postDelayed(() -> {
            if (versionTextView != null) {
                // The fade stops at 0.75, so the version label stays partly transparent.
                ObjectAnimator versionFadeIn = ObjectAnimator.ofFloat(versionTextView, "alpha", 0f, 0.75f);
                ObjectAnimator versionSlideUp = ObjectAnimator.ofFloat(versionTextView, "translationY", 30f, 0f);
                
                AnimatorSet versionAnimatorSet = new AnimatorSet();
                versionAnimatorSet.playTogether(versionFadeIn, versionSlideUp);
                versionAnimatorSet.setDuration(500);
                versionAnimatorSet.setInterpolator(new DecelerateInterpolator());
                versionAnimatorSet.start();
            }
        }, 1300);
    }
    
    /**
     * Both buttons play the same 300 ms squash-and-stretch (1 to 0.95 to 1.05 to 1) and start
     * their action at once, so the animation runs alongside it.
     */
    private void setupClickListeners() {
        loginButton.setOnClickListener(v -> {
            // Bounce animation on the button
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(loginButton, "scaleX", 1f, 0.95f, 1.05f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(loginButton, "scaleY", 1f, 0.95f, 1.05f, 1f);
            AnimatorSet bounceSet = new AnimatorSet();
            bounceSet.playTogether(scaleX, scaleY);
            bounceSet.setDuration(300);
            bounceSet.setInterpolator(new OvershootInterpolator(1.5f));
            bounceSet.start();
            
            // performLogin starts immediately. The bounce does not delay the request.
            performLogin();
        });
        
        registerButton.setOnClickListener(v -> {
            // Bounce animation on the register button
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(registerButton, "scaleX", 1f, 0.95f, 1.05f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(registerButton, "scaleY", 1f, 0.95f, 1.05f, 1f);
            AnimatorSet bounceSet = new AnimatorSet();
            bounceSet.playTogether(scaleX, scaleY);
            bounceSet.setDuration(300);
            bounceSet.setInterpolator(new OvershootInterpolator(1.5f));
            bounceSet.start();
            
            navigateToRegister();
        });
    }
    
    private void performLogin() {
        // Both fields are trimmed, so a password typed with leading or trailing spaces is sent
        // without them.
        String username = usernameEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();
        
        // Clear previous errors
        hideError();
        
        // Empty or whitespace-only input stops here with a popup, before any network work or
        // button change.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            showPopup("لطفاً همه فیلدها را پر کنید", false);
            return;
        }

        // Show loading animation
        loginButton.setText("در حال ورود...");
        loginButton.setEnabled(false);

        // Perform login in background
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://app-site.example/api/login.php");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                // The connect and read timeouts are 15 s each. Exceeding either throws, which
                // lands in the catch below with the connection-error popup.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setUseCaches(false); // Prevent cache issues
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json, text/plain, */*");
                conn.setRequestProperty("User-Agent", "TarbiatBadani/1.0 (Android)");

                // Builds a URL-encoded form body. For example, identifier "ali" with password
                // "p&q" becomes identifier=ali&password=p%26q, so special characters can't break
                // the field split.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("identifier", username)
                        .appendQueryParameter("password", password);
                String query = builder.build().getEncodedQuery();

                // The body is written and both streams are closed before getResponseCode, which
                // completes the request and reads the status line.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();
                // Stream choice: a 2xx code, or a non-2xx code with no error body, reads the
                // normal stream. For example, a 200 reads the input stream, and a 401 with an
                // error body reads that body so the server's JSON message can be shown. A 401 with
                // no error body makes getInputStream throw, which ends in the generic catch.
                InputStream is = conn.getErrorStream();
                if (responseCode >= 200 && responseCode < 300 || is == null) {
                    is = conn.getInputStream();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line breaks, so a multi-line JSON body is joined into one line.
                // JSON parsing is unaffected.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();

                String responseBody = sb.toString();
                String status = null;
                String serverMessage = null;
                String serverUserName = null; // نام کاربری از سرور
                try {
                    // An empty body skips parsing, leaving status and message null. That makes the
                    // outcome a failure with the invalid-credentials text.
                    if (responseBody != null && !responseBody.isEmpty()) {
                        JSONObject json = new JSONObject(responseBody);
                        // The null fallback keeps a missing "status" or "message" key as null, so
                        // the later checks treat it as absent rather than as text.
                        status = json.optString("status", null);
                        serverMessage = json.optString("message", null);
                        // When the reply has no "username", the typed identifier is used instead.
                        serverUserName = json.optString("username", username); // نام کاربری از سرور
                    }
                } catch (JSONException e) {
                    serverMessage = "خطا در اتصال به سرور"; // not the server's JSON: a server error, not bad credentials
                }

                // Success needs both a 2xx code and a case-insensitive "success" status. A 200
                // with "Success" passes, a 200 with "error" fails, and a 500 with "success" fails.
                boolean success = responseCode >= 200 && responseCode < 300 && "success".equalsIgnoreCase(status);
                // A non-empty server message wins. Otherwise the default depends on the outcome: a
                // failed 200 with no message shows the invalid_credentials string, and an
                // unparsable body shows the connection-error text set in the catch above.
                String finalMessage = (serverMessage != null && !serverMessage.isEmpty())
                        ? serverMessage
                        : (success ? "ورود موفقیت‌آمیز بود." : getString(R.string.invalid_credentials));

                // ذخیره نام کاربری برای استفاده بعدی
                final String finalUserName = (serverUserName != null) ? serverUserName : username;

                // UI work and the checkbox read happen on the main thread. finalMessage is used
                // only on failure; success always shows a fixed text.
                runOnUiThread(() -> {
                    if (success) {
                        // Order: popup, saved flags, card pulse, then the version check. The check
                        // ends in navigateToHome, which closes this popup before leaving.
                        showPopup("ورود موفقیت‌آمیز بود.", true);
                        // The password is passed along, but saveLoginCredentials removes the
                        // saved-password key in both branches.
                        saveLoginCredentials(finalUserName, password, rememberMeCheckBox.isChecked());
                        showSuccessAnimation();
                        // بررسی ورژن بعد از ورود موفق
                        checkVersionAfterLogin(finalUserName);
                    } else {
                        showPopup(finalMessage, false);
                        loginButton.setText(getString(R.string.login_button));
                        loginButton.setEnabled(true);
                    }
                });
            } catch (Exception e) {
                // Any exception in the request, such as an I/O failure, a timeout or a missing
                // error stream, gives the same popup and restores the button for another try.
                runOnUiThread(() -> {
                    showPopup("خطا در اتصال به سرور", false);
                    loginButton.setText(getString(R.string.login_button));
                    loginButton.setEnabled(true);
                });
            } finally {
                // Runs on every path, success or failure, so the connection is disconnected after
                // its streams are used.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
    
    /**
     * A 300 ms pulse of the login card. navigateToHome plays the same pulse again just before
     * leaving.
     */
    private void showSuccessAnimation() {
        // Show success animation
        ObjectAnimator successScaleX = ObjectAnimator.ofFloat(loginCard, "scaleX", 1f, 1.05f, 1f);
        ObjectAnimator successScaleY = ObjectAnimator.ofFloat(loginCard, "scaleY", 1f, 1.05f, 1f);
        ObjectAnimator successAlpha = ObjectAnimator.ofFloat(loginCard, "alpha", 1f, 0.8f, 1f);
        
        AnimatorSet successSet = new AnimatorSet();
        successSet.playTogether(successScaleX, successScaleY, successAlpha);
        successSet.setDuration(300);
        successSet.start();
    }
    
    /**
     * Final step of every successful login path. It closes any popup, pulses the card, then opens
     * HomeActivity with the username extra and finishes this activity.
     */
    private void navigateToHome(String username) {
        // Dismiss current dialog if it's still showing
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
            currentDialog = null;
        }
        
        // Success animation before navigation
        ObjectAnimator successScaleX = ObjectAnimator.ofFloat(loginCard, "scaleX", 1f, 1.05f, 1f);
        ObjectAnimator successScaleY = ObjectAnimator.ofFloat(loginCard, "scaleY", 1f, 1.05f, 1f);
        ObjectAnimator successAlpha = ObjectAnimator.ofFloat(loginCard, "alpha", 1f, 0.8f, 1f);
        
        AnimatorSet successSet = new AnimatorSet();
        successSet.playTogether(successScaleX, successScaleY, successAlpha);
        successSet.setDuration(300);
        successSet.start();
        
        // Navigate to home activity after animation
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(MainActivity.this, HomeActivity.class);
            intent.putExtra("username", username);
            startActivity(intent);
            // Called right after startActivity so the custom scale/fade animations replace the
            // default transition.
            overridePendingTransition(R.anim.scale_fade_in, R.anim.scale_fade_out);
            // Finishing removes the login screen from the back stack, so back from home does not
            // return here.
            finish();
        }, 300);
    }
    
    /**
     * Fades the whole window to 0.8 and shrinks it to 0.95 over 200 ms. After the same 200 ms it
     * opens registration and finishes this activity.
     */
    private void navigateToRegister() {
        // Exit animation
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "alpha", 1f, 0.8f);
        ObjectAnimator scaleOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleX", 1f, 0.95f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleY", 1f, 0.95f);
        
        AnimatorSet exitAnimatorSet = new AnimatorSet();
        exitAnimatorSet.playTogether(fadeOut, scaleOut, scaleOutY);
        exitAnimatorSet.setDuration(200);
        exitAnimatorSet.start();
        
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(MainActivity.this, RegisterActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            finish();
        }, 200);
    }

    /**
     * Same 200 ms window exit as registration, but it opens the password-recovery screen and then
     * finishes this activity.
     */
    private void navigateToForgotPassword() {
        // Exit animation
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "alpha", 1f, 0.8f);
        ObjectAnimator scaleOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleX", 1f, 0.95f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleY", 1f, 0.95f);
        
        AnimatorSet exitAnimatorSet = new AnimatorSet();
        exitAnimatorSet.playTogether(fadeOut, scaleOut, scaleOutY);
        exitAnimatorSet.setDuration(200);
        exitAnimatorSet.start();
        
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(MainActivity.this, ForgotPasswordActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            finish();
        }, 200);
    }
    
    /**
     * Inline fallback for popups that can't be shown. The text shakes horizontally through 0, -10,
     * 10, -10, 10, 0 px over 500 ms.
     */
    private void showError(String message) {
        errorTextView.setText(message);
        errorTextView.setVisibility(View.VISIBLE);
        
        // Shake animation
        ObjectAnimator shake = ObjectAnimator.ofFloat(errorTextView, "translationX", 0f, -10f, 10f, -10f, 10f, 0f);
        shake.setDuration(500);
        shake.start();
    }
    
    /**
     * GONE rather than INVISIBLE, so the hidden error reserves no space in the layout.
     */
    private void hideError() {
        errorTextView.setVisibility(View.GONE);
    }
    
    // Shows a single dialog at a time; falls back to a toast or inline error if it cannot be shown
    private void showPopup(String message, boolean isSuccess) {
        try {
            // Any previous popup is closed first, so only one is on screen at a time.
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }

            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                    .setTitle(isSuccess ? "موفق" : "خطا")
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton("باشه", (dialogInterface, which) -> {
                        // Pressing the button clears the field. The dismiss listener clears it
                        // too, for back presses and outside taps.
                        currentDialog = null;
                    })
                    .setOnDismissListener(d -> currentDialog = null)
                    .create();
            
            // Stored before show() so that navigateToHome, onPause and onDestroy can close it
            // while it is visible.
            currentDialog = dialog;
            dialog.show();
            
            // After show() the dialog's window is animated in, from 0.9 scale and fully
            // transparent to normal over 300 ms. A dialog without a window skips the animation.
            Window w = dialog.getWindow();
            View dv = (w != null) ? w.getDecorView() : null;
            if (dv != null) {
                dv.setScaleX(0.9f);
                dv.setScaleY(0.9f);
                dv.setAlpha(0f);
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(dv, "alpha", 0f, 1f);
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(dv, "scaleX", 0.9f, 1f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(dv, "scaleY", 0.9f, 1f);

                AnimatorSet set = new AnimatorSet();
                set.setDuration(300);
                set.playTogether(fadeIn, scaleX, scaleY);
                set.start();
            }
        } catch (Exception e) {
            // If building or showing the dialog throws, for example because the activity window is
            // gone, a success message becomes a toast and a failure message goes to the inline
            // error view.
            if (isSuccess) {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            } else {
                showError(message);
            }
        }
    }
    
    /**
     * An enabled callback tied to this activity's lifecycle replaces the default back handling. It
     * fades the window to transparent over 300 ms and finishes after the same delay.
     */
    private void setupBackPressedCallback() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Exit animation
                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "alpha", 1f, 0f);
                fadeOut.setDuration(300);
                fadeOut.start();
                
                new Handler().postDelayed(() -> finish(), 300);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
    
    /**
     * The fields are restored only when remember-me was saved as true. saveLoginCredentials
     * removes the password key, so after a login through this screen the password field is set to
     * the empty default.
     */
    private void loadSavedCredentials() {
        boolean rememberMe = sharedPreferences.getBoolean(KEY_REMEMBER_ME, false);
        if (rememberMe) {
            String savedUsername = sharedPreferences.getString(KEY_USERNAME, "");
            String savedPassword = sharedPreferences.getString(KEY_PASSWORD, "");
            usernameEditText.setText(savedUsername);
            passwordEditText.setText(savedPassword);
            rememberMeCheckBox.setChecked(true);
        }
    }
    
    /**
     * Every successful login writes the name under "identifier" and KEY_USERNAME and sets the
     * logged-in flag. The checkbox then decides whether KEY_USERNAME is kept. The "identifier" key
     * is not removed in either branch, so it holds the last logged-in name whatever the checkbox
     * says.
     */
    private void saveLoginCredentials(String username, String password, boolean rememberMe) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        
        // Always save login status and username for profile display
        editor.putString("identifier", username);
        editor.putString(KEY_USERNAME, username);
        editor.putBoolean(KEY_IS_LOGGED_IN, true);
        
        // Remember-me keeps the username and flag for loadSavedCredentials to refill next launch.
        // The password key is removed either way.
        if (rememberMe) {
            editor.putBoolean(KEY_REMEMBER_ME, true);
            editor.putString(KEY_USERNAME, username);
            editor.remove(KEY_PASSWORD); // Only the username is remembered; the password is never stored
        } else {
            editor.putBoolean(KEY_REMEMBER_ME, false);
            editor.remove(KEY_USERNAME); // Remove old saved username
            editor.remove(KEY_PASSWORD); // Remove password when not remembering
        }
        
        editor.apply();
    }
    
    private boolean isUserLoggedIn() {
        boolean isLoggedIn = sharedPreferences.getBoolean(KEY_IS_LOGGED_IN, false);
        boolean rememberMe = sharedPreferences.getBoolean(KEY_REMEMBER_ME, false);
        String savedUsername = sharedPreferences.getString(KEY_USERNAME, "");
        
        return isLoggedIn && rememberMe && !savedUsername.isEmpty();
    }
    
    /**
     * Static so other screens can sign out with any SharedPreferences they hold. It clears both
     * flags and removes the saved username and password, and has effect only when given this
     * class's "login_prefs" file.
     */
    public static void logout(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_IS_LOGGED_IN, false);
        editor.putBoolean(KEY_REMEMBER_ME, false);
        editor.remove(KEY_USERNAME);
        editor.remove(KEY_PASSWORD);
        editor.apply();
    }

    private boolean isValidLogin(String usernameOrPhone, String password) {
        // Check if password matches test password
        if (!password.equals(TEST_PASSWORD)) {
            return false;
        }
        
        // Check if it's username test
        if (usernameOrPhone.equals(TEST_USERNAME)) {
            return true;
        }
        
        // Check if it's phone number (flexible validation)
        if (isValidPhoneNumber(usernameOrPhone)) {
            return usernameOrPhone.equals(TEST_PHONE); // Only allow specific test phone
        }
        
        return false;
    }

    /**
     * Validates if the given string looks like an Iranian phone number:
     * after removing non-digits, 10 or 11 digits starting with 0
     */
    private boolean isValidPhoneNumber(String phone) {
        if (phone == null || phone.isEmpty()) {
            return false;
        }
        
        // Remove all non-numeric characters
        String cleanPhone = phone.replaceAll("[^0-9]", "");
        
        // Check different valid formats:
        // 11 digits starting with 09
        if (cleanPhone.length() == 11 && cleanPhone.startsWith("09")) {
            return true;
        }
        
        // 10 or 11 digits starting with 0
        if (cleanPhone.length() >= 10 && cleanPhone.length() <= 11 && cleanPhone.startsWith("0")) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Closes the popup when the screen leaves the foreground, so returning later doesn't show a
     * stale result.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Dismiss current dialog if app goes to background
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }
    
    @Override
    protected void onDestroy() {
        // Closes any remaining popup on destruction, since its window belongs to this activity.
        super.onDestroy();
        // Clean up dialog if activity is destroyed
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }
}
