package com.example.tarbiatbadani;

import android.content.SharedPreferences;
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

public class IQScoreActivity extends AppCompatActivity {
    private static final String TAG = "IQScoreActivity";
    private TextInputEditText scoreEditText;
    private MaterialButton submitScoreButton;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iq_score);
        setupFullscreen();

        prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
        scoreEditText = findViewById(R.id.scoreEditText);
        submitScoreButton = findViewById(R.id.submitScoreButton);
        submitScoreButton.setOnClickListener(v -> submitScore());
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

    private void submitScore() {
        String raw = scoreEditText.getText() == null ? "" : scoreEditText.getText().toString().trim();
        if (raw.isEmpty()) {
            toast(getString(R.string.empty_fields));
            return;
        }
        final String score;
        try {
            score = String.valueOf(Integer.parseInt(raw));
        } catch (NumberFormatException e) {
            toast("لطفاً یک عدد معتبر وارد کنید");
            return;
        }
        submitScoreButton.setEnabled(false);
        new Thread(() -> {
            JSONObject json = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL("https://api.example/api/submit_iq_score.php").openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                String body = new Uri.Builder()
                        .appendQueryParameter("identifier", prefs.getString("identifier", ""))
                        .appendQueryParameter("iq_score", score)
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
                json = new JSONObject(sb.toString());
            } catch (Exception e) {
                Log.e(TAG, "Submit IQ score error: " + e.getMessage());
            }
            final JSONObject result = json;
            runOnUiThread(() -> {
                submitScoreButton.setEnabled(true);
                if (result == null) {
                    toast("خطا در اتصال به سرور");
                } else if ("success".equalsIgnoreCase(result.optString("status"))) {
                    prefs.edit()
                            .putString("iq_score", score)
                            .putString("iq_score_date", result.optString("iq_score_date", null))
                            .apply();
                    toast(result.optString("message", "نمره با موفقیت ثبت شد"));
                    setResult(RESULT_OK);
                    finishWithAnim();
                } else {
                    toast(result.optString("message", "ثبت نمره ناموفق بود"));
                }
            });
        }).start();
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void finishWithAnim() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
