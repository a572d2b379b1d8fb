/*
 * Checks Main's startup: nothing is loaded at first, after 500 ms the WebView loads index.html
 * from a local server on port 40111 or above that answers 200 text/html, and the splash only gets
 * its fade animation later. A second test destroys one Main, starts another, sends a
 * login-returned broadcast and expects a synchroniser only on the live activity.
 */
package com.project.Born.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.project.Born.BornToMoveApp;
import com.project.Born.R;
import com.project.Born.model.Constants;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainStartTest extends RunningApp {
    @Test
    public void opensThePageFromItsOwnServerThenFadesTheSplash() throws Exception {
        startMain();
        assertTrue(main.getApplication() instanceof BornToMoveApp);
        assertEquals(main.web_view, main.findViewById(R.id.web_view));
        View splash = main.findViewById(R.id.splash);
        // Right after setup the WebView has loaded nothing yet.
        assertNull(shadowOf(main.web_view).getLastLoadedUrl());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String url = shadowOf(main.web_view).getLastLoadedUrl();
        assertTrue(url, url.matches("http://localhost:\\d+/index.html"));
        // Takes the first run of digits in the URL, which is the port.
        assertTrue(Integer.parseInt(url.replaceAll("\\D*(\\d+).*", "$1")) >= 40111);
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        assertEquals("text/html", page.getContentType());

        assertNull(splash.getAnimation());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Only after a further 1500 ms has the splash been given its animation.
        assertNotNull(splash.getAnimation());
    }

    @Test
    public void aRecreatedActivityIsTheOnlyOneToStartASync() {
        // This activity goes through create, start and resume and is then destroyed, so it must
        // not react to later broadcasts.
        Main first = Robolectric.buildActivity(Main.class).setup().destroy().get();
        startMain();
        // An unreachable port keeps the sync started here from reaching a real API; stopSync in
        // the base class halts it afterwards.
        Constants.API_URL = "http://localhost:1";
        // The broadcast action and the API_LOGIN extra mimic a finished login call.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("__notification_api_returned")
                .putExtra("__notification_param_api_name", Constants.API_LOGIN));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.synchroniser);
        assertNull(first.synchroniser);
    }
}
