/*
 * Fetches workout lists and single-workout details with HTTP GET, expects a JSON object whose
 * "status" is "success", and turns the JSON into GameBasedWorkout objects with their phases and
 * images. Both fetch methods block the calling thread for up to the 15-second connect and read
 * timeouts, so they must run off Android's main thread. The list fetch passes each array element
 * to parseWorkoutFromJSON. The details fetch goes through parseWorkoutDetailsFromJSON, which
 * reuses that parser and adds phases from parsePhaseFromJSON. Failures are logged, not thrown: the
 * list fetch then returns an empty or partial list, and the details fetch returns null.
 */
package com.example.tarbiatbadani;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper class to load workouts from API
 */
public class WorkoutAPIHelper {
    private static final String TAG = "WorkoutAPIHelper";
    /**
     * Root of the API endpoints; each fetch appends a script name and a query string.
     */
    private static final String BASE_URL = "https://workouts.example/api/";
    
    /**
     * Load workouts from API by category
     */
    public static List<GameBasedWorkout> getWorkoutsFromAPI(String category) {
        // This list is returned on every path, so callers get an empty list rather than null when
        // the fetch fails.
        List<GameBasedWorkout> workouts = new ArrayList<>();
        
        HttpURLConnection conn = null;
        try {
            // is_active=1 asks the server for active workouts only.
            String urlString = BASE_URL + "get_workouts.php?category=" + category + "&is_active=1";
            Log.d(TAG, "🔗 Requesting URL: " + urlString);
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Caching is turned off so each call reaches the server.
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "TarbiatBadani/1.0 (Android)");
            
            int responseCode = conn.getResponseCode();
            Log.d(TAG, "📡 Response code: " + responseCode);
            InputStream is = null;
            
            // For non-2xx codes the error body is read instead, so a JSON error message from the
            // server still reaches the status check below and is logged.
            if (responseCode >= 200 && responseCode < 300) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
            
            if (is != null) {
                // The body is decoded as UTF-8 whatever charset the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine strips line breaks, so the body is rejoined as one line; JSON parsing
                // is unaffected.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                
                String responseBody = sb.toString();
                Log.d(TAG, "📥 Response body length: " + responseBody.length());
                Log.d(TAG, "📥 Response body (first 500 chars): " + (responseBody.length() > 500 ? responseBody.substring(0, 500) : responseBody));
                
                // A body that is not a JSON object throws here and ends in the catch, returning an
                // empty list.
                JSONObject jsonResponse = new JSONObject(responseBody);
                // A missing status reads as empty and so counts as failure.
                String status = jsonResponse.optString("status", "");
                Log.d(TAG, "📊 Status: " + status);
                
                if ("success".equals(status)) {
                    // A success response with no "workouts" array throws and leaves the list
                    // empty; an element that parseWorkoutFromJSON rejects is skipped and the rest
                    // still load.
                    JSONArray workoutsArray = jsonResponse.getJSONArray("workouts");
                    Log.d(TAG, "📋 Workouts array size: " + workoutsArray.length());
                    for (int i = 0; i < workoutsArray.length(); i++) {
                        JSONObject workoutObj = workoutsArray.getJSONObject(i);
                        GameBasedWorkout workout = parseWorkoutFromJSON(workoutObj);
                        if (workout != null) {
                            workouts.add(workout);
                            Log.d(TAG, "✅ Parsed workout: " + workout.getName() + " (ID: " + workout.getId() + ")");
                        } else {
                            Log.w(TAG, "⚠️ Failed to parse workout at index " + i);
                        }
                    }
                    Log.d(TAG, "✅ Loaded " + workouts.size() + " workouts from API");
                } else {
                    String errorMessage = jsonResponse.optString("message", "Unknown error");
                    Log.e(TAG, "❌ API returned error: " + errorMessage);
                    Log.e(TAG, "❌ Full response: " + responseBody);
                }
            } else {
                Log.e(TAG, "❌ No response from server");
                // Returns the same empty list the fall-through would; the finally block still
                // disconnects.
                return workouts;
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Error loading workouts from API: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (conn != null) {
                // Runs on every path, including the early return, and releases the connection.
                conn.disconnect();
            }
        }
        
        Log.d(TAG, "📤 Returning " + workouts.size() + " workouts");
        return workouts;
    }
    
