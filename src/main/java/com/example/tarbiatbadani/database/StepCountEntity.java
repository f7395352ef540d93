/*
 * Row type of the step_counts table. It holds a step total, a text date that the DAO queries
 * filter and sort on, a numeric timestamp and a creation text. The id is generated by Room on
 * insert.
 */
package com.example.tarbiatbadani.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "step_counts")
public class StepCountEntity {
    /**
     * The constructor leaves id at 0, which Room treats as unset and replaces with a generated key
     * on insert.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long steps;
    public String date;
    public long timestamp;
    public String createdAt;

    public StepCountEntity(long steps, String date, long timestamp, String createdAt) {
        this.steps = steps;
        this.date = date;
        this.timestamp = timestamp;
        this.createdAt = createdAt;
    }
}
