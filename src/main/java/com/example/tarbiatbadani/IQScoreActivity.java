/*
 * Lets the user submit an IQ score. The entry must parse as an int. It is posted with the saved
 * login identifier on a worker thread. On success the score and the date the server returns are
 * saved in login_prefs, the caller gets RESULT_OK and the screen closes. Otherwise a toast shows
 * the server's message or a connection error.
 */
package com.example.tarbiatbadani;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.OnBackPressedCallback;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONObject;

public class IQScoreActivity extends BaseScreenActivity {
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

    private void submitScore() {
        String raw = text(scoreEditText);
        if (raw.isEmpty()) {
            toast(getString(R.string.empty_fields));
            return;
        }
        final String score;
        try {
            // Parsing normalises the entry, so "0120" is sent as "120" and "+5" as "5". Decimals
            // such as "12.5" and values outside the int range are rejected.
            score = String.valueOf(Integer.parseInt(raw));
        } catch (NumberFormatException e) {
            toast("لطفاً یک عدد معتبر وارد کنید");
            return;
        }
        submitScoreButton.setEnabled(false);
        new Thread(() -> {
            // json stays null when the call throws, and the UI branch below treats null as a
            // connection error.
            JSONObject json = null;
            try {
                // The identifier is read from login_prefs at send time and is empty if none is
                // saved.
                json = callApi("https://api.example/api/submit_iq_score.php", new Uri.Builder()
                        .appendQueryParameter("identifier", prefs.getString("identifier", ""))
                        .appendQueryParameter("iq_score", score));
            } catch (Exception e) {
                Log.e(TAG, "Submit IQ score error: " + e.getMessage());
            }
            final JSONObject result = json;
            runOnUiThread(() -> {
                submitScoreButton.setEnabled(true);
                if (result == null) {
                    toast("خطا در اتصال به سرور");
                } else if (isSuccess(result)) {
                    // A missing iq_score_date gives null, and putString with null removes that key
                    // from the preferences.
                    prefs.edit()
                            .putString("iq_score", score)
                            .putString("iq_score_date", result.optString("iq_score_date", null))
                            .apply();
                    toast(result.optString("message", "نمره با موفقیت ثبت شد"));
                    // RESULT_OK tells the launching screen that a new score was stored.
                    setResult(RESULT_OK);
                    finishWithAnim();
                } else {
                    toast(result.optString("message", "ثبت نمره ناموفق بود"));
                }
            });
        }).start();
    }
}
