/*
 * Robolectric tests for the application class and its helpers, run against a local stub backend
 * started at the baseurl address. setUp gives every test app id 1, device id "test", the app JSON
 * read from the stub file, and a plain activity whose content is a single TextView page.
 * Asynchronous steps are awaited by polling through Launch.idleUntil. Callbacks report through the
 * one-slot result array, which tests reset to null before each new check.
 */
package com.torverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.Session;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torverel.AppsBuilderApplication.ABResult;
import com.torverel.AppsBuilderApplication.DownloadData;
import com.torverel.AppsBuilderApplication.OnABAuthListener;
import com.torverel.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.torverel.AppsBuilderApplication.OnJobCompleteListener;
import com.torverel.Other.MessageBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppsBuilderApplicationTest {

    private AppsBuilderApplication app;
    private BackendServer server;
    private Activity activity;
    private TextView page;
    /**
     * The whole stub file; json is its app object, and other keys such as promo are read from
     * here.
     */
    private JSONObject file;
    private JSONObject json;
    /**
     * A one-slot holder, so anonymous listeners can record the last result; null means no callback
     * yet.
     */
    private final ABResult[] result = new ABResult[1];

    @Before
    public void setUp() throws Exception {

        app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
        // Started for each test at the baseurl address, so the app's requests reach the stub.
        server = BackendServer.start(app.getString(R.string.baseurl));
        activity = Robolectric.setupActivity(Activity.class);
        page = new TextView(activity);
        activity.setContentView(page);
        app.setAppId(activity, 1);
        // A non-empty device id also makes registerDevice skip its request.
        AppsBuilderApplication.setAppsBuilderId(app, "test");
        file = new JSONObject(Files.readString(Path.of("stubs/backend/apps/1.json")));
        json = file.getJSONObject("app");
        AppsBuilderApplication.setJsonApp(app, json);
    }

    static void waitFor(final Callable<Boolean> done) throws Exception {
        // Fails the test when idleUntil stops before done returns true.
        assertTrue(Launch.idleUntil(done));
    }

    private void waitForResult() throws Exception {
        waitFor(new Callable<Boolean>() {

            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
    }

    /**
     * Waits for a bar whose text equals message exactly; a bar with any other text keeps the wait
     * going.
     */
    static void waitForBar(final Activity activity, final String message) throws Exception {
        waitFor(new Callable<Boolean>() {

            @Override
            public Boolean call() {
                final TextView bar = (TextView) activity.findViewById(R.id.mbMessage);
                return bar != null && bar.getText().toString().equals(message);
            }
        });
    }

    /**
     * Fills the shown login dialog with user guest and the given password and taps yes; in the
     * tests below the stub accepts "welcome" and rejects "wrong".
     */
    static void logIn(final Activity activity, final String password) {
        final View login = activity.findViewById(R.id.login);
        ((TextView) login.findViewById(R.id.username)).setText("guest");
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.yes).performClick();
    }

    private OnABAuthListener authListener() {
        return new OnABAuthListener() {

            @Override
            public void onAuthListener(ABResult r) {
                result[0] = r;
            }
        };
    }

    private OnJobCompleteListener jobListener() {
        return new OnJobCompleteListener() {

            @Override
            public void callback(ABResult r) {
                result[0] = r;
            }
        };
    }

    private static ArrayList<Integer> positions(Integer... positions) {
        return new ArrayList<Integer>(Arrays.asList(positions));
    }

    @Test
    public void appJsonComesFromCacheFileAndIsWalkedByPosition() throws Exception {

        final File cache = new File(String.format(app.getString(R.string.path_cache), "1") + "/app.json");
        // Reflection reaches the static jsonApp field so that the in-memory copy can be cleared.
        final Field jsonApp = AppsBuilderApplication.class.getDeclaredField("jsonApp");
        jsonApp.setAccessible(true);

        // The file, the in-memory copy and the preferences are all cleared, so getJsonApp has no
        // source and returns null.
        cache.delete();
        jsonApp.set(null, null);
        app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).edit().clear().commit();
        assertNull(AppsBuilderApplication.getJsonApp(app));

        // There is no listener and cache is on, so the only visible effect is the cache file
        // appearing.
        Utilities.getRemoteFile(app, app.getServer() + "app/1", null, null, true);
        waitFor(new Callable<Boolean>() {

            @Override
            public Boolean call() {
                return cache.exists();
            }
        });
        // Clearing the field again makes getJsonApp read the name from the newly written file
        // rather than from memory.
        jsonApp.set(null, null);
        assertEquals("Torverel City Guide", AppsBuilderApplication.getJsonApp(app).getString("name"));

        assertEquals(ABResult.SUCCESS, app.checkForIntegrity(activity, json));
        // JSON holding only an empty categories list fails the integrity check.
        assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{\"categories\": []}")));
        // positions(0, 0) reaches the first child of the first category, while positions(1, 0)
        // finds nothing until addContentToTree puts Phone under position 1.
        assertEquals("Old Town", AppsBuilderApplication.getABCategory(activity, positions(0, 0)).getString("title"));
        assertNull(AppsBuilderApplication.getABCategory(activity, positions(1, 0)));
        app.addContentToTree(activity, positions(1), new JSONArray("[{\"title\": \"Phone\"}]"));
        assertEquals("Phone", AppsBuilderApplication.getABCategory(activity, positions(1, 0)).getString("title"));

        // The stub app has beacons, and an empty beacons array counts as none.
        assertTrue(AppsBuilderApplication.hasBeacons(activity));
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"beacons\": []}"));
        assertFalse(AppsBuilderApplication.hasBeacons(activity));
    }

    @Test
    public void emptyServerFallsBackToBaseUrl() {

        app.setServer(activity, "http://example.test/");
        // Setting an empty server after a real one stores baseurl rather than "".
        app.setServer(activity, "");
        assertEquals(app.getString(R.string.baseurl),
                app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).getString("server", null));
    }

    @Test
    public void feedsSetBackToBackAreEachReadOnce() throws Exception {

        // Two feeds stored back to back get separate keys, each is returned once, and reading the
        // first key again gives null.
        final String first = app.setNextFeed(activity, new JSONObject().put("feed", 1));
        final String second = app.setNextFeed(activity, new JSONObject().put("feed", 2));

        assertEquals(1, app.getFeed(activity, first).getInt("feed"));
        assertEquals(2, app.getFeed(activity, second).getInt("feed"));
        assertNull(app.getFeed(activity, first));
    }

    @Test
    public void pageLoginAsksServerAndTurnsLogoutButtonOn() throws Exception {

        // The stub app needs a login, so the page is hidden behind the dialog.
        app.checkAuthApp(activity, page, json, authListener(), true);
        assertEquals(View.INVISIBLE, page.getVisibility());
        logIn(activity, "wrong");
        // A wrong password shows the bar and leaves the listener silent.
        waitForBar(activity, "Wrong username or password.");
        assertNull(result[0]);

        logIn(activity, "welcome");
        waitForResult();
        assertEquals(ABResult.SUCCESS, result[0]);
        assertNull(activity.findViewById(R.id.login));
        assertEquals(View.VISIBLE, page.getVisibility());
        // isHome was true, so the logout button is marked as the home one.
        assertTrue(app.getButtonLogoutEnabled(activity) && app.isButtonMenuLogoutHome(activity));

        result[0] = null;
        // With a stored login even an empty JSON gets SUCCESS synchronously, without any wait.
        app.checkAuthApp(activity, page, new JSONObject(), authListener(), true);
        assertEquals(ABResult.SUCCESS, result[0]);

        // An app JSON with an empty pageoption turns the logout button off.
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"pageoption\": {}}"));
        app.checkForAuth(activity);
        assertFalse(app.getButtonLogoutEnabled(activity));
    }

    @Test
    public void logoutTellsServerAndForgetsLogin() throws Exception {

        // Logs in first, so there is a stored login to forget.
        app.checkAuthApp(activity, page, json, authListener(), false);
        logIn(activity, "welcome");
        waitForResult();

        final String[] reply = new String[1];
        app.logout(activity, new OnAsyncDownloadCompleteListener() {

            @Override
            public void onAsyncDownloadComplete(DownloadData data) {
                reply[0] = data._result;
            }
        });
        waitFor(new Callable<Boolean>() {

            @Override
            public Boolean call() {
                return reply[0] != null;
            }
        });

        assertTrue(new JSONObject(reply[0]).getBoolean("success"));
        // -1 is the no-login value that checkForAppAuth checks for.
        assertEquals(-1, app.getTimeoutAuthentication(activity));
        assertFalse(app.getButtonLogoutEnabled(activity));
    }

    @Test
    public void mailingListSignsUpValidEmailOnly() throws Exception {

        // The mailing list dialog reuses the login layout, with the email typed into the username
        // field.
        app.mailingList(activity, jobListener());
        final TextView email = (TextView) activity.findViewById(R.id.username);
        assertEquals("Get our news by email", ((TextView) activity.findViewById(R.id.message)).getText().toString());

        email.setText("not-an-email");
        activity.findViewById(R.id.yes).performClick();
        waitForBar(activity, "Please insert a valid email.");
        // Dismisses the invalid-email bar; no result has been reported yet.
        activity.findViewById(R.id.mbButton).performClick();
        assertNull(result[0]);

        email.setText("ann@example.com");
        activity.findViewById(R.id.yes).performClick();
        waitForBar(activity, "Thanks for signing up!");
        // The signup is confirmed at the stub as well as in the bar.
        waitFor(new Callable<Boolean>() {

            @Override
            public Boolean call() {
                return server.mailingList.contains("ann@example.com");
            }
        });
        // SUCCESS arrives only once the thanks bar is dismissed.
        assertNull(result[0]);
        activity.findViewById(R.id.mbButton).performClick();
        assertEquals(ABResult.SUCCESS, result[0]);

        // A fresh activity without the earlier dialogs: tapping no also reports SUCCESS and sets
        // the registered flag.
        activity = Robolectric.setupActivity(Activity.class);
        app.setMailingListRegistered(false);
        result[0] = null;
        app.mailingList(activity, jobListener());
        activity.findViewById(R.id.no).performClick();
        assertEquals(ABResult.SUCCESS, result[0]);
        assertTrue(app.getMailingListRegistered());
    }

    @Test
    public void promoPopupShowsMessageUntilOk() throws Exception {

        app.promoPopup(activity, jobListener());
        waitFor(new Callable<Boolean>() {

            @Override
            public Boolean call() {
                return activity.findViewById(R.id.promopopupContainer) != null;
            }
        });

        final View popup = activity.findViewById(R.id.promopopupContainer);
        // The popup's WebView is loaded with the stub's promo text as its data.
        assertEquals(file.getString("promo"), shadowOf((WebView) popup.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data);
        assertNull(result[0]);
        popup.findViewById(R.id.mbButton).performClick();
        assertEquals(ABResult.SUCCESS, result[0]);

        result[0] = null;
        app.setAppId(activity, 2);
        app.promoPopup(activity, jobListener());
        // The listener still fires when there is nothing to show.
        waitForResult();
        // app 2 has no promo: no second popup
        assertEquals(2, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    private static JSONObject beacon(int id) throws Exception {
        // A minimal beacon: uuid is "uuid-" plus the id, major equals the id, and the other
        // columns are left out.
        return new JSONObject().put("id", id).put("enabled", true).put("uuid", "uuid-" + id).put("major", id);
    }

    @Test
    public void beaconsAreSyncedToDatabase() throws Exception {

        AppsBuilderApplication.setJsonApp(app, new JSONObject().put("beacons", new JSONArray().put(beacon(1)).put(beacon(2))));
        app.beacons(activity, jobListener());
        // beacons reports SUCCESS synchronously, with no wait needed.
        assertEquals(ABResult.SUCCESS, result[0]);

        result[0] = null;
        AppsBuilderApplication.setJsonApp(app, new JSONObject().put("beacons", new JSONArray().put(beacon(1))));
        app.beacons(activity, jobListener());
        assertEquals(ABResult.SUCCESS, result[0]);

        // After syncing beacons [1, 2] and then [1], both rows remain in _id order: beacon 1
        // enabled, and beacon 2 kept but with enabled 0.
        final Cursor c = new DBBeaconsAdapter(app).open().getAllBeacons();
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(1, c.getInt(c.getColumnIndex("enabled")));
        c.moveToNext();
        assertEquals("uuid-2", c.getString(c.getColumnIndex("uuid")));
        assertEquals(0, c.getInt(c.getColumnIndex("enabled")));
    }

    @Test
    public void imageLoaderLoadsAndCachesBitmap() throws Exception {

        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port for the one-off image server that serves the 4x4
        // PNG.
        final HttpServer images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        images.createContext("/", new HttpHandler() {

            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, png.size());
                exchange.getResponseBody().write(png.toByteArray());
                exchange.close();
            }
        });
        images.start();

        final String url = "http://localhost:" + images.getAddress().getPort() + "/a.png";
        final Bitmap[] loaded = new Bitmap[1];
        AppsBuilderApplication.getImageLoader(activity).get(url, new ImageLoader.ImageListener() {

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                loaded[0] = response.getBitmap();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        waitFor(new Callable<Boolean>() {

            @Override
            public Boolean call() {
                return loaded[0] != null;
            }
        });
        images.stop(0);

        assertEquals(4, loaded[0].getWidth());
        // Width and height 0 match the cache key of the unscaled request made by get above.
        assertTrue(AppsBuilderApplication.getImageLoader(activity).isCached(url, 0, 0));
    }

    @Test
    public void messageBarButtonHidesBarThenCallsListener() {

        final boolean[] clicked = new boolean[1];
        app.getAbMessageBar(activity, false).show("Saved", "UNDO", -1, new MessageBar.OnMessageClickListener() {

            @Override
            public void onMessageClick() {
                // Records whether the bar was already gone when the listener ran.
                clicked[0] = activity.findViewById(R.id.mbMessage) == null;
            }
        });

        assertEquals("UNDO", ((TextView) activity.findViewById(R.id.mbButton)).getText().toString());
        activity.findViewById(R.id.mbButton).performClick();
        assertTrue(clicked[0]);
    }

    @Test
    public void userProfileNeedsMoreThanBracesAndFirstStartComesOnce() {

        // A stored "{}" still counts as no profile, while a profile with any field enables it.
        assertFalse(app.enabledUserProfile(app));
        app.setUserProfile(app, "{}");
        assertFalse(app.enabledUserProfile(app));
        app.setUserProfile(app, "{\"id\":1}");
        assertTrue(app.enabledUserProfile(app));

        // isFirstStart returns true on the first call only.
        assertTrue(app.isFirstStart(app));
        assertFalse(app.isFirstStart(app));
    }

    @Test
    public void locationClientIsConnectedAndGivesDeviceLocation() {

        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.46);
        location.setTime(1000);
        // Grants fine location and feeds a GPS fix to the shadow LocationManager, so the client
        // has a last location to return.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

        // Clearing the static client makes the getter build and connect a new one.
        AppsBuilderApplication.mLocationClient = null;
        assertTrue(AppsBuilderApplication.getGoogleServicesLocationClient(activity).isConnected());
        assertEquals(45.46, AppsBuilderApplication.getGoogleServicesLocationClient(activity).getLastLocation().getLatitude(), 0);
    }

    @Test
    public void facebookLoginRegistersTokenWithServer() throws Exception {

        app.facebookLoginClicked(activity, "fb-app", null, authListener());
        // With a network, the result arrives synchronously, while the profile holding the session
        // token is stored later, so the test waits for it.
        assertEquals(ABResult.SUCCESS, result[0]);
        assertTrue(app.getFacebookAuthenticate());
        waitFor(new Callable<Boolean>() {

            @Override
            public Boolean call() {
                return app.enabledUserProfile(app);
            }
        });
        assertEquals(Session.getActiveSession().getAccessToken(), new JSONObject(app.getUserProfile(app)).getString("token"));

        app.onClickLogout(activity);
        assertFalse(app.getFacebookAuthenticate());

        result[0] = null;
        // With no active network, login shows the connection bar, reports no result and leaves the
        // session closed.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.facebookLoginClicked(activity, "fb-app", null, authListener());
        waitForBar(activity, "Check your internet connection");
        assertNull(result[0]);
        assertFalse(Session.getActiveSession().isOpened());
    }
}
