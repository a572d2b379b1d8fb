package com.project.Born.model;

/**
 * Fields declared final are compile-time constants copied into calling classes; the others can be
 * reassigned at runtime, and readers see the current value.
 */
public class Constants {
    // shared prefs reference
    public static String PREFS_REF = "AppPrefs";

    // amount of time given for syncs to complete
    final public static int SYNC_TIMEOUT = 45;

    // last sync time pref key
    final static public String PREFS_LAST_SYNC_TIME = "_prefs_last_sync_time";

    // last edit time pref key
    final static public String PREFS_LAST_EDIT_TIME = "_prefs_last_edit_time";

    // data loaded pref key
    public static String PREFS_DATA_LOADED = "_data_loaded";
// push
    public static String PUSHED_NEWS = "_pushed_news";
    final public static String DB_NAME = "db.sqlite";

    /**
     * Kept short because Log.isLoggable throws on tags over 23 characters before API 26.
     */
    final public static String LOGTAG = "BTM";

    /**
     * Returned in the permission result callback, so it must differ from every other request code
     * the app issues.
     */
    public static int LOCATION_PERMISSION_REQUEST_CODE = 1001;

    // api endpoints and oauth settings
    public static String API_URL = "https://app.service.example";
    /**
     * These paths start with a slash, so API_URL is written without a trailing one.
     */
    public static String API_TOKEN_URL = "/api/oauth/token.php";
    public static String API_LOGIN = "/api/login.php";
    public static String API_RETRIEVE = "/api/retrieve.php";
    public static String API_CLIENT_ID = "app";
    public static String API_CLIENT_SECRET = "__CLIENT_SECRET__";
    /**
     * These values are key names in the same underscore form as the prefs keys above, not
     * credentials.
     */
    public static String API_PASSWORD = "_oauth_password";
    public static String API_USERNAME = "_oauth_username";
    public static String API_RECIEVE_PARAM_FROM = "from";
    public static String API_CLIENT_TOKEN_CREATED = "_oauth_client_token_created";
    public static String API_USER_TOKEN_CREATED = "_oauth_user_token_created";

    // prod / dev
    public static final boolean PRODUCTION = true;
    // max image size
    public static int MAX_IMG_SIZE = 2500;
    // max thumbnail size
    public static int MAX_IMG_THUMB_SIZE = 500;
    // max size of shared images
    public static int MAX_SHARED_IMG_SIZE = 1000;

    public static String URL_DASHBOARD = "/index.html";
    final static public int BASE_WEBSERVER_PORT = 40111;

    // events

    public static final String NOTIFICATION_PARAM_UPDATED_DATA = "__notification_param_updated_date";

    // this notification is posted when sync is complete
    public static final String NOTIFICATION_SYNC_COMPLETED = "__notification_sync_complete";

    // trigger a log into the api
    public static final String NOTIFICATION_LOGIN_TO_API = "__notification_login_to_api";

    // this notification is posted to display/log api error messages
    public static final String NOTIFICATION_API_ERRORED = "__notification_api_errored";

    // the user params for login
    public static final String NOTIFICATION_PARAM_USERNAME = "__notification_param_username";

    public static final String NOTIFICATION_PARAM_PASSWORD = "__notification_param_password";

    // login successful
    public static final String NOTIFICATION_LOGIN_TO_API_SUCCESSFUL = "__notification_login_to_api_successful";

    // login failed
    public static final String NOTIFICATION_LOGIN_TO_API_FAILED = "__notification_login_to_api_failed";

    // call an api
    public static final String NOTIFICATION_CALL_API = "__notification_call_api";

    /**
     * Parameter keys sent with the call-api event; every event and key string here must stay
     * distinct, since the string alone identifies it.
     */
    public static final String NOTIFICATION_PARAM_API_NAME = "__notification_param_api_name";

    public static final String NOTIFICATION_PARAM_PARAM_NAMES = "__notification_param_param_names";

    public static final String NOTIFICATION_PARAM_PARAM_VALUES = "__notification_param_param_values";

    public static final String NOTIFICATION_PARAM_METHOD = "__notification_param_api_method";

    public static final String NOTIFICATION_PARAM_ACCESS_FROM = "__notification_param_from";

    public static final String NOTIFICATION_PARAM_ACCESS_TO = "__notification_param_to";

    public static final String NOTIFICATION_PARAM_RESPONSE = "__notification_param_response";

    public static final String NOTIFICATION_API_RETURNED = "__notification_api_returned";

    public static final String NOTIFICATION_LOGOUT_OF_API = "__notification_logout_of_api";

    }
