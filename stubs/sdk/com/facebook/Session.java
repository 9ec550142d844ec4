/*
 * Stand-in for the Facebook SDK's Session (a sign-in service that is not rebuilt here): only the
 * members that AppsBuilderApplication calls. Opening needs no network: the session becomes OPENED
 * with a new random token, kept in preferences so that a later build() loads it.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class Session {

    public interface StatusCallback {
        public void call(Session session, SessionState state, Exception exception);
    }

    private static final String PREFERENCES = "com.facebook.Session";
    private static Session activeSession;

    private final SharedPreferences preferences;
    private SessionState state;
    private String accessToken;

    private Session(final Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, 0);
        accessToken = preferences.getString("token", null);
        state = accessToken == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
    }

    /**
     * Nothing is saved in a Bundle by this stand-in, so there is never a session to restore.
     */
    public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
        return null;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        final Session session = new Builder(activity).build();
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void openForRead(OpenRequest request) {
        if (accessToken == null) {
            accessToken = UUID.randomUUID().toString();
            preferences.edit().putString("token", accessToken).commit();
        }
        // Unlike the Facebook SDK, which opens through a login activity and reports OPENING first,
        // this stub goes straight to OPENED and runs the callback at once on the caller's thread.
        state = SessionState.OPENED;
        if (request.callback != null) {
            request.callback.call(this, state, null);
        }
    }

    public void closeAndClearTokenInformation() {
        preferences.edit().remove("token").commit();
        accessToken = null;
        state = SessionState.CLOSED;
    }

    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setApplicationId(String applicationId) {
            // The id is ignored here, while the SDK's builder keeps it as the app the session
            // signs in to.
            return this;
        }

        public Session build() {
            return new Session(context);
        }
    }

    public static class OpenRequest {

        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
