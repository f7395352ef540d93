// Stand-in for the app's backend (https://HOST/api/NAME.php), which cannot be had here: state in memory, data from catalogue.json.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {
    static final String DIR = "stubs/backend/";
    static final String[] PROFILE = {"birth_date", "gender", "medical_conditions", "medical_notes", "marital_status",
            "education_level", "residence_type", "occupation", "family_members", "economic_status",
            "exercise_days_per_week", "preferred_activities", "other_activity", "current_activity_level"};
    public static int versionCode;
    public static boolean forceUpdate;
    static String versionName, releaseNotes;
    static JSONObject catalogue;
    static final List<User> users = new ArrayList<>();
    static final Map<String, String> resetCodes = new HashMap<>();
    static final Random random = new Random();
    static int nextLogId = 1;
    static boolean started;

    static class User {
        String username, phone, password;
        final JSONObject profile = new JSONObject();
        final Map<String, JSONObject> questionnaires = new HashMap<>();
        final List<Log> logs = new ArrayList<>();
        final Map<String, String> badges = new LinkedHashMap<>();
    }

    record Log(int id, LocalDate date, int score, int minutes) {}

    static {
        try {
            catalogue = new JSONObject(Files.readString(Path.of(DIR + "catalogue.json")));
            JSONObject v = catalogue.getJSONObject("version");
            versionCode = v.getInt("version_code");
            versionName = v.getString("version_name");
            releaseNotes = v.getString("release_notes");
            forceUpdate = v.getBoolean("force_update");
            JSONArray seed = catalogue.getJSONArray("users");
            for (int i = 0; i < seed.length(); i++) {
                JSONObject j = seed.getJSONObject(i);
                Map<String, String> m = new HashMap<>();
                for (Iterator<String> k = j.keys(); k.hasNext(); ) {
                    String key = k.next();
                    m.put(key, j.get(key).toString());
                }
                m.put("identifier", m.get("username"));
                api("register", m);
                api("update_profile", m);
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static synchronized void start() {
        if (started) return;
        started = true;
        try {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(DIR + "keystore.p12")) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.example"), 443), 0); // where the hosts file points
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", Backend::handle);
            server.start();
        } catch (BindException e) {
            // Already served by a Backend from another class loader in this JVM.
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        if (path.endsWith(".png")) {
            body = png(path);
            ex.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            Map<String, String> p = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            parse(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
            String name = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
            String json;
            try {
                json = api(name, p).toString();
            } catch (Exception e) {
                json = "{\"status\":\"error\",\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
            }
            body = json.getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static void parse(String s, Map<String, String> m) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    static byte[] png(String path) throws IOException {
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[200 * 200];
        Arrays.fill(px, path.hashCode() & 0xFFFFFF | 0x404040);
        img.setRGB(0, 0, 200, 200, px, 0, 200);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static synchronized JSONObject api(String name, Map<String, String> p) throws Exception {
        String today = LocalDate.now().toString();
        User u = find(p.get("identifier"));
        if (u == null && !name.matches("check_version|login|register|send_reset_code|reset_password|get_workouts|get_workout_details")) {
            return err("کاربر یافت نشد");
        }
        switch (name) {
            case "check_version":
                return ok("").put("version_code", versionCode).put("version_name", versionName)
                        .put("release_notes", releaseNotes).put("force_update", forceUpdate);
            case "login":
                return u != null && u.password.equals(p.get("password"))
                        ? ok("ورود موفقیت‌آمیز بود.").put("username", u.username)
                        : err("نام کاربری یا رمز عبور اشتباه است");
            case "register": {
                String n = p.getOrDefault("username", ""), ph = p.getOrDefault("phone", ""), pw = p.getOrDefault("password", "");
                if (n.isEmpty() || ph.isEmpty() || pw.isEmpty()) return err("لطفاً همه فیلدها را پر کنید");
                if (find(n) != null || find(ph) != null) return err("این نام کاربری یا شماره تلفن قبلاً ثبت شده است");
                User nu = new User();
                nu.username = n;
                nu.phone = ph;
                nu.password = pw;
                for (String k : PROFILE) nu.profile.put(k, "");
                nu.profile.put("iq_score", "").put("iq_score_date", "").put("birth_date", p.getOrDefault("birth_date", ""));
                body(nu.profile, p);
                users.add(nu);
                return ok("ثبت‌نام با موفقیت انجام شد");
            }
            case "send_reset_code": {
                String ph = p.getOrDefault("phone", "");
                if (find(ph) == null) return err("کاربری با این شماره تلفن یافت نشد");
                String code = String.format("%06d", random.nextInt(1000000));
                resetCodes.put(ph, code);
                System.out.println("Backend: reset code for " + ph + ": " + code);
                return ok("کد بازیابی به شماره شما ارسال شد");
            }
            case "reset_password": {
                String ph = p.getOrDefault("phone", "");
                User r = find(ph);
                if (r == null || !resetCodes.getOrDefault(ph, "-").equals(p.get("code"))) return err("کد وارد شده نادرست است");
                resetCodes.remove(ph);
                r.password = p.get("new_password");
                return ok("رمز عبور با موفقیت تغییر کرد");
            }
            case "change_password":
                if (!u.password.equals(p.get("current_password"))) return err("رمز عبور فعلی اشتباه است");
                u.password = p.get("new_password");
                return ok("رمز عبور با موفقیت تغییر کرد");
            case "update_account": {
                String n = p.getOrDefault("new_username", ""), ph = p.getOrDefault("new_phone", "");
                User a = find(n), b = find(ph);
                if (a != null && a != u || b != null && b != u) return err("این نام کاربری یا شماره تلفن قبلاً ثبت شده است");
                if (!n.isEmpty()) u.username = n;
                if (!ph.isEmpty()) u.phone = ph;
                return ok("اطلاعات حساب با موفقیت به‌روزرسانی شد");
            }
            case "get_profile":
                return ok("").put("profile", new JSONObject(u.profile.toString()).put("username", u.username));
            case "update_profile":
                for (String k : PROFILE) u.profile.put(k, p.getOrDefault(k, ""));
                body(u.profile, p);
                return ok("پروفایل با موفقیت به‌روزرسانی شد.").put("bmi", u.profile.get("bmi"));
            case "submit_iq_score":
                u.profile.put("iq_score", p.getOrDefault("iq_score", "")).put("iq_score_date", today);
                return ok("امتیاز IQ با موفقیت ثبت شد").put("iq_score_date", today);
            case "check_questionnaire_status": {
                boolean b = !u.questionnaires.containsKey("BREQ3"), e = !u.questionnaires.containsKey("ESES");
                return ok("").put("needs_questionnaire", b || e)
                        .put("breq3", new JSONObject().put("needs_completion", b))
                        .put("eses", new JSONObject().put("needs_completion", e));
            }
            case "submit_questionnaire": {
                String t = p.getOrDefault("questionnaire_type", "");
                JSONObject a = new JSONObject(p.getOrDefault("answers", "{}"));
                if (!t.matches("BREQ3|ESES") || a.length() != (t.equals("BREQ3") ? 24 : 10)) return err("پاسخ‌های پرسشنامه کامل نیست");
                u.questionnaires.put(t, a);
                return ok("پرسشنامه با موفقیت ثبت شد");
            }
            case "get_workouts": {
                JSONArray all = catalogue.getJSONArray("workouts"), list = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject w = new JSONObject(all.getJSONObject(i).toString());
                    w.remove("phases");
                    if (w.getString("category").equals(p.get("category"))) list.put(w);
                }
                return ok("").put("workouts", list);
            }
            case "get_workout_details": {
                JSONArray all = catalogue.getJSONArray("workouts");
                for (int i = 0; i < all.length(); i++) {
                    if (all.getJSONObject(i).getString("workout_id").equals(p.get("workout_id"))) return ok("").put("workout", all.getJSONObject(i));
                }
                return err("تمرین یافت نشد");
            }
            case "save_workout": {
                Log log = new Log(nextLogId++, date(p.get("workout_date")), (int) num(p.get("score")), (int) num(p.get("duration_minutes")));
                u.logs.add(log);
                JSONArray fresh = new JSONArray(), badges = catalogue.getJSONArray("badges");
                for (int i = 0; i < badges.length(); i++) {
                    JSONObject b = badges.getJSONObject(i);
                    if (!u.badges.containsKey(b.getString("badge_id")) && progress(u, b) >= b.getInt("requirement_value")) {
                        u.badges.put(b.getString("badge_id"), LocalDateTime.now().withNano(0).toString().replace('T', ' '));
                        fresh.put(b);
                    }
                }
                return ok("تمرین با موفقیت ذخیره شد").put("workout_log_id", log.id()).put("new_badges", fresh);
            }
            case "get_user_workout_stats": {
                int count = 0;
                for (Log l : u.logs) if (l.date().toString().equals(today)) count++;
                return ok("").put("stats", new JSONObject().put("today_workouts_count", count).put("total_score", total(u)));
            }
            case "get_user_badges": {
                JSONArray badges = catalogue.getJSONArray("badges"), list = new JSONArray();
                for (int i = 0; i < badges.length(); i++) {
                    JSONObject b = new JSONObject(badges.getJSONObject(i).toString());
                    String at = u.badges.get(b.getString("badge_id"));
                    list.put(b.put("is_earned", at != null).putOpt("earned_at", at));
                }
                return ok("").put("badges", list).put("stats", new JSONObject().put("earned_count", u.badges.size())
                        .put("total_count", badges.length()).put("progress_percentage", Math.round(u.badges.size() * 1000.0 / badges.length()) / 10.0));
            }
            case "get_progress_chart": {
                int n = "monthly".equals(p.get("period")) ? 30 : 7;
                LocalDate now = LocalDate.now();
                JSONArray cur = days(u, now.minusDays(n - 1), n), prev = days(u, now.minusDays(2 * n - 1), n);
                JSONObject cmp = new JSONObject();
                String[][] keys = {{"workouts_change", "workout_count"}, {"score_change", "total_score"}, {"minutes_change", "total_minutes"}};
                for (String[] k : keys) cmp.put(k[0], change(sum(cur, k[1]), sum(prev, k[1])));
                return ok("").put("current_period", new JSONObject().put("data", cur))
                        .put("previous_period", new JSONObject().put("data", prev)).put("comparison", cmp);
            }
            case "get_ranking": {
                List<User> sorted = new ArrayList<>(users);
                sorted.sort(Comparator.comparingInt(Backend::total).reversed());
                JSONArray list = new JSONArray();
                for (int i = 0; i < sorted.size(); i++) {
                    User r = sorted.get(i);
                    list.put(new JSONObject().put("rank", i + 1).put("username", r.username)
                            .put("total_score", total(r)).put("workouts_count", r.logs.size()));
                }
                return ok("").put("ranking", list)
                        .put("current_user", new JSONObject().put("rank", sorted.indexOf(u) + 1).put("total_score", total(u)));
            }
            case "get_smart_suggestions":
                return ok("").put("suggestions", suggestions(u, today));
            default:
                return err("درخواست نامعتبر است");
        }
    }

    static JSONArray suggestions(User u, String today) throws Exception {
        JSONArray s = new JSONArray();
        if (u.logs.stream().noneMatch(l -> l.date().toString().equals(today))) {
            s.put(tip("🏃", "وقت تمرین است!", "امروز هنوز تمرین نکرده‌اید. یک تمرین کوتاه شروع کنید.", "high", "start_workout"));
        }
        LocalDate now = LocalDate.now();
        double cur = sum(days(u, now.minusDays(6), 7), "total_score"), prev = sum(days(u, now.minusDays(13), 7), "total_score");
        if (cur > 0 || prev > 0) {
            s.put(cur >= prev
                    ? tip("📈", "پیشرفت عالی!", "امتیاز این هفته شما از هفته قبل بیشتر است.", "low", "view_stats")
                    : tip("📉", "کمی عقب افتاده‌اید", "امتیاز این هفته از هفته قبل کمتر است. نمودار پیشرفت را ببینید.", "medium", "view_stats"));
        }
        JSONArray badges = catalogue.getJSONArray("badges");
        for (int i = 0; i < badges.length(); i++) {
            JSONObject b = badges.getJSONObject(i);
            if (!u.badges.containsKey(b.getString("badge_id"))) {
                int left = b.getInt("requirement_value") - progress(u, b);
                s.put(tip(b.getString("badge_icon"), "نشان بعدی: " + b.getString("badge_name"),
                        "فقط " + left + " " + unit(b.getString("badge_type")) + " تا گرفتن این نشان مانده است.", "medium", "view_badges"));
                break;
            }
        }
        if (total(u) > 0) {
            s.put(tip("🏆", "جدول رتبه‌بندی", "امتیاز شما " + total(u) + " است. جایگاه خود را ببینید.", "low", "view_ranking"));
        }
        return s;
    }

    static JSONObject tip(String icon, String title, String message, String priority, String action) throws Exception {
        return new JSONObject().put("icon", icon).put("title", title).put("message", message).put("priority", priority).put("action", action);
    }

    static String unit(String type) {
        return type.equals("total_score") ? "امتیاز" : type.equals("streak_days") ? "روز" : "تمرین";
    }

    static int progress(User u, JSONObject badge) throws Exception {
        switch (badge.getString("badge_type")) {
            case "workouts_count":
                return u.logs.size();
            case "total_score":
                return total(u);
            default:
                int streak = 0;
                for (LocalDate d = LocalDate.now(); hasLog(u, d); d = d.minusDays(1)) streak++;
                return streak;
        }
    }

    static boolean hasLog(User u, LocalDate d) {
        return u.logs.stream().anyMatch(l -> l.date().equals(d));
    }

    static int total(User u) {
        return u.logs.stream().mapToInt(Log::score).sum();
    }

    static JSONArray days(User u, LocalDate from, int n) throws Exception {
        JSONArray a = new JSONArray();
        for (LocalDate d = from; d.isBefore(from.plusDays(n)); d = d.plusDays(1)) {
            int c = 0, s = 0, m = 0;
            for (Log l : u.logs) {
                if (l.date().equals(d)) {
                    c++;
                    s += l.score();
                    m += l.minutes();
                }
            }
            if (c > 0) a.put(new JSONObject().put("date", d.toString()).put("total_score", s).put("workout_count", c).put("total_minutes", m));
        }
        return a;
    }

    static double sum(JSONArray a, String key) throws Exception {
        double s = 0;
        for (int i = 0; i < a.length(); i++) s += a.getJSONObject(i).getDouble(key);
        return s;
    }

    static double change(double cur, double prev) {
        return prev == 0 ? (cur > 0 ? 100 : 0) : Math.round((cur - prev) * 1000 / prev) / 10.0;
    }

    static void body(JSONObject profile, Map<String, String> p) throws Exception {
        double h = num(p.get("height_cm")), w = num(p.get("weight_kg"));
        profile.put("height_cm", h).put("weight_kg", w).put("bmi", h > 0 ? Math.round(w / Math.pow(h / 100, 2) * 100) / 100.0 : 0);
    }

    static LocalDate date(String s) {
        try {
            return LocalDate.parse(s);
        } catch (Exception e) {
            return LocalDate.now();
        }
    }

    static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    static User find(String id) {
        for (User u : users) if (u.username.equals(id) || u.phone.equals(id)) return u;
        return null;
    }

    static JSONObject ok(String message) throws Exception {
        return new JSONObject().put("status", "success").put("message", message);
    }

    static JSONObject err(String message) throws Exception {
        return new JSONObject().put("status", "error").put("message", message);
    }
}
