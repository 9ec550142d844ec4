/*
 * Starts location fetching when the app's GPS flag is on, by building a location client, storing
 * it in the application's shared static field and connecting it.
 */
package com.torverel;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

public class AppsBuilderExtra {

    public void initUserLocationRetrieve(final Activity activity, final AppsBuilderApplication app) {

        if (app.getGpsEnabled()) {
            setUserLocationRetrieve(activity);
        }
    }

    /**
     * Creates and connects the application's location client
     */
    public void setUserLocationRetrieve(final Context context) {

        // The application context keeps the static client from holding the calling activity.
        AppsBuilderApplication.mLocationClient = new LocationClient(context.getApplicationContext());
        AppsBuilderApplication.mLocationClient.connect();
    }
}
