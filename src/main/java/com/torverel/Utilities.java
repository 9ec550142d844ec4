/*
 * Static helpers for the app: downloads through a single lazily built Volley queue, a cache file
 * for the app JSON, device registration, and a login and logout flow built on the login layout.
 * getRemoteFile is the hub: registration, login and logout all send form POSTs through it and read
 * the body handed back in a DownloadData. checkForAppAuth ties the dialog helpers together by
 * inflating the login view, styling it and attaching it with prepareRunnableAuth. On a good reply
 * it stores the login and turns the logout button on.
 */
package com.torverel;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.torverel.AppsBuilderApplication.ABResult;
import com.torverel.AppsBuilderApplication.DownloadData;
import com.torverel.AppsBuilderApplication.OnABAuthListener;
import com.torverel.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.torverel.AppsBuilderApplication.OnSuccessListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {

    /**
     * Built on the first getRemoteFile call and reused for every later one; reads and writes
     * happen under the class lock.
     */
    private static RequestQueue requestQueue;

    /**
     * A group of downloads, handed whole to OnAsyncDownloadQueueCompleteListener
     */
    public static class FileRequestQueue {
    }

    /**
     * Downloads url with the one shared queue: a POST of data as form fields when data is not null,
     * else a GET. Callable from any thread; the listener, when given, gets on the main thread the
     * body, or "" when the request failed. With cache, a good body is also written to the cache
     * JSON file.
     */
    public static void getRemoteFile(final Context context, final String url, final HashMap<String, String> data,
            final OnAsyncDownloadCompleteListener listener, final boolean cache) {

        // The lock ensures that two threads arriving at once still build only one queue, and the
        // application context keeps the queue from holding an activity.
        synchronized (Utilities.class) {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context.getApplicationContext());
            }
        }

        // data picks the method: null gives a GET, while a map gives a POST whose fields Volley
        // takes from getParams and form-encodes.
        final StringRequest request = new StringRequest(data == null ? Request.Method.GET : Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Only successful responses reach this listener, so an error never
                        // overwrites the cache file.
                        if (cache) {
                            writeCacheJsonFile(context, response);
                        }
                        deliver(listener, response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors, timeouts and error statuses all become "", so callers
                        // that parse JSON get a JSONException rather than a null.
                        deliver(listener, "");
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                return data;
            }
        };

        // Turns off Volley's own response cache, so each call goes to the server and the only kept
        // copy is the JSON file.
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * With a null listener the download is fire-and-forget; otherwise the body goes into a new
     * DownloadData with only _result set.
     */
    private static void deliver(final OnAsyncDownloadCompleteListener listener, final String result) {

        if (listener != null) {
            final DownloadData download = new DownloadData();
            download._result = result;
            listener.onAsyncDownloadComplete(download);
        }
    }

    private static File getCacheJsonPath(final Context context) {
        // path_cache is a format string filled with the app_id resource, and app.json sits in that
        // folder.
        return new File(String.format(context.getString(R.string.path_cache), context.getString(R.string.app_id)) + "/app.json");
    }

    private static void writeCacheJsonFile(final Context context, final String json) {

        final File file = getCacheJsonPath(context);
        // mkdirs creates the folder on the first write; if the folder is still missing, opening
        // the stream throws an IOException, which is caught below.
        file.getParentFile().mkdirs();

        try {
            // Each write replaces the whole earlier file.
            final FileOutputStream out = new FileOutputStream(file);
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The text of the cached app JSON file, or "" when there is none.
     */
    public static String getCacheJsonFile(final Context context) {

        try {
            final FileInputStream in = new FileInputStream(getCacheJsonPath(context));
            // readAllBytes reads the whole file; a missing file throws FileNotFoundException,
            // which is caught as an IOException.
            final String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            in.close();
            return json;
        } catch (IOException e) {
            return "";
        }
    }

    public static boolean isNetworkAvailable(final Context context) {

        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm.getActiveNetworkInfo();

        // No active network gives false, as does a network that is present but not connected.
        return info != null && info.isConnected();
    }

    /**
     * Registers this device once: the server's appsbuilderid is stored for later calls.
     */
    public static void registerDevice(final Activity activity) {

        // A stored id of length greater than 0 means the device is already registered, so no
        // request is sent.
        if (AppsBuilderApplication.getAppsBuilderId(activity).length() > 0) {
            return;
        }

        final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        final HashMap<String, String> data = new HashMap<String, String>();
        // The model is the only field sent, and the non-null map makes the request a POST.
        data.put("model", Build.MODEL);

        getRemoteFile(activity, app.getServer() + activity.getString(R.string.register_device), data,
                new OnAsyncDownloadCompleteListener() {

                    @Override
                    public void onAsyncDownloadComplete(DownloadData response) {
                        // Both a failed request ("") and a reply without appsbuilderid throw here
                        // and leave the id empty, so the next call tries again.
                        try {
                            AppsBuilderApplication.setAppsBuilderId(activity,
                                    new JSONObject(response._result).getString("appsbuilderid"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, false);
    }

    public static void hideSoftwareKeyboard(final Activity activity) {

        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's window token covers the whole window, so no focused view is needed.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * The login dialog, not attached yet
     */
    public static View inflateLoginView(final Activity activity) {
        // The view gets layout params for the content frame but stays detached until
        // prepareRunnableAuth adds it.
        return activity.getLayoutInflater().inflate(R.layout.login, (ViewGroup) activity.findViewById(android.R.id.content), false);
    }

    /**
     * Dims the page under the dialog and keeps its touches from reaching the page.
     */
    public static void prepareDialogStyle(final Activity activity, final View view) {
        // ARGB colour: alpha 0x99 (153 of 255) over black.
        view.setBackgroundColor(0x99000000);
        view.setClickable(true);
    }

    /**
     * Shows the dialog over the page: yes runs yes; no removes the dialog, then runs no.
     */
    public static void prepareRunnableAuth(final Activity activity, final View view, final Runnable yes, final Runnable no,
            final boolean password) {

        final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);

        // password false hides the field and removes it from the layout; checkForAppAuth passes
        // true.
        view.findViewById(R.id.password).setVisibility(password ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // yes does not remove the dialog, so the yes runnable must remove it itself, as
                // checkForAppAuth does on success.
                yes.run();
            }
        });
        view.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is removed before no runs, so no already sees it gone.
                content.removeView(view);
                no.run();
            }
        });

        // Added last, so it sits on top of the content frame's other children.
        content.addView(view);
    }

    public static JSONObject getMailingListEnabled(final Context context) {

        final JSONObject json = AppsBuilderApplication.getJsonApp(context);
        // Null when there is no app JSON, and also when the JSON has no mailing_list object.
        return json == null ? null : json.optJSONObject("mailing_list");
    }

    /**
     * A stored login lets the page through at once; otherwise the page is hidden behind the login
     * dialog until the server accepts the user, or the user gives up.
     */
    public static void checkForAppAuth(final Activity activity, final View page, final OnABAuthListener listener,
            final boolean isHome) {

        final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();

        // -1 means no stored login; any other value reports SUCCESS at once and leaves the page
        // visible.
        if (app.getTimeoutAuthentication(activity) != -1) {
            listener.onAuthListener(ABResult.SUCCESS);
            return;
        }

        // INVISIBLE rather than GONE, so the page keeps its space while hidden behind the dialog.
        page.setVisibility(View.INVISIBLE);

        final View rView = inflateLoginView(activity);
        prepareDialogStyle(activity, rView);
        ((TextView) rView.findViewById(R.id.message)).setText("Please log in to see this page.");

        final Runnable yesClick = new Runnable() {

            @Override
            public void run() {

                hideSoftwareKeyboard(activity);

                final HashMap<String, String> data = new HashMap<String, String>();
                // The login resource is a format string that takes the app id.
                final String url = app.getServer()
                        + String.format(activity.getString(R.string.login), AppsBuilderApplication.getAppId());

                data.put("username", ((TextView) rView.findViewById(R.id.username)).getText().toString());
                data.put("password", ((TextView) rView.findViewById(R.id.password)).getText().toString());
                // The device id stored by registerDevice is sent along with the credentials.
                data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));

                getRemoteFile(activity, url, data, new OnAsyncDownloadCompleteListener() {

                    @Override
                    public void onAsyncDownloadComplete(DownloadData response) {

                        boolean success = false;
                        try {
                            // A failed request delivers "", which throws here and leaves success
                            // false, so network errors show the same bar as wrong credentials.
                            success = new JSONObject(response._result).optBoolean("success");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (success) {
                            // The login is recorded before the dialog goes, and then the logout
                            // button is shown with isHome passed through.
                            app.setTimeoutAuthentication(activity);
                            app.setButtonLogout(activity, true, isHome);
                            ((ViewGroup) rView.getParent()).removeView(rView);
                            page.setVisibility(View.VISIBLE);
                            listener.onAuthListener(ABResult.SUCCESS);
                        } else {
                            // Wrong credentials keep the dialog open for another try and do not
                            // call the listener.
                            app.getAbMessageBar(activity, true).show("Wrong username or password.", "OK", -1, null);
                        }
                    }
                }, false);
            }
        };

        prepareRunnableAuth(activity, rView, yesClick, new Runnable() {

            @Override
            public void run() {
                // Giving up reports FAILED, and the page is left invisible.
                listener.onAuthListener(ABResult.FAILED);
            }
        }, true);
    }

    /**
     * Tells the server, forgets the stored login and hides the logout button; the callback gets
     * the server's reply.
     */
    public static void logout(final Activity activity, final OnAsyncDownloadCompleteListener callback) {

        final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        final HashMap<String, String> data = new HashMap<String, String>();
        final String url = app.getServer() + String.format(activity.getString(R.string.logout), AppsBuilderApplication.getAppId());

        data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
        // The request is only queued here, and the stored login and logout button are cleared at
        // once without waiting for the reply.
        getRemoteFile(activity, url, data, callback, false);

        // Removing auth_timeout is what makes getTimeoutAuthentication return -1 afterwards;
        // commit writes the change synchronously.
        activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).edit().remove("auth_timeout").commit();
        app.setButtonLogout(activity, false, false);
    }

    public static void verifyBluetooth(final Activity activity, final OnSuccessListener callback) {

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Reports false when the device has no adapter (null) or Bluetooth is off; the callback
        // runs synchronously on the calling thread.
        callback.callback(adapter != null && adapter.isEnabled());
    }
}
