/*
 * Application subclass that installs MultiDex when its base context is attached and hands out one
 * Database, built on first request and reused afterward.
 */
package com.project.Born;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.project.Born.model.database.Database;

public class BornToMoveApp extends Application {
    Database database;

    // lazily creates the shared database instance
    public Database getDatabase(Activity activity)
    {
       if(database == null)
       {
           // Only the activity passed on this first call reaches the Database; later calls ignore
           // their activity argument.
           database = new Database(this, activity);
       }
       return database;
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext so the base context is set before MultiDex loads the
        // extra dex files.
        MultiDex.install(this);
    }
}
