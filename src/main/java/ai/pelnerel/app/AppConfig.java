/*
 * Keeps the app's base URL and a set of allowed hosts, starting from built-in values, then
 * overlaying values saved in private preferences, then overlaying a JSON document fetched in the
 * background. initFromPrefs restores what an earlier refresh saved. refreshRemoteConfigAsync
 * updates the shared volatile base URL and the concurrent host set, saves what it accepted, and
 * always posts its callback to the main thread. isOwnHost checks membership against that set,
 * which only grows while the process runs.
 */
package ai.pelnerel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppConfig {
    public static final String APP_LABEL = "AI女友";
    public static final String PRIMARY_HOST = "primary.example";
    public static final String BASE_URL = "https://primary.example";
    public static final String CONFIG_URL = "https://config.example/app-config.json";
    public static final String APP_SCHEME = "pelnerel";
    public static final String VERSION_NAME = "1.1.1";

    private static final String PREF_NAME = "pelnerel_route_cfg_v1";
    private static final String KEY_ACTIVE_URL = "active_url";
    private static final String KEY_ALLOWED_HOSTS = "allowed_hosts";

    /**
     * Volatile so a value written by the refresh thread is seen by readers on other threads; it
     * stays BASE_URL until prefs or the fetch supply a valid https URL.
     */
    private static volatile String activeBaseUrl = BASE_URL;
    /**
     * Copy-on-write lets the refresh thread add hosts while other threads call isOwnHost without
     * locking; entries are only ever added.
     */
    private static final Set<String> ALLOWED_HOSTS = new CopyOnWriteArraySet<>();

    static {
        addHost("primary.example");
        addHost("www.primary.example");
        addHost("mirror-a.example");
        addHost("www.mirror-a.example");
        addHost("config.example");
        addHost("primary.example");
        addHost("mirror-b.example");
        addHost("mirror-c.example");
    }

    private AppConfig() {}

    /**
     * Trims and lower-cases so isOwnHost matches regardless of case; null and blank inputs are
     * dropped.
     */
    private static void addHost(String host) {
        if (host == null) return;
        String clean = host.trim().toLowerCase(Locale.ROOT);
        if (!clean.isEmpty()) ALLOWED_HOSTS.add(clean);
    }

    public static String getActiveBaseUrl() { return activeBaseUrl; }

    /**
     * Input is lower-cased but not trimmed, so "PRIMARY.example" matches while " primary.example"
     * with a leading space does not.
     */
    public static boolean isOwnHost(String host) {
        if (host == null || host.isEmpty()) return false;
        return ALLOWED_HOSTS.contains(host.toLowerCase(Locale.ROOT));
    }

    public static void initFromPrefs(Context ctx) {
        if (ctx == null) return;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String active = sp.getString(KEY_ACTIVE_URL, null);
            // A saved URL must pass the same https check as remote values, and its host is added
            // so requests to it count as own.
            if (isValidHttpsOrigin(active)) {
                activeBaseUrl = stripTrailingSlash(active);
                addHost(Uri.parse(activeBaseUrl).getHost());
            }
            String allowedCsv = sp.getString(KEY_ALLOWED_HOSTS, null);
            if (allowedCsv != null && !allowedCsv.isEmpty()) {
                // The comma list comes from refreshRemoteConfigAsync; empty pieces such as those
                // from ",," are dropped by addHost.
                for (String p : allowedCsv.split(",")) addHost(p);
            }
        } catch (Throwable ignore) {}
    }

    public static void refreshRemoteConfigAsync(Context ctx, final Runnable onDone) {
        if (ctx == null) {
            // With no context nothing is fetched, yet onDone still runs on the main thread, so
            // callers get one callback in every case.
            if (onDone != null) new Handler(Looper.getMainLooper()).post(onDone);
            return;
        }
        // Only the application context is captured, so the background thread holds no activity.
        final Context app = ctx.getApplicationContext();
        Thread t = new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // Query parameter changes once per minute to bypass caches
                URL url = new URL(CONFIG_URL + "?t=" + (System.currentTimeMillis() / 60000));
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(1800);
                conn.setReadTimeout(1800);
                conn.setUseCaches(false);
                conn.setRequestProperty("Accept", "application/json");
                if (conn.getResponseCode() != 200) return;

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buf = new byte[2048];
                    int n;
                    int total = 0;
                    // The 16 KiB limit is checked on the running total after each read, so the
                    // body can reach one buffer past it, at most 18431 bytes.
                    while ((n = in.read(buf)) > 0 && total < 16 * 1024) {
                        bos.write(buf, 0, n);
                        total += n;
                    }
                }
                String body = new String(bos.toByteArray(), StandardCharsets.UTF_8);
                JSONObject o = new JSONObject(body);
                String newActive = o.optString("activeUrl", "").trim();
                StringBuilder hostsCsv = new StringBuilder();
                if (isValidHttpsOrigin(newActive)) {
                    activeBaseUrl = stripTrailingSlash(newActive);
                    String h = Uri.parse(activeBaseUrl).getHost();
                    if (h != null) {
                        addHost(h);
                        hostsCsv.append(h);
                    }
                }
                JSONArray arr = o.optJSONArray("allowedHosts");
                if (arr != null) {
                    // Reads at most 20 entries. Entries with a slash or space are skipped, so only
                    // bare host names reach the set and the saved list.
                    for (int i = 0; i < arr.length() && i < 20; i++) {
                        String h = arr.optString(i, "").trim().toLowerCase(Locale.ROOT);
                        if (h.isEmpty() || h.contains("/") || h.contains(" ")) continue;
                        addHost(h);
                        if (hostsCsv.length() > 0) hostsCsv.append(',');
                        hostsCsv.append(h);
                    }
                }
                // A non-empty host list replaces the saved one rather than merging, so the next
                // initFromPrefs restores only this fetch's hosts plus the built-ins.
                SharedPreferences.Editor ed = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
                if (isValidHttpsOrigin(activeBaseUrl)) ed.putString(KEY_ACTIVE_URL, activeBaseUrl);
                if (hostsCsv.length() > 0) ed.putString(KEY_ALLOWED_HOSTS, hostsCsv.toString());
                ed.apply();
            } catch (Throwable ignore) {
            } finally {
                // Runs on every path, including the non-200 return and swallowed exceptions, so
                // the connection is closed and onDone is posted once per call.
                if (conn != null) conn.disconnect();
                if (onDone != null) new Handler(Looper.getMainLooper()).post(onDone);
            }
        }, "pelnerel-route-refresh");
        // Daemon so a pending fetch does not keep the process's VM alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Accepts any https URL whose host has a dot and no space; a path after the host is not
     * rejected.
     */
    private static boolean isValidHttpsOrigin(String url) {
        if (url == null || !url.startsWith("https://")) return false;
        try {
            String host = Uri.parse(url).getHost();
            return host != null && host.contains(".") && !host.contains(" ");
        } catch (Throwable t) {
            return false;
        }
    }

    private static String stripTrailingSlash(String url) {
        String out = url.trim();
        while (out.endsWith("/")) out = out.substring(0, out.length() - 1);
        return out;
    }
}
