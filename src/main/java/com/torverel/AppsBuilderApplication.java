/*
 * Application subclass that keeps process-wide app state: the cached app configuration JSON, app
 * ID, demo flag, server URL, the Volley image queue and loader, and many flags kept in one
 * SharedPreferences file named by AB_SHARED_PREFERENCES. init picks the launch mode: a push intent
 * reports PUSH at once, and any other launch resets the layout flags, reads resource switches,
 * sets the server, starts location retrieval, registers the device and reports DEMO or RELEASE.
 * The startup steps mailingList, promoPopup, beacons and checkAuthApp each end by calling a
 * listener, and on their skip and error paths they report SUCCESS, so callers can chain them.
 * Category lookups walk nested "child" arrays by a list of indexes into the cached configuration.
 * The class is also the Facebook Session.StatusCallback: facebookLoginClicked stores the activity
 * and listener, and each session change passes through call to facebookView.
 */
package com.torverel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.torverel.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderApplication extends Application implements Session.StatusCallback {

    private static final String TAG = AppsBuilderApplication.class.getSimpleName();

    /**
     * Result holder handed to OnAsyncDownloadCompleteListener; promoPopup and facebookView parse
     * _result as JSON text, and _args travels with it.
     */
    static final class DownloadData {
        public String _result;
        public Bundle _args;
    }

    public interface OnABAuthListener {
        public void onAuthListener(final ABResult result);
    }

    public interface OnAsyncDownloadCompleteListener {
        public void onAsyncDownloadComplete(final DownloadData data);
    }

    /**
     * Variant of the download callback that receives the finished Utilities.FileRequestQueue
     * rather than a single result.
     */
    public interface OnAsyncDownloadQueueCompleteListener {
        public void onAsyncDownloadComplete(final Utilities.FileRequestQueue data);
    }

    public interface OnAsyncJSONDownloadCompleteListener {
        public void onAsyncDownloadComplete(final JSONObject response);
    }

    public interface ABSwipeToRefreshListener {
        public void onRefresh();
    }

    public static final int AB_NOTIFICATION_AUDIO = 0x000;
    public static final int AB_NOTIFICATION_PUSH = 0x001;
    public static final String AB_BROADCAST = "com.torverel" + ".intent.action.broadcast";
    public static final String AB_BEACONS_SERVICES = "com.torverel" + ".intent.action.beacons_services";

    public static final String AB_SERVICES = "com.torverel" + ".intent.action.services";
    public static final String AB_SERVER_SERVICES = "com.appsbuilder" + ".intent.action.background_services";
    /**
     * Name of the one preferences file that every setter and getter in this class reads and
     * writes, so all keys here share one namespace.
     */
    public static final String AB_SHARED_PREFERENCES = "com.torverel" + ".AB_SHARED_PREFERENCES";
    /**
     * Intent extra key; when the launching intent carries any string under it, init reports PUSH
     * and skips all other setup.
     */
    public static final String AB_NOTIFICATION_PUSH_INTENT = "com.torverel.PUSH_INTENT";

    /**
     * Menu item ids; large values, presumably chosen to stay clear of small ids elsewhere.
     */
    public static final int MENU_LOGOUT = 0xFFFFF1;
    public static final int MENU_PROFILE = 0xFFFFF2;

    /**
     * Static cache of the app configuration, shared by all callers; getJsonApp fills it lazily and
     * addContentToTree changes it in place without saving it.
     */
    private static JSONObject jsonApp;
    /**
     * Remains 0 until setAppId runs, which init does only in release mode; getJsonApp saves the
     * configuration back to preferences only when this is nonzero.
     */
    private static int APP_ID;
    private static boolean demo;
    /**
     * Static, so a WebView set through one instance is returned by every instance.
     */
    private static WebView advWebView;

    /**
     * Set by facebookLoginClicked and called with SUCCESS by facebookView once the session is
     * open.
     */
    private OnABAuthListener authCallback;

    public static enum ABResult {
        SUCCESS, FAILED
    }

    public static enum ABMode {
        DEMO, RELEASE, PUSH
    }

    private boolean gpsEnabled;
    private boolean noLandscape;
    private boolean isLayoutTab, isLayoutTabSlide, isLayoutFixedMenu;

    /**
     * getGoogleServicesLocationClient returns this field, calling setUserLocationRetrieve first
     * only while it is null.
     */
    public static LocationClient mLocationClient;
    /**
     * Set to true when facebookLoginClicked starts opening a session.
     */
    public boolean facebookSessionStarted = false;
    /**
     * Kept so the background runnable in facebookView can reach the Application from the activity
     * that started the login.
     */
    private Activity activity;

    /**
     * Created on first getMediaPlayer call and reused after that.
     */
    private MediaPlayer player;

    /**
     * One queue for the process, built on first use by getRequestImgQueue.
     */
    private static RequestQueue requestImgQueue;

    /**
     * Holds the last result of getFeed and is overwritten on each call, including with null on a
     * parse failure.
     */
    private JSONObject feeds;

    /**
     * DEFAULT RAM CACHE FOR IMAGES
     */
    private static final int MEMORY_CACHE = 1024 * 1024 * 4; // 4 mb by default
    /**
     * mImageLoader and mImageCache are built together on the first getImageLoader call; the memory
     * cache receives MEMORY_CACHE = 4 × 1024 × 1024 = 4,194,304.
     */
    @SuppressWarnings("hiding")
    private static ImageLoader mImageLoader;
    private static ImageLoader.ImageCache mImageCache;

    /**
     * Reports exactly one mode to onABModeListener; on the non-push path every setup step runs
     * before the callback, so listeners can read the demo, GPS and server state.
     */
    public void init(final Activity activity, final AppsBuilderMain.OnABModeListener onABModeListener) {

        // A push launch returns without resetting the layout flags, server or demo state, which
        // keep their values from earlier in the process.
        if (activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null) {
            onABModeListener.callback(ABMode.PUSH);
        } else {
            // Layout and landscape flags are reset to false on each normal launch; other code must
            // set them again after init.
            setAppLayoutTab(false);
            setAppLayoutFixedMenu(false);
            setAppLayoutTabSlide(false);

            setNoLandscape(false);
            // Demo mode is on only when the demo resource string is exactly "1"; any other value
            // means release.
            setAppDemo(getString(R.string.demo).equals("1"));
            // A null server makes setServer use the baseurl resource and save it under "server".
            setServer(activity, null);
            setGpsEnabled(getString(R.string.gps).equals("1"));

            new AppsBuilderExtra().initUserLocationRetrieve(activity, this);

            // registration of mobile device
            Utilities.registerDevice(activity);
            // APP_ID is not set on the demo path; only release mode parses it from resources.
            if (isDemoApp()) {

                onABModeListener.callback(ABMode.DEMO);

            } else {

                // Integer.parseInt throws NumberFormatException if the app_id resource is not a
                // plain integer.
                setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
                onABModeListener.callback(ABMode.RELEASE);
            }
        }
    }

    /**
     * Returns true only when the configuration has a "beacons" key holding an array with at least
     * one entry.
     */
    public static boolean hasBeacons(final Activity activity) {

        if (AppsBuilderApplication.getJsonApp(activity).has("beacons")) {

            final JSONArray b = AppsBuilderApplication.getJsonApp(activity).optJSONArray("beacons");

            if (b.length() > 0) {

                return true;
            }
        }

        return false;
    }

    /**
     * Builds a new MessageBar on each call; nothing is cached, so each call yields its own bar.
     */
    @SuppressWarnings("static-access")
    /**
     * Wrapper for returning the MessageBar
     */
    public MessageBar getAbMessageBar(Activity activity, boolean isTop) {

        return new MessageBar(activity, isTop);
    }

    /**
     * Lazily triggers location setup; the result can still be null if that setup leaves the field
     * unset.
     */
    public static LocationClient getGoogleServicesLocationClient(final Context context) {
        if (mLocationClient == null) {
            AppsBuilderExtra extra = new AppsBuilderExtra();
            extra.setUserLocationRetrieve(context);
        }
        return mLocationClient;
    }

    /**
     * An instance method that writes a static field, so the demo flag is global to the process.
     */
    private void setAppDemo(final boolean enabled) {
        demo = enabled;
    }

    public static boolean isDemoApp() {
        return demo;
    }

    /**
     * The disk cache directory is the path_cache format filled with app_id plus "/images"; only
     * the first caller's activity is used, and the queue is started right away so requests added
     * later run.
     */
    public static RequestQueue getRequestImgQueue(Activity activity) {

        if (requestImgQueue == null) {

            requestImgQueue = new RequestQueue(new DiskBasedCache(new File(
                    String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id))
                            + "/images")), new BasicNetwork(new HurlStack()));
            requestImgQueue.start();
        }

        return requestImgQueue;
    }

    /**
     * Adds the request to the shared image queue, creating and starting that queue if needed.
     */
    public static void addImageRequest(Activity activity, ImageRequest imageRequest) {

        getRequestImgQueue(activity).add(imageRequest);
    }

    /**
     * The loader uses the same request queue as addImageRequest, so both share the disk cache; the
     * in-memory bitmap cache lives only in this loader.
     */
    public static ImageLoader getImageLoader(Activity activity) {

        if (mImageLoader == null) {

            mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
            mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
        }

        return mImageLoader;
    }

    /**
     * init always resets this to false, so only code running after init can turn it on.
     */
    public boolean noLandscape() {
        return this.noLandscape;
    }

    public void setNoLandscape(final boolean enabled) {
        this.noLandscape = enabled;
    }

    /**
     * Set by init from the gps resource, true only when that resource is "1".
     */
    private void setGpsEnabled(final Boolean enabled) {
        gpsEnabled = enabled;
    }

    public boolean getGpsEnabled() {
        return gpsEnabled;
    }

    /**
     * Enable the button Logout on the HeaderBar
     * @param enable - true or false
     * @param homeLogout - if showed logout button on HOME action bar.
     */
    public void setButtonLogout(final Context context, final boolean enable, final boolean homeLogout) {

        // Both flags persist across restarts; checkForAuth clears them when the configuration's
        // pageoption has no auth entry.
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        SharedPreferences.Editor editor = settings.edit();

        // Each put is committed on its own on the same editor, so the logout flag is written
        // before the home flag is added.
        editor.putBoolean("auth_buttonMenuLogout", enable).commit();
        editor.putBoolean("auth_buttonMenuLogoutHome", homeLogout).commit();
    }

    /**
     * Defaults to false when setButtonLogout has never run.
     */
    public boolean getButtonLogoutEnabled(Context context) {

        return context.getSharedPreferences(AB_SHARED_PREFERENCES, 0).getBoolean("auth_buttonMenuLogout", false);
    }

    public boolean isButtonMenuLogoutHome(Context context) {

        return context.getSharedPreferences(AB_SHARED_PREFERENCES, 0).getBoolean("auth_buttonMenuLogoutHome", false);
    }

    /**
     * The layout flags live only in memory; init resets all three to false and nothing here saves
     * them.
     */
    public boolean isAppLayoutTab() {
        return this.isLayoutTab;
    }

    public void setAppLayoutFixedMenu(final Boolean enabled) {
        this.isLayoutFixedMenu = enabled;
    }

    public boolean isAppLayoutFixedMenu() {
        return this.isLayoutFixedMenu;
    }

    public void setAppLayoutTab(final Boolean enabled) {
        this.isLayoutTab = enabled;
    }

    public boolean isAppLayoutTabSlide() {
        return this.isLayoutTabSlide;
    }

    public void setAppLayoutTabSlide(final Boolean enabled) {
        this.isLayoutTabSlide = enabled;
    }

    public void setTimeoutAuthentication(final Context context) {

        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        SharedPreferences.Editor editor = settings.edit();

        // Stores the current time in epoch milliseconds; getTimeoutAuthentication returns -1 when
        // this has never been called.
        editor.putLong("auth_timeout", new Date().getTime()).commit();
    }

    public long getTimeoutAuthentication(final Context context) {

        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        return settings.getLong("auth_timeout", -1);
    }

    /**
     * The check also flips the flag, so the first call returns true and every later call returns
     * false until the preferences are cleared.
     */
    public boolean isFirstStart(final Context context) {
        final SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        final Boolean firstStart = settings.getBoolean("first_start", true);
        if (firstStart) {
            settings.edit().putBoolean("first_start", false).commit();
        }

        return firstStart;
    }

    public static void setAppsBuilderId(final Context context, final String abId) {
        final SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        settings.edit().putString("appsbuilderid", abId).commit();
    }

    public static String getAppsBuilderId(final Context context) {
        final SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        // Returns an empty string when no id has been saved.
        return settings.getString("appsbuilderid", "");
    }

    /**
     * The activity argument is not read; the id goes into a static field shared by all instances.
     */
    public void setAppId(Activity activity, final int appId) {
        APP_ID = appId;
    }

    /**
     * Null or empty input falls back to the baseurl resource, and the chosen value is kept in
     * memory and saved under "server".
     */
    public void setServer(Activity activity, String server) {

        if (server == null || TextUtils.isEmpty(server)) {

            this.server = activity.getString(R.string.baseurl);

        } else {

            this.server = server;
        }

        // Writes through this Application's context; the file name matches the one used elsewhere,
        // so the activity-based getters read the same value.
        final SharedPreferences settings = AppsBuilderApplication.this.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("server", this.server).commit();
    }

    /**
     * Cached server URL; in release mode getServer overwrites it with baseurl on each call.
     */
    @SuppressWarnings("hiding")
    private String server;

    /**
     * In release mode the result is always baseurl, whatever setServer stored; in demo mode it is
     * the cached value, else the saved "server" entry, else baseurl. Example: demo after a restart
     * with "server" saved as S returns S.
     */
    public String getServer() {

        if (!isDemoApp()) {

            AppsBuilderApplication.this.server = getString(R.string.baseurl);

        } else {

            if (AppsBuilderApplication.this.server == null) {

                final SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, 0);
                AppsBuilderApplication.this.server = settings.getString("server", getString(R.string.baseurl));
            }
        }

        return this.server;
    }

    /**
     * Returns 0 until setAppId has run in this process.
     */
    public static int getAppId() {
        return APP_ID;
    }

    /**
     * Per-process counter, not saved; the timestamp in each key keeps keys from different runs
     * apart.
     */
    private static int feedCount;

    /**
     * Saves the feed JSON under a new key and returns that key for a later single getFeed.
     * Example: a call at time t ms with the counter at 2 returns "t_3". A failed write is only
     * printed, and the key is still returned, so getFeed will then find nothing.
     */
    public String setNextFeed(Activity activity, final JSONObject feeds) {

        // The key is the current time in milliseconds plus a per-process counter, so two calls in
        // the same millisecond get keys of their own.
        final String key = System.currentTimeMillis() + "_" + (++feedCount);

        try {
            activity.getSharedPreferences(AB_SHARED_PREFERENCES, 0).edit().putString(key, feeds.toString()).commit();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return key;
    }

    /**
     * Each feed can be read once: the entry is removed on read. If the key is missing or
     * unparsable, this returns null.
     */
    public JSONObject getFeed(Activity activity, final String key) {
        // The entry is read and removed before parsing, so even an unparsable entry is deleted; a
        // missing key yields "", which JSONObject rejects.
        final String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES, 0).getString(key, "");
        activity.getSharedPreferences(AB_SHARED_PREFERENCES, 0).edit().remove(key).commit();

        try {
            feeds = new JSONObject(sFeeds);
        } catch (JSONException e) {
            e.printStackTrace();
            feeds = null;
        }
        return feeds;
    }

    /**
     * Updates the in-memory cache and saves the full JSON text under "json", so a later process
     * can reload it without the cache file.
     */
    public static void setJsonApp(final Context context, final JSONObject infos) {
        jsonApp = infos;
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("json", infos.toString()).commit();
    }

    /**
     * Load order is memory, then the saved "json" preference, then Utilities.getCacheJsonFile. On
     * a parse failure the cache stays null, so the next call tries again.
     */
    public static JSONObject getJsonApp(final Context context) {
        if (jsonApp == null) {
            final SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
            String sInfos = settings.getString("json", "");
            if (TextUtils.isEmpty(sInfos)) {
                sInfos = Utilities.getCacheJsonFile(context);
            }

            try {
                jsonApp = new JSONObject(sInfos);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Saving the file-loaded configuration back to preferences happens only after a
            // release app id is set, so demo runs do not store it this way.
            if (getAppId() != 0 && jsonApp != null) {
                setJsonApp(context, jsonApp);
            }
        }

        return jsonApp;
    }

    /**
     * Set facebook authentication
     */
    public void setFacebookPreferences(boolean authentication) {

        // Saved under "facebookAuth"; getFacebookAuthenticate reads it with a default of false.
        final SharedPreferences settings = this.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        settings.edit().putBoolean("facebookAuth", authentication).commit();
    }

    /**
     * Get facebook authentication
     */
    public boolean getFacebookAuthenticate() {
        return getSharedPreferences(AB_SHARED_PREFERENCES, 0).getBoolean("facebookAuth", false);
    }

    public WebView getAdvWebView() {
        return advWebView;
    }

    /**
     * Writes the static field, replacing the view for every instance.
     */
    public void setAdvWebView(WebView view) {
        advWebView = view;
    }

    /**
     * mailingList sets this to true both when the user submits an address and when the user
     * declines, so the prompt is shown only until one of those happens.
     */
    public void setMailingListRegistered(boolean registered) {

        final SharedPreferences settings = this.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        settings.edit().putBoolean("mailing_list", registered).commit();
    }

    public boolean getMailingListRegistered() {

        return getSharedPreferences(AB_SHARED_PREFERENCES, 0).getBoolean("mailing_list", false);
    }

    /**
     * Lazily creates one MediaPlayer per Application instance and returns that same player
     * afterwards.
     */
    public MediaPlayer getMediaPlayer() {
        if (player == null) {
            player = new MediaPlayer();
        }

        return player;
    }

    /**
     * Check if the downloaded JSONOBJECT has correctly downloaded
     */
    public ABResult checkForIntegrity(Activity activity, JSONObject jsonApp) {

        // category are required
        if (jsonApp == null || !jsonApp.has("categories") || jsonApp.optJSONArray("categories").length() == 0) {

            // Example: {"categories":[]} fails and {"categories":[{}]} passes; a null object or
            // one with no "categories" key also fails.
            return ABResult.FAILED;
        }

        return ABResult.SUCCESS;
    }

    /**
     * Logout action
     */
    public void logout(final Activity activity, final OnAsyncDownloadCompleteListener callback) {

        // Passes the callback straight to Utilities.logout; this class adds no state change of its
        // own.
        Utilities.logout(activity, callback);
    }

    /**
     * The listener gets SUCCESS at once unless the page JSON holds pageoption.auth with enable not
     * false; in that case Utilities.checkForAppAuth runs on the UI thread and decides the result.
     */
    public void checkAuthApp(final Activity activity, final View view, final JSONObject json, final OnABAuthListener listener,
            final boolean isHome) {

        JSONObject auth = null;
        boolean enable = false;

        try {

            if (json != null && json.has("pageoption")) {

                // If "pageoption" is not an object, optJSONObject returns null and the chained
                // call throws NullPointerException, which is caught, leaving auth null and the
                // result SUCCESS.
                auth = json.optJSONObject("pageoption").optJSONObject("auth");
            }

            if (auth != null) {

                // An auth object without an "enable" key counts as enabled.
                enable = auth.optBoolean("enable", true);
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        if (auth != null && enable) {

            prepareRunnableMainThread(activity, new Runnable() {

                @Override
                public void run() {

                    Utilities.checkForAppAuth(activity, view, listener, isHome);
                }
            });

        } else {

            // Called on the caller's thread, not posted to the UI thread.
            listener.onAuthListener(ABResult.SUCCESS);
        }
    }

    /**
     * When parent is null the runnable is dropped and never runs, so a listener waiting on it is
     * not called.
     */
    public static void prepareRunnableMainThread(final Activity parent, final Runnable runnable) {

        if (parent != null) {
            parent.runOnUiThread(runnable);
        }
    }

    /**
     * Clears both logout flags only when pageoption exists and has no "auth"; with no pageoption
     * the flags stay as they were. Any exception, such as a null configuration, is printed and
     * ignored.
     */
    public void checkForAuth(Activity activity) {

        JSONObject jsonApp = getJsonApp(activity);

        try {
            JSONObject pageoption = jsonApp.optJSONObject("pageoption");

            // remove button menu logout if not present in pageoption
            if (pageoption != null && !pageoption.has("auth")) {
                setButtonLogout(activity, false, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the mailing-list dialog once; the callback gets SUCCESS when the step is skipped, when
     * the user declines, or after the user taps OK on the thank-you bar. An invalid address leaves
     * the callback uncalled until a later valid submit or decline.
     */
    public void mailingList(final Activity activity, final OnJobCompleteListener callback) {

        final JSONObject mailingList = Utilities.getMailingListEnabled(activity);

        // Skipped when there is no mailing-list config, when it is not enabled, or when the user
        // has already submitted or declined.
        if (mailingList == null || (!mailingList.optBoolean("enable", false) || getMailingListRegistered())) {

            callback.callback(ABResult.SUCCESS);

        } else {

            final String mailingListMessageThanks = mailingList.optString("message_thx", "");
            final String mailingListMessage = mailingList.optString("message", "");

            /**
             * Callback on click listener
             */
            final Runnable yesClick = new Runnable() {

                @SuppressWarnings("synthetic-access")
                @Override
                public void run() {

                    Utilities.hideSoftwareKeyboard(activity);

                    boolean cancel = false;
                    // Found through the activity, so this is the username field in the activity's
                    // current view hierarchy.
                    final EditText emailView = (EditText) activity.findViewById(R.id.username);

                    final String emailSet = emailView.getText().toString();
                    final EmailValidator ev = EmailValidator.getInstance();

                    // Check for a valid email address.
                    if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
                        cancel = true;
                    }

                    // show the messagebar
                    final MessageBar mMessageBar = getAbMessageBar(activity, false);

                    if (cancel) {

                        // The RETRY handler does nothing and the login view stays visible, so the
                        // user can edit the address and submit again.
                        mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {

                            @Override
                            public void onMessageClick() {

                            }
                        });

                    } else {

                        // The flag is saved before the request is sent; the request passes no
                        // listener, so a failed send still leaves the user marked as registered.
                        AppsBuilderApplication.this.setMailingListRegistered(true);
                        activity.findViewById(R.id.login).setVisibility(View.GONE);

                        final HashMap<String, String> data = new HashMap<String, String>();
                        final String sUrl = getServer() + activity.getString(R.string.mailing_list_register);

                        data.put("email", emailSet);
                        Utilities.getRemoteFile(activity, sUrl, data, null, false);

                        // show confirmation message
                        mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {

                            @Override
                            public void onMessageClick() {

                                callback.callback(ABResult.SUCCESS);
                            }
                        });
                    }
                }
            };

            // Declining also sets the registered flag, so the prompt is not shown again.
            final Runnable noClick = new Runnable() {

                @SuppressWarnings("synthetic-access")
                @Override
                public void run() {
                    AppsBuilderApplication.this.setMailingListRegistered(true);
                    callback.callback(ABResult.SUCCESS);
                }
            };

            // Views are inflated and set up on the UI thread; yesClick and noClick are handed to
            // the dialog to run on the two buttons.
            prepareRunnableMainThread(activity, new Runnable() {

                @SuppressWarnings("synthetic-access")
                @Override
                public void run() {

                    View rView = Utilities.inflateLoginView(activity);
                    Utilities.prepareDialogStyle(activity, rView);

                    final TextView messageView = (TextView) rView.findViewById(R.id.message);
                    final EditText emailView = (EditText) rView.findViewById(R.id.username);

                    messageView.setText(mailingListMessage);

                    emailView.setHint("email@");
                    emailView.setText("");
                    // Combines the text class with the email variation so the keyboard offers an
                    // email layout.
                    emailView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    emailView.setVisibility(View.VISIBLE);

                    // show the e-mail dialog
                    Utilities.prepareRunnableAuth(activity, rView, yesClick, noClick, false);
                }
            });
        }
    }

    public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {

        Utilities.hideSoftwareKeyboard(activity);
        final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        // URL is the current server plus the get_promo_popup format filled with the app id.
        final String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId());

        Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void onAsyncDownloadComplete(DownloadData response) {

                try {

                    // An empty or missing "message" finishes the step at once with SUCCESS and
                    // shows nothing.
                    final String content = new JSONObject(response._result).optString("message");

                    if (TextUtils.isEmpty(content)) {
                        listener.callback(ABResult.SUCCESS);
                    } else {
                        final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
                        // Posting to the content view runs the inflation on the UI thread, as the
                        // download callback may run on another thread.
                        container.post(new Runnable() {

                            @SuppressWarnings("synthetic-access")
                            @Override
                            public void run() {

                                // Inflating into the content root attaches the popup on top of the
                                // existing screen.
                                final View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container)
                                        .findViewById(R.id.promopopupContainer);

                                mContainer.setVisibility(View.VISIBLE);
                                final WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
                                final TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
                                mButton.setText("OK");
                                mButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // The popup is hidden with INVISIBLE rather than removed,
                                        // and the job callback runs only after OK.
                                        mContainer.setVisibility(View.INVISIBLE);
                                        listener.callback(ABResult.SUCCESS);
                                    }
                                });

                                // The server is the base URL, so relative links and resources in
                                // the HTML resolve against it.
                                mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure, such as a null or non-JSON response, is printed and still
                    // reported as SUCCESS so the startup chain goes on.
                    e.printStackTrace();
                    listener.callback(ABResult.SUCCESS);
                }
            }
        }, false);
    }

    /**
     * Every index but the last walks into a "child" array, and the last picks the object whose
     * "child" is replaced. Example: [2, 0] sets categories[2].child[0].child to childCategories.
     * Only the in-memory configuration changes; it is not saved.
     */
    public void addContentToTree(Activity activity, final ArrayList<Integer> position, final JSONArray childCategories) {
        if (position != null && position.size() != 0) {
            try {
                JSONArray categories = getJsonApp(activity).getJSONArray("categories");
                int i = 0;
                for (i = 0; i < position.size() - 1; i++) {
                    categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
                }
                categories.getJSONObject(position.get(i)).put("child", childCategories);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null or empty positions return the whole configuration; otherwise the same index walk as
     * addContentToTree runs. Example: [1, 3] returns categories[1].child[3]. A bad index, missing
     * key or null configuration gives null.
     */
    public static JSONObject getABCategory(final Activity activity, final ArrayList<Integer> positions) {

        JSONObject json = AppsBuilderApplication.getJsonApp(activity);

        if (positions != null && positions.size() != 0) {

            try {
                try {
                    JSONArray categories = json.getJSONArray("categories");
                    int i = 0;

                    for (i = 0; i < positions.size() - 1; i++) {
                        categories = categories.getJSONObject(positions.get(i)).getJSONArray("child");
                    }

                    json = categories.getJSONObject(positions.get(i));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    json = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
            }
        }
        return json;
    }

    /**
     * Saves the activity and listener for facebookView, then restores a session from saved state
     * or builds a new one for facebookId and makes it active. Opening needs network; without it
     * only a message bar is shown and the listener is not called.
     */
    public void facebookLoginClicked(Activity activity, String facebookId, Bundle savedInstanceState, OnABAuthListener callback) {

        this.activity = activity;
        authCallback = callback;
        Session session = null;

        if (session == null) {

            if (savedInstanceState != null) {

                session = Session.restoreSession(activity, null, this, savedInstanceState);
            }

            if (session == null) {

                session = new Session.Builder(activity).setApplicationId(facebookId).build();
            }

            Session.setActiveSession(session);

            // A session holding a cached token is opened right away for read, without the login
            // UI.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {

                session.openForRead(new Session.OpenRequest(activity).setCallback(this));
            }
        }

        // Only a fresh, closed or failed session goes through the login path; an opened or opening
        // session is left as it is.
        if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)
                || session.getState().equals(SessionState.CLOSED)) {
            if (Utilities.isNetworkAvailable(activity)) {

                // use facebook authentication
                if (session.isOpened() || session.isClosed()) {

                    // openActiveSession with true allows the login UI to be shown.
                    Session.openActiveSession(activity, true, this);

                    facebookSessionStarted = true;

                } else {

                    facebookSessionStarted = true;
                    session.openForRead(new Session.OpenRequest(activity).setCallback(this));
                }
            } else {

                ((AppsBuilderApplication) activity.getApplication()).getAbMessageBar(activity, true).show("Check your internet connection",
                        "OK", -1, null);
            }
        }
    }

    /**
     * Every session state change is routed to facebookView, which acts only once the session is
     * open.
     */
    @Override
    public void call(Session session, SessionState state, Exception exception) {

        facebookView(session);
    }

    /**
     * On an open session it saves the flag, registers the access token with the server on a
     * background thread, and reports SUCCESS right away without waiting for the server reply.
     */
    private void facebookView(final Session session) {

        if (session.isOpened()) {

            setFacebookPreferences(true);

            Runnable r = new Runnable() {

                @SuppressWarnings("synthetic-access")
                @Override
                public void run() {

                    final AppsBuilderApplication app = (AppsBuilderApplication) AppsBuilderApplication.this.activity.getApplication();
                    final HashMap<String, String> data = new HashMap<String, String>();
                    // URL is the server plus the facebook_register format filled with the app id.
                    final String url = app.getServer() + String.format(getString(R.string.facebook_register), getAppId());

                    data.put("token", session.getAccessToken());

                    Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {

                        @SuppressWarnings("synthetic-access")
                        @Override
                        public void onAsyncDownloadComplete(DownloadData response) {

                            final String sResponse = response._result;

                            try {

                                final JSONObject jResponse = new JSONObject(sResponse);
                                // Saves the "user_profile" value as text; any error, including a
                                // missing value, is ignored and leaves the saved profile
                                // unchanged.
                                app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());

                            } catch (Exception e) {
                            }
                        }
                    }, false);
                }
            };

            // A plain thread runs the runnable; the network call inside is started from that
            // thread.
            Thread t = new Thread(r);
            t.start();

            authCallback.onAuthListener(ABResult.SUCCESS);

        } else if (facebookSessionStarted && session.isClosed()) {

        }
    }

    /**
     * Closes the active session and clears its token only when it is not already closed, then
     * clears the saved Facebook flag.
     */
    public void onClickLogout(Activity activity) {

        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();

        Session session = Session.getActiveSession();

        if (!session.isClosed()) {

            session.closeAndClearTokenInformation();

            app.setFacebookPreferences(false);
        }
    }

    /**
     * Syncs the configuration's beacon list into the local database, then checks Bluetooth, and
     * reports SUCCESS in every case. When there are no beacons the callback runs at once.
     */
    public void beacons(final Activity activity, final OnJobCompleteListener callback) {

        if (AppsBuilderApplication.hasBeacons(activity)) {

            JSONObject json = AppsBuilderApplication.getJsonApp(getApplicationContext());
            JSONArray ibeacons = json.optJSONArray("beacons");

            if (ibeacons != null && ibeacons.length() > 0) {

                Log.i("XXX", "beacon");

                List<Integer> ids = new ArrayList<Integer>();

                // save new beacons
                DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
                dbHelper.open();
                // All stored beacons are disabled first, so any beacon missing from the new list
                // stays disabled, while listed ones get their own enabled value.
                dbHelper.disableAllBeacons();
                Cursor c = dbHelper.getAllBeacons();

                // Collects the stored ids, so each incoming beacon is updated when its id exists
                // and inserted otherwise.
                while (c.moveToNext()) {
                    ids.add(c.getInt(c.getColumnIndex("_id")));
                }
                c.close();

                for (int x = 0; x < ibeacons.length(); x++) {

                    JSONObject ibeacon = ibeacons.optJSONObject(x);

                    // Compared by optInt("id"), which gives 0 for a missing or non-numeric id.
                    if (ids.contains(ibeacon.optInt("id"))) {

                        dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"),
                                ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"),
                                ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"),
                                ibeacon.optString("distance"), ibeacon.optInt("timeout"));

                    } else {

                        dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"),
                                ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"),
                                ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"),
                                ibeacon.optString("distance"), ibeacon.optInt("timeout"));
                    }
                }

                dbHelper.close();

                // The job callback runs after the Bluetooth check and ignores its boolean result.
                Utilities.verifyBluetooth(activity, new OnSuccessListener() {

                    @Override
                    public void callback(final boolean response) {
                        callback.callback(ABResult.SUCCESS);
                    }
                });
            }
        } else {

            callback.callback(ABResult.SUCCESS);
        }
    }

    /**
     * Callback with a yes/no result, used here by Utilities.verifyBluetooth.
     */
    public static interface OnSuccessListener {
        public void callback(boolean response);
    }

    /**
     * Completion callback for the chained startup steps in this class.
     */
    public static interface OnJobCompleteListener {
        public void callback(final ABResult result);
    }

    /**
     * Save and get user profile - json
     */
    public void setUserProfile(final Context context, String profile) {

        // Stores the profile text as given; facebookView passes the server's user_profile value
        // here.
        final SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        settings.edit().putString("user_profile", profile).commit();
    }

    public String getUserProfile(final Context context) {
        // Returns an empty string when no profile has been saved.
        return context.getSharedPreferences(AB_SHARED_PREFERENCES, 0).getString("user_profile", "");
    }

    /**
     * Treats any profile longer than three characters as present. Example: "{}" has length 2 and
     * gives false, while "{\"a\":1}" gives true.
     */
    public boolean enabledUserProfile(final Context context) {
        String profile = getUserProfile(context);

        if (profile.length() > 3) {

            return true;
        }

        return false;
    }
}
