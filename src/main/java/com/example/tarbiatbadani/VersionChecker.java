/*
 * Asks the version endpoint about the given version code on a new thread and copies the JSON
 * answer into a VersionInfo. It reports either that object or an error text through the callback,
 * and both calls happen on the worker thread.
 */
package com.example.tarbiatbadani;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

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
            try {
                // version_code is required, and getInt throws when it is absent, which routes to
                // onError. The name and notes default to empty text.
                JSONObject json = BaseScreenActivity.callApi(
                        "https://api.example/api/check_version.php?version_code=" + currentVersionCode, null);
                VersionInfo info = new VersionInfo();
                info.versionCode = json.getInt("version_code");
                info.versionName = json.optString("version_name", "");
                info.releaseNotes = json.optString("release_notes", "");
                String force = json.optString("force_update");
                // optString turns a JSON boolean true or a number 1 into the text "true" or "1",
                // so both the string and the native forms mark a forced update.
                info.isForceUpdate = force.equals("true") || force.equals("1");
                callback.onVersionChecked(info);
            } catch (Exception e) {
                Log.e(TAG, "Error checking version: " + e.getMessage());
                // String.valueOf turns a null exception message into the text "null" instead of
                // passing null to the callback.
                callback.onError(String.valueOf(e.getMessage()));
            }
        }).start();
    }
}
