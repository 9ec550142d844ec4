/*
 * Launch activity that shows a single TextView, waits for the application's init to report a mode,
 * and then either shows the push message carried by the launching intent or fetches the app JSON.
 * The downloaded JSON, or the stored copy when the body does not parse, is checked for integrity,
 * stored and its name shown. Then the auth check runs, and on success the mailing list, promo
 * popup and beacons steps run one after another, each started from the previous step's callback.
 */
package com.torverel;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.torverel.AppsBuilderApplication.ABMode;
import com.torverel.AppsBuilderApplication.ABResult;
import com.torverel.AppsBuilderApplication.DownloadData;
import com.torverel.AppsBuilderApplication.OnABAuthListener;
import com.torverel.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.torverel.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: loads the app JSON, then runs the startup flow on the home page
 */
public class AppsBuilderMain extends Activity {

    public interface OnABModeListener {
        public void callback(final ABMode mode);
    }

    /**
     * Set only in init's callback, so it is null until that callback runs.
     */
    ABMode mode;
    private TextView page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        page = new TextView(this);
        setContentView(page);

        final AppsBuilderApplication app = (AppsBuilderApplication) getApplication();

        app.init(this, new OnABModeListener() {

            @Override
            public void callback(final ABMode mode) {

                AppsBuilderMain.this.mode = mode;

                // In PUSH mode the app JSON is never loaded, and the bar shows the text stored in
                // the intent extra; icon -1 means no icon.
                if (mode == ABMode.PUSH) {
                    app.getAbMessageBar(AppsBuilderMain.this, true).show(
                            getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
                } else {
                    loadApp(app);
                }
            }
        });
    }

    private void loadApp(final AppsBuilderApplication app) {

        // get_app is a format string filled with the app id and appended to the server base.
        final String url = app.getServer() + String.format(getString(R.string.get_app), AppsBuilderApplication.getAppId());

        // cache is true, so a good body is also written to the cache file; a failed request
        // delivers "", which makes the parse below throw and sends the flow to the stored copy.
        Utilities.getRemoteFile(this, url, null, new OnAsyncDownloadCompleteListener() {

            @Override
            public void onAsyncDownloadComplete(DownloadData data) {

                JSONObject json;

                // offline: the app JSON stored by the last start
                try {
                    json = new JSONObject(data._result);
                } catch (JSONException e) {
                    json = AppsBuilderApplication.getJsonApp(AppsBuilderMain.this);
                }

                // The check comes before setJsonApp, so JSON that fails it is never stored over
                // the previous copy.
                if (app.checkForIntegrity(AppsBuilderMain.this, json) == ABResult.FAILED) {
                    app.getAbMessageBar(AppsBuilderMain.this, true).show("The app could not be loaded.", "OK", -1, null);
                    return;
                }

                AppsBuilderApplication.setJsonApp(AppsBuilderMain.this, json);
                page.setText(json.optString("name"));

                app.checkForAuth(AppsBuilderMain.this);
                // The listener decides whether the rest of startup runs; the last argument is
                // true.
                app.checkAuthApp(AppsBuilderMain.this, page, json, new OnABAuthListener() {

                    @Override
                    public void onAuthListener(final ABResult result) {

                        // A FAILED auth result closes the launcher, and none of the later steps
                        // run.
                        if (result == ABResult.FAILED) {
                            finish();
                            return;
                        }

                        // Each step's result is ignored; only its completion starts the next,
                        // which keeps the order mailing list, promo popup, beacons.
                        app.mailingList(AppsBuilderMain.this, new OnJobCompleteListener() {

                            @Override
                            public void callback(final ABResult result) {

                                app.promoPopup(AppsBuilderMain.this, new OnJobCompleteListener() {

                                    @Override
                                    public void callback(final ABResult result) {

                                        // The beacons callback ends the chain and does nothing.
                                        app.beacons(AppsBuilderMain.this, new OnJobCompleteListener() {

                                            @Override
                                            public void callback(final ABResult result) {
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                }, true);
            }
        }, true);
    }
}
