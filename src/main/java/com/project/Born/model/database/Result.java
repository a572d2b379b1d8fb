/*
 * Holds a query outcome: JSON rows for reads, or a row id (default -1) for inserts, where results
 * stays null.
 */
package com.project.Born.model.database;

import org.json.JSONArray;
import org.json.JSONObject;

public class Result {
    public JSONArray results;
    public int _id = -1;

    public Result() {
        this.results = new JSONArray();
    }

    public Result(int new_row_id) {
        this._id = new_row_id;
    }

    public void add(JSONObject o) {
        this.results.put(o);
    }
}
