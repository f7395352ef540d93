/*
 * Stores one step total per calendar day through a DAO and reads it back for today, the last 7
 * days, the last 30 days and about the last year. Every database call is queued on one background
 * thread, so work from one instance runs in the order it was submitted and never overlaps. Results
 * come back through listener callbacks that run on that background thread, not the caller's, so
 * callers that touch views must switch threads themselves. Days are keyed by "yyyy-MM-dd" strings,
 * and every range query ends at today's key.
 */
package com.example.tarbiatbadani;

import android.content.Context;
import android.util.Log;

import com.example.tarbiatbadani.database.AppDatabase;
import com.example.tarbiatbadani.database.StepCountDao;
import com.example.tarbiatbadani.database.StepCountEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StepStatsRepository {

    private StepCountDao stepCountDao;
    /**
     * One worker thread keeps the read-then-write in saveSteps in order, so two saves for the same
     * date queued here cannot both find no row and insert twice.
     */
    private ExecutorService executorService;
    /**
     * Formats the day keys; only the executor's single thread uses it inside tasks, which matters
     * because SimpleDateFormat is not thread-safe.
     */
    private SimpleDateFormat dateFormat;

    public StepStatsRepository(Context context) {
        try {
            AppDatabase db = AppDatabase.getDatabase(context);
            stepCountDao = db.stepCountDao();
            executorService = Executors.newSingleThreadExecutor();
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        } catch (Exception e) {
            Log.e("StepStatsRepository", "Error initializing repository: " + e.getMessage(), e);
            // Construction fails outright rather than leaving a half-built repository, so the DAO
            // and executor are set whenever an instance exists.
            throw new RuntimeException("Failed to initialize StepStatsRepository", e);
        }
    }

    /**
     * Save step count for the given date
     */
    public void saveSteps(long steps, String date) {
        // The caller gets no completion signal, and a failure is only logged.
        executorService.execute(() -> {
            try {
                // Try to get existing entry for this date
                StepCountEntity existing = stepCountDao.getByDate(date);
                
                long currentTimestamp = System.currentTimeMillis();
                // A new formatter is made for each save because this pattern includes the time of
                // day and stays local to the task.
                String createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        .format(new Date());
                
                // The stored value is replaced, not added to, so callers pass the day's running
                // total; timestamp and createdAt are refreshed on every save.
                if (existing != null) {
                    // Update existing
                    existing.steps = steps;
                    existing.timestamp = currentTimestamp;
                    existing.createdAt = createdAt;
                    stepCountDao.update(existing);
                } else {
                    // Insert new
                    StepCountEntity entity = new StepCountEntity(steps, date, currentTimestamp, createdAt);
                    stepCountDao.insert(entity);
                }
            } catch (Exception e) {
                // The save is dropped after logging, and nothing reaches the caller.
                Log.e("StepStatsRepository", "Error saving steps: " + e.getMessage());
            }
        });
    }

    /**
     * Get step count for today
     */
    public void getTodaySteps(OnStepsLoadedListener listener) {
        executorService.execute(() -> {
            String today = dateFormat.format(new Date());
            StepCountEntity entity = stepCountDao.getByDate(today);
            // A day with no row reads as 0 steps.
            long steps = (entity != null) ? entity.steps : 0;
            listener.onLoaded(steps);
        });
    }

    /**
     * Get weekly step counts (last 7 days)
     */
    public void getWeeklySteps(OnWeeklyStepsLoadedListener listener) {
        // On this path the listener is called on the caller's own thread, unlike the queued path.
        if (executorService == null || stepCountDao == null) {
            // Return empty list if database not initialized
            listener.onLoaded(new ArrayList<StepCountEntity>());
            return;
        }
        executorService.execute(() -> {
            try {
                Calendar calendar = Calendar.getInstance();
                // Going back 6 days makes start and end span seven dates counting today; for
                // example, on the 10th the range runs from the 4th to the 10th.
                calendar.add(Calendar.DAY_OF_YEAR, -6);
                String startDate = dateFormat.format(calendar.getTime());
                String endDate = dateFormat.format(new Date());
                
                List<StepCountEntity> data = stepCountDao.getByDateRange(startDate, endDate);
                if (listener != null) {
                    // A null result from the DAO becomes an empty list, so the listener is never
                    // handed null.
                    listener.onLoaded(data != null ? data : new ArrayList<StepCountEntity>());
                }
            } catch (Exception e) {
                Log.e("StepStatsRepository", "Error loading weekly steps: " + e.getMessage(), e);
                if (listener != null) {
                    listener.onLoaded(new ArrayList<StepCountEntity>());
                }
            }
        });
    }

    /**
     * Get monthly step counts (last 30 days)
     */
    public void getMonthlySteps(OnMonthlyStepsLoadedListener listener) {
        if (executorService == null || stepCountDao == null) {
            // Return empty list if database not initialized
            listener.onLoaded(new ArrayList<StepCountEntity>());
            return;
        }
        executorService.execute(() -> {
            try {
                Calendar calendar = Calendar.getInstance();
                // Going back 29 days gives thirty dates counting today.
                calendar.add(Calendar.DAY_OF_YEAR, -29);
                String startDate = dateFormat.format(calendar.getTime());
                String endDate = dateFormat.format(new Date());
                
                List<StepCountEntity> data = stepCountDao.getByDateRange(startDate, endDate);
                if (listener != null) {
                    listener.onLoaded(data != null ? data : new ArrayList<StepCountEntity>());
                }
            } catch (Exception e) {
                Log.e("StepStatsRepository", "Error loading monthly steps: " + e.getMessage(), e);
                if (listener != null) {
                    listener.onLoaded(new ArrayList<StepCountEntity>());
                }
            }
        });
    }

    /**
     * Get yearly statistics
     */
    public void getYearlyStats(OnYearlyStatsLoadedListener listener) {
        executorService.execute(() -> {
            Calendar calendar = Calendar.getInstance();
            // Steps back eleven calendar months on the same day of the month, so on the 15th the
            // range starts on the 15th eleven months earlier and covers the current month plus the
            // eleven before it.
            calendar.add(Calendar.MONTH, -11);
            String startDate = dateFormat.format(calendar.getTime());
            String endDate = dateFormat.format(new Date());
            
            List<StepCountEntity> data = stepCountDao.getByDateRange(startDate, endDate);
            // Total, average and maximum are separate queries over the same range; a null from any
            // of them is passed on as 0.
            Long total = stepCountDao.getTotalSteps(startDate, endDate);
            Double average = stepCountDao.getAverageSteps(startDate, endDate);
            Long max = stepCountDao.getMaxSteps(startDate, endDate);
            
            listener.onLoaded(data, 
                total != null ? total : 0,
                average != null ? average : 0.0,
                max != null ? max : 0);
        });
    }


    // Callback interfaces
    public interface OnStepsLoadedListener {
        /**
         * Called once for each request, on the executor thread.
         */
        void onLoaded(long steps);
    }

    public interface OnWeeklyStepsLoadedListener {
        void onLoaded(List<StepCountEntity> steps);
    }

    public interface OnMonthlyStepsLoadedListener {
        void onLoaded(List<StepCountEntity> steps);
    }

    public interface OnYearlyStatsLoadedListener {
        /**
         * Receives the range's rows together with their total, average and maximum step counts,
         * each 0 when its query gave null.
         */
        void onLoaded(List<StepCountEntity> steps, long total, double average, long max);
    }
}
