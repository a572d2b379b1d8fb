/*
 * Drives the profile and content commands through the page bridge and checks the database rows,
 * photo files and data-updated replies they produce. Each test starts Main, posts a JSON command,
 * waits for the data-updated call the page receives, then reads back through the database or the
 * files dir. Photos are solid blue JPEG data URIs of a chosen size, so resized dimensions,
 * orientation and watermark pixels can be checked.
 */
package com.project.Born.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** get-data, add-data, edit-data, delete-data and share-photo, as the page posts them. */
public class EntriesTest extends RunningApp {
    private static String photo(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // NO_WRAP keeps line breaks out of the base64, which is embedded inside a JSON string
        // literal.
        return "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
    }

    private JSONObject profile(int entryId) {
        HashMap<String, Integer> where = new HashMap<>();
        where.put("entry_id", entryId);
        return database().getRowInTableWhere("profiles", where);
    }

    private File file(String path) {
        return new File(main.getFilesDir(), path);
    }

    private Bitmap image(String path) {
        return BitmapFactory.decodeFile(file(path).getPath());
    }

    private JSONObject dataUpdated() throws Exception {
        String call = awaitPageCall("data-updated");
        // Clearing the record makes the next dataUpdated wait for a new call instead of matching
        // this one again.
        pageCalls.clear();
        // The JSON payload is the text between "data: " (6 characters, hence + 6) and the last "
        // });" of the recorded call.
        return new JSONObject(call.substring(call.indexOf("data: ") + 6, call.lastIndexOf(" });")));
    }

    @Test
    public void addDataSavesTheRowWithAResizedPhotoAndThumb() throws Exception {
        startMain();
        // The apostrophe in the name checks that the text is stored and read back unchanged.
        post("{\"command\":\"add-data\",\"profiles\":[{\"name\":\"Kim's\",\"photo\":\"" + photo(3000, 1200) + "\"}]}");
        // The reply's last_edit_time is the same value expected in edit_date and in both file
        // names.
        int editTime = dataUpdated().getJSONObject("profiles").getInt("last_edit_time");

        JSONObject row = profile(1);
        assertEquals("Kim's", row.getString("name"));
        assertEquals("open", row.getString("status"));
        assertEquals(editTime, row.getInt("edit_date"));
        assertEquals("/photos/1_" + editTime + ".jpg", row.getString("photo"));
        assertEquals("/photos/thumbs/1_" + editTime + ".jpg", row.getString("photo_thumb"));
        // The source is 3000x1200, wider than tall, hence "landscape".
        assertEquals("landscape", row.getString("photo_orientation"));
        Bitmap photo = image(row.getString("photo"));
        // The longer side is brought down to 2500, giving 2500x1000; the thumb's longer side is
        // 500.
        assertEquals(2500, photo.getWidth());
        assertEquals(1000, photo.getHeight());
        assertEquals(500, image(row.getString("photo_thumb")).getWidth());
    }

    @Test
    public void editDataReplacesTheOldPhotoFilesAndTellsPortrait() throws Exception {
        startMain();
        post("{\"command\":\"add-data\",\"profiles\":[{\"name\":\"Kim\",\"photo\":\"" + photo(400, 200) + "\"}]}");
        dataUpdated();
        JSONObject before = profile(1);
        // Sleeping past a full second lets the edit's time, and the file names built from it,
        // differ from the add's.
        Thread.sleep(1100);

        // The entry_id is sent as the string "1", not a number.
        post("{\"command\":\"edit-data\",\"profiles\":[{\"entry_id\":\"1\",\"name\":\"Kim Lee\",\"photo\":\"" + photo(200, 400) + "\"}]}");
        dataUpdated();
        JSONObject after = profile(1);
        assertEquals("Kim Lee", after.getString("name"));
        assertEquals("portrait", after.getString("photo_orientation"));
        assertTrue(after.getInt("edit_date") > before.getInt("edit_date"));
        assertNotEquals(before.getString("photo"), after.getString("photo"));
        // Both old files must be gone while the new photo and thumb exist.
        assertFalse(file(before.getString("photo")).exists());
        assertFalse(file(before.getString("photo_thumb")).exists());
        assertTrue(file(after.getString("photo")).exists());
        assertTrue(file(after.getString("photo_thumb")).exists());
    }

