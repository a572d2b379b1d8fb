/*
 * Runs login, sync and logout tests against a local Python process. The process runs the script
 * named by the api.stub property and reads a fresh temp copy of the data.json that sits beside
 * that script. Setup picks a free port, starts the process, points Constants.API_URL at it and
 * waits until it accepts connections; only then does a test call startMain. Tests that edit the
 * temp JSON before a start or restart change what the server returns. Results are checked through
 * page calls, the app database and SharedPreferences.
 */
package com.project.Born.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.project.Born.model.Constants;
import com.project.Born.model.database.Database;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Login, sync and logout against the API stand-in in stubs/api, started here on a free port. */
public class SyncTest extends RunningApp {
    /**
     * data.json and the image files are resolved as siblings of this path, so they must sit in the
     * script's directory.
     */
    private static final Path STUB = Paths.get(System.getProperty("api.stub"));
    private Process api;
    private Path data;

    @Before
    public void startApiStandIn() throws Exception {
        // Each test gets its own copy, so edits made by one test never reach the shared data.json.
        // The copy needs REPLACE_EXISTING because createTempFile has already created the file.
        data = Files.createTempFile("api", ".json");
        Files.copy(STUB.resolveSibling("data.json"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        int port;
        // Binding to port 0 makes the OS choose a free port; the socket is closed before the
        // script starts so the script can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        api = new ProcessBuilder("python3", STUB.toString(), "--port", "" + port, "--data", data.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Set before startMain so the app sends its requests to this process.
        Constants.API_URL = "http://localhost:" + port;
        // Polls until a connection succeeds, so no command is posted before the script is
        // listening.
        await("the API stand-in", () -> {
            try (Socket s = new Socket("localhost", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @After
    public void stopApiStandIn() throws Exception {
        api.destroy();
        Files.delete(data);
    }

    private void login(String student, String password) {
        // Values are placed into the JSON unescaped, so callers pass only digits and letters.
        post("{\"command\":\"login\",\"username\":\"" + student + "\",\"password\":\"" + password + "\"}");
    }

    private SharedPreferences prefs() {
        return main.getSharedPreferences(Constants.PREFS_REF, Context.MODE_PRIVATE);
    }

    /**
     * Reads one column, typed as VARCHAR, from every row the query returns; an absent value
     * becomes null, and a query with no rows gives an empty list.
     */
    private ArrayList<String> column(String sql, String column) throws Exception {
        JSONArray rows = database().query(sql, new ArrayList<>(Arrays.asList(column)),
                new ArrayList<>(Arrays.asList("VARCHAR")), null).results;
        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            values.add(rows.getJSONObject(i).optString(column, null));
        }
        return values;
    }

    @Test
    public void loginSyncsContentFilesAndLastEditTime() throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(data)));
        // Clears the image of the first activity before the app first starts, so only the
        // remaining image path is expected to be downloaded.
        json.getJSONObject("entries").getJSONArray("activities").getJSONObject(0).put("image", JSONObject.NULL);
        Files.write(data, json.toString().getBytes());
        startMain();
        login("1001", "move2move");
        assertTrue(awaitPageCall("logged-in").contains("'student-id': 1001"));
        assertTrue(main.api_controller.loggedIn());
        assertTrue(awaitPageCall("data-updated").contains("{\"activities\":{\"last_edit_time\":1700000200}}"));
        assertNull(lastPageCall("no-access"));

        // The one sync is expected to fill the entry, category, category-link, grid-step and both
        // relation tables.
        assertEquals(Arrays.asList("100", "101", "102"), column("SELECT entry_id FROM activities ORDER BY entry_id", "entry_id"));
        assertEquals("/images/uploads/squats.png", column("SELECT image FROM activities WHERE entry_id = 102", "image").get(0));
        assertEquals(Arrays.asList("Warm-up", "Strength"), column("SELECT cat_name FROM _categories ORDER BY cat_order", "cat_name"));
        assertEquals(Arrays.asList("2"), column("SELECT cat_id FROM _category_posts WHERE entry_id = 102", "cat_id"));
        assertEquals(Arrays.asList("Stand with feet apart", "Lower your hips"),
                column("SELECT step_text FROM activities_grid_steps WHERE entry_id = 102 ORDER BY row_id", "step_text"));
        assertEquals(Arrays.asList("101"), column("SELECT child_id FROM activities_rel_related WHERE parent_id = 102", "child_id"));
        assertEquals(Arrays.asList("101"), column("SELECT child_id FROM activities_grid_steps_rel_see_also WHERE parent_id = 102 AND row_id = 1", "child_id"));
        assertEquals(1700000200, prefs().getInt(Constants.PREFS_LAST_EDIT_TIME, 0));

        File image = main.getFilesDir().toPath().resolve("images/uploads/squats.png").toFile();
        long size = Files.size(STUB.resolveSibling("images/uploads/squats.png"));
        // The download finishes after the sync, so the test waits until the local file has the
        // same length as the source file.
        await("the image download", () -> image.length() == size);
    }

    @Test
    public void aWrongPasswordFailsAndAnEndedAccessIsTold() {
        startMain();
        login("1001", "wrong");
        awaitPageCall("login-failed");
        login("1001", "move2move");
        awaitPageCall("logged-in");
        // Stops the first session's sync and clears the recorded calls, so the next await only
        // sees calls from the logins that follow.
        main.synchroniser.stopSync();
        pageCalls.clear();
        login("1001", "wrong");
        awaitPageCall("login-failed");
        login("1002", "former-pass");
        assertTrue(awaitPageCall("no-access").contains("from: 1600000000, to: 1650000000"));
    }

    @Test
    public void aRestartSyncsFromTheSavedTimeWithARenewedToken() throws Exception {
        startMain();
        login("1001", "move2move");
        awaitPageCall("data-updated");
        // Kept so that its sync can be stopped once the restarted Main has done its own sync.
        Main first = main;

        JSONObject json = new JSONObject(new String(Files.readAllBytes(data)));
        JSONArray activities = json.getJSONObject("entries").getJSONArray("activities");
        // Only the entry titled Not announced gets no new edit_date, and the asserts expect its
        // old title to stay. The closed entry is expected to lose its row and its category links.
        activities.getJSONObject(0).put("title", "Not announced");
        activities.getJSONObject(1).put("status", "closed").put("edit_date", 1700000400);
        activities.getJSONObject(2).put("title", "Deep squats").put("edit_date", 1700000500);
        Files.write(data, json.toString().getBytes());
        long created = System.currentTimeMillis() / 1000;
        // Moves the token's creation time back 7200 seconds; the last assert expects the restart
        // to renew the token and store a creation time no earlier than created.
        prefs().edit().putLong(Constants.API_USER_TOKEN_CREATED, created - 7200).commit();

        pageCalls.clear();
        startMain();
        // 1700000500 is the highest edit_date written above.
        assertTrue(awaitPageCall("data-updated").contains("1700000500"));
        first.synchroniser.stopSync();
        assertEquals(Arrays.asList("Walking", "Deep squats"), column("SELECT title FROM activities ORDER BY entry_id", "title"));
        assertTrue(column("SELECT cat_id FROM _category_posts WHERE entry_id = 101", "cat_id").isEmpty());
        assertTrue(prefs().getLong(Constants.API_USER_TOKEN_CREATED, 0) >= created);
    }

    @Test
    public void logoutClearsAndStopsSoTheNextLoginStartsAfresh() throws Exception {
        startMain();
        login("1001", "move2move");
        awaitPageCall("data-updated");

        post("{\"command\":\"logout\"}");
        await("logout", () -> prefs().getString(Constants.API_USERNAME, null) == null);
        assertNull(main.synchroniser);
        assertFalse(prefs().contains(Constants.PREFS_DATA_LOADED));
        // A default of -1 tells an absent key apart from one that was reset to 0.
        assertEquals(0, prefs().getInt(Constants.PREFS_LAST_EDIT_TIME, -1));
        assertTrue(column("SELECT entry_id FROM activities", "entry_id").isEmpty());

        // After logout, a wrong password must fail again and the right one must log in from the
        // start.
        login("1001", "wrong");
        awaitPageCall("login-failed");
        pageCalls.clear();
        login("1001", "move2move");
        awaitPageCall("logged-in");
    }
}
