/*
 * Shared base for the app's form and list screens. Subclasses call setupFullscreen after
 * setContentView. They run callApi on a worker thread, check the reply with isSuccess and post
 * toasts back to the UI thread. Every screen leaves with the same slide animation, either by
 * closing or by returning to MainActivity.
 */
package com.example.tarbiatbadani;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * What the register, password, ranking and IQ screens share: the app's fullscreen setup, toasts, the slide back
 * and one backend call (which VersionChecker uses too).
 */
abstract class BaseScreenActivity extends AppCompatActivity {

    /**
     * On API 30 and up the status and navigation bars are hidden and a swipe shows them briefly.
     * Older versions only let the layout extend past the screen bounds.
     */
    protected void setupFullscreen() {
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

    /**
     * Calls the backend from a background thread: a form-encoded POST of params, or a GET of url when params is
     * null. Returns the JSON answer; throws when the server can't be reached or answers no JSON.
     */
    static JSONObject callApi(String url, Uri.Builder params) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The connect and read timeouts are 15 seconds each, so a dead server fails the call after
        // at most about 15 seconds per phase.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            if (params != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                // getEncodedQuery yields the form body, for example "phone=123&code=9". Closing
                // the writer sends it before the response code is read.
                writer.write(params.build().getEncodedQuery());
                writer.close();
            }
            int code = conn.getResponseCode();
            // Codes of 300 and above are read from the error stream, so a JSON error message from
            // the server still reaches the caller.
            InputStream is = code < 300 ? conn.getInputStream() : conn.getErrorStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();
            return new JSONObject(sb.toString());
        } finally {
            // Disconnecting in finally releases the connection even when reading or JSON parsing
            // throws.
            conn.disconnect();
        }
    }

    protected static boolean isSuccess(JSONObject json) {
        // Case-insensitive, and a reply with no status field reads as "", which counts as failure.
        return "success".equalsIgnoreCase(json.optString("status"));
    }

    protected String text(TextView view) {
        // Returns the trimmed text, or an empty string when the view has no text.
        return view.getText() == null ? "" : view.getText().toString().trim();
    }

    protected void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    protected void finishWithAnim() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * MainActivity is started before finishing, so the user lands on login instead of whatever
     * screen lay below.
     */
    protected void backToLogin() {
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }
}
