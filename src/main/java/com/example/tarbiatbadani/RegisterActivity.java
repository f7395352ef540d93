package com.example.tarbiatbadani;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class RegisterActivity extends AppCompatActivity {
    private static final String TAG = "RegisterActivity";
    private EditText usernameEditText, phoneEditText, passwordEditText, confirmPasswordEditText,
            birthDateEditText, heightEditText, weightEditText;
    private MaterialButton registerButton;
    private int birthYear, birthMonth, birthDay; // Jalali, 0 = not picked

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setupFullscreen();

        usernameEditText = findViewById(R.id.usernameEditText);
        phoneEditText = findViewById(R.id.phoneEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        confirmPasswordEditText = findViewById(R.id.confirmPasswordEditText);
        birthDateEditText = findViewById(R.id.birthDateEditText);
        heightEditText = ((TextInputLayout) findViewById(R.id.heightInputLayout)).getEditText();
        weightEditText = ((TextInputLayout) findViewById(R.id.weightInputLayout)).getEditText();
        registerButton = findViewById(R.id.registerButton);

        birthDateEditText.setOnClickListener(v -> new PersianDatePickerDialog(this, (year, month, day) -> {
            birthYear = year;
            birthMonth = month;
            birthDay = day;
            birthDateEditText.setText(String.format(Locale.US, "%04d/%02d/%02d", year, month, day));
        }).show());
        registerButton.setOnClickListener(v -> attemptRegister());
        findViewById(R.id.backButton).setOnClickListener(v -> backToLogin());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backToLogin();
            }
        });
    }

    private void setupFullscreen() {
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

    private void attemptRegister() {
        String username = text(usernameEditText), phone = text(phoneEditText), password = text(passwordEditText),
                confirm = text(confirmPasswordEditText), height = text(heightEditText), weight = text(weightEditText);
        if (username.isEmpty() || phone.isEmpty() || password.isEmpty() || confirm.isEmpty() || height.isEmpty() || weight.isEmpty()) {
            toast(getString(R.string.empty_fields));
            return;
        }
        if (!password.equals(confirm)) {
            toast(getString(R.string.password_mismatch));
            return;
        }
        if (birthYear == 0) {
            toast(getString(R.string.invalid_birth_date));
            return;
        }
        PersianCalendar.PersianDate now = PersianCalendar.getCurrentPersianDate();
        int age = now.year - birthYear;
        if (birthMonth > now.month || (birthMonth == now.month && birthDay > now.day)) age--;
        if (age < 7) {
            toast(getString(R.string.age_too_young));
            return;
        }
        if (age > 100) {
            toast(getString(R.string.age_too_old));
            return;
        }
        String birthDate = toGregorian(birthYear, birthMonth, birthDay);

        registerButton.setEnabled(false);
        registerButton.setText("در حال ثبت‌نام...");
        new Thread(() -> {
            String message = null;
            boolean ok = false;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL("https://app-site.example/api/register.php").openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                String body = new Uri.Builder()
                        .appendQueryParameter("username", username)
                        .appendQueryParameter("phone", phone)
                        .appendQueryParameter("password", password)
                        .appendQueryParameter("birth_date", birthDate)
                        .appendQueryParameter("height_cm", height)
                        .appendQueryParameter("weight_kg", weight)
                        .build().getEncodedQuery();
                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                writer.write(body);
                writer.close();
                int code = conn.getResponseCode();
                InputStream is = code < 300 ? conn.getInputStream() : conn.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();
                conn.disconnect();
                JSONObject json = new JSONObject(sb.toString());
                ok = "success".equalsIgnoreCase(json.optString("status"));
                message = json.optString("message", "ثبت‌نام ناموفق بود");
            } catch (Exception e) {
                Log.e(TAG, "Register error: " + e.getMessage());
                message = "خطا در اتصال به سرور";
            }
            final boolean success = ok;
            final String finalMessage = message;
            runOnUiThread(() -> {
                registerButton.setEnabled(true);
                registerButton.setText(getString(R.string.register_button));
                if (success) {
                    toast(getString(R.string.register_success));
                    backToLogin();
                } else {
                    toast(finalMessage);
                }
            });
        }).start();
    }

    // Jalali -> Gregorian yyyy-MM-dd (day count from 1600-01-01, as ProfileActivity.convertPersianToGregorian)
    private static String toGregorian(int jy, int jm, int jd) {
        int y = jy - 979;
        int days = 365 * y + (y / 33) * 8 + (y % 33 + 3) / 4 + (jm <= 7 ? (jm - 1) * 31 : 186 + (jm - 7) * 30) + jd - 1 + 79;
        Calendar c = new GregorianCalendar(1600, 0, 1);
        c.add(Calendar.DAY_OF_MONTH, days);
        return String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    private String text(EditText et) {
        return et.getText() == null ? "" : et.getText().toString().trim();
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void backToLogin() {
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }
}
