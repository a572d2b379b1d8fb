/*
 * Starts Main, takes the local server's base URL from the page the WebView loaded, and fetches
 * over HTTP. index.html must come back as text/html containing the page's bridge call. Files
 * written under photos/ and images/uploads/ must come back byte for byte as image/jpeg, and a path
 * climbing out of the files dir or a missing photo must give 404.
 */
package com.project.Born.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;

public class AppServerTest extends RunningApp {
    @Test
    public void servesAssetsAndPhotosButNothingOutsideTheFilesDir() throws Exception {
        startMain();
        // The page is loaded only after a delay, so 500 ms of looper time is run first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String base = shadowOf(main.web_view).getLastLoadedUrl().replace("/index.html", "");

        HttpURLConnection page = open(base + "/index.html");
        assertEquals("text/html", page.getContentType());
        assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("appInterface.postMessage"));

        // Only the bytes are compared, so they need not form a decodable image.
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
        for (String path : new String[]{"photos/7_1700000000.jpg", "images/uploads/run.png"}) {
            File file = new File(main.getFilesDir(), path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), jpeg);
            HttpURLConnection photo = open(base + "/" + path);
            assertEquals(200, photo.getResponseCode());
            // Both the .jpg and the .png name are expected to be sent as image/jpeg.
            assertEquals("image/jpeg", photo.getContentType());
            assertArrayEquals(jpeg, photo.getInputStream().readAllBytes());
        }

        Files.write(new File(main.getFilesDir().getParentFile(), "secret.txt").toPath(), jpeg);
        // secret.txt sits one level above the files dir, which is where "photos/../../" leads, so
        // a 404 shows the server refuses to climb out.
        assertEquals(404, open(base + "/photos/../../secret.txt").getResponseCode());
        assertEquals(404, open(base + "/photos/none.jpg").getResponseCode());
    }

    private static HttpURLConnection open(String url) throws Exception {
        return (HttpURLConnection) new URL(url).openConnection();
    }
}
