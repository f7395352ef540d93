/*
 * Shows one of two fixed Persian questionnaires as cards of radio buttons built at runtime: either
 * a 24-item set with five choices or a 10-item set with four. The "questionnaire_type" intent
 * extra picks the set. Each chosen 1-based value is recorded against its question number, and a
 * background thread posts the answers to a backend. onCreate checks the type, reads the user
 * identifier from shared preferences and then builds the cards, and the submit button starts
 * validation and the upload. On success the activity either opens the other questionnaire, as the
 * intent flags require, or returns RESULT_OK.
 */
package com.example.tarbiatbadani;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionnaireActivity extends AppCompatActivity {
    /**
     * Log tag shared by every Log call in this class.
     */
    private static final String TAG = "QuestionnaireActivity";
    /**
     * Endpoint names are appended to this prefix, so it must end with a slash.
     */
    private static final String BASE_URL = "https://backend.example/api/";
    
    private TextView titleTextView;
    private TextView descriptionTextView;
    private TextView instructionsTitleTextView;
    private TextView instructionsTextView;
    private LinearLayout questionsContainer;
    private MaterialButton submitButton;
    private ProgressBar loadingProgressBar;
    private TextView errorTextView;
    
    /**
     * After onCreate passes its check this is exactly "BREQ3" or "ESES"; it selects the arrays
     * used to build and validate, and is sent as the questionnaire_type form field.
     */
    private String questionnaireType;
    /**
     * Filled by getUserInfo and sent URL-encoded as the identifier form field.
     */
    private String userIdentifier;
    /**
     * Maps a 1-based question number to a 1-based option value; for example, picking the third
     * option of question 5 stores 5→3. It is written by radio listeners on the UI thread and read
     * by the upload thread.
     */
    private Map<Integer, Integer> answers = new HashMap<>();
    
    // BREQ-3 Questions
    private String[] breq3Questions = {
        "من ورزش می‌کنم چون از آن لذت می‌برم.",
        "ورزش باعث می‌شود احساس خوبی نسبت به خودم داشته باشم.",
        "ورزش برای من سرگرم‌کننده است.",
        "از انجام تمرین‌های ورزشی خوشم می‌آید.",
        "ورزش بخش مهمی از هویت من است.",
        "فعالیت بدنی با ارزش‌های شخصی من هماهنگ است.",
        "بدون ورزش احساس می‌کنم چیزی کم دارم.",
        "ورزش بخشی از سبک زندگی من شده است.",
        "ورزش برای سلامتی‌ام مفید است.",
        "چون می‌دانم ورزش برای من خوب است، آن را انجام می‌دهم.",
        "ورزش به من کمک می‌کند به اهداف سلامتی خود برسم.",
        "چون مزایای ورزش را می‌دانم، آن را ادامه می‌دهم.",
        "اگر ورزش نکنم، احساس گناه می‌کنم.",
        "ورزش می‌کنم تا احساس غرور و رضایت از خود داشته باشم.",
        "وقتی ورزش را رها می‌کنم، ناراحت می‌شوم.",
        "ورزش می‌کنم تا خودم را فردی منظم نشان دهم.",
        "چون دیگران از من انتظار دارند، ورزش می‌کنم.",
        "چون می‌خواهم دیگران از من راضی باشند، ورزش می‌کنم.",
        "اگر ورزش نکنم، دیگران از من انتقاد می‌کنند.",
        "چون مربی یا خانواده‌ام گفته‌اند باید ورزش کنم.",
        "واقعاً نمی‌دانم چرا ورزش می‌کنم.",
        "احساس می‌کنم ورزش کردن برای من فایده‌ای ندارد.",
        "انگیزه‌ای برای ادامه ورزش ندارم.",
        "دلیلی برای ورزش کردن نمی‌بینم."
    };
    
    // BREQ-3 Options
    private String[] breq3Options = {
        "کاملاً مخالفم",
        "مخالفم",
        "نظری ندارم",
        "موافقم",
        "کاملاً موافقم"
    };
    
    // ESES Questions
    private String[] esesQuestions = {
        "وقتی احساس خستگی می‌کنم، می‌توانم ورزش کنم.",
        "حتی اگر در محل کار یا مدرسه روز سختی داشته باشم، باز هم ورزش می‌کنم.",
        "اگر خانواده یا دوستانم مرا حمایت نکنند، همچنان ورزش را ادامه می‌دهم.",
        "وقتی برنامه‌ام شلوغ است، باز هم زمانی برای ورزش پیدا می‌کنم.",
        "اگر چند روز ورزش نکنم، دوباره شروع می‌کنم.",
        "در هوای نامناسب هم می‌توانم ورزش کنم.",
        "حتی وقتی حال روحی‌ام خوب نیست، ورزش را متوقف نمی‌کنم.",
        "وقتی ورزش سخت می‌شود، می‌توانم ادامه دهم.",
        "در سفر یا تعطیلات، ورزش را ادامه می‌دهم.",
        "می‌توانم دیگران را برای همراهی در ورزش تشویق کنم."
    };
    
    // ESES Options
    private String[] esesOptions = {
        "اصلاً مطمئن نیستم",
        "تا حدی مطمئنم",
        "مطمئنم",
        "کاملاً مطمئنم"
    };
    
    /**
     * The order of steps matters: the views must be bound before setupQuestionnaire writes titles
     * and adds cards to the container.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questionnaire);
        
        // Get questionnaire type from intent
        questionnaireType = getIntent().getStringExtra("questionnaire_type");
        // The comparison is exact and case-sensitive, so "eses" or a missing extra closes the
        // screen before any view is built; the return stops the rest of onCreate.
        if (questionnaireType == null || (!questionnaireType.equals("BREQ3") && !questionnaireType.equals("ESES"))) {
            Toast.makeText(this, "نوع پرسشنامه نامعتبر است", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        initializeViews();
        getUserInfo();
        setupQuestionnaire();
    }
    
    /**
     * Binds the layout views used later, and wires the submit button, which is the only trigger
     * for submitQuestionnaire.
     */
    private void initializeViews() {
        titleTextView = findViewById(R.id.titleTextView);
        descriptionTextView = findViewById(R.id.descriptionTextView);
        instructionsTitleTextView = findViewById(R.id.instructionsTitleTextView);
        instructionsTextView = findViewById(R.id.instructionsTextView);
        questionsContainer = findViewById(R.id.questionsContainer);
        submitButton = findViewById(R.id.submitButton);
        loadingProgressBar = findViewById(R.id.loadingProgressBar);
        errorTextView = findViewById(R.id.errorTextView);
        
        submitButton.setOnClickListener(v -> submitQuestionnaire());
    }
    
    /**
     * Prefers the "identifier" key and falls back to "saved_username"; an empty string counts the
     * same as a missing value.
     */
    private void getUserInfo() {
        SharedPreferences prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
        userIdentifier = prefs.getString("identifier", null);
        
        if (userIdentifier == null || userIdentifier.isEmpty()) {
            userIdentifier = prefs.getString("saved_username", null);
        }
        
        // finish() only schedules closing, so onCreate still goes on to build the questionnaire;
        // the upload thread checks the identifier again before sending.
        if (userIdentifier == null || userIdentifier.isEmpty()) {
            Log.e(TAG, "userIdentifier is null or empty!");
            Toast.makeText(this, "خطا: شناسه کاربر یافت نشد. لطفاً دوباره وارد شوید.", Toast.LENGTH_LONG).show();
            finish();
        }
    }
    
    /**
     * Questions are numbered i + 1, so the map keys run from 1 to the array length;
     * submitQuestionnaire relies on that count.
     */
    private void setupQuestionnaire() {
        if (questionnaireType.equals("BREQ3")) {
            titleTextView.setText("پرسشنامه تنظیم رفتاری در ورزش (BREQ-3)");
            descriptionTextView.setText("سنجش نوع انگیزش برای انجام فعالیت بدنی");
            instructionsTextView.setText("لطفاً میزان موافقت خود را با هر جمله مشخص کنید.\n\nگزینه‌ها:\n1️⃣ کاملاً مخالفم\n2️⃣ مخالفم\n3️⃣ نظری ندارم\n4️⃣ موافقم\n5️⃣ کاملاً موافقم");
            
            // Create questions
            for (int i = 0; i < breq3Questions.length; i++) {
                // Passing the option array's own length gives one radio button per option, here
                // five.
                createQuestionCard(i + 1, breq3Questions[i], breq3Options, breq3Options.length);
            }
        } else if (questionnaireType.equals("ESES")) {
            titleTextView.setText("پرسشنامه خودکارآمدی در ورزش (ESES)");
            descriptionTextView.setText("بررسی میزان اعتماد به توانایی برای ادامه فعالیت بدنی");
            instructionsTextView.setText("لطفاً میزان اطمینان خود را برای انجام فعالیت بدنی در شرایط زیر مشخص کنید.\n\nگزینه‌ها:\n1️⃣ اصلاً مطمئن نیستم\n2️⃣ تا حدی مطمئنم\n3️⃣ مطمئنم\n4️⃣ کاملاً مطمئنم");
            
            // Create questions
            for (int i = 0; i < esesQuestions.length; i++) {
                // Same as above with four options, so ESES answers range from 1 to 4.
                createQuestionCard(i + 1, esesQuestions[i], esesOptions, esesOptions.length);
            }
        }
    }
    
    /**
     * Builds one card holding the numbered question text and a vertical RadioGroup, then appends
     * it to questionsContainer in call order. The chosen option's tag becomes the answer for
     * questionNumber.
     */
    private void createQuestionCard(int questionNumber, String questionText, String[] options, int maxOptions) {
        // Create CardView
        CardView cardView = new CardView(this);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Margins, elevation, radius and padding in this method are raw pixel values, while
        // setTextSize below uses sp.
        cardParams.setMargins(0, 0, 0, 16);
        cardView.setLayoutParams(cardParams);
        cardView.setCardElevation(4);
        cardView.setRadius(16);
        cardView.setCardBackgroundColor(ContextCompat.getColor(this, R.color.card_background));
        
        // Create content layout
        LinearLayout cardContent = new LinearLayout(this);
        cardContent.setOrientation(LinearLayout.VERTICAL);
        cardContent.setPadding(20, 20, 20, 20);
        
        // Question text
        TextView questionTextView = new TextView(this);
        questionTextView.setText(questionNumber + ". " + questionText);
        questionTextView.setTextSize(16);
        questionTextView.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        // Forces right-to-left text direction for the Persian question text, whatever the device
        // locale.
        questionTextView.setTextDirection(View.TEXT_DIRECTION_RTL);
        questionTextView.setPadding(0, 0, 0, 12);
        
        // RadioGroup for options
        RadioGroup radioGroup = new RadioGroup(this);
        radioGroup.setOrientation(RadioGroup.VERTICAL);
        // RadioGroup tracks its checked child by view id, so every generated card and button needs
        // a unique id for single selection and for the checkedId lookup.
        radioGroup.setId(View.generateViewId());
        radioGroup.setTag(questionNumber);
        
        // Create radio buttons
        for (int i = 0; i < maxOptions; i++) {
            RadioButton radioButton = new RadioButton(this);
            // The visible label is prefixed with the 1-based value, matching the numbered legend
            // in the instructions text.
            radioButton.setText((i + 1) + ". " + options[i]);
            radioButton.setTextSize(14);
            radioButton.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            radioButton.setTextDirection(View.TEXT_DIRECTION_RTL);
            radioButton.setId(View.generateViewId());
            // The tag is stored as a boxed Integer; the listener unboxes it with the (int) cast.
            radioButton.setTag(i + 1); // Answer value
            radioGroup.addView(radioButton);
        }
        
        // Fires on every selection change. When the selection is cleared, checkedId is -1, the
        // lookup finds no child, and the entry is left as it was.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton checkedRadio = group.findViewById(checkedId);
            if (checkedRadio != null) {
                int answer = (int) checkedRadio.getTag();
                // Re-selecting within the same question overwrites the earlier value rather than
                // adding an entry.
                answers.put(questionNumber, answer);
            }
        });
        
        cardContent.addView(questionTextView);
        cardContent.addView(radioGroup);
        cardView.addView(cardContent);
        questionsContainer.addView(cardView);
    }
    
    /**
     * The method first checks that every question has an answer, then locks the button and uploads
     * on a worker thread. Every outcome hops back to the UI thread to hide the spinner and
     * re-enable the button.
     */
    private void submitQuestionnaire() {
        // Validate all questions are answered
        int totalQuestions = questionnaireType.equals("BREQ3") ? breq3Questions.length : esesQuestions.length;
        // Answers are keyed by question number, so changing a choice overwrites the entry and
        // size() counts distinct answered questions.
        if (answers.size() < totalQuestions) {
            // Example: ESES has 10 questions, so with 9 answered this message shows and no request
            // is made.
            errorTextView.setText("لطفاً به تمام سوالات پاسخ دهید.");
            errorTextView.setVisibility(View.VISIBLE);
            return;
        }
        
        errorTextView.setVisibility(View.GONE);
        // Disabling the button stops a second tap from starting a parallel upload while one is in
        // flight.
        submitButton.setEnabled(false);
        loadingProgressBar.setVisibility(View.VISIBLE);
        
        // Android forbids network calls on the main thread, so the request runs here and all view
        // changes go through runOnUiThread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // Validate userIdentifier
                if (userIdentifier == null || userIdentifier.isEmpty()) {
                    throw new Exception("شناسه کاربر یافت نشد");
                }
                
                // Create JSON object for answers
                JSONObject answersJson = new JSONObject();
                for (Map.Entry<Integer, Integer> entry : answers.entrySet()) {
                    // JSON object keys are strings, so the result looks like {"1":4,"2":5,...},
                    // and iteration order follows the HashMap.
                    answersJson.put(String.valueOf(entry.getKey()), entry.getValue());
                }
                
                Log.d(TAG, "Submitting questionnaire: type=" + questionnaireType + 
                      ", identifier=" + userIdentifier + ", answers count=" + answers.size());
                
                // Make HTTP POST request to submit_questionnaire.php
                URL url = new URL(BASE_URL + "submit_questionnaire.php");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                // A connect or read stall longer than 15 seconds raises an exception, which the
                // generic handler reports.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "TarbiatBadani/1.0 (Android)");
                
                // Builds a form-encoded body with three fields. Each value is UTF-8 URL-encoded so
                // the identifier and the JSON's braces and quotes arrive intact, and the answers
                // JSON travels as a single field value.
                String postData = "identifier=" + URLEncoder.encode(userIdentifier, "UTF-8") +
                                "&questionnaire_type=" + URLEncoder.encode(questionnaireType, "UTF-8") +
                                "&answers=" + URLEncoder.encode(answersJson.toString(), "UTF-8");
                
                OutputStream os = conn.getOutputStream();
                OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
                writer.write(postData);
                writer.flush();
                writer.close();
                os.close();
                
                // For a non-2xx status the body is read from the error stream, so a server's JSON
                // error message can still be parsed below.
                int responseCode = conn.getResponseCode();
                InputStream is;
                if (responseCode >= 200 && responseCode < 300) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;
                // readLine drops line breaks and the lines are joined directly, which keeps
                // multi-line JSON parseable.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                
                String responseStr = response.toString().trim();
                if (responseStr.isEmpty()) {
                    // The generic catch block checks for part of this message's text and shows a
                    // connectivity hint instead of the raw text.
                    throw new Exception("پاسخ خالی از سرور دریافت شد. کد پاسخ: " + responseCode);
                }
                
                Log.d(TAG, "Response from server: " + responseStr);
                
                JSONObject jsonResponse = new JSONObject(responseStr);
                // getString throws JSONException if "status" is absent or the body is not JSON,
                // which sends control to the dedicated handler below.
                String status = jsonResponse.getString("status");
                
                // Every branch in this block re-enables the button, so the user can retry after a
                // server-side failure.
                runOnUiThread(() -> {
                    loadingProgressBar.setVisibility(View.GONE);
                    submitButton.setEnabled(true);
                    
                    if (status.equals("success")) {
                        Toast.makeText(QuestionnaireActivity.this, 
                            "پرسشنامه با موفقیت ثبت شد. از همکاری شما متشکریم.", 
                            Toast.LENGTH_SHORT).show();
                        
                        // Check if there are more questionnaires to fill
                        boolean needsBREQ3 = getIntent().getBooleanExtra("needs_breq3", false);
                        // Example: this screen was opened with type ESES and both flags true. ESES
                        // is cleared below, BREQ3 is chosen next, and it is launched with
                        // needs_eses false so the chain ends after it.
                        boolean needsESES = getIntent().getBooleanExtra("needs_eses", false);
                        
                        // Update flags based on which questionnaire was just completed
                        if (questionnaireType.equals("BREQ3")) {
                            needsBREQ3 = false;
                        } else if (questionnaireType.equals("ESES")) {
                            needsESES = false;
                        }
                        
                        // If more questionnaires are needed, open the next one
                        String nextQuestionnaire = null;
                        // BREQ3 is checked first, so it takes precedence when both are still
                        // pending.
                        if (needsBREQ3) {
                            nextQuestionnaire = "BREQ3";
                        } else if (needsESES) {
                            nextQuestionnaire = "ESES";
                        }
                        
                        if (nextQuestionnaire != null) {
                            Intent intent = new Intent(QuestionnaireActivity.this, QuestionnaireActivity.class);
                            intent.putExtra("questionnaire_type", nextQuestionnaire);
                            intent.putExtra("needs_breq3", needsBREQ3);
                            intent.putExtra("needs_eses", needsESES);
                            // Forwarding hands this activity's result target to the next screen,
                            // so the final setResult(RESULT_OK) reaches the activity that started
                            // the chain for a result.
                            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                            startActivity(intent);
                            finish();
                        } else {
                            // All questionnaires completed
                            setResult(RESULT_OK);
                            finish();
                        }
                    } else {
                        // Shows the server's message if one is present, otherwise a generic
                        // failure text; the answers stay in place for resubmission.
                        String message = jsonResponse.optString("message", "خطا در ثبت پرسشنامه");
                        errorTextView.setText(message);
                        errorTextView.setVisibility(View.VISIBLE);
                    }
                });
                
            } catch (JSONException e) {
                Log.e(TAG, "JSON parsing error: " + e.getMessage());
                runOnUiThread(() -> {
                    loadingProgressBar.setVisibility(View.GONE);
                    submitButton.setEnabled(true);
                    errorTextView.setText("خطا در پردازش پاسخ سرور. لطفاً دوباره تلاش کنید.");
                    errorTextView.setVisibility(View.VISIBLE);
                });
            } catch (Exception e) {
                Log.e(TAG, "Error submitting questionnaire: " + e.getMessage(), e);
                runOnUiThread(() -> {
                    loadingProgressBar.setVisibility(View.GONE);
                    submitButton.setEnabled(true);
                    String errorMsg = e.getMessage();
                    // Empty server responses get a connectivity message; any other error shows its
                    // own message, or a fallback when the message is null.
                    if (errorMsg != null && errorMsg.contains("پاسخ خالی")) {
                        errorTextView.setText("خطا در ارتباط با سرور. لطفاً اتصال اینترنت خود را بررسی کنید.");
                    } else {
                        errorTextView.setText("خطا در ارتباط با سرور: " + (errorMsg != null ? errorMsg : "خطای نامشخص"));
                    }
                    errorTextView.setVisibility(View.VISIBLE);
                });
            } finally {
                // Runs on success and on every failure path, releasing the connection once the
                // response has been read or an error has been raised.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
}
