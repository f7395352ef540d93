/*
 * Resets a forgotten password in two steps. sendCode asks the server to send a code to the phone
 * number, then reveals the verification card and starts a 60-second resend countdown. verifyCode
 * sends the code and new password for the phone saved in the phone field at the last send, not for
 * what the phone box holds now. Both steps go through post, which calls the backend on a worker
 * thread and hands the result to a callback on the UI thread. Back and the back button return to
 * login.
 */
package com.example.tarbiatbadani;

import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;

import androidx.activity.OnBackPressedCallback;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseScreenActivity {
    private static final String TAG = "ForgotPasswordActivity";
    private static final String BASE_URL = "https://app-site.example/api/";
    private TextInputEditText phoneEditText, codeEditText, newPasswordEditText, confirmPasswordEditText;
    private MaterialButton sendCodeButton, verifyCodeButton, resendCodeButton;
    private View verificationCard;
    private CountDownTimer resendTimer;
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        setupFullscreen();

        phoneEditText = findViewById(R.id.phoneEditText);
        codeEditText = findViewById(R.id.codeEditText);
        newPasswordEditText = findViewById(R.id.newPasswordEditText);
        confirmPasswordEditText = findViewById(R.id.confirmPasswordEditText);
        sendCodeButton = findViewById(R.id.sendCodeButton);
        verifyCodeButton = findViewById(R.id.verifyCodeButton);
        resendCodeButton = findViewById(R.id.resendCodeButton);
        verificationCard = findViewById(R.id.verificationCard);

        sendCodeButton.setOnClickListener(v -> sendCode());
        // Resend runs the same path as the first send, so it reads the phone box again and
        // replaces the saved phone.
        resendCodeButton.setOnClickListener(v -> sendCode());
        verifyCodeButton.setOnClickListener(v -> verifyCode());
        findViewById(R.id.backButton).setOnClickListener(v -> backToLogin());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backToLogin();
            }
        });
    }

    private void sendCode() {
        // The phone is kept in a field here because verifyCode needs the number the code was sent
        // to.
        phone = text(phoneEditText);
        if (phone.isEmpty()) {
            toast(getString(R.string.empty_fields));
            return;
        }
        sendCodeButton.setEnabled(false);
        // Both buttons stay off during the request. After a successful send, resend stays off
        // until the countdown ends.
        resendCodeButton.setEnabled(false);
        post("send_reset_code.php", new Uri.Builder().appendQueryParameter("phone", phone), (ok, message) -> {
            sendCodeButton.setEnabled(true);
            if (ok) {
                toast(getString(R.string.code_sent));
                // The first send button disappears after a success, so later sends go only through
                // the resend button.
                sendCodeButton.setVisibility(View.GONE);
                verificationCard.setVisibility(View.VISIBLE);
                startResendTimer();
            } else {
                resendCodeButton.setEnabled(true);
                // A null message means the connection failed and post has already shown the
                // connection toast.
                if (message != null) toast(message);
            }
        });
    }

    private void startResendTimer() {
        // Any earlier countdown is cancelled so two timers never write the resend label at once.
        if (resendTimer != null) resendTimer.cancel();
        resendTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, truncated; for example 45,700 ms shows as 45.
                resendCodeButton.setText(getString(R.string.resend_in, (int) (millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                resendCodeButton.setText(getString(R.string.resend_code));
                resendCodeButton.setEnabled(true);
            }
        }.start();
    }

    private void verifyCode() {
        String code = text(codeEditText), password = text(newPasswordEditText), confirm = text(confirmPasswordEditText);
        if (code.isEmpty() || password.isEmpty() || confirm.isEmpty()) {
            toast(getString(R.string.empty_fields));
            return;
        }
        if (!password.equals(confirm)) {
            toast(getString(R.string.password_mismatch));
            return;
        }
        verifyCodeButton.setEnabled(false);
        post("reset_password.php", new Uri.Builder()
                .appendQueryParameter("phone", phone)
                .appendQueryParameter("code", code)
                .appendQueryParameter("new_password", password), (ok, message) -> {
            verifyCodeButton.setEnabled(true);
            if (ok) {
                // After a successful reply the message is never null, because post defaults it to
                // "". An empty one falls back to the built-in success text.
                toast(message.isEmpty() ? "رمز عبور با موفقیت تغییر کرد" : message);
                backToLogin();
            } else if (message != null) {
                // The generic invalid-code text comes first, with the server's message added on a
                // new line when there is one.
                toast(getString(R.string.invalid_code) + (message.isEmpty() ? "" : "\n" + message));
            }
        });
    }

    private interface Callback {
        void onResult(boolean ok, String message);
    }

    /**
     * message stays null only when callApi throws. A reply without a message field gives "". The
     * callback always runs on the UI thread, after the connection toast in the null case, so
     * callers use null to tell a network failure from a server refusal.
     */
    private void post(String endpoint, Uri.Builder params, Callback callback) {
        new Thread(() -> {
            boolean ok = false;
            String message = null;
            try {
                JSONObject json = callApi(BASE_URL + endpoint, params);
                ok = isSuccess(json);
                message = json.optString("message", "");
            } catch (Exception e) {
                Log.e(TAG, endpoint + " error: " + e.getMessage());
            }
            final boolean success = ok;
            final String finalMessage = message;
            runOnUiThread(() -> {
                if (finalMessage == null) toast("خطا در اتصال به سرور");
                callback.onResult(success, finalMessage);
            });
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the countdown stops onTick and onFinish from touching the button after the
        // screen is gone.
        if (resendTimer != null) resendTimer.cancel();
    }
}
