/*
 * Robolectric tests for AppConfig, run in the App instance built from the manifest, so each test's
 * app start has already begun a refresh of the served file. The @Before hook waits for that
 * refresh, each test then rewrites the served file or the "pelnerel_route_cfg_v1" preferences, and
 * the @After hook restores START_DOC. AppConfig state is static and the preferences persist within
 * a test, so a refresh left running would overwrite what a test has just set.
 */
package ai.pelnerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs in the app that Robolectric creates from the manifest, against the config host stand-in
 * (stubs/with-config-host), which serves target/config-host/. Each app start fetches START_DOC.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    /**
     * Writing this file changes what the next refresh fetches.
     */
    private static final Path SERVED = Path.of("target/config-host/app-config.json");
    private static final String START_DOC =
            "{\"activeUrl\":\"https://start.example/\",\"allowedHosts\":[\"start-mirror.example\"]}";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Served before any test runs, so the fetch from App.onCreate finds this document rather than
     * one left by an earlier run.
     */
    @BeforeClass
    public static void serveStartDoc() throws Exception { serve(START_DOC); }

    @Before
    public void awaitStartRefresh() throws Exception { awaitRefresh(); }

    @After
    public void restoreStartDoc() throws Exception { serve(START_DOC); }

    private static void serve(String body) throws Exception {
        Files.createDirectories(SERVED.getParent());
        // A null body removes the file, so the host answers 404 and the refresh fails.
        if (body == null) Files.deleteIfExists(SERVED);
        else Files.write(SERVED, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Waits for the fetch thread, then runs what it posted to the paused main looper. */
    private static void awaitRefresh() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // A refresh thread that has already finished is no longer listed, so nothing waits on
            // it.
            if (t.getName().equals("pelnerel-route-refresh")) t.join();
        }
        // Without this, callbacks posted from the fetch thread never run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        // The file name must match the one AppConfig reads and writes.
        return app.getSharedPreferences("pelnerel_route_cfg_v1", Context.MODE_PRIVATE);
    }

    @Test
    public void appStartFetchesServedConfig() {
        assertTrue(app instanceof App);
        assertEquals("https://start.example", AppConfig.getActiveBaseUrl());
        assertEquals("start.example,start-mirror.example", prefs().getString("allowed_hosts", null));
    }

    @Test
    public void initFromPrefsRestoresSavedRouting() {
        // A doubled trailing slash, a leading space, uppercase and an empty entry are expected to
        // come back trimmed, lowercased and without the empty entry, and the URL's host is
        // expected to count as own.
        prefs().edit().putString("active_url", "https://saved.example//")
                .putString("allowed_hosts", " Saved-A.example,,saved-b.example").commit();
        AppConfig.initFromPrefs(app);
        assertEquals("https://saved.example", AppConfig.getActiveBaseUrl());
        assertTrue(AppConfig.isOwnHost("saved.example"));
        assertTrue(AppConfig.isOwnHost("saved-a.example"));
        assertTrue(AppConfig.isOwnHost("saved-b.example"));
    }

    @Test
    public void savedBaseUrlNeedsHttpsAndDottedHost() {
        for (String url : new String[] {"http://plain.example", "https://nodot"}) {
            prefs().edit().putString("active_url", url).commit();
            AppConfig.initFromPrefs(app);
            assertEquals("https://start.example", AppConfig.getActiveBaseUrl());
        }
        assertFalse(AppConfig.isOwnHost("plain.example"));
        assertFalse(AppConfig.isOwnHost("nodot"));
    }

    @Test
    public void isOwnHostIgnoresCaseOnly() {
        // Lookup ignores case but does not trim, so " primary.example" fails, and null or empty
        // input gives false.
        assertTrue(AppConfig.isOwnHost("PRIMARY.Example"));
        assertFalse(AppConfig.isOwnHost(" primary.example"));
        assertFalse(AppConfig.isOwnHost(null));
        assertFalse(AppConfig.isOwnHost(""));
    }

    @Test
    public void refreshAppliesAndSavesServedConfig() throws Exception {
        // The list holds 21 entries in all. " Up.Example " is normalized to up.example, the slash
        // and space entries are dropped, h3 to h19 add 17 entries, and late.example comes 21st and
        // is expected to be left out.
        StringBuilder hosts = new StringBuilder("\" Up.Example \",\"bad/host.example\",\"bad host.example\"");
        // 19 hosts are expected to be saved: the URL's host, up.example, and h3 to h19.
        StringBuilder saved = new StringBuilder("next.example,up.example");
        for (int i = 3; i < 20; i++) {
            hosts.append(",\"h").append(i).append(".example\"");
            saved.append(",h").append(i).append(".example");
        }
        serve("{\"activeUrl\":\"https://next.example//\",\"allowedHosts\":[" + hosts + ",\"late.example\"]}");
        List<Boolean> onMainThread = new ArrayList<>();
        // Records, once per call, whether the callback ran on the main thread.
        AppConfig.refreshRemoteConfigAsync(app, () -> onMainThread.add(Looper.myLooper() == Looper.getMainLooper()));
        awaitRefresh();

        assertEquals(List.of(true), onMainThread);
        assertEquals("https://next.example", AppConfig.getActiveBaseUrl());
        assertTrue(AppConfig.isOwnHost("up.example"));
        assertTrue(AppConfig.isOwnHost("h19.example"));
        assertFalse(AppConfig.isOwnHost("bad/host.example"));
        assertFalse(AppConfig.isOwnHost("bad host.example"));
        assertFalse(AppConfig.isOwnHost("late.example"));
        assertEquals("https://next.example", prefs().getString("active_url", null));
        assertEquals(saved.toString(), prefs().getString("allowed_hosts", null));
    }

    @Test
    public void failedRefreshChangesNothingAndStillCallsBack() throws Exception {
        int[] calls = {0};
        // The first body gives a 404, and the second is truncated JSON that cannot be parsed.
        String[] bodies = {null, "{\"activeUrl\":\"https://broken.example\""};
        for (int i = 0; i < bodies.length; i++) {
            serve(bodies[i]);
            AppConfig.refreshRemoteConfigAsync(app, () -> calls[0]++);
            awaitRefresh();
            // The callback runs once per refresh, even when the refresh fails.
            assertEquals(i + 1, calls[0]);
        }
        assertEquals("https://start.example", AppConfig.getActiveBaseUrl());
        assertEquals("start.example,start-mirror.example", prefs().getString("allowed_hosts", null));

        // A null context still gets its callback, bringing the count to 3.
        AppConfig.refreshRemoteConfigAsync(null, () -> calls[0]++);
        awaitRefresh();
        assertEquals(3, calls[0]);
    }
}
