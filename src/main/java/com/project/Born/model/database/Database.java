/*
 * Provides the app's SQLite store. It copies a prebuilt database from the assets into the files
 * directory when no readable copy exists, opens it read-write, and caches every table's column
 * names and declared types. Query helpers turn rows into JSON objects typed by those declared
 * types. getRowInTableByEntryId then builds a nested entry from a main table, its grid tables and
 * its relationship tables, recursing into related entries by id. All SQL runs through one private
 * handle, and query and queryMultiple are synchronized on this object.
 */
package com.project.Born.model.database;

import android.app.Activity;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.project.Born.BornToMoveApp;
import com.project.Born.model.Constants;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Database extends SQLiteOpenHelper {
    String DB_PATH;
    private SQLiteDatabase db;
    /**
     * Maps each table name to its columns in table_info order, as {"name", "type"} maps. It is
     * filled once in the constructor, so tables created later stay unknown to the helpers that
     * read it.
     */
    HashMap<String, ArrayList<HashMap<String, String>>> tables;
    /**
     * Set to true at the end of construction even when the copy or the open failed.
     */
    boolean ready = false;

    public Database(BornToMoveApp context, Activity parent_activity) {
        super(context, Constants.DB_NAME, null, 1);
        ContextWrapper c = new ContextWrapper(context.getApplicationContext());
        DB_PATH = c.getFilesDir().getAbsolutePath() + "/";
        SQLiteDatabase checkDB = null;
        // A failed open is taken to mean the file is absent, so the asset copy below runs only
        // then.
        try {
            String myPath = DB_PATH + Constants.DB_NAME;
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
            Log.v(Constants.LOGTAG, "Check database failed. Non-existent?");
        }
        try {
            if (checkDB == null) {                   // file does not exist
                InputStream inDB = context.getAssets().open(Constants.DB_NAME);
                String outFileName = DB_PATH + Constants.DB_NAME;
                OutputStream db = new FileOutputStream(outFileName);
                byte[] buffer = new byte[1024];
                int length;
                // Copies the asset in 1024-byte chunks until read returns no more bytes.
                while ((length = inDB.read(buffer)) > 0) {
                    db.write(buffer, 0, length);
                }
                db.flush();
                db.close();
                inDB.close();
            } else {
                checkDB.close();
            }
            // Reopened after the check or the copy so that this handle stays open for the object's
            // lifetime.
            this.db = SQLiteDatabase.openDatabase(DB_PATH + Constants.DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
            Log.v(Constants.LOGTAG, "Error creating or copying database");
            e.printStackTrace();
        }
        ready = true;
        this.tables = new HashMap<String, ArrayList<HashMap<String, String>>>();
        try {
            ArrayList<String> columns = new ArrayList<String>();
            columns.add("name");
            ArrayList<String> data_types = new ArrayList<String>();
            data_types.add("VARCHAR");
            Result r = query(
                    "SELECT name FROM sqlite_master WHERE type='table' AND name != ?",
                    columns, data_types, new String[]{"sqlite_sequence"});
            for (int i = 0; i < r.results.length(); i++) {
                String table_name = r.results.getJSONObject(i).getString("name");
                ArrayList<HashMap<String, String>> names_and_types = getTableColumnNamesAndTypes(table_name);
                tables.put(table_name, names_and_types);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean databaseReady() {
        return ready;
    }

    public synchronized Result query(String q) {
        return query(q, null, null, null);
    }

    /**
     * Write statements are recognised by a case-insensitive insert, delete or update prefix. Any
     * other statement is read as rows, which needs columns and data_types as parallel lists in the
     * same order as the SELECT columns.
     */
    public synchronized Result query(String q, ArrayList<String> columns, ArrayList<String> data_types, String[] params) {
        String ql = q.toLowerCase();
        if (ql.startsWith("insert") || ql.startsWith("delete") || ql.startsWith("update")) {
            Cursor cu;
            cu = this.db.rawQuery(q, params);
            // rawQuery does not run the statement until its cursor is stepped, so moveToFirst is
            // what actually runs the write.
            cu.moveToFirst();
            cu.close();
            // An insert returns Result(id) holding the new rowid, whose results array is null, so
            // callers read _id. The delete branch reads the same last_insert_rowid value.
            if (ql.startsWith("insert")) {
                cu = this.db.rawQuery("SELECT last_insert_rowid() AS id;", null);
                cu.moveToFirst();
                int id = cu.getInt(0);
                Result r = new Result(id);
                cu.close();
                return r;
            } else if (ql.startsWith("delete")) {
                cu = this.db.rawQuery("SELECT last_insert_rowid() AS id;", null);
                cu.moveToFirst();
                int id = cu.getInt(0);
                Result r = new Result(id);
                cu.close();
                return r;
            }
            // An update returns an empty Result with _id -1.
            return new Result();
        } else {
            Result r = new Result();
            try {
                Cursor c;
                c = this.db.rawQuery(q, params);
                if (c.moveToFirst()) {
                    do {
                        JSONObject row = new JSONObject();
                        for (int i = 0; i < columns.size(); i++) {
                            String column = columns.get(i);
                            String data_type = data_types.get(i);
                            // Values are read by position i. Types are matched case-sensitively,
                            // and a type other than VARCHAR, TEXT, INTEGER or DOUBLE (for example
                            // REAL) leaves that column out of the row.
                            if (data_type.equals("VARCHAR") || data_type.equals("TEXT")) {
                                row.put(column, c.getString(i));
                            }
                            if (data_type.equals("INTEGER")) {
                                row.put(column, c.getInt(i));
                            }
                            if (data_type.equals("DOUBLE")) {
                                row.put(column, c.getDouble(i));
                            }
                        }
                        r.add(row);
                    } while (c.moveToNext());
                }
                c.close();
            } catch (Exception e) {
                // On an error the rows added so far are kept, and the partial result is returned.
                Log.v(Constants.LOGTAG, "Error extracting database result: " + e);
            }
            return r;
        }
    }

    /**
     * Runs every statement inside one exclusive transaction. A RuntimeException from any statement
     * rolls all of them back and is rethrown, and COMMIT runs only after the last one succeeds.
     */
    public synchronized void queryMultiple(ArrayList<String> queries) {
        Cursor c = this.db.rawQuery("BEGIN EXCLUSIVE TRANSACTION", null);
        c.moveToFirst();
        c.close();
        try {
            for (int i = 0; i < queries.size(); i++) {
                String q = queries.get(i);
                c = this.db.rawQuery(q, null);
                c.moveToFirst();
                c.close();
            }
        } catch (RuntimeException e) {
            c = this.db.rawQuery("ROLLBACK TRANSACTION", null);
            c.moveToFirst();
            c.close();
            throw e;
        }
        c = this.db.rawQuery("COMMIT TRANSACTION", null);
        c.moveToFirst();
        c.close();
    }


    /**
     * Gets the entry_ids of open rows whose edit_date is greater than the given number, newest
     * entry_date first, and expands each into a full nested entry. Ids that resolve to null are
     * skipped, and an exception returns the rows gathered so far.
     */
    public JSONArray getEntriesInTableAfter(String table_name, int last_entry_id) {
        JSONArray rows = new JSONArray();
        try {
            ArrayList<String> columns = new ArrayList<String>();
            columns.add("entry_id");
            ArrayList<String> data_types = new ArrayList<String>();
            data_types.add("INTEGER");
            Result r = query(
                    "SELECT entry_id FROM " + table_name + " WHERE edit_date > ? AND `status` = 'open' ORDER BY entry_date DESC",
                    columns, data_types, new String[]{last_entry_id + ""});
            for (int j = 0; j < r.results.length(); j++) {
                JSONObject row = getRowInTableByEntryId(table_name, r.results.getJSONObject(j).getInt("entry_id"));
                if (row != null) {
                    rows.put(row);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rows;
    }

    /**
     * A null table_name means the table is unknown, so each main table is searched for the id. The
     * first match in HashMap key order wins, and null is returned when no table holds it.
     */
    public JSONObject getRowInTableByEntryId(String table_name, int entry_id) {
        ArrayList<String> tables_list = new ArrayList<String>(this.tables.keySet());
        if (table_name == null) {
            for (int j = 0; j < tables_list.size(); j++) {
                String table_name_inner = tables_list.get(j);
                // Grid, relationship and underscore-prefixed tables and android_metadata are not
                // main entry tables, so they are not searched.
                if (table_name_inner.contains("_grid_") || table_name_inner.contains("_rel_")
                        || table_name_inner.startsWith("_") || table_name_inner.equals("android_metadata")) {
                    continue;
                }
                ArrayList<String> columns = new ArrayList<String>();
                columns.add("entry_id");
                ArrayList<String> data_types = new ArrayList<String>();
                data_types.add("INTEGER");
                Result r = query(
                        "SELECT entry_id FROM " + table_name_inner + " WHERE entry_id = ? LIMIT 1",
                        columns, data_types, new String[]{entry_id + ""});
                if (r.results.length() > 0) {
                    table_name = table_name_inner;
                    break;
                }
            }
        }
        if (table_name == null) {
            return null;
        }
        HashMap<String, Integer> hm = new HashMap<String, Integer>();
        hm.put("entry_id", entry_id);
        JSONObject row = getRowInTableWhere(table_name, hm);
        if (row == null) {
            return null;
        }
        for (String table_name_inner : tables_list) {
            // Grid tables are named <table>_grid_<column>. Their rows, in row_id order, become an
            // array under <column>. For example, events_grid_sessions fills the "sessions" key of
            // an events entry.
            if (table_name_inner.startsWith(table_name + "_grid") == true && table_name_inner.contains("_rel_") == false) {
                try {
                    JSONArray grid_rows = new JSONArray();
                    ArrayList<String> columns = new ArrayList<String>();
                    columns.add("row_id");
                    ArrayList<String> data_types = new ArrayList<String>();
                    data_types.add("INTEGER");
                    Result r = query(
                            "SELECT row_id FROM " + table_name_inner + " WHERE entry_id = ? ORDER BY row_id",
                            columns, data_types, new String[]{entry_id + ""});
                    // Removing the prefix leaves the key name, for example "sessions" from
                    // events_grid_sessions.
                    String grid_column_name = table_name_inner.replace(table_name + "_grid_", "");
                    for (int i = 0; i < r.results.length(); i++) {
                        int row_id = r.results.getJSONObject(i).getInt("row_id");
                        HashMap<String, Integer> hm2 = new HashMap<String, Integer>();
                        hm2.put("entry_id", entry_id);
                        hm2.put("row_id", row_id);
                        JSONObject grid_row = getRowInTableWhere(table_name_inner, hm2);
                        // get entries in _rel tables
                        for (String table_name_innerinner : tables_list) {
                            if (table_name_innerinner.startsWith(table_name_inner + "_rel")) {
                                JSONArray rel_entries = new JSONArray();
                                columns = new ArrayList<String>();
                                columns.add("child_id");
                                data_types = new ArrayList<String>();
                                data_types.add("INTEGER");
                                Result rel_result = query(
                                        "SELECT child_id FROM " + table_name_innerinner + " WHERE parent_id = ? AND row_id = ?",
                                        columns, data_types, new String[]{entry_id + "", row_id + ""});
                                // For events_grid_sessions_rel_speakers this gives "speakers".
                                // That key in each grid row holds the child entries linked by
                                // entry and row_id, each resolved by a search across all tables.
                                String rel_column_name = table_name_innerinner.replace(table_name + "_grid_" + grid_column_name + "_rel_", "");
                                for (int k = 0; k < rel_result.results.length(); k++) {
                                    int child_id = rel_result.results.getJSONObject(k).getInt("child_id");
                                    JSONObject rel_entry = getRowInTableByEntryId(null, child_id);
                                    if (rel_entry != null) {
                                        rel_entries.put(rel_entry);
                                    }
                                }
                                grid_row.put(rel_column_name, rel_entries);
                            }
                        }
                        grid_rows.put(grid_row);
                    }
                    row.put(grid_column_name, grid_rows);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Direct relationship tables are named <table>_rel_<column>. For example,
            // events_rel_tags puts the child entries whose parent_id is this entry under "tags".
            if (table_name_inner.startsWith(table_name + "_rel_")) {
                try {
                    JSONArray rel_entries = new JSONArray();
                    ArrayList<String> columns = new ArrayList<String>();
                    columns.add("child_id");
                    ArrayList<String> data_types = new ArrayList<String>();
                    data_types.add("INTEGER");
                    Result rel_result = query(
                            "SELECT child_id FROM " + table_name_inner + " WHERE parent_id = ?",
                            columns, data_types, new String[]{entry_id + ""});
                    for (int k = 0; k < rel_result.results.length(); k++) {
                        JSONObject rel_entry = getRowInTableByEntryId(null, rel_result.results.getJSONObject(k).getInt("child_id"));
                        if (rel_entry != null) {
                            rel_entries.put(rel_entry);
                        }
                    }
                    row.put(table_name_inner.replace(table_name + "_rel_", ""), rel_entries);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return row;
    }

    /**
     * Builds a SELECT of every cached column of the table, back-quoted and in cache order, and
     * ANDs one equality per map entry, with the values bound as strings. Only the first matching
     * row is used. It gets a categories array, and it must have an entry_id column or null is
     * returned.
     */
    public JSONObject getRowInTableWhere(String table_name, HashMap<String, Integer> where) {
        try {
            String q = "SELECT ";
            ArrayList<HashMap<String, String>> table_columns_and_types = this.tables.get(table_name);
            ArrayList<String> columns = new ArrayList<String>();
            ArrayList<String> data_types = new ArrayList<String>();
            String[] params = new String[where.size()];

            for (HashMap<String, String> ct : table_columns_and_types) {
                String column_name = ct.get("name");
                q = q + "`" + column_name + "`,";
                columns.add(column_name);
                data_types.add(ct.get("type"));
            }
            // The trailing comma of the column list is cut off here.
            q = q.substring(0, q.length() - 1) + " FROM " + table_name + " WHERE ";
            int i = 0;
            for (String k : where.keySet()) {
                q += "`" + k + "` = ? AND ";
                params[i] = "" + where.get(k);
                i++;
            }
            // Cutting the last four characters removes the final "AND ". For {entry_id: 5} this
            // leaves "SELECT `a`,`b` FROM t WHERE `entry_id` = ? " with params ["5"].
            q = q.substring(0, q.length() - 4);
            Log.v(Constants.LOGTAG, q);
            Result r = query(q, columns, data_types, params);
            if (r.results.length() > 0) {
                JSONObject row = r.results.getJSONObject(0);
                int entry_id = row.getInt("entry_id");

                JSONArray categories = getCategories(entry_id);
                row.put("categories", categories);

                return row;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Joins _categories with _category_posts to list the cat_id and cat_name of every category
     * linked to the entry.
     */
    public JSONArray getCategories(int entry_id) {
        ArrayList<String> cat_columns = new ArrayList<String>();
        cat_columns.add("cat_id");
        cat_columns.add("cat_name");

        ArrayList<String> cat_data_types = new ArrayList<String>();
        cat_data_types.add("INTEGER");
        cat_data_types.add("VARCHAR");

        String q = "SELECT c.cat_id, c.cat_name FROM _categories AS c, _category_posts AS cp ";
        q += "WHERE c.cat_id = cp.cat_id AND cp.entry_id = ?";

        Result r = query(q, cat_columns, cat_data_types, new String[]{entry_id + ""});
        return r.results;
    }

    /**
     * Covers every table found at startup except sqlite_sequence, including underscore-prefixed
     * tables such as _categories.
     */
    public void clear() {
        ArrayList<String> table_list = new ArrayList<String>(this.tables.keySet());
        for (String table_name : table_list) {
            // grid and relationship tables are in the list as well, so they get cleared too
            query("DELETE FROM " + table_name);
        }
    }

    /**
     * Doubles single quotes for use inside an SQL string literal, so it's becomes it''s.
     */
    public static String addslashes(String s) {
        return s.replaceAll("'", "''");
    }

    public static String clean(String s) {
        return s.trim();
    }

    public ArrayList<String> getTableColumnsNames(String table_name) {
        ArrayList<String> res = new ArrayList<String>();
        // table_info returns one row per column, with the column name at index 1.
        String pragma_sql = "PRAGMA table_info(" + table_name + ")";
        Cursor c = this.db.rawQuery(pragma_sql, null);
        if (c.moveToFirst()) {
            do {
                String name = c.getString(1);
                res.add(name);
            } while (c.moveToNext());
        }
        c.close();
        return res;
    }

    /**
     * Index 2 is the declared type exactly as written in the schema. query matches these strings
     * case-sensitively, so a column shows up in rows only when it is declared as VARCHAR, TEXT,
     * INTEGER or DOUBLE.
     */
    public ArrayList<HashMap<String, String>> getTableColumnNamesAndTypes(String table_name) {
        ArrayList<HashMap<String, String>> res = new ArrayList<HashMap<String, String>>();
        String pragma_sql = "PRAGMA table_info(" + table_name + ")";
        Cursor c = this.db.rawQuery(pragma_sql, null);
        if (c.moveToFirst()) {
            do {
                HashMap<String, String> hm = new HashMap<String, String>();
                String name = c.getString(1);
                String type = c.getString(2);
                hm.put("name", name);
                hm.put("type", type);
                res.add(hm);
            } while (c.moveToNext());
        }
        c.close();
        return res;
    }

    /**
     * All reads and writes go through the handle opened in the constructor rather than the
     * helper's own, so the create and upgrade callbacks do nothing.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Closes the private handle before letting the helper close its own.
     */
    @Override
    public synchronized void close() {
        if (this.db != null) {
            this.db.close();
        }
        super.close();
    }
}
