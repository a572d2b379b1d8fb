/*
 * Checks under Robolectric that getting the app's database copies db.sqlite into the files dir and
 * exposes the tables the code reads, each column typed as one of four types. It also checks that a
 * queryMultiple batch with a failing statement leaves no rows behind, and that a missing entry
 * reads as null.
 */
package com.project.Born.model.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.database.sqlite.SQLiteException;

import com.project.Born.BornToMoveApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    @Test
    public void theAssetIsCopiedAndOpensWithTheTablesTheCodeReads() {
        BornToMoveApp app = (BornToMoveApp) RuntimeEnvironment.getApplication();
        // An Activity built without setup is enough to serve as the context getDatabase takes.
        Database db = app.getDatabase(Robolectric.buildActivity(Activity.class).get());

        assertTrue(new File(app.getFilesDir(), "db.sqlite").isFile());
        for (String table : new String[]{"_categories", "_category_posts", "activities", "activities_rel_related",
                "activities_grid_steps", "activities_grid_steps_rel_see_also", "profiles"}) {
            assertTrue(table, db.tables.containsKey(table));
            for (HashMap<String, String> column : db.tables.get(table)) {
                // Each column is a map whose "type" entry must be one of these four names.
                assertTrue(table + "." + column, Arrays.asList("VARCHAR", "TEXT", "INTEGER", "DOUBLE").contains(column.get("type")));
            }
        }
        List<String> profileColumns = db.getTableColumnsNames("profiles");
        assertTrue(profileColumns.containsAll(Arrays.asList("entry_id", "edit_date", "status", "photo", "photo_thumb", "photo_orientation")));
    }

    @Test
    public void aFailedBatchIsRolledBackAndAMissingEntryIsNull() {
        BornToMoveApp app = (BornToMoveApp) RuntimeEnvironment.getApplication();
        Database db = app.getDatabase(Robolectric.buildActivity(Activity.class).get());
        try {
            // The second statement targets a table that does not exist and throws SQLiteException,
            // so the first insert must be undone with it.
            db.queryMultiple(new ArrayList<>(List.of("INSERT INTO profiles (entry_id) VALUES (1)", "INSERT INTO nowhere VALUES (2)")));
            fail();
        } catch (SQLiteException expected) {
        }
        db.queryMultiple(new ArrayList<>(List.of("INSERT INTO profiles (entry_id) VALUES (3)")));
        ArrayList<String> id = new ArrayList<>(List.of("entry_id"));
        // A single object with entry_id 3 proves that entry 1 was rolled back; the INTEGER type
        // makes the value a JSON number rather than the string "3".
        assertEquals("[{\"entry_id\":3}]", db.query("SELECT entry_id FROM profiles", id, new ArrayList<>(List.of("INTEGER")), null).results.toString());

        // An unknown entry id gives null rather than an exception.
        assertNull(db.getRowInTableByEntryId("activities", 999));
    }
}
