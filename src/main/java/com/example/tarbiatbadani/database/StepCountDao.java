/*
 * Room queries over step_counts keyed by the text date column. BETWEEN and ORDER BY compare the
 * strings as text, so ranges and order are chronological only if dates are stored in a sortable
 * form such as yyyy-MM-dd.
 */
package com.example.tarbiatbadani.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface StepCountDao {
    /**
     * Room returns null when no row has this date. With several rows for one date, any one of them
     * may be returned.
     */
    @Query("SELECT * FROM step_counts WHERE date = :date LIMIT 1")
    StepCountEntity getByDate(String date);

    @Query("SELECT * FROM step_counts WHERE date BETWEEN :startDate AND :endDate ORDER BY date")
    List<StepCountEntity> getByDateRange(String startDate, String endDate);

    @Insert
    void insert(StepCountEntity entity);

    /**
     * Room matches the row to update by its primary key id, so the entity must carry the id it was
     * loaded with.
     */
    @Update
    void update(StepCountEntity entity);

    /**
     * SUM, AVG and MAX yield SQL NULL for an empty range, which is why these return boxed types
     * that callers must null-check.
     */
    @Query("SELECT SUM(steps) FROM step_counts WHERE date BETWEEN :startDate AND :endDate")
    Long getTotalSteps(String startDate, String endDate);

    @Query("SELECT AVG(steps) FROM step_counts WHERE date BETWEEN :startDate AND :endDate")
    Double getAverageSteps(String startDate, String endDate);

    @Query("SELECT MAX(steps) FROM step_counts WHERE date BETWEEN :startDate AND :endDate")
    Long getMaxSteps(String startDate, String endDate);
}
