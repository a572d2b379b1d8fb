/*
 * Base for the view tests: runs under Robolectric with a WebView shadow that records every loadUrl
 * and evaluateJavascript argument in pageCalls. Tests start Main, post JSON through the page's
 * "appInterface" bridge and poll the main looper until a matching page call appears. Before each
 * test the record and two static caches are reset; after each, any synchroniser the test's Main
 * started is stopped.
 */
package com.project.Born.view;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.project.Born.BornToMoveApp;
import com.project.Born.model.database.Database;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Starts Main as the app does and records what the Java side hands to the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunningApp.RecordingWebView.class)
public abstract class RunningApp {
    protected Main main;
    /**
     * Static because the shadow class has no reference to the test instance; the synchronized list
     * guards adds and reads that may come from different threads.
     */
    protected static final List<String> pageCalls = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void clearStaticCaches() throws Exception {
        pageCalls.clear();
        // both outlive Robolectric's per-test application and files dir
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        ((Map<?, ?>) getStatic(FileProvider.class, "sCache")).clear();
    }

    @After
    public void stopSync() {
        // main stays null when a test never started the activity.
        if (main != null && main.synchroniser != null) {
            main.synchroniser.stopSync();
        }
    }

    protected Main startMain() {
        // setup takes the activity through create, start and resume, as a real launch does.
        main = Robolectric.buildActivity(Main.class).setup().get();
        return main;
    }

    protected BornToMoveApp app() {
        return (BornToMoveApp) main.getApplication();
    }

    protected Database database() {
        return app().getDatabase(main);
    }

    protected void post(String json) {
        ((Main.MainWebAppInterface) shadowOf(main.web_view).getJavascriptInterface("appInterface")).postMessage(json);
    }

    /** Runs the main looper a task at a time, recording each URL the WebView is told to load, until done. */
    protected String awaitPageCall(String part) {
        // If nothing matches within 20 seconds, the test fails and lists every call the page got.
        await(part, () -> lastPageCall(part) != null);
        return lastPageCall(part);
    }

    protected String lastPageCall(String part) {
        // Searches from the newest call back, so a repeated call returns its latest form.
        for (int i = pageCalls.size() - 1; i >= 0; i--) {
            if (pageCalls.get(i).contains(part)) {
                return pageCalls.get(i);
            }
        }
        return null;
    }

    protected void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what + "; the page got " + pageCalls);
            }
            // idleFor advances the looper's clock and runs due tasks, while the real sleep gives
            // server and network threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The WebView's shadow, recording each URL and script that the Java side hands to the page. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        protected void loadUrl(String url) {
            pageCalls.add(url);
            // Calling super keeps the shadow's own record, which getLastLoadedUrl reads.
            super.loadUrl(url);
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            pageCalls.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        // setAccessible is needed because both fields are private.
        f.setAccessible(true);
        return f.get(null);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
