/*
 * Helpers shared by the Robolectric tests. waitFor and settle pump the paused main looper while
 * sleeping briefly, so results that background threads post back get delivered. api posts form
 * fields to the local backend and parses the JSON reply. text and texts read what the screen
 * shows.
 */
package com.example.tarbiatbadani;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: lets the app's background threads and main-thread posts run, and calls the backend stand-in. */
final class Ui {
    private Ui() {}

    /** Runs the main looper until the condition holds; fails after 10 s. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, since the awaited work runs on real threads.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idles before each check, so results posted by background threads are handled first.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            // A short sleep gives background threads time to post more work.
            sleep(20);
        }
    }

    /** Runs the main looper for the given wall-clock time. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            sleep(20);
        }
        // A final idle runs anything posted during the last sleep.
        ShadowLooper.idleMainLooper();
    }

    /** POSTs form fields (name, value, name, value, ...) to the backend stand-in and returns its answer. */
    static JSONObject api(String name, Object... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        // kv alternates names and values, so an odd length throws ArrayIndexOutOfBoundsException.
        // Only values are URL-encoded: ("identifier", "a b", "score", 5) gives
        // identifier=a+b&score=5.
        for (int i = 0; i < kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(String.valueOf(kv[i + 1]), "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.example/api/" + name + ".php").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // Reads the whole reply and parses it as JSON; a non-JSON body throws JSONException.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Invisible and gone views, and everything under them, are skipped.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Empty texts are left out; the rest are gathered depth first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(texts(group.getChildAt(i)));
        }
        return out;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }
}