    @Test
    public void deleteDataClosesTheRowAndDeletesItsPhotosSoGetDataSkipsIt() throws Exception {
        startMain();
        String twoProfiles = "[{\"name\":\"A\",\"photo\":\"" + photo(20, 10) + "\"},{\"name\":\"B\",\"photo\":\"" + photo(20, 10) + "\"}]";
        post("{\"command\":\"add-data\",\"profiles\":" + twoProfiles + "}");
        dataUpdated();
        JSONObject first = profile(1);

        // delete-data takes a list of entry ids per table; the row is kept with status "closed"
        // rather than removed.
        post("{\"command\":\"delete-data\",\"profiles\":{\"entry_id\":[1]}}");
        dataUpdated();
        assertEquals("closed", profile(1).getString("status"));
        assertFalse(file(first.getString("photo")).exists());
        assertFalse(file(first.getString("photo_thumb")).exists());
        assertTrue(file(profile(2).getString("photo")).exists());

        // last_edit_time 0 asks for every entry; the closed row is left out, so only profile B
        // comes back.
        post("{\"command\":\"get-data\",\"from\":{\"profiles\":{\"last_edit_time\":0}}}");
        JSONArray entries = dataUpdated().getJSONObject("profiles").getJSONArray("entries");
        assertEquals(1, entries.length());
        assertEquals("B", entries.getJSONObject(0).getString("name"));
    }

    @Test
    public void getDataReadsCategoriesGridRowsAndRelatedEntries() throws Exception {
        startMain();
        // Category 2 is linked to entry 102; activities 101 to 103 have edit dates 10, 20 and 30
        // with 103 closed; 102 has a related link to 101 and one grid step whose see-also row
        // points to 101.
        for (String sql : new String[]{
                "INSERT INTO _categories (cat_id, cat_name) VALUES (2, 'Strength')",
                "INSERT INTO _category_posts (entry_id, cat_id, channel) VALUES (102, 2, 'activities')",
                "INSERT INTO activities (entry_id, entry_date, edit_date, title) VALUES (101, 1, 10, 'Stretching')",
                "INSERT INTO activities (entry_id, entry_date, edit_date, title) VALUES (102, 2, 20, 'Squats')",
                "INSERT INTO activities (entry_id, entry_date, edit_date, title, status) VALUES (103, 3, 30, 'Old', 'closed')",
                "INSERT INTO activities_rel_related (parent_id, child_id) VALUES (102, 101)",
                "INSERT INTO activities_grid_steps (entry_id, row_id, step_text) VALUES (102, 1, 'Stand')",
                "INSERT INTO activities_grid_steps_rel_see_also (parent_id, row_id, child_id) VALUES (102, 1, 101)"}) {
            database().query(sql);
        }

        // A last_edit_time of 5 admits all three edit dates, and 103 is dropped as closed, leaving
        // two entries with 102 first.
        post("{\"command\":\"get-data\",\"from\":{\"activities\":{\"last_edit_time\":5}}}");
        JSONArray entries = dataUpdated().getJSONObject("activities").getJSONArray("entries");
        assertEquals(2, entries.length());
        JSONObject squats = entries.getJSONObject(0);
        assertEquals("Squats", squats.getString("title"));
        assertEquals("Strength", squats.getJSONArray("categories").getJSONObject(0).getString("cat_name"));
        assertEquals("Stretching", squats.getJSONArray("related").getJSONObject(0).getString("title"));
        JSONObject step = squats.getJSONArray("steps").getJSONObject(0);
        assertEquals("Stand", step.getString("step_text"));
        assertEquals(101, step.getJSONArray("see_also").getJSONObject(0).getInt("entry_id"));
        // An entry with no related rows still carries an empty "related" array.
        assertEquals(0, entries.getJSONObject(1).getJSONArray("related").length());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharePhotoSendsAResizedWatermarkedCopyThatOthersCanRead() throws Exception {
        startMain();
        post("{\"command\":\"add-data\",\"profiles\":[{\"name\":\"Kim\",\"photo\":\"" + photo(3000, 1500) + "\"}]}");
        dataUpdated();

        post("{\"command\":\"share-photo\",\"src\":\"" + profile(1).getString("photo") + "\"}");
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share intent's type is "image/jpg" exactly.
        assertEquals("image/jpg", share.getType());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.project.Born.fileprovider", uri.getAuthority());
        Bitmap shared = BitmapFactory.decodeStream(main.getContentResolver().openInputStream(uri));
        // The 3000x1500 source is stored at 2500x1250, and the shared copy comes out at 1000x500.
        assertEquals(1000, shared.getWidth());
        assertEquals(500, shared.getHeight());
        // A reddish pixel near the bottom-left corner shows the watermark, while a pixel well
        // inside stays the photo's blue.
        assertTrue(Color.red(shared.getPixel(4, 495)) > 150);
        assertTrue(Color.blue(shared.getPixel(500, 100)) > 200);
    }
}
