/*
 * Connects local broadcasts to an OAuth 2.0 protected HTTP API. Login and logout broadcasts save
 * or remove the credentials in private shared preferences. A call broadcast starts a thread that
 * gets a user token through the password grant when none is held or it has expired, sends a signed
 * POST to Constants.API_URL plus the API name, and broadcasts either the response body or an error
 * notice. The user token is held only in memory, while its creation time in seconds is kept in the
 * preferences so expiry can be checked.
 */
package com.project.Born.model.api;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.project.Born.model.Constants;

public class APIController {
    Application app;
    /**
     * user_token is shared by every call thread and is set to null whenever the credentials
     * change, which forces a new password grant on the next call.
     */
    OAuth2AccessToken user_token, client_token;
    OAuth20Service oauth_service;
    /**
     * Only shows whether a username is stored, not whether the server accepted it.
     */
    boolean logged_in = false;

    public APIController(Application app) {
        this.app = app;
        LocalBroadcastManager.getInstance(app).registerReceiver(login_to_api_receiver,
                new IntentFilter(Constants.NOTIFICATION_LOGIN_TO_API));
        LocalBroadcastManager.getInstance(app).registerReceiver(logout_of_api_receiver,
                new IntentFilter(Constants.NOTIFICATION_LOGOUT_OF_API));
        LocalBroadcastManager.getInstance(app).registerReceiver(call_api_receiver,
                new IntentFilter(Constants.NOTIFICATION_CALL_API));
        // MHCApi supplies the token endpoint and verb for this service.
        oauth_service = new ServiceBuilder(Constants.API_CLIENT_ID)
                .apiSecret(Constants.API_CLIENT_SECRET)
                .build(new MHCApi());
        // A username stored in an earlier session counts as logged in, so the state survives a
        // restart without contacting the server.
        this.logged_in = app.getSharedPreferences(Constants.PREFS_REF, Context.MODE_PRIVATE).getString(Constants.API_USERNAME, null) != null;
    }

