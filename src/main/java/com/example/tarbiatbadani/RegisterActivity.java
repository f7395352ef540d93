/*
 * Runs the sign-up screen: it reads the form fields, takes the birth date from a Jalali date
 * picker, checks the input locally, then sends it to the register endpoint on a background thread.
 * The picker callback and attemptRegister share state through birthYear, birthMonth and birthDay;
 * the picker writes them and the validation reads them. Local checks cover empty fields, a
 * password mismatch, a missing birth date and an age outside 7 to 100. A Gregorian yyyy-MM-dd date
 * goes to the server. The answer comes back on the UI thread, which restores the button and either
 * returns to login or shows the message.
 */
package com.example.tarbiatbadani;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import androidx.activity.OnBackPressedCallback;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

import java.util.Locale;

public class RegisterActivity extends BaseScreenActivity {
    private static final String TAG = "RegisterActivity";
    private EditText usernameEditText, phoneEditText, passwordEditText, confirmPasswordEditText,
            birthDateEditText, heightEditText, weightEditText;
    private MaterialButton registerButton;
    /**
     * All three stay 0 until the picker fires, and attemptRegister tests only birthYear to decide
     * whether a date was chosen.
     */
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

        // The picker result is kept as numbers and also shown zero-padded, so 1390, 5, 3 displays
        // as 1390/05/03. Locale.US keeps the digits ASCII whatever the device language.
        birthDateEditText.setOnClickListener(v -> new PersianDatePickerDialog(this, (year, month, day) -> {
            birthYear = year;
            birthMonth = month;
            birthDay = day;
            birthDateEditText.setText(String.format(Locale.US, "%04d/%02d/%02d", year, month, day));
        }).show());
        registerButton.setOnClickListener(v -> attemptRegister());
        findViewById(R.id.backButton).setOnClickListener(v -> backToLogin());
        // Routes the system back gesture to the same path as the on-screen back button instead of
        // the default finish.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backToLogin();
            }
        });
    }

    private void attemptRegister() {
        String username = text(usernameEditText), phone = text(phoneEditText), password = text(passwordEditText),
                confirm = text(confirmPasswordEditText), height = text(heightEditText), weight = text(weightEditText);
        // Height and weight are only checked for being non-empty; their text is sent to the server
        // as typed.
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
        // Counts whole Jalali years and subtracts one if this year's birthday has not come yet.
        // For example, today 1403/02/10 and birth 1396/05/01 gives 7, month 5 is after 2, so the
        // age is 6 and is refused as too young.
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
        // The server gets a Gregorian date, so the Jalali parts are converted first and formatted
        // as yyyy-MM-dd with ASCII digits.
        int[] g = ProfileActivity.convertPersianToGregorian(birthYear, birthMonth, birthDay);
        String birthDate = String.format(Locale.US, "%04d-%02d-%02d", g[0], g[1], g[2]);

        // Disabling the button keeps a second tap from starting a second request while this one
        // runs.
        registerButton.setEnabled(false);
        registerButton.setText("در حال ثبت‌نام...");
        new Thread(() -> {
            String message = null;
            boolean ok = false;
            try {
                JSONObject json = callApi("https://app-site.example/api/register.php", new Uri.Builder()
                        .appendQueryParameter("username", username)
                        .appendQueryParameter("phone", phone)
                        .appendQueryParameter("password", password)
                        .appendQueryParameter("birth_date", birthDate)
                        .appendQueryParameter("height_cm", height)
                        .appendQueryParameter("weight_kg", weight));
                // The server's message is kept for both outcomes, with a fixed fallback text when
                // the key is absent. Any exception, including a parse failure, replaces it with
                // the connection error text.
                ok = isSuccess(json);
                message = json.optString("message", "ثبت‌نام ناموفق بود");
            } catch (Exception e) {
                Log.e(TAG, "Register error: " + e.getMessage());
                message = "خطا در اتصال به سرور";
            }
            // The lambda below needs effectively final copies of the values set inside the try
            // block.
            final boolean success = ok;
            final String finalMessage = message;
            // View changes must run on the main thread; the button is re-enabled and relabelled on
            // both success and failure.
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
}
