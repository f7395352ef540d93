/*
 * Holds one game-style workout: its id, name, category, intensity, RPE range, description,
 * gamification text, music URL and an ordered list of phases. Each phase has its own name,
 * duration, texts, image URL and an optional list of extra images. Values are stored as given,
 * with no checks, and read back through getters.
 */
package com.example.tarbiatbadani;

import java.util.ArrayList;
import java.util.List;

public class GameBasedWorkout {
    private String id, name, category, intensity, description, gamificationFeature, backgroundMusicUrl;
    /**
     * The RPE bounds are stored as given, with nothing enforcing that rpeMin is at most rpeMax.
     */
    private int duration, rpeMin, rpeMax;
    /**
     * Starts empty and grows in addPhase call order. getPhases returns this same list, so changes
     * a caller makes to it show up here.
     */
    private List<WorkoutPhase> phases = new ArrayList<>();

    public GameBasedWorkout(String id, String name, String category, int duration, String intensity,
                            int rpeMin, int rpeMax, String description, String gamificationFeature,
                            String iconName, String backgroundMusicUrl, String backgroundMusicName) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.duration = duration;
        this.intensity = intensity;
        this.rpeMin = rpeMin;
        this.rpeMax = rpeMax;
        this.description = description;
        this.gamificationFeature = gamificationFeature;
        this.backgroundMusicUrl = backgroundMusicUrl;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getCategory() { return category; }
    public int getDuration() { return duration; }
    public String getIntensity() { return intensity; }
    public int getRpeMin() { return rpeMin; }
    public int getRpeMax() { return rpeMax; }
    public String getDescription() { return description; }
    public String getGamificationFeature() { return gamificationFeature; }
    public String getBackgroundMusicUrl() { return backgroundMusicUrl; }
    public List<WorkoutPhase> getPhases() { return phases; }
    public void addPhase(WorkoutPhase phase) { phases.add(phase); }

    public static class WorkoutPhase {
        private String name, description, imageUrl, instructions;
        /**
         * A double, so fractional durations such as 1.5 are kept.
         */
        private double duration;
        /**
         * Stays null until setImages is called, so getImages can return null for a phase without
         * extra images.
         */
        private List<PhaseImage> images;

        public WorkoutPhase(String name, double duration, String description, String imageUrl, String imageName,
                            String exerciseType, String instructions, String musicUrl, String musicName) {
            this.name = name;
            this.duration = duration;
            this.description = description;
            this.imageUrl = imageUrl;
            this.instructions = instructions;
        }

        public String getName() { return name; }
        public double getDuration() { return duration; }
        public String getDescription() { return description; }
        public String getImageUrl() { return imageUrl; }
        public String getInstructions() { return instructions; }
        public List<PhaseImage> getImages() { return images; }
        public void setImages(List<PhaseImage> images) { this.images = images; }

        /**
         * Keeps only the image URL of an extra phase image.
         */
        public static class PhaseImage {
            private String imageUrl;

            public PhaseImage(int id, String imageUrl, String imageName, int imageOrder) {
                this.imageUrl = imageUrl;
            }

            public String getImageUrl() { return imageUrl; }
        }
    }
}
