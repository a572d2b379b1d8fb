/*
 * Exercises the remaining page commands and the WebView's hooks. Commands go through the same
 * JavaScript interface the page uses, and their effects are read as page calls, started intents,
 * analytics log lines or activity state. A local NanoHTTPD server answers load-data-from-url, and
 * a shadow of FileChooserParams supplies the result parsing that Robolectric lacks, so a chooser's
 * result can reach the page's callback.
 */
package com.project.Born.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The page's other commands and the WebView's hooks. */
public class PageCommandsTest extends RunningApp {
    @Test
    public void readyIsAnswered() {
        startMain();
        post("{\"command\":\"ready\"}");
        // awaitPageCall fails the test if this exact reply has not appeared within 20 seconds.
        awaitPageCall("app.methods.commandJS({ command: 'ready' });");
    }

    @Test
    public void loadDataFromUrlHandsTheReplyOfAGetOrAPostToThePage() throws Exception {
        // Port 0 lets the system choose a free port, read back through getListeningPort.
        NanoHTTPD server = new NanoHTTPD("localhost", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                HashMap<String, String> body = new HashMap<>();
                try {
                    // parseBody has to run first so that a POST's form fields show up in getParms.
                    session.parseBody(body);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // The reply echoes the method, path and parameters; TreeMap sorts the parameters
                // so the text is stable.
                return newFixedLengthResponse("It's " + session.getMethod() + " " + session.getUri() + " " + new TreeMap<>(session.getParms()));
            }
        };
        server.start();
        try {
            startMain();
            String url = "http://localhost:" + server.getListeningPort() + "/tip";
            post("{\"command\":\"load-data-from-url\",\"url\":\"" + url + "\",\"id\":\"tip\"}");
            // The reply arrives JSON-quoted, with "/" written as "\/" and a trailing "\n",
            // followed by the id in single quotes.
            assertEquals("javascript:app.methods.dataLoadedFromURL(\"It's GET \\/tip {}\\n\", 'tip');", awaitPageCall("dataLoadedFromURL"));
            pageCalls.clear();
            // A null params value is treated like no params, so the request is still a GET.
            post("{\"command\":\"load-data-from-url\",\"url\":\"" + url + "\",\"id\":\"tip\",\"params\":null}");
            assertEquals("javascript:app.methods.dataLoadedFromURL(\"It's GET \\/tip {}\\n\", 'tip');", awaitPageCall("dataLoadedFromURL"));
            pageCalls.clear();
            // A params string turns the request into a POST whose form body holds a=1 and b=2.
            post("{\"command\":\"load-data-from-url\",\"url\":\"" + url + "\",\"id\":\"7\",\"params\":\"a=1&b=2\"}");
            assertEquals("javascript:app.methods.dataLoadedFromURL(\"It's POST \\/tip {a=1, b=2}\\n\", '7');", awaitPageCall("dataLoadedFromURL"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void openUrlAnalyticsAndExit() {
        startMain();
        post("{\"command\":\"open-url\",\"url\":\"https://www.example.org/about\"}");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.org/about", view.getDataString());

        post("{\"command\":\"analytics\",\"path\":\"/content\",\"name\":\"content\",\"type\":\"page\"}");
        post("{\"command\":\"analytics\",\"path\":\"/profile\",\"name\":\"Kim\",\"type\":\"add_profile\"}");
        List<String> events = new ArrayList<>();
        // Analytics events are read back from the log lines written under FirebaseAnalytics.TAG.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(FirebaseAnalytics.TAG)) {
            events.add(item.msg);
        }
        // A "page" type is logged as screen_view with the name as screen_name, while other types
        // are logged under their own name.
        assertEquals(List.of("screen_view screen_name=content", "add_profile"), events);

        assertFalse(shadowOf(main).isTaskMovedToBack());
        post("{\"command\":\"exit\"}");
        // exit moves the task to the back rather than finishing the activity.
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void backReleasedCallsThePagesBackAndOtherKeysReachTheFocusedView() {
        startMain();
        List<Integer> typed = new ArrayList<>();
        // Robolectric's WebView measures nothing and so takes no focus: its parent stands in
        View focused = (View) main.web_view.getParent();
        // Focusable-in-touch-mode is needed for requestFocus to succeed without a touch.
        focused.setFocusableInTouchMode(true);
        assertTrue(focused.requestFocus());
        // The listener records the key and returns false, so the key is not consumed.
        focused.setOnKeyListener((view, code, event) -> typed.add(code) && false);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(List.of(KeyEvent.KEYCODE_A), typed);
        // A back press is consumed on both down and up, and only the up reaches the page as
        // back().
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        awaitPageCall("javascript:app.methods.back();");
    }

    @Test
    public void linksOpenViewSendToAndCallIntents() {
        startMain();
        WebViewClient client = shadowOf(main.web_view).getWebViewClient();
        ShadowActivity activity = shadowOf(main);
        // http, https, market and mailto links all leave the WebView as ACTION_VIEW with the URL
        // unchanged.
        for (String url : new String[]{"http://a.example/", "https://a.example/", "market://details?id=x", "mailto:a@a.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(main.web_view, url));
            Intent view = activity.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        assertTrue(client.shouldOverrideUrlLoading(main.web_view, "sms:123"));
        assertEquals(Intent.ACTION_SENDTO, activity.getNextStartedActivity().getAction());
        // sms links go out as ACTION_SENDTO, while file links return false and stay in the
        // WebView.
        assertFalse(client.shouldOverrideUrlLoading(main.web_view, "file:///x"));

        assertTrue(client.shouldOverrideUrlLoading(main.web_view, "tel:0123"));
        // Without CALL_PHONE, a tel link first starts a permission request with code 999 and no
        // call.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, activity.getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(999, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);
        // A denial starts nothing; a later grant places the call to the number that was held back.
        main.onRequestPermissionsResult(999, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(activity.getNextStartedActivity());
        main.onRequestPermissionsResult(999, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0123", call.getDataString());

        // Once the permission is already held, the call starts straight away.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        assertTrue(client.shouldOverrideUrlLoading(main.web_view, "tel:999"));
        assertEquals("tel:999", activity.getNextStartedActivity().getDataString());
    }

    /** Robolectric has no WebView provider, which parses a chooser's result: this does it as the provider does. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            // Only an OK result with data that holds a Uri gives a one-element array; anything
            // else gives null.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void theFileChooserResultGoesBackToThePage() {
        startMain();
        // A one-slot array lets the lambda store the result it is given.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() {
                return pick;
            }

            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }
        };
        // Returning true claims the request, and Main starts the params' own intent for a result
        // under REQUEST_SELECT_FILE.
        assertTrue(shadowOf(main.web_view).getWebChromeClient().onShowFileChooser(main.web_view, callback, params));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Main.REQUEST_SELECT_FILE, started.requestCode);
        assertEquals(pick, started.intent);

        Uri photo = Uri.parse("content://media/external/images/1");
        // Delivers the result to Main's onActivityResult as if the picker had returned.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, chosen[0]);
        // After handing the Uri to the page, Main no longer holds a pending callback.
        assertNull(main.uploadMessage);
    }
}
