package com.example.tarbiatbadani;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class VersionChecker {
    private static final String TAG = "VersionChecker";

    public interface VersionCheckCallback {
        void onVersionChecked(VersionInfo versionInfo);
        void onError(String error);
    }

    public static class VersionInfo {
        public int versionCode;
        public String versionName;
        public String releaseNotes;
        public boolean isForceUpdate;
    }

    // Callbacks run on the background thread; callers switch to the UI thread themselves.
    public static void checkVersion(Context context, int currentVersionCode, VersionCheckCallback callback) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://api.example/api/check_version.php?version_code=" + currentVersionCode);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "TarbiatBadani/1.0 (Android)");

                int responseCode = conn.getResponseCode();
                if (responseCode < 200 || responseCode >= 300) {
                    callback.onError("HTTP " + responseCode);
                    return;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();

                JSONObject json = new JSONObject(sb.toString());
                VersionInfo info = new VersionInfo();
                info.versionCode = json.getInt("version_code");
                info.versionName = json.optString("version_name", "");
                info.releaseNotes = json.optString("release_notes", "");
                String force = json.optString("force_update");
                info.isForceUpdate = force.equals("true") || force.equals("1");
                callback.onVersionChecked(info);
            } catch (Exception e) {
                Log.e(TAG, "Error checking version: " + e.getMessage());
                callback.onError(String.valueOf(e.getMessage()));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }
}
