/*
 * Changes the signed-in user's password. It first checks that all three fields are filled and that
 * the new password matches its confirmation. It then posts the identifier with the current and new
 * password to the backend on a worker thread. The reply is shown as a toast on the UI thread, and
 * the screen closes only if the server reports success.
 */
package com.example.tarbiatbadani;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.OnBackPressedCallback;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONObject;

public class ChangePasswordActivity extends BaseScreenActivity {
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
        // The identifier comes from the launching intent first, then from login_prefs, and falls
        // back to an empty string.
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

    private void attemptChange() {
        String current = text(currentPasswordEditText), password = text(newPasswordEditText), confirm = text(confirmPasswordEditText);
        // Emptiness is checked before the match test, so three blank fields give the empty-fields
        // toast rather than a mismatch.
        if (current.isEmpty() || password.isEmpty() || confirm.isEmpty()) {
            toast(getString(R.string.empty_fields));
            return;
        }
        if (!password.equals(confirm)) {
            toast(getString(R.string.password_mismatch));
            return;
        }
        // Disabling the button blocks a second submit while the request runs. Every outcome
        // re-enables it on the UI thread.
        changeButton.setEnabled(false);
        changeButton.setText("در حال تغییر...");
        new Thread(() -> {
            String message;
            boolean ok = false;
            try {
                JSONObject json = callApi("https://app-site.example/api/change_password.php", new Uri.Builder()
                        .appendQueryParameter("identifier", identifier)
                        .appendQueryParameter("current_password", current)
                        .appendQueryParameter("new_password", password));
                ok = isSuccess(json);
                // The server's message wins; the built-in success or failure text is used only
                // when the reply has no message.
                message = json.optString("message", ok ? "رمز عبور با موفقیت تغییر کرد" : "تغییر رمز عبور ناموفق بود");
            } catch (Exception e) {
                Log.e(TAG, "Change password error: " + e.getMessage());
                message = "خطا در اتصال به سرور";
            }
            // These final copies let the UI-thread lambda read the result that the try block
            // assigned.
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
}
