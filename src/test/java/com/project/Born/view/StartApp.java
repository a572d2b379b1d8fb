package com.project.Born.view;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.project.Born.model.Constants;

import java.net.URL;
import java.time.Duration;

import org.junit.Test;

/**
 * The README's start: runs the app in its host, Robolectric, as Android would (the manifest's
 * application, Main through create, start and resume) and prints what a user would see.
 * Settings: -Dapi.url=http://localhost:8099 points the app at the API stand-in;
 * -Dstudent=ID -Dpassword=PW then logs in from the page and prints what the page is sent.
 */
public class StartApp extends RunningApp {
    @Test
    public void start() throws Exception {
        if (System.getProperty("api.url") != null) {
            Constants.API_URL = System.getProperty("api.url");
        }
        startMain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String page = shadowOf(main.web_view).getLastLoadedUrl();
        System.out.println("The app's server listens on port " + new URL(page).getPort());
        System.out.println("The WebView loaded " + page);
        if (System.getProperty("student") != null) {
            post("{\"command\":\"login\",\"username\":\"" + System.getProperty("student")
                    + "\",\"password\":\"" + System.getProperty("password") + "\"}");
            await("the login's answer", () -> lastPageCall("data-updated") != null || lastPageCall("login-failed") != null);
            for (String call : pageCalls) {
                System.out.println("The page got " + call);
            }
        }
    }
}
