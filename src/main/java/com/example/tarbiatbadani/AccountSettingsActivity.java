/*
 * Lets a signed-in user send a new username, a new phone number or both to a server, and after a
 * successful save clears the login state and restarts the app at MainActivity. onCreate sets the
 * screen up in a fixed order: fullscreen window, view lookup with the account identifier resolved,
 * click handlers, back handling, then entrance animations. The save path checks the inputs on the
 * main thread, sends a form-encoded POST on a background thread, reads a JSON status and message
 * reply, and posts the outcome back with runOnUiThread. currentIdentifier is set once in
 * initializeViews and then read by the request thread.
 */
package com.example.tarbiatbadani;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

public class AccountSettingsActivity extends AppCompatActivity {

    private TextInputEditText usernameEditText, phoneEditText;
    private MaterialButton saveButton, backButton;
    /**
     * Empty when neither the intent extra nor the preference holds a value; it is then sent as an
     * empty "identifier" field.
     */
    private String currentIdentifier; // from the intent extra, or the saved username

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);

        // initializeViews must run before setupClickListeners and setupAnimations, because both
        // read the saveButton and backButton fields it assigns.
        setupFullscreen();
        initializeViews();
        setupClickListeners();
        setupBackPressedCallback();
        setupAnimations();
    }

    private void setupFullscreen() {
        // On API 30 and later the status and navigation bars are hidden, and a swipe shows them
        // briefly. Older versions only set FLAG_LAYOUT_NO_LIMITS so the window can draw past the
        // screen edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    private void initializeViews() {
        usernameEditText = findViewById(R.id.usernameEditText);
        phoneEditText = findViewById(R.id.phoneEditText);
        saveButton = findViewById(R.id.saveButton);
        backButton = findViewById(R.id.backButton);
        Intent i = getIntent();
        currentIdentifier = i.getStringExtra("identifier");
        // The intent extra wins. An empty extra counts as missing and falls back to the
        // "saved_username" preference, which defaults to "".
        if (currentIdentifier == null || currentIdentifier.isEmpty()) {
            SharedPreferences prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
            currentIdentifier = prefs.getString("saved_username", "");
        }
    }

    private void setupClickListeners() {
        saveButton.setOnClickListener(v -> {
            // The 1 → 1.05 → 1 pulse lasts 200 ms and runs alongside the request, since
            // attemptUpdateAccount is called at once rather than when the animation ends.
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(saveButton, "scaleX", 1f, 1.05f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(saveButton, "scaleY", 1f, 1.05f, 1f);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(scaleX, scaleY);
            set.setDuration(200);
            set.start();
            attemptUpdateAccount();
        });
        backButton.setOnClickListener(v -> finishWithAnim());
    }

    private void attemptUpdateAccount() {
        String newUsername = safeText(usernameEditText);
        String newPhone = safeText(phoneEditText);

        // At least one field must be non-blank after trimming; safeText returns null or a trimmed
        // string, and both null and "" count as blank here.
        if ((newUsername == null || newUsername.isEmpty()) && (newPhone == null || newPhone.isEmpty())) {
            Toast.makeText(this, "نام کاربری یا شماره تلفن جدید را وارد کنید", Toast.LENGTH_SHORT).show();
            return;
        }
        // The phone is optional and is only checked when given, so a username-only change never
        // reaches isValidPhone.
        if (newPhone != null && !newPhone.isEmpty() && !isValidPhone(newPhone)) {
            Toast.makeText(this, "شماره تلفن نامعتبر است", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabling the button blocks a second tap while the thread runs; both the success and the
        // failure branch re-enable it on the UI thread.
        saveButton.setEnabled(false);
        saveButton.setText("در حال ذخیره...");
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                java.net.URL url = new java.net.URL("https://api.example/api/update_account.php");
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

                // Uri.Builder is used only to produce a percent-encoded query string that becomes
                // the POST body. Blank fields are left out, so identifier "u1" with only username
                // "ali" gives "identifier=u1&new_username=ali".
                android.net.Uri.Builder b = new android.net.Uri.Builder()
                        .appendQueryParameter("identifier", currentIdentifier);
                if (newUsername != null && !newUsername.isEmpty()) b.appendQueryParameter("new_username", newUsername);
                if (newPhone != null && !newPhone.isEmpty()) b.appendQueryParameter("new_phone", newPhone);
                String body = b.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(body);
                writer.flush();
                writer.close();
                os.close();

                // A 2xx reply is read from the input stream and any other code from the error
                // stream, so a server message is shown even for failure codes. If getErrorStream
                // returns null, the reader constructor throws and the outer catch shows the
                // connection error.
                int code = conn.getResponseCode();
                InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                String raw = sb.toString();
                String status = null;
                String message = null;
                // A body that is not JSON leaves status and message null, which counts as failure
                // with the default failure text.
                try {
                    org.json.JSONObject obj = new org.json.JSONObject(raw);
                    status = obj.optString("status", null);
                    message = obj.optString("message", null);
                } catch (Exception ignore) {}
                // Only a status of "success", in any letter case, counts as success.
                // {"status":"SUCCESS"} with no message shows the default success text, while
                // {"status":"error","message":"X"} shows X.
                boolean ok = ("success".equalsIgnoreCase(status));
                String finalMsg = (message != null && !message.isEmpty())
                        ? message
                        : (ok ? "با موفقیت ذخیره شد" : "ذخیره ناموفق");

                runOnUiThread(() -> {
                    saveButton.setEnabled(true);
                    saveButton.setText("ذخیره");
                    if (ok) {
                        // On success the session is cleared through MainActivity.logout.
                        // CLEAR_TASK with NEW_TASK starts MainActivity in a fresh task, and
                        // finishAffinity closes this activity and those below it in its affinity.
                        Toast.makeText(this, finalMsg + "\nلطفاً دوباره وارد شوید.", Toast.LENGTH_LONG).show();
                        // Log out, then return to MainActivity
                        SharedPreferences prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
                        MainActivity.logout(prefs);
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        overridePendingTransition(R.anim.scale_fade_in, R.anim.scale_fade_out);
                        finishAffinity();
                    } else {
                        Toast.makeText(this, finalMsg, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception ex) {
                // Any exception from connecting, writing or reading lands here and shows a generic
                // connection error. The finally block still disconnects.
                runOnUiThread(() -> {
                    saveButton.setEnabled(true);
                    saveButton.setText("ذخیره");
                    Toast.makeText(this, "خطا در اتصال به سرور", Toast.LENGTH_LONG).show();
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Returns the trimmed text, or null when the view or its Editable is null.
     */
    private String safeText(TextInputEditText et) { return (et != null && et.getText() != null) ? et.getText().toString().trim() : null; }

    private boolean isValidPhone(String phone) {
        // Non-digits are removed first, so "0912-345-6789" becomes "09123456789" and passes. The
        // second test accepts any 10- or 11-digit string starting with 0, so "0211234567" also
        // passes.
        String clean = phone.replaceAll("[^0-9]", "");
        return (clean.length() == 11 && clean.startsWith("09")) || (clean.length() >= 10 && clean.length() <= 11 && clean.startsWith("0"));
    }

    private void setupBackPressedCallback() {
        // The callback is created enabled, so system back takes the same slide-out path as the
        // on-screen back button instead of the default finish.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishWithAnim();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    private void finishWithAnim() {
        // finish and the transition are posted to the main looper, so they run after the current
        // click or back event has returned.
        new Handler().post(() -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
    }

    /**
     * Each view is null-checked, so a layout without that id just skips its animation. Start
     * delays of 0, 150, 250, 400 and 500 ms stagger the entrance, and each view starts hidden and
     * offset before settling into place.
     */
    private void setupAnimations() {
        View headerCard = findViewById(R.id.headerCard);
        View usernameCard = findViewById(R.id.usernameCard);
        View phoneCard = findViewById(R.id.phoneCard);
        if (headerCard != null) {
            headerCard.setAlpha(0f);
            headerCard.setTranslationY(-50f);
            headerCard.animate().alpha(1f).translationY(0f).setDuration(600).setInterpolator(new DecelerateInterpolator()).start();
        }
        if (usernameCard != null) {
            usernameCard.setAlpha(0f);
            usernameCard.setTranslationY(30f);
            usernameCard.animate().alpha(1f).translationY(0f).setDuration(600).setStartDelay(150).setInterpolator(new DecelerateInterpolator()).start();
        }
        if (phoneCard != null) {
            phoneCard.setAlpha(0f);
            phoneCard.setTranslationY(30f);
            phoneCard.animate().alpha(1f).translationY(0f).setDuration(600).setStartDelay(250).setInterpolator(new DecelerateInterpolator()).start();
        }
        if (saveButton != null) {
            saveButton.setAlpha(0f);
            saveButton.setScaleX(0.8f);
            saveButton.setScaleY(0.8f);
            // OvershootInterpolator(1.2f) carries the scale slightly past 1 before it settles.
            saveButton.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(500).setStartDelay(400).setInterpolator(new OvershootInterpolator(1.2f)).start();
        }
        if (backButton != null) {
            backButton.setAlpha(0f);
            backButton.animate().alpha(1f).setDuration(400).setStartDelay(500).start();
        }
    }
}
