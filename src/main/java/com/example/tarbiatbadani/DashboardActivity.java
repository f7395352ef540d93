/*
 * Shows a signed-in user's exercise progress dashboard, with three charts, period-over-period
 * change figures and a list of tappable suggestions. onCreate hides the system bars, fades the
 * cards in, reads the stored identifier, styles the charts and registers listeners, then calls
 * loadData. loadData starts two background HTTP GETs whose JSON answers are applied on the UI
 * thread: one for chart and comparison data for the selected period, one for suggestions. The tab
 * listener and the chart request share the currentPeriod field, and every tab change repeats both
 * requests. The call order in onCreate matters: views must be bound before anything touches them,
 * and the identifier must be read before loadData runs.
 */
package com.example.tarbiatbadani;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no data between launches; every figure shown comes from the two server requests made
 * through loadData.
 */
public class DashboardActivity extends AppCompatActivity {

    /**
     * Tag for every Log.e call here; all failures are only logged and never shown to the user.
     */
    private static final String TAG = "DashboardActivity";
    /**
     * Each request appends a script name to this base and then adds its query parameters through
     * Uri.Builder, which percent-encodes the values.
     */
    private static final String BASE_URL = "https://app-server.example/api/";

    /**
     * Set once by getUserInfo and read by both worker threads as the "identifier" query parameter;
     * while it is null or empty, loadData does nothing.
     */
    private String userIdentifier;
    /**
     * Either "weekly" or "monthly"; tab position 0 selects weekly and any other position selects
     * monthly. It is written only on the UI thread, copied when a chart request starts, and
     * compared again when the answer arrives.
     */
    private String currentPeriod = "weekly";