    /**
     * Load workout details from API
     */
    public static GameBasedWorkout getWorkoutDetailsFromAPI(String workoutId) {
        HttpURLConnection conn = null;
        try {
            // Uses the same request setup as the list fetch, but asks the details script for a
            // single id.
            String urlString = BASE_URL + "get_workout_details.php?workout_id=" + workoutId;
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "TarbiatBadani/1.0 (Android)");
            
            int responseCode = conn.getResponseCode();
            InputStream is = null;
            
            if (responseCode >= 200 && responseCode < 300) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
            
            if (is != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                
                String responseBody = sb.toString();
                JSONObject jsonResponse = new JSONObject(responseBody);
                String status = jsonResponse.optString("status", "");
                
                if ("success".equals(status)) {
                    // The workout object must also carry a "phases" array, or parsing yields null
                    // and that null is returned.
                    JSONObject workoutObj = jsonResponse.getJSONObject("workout");
                    GameBasedWorkout workout = parseWorkoutDetailsFromJSON(workoutObj);
                    Log.d(TAG, "Loaded workout details from API: " + workoutId);
                    return workout;
                } else {
                    Log.e(TAG, "API returned error: " + jsonResponse.optString("message", "Unknown error"));
                }
            } else {
                Log.e(TAG, "No response from server");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading workout details from API: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Reached on a non-success status, a missing body or any exception.
        return null;
    }
    
    /**
     * Parse workout from JSON
     */
    private static GameBasedWorkout parseWorkoutFromJSON(JSONObject obj) {
        try {
            // Required fields use get*, which throws when a key is missing or has the wrong type;
            // the catch then returns null and the caller drops this entry.
            String id = obj.getString("workout_id");
            String name = obj.getString("name");
            String category = obj.getString("category");
            int duration = obj.getInt("duration_minutes");
            String intensity = obj.getString("intensity");
            int rpeMin = obj.getInt("rpe_min");
            int rpeMax = obj.getInt("rpe_max");
            String description = obj.optString("description", "");
            String gamification = obj.optString("gamification_feature", "");
            String iconName = obj.optString("icon_name", "");
            // Android's org.json optString returns the fallback only for a missing key, while a
            // JSON null comes back as the text "null"; the check below treats that, an empty
            // string and "nullnull" all as absent.
            String musicUrl = obj.optString("background_music_url", null);
            String musicName = obj.optString("background_music_name", null);
            
            Log.d(TAG, "Parsing workout: " + name + " (ID: " + id + ", Category: " + category + ")");
            
            // Handle null values from JSON
            if (musicUrl != null && !musicUrl.isEmpty() && !musicUrl.equals("null") && !musicUrl.equals("nullnull")) {
                // If URL doesn't start with http, prepend the server address
                if (!musicUrl.startsWith("http")) {
                    // A value not starting with "http" (which also covers "https") is taken as a
                    // path on the API host, so "/music/a.mp3" becomes the server origin followed
                    // by that path.
                    musicUrl = "https://workouts.example" + musicUrl;
                }
            } else {
                musicUrl = null;
            }
            
            GameBasedWorkout workout = new GameBasedWorkout(id, name, category, duration, intensity, 
                    rpeMin, rpeMax, description, gamification, iconName, musicUrl, musicName);
            Log.d(TAG, "✅ Successfully parsed workout: " + workout.getName());
            return workout;
        } catch (Exception e) {
            Log.e(TAG, "❌ Error parsing workout JSON: " + e.getMessage());
            Log.e(TAG, "❌ JSON object: " + obj.toString());
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Parse workout details from JSON (with phases)
     */
    private static GameBasedWorkout parseWorkoutDetailsFromJSON(JSONObject obj) {
        try {
            // Base fields go through the same parser as list entries, so a missing required field
            // rejects the whole workout.
            GameBasedWorkout workout = parseWorkoutFromJSON(obj);
            if (workout == null) return null;
            
            // Parse phases
            JSONArray phasesArray = obj.getJSONArray("phases");
            // A missing "phases" array throws and makes the whole workout null; a phase that fails
            // to parse is skipped, and the rest are added in array order.
            for (int i = 0; i < phasesArray.length(); i++) {
                JSONObject phaseObj = phasesArray.getJSONObject(i);
                GameBasedWorkout.WorkoutPhase phase = parsePhaseFromJSON(phaseObj);
                if (phase != null) {
                    workout.addPhase(phase);
                }
            }
            
            return workout;
        } catch (Exception e) {
            Log.e(TAG, "Error parsing workout details JSON: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Parse phase from JSON
     */
    private static GameBasedWorkout.WorkoutPhase parsePhaseFromJSON(JSONObject obj) {
        try {
            // phase_name is the only required field; without it the phase is dropped.
            String name = obj.getString("phase_name");
            // Handle duration_minutes - can be double, int, or string
            double duration = 1.0;
            // Duration is 1.0 minute when the key is absent. A numeric 2.5 takes the Double
            // branch, 3 takes the Integer branch and becomes 3.0, the string "2.5" is parsed to
            // 2.5, and text that cannot be parsed falls back to 1.0 through optDouble.
            if (obj.has("duration_minutes")) {
                Object durationObj = obj.get("duration_minutes");
                if (durationObj instanceof Double || durationObj instanceof Float) {
                    duration = obj.getDouble("duration_minutes");
                } else if (durationObj instanceof Integer) {
                    duration = obj.getInt("duration_minutes");
                } else {
                    // Try parsing as string
                    try {
                        duration = Double.parseDouble(obj.getString("duration_minutes"));
                    } catch (Exception e) {
                        duration = obj.optDouble("duration_minutes", 1.0);
                    }
                }
            }
            String description = obj.optString("phase_description", "");
            // As for the workout, a missing key gives null here, while a JSON null arrives as the
            // text "null".
            String imageUrl = obj.optString("image_url", null);
            String imageName = obj.optString("image_name", null);
            String exerciseType = obj.optString("exercise_type", null);
            String instructions = obj.optString("instructions", null);
            String musicUrl = obj.optString("background_music_url", null);
            String musicName = obj.optString("background_music_name", null);
            
            // Handle null values from JSON
            if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equals("null") && !imageUrl.equals("nullnull")) {
                // If URL doesn't start with http, prepend the server address
                if (!imageUrl.startsWith("http")) {
                    imageUrl = "https://workouts.example" + imageUrl;
                }
            } else {
                imageUrl = null;
            }
            
            if (musicUrl != null && !musicUrl.isEmpty() && !musicUrl.equals("null") && !musicUrl.equals("nullnull")) {
                // If URL doesn't start with http, prepend the server address
                if (!musicUrl.startsWith("http")) {
                    musicUrl = "https://workouts.example" + musicUrl;
                }
            } else {
                musicUrl = null;
            }
            
            // Parse multiple images
            List<GameBasedWorkout.WorkoutPhase.PhaseImage> images = new ArrayList<>();
            // isNull is true for a missing key and for a JSON null, so either case leaves the list
            // empty for the fallback below.
            if (obj.has("images") && !obj.isNull("images")) {
                try {
                    JSONArray imagesArray = obj.getJSONArray("images");
                    for (int i = 0; i < imagesArray.length(); i++) {
                        JSONObject imageObj = imagesArray.getJSONObject(i);
                        // A missing id or order defaults to 0, and a missing name to an empty
                        // string.
                        int imageId = imageObj.optInt("id", 0);
                        String imgUrl = imageObj.optString("image_url", null);
                        String imgName = imageObj.optString("image_name", "");
                        int imageOrder = imageObj.optInt("image_order", 0);
                        
                        // Handle null values from JSON
                        if (imgUrl != null && !imgUrl.isEmpty() && !imgUrl.equals("null") && !imgUrl.equals("nullnull")) {
                            // If URL doesn't start with http, prepend the server address
                            if (!imgUrl.startsWith("http")) {
                                imgUrl = "https://workouts.example" + imgUrl;
                            }
                            // Entries whose URL is absent are skipped rather than added with a
                            // null URL.
                            images.add(new GameBasedWorkout.WorkoutPhase.PhaseImage(imageId, imgUrl, imgName, imageOrder));
                        }
                    }
                } catch (Exception e) {
                    // An error part-way through keeps the images already collected and drops the
                    // rest.
                    Log.e(TAG, "Error parsing images array: " + e.getMessage());
                }
            }
            
            // If no images from array but main imageUrl exists, add it as single image
            if (images.isEmpty() && imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equals("null") && !imageUrl.equals("nullnull")) {
                // Gives single-image phases the same list shape: a phase with only image_url and
                // no images array still gets one image, with id 0 and order 0, built from the
                // normalized URL.
                images.add(new GameBasedWorkout.WorkoutPhase.PhaseImage(0, imageUrl, imageName != null ? imageName : "", 0));
            }
            
            // The phase keeps imageUrl alongside the images list, whether or not the list came
            // from the array.
            GameBasedWorkout.WorkoutPhase phase = new GameBasedWorkout.WorkoutPhase(name, duration, description, 
                    imageUrl, imageName, exerciseType, instructions, musicUrl, musicName);
            // The list is attached after construction and is empty when neither source gave a
            // usable URL.
            phase.setImages(images);
            return phase;
        } catch (Exception e) {
            Log.e(TAG, "Error parsing phase JSON: " + e.getMessage());
            // Returning null makes parseWorkoutDetailsFromJSON skip this phase instead of failing
            // the whole workout.
            return null;
        }
    }
}
