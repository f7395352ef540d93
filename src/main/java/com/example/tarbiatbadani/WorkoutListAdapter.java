/*
 * Shows a list of game-based workouts as cards in a RecyclerView and reports which workout the
 * user chose to start. The adapter inflates one card layout per holder, and each bind fills its
 * text views from a GameBasedWorkout and attaches fresh click handlers. A tap on the start button
 * plays a pulse animation and passes that workout to the OnWorkoutClickListener given to the
 * constructor. A tap elsewhere on the card only animates it.
 */
package com.example.tarbiatbadani;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.List;

/**
 * RecyclerView adapter for displaying workout cards
 */
public class WorkoutListAdapter extends RecyclerView.Adapter<WorkoutListAdapter.WorkoutViewHolder> {
    /**
     * Held by reference, so a later change to this list shows up only after the adapter is told
     * its data changed.
     */
    private List<GameBasedWorkout> workouts;
    private OnWorkoutClickListener listener;

    /**
     * Called only from the start button's handler; card taps never reach it.
     */
    public interface OnWorkoutClickListener {
        void onWorkoutClick(GameBasedWorkout workout);
    }

    public WorkoutListAdapter(List<GameBasedWorkout> workouts, OnWorkoutClickListener listener) {
        this.workouts = workouts;
        this.listener = listener;
    }

    @NonNull
    @Override
    public WorkoutViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to its parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_workout_card, parent, false);
        return new WorkoutViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WorkoutViewHolder holder, int position) {
        GameBasedWorkout workout = workouts.get(position);
        holder.bind(workout, listener);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero items, so onBindViewHolder is never called and workouts.get is
        // never reached.
        return workouts != null ? workouts.size() : 0;
    }

    static class WorkoutViewHolder extends RecyclerView.ViewHolder {
        private CardView workoutCard;
        private TextView workoutNameTextView;
        private TextView workoutDurationTextView;
        private TextView workoutIntensityTextView;
        private TextView workoutDescriptionTextView;
        private TextView gamificationTextView;
        private MaterialButton startButton;

        /**
         * Views are looked up once per holder and reused on every bind; each id must exist in
         * item_workout_card or bind will fail on a null field.
         */
        public WorkoutViewHolder(@NonNull View itemView) {
            super(itemView);
            workoutCard = itemView.findViewById(R.id.workoutCard);
            workoutNameTextView = itemView.findViewById(R.id.workoutNameTextView);
            workoutDurationTextView = itemView.findViewById(R.id.workoutDurationTextView);
            workoutIntensityTextView = itemView.findViewById(R.id.workoutIntensityTextView);
            workoutDescriptionTextView = itemView.findViewById(R.id.workoutDescriptionTextView);
            gamificationTextView = itemView.findViewById(R.id.gamificationTextView);
            startButton = itemView.findViewById(R.id.startButton);
        }

        public void bind(GameBasedWorkout workout, OnWorkoutClickListener listener) {
            workoutNameTextView.setText(workout.getName());
            // The number is joined to a unit suffix, so a duration of 15 shows "15" followed by
            // the unit.
            workoutDurationTextView.setText(workout.getDuration() + " دقیقه");
            
            // Map intensity to Persian
            String intensityText = "شدت: ";
            // Only the exact lowercase values low, medium and high add a word, and any other value
            // leaves just the prefix before the RPE range.
            switch (workout.getIntensity()) {
                case "low":
                    intensityText += "کم";
                    break;
                case "medium":
                    intensityText += "متوسط";
                    break;
                case "high":
                    intensityText += "زیاد";
                    break;
            }
            // With rpeMin 3 and rpeMax 5 this appends " (3-5 RPE)".
            intensityText += " (" + workout.getRpeMin() + "-" + workout.getRpeMax() + " RPE)";
            workoutIntensityTextView.setText(intensityText);
            
            workoutDescriptionTextView.setText(workout.getDescription());
            gamificationTextView.setText("🎮 " + workout.getGamificationFeature());
            
            // Holders are recycled, so both listeners are replaced on each bind and the lambdas
            // capture the workout now shown.
            startButton.setOnClickListener(v -> {
                // Add gamification button animation effect
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(startButton, "scaleX", 1f, 0.95f, 1.05f, 1f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(startButton, "scaleY", 1f, 0.95f, 1.05f, 1f);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(scaleX, scaleY);
                animatorSet.setDuration(300);
                animatorSet.start();
                
                if (listener != null) {
                    listener.onWorkoutClick(workout);
                }
            });
            
            // This handler only gives visual feedback and does not call the listener.
            workoutCard.setOnClickListener(v -> {
                // Card click animation
                ObjectAnimator cardScaleX = ObjectAnimator.ofFloat(workoutCard, "scaleX", 1f, 0.98f, 1f);
                ObjectAnimator cardScaleY = ObjectAnimator.ofFloat(workoutCard, "scaleY", 1f, 0.98f, 1f);
                AnimatorSet cardAnimatorSet = new AnimatorSet();
                cardAnimatorSet.playTogether(cardScaleX, cardScaleY);
                cardAnimatorSet.setDuration(200);
                cardAnimatorSet.start();
            });
        }
    }
}