    // Views
    private CardView headerCard;
    private TabLayout periodTabLayout;
    private TextView periodInfoTextView;
    /**
     * This card and the three text views below it show the signed percentage changes filled in by
     * updateComparison.
     */
    private CardView comparisonCard;
    private TextView workoutsComparisonTextView;
    private TextView scoreComparisonTextView;
    private TextView minutesComparisonTextView;
    private CardView scoreChartCard;
    private LineChart scoreChart;
    private CardView workoutsChartCard;
    private BarChart workoutsChart;
    private CardView durationChartCard;
    private LineChart durationChart;
    private CardView suggestionsCard;
    /**
     * Emptied and refilled on every suggestions answer, so repeated loads replace the list instead
     * of adding to it.
     */
    private LinearLayout suggestionsContainer;
    private MaterialButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // Must run after setContentView, because it works on the window of the inflated layout;
        // initializeViews must run before the listener, chart and tab setup, which use the bound
        // fields.
        setupFullscreen();
        initializeViews();
        getUserInfo();
        setupClickListeners();
        setupBackPressedCallback();
        setupCharts();
        setupTabs();
        // The first load uses the default weekly period; later loads come from the tab listener.
        loadData();
    }

    private void setupFullscreen() {
        // On API 30 and above the status and navigation bars are hidden, and an edge swipe shows
        // them only briefly. Older versions instead let the window extend past the screen bounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            );
        }
    }

    private void initializeViews() {
        headerCard = findViewById(R.id.headerCard);
        periodTabLayout = findViewById(R.id.periodTabLayout);
        periodInfoTextView = findViewById(R.id.periodInfoTextView);
        comparisonCard = findViewById(R.id.comparisonCard);
        workoutsComparisonTextView = findViewById(R.id.workoutsComparisonTextView);
        scoreComparisonTextView = findViewById(R.id.scoreComparisonTextView);
        minutesComparisonTextView = findViewById(R.id.minutesComparisonTextView);
        scoreChartCard = findViewById(R.id.scoreChartCard);
        scoreChart = findViewById(R.id.scoreChart);
        workoutsChartCard = findViewById(R.id.workoutsChartCard);
        workoutsChart = findViewById(R.id.workoutsChart);
        durationChartCard = findViewById(R.id.durationChartCard);
        durationChart = findViewById(R.id.durationChart);
        suggestionsCard = findViewById(R.id.suggestionsCard);
        suggestionsContainer = findViewById(R.id.suggestionsContainer);
        backButton = findViewById(R.id.backButton);

        // Starts the entrance animation as soon as the views are bound, before any data arrives,
        // so the cards fade in around the placeholder text.
        setupAnimations();
    }

    private void setupAnimations() {
        List<View> views = new ArrayList<>();
        views.add(headerCard);
        views.add(comparisonCard);
        views.add(scoreChartCard);
        views.add(workoutsChartCard);
        views.add(durationChartCard);
        views.add(suggestionsCard);

        // Card i waits i*100 ms and then animates for 400 ms. For example, the sixth card (i = 5)
        // starts at 500 ms and settles at 900 ms. The overshoot interpolator carries each card
        // slightly past its resting position before it returns.
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            view.setAlpha(0f);
            view.setTranslationY(50f);
            view.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(400)
                    .setStartDelay(i * 100)
                    .setInterpolator(new OvershootInterpolator())
                    .start();
        }
    }

    private void getUserInfo() {
        // The "identifier" key is preferred; "saved_username" is used only when it is missing or
        // empty. Both may be absent, and then userIdentifier stays null and no data is loaded.
        SharedPreferences prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
        userIdentifier = prefs.getString("identifier", null);
        if (userIdentifier == null || userIdentifier.isEmpty()) {
            userIdentifier = prefs.getString("saved_username", null);
        }
    }

    private void setupClickListeners() {
        // The on-screen back button and the system back gesture (see the callback below) both
        // finish with the same slide transition.
        backButton.setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
    }

    private void setupBackPressedCallback() {
        // Created enabled, so this callback always handles back while the activity is active and
        // replaces the default finish animation.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    private void setupCharts() {
        // Setup Score Chart (Line Chart)
        setupLineChart(scoreChart);

        // Setup Workouts Chart (Bar Chart)
        setupBarChart(workoutsChart);

        // Setup Duration Chart (Line Chart)
        setupLineChart(durationChart);
    }

    /**
     * Skips a null chart so that a layout without this view does not crash. The no-data text stays
     * visible until updateCharts sets data. A granularity of 1 keeps axis labels on whole x
     * values, and each whole value is an index into the day array that the label formatter reads.
     */
    private void setupLineChart(LineChart chart) {
        if (chart == null) return;

        chart.getDescription().setEnabled(false);
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(true);
        chart.setDrawGridBackground(false);
        chart.getLegend().setEnabled(false);
        chart.setBackgroundColor(Color.TRANSPARENT);
        chart.setNoDataText("در حال بارگذاری...");
        chart.setNoDataTextColor(ContextCompat.getColor(this, R.color.text_secondary));

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        xAxis.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        xAxis.setTextSize(10f);
        xAxis.setYOffset(10f);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(ContextCompat.getColor(this, R.color.divider));
        leftAxis.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        leftAxis.setTextSize(10f);
        // The y axis always starts at zero, so small values are drawn from a zero baseline instead
        // of an automatic minimum.
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    /**
     * Applies the same styling as setupLineChart to a bar chart; the two cannot share one method
     * because BarChart and LineChart are separate types with these calls on each.
     */
    private void setupBarChart(BarChart chart) {
        if (chart == null) return;

        chart.getDescription().setEnabled(false);
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(true);
        chart.setDrawGridBackground(false);
        chart.getLegend().setEnabled(false);
        chart.setBackgroundColor(Color.TRANSPARENT);
        chart.setNoDataText("در حال بارگذاری...");
        chart.setNoDataTextColor(ContextCompat.getColor(this, R.color.text_secondary));

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        xAxis.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        xAxis.setTextSize(10f);
        xAxis.setYOffset(10f);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(ContextCompat.getColor(this, R.color.divider));
        leftAxis.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        leftAxis.setTextSize(10f);
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    private void setupTabs() {
        // Only selection changes trigger a reload; reselecting the current tab does nothing.
        periodTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Sets the period before loadData, because loadChartData copies currentPeriod when
                // its request starts.
                currentPeriod = tab.getPosition() == 0 ? "weekly" : "monthly";
                periodInfoTextView.setText(currentPeriod.equals("weekly") ? "دوره هفتگی" : "دوره ماهانه");
                // Reloads both the charts and the suggestions, even though the suggestions request
                // does not include the period.
                loadData();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void loadData() {
        // Guards both requests, which would otherwise send a missing identifier.
        if (userIdentifier == null || userIdentifier.isEmpty()) {
            Log.e(TAG, "User identifier is null");
            return;
        }

        // Load chart data
        loadChartData();

        // Load suggestions
        loadSuggestions();
    }

    private void loadChartData() {
        // Network calls run off the main thread, where Android forbids them. Results reach the
        // views only through runOnUiThread. The period is kept with the request, and an answer that
        // arrives after the tab has changed is dropped.
        final String period = currentPeriod;
        // A new thread is started for each call, so fast tab switches can leave several requests
        // in flight; the period check in the UI callback keeps only the answer that matches the
        // current tab.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String urlString = BASE_URL + "get_progress_chart.php";
                Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();
                uriBuilder.appendQueryParameter("identifier", userIdentifier);
                uriBuilder.appendQueryParameter("period", period);
                // The parsing below reads "previous_period" and "comparison" as optional fields of
                // the answer, and only "current_period" as required.
                uriBuilder.appendQueryParameter("compare", "1");

                URL url = new URL(uriBuilder.build().toString());
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setUseCaches(false);

                // Any code other than 200 is ignored without a log entry, and the charts keep
                // their placeholder or their earlier data.
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    // readLine drops line breaks, so the body is rebuilt without them; JSON
                    // parsing does not depend on them.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();

                    String body = sb.toString();
                    JSONObject jsonResponse = new JSONObject(body);
                    String status = jsonResponse.optString("status", "");

                    // The status match ignores case; a missing status or any other value leaves
                    // the screen unchanged.
                    if ("success".equalsIgnoreCase(status)) {
                        runOnUiThread(() -> {
                            if (!period.equals(currentPeriod)) return;
                            // Both updates share one try block, so if updateCharts throws (for
                            // example on a missing "current_period"), the comparison figures are
                            // not updated either.
                            try {
                                updateCharts(jsonResponse);
                                updateComparison(jsonResponse);
                            } catch (Exception e) {
                                Log.e(TAG, "Error updating charts: " + e.getMessage());
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // Covers network failures, timeouts and malformed JSON; the worker thread then
                // ends with only a log entry.
                Log.e(TAG, "Error loading chart data: " + e.getMessage());
            } finally {
                // Runs on every path, including failures, so the connection is always released.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * "current_period.data" is required, and getJSONObject and getJSONArray throw if it is
     * missing. "previous_period" may be absent. All three charts receive the same arrays.
     */
    private void updateCharts(JSONObject jsonResponse) throws Exception {
        JSONObject currentPeriodObj = jsonResponse.getJSONObject("current_period");
        JSONArray data = currentPeriodObj.getJSONArray("data");
        JSONObject previousPeriod = jsonResponse.optJSONObject("previous_period");

        // Update Score Chart
        updateScoreChart(data, previousPeriod);

        // Update Workouts Chart
        updateWorkoutsChart(data, previousPeriod);

        // Update Duration Chart
        updateDurationChart(data, previousPeriod);
    }

    /**
     * Plots total_score per day, with day i of the array at x = i. Previous-period days use the
     * same index, so both lines line up by position and not by date. For example, with seven days
     * in each period, both lines span x = 0..6.
     */
    private void updateScoreChart(JSONArray data, JSONObject previousPeriod) throws Exception {
        List<Entry> entries = new ArrayList<>();
        List<Entry> previousEntries = new ArrayList<>();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat displayFormat = new SimpleDateFormat("MM/dd", Locale.getDefault());

        for (int i = 0; i < data.length(); i++) {
            JSONObject dayData = data.getJSONObject(i);
            String dateStr = dayData.getString("date");
            // A date that does not match yyyy-MM-dd throws a ParseException, which ends the whole
            // chart update and is caught in the runOnUiThread block.
            Date date = sdf.parse(dateStr);
            String formattedDate = displayFormat.format(date);

            // getInt coerces the JSON number to an int, so a fractional score is truncated before
            // it is plotted.
            float score = dayData.getInt("total_score");
            entries.add(new Entry(i, score));
        }

        // When previous_period is present but has no "data" array, getJSONArray throws and no
        // chart is updated.
        if (previousPeriod != null) {
            JSONArray prevData = previousPeriod.getJSONArray("data");
            for (int i = 0; i < prevData.length(); i++) {
                JSONObject dayData = prevData.getJSONObject(i);
                float score = dayData.getInt("total_score");
                previousEntries.add(new Entry(i, score));
            }
        }

        LineDataSet dataSet = new LineDataSet(entries, "دوره فعلی");
        dataSet.setColor(ContextCompat.getColor(this, R.color.primary_blue));
        dataSet.setLineWidth(3f);
        dataSet.setCircleColor(ContextCompat.getColor(this, R.color.primary_blue));
        dataSet.setCircleRadius(5f);
        dataSet.setDrawCircleHole(false);
        dataSet.setValueTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        dataSet.setValueTextSize(10f);
        dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        List<LineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);

        // The previous set is added only when it has entries. It is drawn thinner and in orange,
        // without value labels, so only the current values are printed on the points.
        if (!previousEntries.isEmpty()) {
            LineDataSet prevDataSet = new LineDataSet(previousEntries, "دوره قبل");
            prevDataSet.setColor(ContextCompat.getColor(this, R.color.accent_orange));
            prevDataSet.setLineWidth(2f);
            prevDataSet.setCircleColor(ContextCompat.getColor(this, R.color.accent_orange));
            prevDataSet.setCircleRadius(4f);
            prevDataSet.setDrawCircleHole(false);
            prevDataSet.setValueTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            prevDataSet.setValueTextSize(10f);
            prevDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            prevDataSet.setDrawValues(false);
            dataSets.add(prevDataSet);
        }

        // Index 0 is always the current set, and the previous set, when present, is index 1.
        LineData lineData = new LineData(dataSets.toArray(new ILineDataSet[0]));
        scoreChart.setData(lineData);

        // Set X-axis labels
        scoreChart.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                if (value >= 0 && value < data.length()) {
                    try {
                        JSONObject dayData = data.getJSONObject((int) value);
                        String dateStr = dayData.getString("date");
                        Date date = sdf.parse(dateStr);
                        return displayFormat.format(date);
                    } catch (Exception e) {
                        return "";
                    }
                }
                return "";
            }
        });

        // invalidate applies the new data at once, and animateX then reveals the lines from left
        // to right over 1.5 s.
        scoreChart.invalidate();
        scoreChart.animateX(1500, Easing.EaseInOutCubic);
    }

    /**
     * Builds bars of workout_count per day, using the same index-as-x scheme and optional previous
     * period as the score chart.
     */
    private void updateWorkoutsChart(JSONArray data, JSONObject previousPeriod) throws Exception {
        List<BarEntry> entries = new ArrayList<>();
        List<BarEntry> previousEntries = new ArrayList<>();

        for (int i = 0; i < data.length(); i++) {
            JSONObject dayData = data.getJSONObject(i);
            float count = dayData.getInt("workout_count");
            entries.add(new BarEntry(i, count));
        }

        if (previousPeriod != null) {
            JSONArray prevData = previousPeriod.getJSONArray("data");
            for (int i = 0; i < prevData.length(); i++) {
                JSONObject dayData = prevData.getJSONObject(i);
                float count = dayData.getInt("workout_count");
                previousEntries.add(new BarEntry(i, count));
            }
        }

        BarDataSet dataSet = new BarDataSet(entries, "دوره فعلی");
        dataSet.setColor(ContextCompat.getColor(this, R.color.primary_blue));
        dataSet.setValueTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        dataSet.setValueTextSize(10f);

        List<BarDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);

        if (!previousEntries.isEmpty()) {
            BarDataSet prevDataSet = new BarDataSet(previousEntries, "دوره قبل");
            prevDataSet.setColor(ContextCompat.getColor(this, R.color.accent_orange));
            prevDataSet.setValueTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            prevDataSet.setValueTextSize(10f);
            prevDataSet.setDrawValues(false);
            dataSets.add(prevDataSet);
        }

        BarData barData = new BarData(dataSets.toArray(new IBarDataSet[0]));
        // Each bar takes 0.4 of one x unit, which leaves a gap of 0.6 between neighbouring days.
        barData.setBarWidth(0.4f);
        workoutsChart.setData(barData);

        // Set X-axis labels
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat displayFormat = new SimpleDateFormat("MM/dd", Locale.getDefault());
        workoutsChart.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                if (value >= 0 && value < data.length()) {
                    try {
                        JSONObject dayData = data.getJSONObject((int) value);
                        String dateStr = dayData.getString("date");
                        Date date = sdf.parse(dateStr);
                        return displayFormat.format(date);
                    } catch (Exception e) {
                        return "";
                    }
                }
                return "";
            }
        });

        workoutsChart.invalidate();
        // Bars grow upward from zero over 1.5 s, while the two line charts animate along x.
        workoutsChart.animateY(1500, Easing.EaseInOutCubic);
    }

    /**
     * Same structure as the score chart, but it plots total_minutes, and the current line is green
     * instead of blue.
     */
    private void updateDurationChart(JSONArray data, JSONObject previousPeriod) throws Exception {
        List<Entry> entries = new ArrayList<>();
        List<Entry> previousEntries = new ArrayList<>();

        for (int i = 0; i < data.length(); i++) {
            JSONObject dayData = data.getJSONObject(i);
            float minutes = dayData.getInt("total_minutes");
            entries.add(new Entry(i, minutes));
        }

        if (previousPeriod != null) {
            JSONArray prevData = previousPeriod.getJSONArray("data");
            for (int i = 0; i < prevData.length(); i++) {
                JSONObject dayData = prevData.getJSONObject(i);
                float minutes = dayData.getInt("total_minutes");
                previousEntries.add(new Entry(i, minutes));
            }
        }

        LineDataSet dataSet = new LineDataSet(entries, "دوره فعلی");
        dataSet.setColor(ContextCompat.getColor(this, R.color.success_green));
        dataSet.setLineWidth(3f);
        dataSet.setCircleColor(ContextCompat.getColor(this, R.color.success_green));
        dataSet.setCircleRadius(5f);
        dataSet.setDrawCircleHole(false);
        dataSet.setValueTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        dataSet.setValueTextSize(10f);
        dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        List<LineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);

        if (!previousEntries.isEmpty()) {
            LineDataSet prevDataSet = new LineDataSet(previousEntries, "دوره قبل");
            prevDataSet.setColor(ContextCompat.getColor(this, R.color.accent_orange));
            prevDataSet.setLineWidth(2f);
            prevDataSet.setCircleColor(ContextCompat.getColor(this, R.color.accent_orange));
            prevDataSet.setCircleRadius(4f);
            prevDataSet.setDrawCircleHole(false);
            prevDataSet.setValueTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            prevDataSet.setValueTextSize(10f);
            prevDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            prevDataSet.setDrawValues(false);
            dataSets.add(prevDataSet);
        }

        LineData lineData = new LineData(dataSets.toArray(new ILineDataSet[0]));
        durationChart.setData(lineData);

        // Set X-axis labels
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat displayFormat = new SimpleDateFormat("MM/dd", Locale.getDefault());
        durationChart.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                if (value >= 0 && value < data.length()) {
                    try {
                        JSONObject dayData = data.getJSONObject((int) value);
                        String dateStr = dayData.getString("date");
                        Date date = sdf.parse(dateStr);
                        return displayFormat.format(date);
                    } catch (Exception e) {
                        return "";
                    }
                }
                return "";
            }
        });

        durationChart.invalidate();
        // Runs after the score and workout charts have been set, because updateCharts calls the
        // three updates in order on the UI thread.
        durationChart.animateX(1500, Easing.EaseInOutCubic);
    }

    /**
     * Each field that is missing inside "comparison" defaults to 0, so it shows "0.0%" in green
     * instead of "--". For example, -12.345 becomes "-12.3%" in red and 5 becomes "+5.0%" in
     * green.
     */
    private void updateComparison(JSONObject jsonResponse) {
        try {
            JSONObject comparison = jsonResponse.optJSONObject("comparison");
            if (comparison != null) {
                double workoutsChange = comparison.optDouble("workouts_change", 0);
                double scoreChange = comparison.optDouble("score_change", 0);
                double minutesChange = comparison.optDouble("minutes_change", 0);

                String workoutsText = formatChange(workoutsChange) + "%";
                String scoreText = formatChange(scoreChange) + "%";
                String minutesText = formatChange(minutesChange) + "%";

                workoutsComparisonTextView.setText(workoutsText);
                scoreComparisonTextView.setText(scoreText);
                minutesComparisonTextView.setText(minutesText);

                // Set colors based on change direction
                int workoutsColor = workoutsChange >= 0 ?
                        ContextCompat.getColor(this, R.color.success_green) :
                        ContextCompat.getColor(this, R.color.error_red);
                workoutsComparisonTextView.setTextColor(workoutsColor);

                int scoreColor = scoreChange >= 0 ?
                        ContextCompat.getColor(this, R.color.success_green) :
                        ContextCompat.getColor(this, R.color.error_red);
                scoreComparisonTextView.setTextColor(scoreColor);

                int minutesColor = minutesChange >= 0 ?
                        ContextCompat.getColor(this, R.color.success_green) :
                        ContextCompat.getColor(this, R.color.error_red);
                minutesComparisonTextView.setTextColor(minutesColor);
            } else {
                workoutsComparisonTextView.setText("--");
                scoreComparisonTextView.setText("--");
                minutesComparisonTextView.setText("--");
            }
        } catch (Exception e) {
            // Not reached for missing or malformed fields, because every read above uses opt
            // methods with defaults.
            Log.e(TAG, "Error updating comparison: " + e.getMessage());
        }
    }

    /**
     * Rounds to one decimal place and adds "+" only for positive values; negative values already
     * carry their minus sign from String.format. The digits and decimal separator follow the
     * device locale. For example, 3.25 becomes "+3.3" in an English locale (half-up rounding), and
     * 0 becomes "0.0".
     */
    private String formatChange(double change) {
        if (change > 0) {
            return "+" + String.format(Locale.getDefault(), "%.1f", change);
        } else {
            return String.format(Locale.getDefault(), "%.1f", change);
        }
    }

    private void loadSuggestions() {
        // Sends only the identifier and does not check the period when the answer arrives, because
        // the result does not depend on the selected tab.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String urlString = BASE_URL + "get_smart_suggestions.php";
                Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();
                uriBuilder.appendQueryParameter("identifier", userIdentifier);

                URL url = new URL(uriBuilder.build().toString());
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setUseCaches(false);

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();

                    String body = sb.toString();
                    JSONObject jsonResponse = new JSONObject(body);
                    String status = jsonResponse.optString("status", "");

                    if ("success".equalsIgnoreCase(status)) {
                        // A success answer without a "suggestions" array throws here; the error is
                        // caught and logged below, and the old list stays on screen.
                        JSONArray suggestions = jsonResponse.getJSONArray("suggestions");
                        runOnUiThread(() -> {
                            try {
                                displaySuggestions(suggestions);
                            } catch (Exception e) {
                                Log.e(TAG, "Error displaying suggestions: " + e.getMessage());
                            }
                        });
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error loading suggestions: " + e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    private void displaySuggestions(JSONArray suggestions) {
        // Clears earlier entries first, because this runs once per load and each tab change loads
        // again.
        suggestionsContainer.removeAllViews();

        // An empty array shows a single right-to-left message in place of cards.
        if (suggestions.length() == 0) {
            TextView noSuggestions = new TextView(this);
            noSuggestions.setText("هیچ پیشنهادی در حال حاضر وجود ندارد");
            noSuggestions.setTextSize(14f);
            noSuggestions.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            noSuggestions.setPadding(16, 16, 16, 16);
            noSuggestions.setTextDirection(View.TEXT_DIRECTION_RTL);
            suggestionsContainer.addView(noSuggestions);
            return;
        }

        // Each entry has its own try block, so a malformed entry is logged and skipped while the
        // others are still shown.
        for (int i = 0; i < suggestions.length(); i++) {
            try {
                JSONObject suggestion = suggestions.getJSONObject(i);
                View suggestionView = LayoutInflater.from(this).inflate(R.layout.item_suggestion, suggestionsContainer, false);

                TextView iconTextView = suggestionView.findViewById(R.id.suggestionIcon);
                TextView titleTextView = suggestionView.findViewById(R.id.suggestionTitle);
                TextView messageTextView = suggestionView.findViewById(R.id.suggestionMessage);

                // Missing fields fall back to a light-bulb icon and an empty title and message, so
                // a card still appears.
                iconTextView.setText(suggestion.optString("icon", "💡"));
                titleTextView.setText(suggestion.optString("title", ""));
                messageTextView.setText(suggestion.optString("message", ""));

                // Set color based on priority
                String priority = suggestion.optString("priority", "low");
                int bgColor;
                if (priority.equals("high")) {
                    bgColor = ContextCompat.getColor(this, R.color.error_red);
                } else if (priority.equals("medium")) {
                    bgColor = ContextCompat.getColor(this, R.color.accent_orange);
                } else {
                    bgColor = ContextCompat.getColor(this, R.color.primary_blue);
                }
                suggestionView.setBackgroundTintList(ColorStateList.valueOf(bgColor));

                // Set click listener for action
                String action = suggestion.optString("action", "");
                suggestionView.setOnClickListener(v -> handleSuggestionAction(action));

                suggestionsContainer.addView(suggestionView);

                // Animate appearance
                suggestionView.setAlpha(0f);
                // The starting state is set right after the view is added, before the first frame
                // is drawn, so the card does not appear at full opacity first.
                suggestionView.setTranslationY(20f);
                suggestionView.animate()
                        .alpha(1f)
                        .translationY(0f)
                        .setDuration(300)
                        .setStartDelay(i * 100)
                        .start();

            } catch (Exception e) {
                Log.e(TAG, "Error displaying suggestion: " + e.getMessage());
            }
        }
    }

    /**
     * Opens a new screen on top of this one for the three navigation actions. Empty or unknown
     * action strings match no case and do nothing.
     */
    private void handleSuggestionAction(String action) {
        switch (action) {
            case "start_workout":
                Intent intent = new Intent(this, GameBasedWorkoutListActivity.class);
                startActivity(intent);
                break;
            case "view_ranking":
                Intent rankingIntent = new Intent(this, RankingActivity.class);
                startActivity(rankingIntent);
                break;
            case "view_badges":
                Intent badgesIntent = new Intent(this, BadgesActivity.class);
                startActivity(badgesIntent);
                break;
            // No navigation is needed for this action, because this screen already shows the
            // stats.
            case "view_stats":
                // Already in dashboard
                break;
        }
    }
}
