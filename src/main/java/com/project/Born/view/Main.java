/*
 * Hosts a WebView interface served from an embedded local HTTP server, and bridges that page's
 * JavaScript to native storage, sync, analytics and intents. onCreate starts the server on the
 * first free port from a base port and registers local broadcast receivers. Half a second later it
 * loads the dashboard URL from that server. The page sends JSON commands through the appInterface
 * bridge, and postMessage turns them into database reads and writes, photo files, HTTP fetches or
 * intents. Results and the login and sync broadcasts go back to the page by running
 * app.methods.commandJS in the WebView, and onDestroy unregisters the receivers and stops the
 * server.
 */
package com.project.Born.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.project.Born.BornToMoveApp;
import com.project.Born.R;
import com.project.Born.model.Constants;
import com.project.Born.model.api.APIController;
import com.project.Born.model.database.Database;
import com.project.Born.model.database.Result;
import com.project.Born.model.synchroniser.Synchroniser;
import com.project.Born.util.Files;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends Activity {

    /**
     * Request code that onShowFileChooser passes to startActivityForResult; onActivityResult
     * matches it to hand the picked files back to the page.
     */
    public static final int REQUEST_SELECT_FILE = 100;

    /**
     * Started in onCreate. Its hostname and bound port form the URL the WebView loads, and
     * onDestroy stops it.
     */
    private AppServer server;

    WebView web_view;
    private AppWebViewClient web_view_client;
    APIController api_controller;

    /**
     * Pending file-chooser callback from the page. At most one is held: onShowFileChooser answers
     * an older one with null before replacing it, and onActivityResult answers it once and clears
     * it.
     */
    public ValueCallback<Uri[]> uploadMessage;
    String pushed_news = null;

    /**
     * Call intent built for a tel: link and kept while CALL_PHONE is requested, so
     * onRequestPermissionsResult can start it once the permission is granted.
     */
    Intent telephone_intent;
    /**
     * Set when the page sends the 'ready' command.
     */
    boolean app_ready;

    LocationManager location_manager;

    /**
     * Created in onCreate when already logged in, or after a login broadcast; the logout command
     * stops it and sets it back to null.
     */
    Synchroniser synchroniser;

    // Broadcast Receiver to check if database is ready
    private BroadcastReceiver database_ready_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    // Broadcast Receiver to get APIController api_returned notification
    private BroadcastReceiver api_returned_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("MHC", "APIController: apiRequestReturned");

            // Only login responses are acted on. A successful login starts a sync, and the
            // sync-complete broadcast later tells the page the user is logged in.
            String api_name = intent.getStringExtra(Constants.NOTIFICATION_PARAM_API_NAME);
            if (api_name.equals(Constants.API_LOGIN)) {
                Log.v("MHC", "Successful login");

                BornToMoveApp app = (BornToMoveApp) getApplication();

                // Start the sync service
                synchroniser = new Synchroniser(app, app.getDatabase(Main.this));
                synchroniser.sync();
            }
        }
    };

    // Broadcast Receiver to get APIController api_errored notification
    private BroadcastReceiver api_errored_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("MHC", "APIController: apiRequestError");

            String api_name = intent.getStringExtra(Constants.NOTIFICATION_PARAM_API_NAME);

            if (api_name.equals(Constants.API_LOGIN)) {
                Log.v("MHC", "Unsuccessful login");

                // Posted to the WebView so the script runs on the view's thread; the page's
                // commandJS handler receives a 'login-failed' command.
                web_view.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.v(Constants.LOGTAG, "javascript:app.methods.commandJS({ command: 'login-failed' });");

                        web_view.loadUrl("javascript:app.methods.commandJS({ command: 'login-failed' });");
                    }
                });
            }
        }
    };

    // Broadcast receiver to handle apiLoginSuccess notification
    private BroadcastReceiver api_login_successful = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("MHC", "api_login_successful");
        }
    };

    // Broadcast receiver to handle login failed notification
    private BroadcastReceiver api_login_failed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("MHC", "api_login_failed");
        }
    };

    // Broadcast receiver to handle sync complete notification
    private BroadcastReceiver sync_complete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("MHC", "Sync complete");
            try {
                // The sync broadcast carries the changed tables as a JSON string and an access
                // window in epoch seconds; if the window extras are missing, both bounds default
                // to 0.
                JSONObject updated_data = new JSONObject(intent.getStringExtra(Constants.NOTIFICATION_PARAM_UPDATED_DATA));
                final int from = intent.getIntExtra(Constants.NOTIFICATION_PARAM_ACCESS_FROM, 0);
                final int to = intent.getIntExtra(Constants.NOTIFICATION_PARAM_ACCESS_TO, 0);

                final SharedPreferences prefs = getApplication().getSharedPreferences(Constants.PREFS_REF, MODE_PRIVATE);
                boolean data_loaded = prefs.getBoolean(Constants.PREFS_DATA_LOADED, false);

                Log.v(Constants.LOGTAG, "data_loaded = " + data_loaded);

                // Runs only on the first completed sync after a login: the page is told the user
                // is logged in, and a preferences flag is set so later syncs skip this. The logout
                // command removes the flag, so the next login repeats the step.
                if (!data_loaded) {
                    web_view.post(new Runnable() {
                        @Override
                        public void run() {
                            String student_id = prefs.getString(Constants.API_USERNAME, null);
                            // The username is spliced into the script without quotes, so a numeric
                            // id arrives as a number and a missing one becomes the literal null.
                            Log.v(Constants.LOGTAG, "javascript:app.methods.commandJS({ command: 'logged-in', 'student-id': " + student_id + "});");
                            web_view.loadUrl("javascript:app.methods.commandJS({ command: 'logged-in', 'student-id': " + student_id + "});");
                        }
                    });

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(Constants.PREFS_DATA_LOADED, true);
                    editor.commit();
                }

                // An empty object means the sync changed nothing, so the page is not asked to
                // refresh.
                if (updated_data.keys().hasNext()) {
                    updateData(updated_data);
                }

                // Compared in whole seconds. For example, from=1000, to=2000 and now=2500 gives
                // 2500 > 2000, so the page gets 'no-access'. With both extras absent (0 and 0),
                // any current time exceeds to, and the page is always told there is no access.
                int time = (int) (System.currentTimeMillis() / 1000);
                if (time < from || time > to) {
                    web_view.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.v(Constants.LOGTAG, "javascript:app.methods.commandJS({ command: 'no-access', from: " + from + ", to: " + to + " });");
                            web_view.loadUrl("javascript:app.methods.commandJS({ command: 'no-access', from: " + from + ", to: " + to + " });");
                        }
                    });
                }



            } catch (JSONException e) {
                Log.v(Constants.LOGTAG, "Error parsing sync data");
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BornToMoveApp app = (BornToMoveApp) getApplication();

        // The orientation is locked only when the resource boolean is true, so
        // configuration-specific resources decide per device.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // On Lollipop and later the window draws its own opaque status bar background instead of a
        // translucent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Set the layout for the activity
        setContentView(R.layout.layout);

        // Set the webview client
        web_view = findViewById(R.id.web_view);
        web_view.setWebChromeClient(new MainWebChromeClient());
        // Exposes MainWebAppInterface to page scripts as appInterface; only its
        // @JavascriptInterface method postMessage is callable, and only once JavaScript is enabled
        // on the next line.
        web_view.addJavascriptInterface(new MainWebAppInterface(), "appInterface");
        web_view.getSettings().setJavaScriptEnabled(true);
        web_view.setBackgroundColor(getResources().getColor(R.color.background));
        web_view.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        web_view_client = new AppWebViewClient();
        web_view.setWebViewClient(web_view_client);

        // Hardware layers are used from KitKat on, and software rendering is used below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // enable hardware acceleration
            web_view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            // older android version, disable hardware acceleration
            web_view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Start the server, trying the next port if one is taken
        boolean started = false;
        // Ports are tried as base, base+1, base+2 and so on. The loop ends only when a start
        // succeeds, so onCreate does not continue until some port has bound.
        int offset = 0;
        while (!started) {
            try {
                Log.v(Constants.LOGTAG, "Staring server on port " + (Constants.BASE_WEBSERVER_PORT + offset));
                server = new AppServer(Constants.BASE_WEBSERVER_PORT + offset);
                server.start();
                started = true;
            } catch (IOException e) {
                Log.v(Constants.LOGTAG, "Could not start server on port " + (Constants.BASE_WEBSERVER_PORT + offset));
                offset++;
            }
        }


        // Sync if already logged in to the API
        api_controller = new APIController(app);

        Log.v(Constants.LOGTAG, "api_controller.loggedIn() = " + api_controller.loggedIn());

        if (api_controller.loggedIn()) {
            // Start the sync service
            synchroniser = new Synchroniser(app, app.getDatabase(this));
            synchroniser.sync();
        }

        // Register local broadcast receivers
        LocalBroadcastManager.getInstance(app).registerReceiver(api_returned_receiver, new IntentFilter(Constants.NOTIFICATION_API_RETURNED));
        LocalBroadcastManager.getInstance(app).registerReceiver(api_errored_receiver, new IntentFilter(Constants.NOTIFICATION_API_ERRORED));
        LocalBroadcastManager.getInstance(app).registerReceiver(sync_complete, new IntentFilter(Constants.NOTIFICATION_SYNC_COMPLETED));

        LocalBroadcastManager.getInstance(app).registerReceiver(api_login_successful, new IntentFilter(Constants.NOTIFICATION_LOGIN_TO_API_SUCCESSFUL));
        LocalBroadcastManager.getInstance(app).registerReceiver(api_login_failed, new IntentFilter(Constants.NOTIFICATION_LOGIN_TO_API_FAILED));

        // Open the webview, in half a second
        final Handler handle = new Handler();
        // The URL uses the port actually bound, which is higher than the base port when earlier
        // ports were taken.
        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.v(Constants.LOGTAG, "Server started on port " + server.getListeningPort());
                web_view.loadUrl("http://" + server.getHostname() + ":" + server.getListeningPort() + Constants.URL_DASHBOARD, null);
            }
        }, 500);

        // Fade the splash screen, in 2 seconds
        final Handler fade_handler = new Handler();
        // After 2 s the splash fades from full to zero alpha over 300 ms. Fill-after keeps it
        // transparent once the animation ends, although the view stays in the layout.
        fade_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayout splash = findViewById(R.id.splash);
                Animation anim = new AlphaAnimation(1.00f, 0.00f);
                anim.setDuration(300);
                anim.setFillAfter(true);
                anim.setFillEnabled(true);
                splash.startAnimation(anim);
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        // Release what onCreate took, so a recreated activity is the only one handling broadcasts and serving
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplication());
        manager.unregisterReceiver(api_returned_receiver);
        manager.unregisterReceiver(api_errored_receiver);
        manager.unregisterReceiver(sync_complete);
        manager.unregisterReceiver(api_login_successful);
        manager.unregisterReceiver(api_login_failed);
        // Stopping the server frees its port for the next instance of the activity.
        server.stop();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-up of Back is consumed, and it is handed to the page's app.methods.back();
        // the key-down still goes through the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                web_view.post(new Runnable() {
                    @Override
                    public void run() {
                        web_view.loadUrl("javascript:app.methods.back();");
                    }
                });

                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // 999 is the code AppWebViewClient uses when requesting CALL_PHONE. Only the first
            // result is checked because that request asks for one permission.
            case 999: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    if (telephone_intent == null) {
                        return;
                    }

                    // A SecurityException here is logged rather than allowed to crash the
                    // activity.
                    try {
                        startActivity(telephone_intent);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Serialises the object into a commandJS 'data-updated' call. It is posted so that it runs on
     * the WebView's thread, because the JavaScript bridge calls this from its own background
     * thread.
     */
    public void updateData(final JSONObject updated_data) {
        web_view.post(new Runnable() {
            @Override
            public void run() {
                Log.v(Constants.LOGTAG, "javascript:app.methods.commandJS({ command: 'data-updated', data: " + updated_data.toString() + " });");

                web_view.loadUrl("javascript:app.methods.commandJS({ command: 'data-updated', data: " + updated_data.toString() + " });");
            }
        });
    }

    /**
     * Turns form-style keys such as channel[index][name] into an object of channel arrays of rows.
     * For example, "meals[1][food]"="rice" gives channel "meals", index 1 and name "food",
     * producing {"meals":[null,{"food":"rice"}]}. Keys without '[' are skipped.
     */
    private JSONObject cleanData(Map<String, String> data) throws JSONException {
        JSONObject result = new JSONObject();

        for (java.util.Map.Entry<String, String> param : data.entrySet()) {
            String key = param.getKey();

            if (!key.contains("[")) {
                continue;
            }

            // Get the channel
            Log.v(Constants.LOGTAG, "param = " + param.toString() + ", key = " + key);
            String channel = key.split("\\[")[0];
            Log.v(Constants.LOGTAG, "Channel = " + channel);

            JSONArray rows;
            if (result.has(channel)) {
                rows = (JSONArray) result.get(channel);
            } else {
                rows = new JSONArray();
                result.put(channel, rows);

                Log.v(Constants.LOGTAG, "in the else");
            }

            // Get the index
            String without_channel = key.replace(channel + "[", "");
            // The index is the text up to the first ']'; a non-numeric index makes parseInt throw
            // NumberFormatException, which leaves the method.
            int index = Integer.parseInt(without_channel.split("]")[0]);
            Log.v(Constants.LOGTAG, "index = " + index);

            Log.v(Constants.LOGTAG, "channel = " + channel);
            Log.v(Constants.LOGTAG, "index = " + index);

            JSONObject row;
            // An existing row at the index is reused, so several keys with the same channel and
            // index fill one object. When the slot is missing, get throws, and put pads any lower
            // indexes with null.
            try {
                row = (JSONObject) rows.get(index);
            } catch (JSONException e) {
                row = new JSONObject();
                rows.put(index, row);
            }

            // Get the name
            String without_index = key.replace(channel + "[" + index + "][", "");
            String name = without_index.split("]")[0];
            Log.v(Constants.LOGTAG, "property = " + name);

            // Get the value
            Log.v(Constants.LOGTAG, "value = " + param.getValue());
            row.put(name, param.getValue());
        }

        return result;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SELECT_FILE: {
                if (uploadMessage == null) {
                    return;
                }

                // parseResult turns the result code and intent into the chosen URIs, or null when
                // the user cancels. The callback is then cleared so a later chooser does not
                // answer it a second time.
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                uploadMessage = null;
                break;
            }
        }
    }

    /**
     * Each message is a JSON object whose "command" selects a branch. Any exception in a branch
     * reaches the outer catch and is only logged, so the page gets no error reply.
     */
    public class MainWebAppInterface {
        @JavascriptInterface
        public void postMessage (final String message) {
            Log.v(Constants.LOGTAG, "message ----" + message);

            try {
                BornToMoveApp app = (BornToMoveApp) getApplication();
                Database database = app.getDatabase(Main.this);

                JSONObject data = new JSONObject(message);
                // A message without a command key makes get throw, and the outer catch logs it.
                String command = (String) data.get("command");

                if (command == null) {
                    return;
                }

                switch (command) {
                    // Credentials are forwarded as a local broadcast. The outcome comes back
                    // through api_returned_receiver or api_errored_receiver.
                    case "login": {
                        Intent intent = new Intent(Constants.NOTIFICATION_LOGIN_TO_API);
                        intent.putExtra(Constants.NOTIFICATION_PARAM_USERNAME, data.getString("username"));
                        intent.putExtra(Constants.NOTIFICATION_PARAM_PASSWORD, data.getString("password"));
                        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
                        break;
                    }

                    // Stops syncing, wipes the local database and removes the data-loaded flag, so
                    // the next successful sync sends 'logged-in' again.
                    case "logout": {
                        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Constants.NOTIFICATION_LOGOUT_OF_API));
                        if (synchroniser != null) {
                            synchroniser.stopSync();
                            synchroniser = null;
                        }
                        database.clear();
                        app.getSharedPreferences(Constants.PREFS_REF, MODE_PRIVATE).edit().remove(Constants.PREFS_DATA_LOADED).commit();
                        break;
                    }

                    // Acknowledges the page by echoing a 'ready' command back through
                    // evaluateJavascript.
                    case "ready": {
                        app_ready = true;
                        web_view.post(new Runnable() {
                            @Override
                            public void run() {
                                web_view.evaluateJavascript("javascript:app.methods.commandJS({ command: 'ready' });", null);
                            }
                        });

                        break;
                    }

                    // Page views become Firebase screen_view events under the given name, and the
                    // type "add_profile" logs a custom event. Other types are only written to the
                    // log, and path appears only in the log line.
                    case "analytics": {
                        String url = data.getString("path");
                        String name = data.getString("name");
                        String type = data.getString("type");

                        Log.v(Constants.LOGTAG, "Analytics: " + name + " (" + url + ")");

                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(Main.this);

                        if (type.equals("page")) {
                            Bundle params = new Bundle();
                            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, name);
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
                        } else if (type.equals("add_profile")) {
                            mFirebaseAnalytics.logEvent("add_profile", null);
                        }

                        break;
                    }

                    // "from" maps each channel to the last_edit_time the page holds. For example,
                    // {"meals":{"last_edit_time":50}} fetches meals rows changed after 50. The
                    // page is notified only when at least one channel returned entries, and the
                    // reply then includes every requested channel, even empty ones.
                    case "get-data": {
                        JSONObject response = new JSONObject();
                        JSONObject from = data.getJSONObject("from");

                        boolean data_to_update = false;
                        Iterator<String> channels = from.keys();
                        while (channels.hasNext()) {
                            String channel = channels.next();
                            int last_edit_time = from.getJSONObject(channel).getInt("last_edit_time");

                            JSONArray entries = database.getEntriesInTableAfter(channel, last_edit_time);

                            JSONObject table = new JSONObject();
                            table.put("entries", entries);

                            response.put(channel, table);

                            if (entries.length() > 0) {
                                data_to_update = true;
                            }
                        }

                        Log.v(Constants.LOGTAG, "response = " + response.toString());
                        if (data_to_update) {
                            updateData(response);
                        }

                        break;
                    }

                    // Every key except "command" names a table and holds an array of rows. The
                    // column list comes from the first row's keys, so each later row must have
                    // those keys or row.get throws. entry_date and edit_date both get the same
                    // epoch-second timestamp.
                    case "add-data": {
                        // Update the edit date for the channel and add the data to the db
                        JSONObject response = new JSONObject();
                        long timestamp = System.currentTimeMillis() / 1000;


                        JSONArray channels = data.names();
                        Database db = app.getDatabase(Main.this);
                        for (int i = 0; i < channels.length(); i++) {
                            String channel = channels.getString(i);

                            if (channel.equals("command")) {
                                continue;
                            }

                            JSONArray rows = (JSONArray) data.get(channel);

                            ArrayList<String> columns = new ArrayList<>();
                            JSONObject row = (JSONObject) rows.get(0);

                            Iterator<String> keys = row.keys();
                            while (keys.hasNext()) {
                                columns.add(keys.next());
                            }

                            for (int j = 0; j < rows.length(); j++) {
                                row = (JSONObject) rows.get(j);

                                // Check for photo in the data
                                String column_with_photo = null;
                                String column_with_photo_data = null;
                                String sql_insert = "INSERT INTO `" + channel + "` (`entry_date`, `edit_date`, ";
                                for (String key : columns) {
                                    Object value = row.get(key);
                                    // A string containing ";base64," is treated as a photo data
                                    // URL. It is left out of the insert and saved as files after
                                    // the row exists, because the file names need the new row id.
                                    // If several columns hold photos, only the last one found is
                                    // kept.
                                    if (value instanceof String && ((String) value).contains(";base64,")) {
                                        column_with_photo = key;
                                        column_with_photo_data = (String) value;
                                    } else {
                                        sql_insert += "`" + key + "`, ";
                                    }
                                }

                                // The regex removes only the trailing ", ". For example,
                                // "(`entry_date`, `edit_date`, `a`, " becomes "(`entry_date`,
                                // `edit_date`, `a`) VALUES (ts, ts, ".
                                sql_insert = sql_insert.replaceAll(", $", "") + ") " + "VALUES (" + timestamp + ", " + timestamp + ", ";

                                for (String key : columns) {
                                    // Skip the photo bit
                                    Object value = row.get(key);
                                    // This second pass walks the same column list in the same
                                    // order, so each value lines up with its name from the first
                                    // pass.
                                    if (key.equals(column_with_photo)) {
                                        column_with_photo_data = (String) value;
                                    } else {
                                        // Escape quotes for the SQL string literal
                                        sql_insert += "'" + String.valueOf(value).replace("'", "''") + "', ";
                                    }
                                }
                                sql_insert = sql_insert.replaceAll(", $", "") + ")";

                                // result._id is taken as the new row's entry id and used in the
                                // photo file names.
                                Result result = db.query(sql_insert);

                                // Add the photos to the db
                                if (column_with_photo != null) {
                                    // The text after "base64," is the raw payload. It is saved
                                    // twice, at full size bounded by MAX_IMG_SIZE and as a
                                    // thumbnail bounded by MAX_IMG_THUMB_SIZE, both named
                                    // id_timestamp.jpg so delete-data can find them by the "id_"
                                    // prefix.
                                    String data_with_photo_simple = column_with_photo_data.split("base64,")[1];
                                    String photo_path = "/photos/" + result._id + "_" + timestamp + ".jpg";
                                    Files.resizeAndSaveBase64Image(data_with_photo_simple, photo_path, Constants.MAX_IMG_SIZE, Main.this);

                                    String thumb_path = "/photos/thumbs/" + result._id + "_" + timestamp + ".jpg";
                                    Files.resizeAndSaveBase64Image(data_with_photo_simple, thumb_path, Constants.MAX_IMG_THUMB_SIZE, Main.this);

                                    String sql_update_photo = "UPDATE " + channel + " SET " + column_with_photo + " = '" + photo_path + "',  " +
                                                                     column_with_photo + "_thumb = '" + thumb_path + "', ";
                                    Bitmap bm = Files.getImage(photo_path, Main.this);

                                    ExifInterface exif = new ExifInterface(Files.getFullPath(photo_path, Main.this));
                                    int photo_orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                                    // Decided from the saved photo's pixel size: wider than tall
                                    // is landscape, and a square image counts as portrait.
                                    String photo_orientation_text = bm.getWidth() > bm.getHeight() ? "landscape" : "portrait";
                                    sql_update_photo += column_with_photo + "_orientation = '" + photo_orientation_text + "' WHERE entry_id = " + result._id;

                                    db.query(sql_update_photo);
                                }
                            }

                            // Each channel's reply carries the new last_edit_time; the page
                            // receives all of them in one updateData call after the loop.
                            JSONObject last_edited_table = new JSONObject();
                            last_edited_table.put("last_edit_time", timestamp);

                            response.put(channel, last_edited_table);
                        }

                        updateData(response);

                        break;
                    }

                    // Each row must include entry_id, which picks the row to update. As in
                    // add-data, the column list comes from the first row, and edit_date is set to
                    // the current epoch second.
                    case "edit-data": {
                        // Update the edit date for the channel and add the data to the db
                        JSONObject response = new JSONObject();
                        long timestamp = System.currentTimeMillis() / 1000;

                        JSONArray channels = data.names();

                        Database db = app.getDatabase(Main.this);
                        for (int i = 0; i < channels.length(); i++) {
                            String channel = channels.getString(i);

                            if (channel.equals("command")) {
                                continue;
                            }

                            JSONArray rows = (JSONArray) data.get(channel);
                            ArrayList<String> columns = new ArrayList<>();

                            JSONObject row = (JSONObject) rows.get(0);

                            Iterator<String> keys = row.keys();
                            while (keys.hasNext()) {
                                columns.add(keys.next());
                            }

                            int entry_id = 0;
                            for (int j = 0; j < rows.length(); j++) {
                                row = (JSONObject) rows.get(j);
                                String sql_update = "UPDATE " + channel + " SET `edit_date` = " + timestamp + ", ";
                                for (String key : columns) {
                                    if (key.equals("entry_id")) {
                                        entry_id = Integer.parseInt(row.getString(key));
                                    } else {
                                        Object value = row.get(key);

                                        // A data URL replaces the stored photo. The old file paths
                                        // are looked up and those files deleted, new files are
                                        // written under entry_id_timestamp, and the thumb and
                                        // orientation columns are set. The value then becomes the
                                        // new photo path, so the main column stores a path rather
                                        // than the image data.
                                        if (value instanceof String && ((String) value).contains("base64,")) {
                                            ArrayList<String> columns_to_get = new ArrayList<>();
                                            columns_to_get.add(key);
                                            columns_to_get.add(key + "_thumb");
                                            ArrayList<String> types = new ArrayList<>();
                                            types.add("TEXT");
                                            types.add("TEXT");
                                            // The query returns the stored paths; getJSONObject(0)
                                            // throws when no row matches the id, which ends the
                                            // whole command through the outer catch.
                                            JSONObject result = db.query("SELECT `" + key + "`, `" + key + "_thumb` FROM " + channel + " WHERE entry_id=?", columns_to_get, types, new String[]{"" + entry_id}).results.getJSONObject(0);

                                            // Delete the old file
                                            if (result.has(key)) {
                                                Files.deleteFile((String) result.get(key), Main.this);

                                                if (result.has(key + "_thumb")) {
                                                    Files.deleteFile((String) result.get(key + "_thumb"), Main.this);
                                                }
                                            }

                                            String data_with_photo_simple = ((String) value).split("base64,")[1];
                                            String photo_path = "/photos/" + entry_id + "_" + timestamp + ".jpg";
                                            Files.resizeAndSaveBase64Image(data_with_photo_simple, photo_path, Constants.MAX_IMG_SIZE, Main.this);

                                            String thumb_path = "/photos/thumbs/" + entry_id + "_" + timestamp + ".jpg";
                                            Files.resizeAndSaveBase64Image(data_with_photo_simple, thumb_path, Constants.MAX_IMG_THUMB_SIZE, Main.this);

                                            sql_update += "`" + key + "_thumb` = '" + thumb_path + "', ";
                                            Bitmap bm = Files.getImage(photo_path, Main.this);

                                            // Update the orientation
                                            String photo_orientation_text = bm.getWidth() > bm.getHeight() ? "landscape" : "portrait";
                                            sql_update += "`" + key + "_orientation` = '" + photo_orientation_text + "', ";

                                            value = photo_path;
                                        }

                                        // Escape quotes for the SQL string literal
                                        sql_update += "`" + key + "` = '" + String.valueOf(value).replace("'", "''") + "', ";
                                    }
                                }
                                // The regex drops the last ", " before the WHERE clause, so the
                                // SET list ends cleanly.
                                sql_update = sql_update.replaceAll(", $", "") + " WHERE `entry_id` = " + entry_id;
                                Log.v(Constants.LOGTAG, "sql = " + sql_update);

                                db.query(sql_update);
                            }

                            JSONObject last_edited_table = new JSONObject();
                            last_edited_table.put("last_edit_time", timestamp);

                            response.put(channel, last_edited_table);

                            // Called once per channel with the response built so far, so a later
                            // call resends the channels already reported.
                            updateData(response);
                        }

                        break;
                    }

                    // A soft delete: rows are marked 'closed' and get a new edit_date, so a later
                    // get-data picks up the change. The inner catch logs errors here without
                    // reaching the outer handler.
                    case "delete-data": {
                        Log.d(Constants.LOGTAG, "delete-data: ");

                        try {
                            long timestamp = System.currentTimeMillis() / 1000;
                            JSONObject response = new JSONObject();

                            Database db = app.getDatabase(Main.this);

                            Iterator<String> keys = data.keys();
                            while (keys.hasNext()) {
                                String channel = keys.next();

                                if (channel.equals("command")) {
                                    continue;
                                }

                                JSONObject channel_data = data.getJSONObject(channel);

                                // Each channel's value is an object whose "entry_id" array lists
                                // the rows to close.
                                JSONArray entry_ids = channel_data.getJSONArray("entry_id");

                                for (int i = 0; i < entry_ids.length(); i++) {
                                    int entry_id = entry_ids.getInt(i);

                                    // Set the status to closed
                                    String sql = "UPDATE `" + channel + "` SET `status` = 'closed', `edit_date` = '" + timestamp + "' WHERE `entry_id` = '" + entry_id + "'";
                                    db.query(sql);

                                    // Delete any associated files
                                    Files.deleteFilesWithPrefix(entry_id + "_", "/photos", Main.this);
                                    Files.deleteFilesWithPrefix(entry_id + "_", "/photos/thumbs", Main.this);
                                }

                                JSONObject table = new JSONObject();
                                table.put("last_edit_time", timestamp);

                                response.put(channel, table);
                            }

                            updateData(response);
                        } catch (Exception e){
                            e.printStackTrace();
                        }

                        break;
                    }

                    // Posts the params string as the body when present; a missing or null "params"
                    // key makes a GET. The request runs on the bridge thread, and a failed request
                    // is only logged, so the page receives nothing.
                    case "load-data-from-url": {
                        String url_string = (String) data.get("url");
                        final String id = (String) data.get("id");
                        String params = data.isNull("params") ? null : data.getString("params");

                        Log.v(Constants.LOGTAG, "Load data from " + url_string + " for " + id);

                        try {
                            URL url = new URL(url_string);
                            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                            if (params != null) {
                                // The body is sent as UTF-8 bytes, and no content type is set
                                // here.
                                byte[] postDataBytes = params.getBytes("UTF-8");

                                urlConnection.setRequestMethod("POST");

                                urlConnection.setDoOutput(true);
                                OutputStream out = urlConnection.getOutputStream();
                                out.write(postDataBytes);
                                out.flush();
                                out.close();
                            } else {
                                urlConnection.setRequestMethod("GET");
                            }

                            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                            StringBuilder sb = new StringBuilder();

                            String line;

                            try {
                                // A newline is appended to every line read, so the reply always
                                // ends with "\n" when the body has at least one line.
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line + "\n");
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            final String reply = sb.toString();

                            web_view.post(new Runnable() {
                                @Override
                                public void run() {
                                    // quote turns the reply into a JavaScript string literal. The
                                    // id is placed inside single quotes as it is.
                                    Log.v(Constants.LOGTAG, "javascript:app.methods.dataLoadedFromURL(" + JSONObject.quote(reply) + ", '" + id + "');");
                                    web_view.evaluateJavascript("javascript:app.methods.dataLoadedFromURL(" + JSONObject.quote(reply) + ", '" + id + "');", null);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    }

                    // An ActivityNotFoundException when no app handles the URL reaches the outer
                    // catch and is logged.
                    case "open-url": {
                        String url = (String) data.get("url");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        break;
                    }

                    // src is a stored photo path. The image is scaled to MAX_SHARED_IMG_SIZE and
                    // the watermark is drawn over it at its natural size. The result is shared
                    // through the URI from Files.shareImage, with read permission granted to the
                    // receiving app.
                    case "share-photo": {
                        String src = (String) data.get("src");

                        Bitmap src_img = Files.getImage(src, Main.this);
                        src_img = Files.resizeBitmap(src_img, Constants.MAX_SHARED_IMG_SIZE);


                        Bitmap watermark = BitmapFactory.decodeResource
                                (getResources(), R.drawable.b2m_watermark);

                        Bitmap result = Bitmap.createBitmap(src_img.getWidth(), src_img.getHeight(), src_img.getConfig());
                        Canvas canvas = new Canvas(result);
                        canvas.drawBitmap(src_img, new Matrix(), null);
                        // Aligns the bottom edges at the left side. For an 800-pixel-high image
                        // and a 100-pixel-high watermark, the watermark is drawn at y=700.
                        canvas.drawBitmap(watermark, 0, src_img.getHeight() - watermark.getHeight(), null);

                        Uri uri = Files.shareImage(result, Main.this);

                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        share.setType("image/jpg");
                        startActivity(share);

                        break;
                    }

                    // Moves the task to the background instead of finishing, so the activity and
                    // its server keep running.
                    case "exit": {
                        moveTaskToBack(true);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps one chooser request at a time. It returns false when no activity can handle the
     * chooser intent, and true once the picker has started.
     */
    public class MainWebChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            if(uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }

            uploadMessage = filePathCallback;

            Intent intent = fileChooserParams.createIntent();
            try {
                startActivityForResult(intent, Main.REQUEST_SELECT_FILE);
            } catch (ActivityNotFoundException e) {
                return false;
            }

            return true;
        }
    }

    /**
     * Simple server to serve the local files from assets/webroot/ and the photos from the files directory
     */
    private class AppServer extends NanoHTTPD {
        /**
         * Binding to localhost means only clients on the device can connect.
         */
        public AppServer(int port) throws IOException{
            super("localhost", port);
        }

        @Override
        public Response serve(String uri, Method method, Map<String, String> header, Map<String, String> parameters, Map<String, String> files) {
            try {
                InputStream is = null;

                // Paths containing /images/uploads or /photos/ are read from the app's internal
                // files directory. The canonical-path check returns 404 for any path that resolves
                // outside that directory, such as one using "..". These files are always sent as
                // image/jpeg.
                if (uri.contains("/images/uploads") || uri.contains("/photos/")) {
                    ContextWrapper cw = new ContextWrapper(getApplicationContext());
                    File directory = new File(cw.getFilesDir().getAbsolutePath());

                    File file = new File(directory + "/" + uri);
                    String base_path = directory.getCanonicalPath() + File.separator;
                    if (!file.getCanonicalPath().startsWith(base_path)) {
                        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "404");
                    }
                    is = new FileInputStream(file);

                    // available() on the file stream gives the remaining byte count, which is used
                    // as the content length.
                    return newFixedLengthResponse(Response.Status.OK, "image/jpeg", is, is.available());
                } else {
                    try {
                        String type = "";
                        // lastIndexOf finds the final dot, so "a.b.js" yields "js". Extensions not
                        // listed below leave the type empty.
                        int dot_position = uri.lastIndexOf('.');
                        String extension = "";
                        if (dot_position > 0) {
                            extension = uri.substring(dot_position + 1);
                        } // "a.b.js"

                        // Open file from assets
                        is = getAssets().open("webroot/" + uri.substring(1));

                        if (extension.equals("css")) {
                            type = "text/css";
                        } else if (extension.equals("html")) {
                            type = "text/html";
                        } else if (extension.equals("js")) {
                            type = "application/javascript";
                        } else if (extension.equals("ttf")) {
                            type = "application/x-font-ttf";
                        } else if (extension.equals("woff")) {
                            type = "application/x-font-woff";
                        }

                        return newFixedLengthResponse(Response.Status.OK, type, is, is.available());
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }

                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "404");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "404");
            }
        }

    }

    /**
     * This class mainly handles non-local links
     */
    class AppWebViewClient extends WebViewClient {

        /**
         * Links the app should not render are handed to other apps, and true is returned so the
         * WebView does not load them. Any http or https navigation the page starts, local or not,
         * goes to an external viewer.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.v(Constants.LOGTAG, "shouldOverrideUrlLoading: " + url);
            BornToMoveApp app = (BornToMoveApp) getApplication();

            if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            } else if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            } else if (url.startsWith("tel:")) {
                // ACTION_CALL needs CALL_PHONE. Without it, permission is requested with code 999
                // and the intent is kept in the field for onRequestPermissionsResult.
                telephone_intent = new Intent(Intent.ACTION_CALL);
                telephone_intent.setData(Uri.parse(url));

                if (ContextCompat.checkSelfPermission(Main.this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    // Permission to call is not granted
                    // Request permission
                    ActivityCompat.requestPermissions(Main.this, new String[] {android.Manifest.permission.CALL_PHONE}, 999);
                } else {
                    // Permission already granted
                    try {
                        startActivity(telephone_intent);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }

                return true;
            } else if (url.startsWith("sms:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(intent);
                return true;
            }

            // Other schemes are left for the WebView to load itself.
            return false;
        }
    }

}
