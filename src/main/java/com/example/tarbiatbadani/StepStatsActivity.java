/*
 * Shows the step history of the last 7 or 30 days as a line chart plus total, average and maximum
 * figures. onCreate finds the views, creates the repository, wires the back handlers, adds the two
 * tabs and starts the entry animations. Selecting a tab asks the repository for that period's
 * records. Its callback moves to the UI thread and redraws the chart and the stats. The chart
 * always plots one point per calendar day up to today, with zero for days without a record, while
 * the stats use only the records returned. View fields may be null and each method checks before
 * use.
 */
package com.example.tarbiatbadani;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.example.tarbiatbadani.database.StepCountEntity;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StepStatsActivity extends AppCompatActivity {
    private TabLayout tabLayout;
    private LineChart lineChart;
    private StepStatsRepository repository;
    private TextView totalStepsTextView, averageStepsTextView, maxStepsTextView;
    private MaterialButton backButton;
    /**
     * Positions match the order the tabs are added in setupTabs; any position other than 0 loads
     * the monthly data.
     */
    private static final int TAB_WEEKLY = 0;
    private static final int TAB_MONTHLY = 1;
    private View headerCard, totalCard, averageCard, maxCard, chartCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup is logged and the activity finishes rather than staying
        // half-built.
        try {
            setContentView(R.layout.activity_step_stats);
            setupFullscreen();
            initializeViews();
            // The repository must exist before setupTabs, because setupTabs starts the first
            // weekly load at once.
            repository = new StepStatsRepository(this);
            setupClickListeners();
       
            setupBackPressedCallback();
            // Runs after initializeViews and the repository creation so that loadWeeklyData finds
            // both the text views and the repository non-null.
            setupTabs();
            setupAnimations();
        } catch (Exception e) {
            Log.e("StepStatsActivity", "Error in onCreate: " + e.getMessage(), e);
            finish();
        }
    }

    private void setupFullscreen() {
        // On API 30 and above both system bars are hidden and a swipe shows them briefly. Older
        // versions only set FLAG_LAYOUT_NO_LIMITS, so the window may lay out past the screen
        // bounds.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            android.view.WindowInsetsController windowInsetsController = getWindow().getInsetsController();
            if (windowInsetsController != null) {
                windowInsetsController.hide(android.view.WindowInsets.Type.statusBars() | android.view.WindowInsets.Type.navigationBars());
                windowInsetsController.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            );
        }
    }


    /**
     * Each lookup may return null if the layout lacks that id, and every later use checks for
     * this. An exception here is logged and not rethrown, so onCreate goes on with whatever fields
     * were set.
     */
    private void initializeViews() {
        try {
            // کارت‌ها
            headerCard = findViewById(R.id.headerCard);
            tabLayout = findViewById(R.id.tabLayout);
            lineChart = findViewById(R.id.lineChart);
            totalStepsTextView = findViewById(R.id.totalStepsTextView);
            averageStepsTextView = findViewById(R.id.averageStepsTextView);
            maxStepsTextView = findViewById(R.id.maxStepsTextView);
            backButton = findViewById(R.id.backButton);
            
            // کارت‌های آمار
            totalCard = findViewById(R.id.totalCard);
            averageCard = findViewById(R.id.averageCard);
            maxCard = findViewById(R.id.maxCard);
            
            // کارت نمودار
            chartCard = findViewById(R.id.chartCard);
            
            // Only static chart styling happens here; points and x-axis labels are set later in
            // updateChart.
            if (lineChart != null) {
                setupChart();
            }
        } catch (Exception e) {
            Log.e("StepStatsActivity", "Error initializing views: " + e.getMessage(), e);
        }
    }
    
    /**
     * The views start hidden and move to their resting state in a staggered order. The header
     * starts at 0 ms, the tabs at 150, the total card at 250, the average card at 350, the max
     * card at 450, the chart at 550 and the back button at 700. It must run after initializeViews,
     * since it reads the view fields.
     */
    private void setupAnimations() {
        // انیمیشن هدر
        if (headerCard != null) {
            headerCard.setAlpha(0f);
            headerCard.setTranslationY(-50f);
            headerCard.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(600)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
        
        // انیمیشن تب‌ها
        if (tabLayout != null) {
            tabLayout.setAlpha(0f);
            tabLayout.setTranslationY(20f);
            tabLayout.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(500)
                    .setStartDelay(150)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
        
        // انیمیشن کارت‌های آمار با تأخیر
        if (totalCard != null) {
            totalCard.setAlpha(0f);
            totalCard.setScaleX(0.8f);
            totalCard.setScaleY(0.8f);
            totalCard.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(500)
                    .setStartDelay(250)
                    .setInterpolator(new OvershootInterpolator(1.2f))
                    .start();
        }
        
        // This card uses the same scale-in as the total card, started 100 ms later for the cascade
        // effect.
        if (averageCard != null) {
            averageCard.setAlpha(0f);
            averageCard.setScaleX(0.8f);
            averageCard.setScaleY(0.8f);
            averageCard.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(500)
                    .setStartDelay(350)
                    .setInterpolator(new OvershootInterpolator(1.2f))
                    .start();
        }
        
        // This card slides in from 50 px to the right instead of scaling.
        if (maxCard != null) {
            maxCard.setAlpha(0f);
            maxCard.setTranslationX(50f);
            maxCard.animate()
                    .alpha(1f)
                    .translationX(0f)
                    .setDuration(600)
                    .setStartDelay(450)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
        
        // انیمیشن نمودار
        if (chartCard != null) {
            chartCard.setAlpha(0f);
            chartCard.setTranslationY(50f);
            chartCard.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(700)
                    .setStartDelay(550)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
        
        // انیمیشن دکمه بازگشت
        if (backButton != null) {
            backButton.setAlpha(0f);
            backButton.animate()
                    .alpha(1f)
                    .setDuration(400)
                    .setStartDelay(700)
                    .start();
        }
    }

    private void setupChart() {
        try {
            // This guard repeats the caller's null check, so the method also holds if it is called
            // from elsewhere.
            if (lineChart == null) return;

            // تنظیمات نمودار
        lineChart.getDescription().setEnabled(false);
        lineChart.setTouchEnabled(true);
        lineChart.setDragEnabled(true);
        lineChart.setScaleEnabled(true);
        lineChart.setPinchZoom(true);
        lineChart.setDrawGridBackground(false);
        lineChart.getLegend().setEnabled(false);
            lineChart.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            lineChart.setNoDataText("داده‌ای برای نمایش وجود ندارد");
            lineChart.setNoDataTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        
        // تنظیمات محور x
            XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
            xAxis.setGranularity(1f);
            // The count is not forced (false), so the library may show fewer labels. With 30 daily
            // points, only some days get a label.
            xAxis.setLabelCount(7, false);
            try {
                // If the theme colour cannot be resolved, grey is used instead and the 11f text
                // size is skipped.
                xAxis.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
                xAxis.setTextSize(11f);
            } catch (Exception e) {
                xAxis.setTextColor(android.graphics.Color.GRAY);
            }
            xAxis.setYOffset(8);
        
        // تنظیمات محور y
            YAxis leftAxis = lineChart.getAxisLeft();
            leftAxis.setDrawGridLines(true);
            leftAxis.setGridColor(android.graphics.Color.parseColor("#E0E0E0"));
        leftAxis.setGridLineWidth(1f);
            // A granularity of 1000 keeps y-axis labels at least 1000 steps apart, so small ranges
            // do not get crowded fractional ticks.
            leftAxis.setGranularity(1000f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setDrawZeroLine(true);
            try {
                leftAxis.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
                leftAxis.setTextSize(11f);
            } catch (Exception e) {
                leftAxis.setTextColor(android.graphics.Color.GRAY);
            }
            // Values of 1000 or more are shown in thousands with one decimal. For example 2500
            // becomes "2.5k" and 1000 becomes "1.0k", while 999 stays "999".
            leftAxis.setValueFormatter(new com.github.mikephil.charting.formatter.ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    if (value >= 1000) {
                        return String.format(Locale.getDefault(), "%.1fk", value / 1000);
                    }
                    return String.format(Locale.getDefault(), "%.0f", value);
                }
            });

            YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setEnabled(false);
        } catch (Exception e) {
            Log.e("StepStatsActivity", "Error setting up chart: " + e.getMessage(), e);
        }
    }

    /**
     * The tabs are added before the listener is registered, so selecting the first tab fires no
     * event. For that reason the weekly load is started directly at the end.
     */
    private void setupTabs() {
        if (tabLayout == null) return;
        
        try {
            tabLayout.addTab(tabLayout.newTab().setText("هفتگی"));
            tabLayout.addTab(tabLayout.newTab().setText("ماهیانه"));

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if (tab.getPosition() == TAB_WEEKLY) {
                        loadWeeklyData();
                    } else {
                        loadMonthlyData();
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });

            // Load initial data
            loadWeeklyData();
        } catch (Exception e) {
            Log.e("StepStatsActivity", "Error setting up tabs: " + e.getMessage(), e);
        }
    }

    private void loadWeeklyData() {
        // The method does nothing unless both the repository and the total text view exist,
        // because the total view carries the loading and error messages.
        if (repository == null || totalStepsTextView == null) return;
        
        // A placeholder is shown and the other figures are cleared before the asynchronous
        // request. A null result never replaces the loading text.
        totalStepsTextView.setText("در حال بارگذاری...");
        if (averageStepsTextView != null) averageStepsTextView.setText("");
        if (maxStepsTextView != null) maxStepsTextView.setText("");
        
        try {
        repository.getWeeklySteps(new StepStatsRepository.OnWeeklyStepsLoadedListener() {
            @Override
            public void onLoaded(List<StepCountEntity> weeklySteps) {
                if (weeklySteps != null) {
                    // The callback may arrive off the main thread, so the chart and text updates
                    // are posted to the UI thread.
                    runOnUiThread(() -> {
                        try {
                            updateChart(weeklySteps, true);
                            updateStats(weeklySteps);
                        } catch (Exception e) {
                            Log.e("StepStatsActivity", "Error updating chart: " + e.getMessage(), e);
                        }
                    });
                }
            }
        });
        } catch (Exception e) {
            Log.e("StepStatsActivity", "Error loading weekly data: " + e.getMessage(), e);
            // This branch only catches failures thrown while starting the request, not failures
            // inside the callback.
            runOnUiThread(() -> {
                if (totalStepsTextView != null) {
                    totalStepsTextView.setText("خطا در بارگذاری");
                }
            });
        }
    }

    private void loadMonthlyData() {
        if (repository == null || totalStepsTextView == null) return;
        
        totalStepsTextView.setText("در حال بارگذاری...");
        if (averageStepsTextView != null) averageStepsTextView.setText("");
        if (maxStepsTextView != null) maxStepsTextView.setText("");
        
        try {
        repository.getMonthlySteps(new StepStatsRepository.OnMonthlyStepsLoadedListener() {
            @Override
            public void onLoaded(List<StepCountEntity> monthlySteps) {
                if (monthlySteps != null) {
                    runOnUiThread(() -> {
                        try {
                            updateChart(monthlySteps, false);
                            updateStats(monthlySteps);
                        } catch (Exception e) {
                            Log.e("StepStatsActivity", "Error updating chart: " + e.getMessage(), e);
                        }
                    });
                }
            }
        });
        } catch (Exception e) {
            Log.e("StepStatsActivity", "Error loading monthly data: " + e.getMessage(), e);
            runOnUiThread(() -> {
                if (totalStepsTextView != null) {
                    totalStepsTextView.setText("خطا در بارگذاری");
                }
            });
        }
    }

    /**
     * A list that is null or empty clears the chart, so its no-data text shows. Otherwise the
     * method plots a fixed window of days ending today, in oldest-to-newest order.
     */
    private void updateChart(List<StepCountEntity> steps, boolean isWeekly) {
        if (lineChart == null) return;
        
        if (steps == null || steps.isEmpty()) {
            lineChart.clear();
            lineChart.invalidate();
            return;
        }

        try {
        ArrayList<Entry> entries = new ArrayList<>();
        final ArrayList<String> labels = new ArrayList<>();
        
        // Weekly labels are abbreviated weekday names and monthly labels are two-digit day
        // numbers.
        SimpleDateFormat dayFormat = isWeekly ? new SimpleDateFormat("E", Locale.getDefault()) : new SimpleDateFormat("dd", Locale.getDefault());
        
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        // ایجاد لیست برای تمام روزهای 7 یا 30 روز اخیر
        int daysCount = isWeekly ? 7 : 30;
        // With 7 days, i runs from 6 to 0. The first entry is six days ago at x=0 and the last is
        // today at x=6. The calendar is reset to now on every pass, so each offset counts from
        // today rather than piling up.
        for (int i = daysCount - 1; i >= 0; i--) {
                calendar.setTime(new Date());
            calendar.add(Calendar.DAY_OF_YEAR, -i);
            String dateStr = sourceFormat.format(calendar.getTime());
            
            // پیدا کردن داده برای این روز
            long stepCount = 0;
            // Records are matched by their yyyy-MM-dd date string and the first match wins.
            // Records whose date lies outside the window are not plotted.
            for (StepCountEntity step : steps) {
                if (step.date.equals(dateStr)) {
                    stepCount = step.steps;
                    break;
                }
            }

            // اگر داده‌ای وجود نداشت، همچنان یک نقطه صفر اضافه می‌کنیم
            entries.add(new Entry(entries.size(), stepCount));
            labels.add(dayFormat.format(calendar.getTime()));
        }

        LineDataSet dataSet = new LineDataSet(entries, "قدم‌ها");
        
            // استفاده از رنگ‌های تم با fallback
            try {
                // If the theme colours cannot be resolved, the hard-coded blue, light blue and
                // black below are used instead.
                int primaryBlue = ContextCompat.getColor(this, R.color.primary_blue);
                int primaryLight = ContextCompat.getColor(this, R.color.primary_light);
                dataSet.setColor(primaryBlue);
                dataSet.setCircleColor(primaryBlue);
                dataSet.setFillColor(primaryLight);
                dataSet.setValueTextColor(ContextCompat.getColor(this, R.color.text_primary));
            } catch (Exception e) {
                // Fallback colors
                dataSet.setColor(android.graphics.Color.parseColor("#1E3A8A"));
                dataSet.setCircleColor(android.graphics.Color.parseColor("#1E3A8A"));
                dataSet.setFillColor(android.graphics.Color.parseColor("#E3F2FD"));
                dataSet.setValueTextColor(android.graphics.Color.BLACK);
            }
            
        dataSet.setLineWidth(4f);
        dataSet.setCircleRadius(6f);
        dataSet.setCircleHoleRadius(3f);
        dataSet.setDrawCircleHole(true);
        dataSet.setDrawFilled(true);
            // A fill alpha of 80 out of 255 keeps the area under the curve translucent.
            dataSet.setFillAlpha(80);
            dataSet.setValueTextSize(11f);
        dataSet.setDrawValues(true);
            dataSet.setValueFormatter(new com.github.mikephil.charting.formatter.ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    return String.format(Locale.getDefault(), "%.0f", value);
                }
            });
        // The line is smoothed with gentle bezier curves between daily points.
        dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        dataSet.setCubicIntensity(0.2f);

        LineData lineData = new LineData(dataSet);

            lineChart.setData(lineData);

            // تنظیم نمایش محور x با labels
            XAxis xAxis = lineChart.getXAxis();
            // A new formatter holding this call's labels replaces the previous one on each update.
            // Axis values are cut to an int index, and an index outside 0 to size-1 gives an empty
            // label.
            xAxis.setValueFormatter(new com.github.mikephil.charting.formatter.ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                int index = (int) value;
                    try {
                        if (index >= 0 && index < labels.size()) {
                            return labels.get(index);
                        }
                    } catch (Exception e) {
                        Log.e("StepStatsActivity", "Error formatting value: " + e.getMessage());
                    }
                return "";
            }
        });

        lineChart.invalidate();
            
            // انیمیشن نمودار
            lineChart.animateX(1500, com.github.mikephil.charting.animation.Easing.EaseInOutCubic);
            
            // انیمیشن نمودار
            if (chartCard != null) {
                // The chart card does a short pop from 95% back to full size to signal that new
                // data arrived.
                chartCard.setScaleX(0.95f);
                chartCard.setScaleY(0.95f);
                chartCard.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(300)
                        .setInterpolator(new OvershootInterpolator())
                        .start();
            }
        } catch (Exception e) {
            // A failure part-way through clears the chart, so no mix of old and new data stays on
            // screen.
            Log.e("StepStatsActivity", "Error updating chart: " + e.getMessage(), e);
            if (lineChart != null) {
                lineChart.clear();
                lineChart.invalidate();
            }
        }
    }

    /**
     * The figures cover only the records returned, not the zero-filled chart days. For example,
     * records of 4000, 6000 and 8000 on a weekly tab give a total of 18,000, an average of 6,000
     * (not 18,000 ÷ 7) and a max of 8,000.
     */
    private void updateStats(List<StepCountEntity> steps) {
        try {
            if (steps == null || steps.isEmpty()) {
                animateTextUpdate(totalStepsTextView, "0");
                animateTextUpdate(averageStepsTextView, "0");
                animateTextUpdate(maxStepsTextView, "0");
                return;
            }
            
        long total = 0;
        // Max starts at 0, so a list whose counts are all zero or below shows 0.
        long max = 0;

        for (StepCountEntity step : steps) {
                // Null elements add nothing to the total, but they still count in the divisor
                // below and so lower the average.
                if (step != null) {
            total += step.steps;
            if (step.steps > max) {
                max = step.steps;
            }
                }
        }

            // The size is always above zero here because an empty list returned earlier; the 0
            // branch is never taken.
            double average = steps.size() > 0 ? (double) total / steps.size() : 0;

            // انیمیشن به‌روزرسانی آمار
            animateTextUpdate(totalStepsTextView, String.format(Locale.getDefault(), "%,d", total));
            animateTextUpdate(averageStepsTextView, String.format(Locale.getDefault(), "%,.0f", average));
            animateTextUpdate(maxStepsTextView, String.format(Locale.getDefault(), "%,d", max));
            
            // انیمیشن کارت‌ها
            animateCardBounce(totalCard);
            animateCardBounce(averageCard);
            animateCardBounce(maxCard);
        } catch (Exception e) {
            Log.e("StepStatsActivity", "Error updating stats: " + e.getMessage(), e);
        }
    }
    
    /**
     * The text dims to 30% alpha over 200 ms and then comes back over 300 ms. A null view is
     * ignored.
     */
    private void animateTextUpdate(TextView textView, String newText) {
        if (textView == null) return;
        
        // انیمیشن fade out
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(textView, "alpha", 1f, 0.3f);
        fadeOut.setDuration(200);
        
        // انیمیشن fade in
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(textView, "alpha", 0.3f, 1f);
        fadeIn.setDuration(300);
        
        // The text is swapped when the fade-in starts, when the view is at its dimmest, so the
        // change is hidden.
        fadeIn.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(android.animation.Animator animation) {
                textView.setText(newText);
            }
        });
        
        android.animation.AnimatorSet animatorSet = new android.animation.AnimatorSet();
        animatorSet.playSequentially(fadeOut, fadeIn);
        animatorSet.start();
    }
    
    private void animateCardBounce(View card) {
        if (card == null) return;
        
        // The scale goes 1 to 1.05 and back to 1, with X and Y together over 400 ms.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(card, "scaleX", 1f, 1.05f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(card, "scaleY", 1f, 1.05f, 1f);
        
        android.animation.AnimatorSet bounceSet = new android.animation.AnimatorSet();
        bounceSet.playTogether(scaleX, scaleY);
        bounceSet.setDuration(400);
        bounceSet.setInterpolator(new OvershootInterpolator(1.5f));
        bounceSet.start();
    }

    private void setupClickListeners() {
        if (backButton != null) {
            // The bounce is started but finish() follows at once, so the activity closes while it
            // runs. If anything throws, the activity still finishes without the custom transition.
            backButton.setOnClickListener(v -> {
                try {
                    // انیمیشن دکمه بازگشت
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(backButton, "scaleX", 1f, 1.05f, 1f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(backButton, "scaleY", 1f, 1.05f, 1f);
                    
                    android.animation.AnimatorSet bounceSet = new android.animation.AnimatorSet();
                    bounceSet.playTogether(scaleX, scaleY);
                    bounceSet.setDuration(200);
                    bounceSet.start();
                    
                    finish();
                    // The slide animations replace the default close transition, matching the
                    // system back handling below.
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                } catch (Exception e) {
                    Log.e("StepStatsActivity", "Error in back button: " + e.getMessage(), e);
                    finish();
                }
            });
        }
    }
    
    private void setupBackPressedCallback() {
        // مدیریت دکمه بازگشت سیستمی
        androidx.activity.OnBackPressedCallback callback = new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
}