    /**
     * Saves the broadcast credentials and then asks call_api_receiver to call the login API.
     * setUsernamePassword has just cleared user_token, so that call runs a new password grant with
     * these credentials.
     */
    private BroadcastReceiver login_to_api_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String username = intent.getStringExtra(Constants.NOTIFICATION_PARAM_USERNAME);
            String password = intent.getStringExtra(Constants.NOTIFICATION_PARAM_PASSWORD);
            APIController.this.setUsernamePassword(username, password);
            Intent i = new Intent(Constants.NOTIFICATION_CALL_API);
            i.putExtra(Constants.NOTIFICATION_PARAM_API_NAME, Constants.API_LOGIN);
            LocalBroadcastManager.getInstance(APIController.this.app).sendBroadcast(i);
        }
    };

    private BroadcastReceiver logout_of_api_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            APIController.this.clearUsernamePassword();
        }
    };

    private BroadcastReceiver call_api_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Each call broadcast gets its own thread because LocalBroadcastManager delivers
            // onReceive on the main thread, and the token fetch and the request both block on the
            // network.
            Thread t = new Thread() {
                public void run() {
                    String api_name = intent.getStringExtra(Constants.NOTIFICATION_PARAM_API_NAME);
                    // param_names and param_values are parallel arrays, so the value at index i
                    // goes with the name at index i and the values array must be at least as long
                    // as the names array. A null names array sends a POST with no body parameters.
                    String[] param_names = intent.getStringArrayExtra(Constants.NOTIFICATION_PARAM_PARAM_NAMES);
                    String[] param_values = intent.getStringArrayExtra(Constants.NOTIFICATION_PARAM_PARAM_VALUES);
                    Log.v("MHC", "Api calling: " + api_name);
                    try {
                        SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_REF, Context.MODE_PRIVATE);
                        if (user_token != null) {
                            // Expiry is creation time plus lifetime, both in seconds. A token
                            // created at 1000 with expiresIn 3600 expires at 4600, so at 4700 it
                            // is dropped and a new one is fetched.
                            long token_expire_time = user_token.getExpiresIn();
                            token_expire_time += prefs.getLong(Constants.API_USER_TOKEN_CREATED, 0);
                            Log.v("MHC", "Got " + (token_expire_time - System.currentTimeMillis() / 1000) + " seconds remaining");
                            if (token_expire_time < System.currentTimeMillis() / 1000) {
                                Log.v("MHC", "Token expired");
                                user_token = null;
                            }
                        }
                        if (user_token == null) {
                            Log.v("MHC", "Need to authenticate user with " + getUsername());
                            // If the grant fails it throws and reaches the catch below, which
                            // reports an error for this api_name. The creation time is saved only
                            // after a token is obtained, giving the expiry check above its base.
                            user_token = oauth_service.getAccessTokenPasswordGrant(getUsername(), getPassword());
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putLong(Constants.API_USER_TOKEN_CREATED, System.currentTimeMillis() / 1000);
                            editor.commit();
                        }
                        OAuthRequest request = new OAuthRequest(Verb.POST, Constants.API_URL + api_name);
                        if (param_names != null) {
                            for (int i = 0; i < param_names.length; i++) {
                                request.addBodyParameter(param_names[i], param_values[i]);
                            }
                        }
                        oauth_service.signRequest(user_token, request);
                        Response response = oauth_service.execute(request);
                        // Only a successful status passes the body on. A failed status and a
                        // thrown exception both send NOTIFICATION_API_ERRORED with just the API
                        // name, so listeners see the same notice for both.
                        if (response.isSuccessful() == true) {
                            Intent i = new Intent(Constants.NOTIFICATION_API_RETURNED);
                            i.putExtra(Constants.NOTIFICATION_PARAM_API_NAME, api_name);
                            i.putExtra(Constants.NOTIFICATION_PARAM_RESPONSE, response.getBody());
                            LocalBroadcastManager.getInstance(app).sendBroadcast(i);
                        } else {
                            Intent i = new Intent(Constants.NOTIFICATION_API_ERRORED);
                            i.putExtra(Constants.NOTIFICATION_PARAM_API_NAME, api_name);
                            LocalBroadcastManager.getInstance(app).sendBroadcast(i);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Intent i = new Intent(Constants.NOTIFICATION_API_ERRORED);
                        i.putExtra(Constants.NOTIFICATION_PARAM_API_NAME, api_name);
                        LocalBroadcastManager.getInstance(APIController.this.app).sendBroadcast(i);
                    }
                }
            };
            t.start();
        }
    };

    /**
     * Drops the stored credentials, the token time and the in-memory token, so a later call cannot
     * reuse the previous user's token.
     */
    public void clearUsernamePassword() {
        SharedPreferences.Editor edit;
        edit = app.getSharedPreferences(Constants.PREFS_REF, Context.MODE_PRIVATE).edit();
        edit.remove(Constants.API_USER_TOKEN_CREATED);
        edit.remove(Constants.API_USERNAME);
        edit.remove(Constants.API_PASSWORD);
        edit.commit();
        this.logged_in = false;
        this.user_token = null;
    }

    public String getUsername() {
        SharedPreferences user_settings = app.getSharedPreferences(Constants.PREFS_REF, Context.MODE_PRIVATE);
        return user_settings.getString(Constants.API_USERNAME, null);
    }

    public String getPassword() {
        SharedPreferences user_settings = this.app.getSharedPreferences(Constants.PREFS_REF, Context.MODE_PRIVATE);
        return user_settings.getString(Constants.API_PASSWORD, null);

    }

    /**
     * commit writes synchronously, so the credentials are stored before the login receiver
     * broadcasts its API call.
     */
    public void setUsernamePassword(String u, String p) {
        SharedPreferences.Editor edit;
        edit = app.getSharedPreferences(Constants.PREFS_REF, Context.MODE_PRIVATE).edit();
        edit.putString(Constants.API_USERNAME, u);
        edit.putString(Constants.API_PASSWORD, p);
        edit.commit();
        this.logged_in = true;
        this.user_token = null;
    }

    public boolean loggedIn() {
        return this.logged_in;
    }

    /**
     * Tells scribejava to request access tokens with POST at API_URL plus API_TOKEN_URL. The
     * authorization base URL is empty because the password grant used above has no browser
     * authorization step.
     */
    class MHCApi extends DefaultApi20 {
        protected MHCApi() {
        }

        @Override
        public Verb getAccessTokenVerb() {
            return Verb.POST;
        }

        @Override
        public String getAccessTokenEndpoint() {
            return Constants.API_URL + Constants.API_TOKEN_URL;
        }

        @Override
        protected String getAuthorizationBaseUrl() {
            return "";
        }
    }
}
