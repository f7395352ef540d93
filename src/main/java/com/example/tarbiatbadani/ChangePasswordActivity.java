package com.example.tarbiatbadani;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class ChangePasswordActivity extends AppCompatActivity {
    private static final String TAG = "ChangePasswordActivity";
    private TextInputEditText currentPasswordEditText, newPasswordEditText, confirmPasswordEditText;
    private MaterialButton changeButton;
    private String identifier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        setupFullscreen();

        currentPasswordEditText = findViewById(R.id.currentPasswordEditText);
        newPasswordEditText = findViewById(R.id.newPasswordEditText);
        confirmPasswordEditText = findViewById(R.id.confirmPasswordEditText);
        changeButton = findViewById(R.id.changeButton);
        identifier = getIntent().getStringExtra("identifier");
        if (identifier == null || identifier.isEmpty()) {
            identifier = getSharedPreferences("login_prefs", MODE_PRIVATE).getString("identifier", "");
        }

        changeButton.setOnClickListener(v -> attemptChange());
        findViewById(R.id.backButton).setOnClickListener(v -> finishWithAnim());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishWithAnim();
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

    private void attemptChange() {
        String current = text(currentPasswordEditText), password = text(newPasswordEditText), confirm = text(confirmPasswordEditText);
        if (current.isEmpty() || password.isEmpty() || confirm.isEmpty()) {
            toast(getString(R.string.empty_fields));
            return;
        }
        if (!password.equals(confirm)) {
            toast(getString(R.string.password_mismatch));
            return;
        }
        changeButton.setEnabled(false);
        changeButton.setText("در حال تغییر...");
        new Thread(() -> {
            String message;
            boolean ok = false;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL("https://app-site.example/api/change_password.php").openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                String body = new Uri.Builder()
                        .appendQueryParameter("identifier", identifier)
                        .appendQueryParameter("current_password", current)
                        .appendQueryParameter("new_password", password)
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
                message = json.optString("message", ok ? "رمز عبور با موفقیت تغییر کرد" : "تغییر رمز عبور ناموفق بود");
            } catch (Exception e) {
                Log.e(TAG, "Change password error: " + e.getMessage());
                message = "خطا در اتصال به سرور";
            }
            final boolean success = ok;
            final String finalMessage = message;
            runOnUiThread(() -> {
                changeButton.setEnabled(true);
                changeButton.setText("تغییر رمز عبور");
                toast(finalMessage);
                if (success) finishWithAnim();
            });
        }).start();
    }

    private String text(TextInputEditText et) {
        return et.getText() == null ? "" : et.getText().toString().trim();
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void finishWithAnim() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
